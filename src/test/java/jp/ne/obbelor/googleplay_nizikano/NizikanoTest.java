/*
 * Robolectric tests of the game screen. Before each test, open builds and resumes a Nizikano
 * activity and takes the JsObj bridge its WebView registered, so each test calls the bridge as the
 * page would. It then checks the managers' players and volumes, the dialogs, the footer views and
 * the last URL the WebView loaded. Timed behavior runs by idling the main looper, and because
 * PhoneTest makes every media source a 100 ms sound, idle(100) plays a sound to its end. download
 * copies a drawable resource into internal storage to act as a downloaded file.
 */
package jp.ne.obbelor.googleplay_nizikano;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Each test plays the page: it calls the "JsObj" interface that the WebView registered. */
public class NizikanoTest extends PhoneTest {
	private ActivityController<Nizikano> controller;
	private Nizikano nizi;
	private JsObj js;
	private SharedPreferences sp;

	@Before
	public void open() {
		controller = Robolectric.buildActivity(Nizikano.class).setup();
		nizi = controller.get();
		js = page();
		sp = PreferenceManager.getDefaultSharedPreferences(nizi);
	}

	private String url() {
		// Callbacks to the page are javascript: URLs, so the last loaded URL shows the latest
		// callback.
		return shadowOf(Nizikano.getWebview()).getLastLoadedUrl();
	}

	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void download(String name) throws Exception {
		// The content does not matter; the file only has to exist under the given name in the
		// app's files directory.
		try (InputStream in = nizi.getResources().openRawResource(R.drawable.heart); FileOutputStream out = nizi.openFileOutput(name, 0)) {
			in.transferTo(out);
		}
	}

	@Test
	public void bgm() throws Exception {
		BGMMng bgm = Nizikano.getBGMMng();
		// The same name twice keeps the same OggPlayer, while a different name replaces it.
		assertTrue(js.playBGM("bgm_01.ogg", true));
		jp.ne.obbelor.OggPlayer first = bgm._mp;
		assertTrue(first.isPlaying());
		assertTrue(js.playBGM("bgm_01.ogg", true));
		assertSame(first, bgm._mp);
		controller.pause();
		assertFalse(bgm._mp.isPlaying());
		controller.resume();
		assertTrue(bgm._mp.isPlaying());
		download("dl.ogg");
		assertTrue(js.playBGM("dl.ogg", true));
		assertNotSame(first, bgm._mp);
		assertTrue(bgm._mp.isPlaying());
		// none.ogg is neither a resource nor a file, so playBGM returns false.
		assertFalse(js.playBGM("none.ogg", true));
		// stopped while paused, the same music plays again
		controller.pause();
		// Stopping while the activity is paused must not block a later replay once it resumes.
		js.stopBGM();
		controller.resume();
		// The name matches the one played before stopBGM, yet playback must start.
		assertTrue(js.playBGM("dl.ogg", true));
		assertTrue(bgm._mp.isPlaying());
		js.stopBGM();
		assertNull(bgm._mp);
	}

	@Test
	public void se() {
		// The stored level becomes the player volume divided by 10: 3 gives 0.3.
		sp.edit().putInt("SEVol", 3).commit();
		assertTrue(js.playSE("se_01.ogg", false));
		assertTrue(Nizikano.getSEMng()._mp.isPlaying());
		assertEquals(0.3f, Nizikano.getSEMng()._vol, 1e-6);
		js.stopSE();
		assertNull(Nizikano.getSEMng()._mp);
		assertFalse(js.playSE("none.ogg", false));
	}

	@Test
	public void voicePlaylist() throws Exception {
		download("a.ogg");
		download("b.ogg");
		VoiceMng voice = Nizikano.getVoiceMng();
		// The list holds name:delay pairs separated by commas. Trace: a.ogg plays for 0 to 100 ms,
		// nothing plays during the 300 ms wait, and b.ogg plays for 400 to 500 ms. At 500 ms the
		// list is done, the page gets callbackVoicePlayRes(1) and the player is released.
		js.playVoice("a.ogg:300,b.ogg:0", true);
		assertTrue(voice._mp.isPlaying());
		idle(100);
		assertFalse(voice._mp.isPlaying());
		idle(300);
		assertTrue(voice._mp.isPlaying());
		idle(100);
		assertEquals("javascript:callbackVoicePlayRes(1)", url());
		assertNull(voice._mp);

		// A missing file is reported at once as callbackVoicePlayRes(2).
		js.playVoice("none.ogg:0", false);
		assertEquals("javascript:callbackVoicePlayRes(2)", url());
		js.playVoice("a.ogg:0", false);
		// Stopping releases the player, leaving _mp null.
		js.stopVoice();
		assertNull(voice._mp);

		// a later voice that is missing, or one that the phone can't read, leaves the next one free to play
		js.playVoice("a.ogg:0,none.ogg:0", true);
		// a.ogg ends at 100 ms, then the missing none.ogg reports 2.
		idle(100);
		assertEquals("javascript:callbackVoicePlayRes(2)", url());
		// Maps every file-descriptor source to the name unreadable, for which the shadow player
		// throws IOException, so loading b.ogg fails as a corrupt file would.
		DataSource.setFileDescriptorTransform((fd, offset) -> "unreadable");
		ShadowMediaPlayer.addException(DataSource.toDataSource("unreadable"), new IOException("corrupt"));
		js.playVoice("b.ogg:0", false);
		// Reset before the next play so a.ogg loads normally; its playback shows that the failed
		// load left VoiceMng usable.
		DataSource.reset();
		js.playVoice("a.ogg:0", false);
		assertTrue(voice._mp.isPlaying());
	}

	@Test
	public void volumeDialog() {
		// The dialog's seek bars must open at these stored levels.
		sp.edit().putInt("BGMVol", 2).putInt("SEVol", 3).putInt("VoiceVol", 4).commit();
		js.playBGM("bgm_01.ogg", true);
		// volChange(1) opens the dialog, which is then taken as the latest dialog shown.
		js.volChange(1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		SeekBar bgm = dialog.findViewById(R.id.bgmVol), se = dialog.findViewById(R.id.seVol), voice = dialog.findViewById(R.id.VoiceVol);
		assertEquals(2, bgm.getProgress());
		assertEquals(3, se.getProgress());
		assertEquals(4, voice.getProgress());

		// Releasing a bar saves its level and sets that manager's volume to the level divided by
		// 10, for example 8 gives 0.8; for SE and voice it also leaves a sound playing.
		release(bgm, 8);
		assertEquals(8, sp.getInt("BGMVol", 0));
		assertEquals(0.8f, Nizikano.getBGMMng()._vol, 1e-6);
		release(se, 6);
		assertEquals(6, sp.getInt("SEVol", 0));
		assertTrue(Nizikano.getSEMng()._mp.isPlaying());
		assertEquals(0.6f, Nizikano.getSEMng()._vol, 1e-6);
		release(voice, 7);
		assertEquals(7, sp.getInt("VoiceVol", 0));
		assertTrue(Nizikano.getVoiceMng()._mp.isPlaying());
		assertEquals(0.7f, Nizikano.getVoiceMng()._vol, 1e-6);

		dialog.findViewById(R.id.buttonFin).performClick();
		assertFalse(dialog.isShowing());
	}

	/**
	 * setProgress alone never calls onStopTrackingTouch, so the listener is called directly, as at
	 * the end of a drag.
	 */
	private static void release(SeekBar bar, int progress) {
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	@Test
	public void pushOptionDialog() {
		// Runs twice, closing once with cancel and once with finish; both must dismiss the dialog,
		// and each opening shows three ToggleButtons.
		for (int button : new int[] { R.id.buttonCancel, R.id.buttonFin }) {
			js.pushOption();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			for (int toggle : new int[] { R.id.push_content1, R.id.push_content2, R.id.push_content3 }) {
				assertTrue(dialog.findViewById(toggle) instanceof ToggleButton);
			}
			dialog.findViewById(button).performClick();
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void logout() {
		// The activity finishes only once the 100 ms sound has ended, not at once.
		js.logout("se_01.ogg");
		assertTrue(Nizikano.getSEMng()._mp.isPlaying());
		assertFalse(nizi.isFinishing());
		idle(100);
		assertTrue(nizi.isFinishing());

		Nizikano other = Robolectric.buildActivity(Nizikano.class).setup().get();
		// The new activity replaced the static WebView, so page() returns its bridge; with no
		// sound to wait for, logout finishes it at once.
		page().logout("none.ogg");
		assertTrue(other.isFinishing());
	}

	@Test
	public void fades() throws Exception {
		// The fade view is shown tinted with the given color at full alpha, for example #ff0000
		// gives 0xffff0000. until lets both real time and looper time pass until the end callback
		// arrives.
		ImageView fade = nizi.findViewById(R.id.fade);
		js.setFadeIn(200, "#ff0000");
		assertEquals(View.VISIBLE, fade.getVisibility());
		assertEquals(0xffff0000, ((PorterDuffColorFilter) fade.getColorFilter()).getColor());
		until(() -> "javascript:callbackEndFadeIn()".equals(url()));
		// until gives up after 10 s without failing, so a fade that never ends fails at the
		// assertions that follow.
		assertEquals(View.INVISIBLE, fade.getVisibility());

		js.setFadeOut(200, "#0000ff");
		assertEquals(View.VISIBLE, fade.getVisibility());
		assertEquals(0xff0000ff, ((PorterDuffColorFilter) fade.getColorFilter()).getColor());
		until(() -> "javascript:callbackEndFadeOut()".equals(url()));
		assertEquals("javascript:callbackEndFadeOut()", url());
	}

	@Test
	public void footer() throws Exception {
		View footer = nizi.findViewById(R.id.footer);
		View home = nizi.findViewById(R.id.footer0), b1 = nizi.findViewById(R.id.footer1), b2 = nizi.findViewById(R.id.footer2);
		// The test runs on the UI thread, where runOnUiThread runs the change at once, so the
		// views can be checked right after each call.
		js.setFooterFlg(false);
		assertEquals(View.GONE, footer.getVisibility());
		js.setFooterFlg(true);
		assertEquals(View.VISIBLE, footer.getVisibility());

		// tap sends down and up, then idles the looper so the click runs; the later tap on the
		// disabled b2 leaves the URL at callbackFooter(1).
		tap(b1);
		assertEquals("javascript:callbackFooter(1)", url());
		js.setFooterImgFlg(2, false);
		assertFalse(b2.isEnabled());
		tap(b2);
		assertEquals("javascript:callbackFooter(1)", url());

		// Turning the whole footer back on does not re-enable b2, which was disabled on its own.
		js.setFooterEnableFlg(false);
		assertFalse(home.isEnabled());
		js.setFooterEnableFlg(true);
		assertTrue(home.isEnabled());
		assertFalse(b2.isEnabled());

		js.setFooterEventFlg(3, true);
		assertTrue(nizi.findViewById(R.id.footer3).isSelected());

		// heart resolves as a drawable resource; chara.png has no resource of that name and is
		// read from the downloaded file. The drawables are cleared in between so the second check
		// sees only the file's image.
		js.changeFooterImgHomeChar("heart");
		assertNotNull(((android.widget.Button) home).getCompoundDrawables()[1]);
		download("chara.png");
		((android.widget.Button) home).setCompoundDrawables(null, null, null, null);
		js.changeFooterImgHomeChar("chara.png");
		assertNotNull(((android.widget.Button) home).getCompoundDrawables()[1]);
	}

	private static void tap(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void historyBack() {
		// Two entries in the history let canGoBack succeed, and one goBack lands on the first
		// entry.
		shadowOf(Nizikano.getWebview()).pushEntryToHistory("http://app.example/a");
		shadowOf(Nizikano.getWebview()).pushEntryToHistory("http://app.example/b");
		js.historyBack();
		assertEquals(1, shadowOf(Nizikano.getWebview()).getGoBackInvocations());
		assertEquals("http://app.example/a", Nizikano.getWebview().getOriginalUrl());
	}
}
