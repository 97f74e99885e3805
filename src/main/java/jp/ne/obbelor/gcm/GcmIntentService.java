/*
 * Base for a push message receiver: IntentService runs onHandleIntent on its worker thread, and
 * each intent that carries extras passes them to the subclass's onRemoteNotification, while an
 * intent without extras is dropped.
 */
package jp.ne.obbelor.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

/**
 * GCMメッセージ受信サービス
 * プッシュサービスから届いたメッセージのextrasをonRemoteNotificationに渡す
 */
public abstract class GcmIntentService extends IntentService {

	public GcmIntentService() {
		super(GcmIntentService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			onRemoteNotification(extras);
		}
	}

	public abstract void onRemoteNotification(Bundle extras);
}
