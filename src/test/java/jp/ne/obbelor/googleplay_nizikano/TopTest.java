/*
 * Robolectric test that runs the Top activity through its splash: it waits for the logo voice,
 * pauses and resumes mid-playback, then expects the caution view in place of the logo and Top to
 * finish after starting Title.
 */
package jp.ne.obbelor.googleplay_nizikano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class TopTest extends PhoneTest {
	@Test
	public void splashHandsOverToTitle() throws Exception {
		ActivityController<Top> controller = Robolectric.buildActivity(Top.class).setup();
		Top top = controller.get();
		// the user leaves while the logo voice plays, and comes back
		until(() -> ReflectionHelpers.getField(top, "_mp") != null && ((MediaPlayer) ReflectionHelpers.getField(top, "_mp")).isPlaying());
		controller.pause().resume();
		until(() -> top.findViewById(R.id.caution).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, top.findViewById(R.id.amblogo).getVisibility());
		until(top::isFinishing);
		// Read only after Top is finishing, so the Title start can be checked.
		Intent next = shadowOf(top).getNextStartedActivity();
		assertEquals(Title.class.getName(), next.getComponent().getClassName());
		assertTrue(top.isFinishing());
	}
}
