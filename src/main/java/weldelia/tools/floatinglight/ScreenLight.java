package weldelia.tools.floatinglight;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

/**
 * Full-screen solid-colour light with the window brightness set to full. The system brightness and
 * mode are saved on create and put back on destroy.
 */
public class ScreenLight extends Activity {
	public static final String SCREEN_MESSAGE = "Ellery.Xu.Tools.FloatingLight.ScreenLight";
	private float curBrightnessValue = 0;
    private int screenMode=0;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        
        // Receive message
        IntentFilter filter = new IntentFilter();
        filter.addAction(ScreenLight.SCREEN_MESSAGE);
        registerReceiver(screen_reciever, filter);
        
        Bundle myBundle = this.getIntent().getExtras();
		// A "ScreenColor" extra is required; a missing extra or bundle throws. Any value outside
		// the four colours leaves the default background.
		if (myBundle.getString("ScreenColor").toUpperCase().equals("WHITE")) {
			getWindow().getDecorView().setBackgroundColor(Color.WHITE);
        } else if (myBundle.getString("ScreenColor").toUpperCase().equals("RED")) {
        	getWindow().getDecorView().setBackgroundColor(Color.RED);
        } else if (myBundle.getString("ScreenColor").toUpperCase().equals("GREEN")) {
        	getWindow().getDecorView().setBackgroundColor(Color.GREEN);
        } else if (myBundle.getString("ScreenColor").toUpperCase().equals("BLUE")) {
        	getWindow().getDecorView().setBackgroundColor(Color.BLUE);
        }
		
		// Backlight Maxed
		screenMode = getScreenMode();
        // Automatic brightness is turned off while this screen shows, and the
        // earlier mode is saved first so it can be restored.
        setScreenMode(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        try {
			curBrightnessValue = android.provider.Settings.System.getInt(
			getContentResolver(),android.provider.Settings.System.SCREEN_BRIGHTNESS);
		    } catch (Settings.SettingNotFoundException e) {
		      e.printStackTrace();
		    }
        // 255 maps to 1.0f, the window's full brightness. This sets only this window, not the
        // system setting.
        setScreenBrightness(255);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Writes back the value read in onCreate. If that read failed, curBrightnessValue stays 0
		// and 0 is written. Like setScreenMode, a write refused for lack of permission is only
		// logged, so the mode is still restored and the receiver unregistered.
		try {
			android.provider.Settings.System.putInt(getContentResolver(),
				    android.provider.Settings.System.SCREEN_BRIGHTNESS, (int) curBrightnessValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setScreenMode(screenMode); // restore the previous brightness mode
		unregisterReceiver(screen_reciever);
	}
	
	private final BroadcastReceiver screen_reciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ScreenLight.SCREEN_MESSAGE)) {
				finish();
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Preferences override the extra here, so the colour last saved in MainActivity wins on
		// every resume. An empty value leaves the colour unchanged.
		SharedPreferences settings = getSharedPreferences(MainActivity.myTAG, MODE_PRIVATE);
		if (settings.getString("ScreenColor", "").equals("WHITE")) {
			getWindow().getDecorView().setBackgroundColor(Color.WHITE);
        } else if (settings.getString("ScreenColor", "").equals("RED")) {
        	getWindow().getDecorView().setBackgroundColor(Color.RED);
        } else if (settings.getString("ScreenColor", "").equals("GREEN")) {
        	getWindow().getDecorView().setBackgroundColor(Color.GREEN);
        } else if (settings.getString("ScreenColor", "").equals("BLUE")) {
        	getWindow().getDecorView().setBackgroundColor(Color.BLUE);
        }
	}
	
	/*
     * Gets the current brightness mode of the screen.
     *  SCREEN_BRIGHTNESS_MODE_AUTOMATIC=1,SCREEN_BRIGHTNESS_MODE_MANUAL=0
     */
    private int getScreenMode()
    {
      // Any read failure returns manual mode, so onDestroy then restores manual mode.
      int screenMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
      try
      {
        screenMode = Settings.System.getInt(getContentResolver(),
            Settings.System.SCREEN_BRIGHTNESS_MODE);
      }
      catch (Exception e)
      {

      }
      return screenMode; 
    }
    /*
     * Sets the brightness mode of the screen.
     *  SCREEN_BRIGHTNESS_MODE_AUTOMATIC=1,SCREEN_BRIGHTNESS_MODE_MANUAL=0
     */
    private void setScreenMode(int mode)
    {
      try
      {
        // Writing system settings can throw if permission is missing; the failure is only logged.
        Settings.System.putInt(getContentResolver(),
            Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    /*
     * Sets the brightness of the screen.
     */
    private void setScreenBrightness(int brightness){
      Window window = getWindow();
      WindowManager.LayoutParams layoutParams = window
          .getAttributes();
      // Scales 0–255 to 0.0–1.0; for example 128 gives about 0.50.
      layoutParams.screenBrightness = brightness / 255.0F;
      window.setAttributes(layoutParams);
    }
}
