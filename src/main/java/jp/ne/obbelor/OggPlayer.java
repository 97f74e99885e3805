/*
 * Wraps at most one MediaPlayer in _mp: a load method creates and prepares it, the playback
 * methods act on it, and release frees it and sets _mp back to null. Every playback method checks
 * _mp for null first, so calling them before a load, after a failed file load or after release
 * does nothing, and isPlaying returns false.
 */
package jp.ne.obbelor;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Oggファイル再生クラス
 * AndroidのMediaPlayerを1つ包んで再生する
 */
public class OggPlayer {
	private Context _context;
	private MediaPlayer _mp;

	public OggPlayer(Context context){
		_context = context;
	}

	// res/rawのリソースを読み込む
	public void loadFromResId(int resId){
		_mp = MediaPlayer.create(_context, resId);
	}

	// アプリ内部ストレージのファイルを読み込む
	public void loadFromFile(String name){
		// An IOException from opening the file, from setDataSource or from prepare releases the
		// new player, so _mp is left null.
		try {
			_mp = new MediaPlayer();
			// The stream only has to stay open during setDataSource; prepare runs after it is
			// closed.
			try (FileInputStream in = new FileInputStream(_context.getFileStreamPath(name))) {
				_mp.setDataSource(in.getFD());
			}
			_mp.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			release();
		}
	}

	public void setLooping(boolean flg){
		if(_mp != null){ _mp.setLooping(flg); }
	}

	public void play(){
		if(_mp != null){ _mp.start(); }
	}

	public void pause(){
		if(_mp != null){ _mp.pause(); }
	}

	public void stop(){
		if(_mp != null){ _mp.stop(); }
	}

	public boolean isPlaying(){
		return _mp != null && _mp.isPlaying();
	}

	public void release(){
		if(_mp != null){ _mp.release(); _mp = null; }
	}

	// 0.0～1.0
	public void setVolume(float vol){
		if(_mp != null){ _mp.setVolume(vol, vol); }
	}
}
