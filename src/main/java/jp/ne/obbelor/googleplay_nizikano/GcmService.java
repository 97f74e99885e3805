/*
 * Turns incoming push message extras into a status-bar notification that opens Top when tapped.
 * Messages missing a title, text or ticker, or arriving while the app's own process is in the
 * foreground, are dropped. The "id" extra picks the notification slot, so a later message with the
 * same id replaces the earlier one.
 */
package jp.ne.obbelor.googleplay_nizikano;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.List;

import jp.ne.obbelor.gcm.GcmIntentService;

/**
 * GCMサービス.
 */ 
public class GcmService extends GcmIntentService {

	@Override
	public void onRemoteNotification(Bundle extras) {
		//通知内容
		String title = extras.getString("title");
		String text = extras.getString("text");
		// The foreground check runs only after the cheap empty-field tests have passed.
		if(TextUtils.isEmpty(title) || TextUtils.isEmpty(text) || isForeground()){
			return;
		}
		String ticker = extras.getString("ticker");
		if(TextUtils.isEmpty(ticker)){
			return;
		}
		
		//通知バー押しのインテント設定
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Top.class), 0);

		//NotificationBuilderでNotificationを作る
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		// The app's own launcher icon from its application info serves as the small icon.
		builder.setSmallIcon(getApplicationInfo().icon);
		builder.setTicker(ticker);
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setContentIntent(contentIntent);
		builder.setWhen(System.currentTimeMillis());
		// Auto-cancel removes the notification when it is tapped.
		builder.setAutoCancel(true);

		int id = 0;
		String temp = extras.getString("id");
		if (! TextUtils.isEmpty(temp)) {
			// "12" becomes slot 12; a non-numeric id throws NumberFormatException and no
			// notification is shown.
			id = Integer.parseInt(temp);
		}
		
        // 通知の作成
        NotificationManager notificationManager = (NotificationManager)getSystemService (Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());
	}
	
	/**
	 * アプリのフォアグランド判定
	 * 
	 * リターン値
	 * true : フォアグランド
	 * false : フォアグランド以外
	 */
	private boolean isForeground(){
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String packageName = getPackageName();

        for ( RunningAppProcessInfo info : processInfos ) {
            // The main process is named after the package, so only that process at
            // IMPORTANCE_FOREGROUND counts as foreground.
            if ( info.processName.equals(packageName) && info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
