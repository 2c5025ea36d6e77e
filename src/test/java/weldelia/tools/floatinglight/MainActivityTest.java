/*
 * Drives the main screen end to end: each test launches MainActivity through Start, taps its power
 * button, mode radios, floating toggle or colour icons, and checks the torch mode on
 * LightService's camera, the saved preferences, button backgrounds, broadcasts and which services
 * outlive the screen. The click, flash and background helpers are shared with the other test
 * classes. Blink tests run against the real blink thread, so they wait on it with timeouts instead
 * of stepping a looper.
 */
package weldelia.tools.floatinglight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.view.View;
import android.widget.RadioButton;

import com.google.android.gms.ads.AdView;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The preference file the app reads and writes; mode 0 is MODE_PRIVATE.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("FloatingLight", 0);

	@After
	public void tearDown() throws Exception {
		Start.stop();
	}

	static void click(View view) throws Exception {
		view.performClick();
		// Without host() a service started by the click would only be queued, and asserts on
		// LightService.camera or the icon would still see the old state.
		Start.host();
	}

	static String flash() {
		// Throws NullPointerException if LightService has no camera, so it only works after a
		// launch on a device with a flash.
		return LightService.camera.getParameters().getFlashMode();
	}

	static String background(View view) {
		return view.getResources().getResourceEntryName(shadowOf(view.getBackground()).getCreatedFromResId());
	}

	private boolean sentSwitch() {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// String.valueOf turns a missing extra into "null", which fails startsWith instead of
			// throwing; any broadcast whose extra begins with "Switch2" counts.
			if (String.valueOf(intent.getStringExtra("FloatingLight")).startsWith("Switch2")) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void startShowsControlsAndStartsLightService() throws Exception {
		MainActivity main = Start.launch(Start.launcher(true)).get();

		assertNotNull(LightService.camera);
		assertEquals(View.VISIBLE, main.findViewById(R.id.myLinearLayout1).getVisibility());
		assertEquals("power_off", background(main.findViewById(R.id.myTogglePower)));
		assertTrue(((RadioButton) main.findViewById(R.id.radio0)).isChecked());
	}

	@Test
	public void startRestoresSavedPowerAndMode() throws Exception {
		prefs.edit().putString("Power", "On").putString("Mode", "Blink").commit();
		MainActivity main = Start.launch(Start.launcher(true)).get();

		assertEquals("power_on", background(main.findViewById(R.id.myTogglePower)));
		assertTrue(((RadioButton) main.findViewById(R.id.radio1)).isChecked());
		// Restoring Mode "Blink" checks radio1, and the pick is expected to be saved under
		// "RadioBtn" as well.
		assertEquals("Blink", prefs.getString("RadioBtn", null));
	}

	@Test
	public void powerToggleLightsAndDarkensTheTorch() throws Exception {
		MainActivity main = Start.launch(Start.launcher(true)).get();
		View power = main.findViewById(R.id.myTogglePower);

		click(power);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flash());
		assertTrue(LightService.wakeLock.isHeld());
		assertEquals("Torch", prefs.getString("Mode", null));
		assertEquals("On", prefs.getString("Power", null));
		assertEquals("power_on", background(power));

		click(power);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash());
		assertEquals("Off", prefs.getString("Power", null));
		assertEquals("power_off", background(power));
	}

	@Test
	public void blinkFlipsTheFlashUntilPowerOff() throws Exception {
		MainActivity main = Start.launch(Start.launcher(true)).get();
		click(main.findViewById(R.id.radio1));
		click(main.findViewById(R.id.myTogglePower));

		Thread blink = LightService.myBlickThread;
		Set<String> seen = new HashSet<>();
		Set<String> both = Set.of(Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_OFF);
		// Polls every 20 ms, with Thread.sleep as the loop's update step, until both TORCH and OFF
		// have been seen or 2 s pass; the blink thread runs on its own, so a single read cannot
		// show that it flips.
		for (long end = System.currentTimeMillis() + 2000; !seen.containsAll(both) && System.currentTimeMillis() < end; Thread.sleep(20)) {
			seen.add(flash());
		}
		assertTrue(seen.containsAll(both));

		click(main.findViewById(R.id.myTogglePower));
		blink.join(1000);
		assertFalse(blink.isAlive());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash());
	}

	@Test
	public void powerOffMidToggleWaitsForTheBlinkThread() throws Exception {
		MainActivity main = Start.launch(Start.launcher(true)).get();
		click(main.findViewById(R.id.radio1));
		Thread test = Thread.currentThread();
		CountDownLatch toggling = new CountDownLatch(1);
		// Holds the blink thread inside its first turnOn for 300 ms, as a slow camera would.
		ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
			@Override
			public void println(String line) {
				// Only log lines from another thread count, and only until the latch opens, so
				// just the first "Turn on LED" is stalled and the test thread's own logging passes
				// through.
				if (Thread.currentThread() != test && line.contains("Turn on LED") && toggling.getCount() > 0) {
					toggling.countDown();
					for (long end = System.nanoTime() + 300_000_000L; System.nanoTime() < end;) {
					}
				}
			}
		};
		click(main.findViewById(R.id.myTogglePower));
		// Fails if the blink thread has not reached its first turnOn within 1 s.
		assertTrue(toggling.await(1, TimeUnit.SECONDS));
		Thread blink = LightService.myBlickThread;

		click(main.findViewById(R.id.myTogglePower));
		// Reset before the asserts so that a failing assert does not leave the interceptor in
		// place for later tests.
		ShadowLog.stream = null;
		// No join here: the test expects the thread to be dead as soon as the power click returns,
		// so power-off itself has to wait for it.
		assertFalse(blink.isAlive());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash());
	}

	@Test
	public void modeSwitchWhileLit() throws Exception {
		MainActivity main = Start.launch(Start.launcher(true)).get();
		click(main.findViewById(R.id.myTogglePower));

		click(main.findViewById(R.id.radio1));
		Thread blink = LightService.myBlickThread;
		assertNotNull(blink);
		assertEquals("Blink", prefs.getString("Mode", null));

		// Back to torch: the blink thread must end and leave the torch lit rather than off.
		click(main.findViewById(R.id.radio0));
		blink.join(1000);
		assertFalse(blink.isAlive());
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flash());
		assertEquals("Torch", prefs.getString("Mode", null));
	}

	@Test
	public void modePickSendsNothingWhenOffOrAlreadyInUse() throws Exception {
		MainActivity main = Start.launch(Start.launcher(true)).get();
		// With the light off, picking blink must not broadcast a switch.
		click(main.findViewById(R.id.radio1));
		assertFalse(sentSwitch());

		click(main.findViewById(R.id.radio0));
		click(main.findViewById(R.id.myTogglePower));
		// A second main screen restores the radio from "Mode", which picks the torch already lit.
		Start.launch(Start.launcher(true));
		// The broadcast list is not cleared between the two checks, so this one also covers the
		// radio0 pick and the power click.
		assertFalse(sentSwitch());
	}

	@Test
	public void noFlashHidesTheFlashControls() throws Exception {
		MainActivity main = Start.launch(Start.launcher(false)).get();

		assertNull(LightService.camera);
		assertEquals(View.GONE, main.findViewById(R.id.myLinearLayout1).getVisibility());
	}

	@Test
	public void launchExtraStartsTheFloatingButton() throws Exception {
		// The extra "LAUNCH" = "YES" is expected to start the floating service, which adds the
		// overlay.
		Start.launch(Start.launcher(true).putExtra("LAUNCH", "YES"));

		assertTrue(FloatingServiceTest.overlays().contains(FloatingService.chatHead));
	}

	@Test
	public void leavingStopsTheLightAndClosesTheScreenLight() throws Exception {
		ActivityController<MainActivity> controller = Start.launch(Start.launcher(true));
		MainActivity main = controller.get();
		click(main.findViewById(R.id.myTogglePower));
		click(main.findViewById(R.id.imageViewScreenWhite));
		// The shadow only records the started intent, so ScreenLight is built from that intent by
		// hand.
		ScreenLight screen = Robolectric.buildActivity(ScreenLight.class, shadowOf(main).getNextStartedActivity()).setup().get();

		main.onBackPressed();
		assertTrue(main.isFinishing());
		controller.pause().stop().destroy();
		// host() after destroy processes the stopService calls made while leaving; the asserts
		// then expect the light released and the screen light finishing.
		Start.host();
		assertNull(LightService.camera);
		assertFalse(LightService.mIsLightOn);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void leavingKeepsTheLightForTheFloatingButton() throws Exception {
		ActivityController<MainActivity> controller = Start.launch(Start.launcher(true));
		click(controller.get().findViewById(R.id.myToggleButton));

		// With the floating button on, destroying the main screen must keep LightService and its
		// camera.
		controller.pause().stop().destroy();
		Start.host();
		assertNotNull(LightService.camera);
	}

	@Test
	public void reopenedWhileLitTheFirstTapTurnsTheLightOff() throws Exception {
		ActivityController<MainActivity> controller = Start.launch(Start.launcher(true));
		click(controller.get().findViewById(R.id.myToggleButton));
		click(controller.get().findViewById(R.id.myTogglePower));
		controller.pause().stop().destroy();
		Start.host();

		// A new main screen opens while the torch is still lit, and its first power tap is
		// expected to turn the light off, not on.
		View power = Start.launch(Start.launcher(true)).get().findViewById(R.id.myTogglePower);
		click(power);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash());
		assertEquals("power_off", background(power));
	}

	@Test
	public void bannerShowsOnlyOnceAnAdLoads() throws Exception {
		AdView banner = Start.launch(Start.launcher(true)).get().findViewById(R.id.adView);
		assertEquals(View.INVISIBLE, banner.getVisibility());

		// AdView.loadAd here only reports no fill, so the loaded callback is invoked by hand.
		banner.getAdListener().onAdLoaded();
		assertEquals(View.VISIBLE, banner.getVisibility());
	}
}
