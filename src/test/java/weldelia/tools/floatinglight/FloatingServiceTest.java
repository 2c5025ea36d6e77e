/*
 * Exercises the floating overlay: tests turn it on from the main screen or start its service
 * alone, then send clicks, long clicks or raw touch events and check the overlay window, its icon,
 * the torch and the power button. Each action is followed by Start.host(), which idles the main
 * looper and creates or destroys the services the action started or stopped, so asserts see the
 * settled state.
 */
package weldelia.tools.floatinglight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static weldelia.tools.floatinglight.MainActivityTest.background;
import static weldelia.tools.floatinglight.MainActivityTest.click;
import static weldelia.tools.floatinglight.MainActivityTest.flash;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		// Start keeps its services in a static map and host() skips a name already in it, so a
		// service left there would not be recreated by the next test.
		Start.stop();
	}

	static List<View> overlays() {
		// Views added to the shadow window manager and not yet removed; MainActivityTest uses it
		// too.
		return ((ShadowWindowManagerImpl) shadowOf((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	private static String icon() {
		// Entry name of the resource the overlay's drawable was created from, such as
		// "switch_off".
		return FloatingService.chatHead.getResources().getResourceEntryName(shadowOf(FloatingService.chatHead.getDrawable()).getCreatedFromResId());
	}

	private static void touch(int action, float x, float y) throws Exception {
		// Down time, event time and meta state are all 0; host() then settles whatever the gesture
		// started.
		FloatingService.chatHead.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		Start.host();
	}

	private MainActivity floatingOn() throws Exception {
		MainActivity main = Start.launch(Start.launcher(true)).get();
		click(main.findViewById(R.id.myToggleButton));
		return main;
	}

	@Test
	public void toggleAddsAndRemovesTheOverlay() throws Exception {
		MainActivity main = floatingOn();

		ImageView overlay = FloatingService.chatHead;
		assertTrue(overlays().contains(overlay));
		assertEquals("switch_off", icon());
		DisplayMetrics metrics = app.getResources().getDisplayMetrics();
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
		// Expects the overlay centred: a 480-pixel screen and a 64-pixel icon give x = (480 - 64)
		// / 2 = 208, with integer division dropping any half pixel.
		assertEquals((metrics.widthPixels - overlay.getDrawable().getIntrinsicWidth()) / 2, params.x);
		assertEquals((metrics.heightPixels - overlay.getDrawable().getIntrinsicHeight()) / 2, params.y);

		click(main.findViewById(R.id.myToggleButton));
		assertFalse(overlays().contains(overlay));
	}

	@Test
	public void floatingButtonAloneStartsLightServiceAndShowsSavedPower() throws Exception {
		// commit writes synchronously, so the saved "On" is in place before the floating service
		// is started with no main screen.
		app.getSharedPreferences("FloatingLight", 0).edit().putString("Power", "On").commit();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		app.startService(new Intent(app, FloatingService.class));
		Start.host();

		assertNotNull(LightService.camera);
		assertEquals("switch_on", icon());
	}

	@Test
	public void overlayTapAndPowerToggleStayInStep() throws Exception {
		MainActivity main = floatingOn();
		View power = main.findViewById(R.id.myTogglePower);

		click(FloatingService.chatHead);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flash());
		assertEquals("power_on", background(power));
		assertEquals("switch_on", icon());

		click(FloatingService.chatHead);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash());
		assertEquals("power_off", background(power));
		assertEquals("switch_off", icon());

		// The reverse direction: the power button must update the overlay icon.
		click(power);
		assertEquals("switch_on", icon());
	}

	@Test
	public void dragMovesTheOverlayWithoutTogglingAndLongPressOpensMain() throws Exception {
		floatingOn();
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) FloatingService.chatHead.getLayoutParams();
		int x = params.x, y = params.y;

		// From (10,10) through (30,25) to (50,40): the expected shift is 40 across and 30 down,
		// read from the same LayoutParams object the overlay holds.
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		touch(MotionEvent.ACTION_MOVE, 30, 25);
		touch(MotionEvent.ACTION_MOVE, 50, 40);
		touch(MotionEvent.ACTION_UP, 50, 40);
		assertEquals(x + 40, params.x);
		assertEquals(y + 30, params.y);
		assertFalse(LightService.mIsLightOn);

		// The first tap after the drag is expected to leave the light off; only the second lights
		// it.
		click(FloatingService.chatHead);
		assertFalse(LightService.mIsLightOn);
		click(FloatingService.chatHead);
		assertTrue(LightService.mIsLightOn);

		FloatingService.chatHead.performLongClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void dragAlongOneAxisIsATap() throws Exception {
		floatingOn();

		touch(MotionEvent.ACTION_DOWN, 10, 10);
		// x moves by 40 but y stays at 10, and such a one-axis gesture is expected to count as a
		// tap.
		touch(MotionEvent.ACTION_MOVE, 30, 10);
		touch(MotionEvent.ACTION_MOVE, 50, 10);
		touch(MotionEvent.ACTION_UP, 50, 10);
		assertTrue(LightService.mIsLightOn);
	}
}
