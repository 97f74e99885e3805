/*
 * Plays one background track at a time through the single OggPlayer kept in _mp. The
 * three-argument playSound overloads stop and release any current player before they build a new
 * one. A name is looked up first as a raw resource and then as a file of that name in app-private
 * storage. The two-argument overloads read the "BGMVol" preference and skip the call when the
 * track matches _name. Volume arrives on a 0–10 scale and setVol divides it by 10 before passing
 * it to the player.
 */
package jp.ne.obbelor.googleplay_nizikano;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.ne.obbelor.OggPlayer;

public class BGMMng {
	/**
	 * Holds the last track started through a two-argument playSound, as the name or as the id in
	 * decimal text, and stopSound resets it to null.
	 */
	protected String _name;  
	protected float _vol;
	protected Context _context;
	/**
	 * Null whenever no track is loaded; every method checks it before use.
	 */
	protected OggPlayer _mp;
	public BGMMng(Context con){
		this._context = con;
		this._mp = null;
	}
	// 指定文字列のSE名が存在してたら再生
	// (String resName, boolean flg, float vol)
    public void playSound(String resName, boolean flg, float vol){
    	// Stopping first keeps a single player alive, and it also clears _name.
    	if (this._mp != null) {
    		this.stopSound();
    	}
    	// resNameのResourceIdを調べる。
    	int resId = this._context.getResources().getIdentifier(resName, "raw", this._context.getPackageName());
    	if(resId!=0){
    		// 音ファイルを再生するOggPlayerクラスのインスタンス作成
    		// 再生にはres/rawディレクトリ内のresName.oggファイルを使用する
    		this.playSound(resId, flg, vol);
    	}else{
    		// 圧縮ファイル展開後音データファイル再生処理
    		try {
    			// getFileStreamPath resolves the name inside the app's private files directory,
    			// where DownloadService extracts its zips; if no such file exists, nothing plays
    			// and _mp stays null.
    			if(this._context.getFileStreamPath(resName).exists()){
    				this._mp = new OggPlayer(this._context);
    				this._mp.loadFromFile(resName);
    				if (this._mp != null) {
    					// ループ再生
    					this._mp.setLooping(flg);
    					// ボリューム設定
    					this.setVol(vol);
    					// 音楽再生
    					this._mp.play();
    				}
    			}
    		}catch (IllegalStateException e){
    			// Load or play errors are only logged, so the caller gets no signal that playback
    			// failed.
    			e.printStackTrace();
    		}catch (IllegalArgumentException e){
    			e.printStackTrace();
    		}
    	}
    }
    
    // 指定IDのSE名が存在してたら再生
	// (int resId, boolean flg, float vol)
    public void playSound(int resId, boolean flg, float vol){
    	if (this._mp != null) {
    		this.stopSound();
    	}
    	// 音ファイルを再生するOggPlayerクラスのインスタンス作成
    	// 再生にはres/rawディレクトリ内のリソースを使用する
    	this._mp = new OggPlayer(this._context);
    	this._mp.loadFromResId(resId);
    	// ループ再生
    	this._mp.setLooping(flg);
    	// ボリューム設定
    	this.setVol(vol);
    	// 音楽再生
    	this.playSound();
    }
    
    // 再生してるSEを停止します
    public void stopSound() {
    	if (this._mp != null) {
		    if(this._mp.isPlaying()){
		    	this._mp.stop();
		    }
		    // Clearing the name lets the next two-argument call play the same track again.
		    this._name = null;
		    this._mp.release();
		    this._mp = null;
    	}
	}
    
    //ボリュームの設定を行います
    public void setVol(float vol){
    	if (this._mp != null) {
    		// For example, 5 becomes 0.5, 12 becomes 1.2 and is clamped to 1.0, and -3 is clamped
    		// to 0.0; the value only applies once a player exists, which is why setVol runs after
    		// the player is created.
    		this._vol = vol/10; // 0.0～1.0の範囲のみ有効
    		if(this._vol<0.0f){
    			this._vol = 0.0f;
    		}else if(this._vol>1.0f){
    			this._vol = 1.0f;
    		}
    		this._mp.setVolume(this._vol);
    	}
    }
    
    // 音楽再生
	// 停止や一時停止後の再生に利用するメソッド
	// 各playSoundメソッド内でインスタンス作成後に呼び出されるメソッド
    public void playSound(){
    	if (this._mp != null) {
    		if(!this._mp.isPlaying()){
    			this._mp.play();
    		}
    	}
    }
    
    /**
     * 渡された名前のBGMを再生する.
     * @param name BGM名
     */
    public void playSound(String name, boolean flg)
    {
        // 同じ場合は再生しない
        if (!name.equalsIgnoreCase(this._name)) {
        	//　Preferenceから音量調整値を取得
    		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this._context);
    		// With no saved preference, the default 5 ends up as volume 0.5.
    		int vol = sp.getInt("BGMVol", 5);
            this.playSound(name, flg, vol);
            // _name is set after playing because the inner call runs stopSound, which resets it to
            // null.
            this._name = name;
        }
    }
    
    /**
     * 渡されたIDのBGMを再生する.
     * @param id BGMのリソースID
     */
    public void playSound(int id, boolean flg)
    {
    	 // The id is turned into text, so 7 becomes "7", and it is compared against the same _name
    	 // used by name-based calls.
    	 String name = String.valueOf(id);
        // 同じ場合は再生しない
        if (!name.equalsIgnoreCase(this._name)) {
        	//　Preferenceから音量調整値を取得
    		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this._context);
    		int vol = sp.getInt("BGMVol", 5);
            this.playSound(id, flg, vol);
            this._name = name;
        }
    }
    
    // 再生中のBGMを一時停止します
  	public void pauseSound()
  	{
  		// Pausing keeps the player, so the no-argument playSound can resume it from the same
  		// position.
  		if (this._mp != null) {
	  		if(this._mp.isPlaying()){
	  			this._mp.pause();
	  		}
  		}
  	}
}
