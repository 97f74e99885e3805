/*
 * Tests the title screen and DownloadService against a DownloadServer serving files from a
 * temporary folder. The JVM's http.proxyHost and http.proxyPort route the app's HTTP requests to
 * it, and a port with nothing listening makes them fail. open builds a Title and runs the service
 * once for the version check. The values in resource/version.php decide whether the title shows,
 * the game starts or an update is offered. Download tests tap the title after its intro sound
 * ends, run the service again, then check the stored files, the local list and the animation
 * state.
 */
package jp.ne.obbelor.googleplay_nizikano;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import dlserver.DownloadServer;

/** Title and DownloadService against the download stand-in on loopback, reached as the JVM's HTTP proxy. */
public class TitleTest extends PhoneTest {
	/**
	 * Server path of the data list; each line holds a file name, a zip name and a third value,
	 * separated by tabs.
	 */
	private static final String LIST = "resource/download/list_param.php";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Path root;
	private DownloadServer server;
	private Application app; 

	@Before
	public void serve() throws Exception {
		root = folder.getRoot().toPath();
		// Port 0 lets the server pick a free port, which getPort reads back.
		server = new DownloadServer(root, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		app = RuntimeEnvironment.getApplication();
		// 1,1.0 is the reply under which the title screen shows normally.
		put("resource/version.php", "1,1.0\n");
	}

	@After
	public void stop() {
		server.stop();
		// Cleared so later tests do not send requests to the stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void put(String path, String text) throws Exception {
		Files.createDirectories(root.resolve(path).getParent());
		Files.writeString(root.resolve(path), text);
	}

	/**
	 * Each zip holds one entry under dir/ whose content is the entry name, so an unpacked f1.ogg
	 * must read back as f1.ogg.
	 */
	private void zip(String name, String entry) throws Exception {
		Files.createDirectories(root.resolve("resource/download/zip"));
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(root.resolve("resource/download/zip/" + name + ".zip")))) {
			zip.putNextEntry(new ZipEntry("dir/" + entry));
			zip.write(entry.getBytes());
		}
	}

	private Title open() throws Exception {
		Title title = Robolectric.buildActivity(Title.class).setup().get();
		// Title starts DownloadService for the version check; runService runs it to its end before
		// any assertion.
		runService();
		return title;
	}

	private static String dialogTitle() {
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_title)).getText().toString();
	}

	@Test
	public void matchingVersionShowsTitle() throws Exception {
		Title title = open();
		// A matching version shows the version text, plays the BGM and intro sound, shows the wave
		// effect and starts no other activity.
		assertEquals("ver : 1.0", ((TextView) title.findViewById(R.id.ver)).getText().toString());
		assertTrue(((jp.ne.obbelor.OggPlayer) ReflectionHelpers.getField(title, "_bgm")).isPlaying());
		assertTrue(((android.media.MediaPlayer) ReflectionHelpers.getField(title, "_se_nizi")).isPlaying());
		assertEquals(View.VISIBLE, title.findViewById(R.id.waveEffect).getVisibility());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void maintenanceGoesToGame() throws Exception {
		// A first value of 2 skips the title and starts Nizikano.
		put("resource/version.php", "2,0.0\n");
		open();
		assertEquals(Nizikano.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void newerVersionAsksForUpdate() throws Exception {
		// A higher second value opens the update dialog; its button finishes the title and starts
		// a market: URI for this package.
		put("resource/version.php", "1,9.9\n");
		Title title = open();
		assertEquals("※ アップデート ※", dialogTitle());
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_button).performClick();
		assertTrue(title.isFinishing());
		assertEquals("market://details?id=jp.ne.obbelor.googleplay_nizikano", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void failedChecksOfferRetry() throws Exception {
		// Nothing listens on port 1, so the check fails and the retry dialog shows.
		System.setProperty("http.proxyPort", "1");
		Title title = open();
		assertEquals("※ 通信に失敗しました ※", dialogTitle());

		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		// With the server back, a reply without the comma still fails the check; the retry button
		// starts the service again, so it has to be run.
		put("resource/version.php", "1.0\n");
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_button).performClick();
		runService();
		assertEquals("※ 通信に失敗しました ※", dialogTitle());

		put("resource/version.php", "1,1.0\n");
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_button).performClick();
		runService();
		assertEquals(View.VISIBLE, title.findViewById(R.id.waveEffect).getVisibility());
	}

	/**
	 * Waits until _se_nizi stops, then sends an ACTION_UP touch that starts the data download, run
	 * here to its end.
	 */
	private Title tapToDownload() throws Exception {
		Title title = open();
		until(() -> !((android.media.MediaPlayer) ReflectionHelpers.getField(title, "_se_nizi")).isPlaying());
		long now = SystemClock.uptimeMillis();
		title.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		runService();
		return title;
	}

	@Test
	public void dataDownload() throws Exception {
		// old.txt has - as its zip name; it exists locally before the download and must be gone
		// after it.
		put(LIST, "f1.ogg\tz1\t0\nf2.png\tz2\t0\nold.txt\t-\t0\n");
		zip("z1", "f1.ogg");
		zip("z2", "f2.png");
		// The image list is fetched and kept under its own file name.
		put("img/php/app_dl_img_all.php", "image");
		Files.writeString(app.getFileStreamPath("old.txt").toPath(), "old");

		Title title = tapToDownload();
		assertEquals("f1.ogg", Files.readString(app.getFileStreamPath("f1.ogg").toPath()));
		assertEquals("f2.png", Files.readString(app.getFileStreamPath("f2.png").toPath()));
		assertTrue(app.getFileStreamPath("app_dl_img_all.php").exists());
		assertFalse(app.getFileStreamPath("old.txt").exists());
		// The local list keeps one line per entry, a name and the third value, for example f1.ogg
		// and 0 joined by a tab.
		assertEquals(3, Files.readAllLines(app.getFileStreamPath("local_list_path.txt").toPath()).size());
		assertTrue(Files.readAllLines(app.getFileStreamPath("local_list_path.txt").toPath()).contains("f1.ogg\t0"));
		AnimeView anime = title.findViewById(R.id.animeView);
		assertEquals(AnimeView.ANIME_STATE.ANIME_STATE_APP_DOWNLOAD, ReflectionHelpers.getField(anime, "_animeState"));
		// The animation is in its download state with its counter maximum at 100.
		assertEquals(100, (int) ReflectionHelpers.getField(anime, "_downloadNowMax"));
		// a first launch waits for the start button
		assertNull(shadowOf(app).getNextStartedActivity());
		// FIRST_FLG is now false, so the next run counts as a later launch.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("FIRST_FLG", true));

		// the next launch fetches nothing again (the zips are gone) and goes on to the game
		Files.delete(root.resolve("resource/download/zip/z1.zip"));
		Files.delete(root.resolve("resource/download/zip/z2.zip"));
		// The list is unchanged, so nothing is fetched; with both zips gone, a fetch would fail.
		tapToDownload();
		assertEquals(Nizikano.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void failedZipsOfferRetry() throws Exception {
		put(LIST, "f1.ogg\tz1\t0\n");
		// z1.zip is absent, so the download fails, the retry dialog shows and no f1.ogg is
		// written.
		tapToDownload();
		assertEquals("※ 通信に失敗しました ※", dialogTitle());
		assertFalse(new File(app.getFilesDir(), "f1.ogg").exists());

		// a zip cut short in its entry
		zip("z1", "f1.ogg");
		Path z1 = root.resolve("resource/download/zip/z1.zip");
		// The truncated zip ends inside its entry; the failed unpack must not be recorded in the
		// local list.
		Files.write(z1, Arrays.copyOf(Files.readAllBytes(z1), 44));
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_button).performClick();
		runService();
		assertEquals("※ 通信に失敗しました ※", dialogTitle());
		assertFalse(Files.readAllLines(app.getFileStreamPath("local_list_path.txt").toPath()).contains("f1.ogg\t0"));
	}

	@Test
	public void slowVersionCheckKeepsAnimation() throws Exception {
		// the version check answers after the title's first second, past the animation's 25th frame
		ActivityController<Title> controller = Robolectric.buildActivity(Title.class).setup();
		// 1.5 s of real time passes before the check completes and the window gains focus, then
		// 1.5 s more.
		Thread.sleep(1500);
		runService();
		controller.windowFocusChanged(true);
		Thread.sleep(1500);
		AnimeView anime = controller.get().findViewById(R.id.animeView);
		// A future that is not done means the animation's frame task is still running.
		assertFalse(((Future<?>) ReflectionHelpers.getField(anime, "_scheduleFuture")).isDone());
	}

	@Test
	public void waveStopsWithoutSurface() throws Exception {
		// Robolectric's surface gives no canvas, as after the surface is destroyed: the frame task
		// ends, so that the next touch starts it again
		WaveEffect wave = open().findViewById(R.id.waveEffect);
		long now = SystemClock.uptimeMillis();
		// An ACTION_UP starts the frame task; with no canvas it ends and clears _scheduleFuture,
		// which is polled for about 1 s (50 × 20 ms).
		wave.onTouch(wave, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		for (int i = 0; i < 50 && ReflectionHelpers.getField(wave, "_scheduleFuture") != null; i++) {
			Thread.sleep(20);
		}
		assertNull(ReflectionHelpers.getField(wave, "_scheduleFuture"));
	}

	@Test
	public void voiceDownload() throws Exception {
		put("voice/v1.ogg", "v1");
		put("voice/v2.ogg", "v2");
		Nizikano nizi = Robolectric.buildActivity(Nizikano.class).setup().get();
		JsObj js = page();
		// The argument holds url;flag pairs separated by commas, and each file is saved under its
		// last path segment. Only v1.ogg, flagged 1, goes into download_del_list, and success is
		// reported as callbackVoiceDownloadRes(1).
		js.startDownload("http://dl.app.example/voice/v1.ogg;1,http://dl.app.example/voice/v2.ogg;0");
		assertEquals("v1", Files.readString(app.getFileStreamPath("v1.ogg").toPath()));
		assertEquals("v2", Files.readString(app.getFileStreamPath("v2.ogg").toPath()));
		assertEquals("v1.ogg\n", Files.readString(app.getFileStreamPath("download_del_list").toPath()));
		assertEquals("javascript:callbackVoiceDownloadRes(1)", shadowOf(Nizikano.getWebview()).getLastLoadedUrl());

		// v1.ogg, named in download_del_list, is deleted on the next download, while v2.ogg stays.
		js.startDownload("http://dl.app.example/voice/v2.ogg;0");
		assertFalse(app.getFileStreamPath("v1.ogg").exists());
		assertTrue(app.getFileStreamPath("v2.ogg").exists());

		// A direct UseJS: a file absent on the server reports 4, and finDownload escapes a quote
		// in its argument, so a'b is sent as a\'b.
		UseJS useJs = new UseJS(nizi, nizi);
		useJs.download("http://dl.app.example/voice/none.ogg");
		assertEquals("javascript:callbackVoiceDownloadRes(4)", shadowOf(Nizikano.getWebview()).getLastLoadedUrl());
		useJs.finDownload("Voice", "a'b");
		assertEquals("javascript:finVoiceDownload('a\\'b')", shadowOf(Nizikano.getWebview()).getLastLoadedUrl());
	}
}
