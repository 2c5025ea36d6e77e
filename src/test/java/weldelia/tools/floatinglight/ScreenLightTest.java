/*
 * Checks the full-screen colour activity: it is expected to open from a colour icon at full window
 * brightness, change colour when another icon is picked, ignore an unknown colour name, and on
 * close restore the system brightness settings and unregister its receiver even when writing
 * settings throws.
 */
package weldelia.tools.floatinglight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ScreenLightTest {
	private final ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();

	@After
	public void tearDown() throws Exception {
		Start.stop();
	}

	private static int color(ScreenLight screen) {
		Drawable background = screen.getWindow().getDecorView().getBackground();
		// Returns 0 when the background is not a plain colour; each of Color.WHITE, RED, GREEN and
		// BLUE has alpha 0xFF, so 0 never matches them.
		return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
	}

	@Test
	public void colourIconOpensFullBrightnessScreenAndPutsSettingsBack() throws Exception {
		Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 100);
		// Brightness 100 with mode 1, automatic, so the test can see the screen switch to manual
		// mode 0 and later put both back.
		Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
		MainActivity main = Start.launch(Start.launcher(true)).get();
		MainActivityTest.click(main.findViewById(R.id.imageViewScreenRed));
		ActivityController<ScreenLight> controller = Robolectric.buildActivity(ScreenLight.class, shadowOf(main).getNextStartedActivity()).setup();
		ScreenLight screen = controller.get();

		assertEquals(Color.RED, color(screen));
		// A window brightness of 1f is full brightness for this window only.
		assertEquals(1f, screen.getWindow().getAttributes().screenBrightness, 0f);
		assertEquals(0, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE));

		MainActivityTest.click(main.findViewById(R.id.imageViewScreenBlue));
		// The second pick goes to the screen already open; the pause and resume give it a
		// lifecycle pass before the colour is read.
		controller.pause().resume();
		assertEquals(Color.BLUE, color(screen));

		// Closing must restore the saved brightness of 100 and automatic mode 1.
		controller.pause().stop().destroy();
		assertEquals(100, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(1, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE));
	}

	@Test
	public void unknownColourLeavesTheBackground() {
		// An unknown colour name must leave the background as none of the four colours.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenLight.class).putExtra("ScreenColor", "PURPLE");
		ScreenLight screen = Robolectric.buildActivity(ScreenLight.class, intent).setup().get();

		for (int color : new int[] { Color.WHITE, Color.RED, Color.GREEN, Color.BLUE }) {
			assertNotEquals(color, color(screen));
		}
	}

	/** The host refusing system settings writes to an app without WRITE_SETTINGS. */
	@Implements(Settings.System.class)
	public static class NoWriteSettings extends ShadowSettings.ShadowSystem {
		@Implementation
		protected static boolean putStringForUser(ContentResolver resolver, String name, String value, int userHandle) {
			throw new SecurityException("WRITE_SETTINGS not granted");
		}
	}

	@Test
	@Config(shadows = NoWriteSettings.class)
	public void closingWithoutWriteSettingsStillUnregisters() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenLight.class).putExtra("ScreenColor", "WHITE");
		// setup, then pause, stop and destroy, run the whole lifecycle; reaching the assert means
		// closing did not let the SecurityException escape.
		Robolectric.buildActivity(ScreenLight.class, intent).setup().pause().stop().destroy();

		// No receiver may remain registered for SCREEN_MESSAGE after destroy.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(ScreenLight.SCREEN_MESSAGE)).isEmpty());
	}
}
