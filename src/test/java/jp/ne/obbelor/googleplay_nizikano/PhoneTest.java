package jp.ne.obbelor.googleplay_nizikano;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's part: its media player answers every source with a 100 ms sound, it has a device id, and
 * as on a phone, a receiver that an activity registers gets that activity as its context.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneTest.PhoneContext.class)
public abstract class PhoneTest {
	@Before
	public void phone() {
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(100, 0));
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-id");
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityPreCreated(Activity activity, Bundle state) {
				ReflectionHelpers.callInstanceMethod(activity.getBaseContext(), "setOuterContext", from(Context.class, activity));
			}
			public void onActivityCreated(Activity activity, Bundle state) {}
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
			public void onActivityDestroyed(Activity activity) {}
		});
	}

	/** Lets the main looper and real time run until the condition holds (at most 10 s). */
	static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** The bridge that the game screen registered on its WebView, as the page sees it. */
	static JsObj page() {
		return (JsObj) shadowOf(Nizikano.getWebview()).getJavascriptInterface("JsObj");
	}

	/** Runs the next download service that the app started to its end, then lets its broadcasts arrive. */
	static void runService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(DownloadService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Implements(className = "android.app.ContextImpl")
	public static class PhoneContext extends ShadowContextImpl {
		private static final Map<BroadcastReceiver, BroadcastReceiver> toOuter = new HashMap<>();
		@RealObject
		private Context real;

		@Implementation
		protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
			Context outer = ReflectionHelpers.callInstanceMethod(real, "getOuterContext");
			BroadcastReceiver forward = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					receiver.onReceive(outer, intent);
				}
			};
			toOuter.put(receiver, forward);
			return super.registerReceiver(forward, filter);
		}

		@Implementation
		protected void unregisterReceiver(BroadcastReceiver receiver) {
			BroadcastReceiver forward = toOuter.remove(receiver);
			super.unregisterReceiver(forward != null ? forward : receiver);
		}
	}
}
