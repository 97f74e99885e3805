/*
 * Plays voice lines through the _mp player inherited from SoundMng, either a single raw resource
 * by id or a sequence described by a string from the page script. A sequence is split into file
 * and delay pairs, and checkMultiFile prepares each file from raw resources or app-private files.
 * Each completion prepares the next file and schedules its start on _handler after the previous
 * entry's delay. _playNum indexes the sequence, and _endFlg stops a pending step once
 * stopMultiSound runs. Results reach the page as callbackVoicePlayRes: 1 when playback finishes, 2
 * for a missing file and 3 when no player was created.
 */
package jp.ne.obbelor.googleplay_nizikano;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class VoiceMng extends SoundMng
{
	/**
	 * Index of the entry being played; 0 also tells playSound to prepare the first file itself.
	 */
	private int _playNum = 0;			// 連続再生数
	/**
	 * Set by stopMultiSound; the completion handler and the delayed start check it so a stopped
	 * sequence does not continue.
	 */
	private boolean _endFlg = false;	// 終了フラグ
	/**
	 * Created with the instance, so delayed starts run on the thread that built the manager.
	 */
	private Handler _handler = new Handler();
	private Runnable _timer;

	/**
	 * コンストラクタ
	 * @param context
	 */
	public VoiceMng(Context context) {
		super( context);
	}

	/**
	 * ボイスの連続再生
	 * @param data ボイスデータ
	 * @param multi_flg ボイス連続再生フラグ
	 */
	public void playMultiSound( String data, boolean multi_flg) {
		// A new sequence is accepted only when no player is held; calls made while one is held are
		// dropped.
		if( _mp == null){
			_endFlg = false;
			_playNum = 0;
			// e.g. "v1.ogg:500,v2.ogg:0" becomes [[v1.ogg, 500], [v2.ogg, 0]]; the second field is
			// the pause in milliseconds after that entry.
			String[] data_work = data.split( ",");
			int count = data_work.length;
			String[][] data_arr = new String[count][];
			for( int i=0; i<count; i++){
				data_arr[i] = data_work[i].split( ":");
			}
			playSound( data_arr, multi_flg);
		}
	}

	/**
	 * ファイルチェック
	 * @param file ファイル名
	 */
	private boolean checkMultiFile( String file){
		// 再生の終わったプレイヤーを解放
		stopSound();
		try {
			// リソースフォルダに存在するか参照
			int dotPos = file.lastIndexOf(".");
			// file must contain a dot, as in playBGM; the base name is checked as a raw resource
			// first.
			String check_name = file.substring( 0, dotPos);
			int resID = _context.getResources().getIdentifier(check_name, "raw", _context.getPackageName());
			if( resID != 0){
				_mp = MediaPlayer.create( _context.getApplicationContext(), resID);
			} else {
				// リソースフォルダになければダウンロードファイルを参照
				File ft_file = _context.getFileStreamPath( file);
				if( ft_file.exists()){
					// 存在すればプレイヤーに設定
					_mp = new MediaPlayer();
					try( FileInputStream ft_fileis = new FileInputStream( ft_file)){
						// The stream is closed when this block ends, after its descriptor has been
						// passed to setDataSource.
						_mp.setDataSource( ft_fileis.getFD());
					}
					// prepare is synchronous, so the player is ready to start when this returns.
					_mp.prepare();
				} else {
					((Activity)_context).runOnUiThread( new Runnable() {
						public void run() {
							String javascript = "javascript:callbackVoicePlayRes(2)";
							Nizikano.getWebview().loadUrl( javascript);
						}
					});
					// A missing file reports 2 to the page and stops the sequence here.
					return false;
				}
			}
		} catch ( IllegalStateException e) {
			e.printStackTrace();
			return false;
		} catch ( IllegalArgumentException e) {
			e.printStackTrace();
			// 読み込めないファイルのプレイヤーは解放
			stopSound();
			return false;
		} catch ( IOException e) {
			e.printStackTrace();
			stopSound();
			return false;
		}
		return true;
	}

	/**
	 * ボイス再生
	 * @param data ボイスデータ
	 * @param multi_flg ボイス連続再生フラグ
	 */
	public void playSound( final String data[][], final boolean multi_flg) {
		// 1件目のみここでファイルを準備
		if( _playNum == 0 && !checkMultiFile( data[_playNum][0])){
			return;
		}
		// Reached with _mp null when MediaPlayer.create failed for a raw resource, since it
		// returns null rather than throwing; this is reported as 3.
		if( _mp == null){
			((Activity)_context).runOnUiThread( new Runnable() {
				public void run() {
					String javascript = "javascript:callbackVoicePlayRes(3)";
					Nizikano.getWebview().loadUrl( javascript);
				}
			});
		} else {
			_mp.setLooping(false);
			// Voice volume comes from the default SharedPreferences key VoiceVol, with 10 when it
			// is unset.
			int vol = (PreferenceManager.getDefaultSharedPreferences( _context)).getInt( "VoiceVol", 10);
			setVol( vol);
			_mp.start();
			_mp.setOnCompletionListener( new OnCompletionListener() {
				public void onCompletion( MediaPlayer mp) {
					if( multi_flg){
						if(!_endFlg){
							_playNum++;
							// Past the last index the sequence ends and reports 1; e.g. with two
							// entries, a _playNum of 2 exceeds the last index 1.
							if(( data.length - 1 ) < _playNum){
								stopMultiSound();
								((Activity)_context).runOnUiThread( new Runnable() {
									public void run() {
										String javascript = "javascript:callbackVoicePlayRes(1)";
										Nizikano.getWebview().loadUrl( javascript);
									}
								});
							} else {
								// The next file is prepared now but started only after the
								// previous entry's delay; with the example data, v2 starts 500 ms
								// after v1 ends.
								if( checkMultiFile( data[_playNum][0])) {
									_timer = new Runnable() {
										public void run() {
											_timer = null;
											// Skips the start if the sequence was stopped during
											// the delay or the player is already running.
											if( _endFlg == false && _mp.isPlaying() == false ) {
												playSound( data, multi_flg);
											}
										}
									};
									_handler.postDelayed( _timer, Long.valueOf( data[_playNum-1][1]));
								}
							}
						}
					} else {
						stopMultiSound();
						((Activity)_context).runOnUiThread( new Runnable() {
							public void run() {
								String javascript = "javascript:callbackVoicePlayRes(1)";
								Nizikano.getWebview().loadUrl( javascript);
							}
						});
					}
				}
			});
		}
	}

	/**
	 * ボイス停止
	 */
	public void stopMultiSound() {
		// Resets the index so the next sequence starts from its first entry.
		super.stopSound();
		_endFlg = true;
		_playNum = 0;
	}

	/**
	 * ボイス再生
	 * @param id 再生ID
	 */
	public void playSound(int id) {
		// Plays one clip by resource id, replacing any current player; completion releases it and
		// clears _mp so a later playMultiSound is accepted.
		if (_mp != null) {
			stopSound();
		}
		_mp = MediaPlayer.create( _context.getApplicationContext(), id);
		_mp.setLooping(false);
		int vol = (PreferenceManager.getDefaultSharedPreferences( _context)).getInt( "VoiceVol", 10);
		setVol( vol);
		_mp.setOnCompletionListener( new OnCompletionListener() {
			public void onCompletion( MediaPlayer mp) {
				mp.release();
				_mp = null;
			}
		});
		_mp.start();
	}

	/**
	 * ボイス停止
	 */
	@Override
	public void stopSound() {
		super.stopSound();
	}

	/**
	 * ボイスボリューム変更
	 * @param num
	 */
	@Override
	public void setVol( float num) {
		super.setVol( num);
	}

	/**
	 * サウンドの再生時間
	 * @return 再生時間(ミリ秒)
	 */
	public int getDuration() {
		// Length of the loaded clip in milliseconds, or 0 when no player is held.
		return( _mp == null ? 0 : _mp.getDuration());
	}

}
