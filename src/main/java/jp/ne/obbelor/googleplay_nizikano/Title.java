/*
 * Runs the title screen. It first asks DownloadService for a version check, and if the reported
 * version matches the installed one, it starts title music and a random voice clip and waits for a
 * tap. The tap downloads text data before the app moves on to the Nizikano activity. Both steps
 * use the same pattern: register a receiver for "DOWNLOAD_PROGRESS_ACTION", start the service with
 * a type extra, react in the receiver, and show a retry dialog on failure. Flags such as
 * _download, _finFlg and _firstFlg carry state between touch handling and the receivers, and
 * AnimeView is set up only once both the version check has succeeded and the window size is known.
 */
package jp.ne.obbelor.googleplay_nizikano;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import jp.ne.obbelor.OggPlayer;

public class Title extends Activity {
	//C++のソースとリンク。
	static {
		// Loaded once when the class initializes, before any instance of the activity exists.
		System.loadLibrary("Exe");
	}

	/**
	 * Static so other classes can read the string built in onCreate; it stays null until the first
	 * onCreate runs.
	 */
	public static String	_userAgent;

	//ivar
	private final String		TAG 				= Title.class.getSimpleName();
	/**
	 * Number of startup voice clips; the version receiver picks title_1 to title_6 from raw
	 * resources within this bound.
	 */
	private final int			VOICE_MAX_NUM		= 6;	//起動音

	/**
	 * When the first comma-separated field of the version response equals this, the version
	 * comparison is skipped and the app goes straight to the next activity.
	 */
	private final String VER_CHECK_FLG_MAINTE		= "2";

	/**
	 * Last "now" value from a text download broadcast, compared with "total" to decide completion.
	 */
	private int				_downloadNow		= 0;

	private WaveEffect		_waveEffect;
	private AnimeView		_animeView;
	private ImageView		_topImg;
	private TextView		_ver;

	//taptap防止フラグ
	private boolean			_tapFlg				= false;
	/**
	 * Set when a text download starts, so later taps and the resume path in the version receiver
	 * do not start a second one.
	 */
	private boolean			_download			= false;
	/**
	 * Read from preferences and passed to AnimeView; on a first launch it makes the app wait for a
	 * tap after the download instead of moving on at once.
	 */
	private boolean			_firstFlg			= false;
	/**
	 * Set when the text download completes; onTouchEvent then lets a tap inside AnimeView's next
	 * area move on.
	 */
	private boolean			_finFlg				= false;
	/**
	 * Request to configure AnimeView, set by the version receiver; setAnime consumes it only once
	 * the window size is also known, because either event may come first.
	 */
	private boolean			_setAnimeFlg		= false;
	/**
	 * Ensures the download-progress animation state is entered only once, on the first progress
	 * broadcast that counts.
	 */
	private boolean			_startAnimeFlg		= false;

	private MediaPlayer		_se_nizi;
	private MediaPlayer		_se_push;
	private OggPlayer		_bgm;

	//ブロードキャストレシーバ
	private textDownloadProgressBroadcastReceiver	_progressReceiver_text;
	private verDownloadProgressBroadcastReceiver	_progressReceiver_ver;

	private IntentFilter			_intentFilter;
	private ProgressDialog			_progressDialog;

	private int				_deviceWidth		= 0;
	private int				_deviceHeight		= 0;

	private void findView(){
    //画像
		_topImg			= (ImageView)findViewById(R.id.topImg);
		_animeView		= (AnimeView)findViewById(R.id.animeView);
		_waveEffect		= (WaveEffect)findViewById(R.id.waveEffect);
		_ver			= (TextView)findViewById(R.id.ver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built first so the static user agent is available as early as possible.
		_userAgent = UserAgent();
		//音量ボタンで音楽の音量を調整する
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setContentView(R.layout.title);
		findView();

		Bitmap src	= BitmapFactory.decodeResource(getResources(), R.drawable.title_back);
		// Scales the background so its width matches the display width, keeping the aspect ratio.
		Bitmap target	= resizeBitmapToDisplaySize(this, src, 1.0f);
		_topImg.setImageBitmap(target);

		// Sounds are created only after a successful version check; while they are null, the
		// lifecycle methods skip them.
		_se_nizi	= null;
		_se_push	= null;
		_bgm		= null;

		//アプリのダウンロード状況を確認
		Nizikano.getDlState();

		//初回起動フラグを取得する
		SharedPreferences sp	= PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to true, so a fresh install counts as a first launch.
		_firstFlg				= sp.getBoolean("FIRST_FLG", true);
		// The rest of the title flow continues in verDownloadProgressBroadcastReceiver once the
		// service answers.
		verCheck();
	}

	/**
	 * Builds "/AMBITION_UA/GooglePlay/Android-<carrier>/<versionName>:<id1>:<id2>", where id1 is a
	 * UUID stored in the private "user" preferences and id2 is the device's ANDROID_ID, each
	 * passed through Basic.Cipher_Encode and then Base64 without line wraps.
	 */
	public String UserAgent(){
		SharedPreferences pref_user = getSharedPreferences("user", MODE_PRIVATE);
		String userAgentUID	= pref_user.getString("uuid", "");
	    // An empty value means no UUID has been stored yet; the new one is committed synchronously
	    // so later launches read the same value.
	    if (userAgentUID.length() == 0)
	    {
			SharedPreferences.Editor e = pref_user.edit();
			userAgentUID = UUID.randomUUID().toString();
			e.putString("uuid", userAgentUID);
			e.commit();
	    }

		String uniqueID	= Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String ope = telephonyManager.getNetworkOperatorName();
		// The operator name is uppercased with the default locale, so "abc" becomes "ABC"; it is
		// empty when there is no operator.
		String carrier = ope.toUpperCase(Locale.getDefault());

		String encodeUserAgentUID = Base64.encodeToString(Basic.Cipher_Encode(userAgentUID.getBytes()), Base64.NO_WRAP);
		String encodeUniqueID = Base64.encodeToString(Basic.Cipher_Encode(uniqueID.getBytes()), Base64.NO_WRAP);

		// Stays empty if the package lookup fails, which leaves the version part of the string
		// empty.
		String appName	= "";
		try {
			appName = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "/AMBITION_UA/GooglePlay/Android-" + carrier + "/" + appName + ":" + encodeUserAgentUID +":"+ encodeUniqueID;
	}
	void setAnime(){
		// Called from both onWindowFocusChanged and the version receiver; only a call that finds
		// the request flag set and a non-zero size configures the view, and clearing the flag
		// stops later focus changes from configuring it again.
		if( _setAnimeFlg && _deviceWidth > 0 && _deviceHeight > 0 ){
			_animeView.setting(_deviceWidth, _deviceHeight,_firstFlg);
			_animeView.setVisibility(View.VISIBLE);
			_setAnimeFlg = false;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		RelativeLayout tImg = (RelativeLayout)findViewById(R.id.title);
		// The root layout reports zero before layout, and focus can change many times, so the size
		// and padding are recomputed on each call.
		_deviceWidth	= tImg.getWidth();
		_deviceHeight	= tImg.getHeight();

		//バージョンテキストのマージン調整
		float imgPar = (float)_deviceWidth / 640;
		if( imgPar > (float)_deviceHeight / 1136 ){ imgPar = (float)_deviceHeight / 1136; }
		float imgMarginHalf = (_deviceWidth - 640 * imgPar) / 2;
		int num = (int)(25 * imgPar + imgMarginHalf);
		_ver.setPadding(num, 0, num, 0);

		setAnime();
	}

	/**
	 * A down event passes the point to AnimeView; an up event either moves on after a finished
	 * download or starts the text download. Every event also goes to the wave effect and is
	 * consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		RectF	area;
		float	touchX = event.getX();
		float	touchY = event.getY();

		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				if( _animeView != null ){_animeView.setTouchDown(touchX, touchY);}
				break;
			case MotionEvent.ACTION_UP:
				if( _finFlg || (_finFlg && _firstFlg) ){
					if( _animeView != null ){
				    	area = _animeView.getTouchNextArea();
				    	// A release inside AnimeView's next area clears _finFlg first, so a second
				    	// tap cannot start the next activity twice.
				    	if( area.left <= touchX && area.right >= touchX && area.top <= touchY && area.bottom >= touchY ){
				    		_finFlg = false;
				    		nextActivity();
				    	}
					}
				}

				// Starts a download only when none is running, the version check has created the
				// sounds, and the startup voice has finished playing.
				if( ! _tapFlg && ! _download && _se_nizi != null && ! _se_nizi.isPlaying() ){
					//se再生とデータのダウンロードを開始
					_se_push.start();
					_download = true;
					// Hiding the title image and version text leaves the loading animation on
					// screen.
					_topImg.setVisibility(View.INVISIBLE);
					_ver.setVisibility(View.INVISIBLE);
					_animeView.setAnimeState(AnimeView.ANIME_STATE.ANIME_STATE_NOW_LOADING);
					//ファイルダウンロードの結果を登録
		            _progressReceiver_text	= new textDownloadProgressBroadcastReceiver();
					registerDownloadBroadcastReceiver(_progressReceiver_text);
					Download("text");
				}
				break;
		}
		_waveEffect.onTouch(_waveEffect, event);
		return true;
	}

	/**
	 * Back and Menu are consumed and do nothing, so Back cannot leave the title screen; all other
	 * keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK :
				break;
			case KeyEvent.KEYCODE_MENU: //MENUボタン無効
				break;
			default:
				return super.onKeyDown(keyCode, event);		
		}
		return true;
	}
	private void firstFlgWrite(){
		if( _firstFlg ){
			//ロード後にフラグを保存
			SharedPreferences sp	= PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sp.edit(); 
			// Committed synchronously so the stored flag is written before the app moves on; the
			// in-memory _firstFlg keeps its value.
			editor.putBoolean("FIRST_FLG", false);
			editor.commit();
		}
	}
	private void nextActivity(){
		Intent intent	= new Intent(this, Nizikano.class);
		// Nizikano's download state is reset before the activity starts, and this activity
		// finishes so Back from the next screen does not return here.
		Nizikano.resetDlState();
		startActivity(intent);
		finish();		
	}
	//ダウンロード結果のレシーバを登録
	protected void registerDownloadBroadcastReceiver(BroadcastReceiver receiver) {
		_intentFilter = new IntentFilter();
		// Both receivers listen for this same action; callers unregister the old instance before a
		// retry registers a fresh one.
		_intentFilter.addAction("DOWNLOAD_PROGRESS_ACTION");
		registerReceiver(receiver, _intentFilter);
	}
	protected void Download(String type){
		//ダウンロードサービスの開始
		final Intent downloadIntent = new Intent(getBaseContext(), DownloadService.class);
		// The service reads the request kind from an extra whose key and value are both the type,
		// "ver" or "text".
		downloadIntent.putExtra(type, type);
		startService(downloadIntent);
	}
	//バージョンチェック
	public void verCheck(){
		//プログレスダイアログの設定
		_progressDialog	= new ProgressDialog(Title.this);
		// The dialog cannot be cancelled, so the user waits until the version receiver dismisses
		// it on the first broadcast.
		_progressDialog.setMessage(
				"バージョンチェック中です。\n" +
				"しばらくお待ちください。");
		_progressDialog.setIndeterminate(false);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_progressDialog.setCancelable(false);
		_progressDialog.show();
		//ファイルダウンロードの結果を登録
        _progressReceiver_ver	= new verDownloadProgressBroadcastReceiver();
		// A new receiver is created for each check; the retry buttons unregister the previous one
		// before calling verCheck again.
		registerDownloadBroadcastReceiver(_progressReceiver_ver);
		Download("ver");
	}
	@Override
	public void onResume(){
		super.onResume();
		if( _animeView != null ){_animeView.scheduleStart();}
		// The music exists only after a successful version check, so before that, resuming only
		// restarts the animation schedule.
		if( _bgm != null && ! _bgm.isPlaying() ){ _bgm.play(); }
	}
	@Override
	public void onPause(){
		if( _animeView != null ){_animeView.scheduleStop();}
		if( _bgm != null ){ _bgm.pause(); }	
		// The startup voice is stopped rather than paused, so it does not continue after a resume.
		if( _se_nizi != null ){ _se_nizi.stop(); }
		if( _se_push != null && _se_push.isPlaying() ){ _se_push.pause(); }
       	super.onPause();
	}
	@Override
	protected void onDestroy() {
		// Each player is released and its field set to null, so any later null check skips it.
		if( _animeView != null ){ _animeView.scheduleShutdown(); _animeView=null; }
		if( _bgm != null ){ _bgm.stop(); _bgm.release(); _bgm=null; }
		if( _se_nizi != null ){ _se_nizi.stop(); _se_nizi.release(); _se_nizi=null; }
		if( _se_push != null ){ _se_push.stop(); _se_push.release(); _se_push=null; }
		super.onDestroy();
	}

	/**
	 * Handles progress broadcasts for the "text" download. Missing extras or a non-empty "err"
	 * show a retry dialog that registers a fresh receiver and restarts the download. Otherwise the
	 * receiver turns now/total into a 0–100 percentage for AnimeView. When "fin" arrives with now
	 * at least equal to total, it marks completion, unregisters itself and stores the first-launch
	 * flag.
	 */
	class textDownloadProgressBroadcastReceiver extends BroadcastReceiver {
		@Override
		synchronized public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			
			//ダウンロード処理が正しく完了したか判定
			if( bundle==null || bundle.getString("err").equalsIgnoreCase("") == false ){
				//ダイアログの生成
				final CustomDialog dialog	= new CustomDialog(context, R.style.CustomDialog);
				dialog.setTitle("※ 通信に失敗しました ※");
				dialog.setText( "通信の状態を確認し、電波の状態が良いところでもう１度お試しください。");
				dialog.setButton("リトライ");
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				//サイズの設定
				dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				dialog.show();
				//リトライボタン
				dialog.getButton().setOnClickListener( new View.OnClickListener() {
				    public void onClick(View v) {
				    	unregisterReceiver(_progressReceiver_text);
						registerDownloadBroadcastReceiver(_progressReceiver_text=new textDownloadProgressBroadcastReceiver());
						Download("text");
				    	dialog.dismiss();
				    }
				});
				return;				
			}
			int total = bundle.getInt("total");
			_downloadNow = bundle.getInt("now");
			// The progress animation starts when there is something to download, and on a first
			// launch it starts in any case.
			if( total > 0 || _firstFlg ){
				if( ! _startAnimeFlg ){
					_animeView.setDownloadMaxNum(100);
					_animeView.setAnimeState(AnimeView.ANIME_STATE.ANIME_STATE_APP_DOWNLOAD);
					_startAnimeFlg = true;
				}
				// For example, now 30 of total 120 gives 25.
				_animeView.setDownloadNowMax((int)((float)_downloadNow / (float)total * 100));
			}
			if( bundle.getBoolean("fin") == true && total <= _downloadNow ){
				_animeView.setDownloadNowMax(100);
				_finFlg = true;
				unregisterReceiver(_progressReceiver_text);				

				//ロード後にフラグを保存
				if( _firstFlg ){ firstFlgWrite(); }
				// Moves on at once if the progress animation never started or this is not a first
				// launch; on a first launch with the animation shown, it waits for the tap handled
				// in onTouchEvent.
				if( ! _startAnimeFlg || ( _finFlg && ! _firstFlg ) ){ nextActivity(); }
			}
		}
	}

	/**
	 * Handles the "ver" answer, which is expected as "flag,version": it shows a retry dialog on
	 * failure, goes straight on under the maintenance flag, starts the title when the versions
	 * match, and otherwise asks the user to update.
	 */
	class verDownloadProgressBroadcastReceiver extends BroadcastReceiver {
		@Override
		synchronized public void onReceive(Context context, Intent intent) {
			final Activity activity	= (Activity)context;
			Bundle bundle = intent.getExtras();

			// The spinner is dismissed before any branch, so it never stays over a dialog or the
			// next screen.
			_progressDialog.dismiss();
			String ver = bundle == null ? "" : bundle.getString("ver");
			
			//ダウンロード処理が正しく完了したか判定
			if( bundle==null ||  ver.equalsIgnoreCase("") ){

				//ダイアログ生成
				final CustomDialog dialog	= new CustomDialog(context, R.style.CustomDialog);
				dialog.setTitle("※ 通信に失敗しました ※");
				dialog.setText( "通信の状態を確認し、電波の状態が良いところでもう１度お試しください。");
				dialog.setButton("リトライ");
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				//サイズの設定
				dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				dialog.show();
				//リトライボタン
				dialog.getButton().setOnClickListener( new View.OnClickListener() {
				    public void onClick(View v) {
				    	_animeView.setDownloadNowNum(0);
				    	_animeView.setDownloadMaxNum(0);
				    	unregisterReceiver(_progressReceiver_ver);
				    	verCheck();
				    	dialog.dismiss();
				    }
				});
				return;
			}

			try {
				PackageManager pm = getPackageManager();
				PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
				_ver.setText("ver : " + packageInfo.versionName);
				// A response without a comma cannot be split into a flag and a version, so it is
				// treated like a failed request.
				if( ver.indexOf("," ) == -1 ){
					//ダイアログ生成
					final CustomDialog dialog	= new CustomDialog(context, R.style.CustomDialog);
					dialog.setTitle("※ 通信に失敗しました ※");
					dialog.setText( "通信の状態を確認し、電波の状態が良いところでもう１度お試しください。");
					dialog.setButton("リトライ");
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(false);
					//サイズの設定
					dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					dialog.show();
					//リトライボタン
					dialog.getButton().setOnClickListener( new View.OnClickListener() {
					    public void onClick(View v) {
					    	_animeView.setDownloadNowNum(0);
					    	_animeView.setDownloadMaxNum(0);
					    	unregisterReceiver(_progressReceiver_ver);
					    	verCheck();
					    	dialog.dismiss();
					    }
					});
					return;						
				}
				String[] verSplit = ver.split(",");
				// For example, "2,1.0.3" goes straight on whatever is installed; "0,1.0.3" with
				// installed versionName "1.0.3" starts the title; any other version shows the
				// update dialog.
				if( verSplit[0].equalsIgnoreCase(VER_CHECK_FLG_MAINTE ) ){
					nextActivity();
				} else if( verSplit[1].equalsIgnoreCase(packageInfo.versionName) ){
					//起動音生成
					int num;
					Random rand	= new Random();
					num		= rand.nextInt(VOICE_MAX_NUM);
					// nextInt(6) yields 0–5, so after the increment this selects title_1 to
					// title_6.
					num++;
					int id	= getResources().getIdentifier("title_" + num, "raw", getPackageName());
					int id2	= getResources().getIdentifier("se_04", "raw", getPackageName());
					_bgm		= new OggPlayer(getApplicationContext());
					_bgm.loadFromResId(R.raw.bgm_01);
					_bgm.setLooping(true);
					_bgm.play();
					_se_nizi	= MediaPlayer.create(getApplicationContext(), id);
					_se_nizi.setLooping(false);
					_se_nizi.start();
					_se_push	= MediaPlayer.create(getApplicationContext(), id2);
					_se_push.setLooping(false);
					_waveEffect.setVisibility(View.VISIBLE);
					_setAnimeFlg = true;
					setAnime();
					_tapFlg	= false;
					//前回処理しきれなかったダウンロードの残りを行う
					if( ! _download && Nizikano.getDlState() != 0 ){
						_download	= true;
						_topImg.setVisibility(View.INVISIBLE);
						_ver.setVisibility(View.INVISIBLE);
						_animeView.setAnimeState(AnimeView.ANIME_STATE.ANIME_STATE_NOW_LOADING);
						//ファイルダウンロードの結果を登録
			            _progressReceiver_text	= new textDownloadProgressBroadcastReceiver();
						registerDownloadBroadcastReceiver(_progressReceiver_text);
						Download("text");
					}
				} else {
					//ダイアログ生成
					final CustomDialog dialog	= new CustomDialog(context, R.style.CustomDialog);
					dialog.setTitle("※ アップデート ※");
					dialog.setText( "最新版が公開されています。\nバージョンアップしてください。");
					dialog.setButton("更新");
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(false);
					//サイズの設定
					dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					dialog.show();
					//更新ボタン
					dialog.getButton().setOnClickListener( new View.OnClickListener() {
					    public void onClick(View v) {
							// Google Play　(Market)を開く
						    activity.finish();
							Uri uri	= Uri.parse("market://details?id=" + "jp.ne.obbelor.googleplay_nizikano");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
							dialog.dismiss();
					    }
					});
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "NameNotFoundException");
			}
			// Reached on every path that does not return early, including the maintenance jump and
			// the update dialog.
			unregisterReceiver(_progressReceiver_ver);
		}  
	}

	//----------------------------------------------------
	//画像の解像度を画面サイズに合わせて変更
	//----------------------------------------------------
	Bitmap resizeBitmapToDisplaySize(Activity activity, Bitmap src, float scale)
	{
		int		srcw		= src.getWidth();
		int		srch		= src.getHeight();
		Matrix	matrix		= new Matrix();
		
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		float	displayw		= metrics.widthPixels;
		float	tw				= displayw * scale;
		// A uniform scale taken from the target width, so the height follows the aspect ratio. A
		// 720x1280 source on a 1080-pixel-wide display at scale 1.0 gets 1.5 and becomes
		// 1080x1920.
		float	pa				= tw / srcw;
		
		matrix.postScale(pa, pa);
		
		// The last argument turns on filtering, which smooths the scaled image.
		Bitmap dst = Bitmap.createBitmap(src, 0, 0, srcw, srch, matrix, true);
		
		return dst;
	}

}
