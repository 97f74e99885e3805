/*
 * Draws touch ripples on a transparent SurfaceView placed above other views. Touch events fill a
 * pool of Wave objects: one expanding ripple at the release point, and up to ten short-lived glows
 * that follow a drag. They also start a single-thread scheduler that runs the frame Runnable about
 * every 41 ms. Each frame advances counters, activates waves, clears and redraws the canvas, and
 * ages every active wave. When nothing is active, or no canvas is available, the schedule cancels
 * itself, and the next touch restarts it.
 */
package jp.ne.obbelor.googleplay_nizikano;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

//*************************************************
// *
// * 波エフェクトを担うクラス
// *
//*************************************************

public class WaveEffect extends SurfaceView implements 
	SurfaceHolder.Callback, OnTouchListener{

	// エフェクト変数
	public static final int WAVE_RAG = 7;
	/**
	 * After a release _waveCnt is set to 1, so with one slot the delayed launch at WAVE_RAG finds
	 * no free slot.
	 */
	public static final int WAVE_MAX = 1;
	public static final int WAVE_ORBIT_MAX = 10;
	/**
	 * A new glow may start only when _orbitFrame is a multiple of this, i.e. at most every second
	 * frame.
	 */
	public static final int WAVE_ORBIT_RAG = 2;
	/**
	 * Threshold for _moveEffectCnt before a drag begins spawning glows.
	 */
	private static final int MOVE_EFFECT_START_CNT = 10;


	// スケジューラ用
	private ScheduledExecutorService _scheduleService = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?> _scheduleFuture = null;
	private static final int FPS = 24;
	/**
	 * Integer division: 1000 / 24 gives 41 ms between frames.
	 */
	private static final int FRAME_TIME = 1000 / FPS;


	// 表示用
	private int _drawingTop;
	private SurfaceHolder _holder;
	private float _touchX;
	private float _touchY;
	private float _moveTouchX;
	private float _moveTouchY;
	private int _moveEffectCnt;
	/**
	 * Frames since release, counted up to WAVE_RAG to time a delayed ripple.
	 */
	private int _outerFrame;
	private int _orbitFrame;
	/**
	 * Set once a drag passes the threshold, cleared on release; gates glow spawning.
	 */
	private boolean _isMove;
	private Wave[] _wave;
	/**
	 * Index of the next _wave slot to launch.
	 */
	private int _waveCnt;
	private Wave[] _waveOrbit;
	private Runnable _runnable;
	

	public WaveEffect(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// サーフェースホルダーの作成
		_holder = getHolder();
		_holder.setFormat(PixelFormat.TRANSPARENT);
		_holder.addCallback(this);
		
		this.setZOrderOnTop(true);
		this.setFocusable(true);
		this.requestFocus();
		
		_touchX = 0.0f;
		_touchY = 0.0f;
		_moveTouchX = 0.0f;
		_moveTouchY = 0.0f;
		_outerFrame = 0;
		_isMove = false;
		_wave = new Wave[WAVE_MAX];

		for(int i = 0; i < WAVE_MAX; i++){
			_wave[i] = new Wave(context, Wave.TYPE_WAVE);
		}
		
		_waveOrbit = new Wave[WAVE_ORBIT_MAX];

		for(int i = 0; i < WAVE_ORBIT_MAX; i++){
			_waveOrbit[i] = new Wave(context, Wave.TYPE_WAVE_ORBIT);
		}

		_runnable = new Runnable(){

			@SuppressWarnings("static-access")
			@Override
			public void run() {
				
				boolean drawFlg;

				drawFlg = false;

				// _outerFrame is 1 after a release and reaches 7 on the sixth frame; that frame
				// launches the next slot if one remains, then counting stops.
				if(_outerFrame < WAVE_RAG){
					_outerFrame++;
					if(_outerFrame >= WAVE_RAG && _waveCnt < WAVE_MAX){
						_wave[_waveCnt].setFlag(true);
						_wave[_waveCnt].setStartRect(_touchX, _touchY);
						_waveCnt++;
					}
				}
				
				// Trace from 1: no spawn, becomes 2; spawn, reset to 2, becomes 3; no spawn,
				// becomes 4; spawn, reset to 2, becomes 3. The reset keeps the counter bounded.
				if(_orbitFrame % WAVE_ORBIT_RAG == 0){
					_orbitFrame = WAVE_ORBIT_RAG;
					for(int i = 0; i < WAVE_ORBIT_MAX; i++){
						// Takes only the first inactive slot; if all ten are busy, no glow starts
						// this frame.
						if(_waveOrbit[i].getFlag() == false && _isMove){
							_waveOrbit[i].setFlag(true);
							_waveOrbit[i].orbitStartRect(_moveTouchX, _moveTouchY);
							break;
						}
					}
				}
				_orbitFrame++;
				
				Canvas canvas = _holder.lockCanvas();
				// サーフェースが無い(破棄された)時は停止し、次のタッチで再開する
				if(canvas == null){
					scheduleStop();
					return;
				}

				//Canvasの初期化
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);	
	
				for(int i = 0; i < WAVE_MAX; i++){
					if(_wave[i].getFlag() == true){
						// Drawing comes before checkFrame, so the last frame is drawn before the
						// wave is reset.
						_wave[i].drawWaveScaling(canvas);
						_wave[i].checkFrame();
						drawFlg = true;
					}
				}
					
				for(int i = 0; i < WAVE_ORBIT_MAX; i++){
					if(_waveOrbit[i].getFlag() == true){
						_waveOrbit[i].drawWaveOrbit(canvas);
						_waveOrbit[i].checkFrame();
						drawFlg = true;
					}
				}
	
				_holder.unlockCanvasAndPost(canvas);

				// If no wave was drawn, the effect has ended; the next touch calls scheduleStart
				// again.
				if(drawFlg == false){
					scheduleStop();
				}
			}
		};
	}
	
	/**
	 * スケジューラ用関数
	 */
	public void scheduleStart(){
		// The null check keeps at most one scheduled task; fixed delay counts from the end of each
		// run, so slow frames do not pile up.
		if(_scheduleFuture == null){
			_scheduleFuture = _scheduleService.scheduleWithFixedDelay(_runnable, FRAME_TIME, FRAME_TIME, TimeUnit.MILLISECONDS);
		}
	}
	
	public void scheduleStop(){
		if(_scheduleFuture != null){
		// cancel(false) lets a frame already running finish; the Runnable also calls this on
		// itself.
		_scheduleFuture.cancel(false);
		_scheduleFuture = null;
		}
	}
	
	/**
	 * Waits up to 500 ms for a running frame, then forces shutdown; afterwards the executor
	 * rejects new tasks, so scheduleStart must not follow.
	 */
	public void scheduleShutdown(){
		try{
			_scheduleService.shutdown();
	
			if(!_scheduleService.awaitTermination(500, TimeUnit.MILLISECONDS)){
				_scheduleService.shutdownNow();
			}
		}catch(InterruptedException ex){
			_scheduleService.shutdownNow();
		}
		
		_scheduleFuture = null;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Do Nothing
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Do Nothing
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Do Nothing
	}
	
	/**
	 * 描画領域の上端を加味するための関数
	 * @param top
	 */
	public void setDrawingTop(int top){
		_drawingTop = top;
	}

	/**
	 * タッチイベント検知
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent me) {
		
		// Returning false leaves the event unconsumed for other handlers.
		super.onTouchEvent(me);	
		
		switch (me.getAction()) {

		case MotionEvent.ACTION_DOWN:
			_moveEffectCnt = 0;
			break;

		case MotionEvent.ACTION_UP:
			// 開始の座標をセット
			_moveEffectCnt = 0;
			// The ripple starts on release, not on press.
			_touchX = me.getRawX();
			_touchY = me.getRawY() - _drawingTop;			
			// Slot 0 is launched right here, so the next free slot is 1.
			_waveCnt = 1;
			// インスタンス初期化
			for(int i = 0; i < WAVE_MAX; i++){
				_wave[i].initialize();
			}
			_wave[0].setFlag(true);
			_wave[0].setStartRect(_touchX, _touchY);
			_outerFrame = 1;
			_orbitFrame = 1;
			_isMove = false;
			scheduleStart();
			break;
			
		case MotionEvent.ACTION_MOVE:
			// Below the threshold the count rises by two per event: 2, 4, 6, 8, 10, then 11 on the
			// sixth move event, which starts the trail.
			_moveEffectCnt++;
			if(_moveEffectCnt < MOVE_EFFECT_START_CNT){
				_moveEffectCnt++;
				break;
			}
			_moveTouchX = me.getRawX();
			_moveTouchY = me.getRawY() - _drawingTop;
			_isMove = true;
			scheduleStart();
			break;

		default:
			break;
			
		}
		
		return false;
	}
	/*///////////////////////////////////////////////////////
	* 
	* 波オーダー管理クラス 
	* 
	*///////////////////////////////////////////////////////
	private class Wave{
		public static final int TYPE_WAVE = 0;
		public static final int TYPE_WAVE_ORBIT = 1;
		public static final int WAVE_LIFE = 9;
		public static final int WAVE_ORBIT_LIFE = 15;
		private int _life;
		private Bitmap _waveBmp;
		private int _innerFrame;
		private RectF _dst;
		private boolean _flg;
		private Paint _paint = new Paint();

		public Wave(Context context, int type){
			
			_life = WAVE_LIFE;
			int bmpNum = R.drawable.wave;
			
			if(type == TYPE_WAVE_ORBIT){
				_life = WAVE_ORBIT_LIFE;
				bmpNum = R.drawable.moba_hikari;
			}
			
			// Each of the eleven instances decodes and keeps its own bitmap.
			_waveBmp = BitmapFactory.decodeResource(context.getResources(), bmpNum);
			
			_dst = new RectF();
			_innerFrame = 0;
			_flg = false;
		}
		
		public void initialize(){
			_dst.setEmpty();
			_innerFrame = 0;
			_flg = false;
		}

		/**
		 * フレーム判定
		 */
		public void checkFrame(){
			_innerFrame++;
			
			if(_innerFrame >= _life){
				initialize();
			}
		}
		
		/**
		 * 波の描画
		 * @param canvas
		 */
		public void drawWaveOrbit(Canvas canvas){
			
			Rect src = new Rect(0, 0, _waveBmp.getWidth(), _waveBmp.getHeight());

			// Alpha fades linearly: 15 × 15 = 225 at frame 0, dropping 15 per frame to 15 at frame
			// 14, before checkFrame resets the wave.
			int alphaNum = _life * 15 - ( _innerFrame * 15);
			_paint.setAlpha(alphaNum);
			canvas.drawBitmap(_waveBmp, src, _dst, _paint);
			
		}
		public void drawWaveScaling(Canvas canvas){
			
			Rect src = new Rect(0, 0, _waveBmp.getWidth(), _waveBmp.getHeight());
			
			// The rectangle grows 7 px on every side each frame, cumulatively: after 9 frames it
			// is 126 px wider and taller.
			_dst.left -= 7;
			_dst.right += 7;
			_dst.top -= 7;
			_dst.bottom += 7;
			
			// Alpha runs from 9 × 9 = 81 at frame 0 down to 9 at frame 8.
			int alphaNum = _life * 9 - ( _innerFrame * 9);
			_paint.setAlpha(alphaNum);
			canvas.drawBitmap(_waveBmp, src, _dst, _paint);	
		}
		public void setStartRect(float startX, float startY){
			float qW, qH;
			// Integer division happens before the float conversion; e.g. a 200×200 bitmap gives a
			// 100×100 rectangle centred on the point.
			qW = _waveBmp.getWidth() / 4;
			qH = _waveBmp.getHeight() / 4;
			_dst.top = startY - qH;
			_dst.left = startX - qW;
			_dst.bottom = startY + qH;
			_dst.right = startX + qW;
		}
		public void orbitStartRect(float startX, float startY){
			float qW, qH;
			qW = _waveBmp.getWidth() / 2;
			qH = _waveBmp.getHeight() / 2;
			
			Random rndm = new Random();
			// nextInt(20) gives 0..19, and subtracting half (rounded down) leaves 0..10, e.g. 19 −
			// 9 = 10, added to both half sizes.
			int rand = rndm.nextInt(20);
			rand = rand - (rand >> 1);
			qW = qW + rand;
			qH = qH + rand;
			
			// 0..39 becomes 0..20, and the same offset is added to X and Y, so the glow shifts
			// along the down-right diagonal.
			rand = rndm.nextInt(40);
			rand = rand - (rand >> 1);
			startX = startX + rand;
			startY = startY + rand;
			
			_dst.top = startY - qH;
			_dst.left = startX - qW;
			_dst.bottom = startY + qH;
			_dst.right = startX + qW;
		}
		public void setFlag(boolean flg){
			_flg = flg;
		}
		public boolean getFlag(){
			return _flg;
		}
	}
}
