/*
 * A forwarding wrapper: each public method passes its arguments unchanged to the UseJS given at
 * construction and returns that call's result. The class keeps no state other than that reference,
 * so the calls available through it are exactly its method list, and the behaviour of each lives
 * in UseJS.
 */
package jp.ne.obbelor.googleplay_nizikano;

public class JsObj {

	private UseJS _useJs;
	
	/**
	 * useJs must not be null, since every method dereferences it without a check.
	 */
	public JsObj(UseJS useJs){
		this._useJs = useJs;
	}
	
	/**
	 * フッターのボタンの有効無効フラグを設定
	 */
	public void setFooterFlg(boolean flg){
		_useJs.setFooterFlg(flg);
	}
	
	/**
	 * プッシュ通知の設定
	 * 
	 * push : プッシュ通知の名前
	 * main : メインの通知文
	 * sec : 補助の通知文
	 * num : 現在時刻から、プッシュ通知をした時刻のミリ数
	 */
	public void push_info(String push , String main , String sec , String num){
		// All four values stay strings here, including num; UseJS does any parsing.
		_useJs.push_info(push, main, sec, num);
	}
	
	/**
	 * プッシュ通知をキャンセルする
	 */
	public void push_info_cancel(String name){
		_useJs.push_info_cancel(name);
	}
	
	/**
	 * 新規画面が来るときにDL開始の処理を行う
	 */
	public void startDownload(String from){
		_useJs.startDownload(from);
	}
	
	/**
	 * 音楽処理
	 */
	// BGM再生
	public boolean playBGM(String music , boolean isLoop){
		// The boolean comes straight from UseJS.playBGM, which decides what success means.
		return _useJs.playBGM(music, isLoop);
	}
	// BGM停止
	public void stopBGM(){
		_useJs.stopBGM();
	}
	// SE停止
	public void stopSE(){
		_useJs.stopSE();
	}
	
	// SE再生
	public boolean playSE(String se ,boolean isLoop){
		// The result from UseJS.playSE is returned as is.
		return _useJs.playSE(se, isLoop);
	}
	// Voice再生
	public void playVoice(String data ,boolean multiFlg){
		_useJs.playVoice(data, multiFlg);
	}
	// ボイス停止
	public void stopVoice(){
		_useJs.stopVoice();
	}
	
	/**
	 * 画面遷移時にボリュームを変更する
	 * 
	 * castId: 遷移先画面の種別
	 */
	public void volChange(int castId){
		// castId is passed on without any range check.
		_useJs.volChange(castId);
	}
	
	/**
	 * オプション画面　遷移判定用
	 */
	public void pushOption(){
		_useJs.pushOption();
	}
	
	/**
	 * ログアウト
	 * @param logType ログアウト種別
	 */
	public void logout(String logType){
		_useJs.logout(logType);
	}
	
	// フェードイン
	public void setFadeIn(int alphaFadeVal, String fadeColor){
		_useJs.setFadeIn(alphaFadeVal, fadeColor);
	}
	
	// フェードアウト
	public void setFadeOut(int alphaFadeVal, String fadeColor){
		_useJs.setFadeOut(alphaFadeVal, fadeColor);
	}
	
	//ネイティブのフッターのキャラを変える
	public void changeFooterImgHomeChar(String name){
		_useJs.changeFooterImgHomeChar(name);
	}
	//ネイティブのフッター全体の有効化を管理する。
	public void setFooterEnableFlg(boolean flg){
		_useJs.setFooterEnableFlg(flg);
	}
	//ネイティブのフッターの各ボタンの有効化を制御
	public void setFooterImgFlg(int f_id, boolean flg){
		// f_id is passed through as given; which button it selects is decided in UseJS.
		_useJs.setFooterImgFlg(f_id, flg);
	}
	
	/**
	 * イベント用フラグ
	 */
	public void setFooterEventFlg(int f_id, boolean eventFlg){
		_useJs.setFooterEventFlg(f_id, eventFlg);
	}
	
	/**
	 * ブラウザ戻る
	 */
	public void historyBack(){
		_useJs.historyBack();
	}
	
}
