/*
 * Game screen: it loads the start page into a WebView and registers a JsObj bridge on it, through
 * which the page drives the BGM, SE and voice managers, the footer and the WebView history. The
 * WebView and the three managers sit in static fields so other classes reach them through the
 * static getters, and each onCreate replaces them. A footer tap is sent back to the page as
 * callbackFooter with the button's index. Each method meant for the page wraps its work in
 * runOnUiThread, so it may be called from outside the UI thread.
 */
package jp.ne.obbelor.googleplay_nizikano;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

/**
 * ゲーム画面クラス
 * WebViewのページからJsObj/UseJS経由で音・フッター等を操作する
 */
public class Nizikano extends Activity implements View.OnClickListener
{
	private static final String START_URL = "http://app.example/";	// ゲームのスタートページ
	/**
	 * Order matters: a button's index here is the number sent to callbackFooter and the f_id the
	 * setFooter methods take.
	 */
	private static final int[] FOOTER_ID = { R.id.footer0, R.id.footer1, R.id.footer2, R.id.footer3, R.id.footer4 };

	private static WebView _webview;
	private static BGMMng _bgmMng;
	private static SEMng _seMng;
	private static VoiceMng _voiceMng;
	private static int _dlState = 0;		// データダウンロード状況
	private static int _dlCvFlg = 0;		// ダウンロードリスト種別

	private View _footer;
	private Button[] _footerBtn = new Button[FOOTER_ID.length];
	/**
	 * A button is enabled only while both this flag and its own entry in _footerImgFlg are true,
	 * so turning the whole footer back on leaves individually disabled buttons disabled.
	 */
	private boolean _footerEnableFlg = true;							// フッター全体の有効フラグ
	private boolean[] _footerImgFlg = { true, true, true, true, true };	// 各ボタンの有効フラグ

	public static WebView getWebview(){ return _webview; }
	public static BGMMng getBGMMng(){ return _bgmMng; }
	public static SEMng getSEMng(){ return _seMng; }
	public static VoiceMng getVoiceMng(){ return _voiceMng; }
	public static int getDlState(){ return _dlState; }
	public static void resetDlState(){ _dlState = 0; }
	public static int getDlCvFlg(){ return _dlCvFlg; }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//音量ボタンで音楽の音量を調整する
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.nizikano);

		// Created before the bridge is registered, so page calls through the static getters find
		// them set.
		_bgmMng = new BGMMng(this);
		_seMng = new SEMng(this);
		_voiceMng = new VoiceMng(this);

		_footer = findViewById(R.id.footer);
		for(int i = 0; i < FOOTER_ID.length; i++){
			_footerBtn[i] = (Button)findViewById(FOOTER_ID[i]);
			_footerBtn[i].setOnClickListener(this);
		}

		_webview = (WebView)findViewById(R.id.webview);
		_webview.getSettings().setJavaScriptEnabled(true);
		// Appends Title._userAgent to the WebView's default user-agent string.
		_webview.getSettings().setUserAgentString(_webview.getSettings().getUserAgentString() + Title._userAgent);
		// ページ遷移もWebView内で行う
		_webview.setWebViewClient(new WebViewClient());
		// The same activity is passed as both UseJS arguments; the page reaches the bridge under
		// the name JsObj.
		_webview.addJavascriptInterface(new JsObj(new UseJS(this, this)), "JsObj");
		_webview.loadUrl(START_URL);
	}

	@Override
	public void onResume(){
		super.onResume();
		// BGM follows the activity: playback resumes here and is paused in onPause before super
		// runs.
		_bgmMng.playSound();
	}

	@Override
	public void onPause(){
		_bgmMng.pauseSound();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// All three managers are stopped, because the statics that hold them stay reachable after
		// this activity is gone.
		_bgmMng.stopSound();
		_seMng.stopSound();
		_voiceMng.stopMultiSound();
		super.onDestroy();
	}

	// フッターのボタン押下をページに通知
	public void onClick(View v) {
		// Compares the clicked id with each footer id; for example a tap on footer2 loads
		// javascript:callbackFooter(2).
		for(int i = 0; i < FOOTER_ID.length; i++){
			if(v.getId() == FOOTER_ID[i]){
				_webview.loadUrl("javascript:callbackFooter(" + i + ")");
			}
		}
	}

	// フッターの表示・非表示
	public void footerEnable(final boolean flg){
		runOnUiThread(new Runnable() {
			public void run() {
				// GONE rather than INVISIBLE, so the footer gives up its layout space.
				_footer.setVisibility(flg ? View.VISIBLE : View.GONE);
			}
		});
	}

	// フッター全体の有効・無効
	public void setFooterEnableFlg(final boolean flg){
		runOnUiThread(new Runnable() {
			public void run() {
				_footerEnableFlg = flg;
				updateFooterEnabled();
			}
		});
	}

	// フッター内の各ボタンの有効・無効
	public void setFooterImgFlg(final int f_id, final boolean flg){
		runOnUiThread(new Runnable() {
			public void run() {
				// f_id must be 0 to 4; an index outside that range throws inside the runnable on
				// the UI thread, not in the caller.
				_footerImgFlg[f_id] = flg;
				updateFooterEnabled();
			}
		});
	}

	/**
	 * Must run on the UI thread, which both callers ensure. Example: footer on and
	 * _footerImgFlg[2] false leaves only button 2 disabled.
	 */
	private void updateFooterEnabled(){
		for(int i = 0; i < FOOTER_ID.length; i++){
			_footerBtn[i].setEnabled(_footerEnableFlg && _footerImgFlg[i]);
		}
	}

	// フッター内ボタンのイベント表示
	public void setFooterEventFlg(final int f_id, final boolean eventFlg){
		runOnUiThread(new Runnable() {
			public void run() {
				// Selection is separate from the enabled state, and updateFooterEnabled never
				// touches it.
				_footerBtn[f_id].setSelected(eventFlg);
			}
		});
	}

	// ホームボタンのキャラ画像を変更(リソースになければダウンロードファイル)
	public void changeFooterImgHomeChar(final String name){
		runOnUiThread(new Runnable() {
			public void run() {
				// A drawable resource with this name wins; getIdentifier returns 0 when there is
				// none, and then a file of that name in internal storage is tried. If neither
				// gives an image, button 0 keeps its current top drawable.
				int resId = getResources().getIdentifier(name, "drawable", getPackageName());
				Drawable img = null;
				if(resId != 0){
					img = getResources().getDrawable(resId);
				} else if(getFileStreamPath(name).exists()){
					img = Drawable.createFromPath(getFileStreamPath(name).getPath());
				}
				if(img != null){
					_footerBtn[0].setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);
				}
			}
		});
	}

	// ブラウザ戻る
	public void historyBack(){
		runOnUiThread(new Runnable() {
			public void run() {
				// With no history to go back to, nothing happens.
				if(_webview.canGoBack()){
					_webview.goBack();
				}
			}
		});
	}
}
