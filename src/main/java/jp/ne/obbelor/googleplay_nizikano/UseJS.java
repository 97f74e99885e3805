/*
 * Provides the methods the page script in Nizikano's WebView calls to schedule and cancel status
 * bar notifications, play and stop BGM, SE and voice through the shared managers, fetch voice
 * files, run screen fades and change the footer. Results go back to the page by loading
 * javascript: URLs on the WebView, always from runOnUiThread on the Activity that _context is cast
 * to. callbackVoiceDownloadRes takes 1 for success, 2 for a failed write, 3 for an I/O error and 4
 * for a non-OK HTTP status. Sounds are looked up first as raw resources by base name and then as
 * files in app-private storage, which is where download writes.
 */
package jp.ne.obbelor.googleplay_nizikano;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.apache.http.HttpException;

/**
 * JavaScriptから使用
 * JavaScriptで使用する関数はすべてここに記載
 */
public class UseJS
{
	/**
	 * Target of the footer and history calls, which are forwarded unchanged.
	 */
	private Nizikano _nizi;
	/**
	 * Must be an Activity, since the callbacks, finishing and view lookups all cast it.
	 */
	private Context _context;

	/**
	 * コンストラクタ
	 */
	public UseJS(Context con, Nizikano nizi){
		_nizi = nizi;
		_context = con;
	}

	/**
	 * プッシュ通知予約
	 * @param push プッシュタイトル
	 * @param main プッシュ内容
	 * @param sec 秒数
	 * @param num プッシュNO
	 */
	public void push_info(String push, String main, String sec, String num) {
		// 指定された秒数だけ経過した時間(Calendar型)を取得
		int time = Integer.valueOf( sec);
		// Both strings must be decimal integers; Integer.valueOf throws NumberFormatException
		// otherwise.
		int setNum = Integer.valueOf( num);
		// A delay of 0 shows the notification at once instead of going through AlarmManager.
		if( time == 0){
			push_info_conf( push, main, setNum);
		} else {
			Intent i = new Intent( _context, PushReceiver.class);
			// 追加情報
			i.putExtra( "PUSH", push);
			i.putExtra( "MAIN", main);
			i.putExtra( "PUSH_NUM", setNum);
			// 送信
			PendingIntent sender = PendingIntent.getBroadcast( _context, setNum, i, 0);
			Calendar calendar = Calendar.getInstance();
			// The fire time is now plus sec; for example, sec "90" gives a trigger 90 seconds
			// after the current wall-clock time.
			calendar.setTimeInMillis( System.currentTimeMillis());
			// 通知秒
			calendar.add( Calendar.SECOND, time);
			// 通知登録
			AlarmManager am = (AlarmManager)_context.getSystemService( Activity.ALARM_SERVICE);
			// RTC uses wall-clock time and does not wake the device, so the alarm is delivered
			// when the device is next awake; PushReceiver gets the title, body and number as
			// extras.
			am.set( AlarmManager.RTC, calendar.getTimeInMillis(), sender);
		}
	}

	/**
	 * プッシュ通知キャンセル
	 * @param num プッシュNO
	 */
	public void push_info_cancel( String num) {
		// Intent matching ignores extras, so an intent with the same target class and request code
		// is enough to cancel the alarm set by push_info.
		int cancelNum = Integer.valueOf( num);
		Intent i = new Intent( _context, PushReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast( _context, cancelNum, i, 0);
		AlarmManager am = (AlarmManager)_context.getSystemService( Activity.ALARM_SERVICE);
		am.cancel( sender);
	}

	/**
	 * プッシュ通知表示
	 * @param push プッシュタイトル
	 * @param main プッシュ内容
	 * @param num プッシュNO
	 */
	public void push_info_conf( String push, String main, int num) {
		// ステータスバーに通知を表示
		Notification notification = new Notification();
		// Tapping the notification opens Top; CLEAR_TOP removes any activities above an existing
		// Top in the task.
		Intent intent = new Intent( _context, Top.class);
		intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingintent = PendingIntent.getActivity( _context, 0, intent, 0);
		// 右上に表示されるアイコン
		notification.icon = R.drawable.icon_nw;
		// 右上には通知直後に表示される。指定しないと表示されない
		notification.tickerText = push;
		// 通知開いたあと、タッチした時に消える
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// PendingIntent pendingintent を渡す
		notification.setLatestEventInfo( _context, _context.getString(R.string.app_name), main, pendingintent);

		// The id is a fixed base plus num, so different numbers show separate notifications and
		// posting a number again replaces its earlier one.
		NotificationManager notificationManager = (NotificationManager)_context.getSystemService( Context.NOTIFICATION_SERVICE);
		// 通知する
		notificationManager.notify( 2131165210 + num, notification);
	}

	/**
	 * BGM再生
	 * @param name ファイル名
	 * @param repeat 繰り返すか
	 * @return 成功:true 失敗:false
	 */
	public boolean playBGM( String name, boolean repeat ) {
		boolean result = true;
		// name must contain a dot, or substring throws StringIndexOutOfBoundsException; for
		// "bgm01.mp3" the resource name checked is "bgm01", while the file fallback uses the full
		// name.
		int dotPos = name.lastIndexOf(".");
		String check_name = name.substring( 0, dotPos);
		int res_id = _context.getResources().getIdentifier( check_name, "raw", _context.getPackageName());
		// The raw resource is used only when it exists and the base name is not just the decimal
		// text of the id that was found.
		if( res_id != 0 && !check_name.equals( String.valueOf( res_id))){
			// リソースフォルダのファイルを再生
			Nizikano.getBGMMng().playSound(res_id, repeat);
		} else if( _context.getFileStreamPath( name).exists()){
			// Otherwise a private file with the same full name is played; false tells the page
			// that neither was found.
			Nizikano.getBGMMng().playSound(name, repeat);
		} else {
			result = false;
		}
		return( result);
	}

	/**
	 * BGM停止
	 */
	public void stopBGM() {
		Nizikano.getBGMMng().stopSound();
	}

	/**
	 * SE再生
	 * @param name ファイル名
	 * @param repeat 繰り返すか
	 * @return 成功:true 失敗:false
	 */
	public boolean playSE( String name, boolean repeat ) {
		boolean result = true;
		int dotPos = name.lastIndexOf(".");
		String check_name = name.substring( 0, dotPos);
		int res_id = _context.getResources().getIdentifier( check_name, "raw", _context.getPackageName());
		// Unlike playBGM, any non-zero id is accepted here.
		if( res_id != 0){
			// リソースフォルダのファイルを再生
			Nizikano.getSEMng().playSound(res_id, repeat);
		} else if( _context.getFileStreamPath( name).exists()){
			Nizikano.getSEMng().playSound(name, repeat);
		} else {
			result = false;
		}
		return( result);
	}

	/**
	 * SE停止
	 */
	public void stopSE() {
		Nizikano.getSEMng().stopSound();
	}

	/**
	 * ボイス再生
	 * @param data ファイルデータ
	 * @param multi_flg プレイリスト再生
	 */
	public void playVoice( String data, boolean multi_flg) {
		// The comma- and colon-separated list is parsed by VoiceMng.playMultiSound, which ignores
		// the call while a voice player is still held.
		Nizikano.getVoiceMng().playMultiSound( data, multi_flg);
	}

	/**
	 * ボイス停止
	 */
	public void stopVoice() {
		Nizikano.getVoiceMng().stopMultiSound();
	}

	/**
	 * ダウンロード開始
	 * @param data ボイスデータ
	 */
	public void startDownload( String data) {
		// Stays 1 unless an IOException reaches the outer catch, which sets 3; download catches
		// its own failures and reports them separately, so they do not change this value.
		int res = 1;
		try {
			boolean fileCheck;
			boolean del_flg = true;
			FileInputStream fileInput = null;
			BufferedReader buffer = null;
			// 削除リストにあるファイルを削除
			if( _context.getFileStreamPath( "download_del_list").exists()) {
				// Deletes every existing file named on a line of download_del_list from earlier
				// calls; the list itself is deleted only if every such delete succeeded, so failed
				// names are tried again next time.
				boolean opened = true;
				try{
					fileInput = _context.openFileInput( "download_del_list");
					buffer = new BufferedReader( new InputStreamReader( fileInput));
				} catch ( Exception ex) {
					opened = false;
				}
				if( opened){
					try{
						String text;
						while( (text = buffer.readLine()) != null ){
							if(_context.getFileStreamPath( text).exists()){
								if(!_context.deleteFile(text)){
									del_flg = false;
								}
							}
						}
						if( del_flg){
							_context.deleteFile( "download_del_list");
						}
					} catch ( Exception ex) {
						// 読み込み失敗時は削除を中断
					}
				}
			}

			// 削除リストファイルオープン
			FileOutputStream fileOutput = _context.openFileOutput( "download_del_list", Context.MODE_APPEND);

			// data is a comma-separated list of path;flag pairs, e.g. "dir/v1.ogg;1,dir/v2.ogg;0"
			// gives the names v1.ogg and v2.ogg from the text after the last slash.
			String[] data_work = data.split( ",");
			int count = data_work.length;
			String[][] download_list = new String[count][];
			for( int i=0; i<count; i++){
				download_list[i] = data_work[i].split( ";");
			}
			int download_list_cnt = download_list.length;
			for( int i = 0; i < download_list_cnt; i++ ){
				String[] work = download_list[i][0].split( "/");
				// The full name, extension included, is checked as a raw resource name and then as
				// an existing private file; a download happens only when neither is found.
				String name = work[work.length-1];
				// リソースフォルダにあるかチェック
				if( _context.getResources().getIdentifier( name, "raw", _context.getPackageName()) == 0) {
					// ファイルがすでに存在しているか確認
					fileCheck = _context.getFileStreamPath( name).exists();
				} else {
					// リソースフォルダにあるのでダウンロード不要
					fileCheck = true;
				}
				// まだ存在していない時だけダウンロードを行う
				if( !fileCheck) {
					download( download_list[i][0]);
					// Flag 1 appends the name to download_del_list, opened in append mode, so the
					// file is deleted at the start of the next startDownload. A missing or
					// non-numeric flag throws a runtime exception that the IOException handler
					// does not catch.
					if( Integer.valueOf(download_list[i][1]) == 1){
						fileOutput.write((name+"\n").getBytes());
					}
				}
			}

			fileOutput.close();
			// fileInput and buffer are non-null only if the old list was opened.
			if( fileInput != null) fileInput.close();
			if( buffer != null) buffer.close();

		} catch ( IOException e) {
			e.printStackTrace();
			res = 3;
		}
		// Copied into a final local so the UI runnable can capture it.
		final int result = res;
		((Activity)_context).runOnUiThread( new Runnable() {
			public void run() {
				String javascript = "javascript:callbackVoiceDownloadRes(" + result + ")";
				Nizikano.getWebview().loadUrl( javascript);
			}
		});
	}

	/**
	 * ダウンロード
	 * @param urlString ダウンロードURL
	 */
	public void download( String urlString){
		// Declared outside the try so the IOException handler can remove a partly written file.
		String fileName = null;
		try {
			URL url = new URL( urlString);
			// The local file name comes from DownloadService.getFilenameFromURL, not from the
			// split done in startDownload.
			fileName = DownloadService.getFilenameFromURL( url);
			HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			// Blocking network I/O on the calling thread; Android throws
			// NetworkOnMainThreadException if this runs on the main thread.
			httpConn.connect();
			// Only a 200 response opens the output file, so other statuses leave no file behind.
			if( httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = httpConn.getInputStream();
				FileOutputStream outStream = _context.openFileOutput( fileName, Context.MODE_PRIVATE);
				DataInputStream dataInStream = new DataInputStream(in);
				DataOutputStream dataOutStream = new DataOutputStream(new BufferedOutputStream(outStream));
				int readByte;
				// Copies in chunks of up to 4096 bytes; read returns -1 at the end of the stream.
				byte[] bytes = new byte[ 0x1000];
				while (-1 != (readByte = dataInStream.read(bytes))) {
					try {
						dataOutStream.write( bytes, 0, readByte);
					} catch ( IOException e) {
						// A failed write removes the partial file and reports 2, so no truncated
						// file is left to pass the exists check in startDownload.
						Log.e( "download", "IOException");
						_context.deleteFile( fileName);
						((Activity)_context).runOnUiThread( new Runnable() {
							public void run() {
								String javascript = "javascript:callbackVoiceDownloadRes(2)";
								Nizikano.getWebview().loadUrl( javascript);
							}
						});
						return;
					}
				}
				dataInStream.close();
				dataOutStream.close();
			} else {
				// Non-OK statuses are turned into HttpException so they reach the handler that
				// reports 4.
				throw new HttpException();
			}
		} catch ( IOException e) {
			Log.e( "download", "IOException");
			// Connection and read failures report 3 after removing any partly written file.
			if( fileName != null && _context.getFileStreamPath( fileName).exists()){
				_context.deleteFile( fileName);
			}
			((Activity)_context).runOnUiThread( new Runnable() {
				public void run() {
					String javascript = "javascript:callbackVoiceDownloadRes(3)";
					Nizikano.getWebview().loadUrl( javascript);
				}
			});
		} catch ( HttpException e) {
			((Activity)_context).runOnUiThread( new Runnable() {
				public void run() {
					String javascript = "javascript:callbackVoiceDownloadRes(4)";
					Nizikano.getWebview().loadUrl( javascript);
				}
			});
		}
	}

	/**
	 * 完了通知
	 * @param type
	 * @param name
	 */
	public void finDownload( final String type, final String name){
		// JavaScript文字列リテラル用にエスケープ
		final String safeName = name == null ? null : name.replace( "\\", "\\\\").replace( "'", "\\'");
		((Activity)_context).runOnUiThread( new Runnable() {
			public void run() {
				// Backslashes are escaped before quotes so the backslash added before each quote
				// is not doubled; with type Voice and name O'k the call becomes
				// finVoiceDownload('O\'k'). type goes into the function name as-is, and a null
				// name becomes the text 'null'.
				String javascript = "javascript:fin"+type+"Download('"+safeName+"')";
				Nizikano.getWebview().loadUrl( javascript);
			}
		});
	}

	/**
	 * ボリューム変更
	 * @param castId 選択した選択肢
	 */
	public void volChange( int castId) {
		// A new VolChange is built for each call, and castId is passed to it unchanged.
		VolChange volChange = new VolChange( _context);
		volChange.volChange( castId);
	}

	/**
	 * プッシュON/OFF
	 */
	public void pushOption() {
		PushOption pushOption = new PushOption( _context);
		pushOption.pushOption();
	}


	/**
	 * フッター
	 * @param flg フッターの表示・非表示
	 */
	public void setFooterFlg( boolean flg ) {
		_nizi.footerEnable( flg);
	}

	/**
	 * ログアウト
	 * @param name ファイル名
	 */
	public void logout( String name) {
		// Waits for the length of the SE before finishing and moving the task to the back; if the
		// SE cannot be played, the activity is finished at once and the delayed runnable still
		// runs with a delay of 0.
		int time = 0;
		if( playSE( name, false) == true) {
			time = Nizikano.getSEMng().getDuration();
		} else {
			((Activity)_context).finish();
			((Activity)_context).moveTaskToBack( true);
		}
		Handler handler = new Handler();
		Runnable timer = new Runnable() {
		//ハンドラ起動イベント
			public void run() {
				((Activity)_context).finish();
				((Activity)_context).moveTaskToBack( true);
			}
		};
		handler.postDelayed( timer, time );
	}

	/**
	 * フェードイン
	 * @param time アニメーション時間(ミリ秒)
	 * @param color カラー
	 */
	public void setFadeIn( long time, final String color){

		// Looked up on the calling thread; the view itself is changed only inside runOnUiThread.
		final ImageView fade = ((ImageView)((Activity)_context).findViewById( R.id.fade));

		// 背景アニメーション(フェードイン)
		final AlphaAnimation alphaAnimation = new AlphaAnimation( 1, 0);	// アニメーションの透明度
		// The overlay goes from opaque colour to transparent and is hidden at the end, so it no
		// longer covers the page when callbackEndFadeIn is called.
		alphaAnimation.setDuration( time);				// アニメーション時間(ミリ秒)
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setAnimationListener( new AnimationListener(){
			public void onAnimationStart( Animation animation) {}
			public void onAnimationRepeat( Animation animation) {}
			public void onAnimationEnd( Animation animation){
				// ImageViewのVisibility属性指定(フェード終了後に画面を消す)
				fade.setVisibility( View.INVISIBLE);
				((Activity)_context).runOnUiThread( new Runnable() {
					public void run() {
						String javascript = "javascript:callbackEndFadeIn()";
						Nizikano.getWebview().loadUrl( javascript);
					}
				});
			}
		});
		((Activity)_context).runOnUiThread( new Runnable() {
			public void run() {
				// ImageViewのVisibility属性指定(フェード用画面を表示)
				fade.setVisibility( View.VISIBLE);
				// color is parsed by Color.parseColor, so it takes forms such as "#rrggbb" or
				// "#aarrggbb"; other text throws IllegalArgumentException on the UI thread.
				fade.setColorFilter( Color.parseColor( color));
				fade.startAnimation( alphaAnimation);
			}
		});
	}

	/**
	 * フェードアウト
	 * @param time アニメーション時間(ミリ秒)
	 * @param color カラー
	 */
	public void setFadeOut( long time, final String color){

		final ImageView fade = ((ImageView)((Activity)_context).findViewById( R.id.fade));

		// 背景アニメーション(フェードアウト)
		final AlphaAnimation alphaAnimation = new AlphaAnimation( 0, 1);	// アニメーションの透明度
		// Unlike setFadeIn, the overlay stays visible and opaque at the end because of
		// setFillAfter, until a later fade-in hides it.
		alphaAnimation.setDuration( time);				// アニメーション時間(ミリ秒)
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setAnimationListener( new AnimationListener(){
			public void onAnimationStart( Animation animation) {}
			public void onAnimationRepeat( Animation animation) {}
			public void onAnimationEnd( Animation animation){
				((Activity)_context).runOnUiThread( new Runnable() {
					public void run() {
						String javascript = "javascript:callbackEndFadeOut()";
						Nizikano.getWebview().loadUrl( javascript);
					}
				});
			}
		});
		((Activity)_context).runOnUiThread( new Runnable() {
			public void run() {
				// ImageViewのVisibility属性指定(フェード用画面を表示)
				fade.setVisibility( View.VISIBLE);
				fade.setColorFilter( Color.parseColor( color));
				fade.startAnimation( alphaAnimation);
			}
		});
	}

	/**
	 * フッター変更(ホーム画面)
	 * @param name
	 */
	public void changeFooterImgHomeChar( final String name) {
		// Footer changes here and in the setters below are passed straight to Nizikano.
		_nizi.changeFooterImgHomeChar( name);
	}

	/**
	 * フッター変更(フッター有効フラグ)
	 * @param flg
	 */
	public void setFooterEnableFlg( final boolean flg) {
		_nizi.setFooterEnableFlg( flg);
	}

	/**
	 * フッター変更(フッター内アイコン表示フラグ)
	 * @param num
	 * @param flg
	 */
	public void setFooterImgFlg( final int num, final boolean flg) {
		_nizi.setFooterImgFlg( num, flg);
	}

	/**
	 * フッター変更(フッター内イベントフラグ)
	 * @param f_id
	 * @param eventFlg
	 */
	public void setFooterEventFlg( final int f_id, final boolean eventFlg) {
		_nizi.setFooterEventFlg( f_id, eventFlg);
	}

	/**
	 * ひとつ前に遷移
	 */
	public void historyBack() {
		_nizi.historyBack();
	}
}
