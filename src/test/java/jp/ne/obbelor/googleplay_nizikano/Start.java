package jp.ne.obbelor.googleplay_nizikano;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import dlserver.DownloadServer;

/**
 * The start (README's start command; not part of the test run): Robolectric, the phone, launches the
 * app's launcher activity as a phone does, with the download stand-in serving stubs/sample as the
 * JVM's HTTP proxy (http.proxyPort). It plays the user: it waits out the splash, taps the title
 * screen to download the data, then taps the start button, and ends in the game screen.
 */
@Config(shadows = Start.PhoneSurface.class)
public class Start extends PhoneTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void start() throws Exception {
		DownloadServer server = new DownloadServer(Paths.get("stubs/sample"), Integer.getInteger("http.proxyPort"));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		Activity top = launch(launcher.setClassName(app, app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name));
		until(() -> shadowOf(app).peekNextStartedActivity() != null);

		Title title = (Title) launch(shadowOf(app).getNextStartedActivity());
		runService();
		System.out.println("Title: " + ((TextView) title.findViewById(R.id.ver)).getText());
		until(() -> !((MediaPlayer) ReflectionHelpers.getField(title, "_se_nizi")).isPlaying());
		tap(title, 10, 10);
		runService();
		System.out.println("Title: data downloaded: " + String.join(", ", app.fileList()));
		AnimeView anime = title.findViewById(R.id.animeView);
		until(() -> anime.getTouchNextArea().left >= 0);
		RectF button = anime.getTouchNextArea();
		tap(title, button.centerX(), button.centerY());

		Nizikano nizi = (Nizikano) launch(shadowOf(app).getNextStartedActivity());
		System.out.println("Nizikano: " + shadowOf(Nizikano.getWebview()).getLastLoadedUrl());
		assertTrue(top.isFinishing() && title.isFinishing() && !nizi.isFinishing());
		server.stop();
	}

	private Activity launch(Intent intent) throws ClassNotFoundException {
		System.out.println("start " + intent.getComponent().getShortClassName());
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(activity, intent).setup().windowFocusChanged(true).get();
	}

	private static void tap(Activity activity, float x, float y) {
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The phone's screen: a shown SurfaceView's holder gives a canvas to draw on (Robolectric's gives none). */
	@Implements(SurfaceView.class)
	public static class PhoneSurface extends ShadowSurfaceView {
		@RealObject
		private SurfaceView real;
		private final Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		private final SurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return real.getVisibility() == View.VISIBLE ? new Canvas(screen) : null;
			}
		};

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}
}
