/*
 * Runs the splash sequence shown before the title screen as a chain of alpha animations on a white
 * overlay view, where each animation's end listener starts the next step. A 1.5 s reveal of the
 * logo ends by playing one of three random voice clips. The clip's completion covers the screen
 * again, swaps the logo for the caution image and reveals it, after which touches may skip ahead.
 * A Timer waits three seconds and posts the final cover-up to the main thread through the Handler;
 * when that animation ends, Title is opened and this activity finishes. _skipFlg makes sure only
 * the first of a skip touch or the last animation end calls nextActivity.
 */
package jp.ne.obbelor.googleplay_nizikano;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 初回トップクラス
 */
public class Top extends Activity implements OnCompletionListener
{
    /**
     * Non-null only while the logo voice is playing; onCompletion releases it and sets it back to
     * null, which the pause, resume and destroy handlers rely on.
     */
    private MediaPlayer _mp;							// サウンドプレイクラス
	private ImageView _amblogo;							// アンビションロゴ
	private ImageView _caution;							// 注意書き
	/**
	 * White overlay over the screen: alpha 1 hides what is behind it and alpha 0 reveals it, so
	 * the 1→0 animations act as fade-ins and the 0→1 ones as fade-outs.
	 */
	private ImageView _fade;							// フェードイン・アウト用
    /**
     * Set after the first nextActivity call, so a touch and the final animation end cannot both
     * launch Title.
     */
    private boolean _skipFlg;							// スキップ用(中間処理用)
	/**
	 * Stays false until the caution image has fully faded in, so touches during the logo part are
	 * ignored.
	 */
	private boolean _skipEnableFlg;						// スキップ用(タッチ許可用)
	private Timer _timer;								// 注意書きフェードタイマー
	/**
	 * Created in onCreate on the main thread, so runnables posted from the Timer thread run where
	 * views may be changed.
	 */
	private Handler _handler;
	/**
	 * Upper bound for the random voice number; clips are looked up as ambition_1 up to ambition_3.
	 */
	private final int	VOICE_MAX_NUM = 3;				// ボイスの再生最大数


	/**
	 * コンストラクタ
	 */
	public Top(){}

	/**
	 * ネイティブライブラリの読み込み
	 */
	static {
		// Loads the native library named Exe once, when the class is first initialised, before any
		// instance exists.
		System.loadLibrary("Exe");
	}

	/**
	 * アクティビティ開始時に1回だけ実行
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hardware volume keys adjust the music stream used by the voice player while this screen
        // is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.top);

        Nizikano.resetDlState();

		// 各項目を初期化
        _mp = null;
        _skipEnableFlg = false;
        _timer = null;
        _handler = new Handler();
		_amblogo = ((ImageView)this.findViewById( R.id.amblogo));
		_caution = ((ImageView)this.findViewById( R.id.caution));

		// 背景アニメーション(フェードイン・アンビロゴ)
		AlphaAnimation alphaAnimation = new AlphaAnimation( 1, 0);	// アニメーションの透明度
		alphaAnimation.setAnimationListener( new listenerFadeInAmbLogo());			// アニメーション終了時の処理
		alphaAnimation.setDuration( 1500);				// アニメーション時間(ミリ秒)
		// Keeps the overlay at alpha 0 after the animation ends instead of snapping back to opaque
		// white.
		alphaAnimation.setFillAfter(true);
		_fade = ((ImageView)this.findViewById( R.id.fade));
		_fade.setColorFilter( Color.parseColor( "#ffffff"));
		_fade.setAnimation( alphaAnimation);
    }

	/**
	 *  画面タッチ
	 * @param event
	 * @return boolean
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches skip only once the caution image is shown; super is still called either way.
		if( _skipEnableFlg){
			// nextActivity always returns true, so the first skip sets _skipFlg and later touches
			// do nothing.
			if( !_skipFlg &&(nextActivity())){
				_skipFlg = true;
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 物理ボタンが押された時
	 * @param keyCode 
	 * @param event
	 * @return boolean
	 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Menu and Back are consumed so neither can leave or interrupt the splash; other keys get
		// the default handling.
		switch(keyCode){
		case KeyEvent.KEYCODE_MENU:
			return true;
		case KeyEvent.KEYCODE_BACK:
			return true;
		}
		return super.onKeyDown(keyCode, event);
    }

    /**
     * アプリがバックグラウンドで動いている間のイベント
     */
	@Override
	public void onPause() {
		// _mp is null outside the voice phase, so pausing and resuming affect only the logo clip.
		if (_mp != null) {
			// ミュージックを一時停止(onResumeで再開)
			_mp.pause();
		}
		super.onPause();
	}

	/**
	 * アプリがフォアグラウンドに戻った時のイベント
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (_mp != null) {
			// 一時停止したミュージックを再開
			_mp.start();
		}
	}

	/**
	 * 終了処理
	 */
	@Override
	protected void onDestroy() {
		// Releases the clip if the activity ends mid-voice, and cancels a pending caution timer so
		// its task cannot post to the Handler after it is cleared.
		if (_mp != null) {
			_mp.stop();
			_mp.release();
			_mp = null;
		}
		if(_timer != null ){
			_timer.cancel();
			_timer = null;
		}
		_handler = null;
		super.onDestroy();
	}

	/**
	 * ゲームトップ開始処理
	 * @return boolean
	 */
	private boolean nextActivity(){
		// Cancels the caution timer when a touch skips early, so the three-second task does not
		// start the final fade later.
		if(_timer != null ){
			_timer.cancel();
			_timer = null;
		}
		Intent intent = new Intent( this, Title.class);
		startActivity( intent);
		// finish removes the splash from the back stack, so Back on the title screen does not
		// return here.
		finish();
		return true;
	}

	/**
	 * 音声ファイル再生終了時処理
	 * @param mp
	 */
	public void onCompletion(MediaPlayer mp) {
		// 再生の終わったプレイヤーを解放
		_mp.release();
		// Clearing the field lets onPause, onResume and onDestroy skip the released player.
		_mp = null;
		// アニメーション(フェードアウト)
		AlphaAnimation alphaAnimation = new AlphaAnimation( 0, 1);	// アニメーションの透明度
		// Hiding the logo and showing the caution happens only when this one-second cover-up
		// completes.
		alphaAnimation.setAnimationListener( new listenerFadeOutAmbLogo());			// アニメーション終了時の処理
		alphaAnimation.setDuration( 1000);				// アニメーション時間(ミリ秒)
		alphaAnimation.setFillAfter(true);
		_fade.setColorFilter( Color.parseColor( "#ffffff"));
		_fade.startAnimation( alphaAnimation);
	}


	/**
	 * アニメーションリスナー:フェードイン終了時
	 * アンビロゴ用ボイスを再生
	 */
	private class listenerFadeInAmbLogo implements AnimationListener{
		public void onAnimationStart( Animation animation) {}
		public void onAnimationRepeat( Animation animation) {}
		public void onAnimationEnd( Animation animation){
			// ランダムでアンビロゴ用ボイスを再生
			int voice_num;
			Random rnd = new Random();					// 乱数オブジェクト作成

			// nextInt(3) yields 0 to 2, so voice_num is 1 to 3; for example, 1 selects the raw
			// resource ambition_2.
			voice_num = rnd.nextInt( VOICE_MAX_NUM) + 1;

			// ロゴボイス再生
			int ambVoiceId = getResources().getIdentifier( "ambition_"+voice_num , "raw", getPackageName());
			// The clip's end calls Top.onCompletion, which continues the sequence; the logo stays
			// visible until then.
			_mp = MediaPlayer.create( getApplicationContext(), ambVoiceId);
			_mp.setLooping(false);
			_mp.setOnCompletionListener( Top.this);
			_mp.start();
		}
	}


	/**
	 * アニメーションリスナー:フェードアウト終了時
	 * 画像を変更してフェードイン
	 */
	private class listenerFadeOutAmbLogo implements AnimationListener{
		public void onAnimationStart( Animation animation) {}
		public void onAnimationRepeat( Animation animation) {}
		public void onAnimationEnd( Animation animation){
			// ImageViewのVisibility属性指定
			_amblogo.setVisibility( View.INVISIBLE);
			// ImageViewのVisibility属性指定(注意書き用)
			_caution.setVisibility( View.VISIBLE);

			// アニメーション(フェードイン)
			AlphaAnimation alphaAnimation = new AlphaAnimation( 1, 0);	// アニメーションの透明度
			// The image swap above happens while the overlay is still opaque from the previous
			// fill-after animation, so the change is hidden before this reveal starts.
			alphaAnimation.setAnimationListener( new listenerFadeInCaution());			// アニメーション終了時の処理
			alphaAnimation.setDuration( 1000);				// アニメーション時間(ミリ秒)
			alphaAnimation.setFillAfter(true);
			_fade.setColorFilter( Color.parseColor( "#ffffff"));
			_fade.startAnimation( alphaAnimation);
		}
	}


	private class listenerFadeInCaution implements AnimationListener{
		public void onAnimationStart( Animation animation) {}
		public void onAnimationRepeat( Animation animation) {}
		public void onAnimationEnd( Animation animation){
			// From here on, touches may skip to Title.
			_skipEnableFlg = true;
			// The null check stops a second timer from being scheduled if this listener runs
			// again.
			if( _timer == null ){
				_timer = new Timer();
				_timer.schedule( new timerCautionEnd(), 3000);
			}
		}
	}

	/**
	 * A TimerTask runs on the Timer's own thread, so the animation is handed to _handler to run on
	 * the main thread.
	 */
	class timerCautionEnd extends TimerTask{
		public void run(){
			Runnable runnable = new Runnable() {
				public void run() {
					// アニメーション(フェードアウト)
					AlphaAnimation alphaAnimation = new AlphaAnimation( 0, 1);	// アニメーションの透明度
					alphaAnimation.setAnimationListener( new listenerFadeOutCaution());			// アニメーション終了時の処理
					alphaAnimation.setDuration( 1000);				// アニメーション時間(ミリ秒)
					alphaAnimation.setFillAfter(true);
					_fade.setColorFilter( Color.parseColor( "#ffffff"));
					_fade.startAnimation( alphaAnimation);
				}
			};
			_handler.post( runnable);
		}
	}


	private class listenerFadeOutCaution implements AnimationListener{
		public void onAnimationStart( Animation animation) {}
		public void onAnimationRepeat( Animation animation) {}
		public void onAnimationEnd( Animation animation){
			// Final step of the chain; it does nothing if a touch has already opened Title.
			if( !_skipFlg &&(nextActivity())){
				_skipFlg = true;
			}
		}
	}

}
