/*
 * Tests the notifications the app posts. Local ones are requested by the page through the JsObj
 * bridge, either posted at once or scheduled with AlarmManager, and can be cancelled. Remote ones
 * arrive at GcmService as intent extras. assertShown checks the ticker, title and text of a posted
 * notification, and that its content intent opens Top.
 */
package jp.ne.obbelor.googleplay_nizikano;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

public class NotificationTest extends PhoneTest {
	/**
	 * Base for local notification ids: the last push_info argument is added to it, so 3 posts id
	 * PUSH_ID + 3.
	 */
	private static final int PUSH_ID = 2131165210;
	private Context app;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private JsObj openGame() {
		Robolectric.buildActivity(Nizikano.class).setup();
		return page();
	}

	private void assertShown(int id, String ticker, String title, String text) {
		Notification notification = shadowOf(notifications).getNotification(id);
		assertEquals(ticker, notification.tickerText.toString());
		assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Top.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void pushNow() {
		// With 0 as the third argument the notification is posted at once, titled with the app
		// name.
		openGame().push_info("ticker", "main", "0", "3");
		assertShown(PUSH_ID + 3, "ticker", app.getString(R.string.app_name), "main");
	}

	@Test
	public void pushLaterAndCancel() throws Exception {
		JsObj js = openGame();
		js.push_info("ticker", "main", "60", "4");
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// 60 schedules one alarm and posts nothing yet; sending the alarm's PendingIntent and
		// idling posts id PUSH_ID + 4.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(0, shadowOf(notifications).size());
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertShown(PUSH_ID + 4, "ticker", app.getString(R.string.app_name), "main");

		js.push_info("ticker", "main", "60", "5");
		// Cancelling with the same last argument removes the scheduled alarm.
		js.push_info_cancel("5");
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	/** Google's push service delivers a message by starting GcmService with the message as extras. */
	private void push(int importance, String... extras) {
		// Sets this app's process importance as ActivityManager reports it, then starts GcmService
		// with the extras given as key, value pairs.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = importance;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		Intent message = new Intent(app, GcmService.class);
		for (int i = 0; i < extras.length; i += 2) {
			message.putExtra(extras[i], extras[i + 1]);
		}
		ServiceController<GcmService> service = Robolectric.buildService(GcmService.class, message).create().startCommand(0, 1);
		// IntentService handles intents on its own looper, held in its mServiceLooper field;
		// idling that looper runs onHandleIntent.
		shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
	}

	@Test
	public void remoteNotification() {
		int background = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		// The id extra becomes the notification id, 7 here; the next push has no id and is posted
		// as 0.
		push(background, "title", "T", "text", "X", "ticker", "K", "id", "7");
		assertShown(7, "K", "T", "X");
		push(background, "title", "T", "text", "Y", "ticker", "K");
		assertShown(0, "K", "T", "Y");
		// This push lacks a ticker, and the next one comes while the app is in the foreground;
		// neither posts anything, so only ids 7 and 0 remain.
		push(background, "title", "T", "text", "X", "id", "8");
		push(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND, "title", "T", "text", "X", "ticker", "K", "id", "9");
		assertEquals(2, shadowOf(notifications).size());
	}
}
