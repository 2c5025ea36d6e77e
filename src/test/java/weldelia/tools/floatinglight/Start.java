package weldelia.tools.floatinglight;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start: MainActivity from the launcher intent, under Robolectric as the Android host, on a
 * device with a camera flash; it prints what the main screen shows. Robolectric neither creates a
 * service on startService nor destroys it on stopService, nor lists it among the running services:
 * host() does that part of the host, for the start and the tests alike. Run it with
 * `mvn -B -q test -Dtest=Start`; a plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * Keyed by class name, so each service has at most one running instance, as on a device.
	 */
	private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();

	@Test
	public void start() throws Exception {
		MainActivity main = launch(launcher(true)).get();
		print(main.findViewById(android.R.id.content), "");
		System.out.println("Running services: " + services.keySet());
		stop();
	}

	/** The launcher's intent for the app, on a device with or without a camera flash. */
	public static Intent launcher(boolean hasFlash) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, hasFlash);
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	public static ActivityController<MainActivity> launch(Intent intent) throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// Services started while the activity was created exist before the caller looks.
		host();
		return main;
	}

	/**
	 * Creates each started service that is not running yet, destroys each stopped one, and lists
	 * them as running, delivering the broadcasts in between, until nothing is left to do.
	 */
	public static void host() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadowApp = shadowOf(app);
		// The looper is idled before each check, so a startService or stopService posted by the
		// last create or destroy is seen too; the loop ends only when neither is left.
		for (shadowMainLooper().idle(); ; shadowMainLooper().idle()) {
			Intent intent = shadowApp.getNextStartedService();
			if (intent != null) {
				String name = intent.getComponent().getClassName();
				// A second start of a running service is ignored, and onStartCommand is never
				// called.
				if (!services.containsKey(name)) {
					services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent));
					services.get(name).create();
				}
			} else if ((intent = shadowApp.getNextStoppedService()) != null) {
				ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
				// Stopping a service that was never created is ignored.
				if (service != null) {
					service.destroy();
				}
			} else {
				return;
			}
			// The running list is rebuilt after every change so code that asks the activity
			// manager sees the current set.
			List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
			for (String name : services.keySet()) {
				ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
				info.service = new ComponentName(app, name);
				running.add(info);
			}
			shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(running);
		}
	}

	/** Destroys the services still running, so that the next test starts clean. */
	public static void stop() throws Exception {
		for (String name : new ArrayList<>(services.keySet())) {
			RuntimeEnvironment.getApplication().stopService(new Intent().setClassName(RuntimeEnvironment.getApplication(), name));
		}
		// host() does the destroying; stopService only records the request.
		host();
	}

	private static void print(View view, String indent) {
		String line = indent + view.getClass().getSimpleName();
		// Skips views without an id (NO_ID is -1).
		if (view.getId() > 0) {
			line += " " + view.getResources().getResourceEntryName(view.getId());
		}
		if (view instanceof TextView) {
			line += " \"" + ((TextView) view).getText() + "\"";
		}
		if (view instanceof Checkable) {
			line += ((Checkable) view).isChecked() ? " [x]" : " [ ]";
		}
		Drawable drawable = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
		if (drawable instanceof ColorDrawable) {
			// The mask drops the alpha: 0xFFFF0000 prints as #FF0000.
			line += String.format(" #%06X", ((ColorDrawable) drawable).getColor() & 0xFFFFFF);
		}
		// Only backgrounds inflated from a resource have a name to print.
		if (view.getBackground() != null && shadowOf(view.getBackground()).getCreatedFromResId() != 0) {
			line += " background " + view.getResources().getResourceEntryName(shadowOf(view.getBackground()).getCreatedFromResId());
		}
		if (view.getVisibility() != View.VISIBLE) {
			line += view.getVisibility() == View.GONE ? " (gone)" : " (invisible)";
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
