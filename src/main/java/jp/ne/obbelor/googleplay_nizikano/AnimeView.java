/*
 * Draws the install screen's animations on a transparent SurfaceView from a single-thread
 * scheduled task that repeats every FRAME_TIME milliseconds. setting() must run first: it stores
 * the window size, loads the heart and animation bitmaps, picks the background set from firstFlg,
 * computes the background scale and margins, and starts the task. On each tick, AnimeRun.run()
 * updates the state for the current ANIME_STATE, then locks the surface and draws one of three
 * things: rising hearts, a centred loading animation, or a background with a download animation,
 * percentage and button. Outside callers feed progress and state through the setters and start
 * background slides with setTouchDown(). scheduleShutdown() ends the task and recycles the
 * bitmaps.
 */
package jp.ne.obbelor.googleplay_nizikano;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/*
 * アプリインストール画面で使用するViewクラス
 *
 */
public class AnimeView extends SurfaceView implements SurfaceHolder.Callback {

	//アニメーション状態
	public enum ANIME_STATE {
		ANIME_STATE_TOP,				//初回表示画面
		ANIME_STATE_NOW_LOADING,		//メインデータ展開
		ANIME_STATE_APP_DOWNLOAD,		//アプリダウンロード中
	};


/*--------------------------- メインデータ展開中 ---------------------------*/
	private Context	_context;
	/**
	 * With firstFlg true, entries 0 to 27 hold drawable ids and 28 and 29 stay 0. With false it is
	 * a single 0 entry, which selects the update00 background and the single-background branch in
	 * run().
	 */
	private int[] _backImageList;									//アプリダウンロード中に利用する画像を格納する配列
	/**
	 * Filled only when firstFlg is true, with 72 frames per entry except the few entries
	 * overridden in setting().
	 */
	private int[] _changeFrameList;									//画像切り替わるタイミング（フレーム単位）を格納する配列

	private Heart[]	_heart;											//初回表示画面用ハート
	/**
	 * Zero while hearts are cycling. draw() bumps it to 1 once no heart is in MOVE, and run() then
	 * counts it up to HEART_COOLTIME (2) before relaunching heart 0.
	 */
	private int _coolTime;
	/**
	 * Frames since the last heart launch; when it reaches HEART_GAP (25), run() sets the first
	 * FALSE heart moving.
	 */
	private int _outFrame;

	private final int ANIMATION_MAX = 30;							//パラパラ漫画画像の数

/*--------------------------- アプリダウンロード中 ---------------------------*/
	//インストール画面
	private Bitmap[] _bmpBg;										//背景用
	/**
	 * Index into _backImageList of the background in slot 0, kept within 0 to 27.
	 */
	private int _bgFrameIndex;
	/**
	 * Horizontal offset in screen pixels of the slot 1 background while it slides; the slot 1 draw
	 * translates by its negative.
	 */
	private int _bgFrameMovePos;

	private final int NOWLOADING_IMG_NUM = 9;						//NowLoading画像枚数（アニメ＋ロゴ）

	private Matrix _dstMatrix = new Matrix();						//背景描画に利用
	/**
	 * Uniform scale that fits the background inside the window width and inside the height left
	 * above the footer, which is the height of _bmpNow[0].
	 */
	private float _dstPar = 1.0f;								//背景の幅調整係数
	/**
	 * These centre the scaled background horizontally and within the area above the footer; each
	 * stays 0 when the background fills that dimension.
	 */
	private float _destBgMarginLeft;								//背景余白（左）
	private float _destBgMarginTop;									//背景余白（上）


/*--------------------------- 共通 ---------------------------*/
	private Paint _paint = new Paint();								//透過チェック用

	//スケジュール
	private ScheduledExecutorService 	_scheduleService = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Non-null while the frame task is scheduled; scheduleStart() and scheduleStop() use it to
	 * keep at most one task.
	 */
	private ScheduledFuture<?> 		_scheduleFuture = null;
	private Runnable	_runnable;
	private ANIME_STATE _animeState = ANIME_STATE.ANIME_STATE_TOP;	//アニメーション状態

	/**
	 * Set by run() on each tick: true once _downloadNowNum reaches _downloadMaxNum. Both start at
	 * 0, so it is true until a maximum above 0 is set.
	 */
	private boolean	_downloadFin;									//アプリダウンロードが終わっているかのフラグ
	/**
	 * In the download state it rises by 1 per tick toward _downloadNowMax, so a jump of the target
	 * from 10 to 40 shows as a climb over 30 ticks.
	 */
	private int	_downloadNowNum = 0;								//アプリダウンロードの現在取得量(表示に利用)
	private int	_downloadNowMax = 0;								//アプリダウンロードの現在取得量(実物)
	private int	_downloadMaxNum = 0;								//全ダウンロードサイズ

	private Rect _imgSrc = new Rect();								//画像描画に利用
	private RectF _imgDst = new RectF();							//画像描画に利用

	/**
	 * run() turns 1 into 2 and -1 into -2 when it starts a slide. Values 2 and -2 mean a slide is
	 * in progress, and the value returns to 0 when the slide ends.
	 */
	private int _moveFlg = 0;										//アプリダウンロード中の背景切り替えに利用
																	//（0:なし, 1:背景切り替え, -1:背景逆再生）
	private int _wndHeight;
	private int _wndWidth;

	private float _imgX;
	private float _imgY;

	/**
	 * Stays (-1,-1,-1,-1) until the download finishes. From then on it is the same RectF object as
	 * _imgDst, so it follows the button's rectangle as draw() rewrites it each frame.
	 */
	private RectF _touchNextArea = new RectF(-1, -1, -1, -1);
	public RectF getTouchNextArea() {
		return _touchNextArea;
	}
	/**
	 * The coordinates are ignored; any touch goes to setAnimeNext().
	 */
	public void setTouchDown(float x, float y) {
		setAnimeNext();
	}


	public void setAnimeState(ANIME_STATE state) {
		_animeState = state;
	}
	public void setDownloadNowNum(int _downloadNowNum) {
		this._downloadNowNum = _downloadNowNum;
	}
	public void setDownloadMaxNum(int _downloadMaxNum) {
		this._downloadMaxNum = _downloadMaxNum;
	}
	public void setDownloadNowMax(int _downloadNowMax) {
		this._downloadNowMax = _downloadNowMax;
	}
	
	//アプリダウンロードの画像切り替え
	private void setAnimeNext() {
		// Slides start only in the download state and only when none is running, so a touch during
		// a slide is dropped rather than queued.
		if( _animeState != ANIME_STATE.ANIME_STATE_APP_DOWNLOAD || _moveFlg != 0 ) return;
		_moveFlg = 1;
	}

	/**
	 * The heart array is created here but filled in setting(); the frame Runnable is made once and
	 * reused by every scheduleStart().
	 */
	public AnimeView(Context context, AttributeSet attrs) {
		super(context, attrs);

		SurfaceHolder holder = getHolder();
		if (holder != null) {
			// A transparent pixel format together with setZOrderOnTop puts this surface above the
			// window, and areas left undrawn stay see-through.
			holder.setFormat(PixelFormat.TRANSPARENT);
			holder.addCallback(this);
		}

		this.setZOrderOnTop(true);

		setFocusable(true);
		requestFocus();

		_heart = new Heart[HEART_MAX];
		_outFrame = 0;

		_context	= context;
		_runnable = new AnimeRun();
	}

	/**
	 * Must run before any frame, since it sets the window size that Heart.positionReset() and the
	 * draw code read. firstFlg true selects the 28-entry slideshow with the app_download images;
	 * false selects one update background with the up_download images.
	 */
	public void setting(int width, int height, boolean firstFlg) {
		_wndWidth	= width;
		_wndHeight	= height;

		//ハート画像設定
		Matrix matrix;
		Bitmap img;
		for (int i = 0; i < HEART_MAX; i++) {
			matrix = new Matrix();
			// For even i the factor is -1, giving a 20 degree rotation and no mirroring. For odd i
			// it is 1, giving -20 degrees and a horizontal flip, so neighbouring hearts lean
			// opposite ways.
			matrix.postRotate(((i % 2) * 2 - 1) * -20);
			matrix.preScale(((i % 2) * 2 - 1) * -1, 1);
			img = BitmapFactory.decodeResource(_context.getResources(), R.drawable.heart);
			Bitmap bmp = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, false);
			_heart[i] = new Heart(bmp);
			_heart[i].positionReset(i);
		}
		// Only heart 0 starts moving here; run() launches the others one at a time.
		_heart[0].setState(Heart.MOVE);

		_bmpNow = new Bitmap[NOWLOADING_IMG_NUM];

		matrix = new Matrix();

		// The same 0.65 scale applies to all nine _bmpNow images; index 0 also sets the footer
		// height used for the background fit.
		matrix.preScale(0.65f, 0.65f);
		img = BitmapFactory.decodeResource(_context.getResources(), R.drawable.game_start_button);
		_bmpNow[0] = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, false);
		img = BitmapFactory.decodeResource(_context.getResources(), R.drawable.now_loading1);
		_bmpNow[1] = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, false);
		img = BitmapFactory.decodeResource(_context.getResources(), R.drawable.now_loading2);
		_bmpNow[2] = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, false);
		img = BitmapFactory.decodeResource(_context.getResources(), R.drawable.now_loading3);
		_bmpNow[3] = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, false);
		img = BitmapFactory.decodeResource(_context.getResources(), R.drawable.now_loading4);
		_bmpNow[4] = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, false);

		if(firstFlg == true) {
			_backImageList	= new int[ANIMATION_MAX];
			_changeFrameList	= new int[ANIMATION_MAX];

			_backImageList[0]		= R.drawable.install01;
			_backImageList[1]		= R.drawable.install02;
			_backImageList[2]		= R.drawable.install03;
			// Entries 3 and 27 reuse entry 1's drawable.
			_backImageList[3]		= _backImageList[1];
			_backImageList[4]		= R.drawable.install05;
			_backImageList[5]		= R.drawable.install06;
			_backImageList[6]		= R.drawable.install07;
			_backImageList[7]		= R.drawable.install08;
			_backImageList[8]		= R.drawable.install09;
			_backImageList[9]		= R.drawable.install10;
			_backImageList[10]	= R.drawable.install11;
			_backImageList[11]	= R.drawable.install12;
			_backImageList[12]	= R.drawable.install13;
			_backImageList[13]	= R.drawable.install14;
			_backImageList[14]	= R.drawable.install15;
			_backImageList[15]	= R.drawable.install16;
			_backImageList[16]	= R.drawable.install17;
			_backImageList[17]	= R.drawable.install18;
			_backImageList[18]	= R.drawable.install19;
			_backImageList[19]	= R.drawable.install20;
			_backImageList[20]	= R.drawable.install21;
			_backImageList[21]	= R.drawable.install22;
			_backImageList[22]	= R.drawable.install23;
			_backImageList[23]	= R.drawable.install24;
			_backImageList[24]	= R.drawable.install25;
			_backImageList[25]	= R.drawable.install26;
			_backImageList[26]	= R.drawable.install27;
			_backImageList[27]	= _backImageList[1];

			//画像が切り替わるタイミングを指定
			for (int i = 0; i < ANIMATION_MAX; i++) {
				// Each entry defaults to 72 frames, and the lines below override some of them.
				// Entry 27 is set to 36 and then to 96, so 96 holds.
				_changeFrameList[i] = 72;
			}
			_changeFrameList[1] = 36;
			_changeFrameList[3] = 36;
			_changeFrameList[27] = 36;

			_changeFrameList[17] = 96;
			_changeFrameList[21] = 96;
			_changeFrameList[27] = 96;

			_changeFrameList[16] = 120;
			_changeFrameList[18] = 120;

			//アプリダウンロード画像設定
			img = BitmapFactory.decodeResource(_context.getResources(), R.drawable.app_download1);
			_bmpNow[5] = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, false);
			img = BitmapFactory.decodeResource(_context.getResources(), R.drawable.app_download2);
			_bmpNow[6] = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, false);
			img = BitmapFactory.decodeResource(_context.getResources(), R.drawable.app_download3);
			_bmpNow[7] = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, false);
			img = BitmapFactory.decodeResource(_context.getResources(), R.drawable.app_download4);
			_bmpNow[8] = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, false);
		}
		else {
			// The length of 1 makes run() take the single-background branch.
			_backImageList	= new int[1];
			_backImageList[0]		= 0;

			//メインデータ展開用画像設定
			img = BitmapFactory.decodeResource(_context.getResources(), R.drawable.up_download1);
			_bmpNow[5] = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, false);
			img = BitmapFactory.decodeResource(_context.getResources(), R.drawable.up_download2);
			_bmpNow[6] = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, false);
			img = BitmapFactory.decodeResource(_context.getResources(), R.drawable.up_download3);
			_bmpNow[7] = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, false);
			img = BitmapFactory.decodeResource(_context.getResources(), R.drawable.up_download4);
			_bmpNow[8] = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, false);
		}

		//背景画像設定
		_bgFrameIndex = 0;
		_bgFrameMovePos = 0;
		_bmpBg = new Bitmap[2];
		// With firstFlg true entry 0 is nonzero, so install01 loads; the 0 entry loads update00
		// instead.
		if(_backImageList[_bgFrameIndex] != 0) {
			_bmpBg[0] = BitmapFactory.decodeResource(_context.getResources(),_backImageList[_bgFrameIndex]);
		}
		else {
			_bmpBg[0] = BitmapFactory.decodeResource(_context.getResources(),R.drawable.update00);
		}
		_bmpBg[1] = null;

		int footerHeight = _bmpNow[0].getHeight();													//ボタンエリアの高さ
		float destBgWidth = _bmpBg[0].getWidth();													//背景画像の幅
		float destBgHeight = _bmpBg[0].getHeight();													//背景画像の高さ
		// Example: a 720x1280 window, a footer of 200 and an 800x960 background give 1080/960 =
		// 1.125 by height. Since 1.125*800 = 900 exceeds 720, the scale becomes 720/800 = 0.9.
		_dstPar = (_wndHeight - footerHeight) / destBgHeight;
		if(_wndWidth < _dstPar * destBgWidth) {	_dstPar = _wndWidth / destBgWidth; }

		destBgWidth *= _dstPar;
		destBgHeight *= _dstPar;
		_destBgMarginLeft = 0;
		// Continuing the example, the drawn size is 720x864, so the left margin is 0 and the top
		// margin is (1080-864)/2 = 108.
		if(_wndWidth - destBgWidth > 0) { _destBgMarginLeft = (_wndWidth - destBgWidth) * 0.5f; }
		_destBgMarginTop = 0;
		if( (_wndHeight - footerHeight) - destBgHeight > 0) { _destBgMarginTop = ((_wndHeight - footerHeight) - destBgHeight) * 0.5f; }

		scheduleStart();
	}


/*--------------------------- スケジュール ---------------------------*/
	public void scheduleStart() {
		if(_scheduleFuture == null && _bmpNow != null) {
			// FRAME_TIME is 1000 / 24 = 41 ms. With a fixed delay, the 41 ms counts from the end
			// of each frame, so the real rate is below 24 fps. The null check keeps a single
			// running task, and no frame runs before setting() has loaded the images.
			_scheduleFuture = _scheduleService.scheduleWithFixedDelay(_runnable, INIT_SC_DELAY, FRAME_TIME, TimeUnit.MILLISECONDS);
		}
	}
	public void scheduleStop() {
		if(_scheduleFuture != null) {
			// cancel(false) lets a frame that is already running finish; clearing the future lets
			// scheduleStart() schedule again.
			_scheduleFuture.cancel(false);
			_scheduleFuture = null;
		}
	}
	/**
	 * Waits up to 500 ms for the running frame, then forces shutdown and recycles the bitmaps. A
	 * shut-down executor rejects new tasks, so scheduleStart() must not be called after this.
	 */
	public void scheduleShutdown() {
		try {
			_scheduleService.shutdown();
			if (!_scheduleService.awaitTermination(500, TimeUnit.MILLISECONDS)) {
				_scheduleService.shutdownNow();
			}
		} catch (InterruptedException e) {
			_scheduleService.shutdownNow();
		}

		_scheduleFuture = null;

		if(_bmpBg != null) {
			if(_bmpBg[0] != null) {
				_bmpBg[0].recycle();
				_bmpBg[0] = null;
			}
			if(_bmpBg[1] != null) {
				_bmpBg[1].recycle();
				_bmpBg[1] = null;
			}
		}
		if(_bmpNow != null) {
			for(int cnt = 0; cnt < NOWLOADING_IMG_NUM; cnt++) {
				if(_bmpNow[cnt] != null) { _bmpNow[cnt].recycle(); _bmpNow[cnt] = null; }
			}
		}
	}

	/**
	 * The surface callbacks do nothing; run() just skips drawing while lockCanvas() returns null.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {}


	/******************** 定数 ********************/
	//初回実行までの遅延（ミリ秒）
	private static final int INIT_SC_DELAY = 1;
	private static final int FPS = 24;

	//1フレームの時間（ミリ秒）
	private static final int FRAME_TIME = 1000 / FPS;
	
	private static final int X_SPEED = 2;
	private static final int Y_SPEED = 1;
	private static final int HEART_GAP = 25;
	private static final int HEART_MAX = 5;
	private static final int HEART_LIFE_FRAME = 75;
	/**
	 * 24 / 12 = 2. The pause counter starts at 1 and reaches 2 on the next tick, so a new wave
	 * begins one tick after every heart has stopped.
	 */
	private static final int HEART_COOLTIME = FPS / 12;
	

	//メインデータ展開アニメ部分
	private Bitmap[] _bmpNow;

	/******************** ハートクラス ********************/
	private class Heart {
		/**
		 * FALSE waits to be launched and MOVE rises and fades. END has used its 75 frames and is
		 * not relaunched until draw() resets every heart to FALSE.
		 */
		public static final char FALSE = 0;
		public static final char MOVE = 1;
		public static final char END = 2;

		private Bitmap _heart;

		// 描画
		private Paint _paint;
		private Rect _imgSrc = new Rect();
		private RectF _imgDst = new RectF();

		// アニメーション
		private char _state;
		private int _frame;

		// 位置
		private	int _x;
		private	int _y;

		private float _width;
		private float _height;

		public Heart(Bitmap bmp) {
			_heart = bmp;
			_state = FALSE;

			_paint = new Paint();

			_frame = 0;
			_x     = 0;
			_y     = 0;
		}

		public void setState(char flg) { _state = flg; }
		public char getState() { return _state; }

		/**
		 * 状態の遷移判定を行います
		 */
		public void checkFrame(int number) {

			// Counts only while moving. At HEART_LIFE_FRAME (75) the heart ends and gets a fresh
			// size and position for its next launch; positionReset() also zeroes _frame.
			if(_state == MOVE) { _frame++; }

			if     (_frame >= HEART_LIFE_FRAME) {
				_state = END;
				positionReset(number);
			}
		}

		/**
		 * ハートの出現座標をリセットします
		 */
		@SuppressLint("TrulyRandom")
		public void positionReset(int number) {

			_frame = 0;

			SecureRandom rnd = new SecureRandom();
			// nextFloat() is in [0,1), so the remainder is in [0,0.45) and per is in [0.3,0.75).
			// Hearts are therefore drawn at 30% to 75% of the bitmap size, and the checks below
			// always keep the scaled value.
			float per = rnd.nextFloat() % 0.45F + 0.3F;

			_width  = (_heart.getWidth() * per)<= _heart.getWidth() ? _heart.getWidth() * per : _heart.getWidth();
			_height = (_heart.getHeight() * per) <= _heart.getHeight() ? _heart.getHeight() * per : _heart.getHeight();

			// For w = 720: offset is 360, range is 240 and pos is in [0,120), so even hearts start
			// in [240,360) and odd ones in [360,480), before shifting left by half their width.
			// nextInt() throws unless w/2 - w/3 is above 0, for example with a width of 0.
			int offset = _wndWidth / 2; int range = (_wndWidth / 3);

			int pos = rnd.nextInt(offset - range);
			if(number % 2 == 0) {
				_x = range + pos;
			}
			else {
				_x = offset + pos;
			}
			_x = (int) (_x - _width / 2);

			// Every heart starts three fifths of the way down; for a height of 1280 that is 1280 -
			// 512 = 768.
			_y =  _wndHeight - (_wndHeight / 5) * 2;
		}

		/**
		 * ハートを移動します
		 */
		public void moveHeart() {

			// _frame / 7 is integer division, so the sway angle steps by one radian every 7
			// frames. x moves by the truncated 2*sin of that angle and y rises 1 pixel per frame.
			_x = (int) (_x + 2 * Math.sin(_frame / 7));
			_y  = _y - 1;
		}

		/**
		 * ハートを描画します
		 */
		public void drawHeart(Canvas canvas) {

			// 半透明にする
			_paint.setAlpha(245 - _frame * 2);

			// The whole bitmap is drawn into a box sized by per from positionReset(). The alpha
			// set above falls from 245 at frame 0 to 97 at frame 74, so the heart fades as it
			// rises.
			_imgSrc.left   = 0;
			_imgSrc.top    = 0;
			_imgSrc.right  = _heart.getWidth();
			_imgSrc.bottom = _heart.getHeight();
			_imgDst.left   = _x;
			_imgDst.top    = _y;
			_imgDst.right  = _x + _width;
			_imgDst.bottom = _y + _height;

			canvas.drawBitmap(_heart, _imgSrc, _imgDst, _paint);
		}
	}



	/**
	 * The frame task runs on the executor's single thread; it owns the tick counter that selects
	 * the animation images.
	 */
	private class AnimeRun implements Runnable {

		/**
		 * Cycles from 0 to 23; the loading and download animations show a new image every 6
		 * values.
		 */
		private int	_frame = 0;
		
		public void run() {

			// アニメーションに合わせて0～FPSをフレームとして表す
			if (++_frame >= FPS) {
				_frame = 0;
			}

			if(_downloadNowNum < _downloadMaxNum) { _downloadFin = false; }
			else										{ _downloadFin = true; }

			switch (_animeState) {
				case ANIME_STATE_TOP:
					// Runs only during the pause after a wave. draw() has set _coolTime to 1, this
					// step makes it 2, and heart 0 starts the next wave with the gap counter
					// cleared.
					if(_coolTime > 0 && _coolTime < HEART_COOLTIME) {
						_coolTime++;
						if(_coolTime >= HEART_COOLTIME) {
							_heart[0].setState(Heart.MOVE);
							_coolTime = 0;
							_outFrame = 0;
						}
					}
					else {
						// Every 25 ticks the first heart still in FALSE is launched. END hearts
						// are skipped, so each heart moves once per wave. cnt is 0 or 1 here, so
						// the gap counter restarts after every check.
						if(_outFrame < HEART_GAP) {
							_outFrame++;
							if(_outFrame >= HEART_GAP) {
								int cnt = 0;
								for (int i = 0; i < HEART_MAX; i++) {
									if (_heart[i].getState() == Heart.FALSE) {
										_heart[i].setState(Heart.MOVE);
										cnt++;
										break;
									}
								}
								if(cnt < HEART_MAX) { _outFrame = 0; }
							}
						}
					}
					break;
				case ANIME_STATE_NOW_LOADING:
					break;
				case ANIME_STATE_APP_DOWNLOAD:
					if(_downloadNowMax > _downloadNowNum) { _downloadNowNum++; }			//アプリダウンロード状況を少しずつ反映
					// 背景が複数か？
					if (_backImageList.length > 1){

						// 使用する背景画像は28枚
						if(_moveFlg == 1) {
							// Forward slide: the current background moves to slot 1 and the next
							// one is decoded into slot 0. Slot 1 then moves left off the screen,
							// uncovering slot 0.
							_moveFlg = 2;
							_bgFrameIndex++;
							// Wrapping at 28 keeps the index on the assigned entries, since
							// entries 28 and 29 hold 0.
							if(_bgFrameIndex >= 28) {
								_bgFrameIndex = 0;
							}
							_bmpBg[1] = _bmpBg[0];
							_bmpBg[0] = BitmapFactory.decodeResource(_context.getResources(), _backImageList[_bgFrameIndex]);
							_bgFrameMovePos = 1;
						}
						else if(_moveFlg == -1) {
							// Reverse slide: the previous background is decoded into slot 1 and
							// starts one window width to the left. It then slides right until it
							// covers slot 0, and then it replaces slot 0.
							_moveFlg = -2;
							_bgFrameIndex--;
							// Stepping back from 1 or from 0 lands on 27.
							if(_bgFrameIndex <= 0) {
								_bgFrameIndex = 27;
							}
							_bmpBg[1] = BitmapFactory.decodeResource(_context.getResources(), _backImageList[_bgFrameIndex]);
							_bgFrameMovePos = _wndWidth;
						}
						if(_moveFlg > 1) {
							if(_bmpBg[1] != null) {
								// Each frame moves the slide by a fifth of the window width. The
								// slide ends once the offset passes the slot 1 bitmap's drawn width.
								_bgFrameMovePos += (_wndWidth / 5);
								// Example: with a 720-pixel window the step is 144. The offset is
								// 145 after the first tick and 721 after the fifth, so a
								// background drawn 720 wide is gone after 5 ticks.
								if(_bgFrameMovePos > _bmpBg[1].getWidth() * _dstPar) {
									_bmpBg[1] = null;
									_moveFlg = 0;
								}
							}
						}
						else if(_moveFlg < -1) {
							if(_bmpBg[1] != null) {
								// With a 720-pixel window the offset goes 720, 576, and so on to 0
								// over 5 ticks. At 0, slot 1 lies exactly over slot 0 and takes
								// its place.
								_bgFrameMovePos -= (_wndWidth / 5);
								if(_bgFrameMovePos <= 0) {
									_bmpBg[0] = _bmpBg[1];
									_bmpBg[1] = null;
									_moveFlg = 0;
								}
							}

						}
					}
					else {
						// Single-background mode: while slot 1 is empty, each tick tries to load a
						// downloaded image from the app's private files, then refits whatever slot
						// 0 holds.
						if(_bmpBg[1] == null) {
							if(_context.getFileStreamPath("app_dl_img_all.php").exists()) {
								InputStream in;
								try {
									in = _context.openFileInput("app_dl_img_all.php");
									if(in != null) {
										// decodeStream() returns null for data it cannot decode;
										// slot 1 then stays empty and the load is retried on the
										// next tick.
										_bmpBg[1] = BitmapFactory.decodeStream(in);
										in.close();
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							// After a successful load the image is in both slots and, with the
							// offset still 0 from setting(), both draws land on the same spot. The
							// non-null slot 1 also stops further loads.
							if(_bmpBg[1] != null) {
								_bmpBg[0] = _bmpBg[1];
							}

							// The same fit-and-centre calculation as in setting(), redone for the
							// new background size.
							int footerHeight = _bmpNow[0].getHeight();													//ボタンエリアの高さ
							float destBgWidth = _bmpBg[0].getWidth();													//背景画像の幅
							float destBgHeight = _bmpBg[0].getHeight();													//背景画像の高さ
							_dstPar = (_wndHeight - footerHeight) / destBgHeight;
							if(_wndWidth < _dstPar * destBgWidth) {	_dstPar = _wndWidth / destBgWidth; }

							destBgWidth *= _dstPar;
							destBgHeight *= _dstPar;
							_destBgMarginLeft = 0;
							if(_wndWidth - destBgWidth > 0) { _destBgMarginLeft = (_wndWidth - destBgWidth) * 0.5f; }
							_destBgMarginTop = 0;
							if( (_wndHeight - footerHeight) - destBgHeight > 0) { _destBgMarginTop = ((_wndHeight - footerHeight) - destBgHeight) * 0.5f; }
						}
					}
					break;
			}

			// 描画部分
			SurfaceHolder holder = getHolder();
			if (holder != null) {
				// lockCanvas() can return null, for example before the surface exists. The state
				// updates above still take effect, but nothing is drawn.
				Canvas canvas = holder.lockCanvas();
				if (canvas != null) {
					// On an exception the canvas is posted and the error is rethrown, so the later
					// post is skipped. An exception escaping run() stops all later runs of the
					// scheduled task.
					try {
						this.draw(canvas);
					} catch (Throwable e) {
						if (canvas != null) {
							holder.unlockCanvasAndPost(canvas);
						}
						throw e;
					}
				}
				if (canvas != null) {
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}

		// 描画処理
		private void draw(Canvas canvas) {

			// Clears to full transparency each frame, because the surface is see-through and old
			// pixels would otherwise remain.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			// 各描画処理
			int count, cmpNum;
			switch (_animeState) {
				case ANIME_STATE_TOP:

					// Moves, draws and ages every MOVE heart. When none is moving, all hearts go
					// back to FALSE and the cooldown starts.
					count = 0;
					for (int i = 0; i < HEART_MAX; i++) {
						if (_heart[i].getState() == Heart.MOVE) {
							_heart[i].moveHeart();
							_heart[i].drawHeart(canvas);
							_heart[i].checkFrame(i);
						} else {
							count++;
						}
					}
					if(count == HEART_MAX) {
						for (int i = 0; i < HEART_MAX; i++) { _heart[i].setState(Heart.FALSE); }
						_coolTime++;
					}
					break;
				case ANIME_STATE_NOW_LOADING:
					// 演出部分

					cmpNum = _frame / (FPS / 4) + 1;
					// cmpNum = _frame / 6 + 1 gives 1 to 4, so the four now_loading images cycle,
					// each for 6 ticks, centred in the window at their 0.65 scale.
					_paint.reset();
					_imgSrc.left = 0;
					_imgSrc.top = 0;
					_imgSrc.right = _bmpNow[cmpNum].getWidth();
					_imgSrc.bottom = _bmpNow[cmpNum].getHeight();
					_imgX = _wndWidth * 0.5f - _imgSrc.right * 0.5f;
					_imgY = _wndHeight * 0.5f - _imgSrc.bottom * 0.5f;
					_imgDst.left = _imgX;
					_imgDst.top = _imgY;
					_imgDst.right = _imgX + _imgSrc.right;
					_imgDst.bottom = _imgY + _imgSrc.bottom;
					canvas.drawBitmap(_bmpNow[cmpNum], _imgSrc, _imgDst, _paint);
					break;

				case ANIME_STATE_APP_DOWNLOAD:
					//アプリダウンロード中の背景とボタンを表示
					int sts;

					// setScale resets the matrix, so postTranslate adds the margins in screen
					// pixels after scaling by _dstPar.
					if(_bmpBg[0] != null) {
						sts = canvas.getSaveCount();
						canvas.save();
						BitmapDrawable	bg = new BitmapDrawable(_bmpBg[0]);
						bg.setBounds(0, 0, bg.getBitmap().getWidth(), bg.getBitmap().getHeight());	//BitmapDrawableのサイズをbgクラスのBitmapと等しく
						_dstMatrix.setScale(_dstPar, _dstPar);
						_dstMatrix.postTranslate(_destBgMarginLeft, _destBgMarginTop);
						canvas.concat(_dstMatrix);
						bg.draw(canvas);
						canvas.restoreToCount(sts);
					}

					if(_bmpBg[1] != null) {
						sts = canvas.getSaveCount();
						canvas.save();
						BitmapDrawable	bg = new BitmapDrawable(_bmpBg[1]);
						bg.setBounds(0, 0, bg.getBitmap().getWidth(), bg.getBitmap().getHeight());	//BitmapDrawableのサイズをbgクラスのBitmapと等しく
						_dstMatrix.setScale(_dstPar, _dstPar);
						// Slot 1 gets the same transform shifted left by _bgFrameMovePos screen
						// pixels; this shift is what moves it during a slide.
						_dstMatrix.postTranslate(_destBgMarginLeft + (-_bgFrameMovePos), _destBgMarginTop);
						canvas.concat(_dstMatrix);
						bg.draw(canvas);
						canvas.restoreToCount(sts);
					}

					_paint.reset();
					// Download images are indices 5 to 8. Once finished, index 0 shows instead
					// with alpha 245 - 3*_frame, falling from 245 to 176 and repeating every
					// 24-tick cycle.
					cmpNum = _frame / (FPS / 4) + 5;
					if(_downloadFin == true) {
						cmpNum = 0;
						_paint.setAlpha(245 - _frame * 3);
					}
					_imgSrc.left = 0;
					_imgSrc.top = 0;
					_imgSrc.right = _bmpNow[cmpNum].getWidth();
					_imgSrc.bottom = _bmpNow[cmpNum].getHeight();
					_imgX = _wndWidth * 0.5f - _imgSrc.right * 0.5f;
					// The image's bottom edge sits half the top margin above the window's bottom
					// edge.
					_imgY = _wndHeight - _imgSrc.bottom - _destBgMarginTop * 0.5f;
					// While downloading, the image shifts left by a fifth of its centred x, which
					// leaves room for the percentage text on its right. Once finished, it is
					// centred.
					int slideTime = (int) (_imgX / 5);
					if(_downloadFin == true) slideTime = 0;
					_imgDst.left = _imgX - slideTime;
					_imgDst.top = _imgY;
					_imgDst.right = _imgX + _imgSrc.right - slideTime;
					_imgDst.bottom = _imgY + _imgSrc.bottom;
					if(_downloadFin == true) {
						_touchNextArea = _imgDst;
					}

					canvas.drawBitmap(_bmpNow[cmpNum], _imgSrc, _imgDst, _paint);

					if(_downloadFin == false) {
						_paint.reset();
						// The percentage text is drawn 10 pixels right of the image and 10 pixels
						// above its bottom edge.
						_paint.setTextSize(35);
						_paint.setColor(Color.rgb(0, 218, 255));
						_imgX = _imgDst.right + 10;
						_imgY = _imgDst.bottom - 10;
						canvas.drawText(String.valueOf(_downloadNowNum) + "%",_imgX, _imgY, _paint);
					}

					break;
			}
		}
	}
}
