/*
 * Drives the camera flash as a steady torch or a blinking light in response to broadcasts on
 * RECEIVE_MESSAGE. onCreate opens the camera when the device has a flash and registers myReceiver,
 * which maps PowerOn, PowerOff, Switch2Torch and Switch2Blink onto turnLightOn, turnLightOff and
 * stopMyTask. The stored "RadioBtn" preference chooses between holding FLASH_MODE_TORCH and
 * running BlinkFlashClass on its own thread, which toggles the flash every delay milliseconds.
 * State lives in static fields shared with other classes, such as mIsLightOn read by
 * FloatingService; each on or off writes the "Mode" and "Power" preferences and broadcasts PowerOn
 * or PowerOff to the UI action.
 */
package weldelia.tools.floatinglight;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;

public class LightService extends Service 
{
	/**
	 * Body of the blink thread: takes a wake lock, then calls BlinkFlashLight and sleeps,
	 * repeating until stopThread clears isRunning.
	 */
	public class BlinkFlashClass implements Runnable 
	{
		public BlinkFlashClass() 
		{
		}

		/**
		 * volatile so the loop sees the false written by stopThread from another thread.
		 */
		private volatile boolean isRunning = true;

		@Override
		public void run()
		{
			startWakeLock();

			while (isRunning) 
			{
				try 
				{
					BlinkFlashLight();
					// With delay 200 the flash is on 200 ms and off 200 ms, about 2.5 blinks per
					// second.
					Thread.sleep(delay);
				} 
				catch (InterruptedException e) 
				{
					// An interrupt from stopMyTask only ends the sleep early; the loop re-checks
					// isRunning, so the thread ends only once stopThread has run.
					System.out.println("Thread was inturrupted");
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		public void stopThread() 
		{
			isRunning = false;
			stopWakeLock();
		}
	}

	public static BlinkFlashClass myTask;
	public static Thread myBlickThread;

	/**
	 * Opened in onCreate and released in onDestroy; null when the device has no flash or after
	 * release.
	 */
	public static Camera camera = null;
	/**
	 * True from turnLightOn until turnLightOff; FloatingService reads it to choose the next
	 * command.
	 */
	public static boolean mIsLightOn = false;
	public static PowerManager.WakeLock wakeLock = null;

	// Tag of the partial wake lock held while the light is on
	public static final String WAKE_LOCK_TAG = "TORCH_WAKE_LOCK";

	/**
	 * Half-period of the blink in milliseconds, used as the sleep between toggles.
	 */
	public static int delay = 200;
	/**
	 * Whether the blink thread last turned the flash on; BlinkFlashLight branches on it.
	 */
	public static boolean blinkOn = false;

	public static final String RECEIVE_MESSAGE = "Ellery.Xu.Tools.FloatingLight.LightService";

	@Override
	public IBinder onBind(Intent intent) 
	{
		Log.i("FloatingLight", "LightService onBind!!");
		return null;
	}

	@Override
	public void onCreate()
	{
		boolean hasFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

		// The camera is opened only if none is held yet, so a second onCreate does not open it
		// again.
		if (hasFlash && (camera == null)) 
		{
			// 这里注意区分闪光灯和普通灯，用的就是Camera这个类
			camera = Camera.open();

			// 这个动作相当于起了预览，否则相机调佣不到
			try 
			{
				camera.setPreviewDisplay(null);
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
			camera.startPreview();
		}
		else if (hasFlash == false)
		{
			// Without a flash no camera is opened and the UI is told to hide its flash controls.
			Intent RTintent = new Intent("Ellery.Xu.Tools.FloatingLight.UI");
			RTintent.putExtra("FloatingLight", "HideFlashLayout");
			sendBroadcast(RTintent);
		}

		// 注册BroadcastReceiver，以接受消息 Register BroadcastReceiver to receive info
		IntentFilter myReFilter = new IntentFilter();
		myReFilter.addAction(RECEIVE_MESSAGE);
		registerReceiver(myReceiver, myReFilter);

		Log.i("FloatingLight", "LightService Create!!");
	}

	@Override
	public void onDestroy()
	{
		Log.i("FloatingLight", "LightService Destroy!!");
		unregisterReceiver(myReceiver);

		if (camera != null) 
		{
			// turnLightOff stops any blink thread and turns the flash off before the camera is
			// released; clearing the field lets a later onCreate open it again.
			turnLightOff();
			camera.release();
			camera = null;
		}
	}

	private void turnLightOn() 
	{
		mIsLightOn = true;
		SharedPreferences settings;

		// "Blink" in "RadioBtn" starts the blink thread; any other value, including a missing key,
		// uses torch mode.
		if (getSharedPreferences("FloatingLight", MODE_PRIVATE).getString("RadioBtn", "").equals("Blink")) 
		{
			// Stop previous running thread just in case
			stopMyTask();

			// Start a new one
			myTask = new BlinkFlashClass();
			myBlickThread = new Thread(myTask);
			myBlickThread.start();

			settings = getSharedPreferences("FloatingLight", MODE_PRIVATE);
			settings.edit().putString("Mode", "Blink").commit();
			settings.edit().putString("Power", "On").commit();
		} 
		else
		{
			// Without a camera torch mode changes nothing on the device, but the PowerOn broadcast
			// below is still sent.
			if (camera != null) 
			{
				startWakeLock();

				Camera.Parameters param = camera.getParameters();
				param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(param);
				camera.startPreview();

				settings = getSharedPreferences("FloatingLight", MODE_PRIVATE);
				settings.edit().putString("Mode", "Torch").commit();
				settings.edit().putString("Power", "On").commit();
			}
		}

		// Tell the UI that the light is now on
		Intent RTintent = new Intent("Ellery.Xu.Tools.FloatingLight.UI");
		RTintent.putExtra("FloatingLight", "PowerOn");
		sendBroadcast(RTintent);
	}

	private void turnLightOff() 
	{
		mIsLightOn = false;
		SharedPreferences settings;

		// The blink thread is stopped on this branch before the flash is forced off below, so the
		// thread cannot turn it back on afterwards.
		if (getSharedPreferences("FloatingLight", MODE_PRIVATE).getString("RadioBtn", "").equals("Blink")) 
		{
			stopMyTask();

			settings = getSharedPreferences("FloatingLight", MODE_PRIVATE);
			settings.edit().putString("Mode", "Blink").commit();
			settings.edit().putString("Power", "Off").commit();
		} 
		else 
		{
			settings = getSharedPreferences("FloatingLight", MODE_PRIVATE);
			settings.edit().putString("Mode", "Torch").commit();
			settings.edit().putString("Power", "Off").commit();
		}
		Intent RTintent = new Intent("Ellery.Xu.Tools.FloatingLight.UI");
		RTintent.putExtra("FloatingLight", "PowerOff");
		sendBroadcast(RTintent);

		// In both modes this forces the flash off, stops the preview and releases the wake lock.
		if (camera != null) 
		{
			stopWakeLock();

			Camera.Parameters param = camera.getParameters();
			param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(param);
			camera.stopPreview();
		}
	}

	public void startWakeLock()
	{
		// The lock is created lazily in a static field; stopWakeLock nulls it, so each start after
		// a stop gets a new lock.
		if (wakeLock == null) 
		{
			PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
		}
		wakeLock.acquire();
	}

	public void stopWakeLock() 
	{
		if (wakeLock != null)
		{
			wakeLock.release();
			wakeLock = null;
		}
	}

	public void turnOn()
	{
		if (camera != null) 
		{
			Camera.Parameters mParams = camera.getParameters();
			
			mParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			camera.setParameters(mParams);
			camera.startPreview();

			Log.i("FloatingLight", "Turn on LED");

			blinkOn = true;
		}
	}

	public void turnOff() 
	{
		if (camera != null) 
		{
			Camera.Parameters mParams = camera.getParameters();
			
			// Switches off only when the flash is in torch mode; blinkOn is cleared either way so
			// the next step turns it on.
			if(mParams.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH))
			{
				mParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(mParams);
				camera.stopPreview();

				Log.i("FloatingLight", "Turn off LED");
			}
		}
		blinkOn = false;
	}

	/**
	 * One blink step, called from the blink thread: flips the flash according to blinkOn.
	 */
	public void BlinkFlashLight() 
	{
		if (blinkOn == false) 
		{
			turnOn();
		} 
		else
		{
			turnOff();
		}
	}

	private void stopMyTask() 
	{
		if (myTask != null) 
		{
			myTask.stopThread();
			myTask = null;
		}
		if (myBlickThread != null)
		{
			// interrupt wakes the thread from its sleep so join does not wait out the full delay.
			myBlickThread.interrupt();
			// Waits for a toggle in progress, so no flash change or camera use follows the stop.
			try
			{
				myBlickThread.join();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			myBlickThread = null;
		}
	}

	private final BroadcastReceiver myReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			try
			{
				if(intent.getAction().equals(RECEIVE_MESSAGE))
				{
					String stringFromUI = intent.getStringExtra("FloatingLight");
	
					if (stringFromUI.equals("PowerOn")) 
					{
						Log.i("FloatingLight", "stringFromUI is " + stringFromUI);
						turnLightOn();
					} 
					else if (stringFromUI.equals("PowerOff")) 
					{
						Log.i("FloatingLight", "stringFromUI is " + stringFromUI);
						turnLightOff();
					} 
					else if (stringFromUI.equals("Switch2Torch")) 
					{
						// Stops the blink thread, then turnLightOn picks the mode again from
						// "RadioBtn".
						Log.i("FloatingLight", "stringFromUI is " + stringFromUI);
						stopMyTask();
						turnLightOn();
					} 
					else if (stringFromUI.equals("Switch2Blink")) 
					{
						Log.i("FloatingLight", "stringFromUI is " + stringFromUI);
						// Drops the torch wake lock and turns the torch off before turnLightOn,
						// which starts the blink thread when "RadioBtn" is "Blink".
						stopWakeLock();
		
						Camera.Parameters param = camera.getParameters();
						param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						camera.setParameters(param);
						camera.stopPreview();
						
						turnLightOn();
					} 
				}
			}
			catch(Exception e)
			{
				// Any exception while handling a command is printed and that broadcast is dropped.
				e.printStackTrace();
			}
		}
	};
}
