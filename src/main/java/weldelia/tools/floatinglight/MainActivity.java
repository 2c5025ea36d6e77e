/*
 * Main screen of a flashlight tool that turns user input into service commands and stored
 * settings. Its toggles start or stop FloatingService and broadcast "PowerOn"/"PowerOff" to
 * LightService, and also to FloatingService while it runs. The mode radio group writes preferences
 * and sends "Switch2Torch"/"Switch2Blink" while LightService reports the light on, and the colour
 * icons save "ScreenColor" and open ScreenLight. These paths share the preferences file named by
 * myTAG, under the keys "Power", "Mode", "RadioBtn" and "ScreenColor". Services reply through
 * myUIReceiver on UI_RECEIVE_MESSAGE; onDestroy unregisters it, stops LightService unless
 * FloatingService still runs, and tells any open ScreenLight to finish.
 */
package weldelia.tools.floatinglight;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends Activity {
	public static final String myTAG = "FloatingLight";
	/**
	 * Action this activity listens on. Each reply travels as a string extra under the key myTAG,
	 * the same key used for outgoing commands.
	 */
	public static final String UI_RECEIVE_MESSAGE = "Ellery.Xu.Tools.FloatingLight.UI";
	public RadioButton radBtnTorch, radBtnBlink;
	private ToggleButton myFloatingBtn, myPowerBtn;
	
	/**
	 * Shared by the four colour icons and told apart by view id. The chosen colour goes into the
	 * launch extras, which ScreenLight reads in onCreate, and into the "ScreenColor" preference,
	 * which ScreenLight reads again in onResume. commit() writes synchronously, so the preference
	 * is stored before the activity is started.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle myBundle = new Bundle();
            SharedPreferences settings = getSharedPreferences(MainActivity.myTAG, MODE_PRIVATE);
            
            if(v.getId() == R.id.imageViewScreenWhite) {
               myBundle.putString("ScreenColor", "WHITE");
               settings.edit().putString("ScreenColor", "WHITE").commit();
            } else if(v.getId() == R.id.imageViewScreenRed) {
               myBundle.putString("ScreenColor", "RED");
               settings.edit().putString("ScreenColor", "RED").commit();
            } else if(v.getId() == R.id.imageViewScreenGreen) {
               myBundle.putString("ScreenColor", "GREEN");
               settings.edit().putString("ScreenColor", "GREEN").commit();
            } else if(v.getId() == R.id.imageViewScreenBlue) {
                myBundle.putString("ScreenColor", "BLUE");
                settings.edit().putString("ScreenColor", "BLUE").commit();
            }
            
            Intent mainIntent = new Intent(MainActivity.this, ScreenLight.class);
            mainIntent.putExtras(myBundle);
            MainActivity.this.startActivity(mainIntent);
         }
     };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Initialize Mobile Ad
		adView = (AdView) findViewById(R.id.adView);
        // The banner is set INVISIBLE right after loadAd and this callback shows it once an ad
        // arrives, so no empty ad frame shows while loading or after a failed load.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {  
            	adView.setVisibility(View.VISIBLE);
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setVisibility(View.INVISIBLE);
        
        // Initialize Interstitial Ad
        interstitial = new InterstitialAd(this);
        // Insert the Ad Unit ID
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Set Ad Listener to use the callbacks below
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                String message = String.format("onAdFailedToLoad (%s)", getErrorReason(errorCode));
            }
        });
        // Load ads into Interstitial Ads
        interstitial.loadAd(new AdRequest.Builder().build());
        
		// Initialize parameters
		myFloatingBtn = (ToggleButton) findViewById(R.id.myToggleButton);
		// Attached before the setChecked call below. If FloatingService is already running, that
		// call fires this listener and calls startService on the running service again. If the
		// service is not running and the toggle is unchecked, setChecked(false) changes nothing
		// and no callback fires.
		myFloatingBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
		    {
		        if(isChecked)
		        	startService(new Intent(MainActivity.this, FloatingService.class));
		        else
		        	stopService(new Intent(MainActivity.this, FloatingService.class));
		    }
		});
		myFloatingBtn.setChecked(isFloatingServiceRunning());
		
		myPowerBtn = (ToggleButton) findViewById(R.id.myTogglePower);
		// Checked from saved "Power" before the listener is attached, so nothing is sent.
		myPowerBtn.setChecked(getSharedPreferences(myTAG, MODE_PRIVATE).getString("Power", "").equals("On"));
		// LightService gets each command unconditionally; FloatingService gets it only while
		// isFloatingServiceRunning() reports it running. This listener swaps the background
		// drawable but does not itself store the new state under "Power".
		myPowerBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
		    {
		    	Intent RTintent;
		    	
		        if(isChecked) {
		        	myPowerBtn.setBackgroundResource(R.drawable.power_on);
		        	// Send message using broadcast
	     			RTintent = new Intent("Ellery.Xu.Tools.FloatingLight.LightService");
	     			RTintent.putExtra(MainActivity.myTAG, "PowerOn");
	     			sendBroadcast(RTintent);
	     			Log.i(MainActivity.myTAG, "Ellery.Xu.Tools.FloatingLight.LightService : FloatingLight --> PowerOn");
		        	
	     			if (isFloatingServiceRunning()) {		
	     				// Send message using broadcast
		     			RTintent = new Intent("Ellery.Xu.Tools.FloatingLight.FloatingService");
		     			RTintent.putExtra(MainActivity.myTAG, "PowerOn");
		     			sendBroadcast(RTintent);
		     			Log.i(MainActivity.myTAG, "Ellery.Xu.Tools.FloatingLight.FloatingService : FloatingLight --> PowerOn");        		
	     			}
		        } else {
		        	myPowerBtn.setBackgroundResource(R.drawable.power_off);
		        	// Send message using broadcast
	     			RTintent = new Intent("Ellery.Xu.Tools.FloatingLight.LightService");
	     			RTintent.putExtra(MainActivity.myTAG, "PowerOff");
	     			sendBroadcast(RTintent);
	     			Log.i(MainActivity.myTAG, "Ellery.Xu.Tools.FloatingLight.LightService : FloatingLight --> PowerOff");
		        	
	     			if (isFloatingServiceRunning()) {
	     				// Send message using broadcast
		     			RTintent = new Intent("Ellery.Xu.Tools.FloatingLight.FloatingService");
		     			RTintent.putExtra(MainActivity.myTAG, "PowerOff");
		     			sendBroadcast(RTintent);
		     			Log.i(MainActivity.myTAG, "Ellery.Xu.Tools.FloatingLight.FloatingService : FloatingLight --> PowerOff");
	     			}
		        }
		    }
		});
		
		// Receive messages for the UI
		IntentFilter filter = new IntentFilter();
		// Registered once per onCreate and unregistered in onDestroy. The pair must stay balanced,
		// because unregistering a receiver that was never registered throws
		// IllegalArgumentException.
		filter.addAction(UI_RECEIVE_MESSAGE);
		registerReceiver(myUIReceiver, filter);
		
		// Held per instance, so a destroyed MainActivity's views are not kept alive.
		radBtnTorch = (RadioButton) findViewById(R.id.radio0);
    	radBtnBlink = (RadioButton) findViewById(R.id.radio1);
    	RadioGroup rG = (RadioGroup) findViewById(R.id.radioGroup1);
        // Attached before the preferences are restored below, so the restoring setChecked call
        // runs this listener too. Example: saved "Mode" is "Blink", so radBtnBlink is checked and
        // "RadioBtn" becomes "Blink". If the light is on, the check compares "Mode" with "Torch",
        // finds no match and sends nothing.
        rG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
              if (checkedId == radBtnTorch.getId()) {
            	  SharedPreferences settings = getSharedPreferences(myTAG, MODE_PRIVATE);
            	  settings.edit().putString("RadioBtn", "Torch").commit();
            	  Log.i(myTAG, "Set SharedPreferences: RadioBtn --> Torch");
              } else {
            	  SharedPreferences settings = getSharedPreferences(myTAG, MODE_PRIVATE);
            	  settings.edit().putString("RadioBtn", "Blink").commit();
            	  Log.i(myTAG, "Set SharedPreferences: RadioBtn --> Blink");
              }
              
              Intent RTintent;
              // Commands go out only while the static LightService.mIsLightOn is true. With the
              // light off, only the "RadioBtn" preference changes.
              if (LightService.mIsLightOn) {	// When Light is ON
            	  // Torch mode
            	  if (radBtnTorch.getId() == checkedId) {
            		  SharedPreferences settings = getSharedPreferences(MainActivity.myTAG, MODE_PRIVATE);		  
					  // Switch2Torch is sent only when the saved "Mode" is "Blink", so choosing
					  // the mode already in effect sends nothing. An empty or missing "Mode"
					  // matches neither branch's test, so no switch is sent for it.
					  if (settings.getString("Mode", "").equals("Blink")) {
						  // Send message using broadcast
		            	  RTintent = new Intent("Ellery.Xu.Tools.FloatingLight.LightService");
		       			  RTintent.putExtra(MainActivity.myTAG, "Switch2Torch");
		       			  sendBroadcast(RTintent);
		       			  Log.i(MainActivity.myTAG, "Ellery.Xu.Tools.FloatingLight.LightService : FloatingLight --> Switch2Torch");
					  }
				  }
            	  // Blink mode
            	  else if (radBtnBlink.getId() == checkedId) {
            		  SharedPreferences settings = getSharedPreferences(MainActivity.myTAG, MODE_PRIVATE);		  
					  // Mirror of the torch case: Switch2Blink goes out only when the saved "Mode"
					  // is "Torch".
					  if (settings.getString("Mode", "").equals("Torch")) {
						  // Send message using broadcast
				          RTintent = new Intent("Ellery.Xu.Tools.FloatingLight.LightService");
				          RTintent.putExtra(MainActivity.myTAG, "Switch2Blink");
				          sendBroadcast(RTintent);
				          Log.i(MainActivity.myTAG, "Ellery.Xu.Tools.FloatingLight.LightService : FloatingLight --> Switch2Blink");
					  }
				  }
              }
            }
        });
        
        // Restore preferences
        SharedPreferences settings = getSharedPreferences(myTAG, MODE_PRIVATE);
        // The toggle's checked state was set from "Power" above; here its background follows. An
        // empty or missing value counts as off.
        if (settings.getString("Power", "").equals("On")) {
      	  myPowerBtn.setBackgroundResource(R.drawable.power_on);
        } else {
      	  myPowerBtn.setBackgroundResource(R.drawable.power_off);
        }
        
        // A missing or unrecognised "Mode" falls back to torch, so after start-up exactly one of
        // the two radio buttons is checked.
        if (settings.getString("Mode", "").equals("Blink")) {
      	  radBtnBlink.setChecked(true);
        } else {
      	  radBtnTorch.setChecked(true);
        }
        
        ImageView whiteIcon = (ImageView) findViewById(R.id.imageViewScreenWhite);
        ImageView redIcon = (ImageView) findViewById(R.id.imageViewScreenRed);
        ImageView greenIcon = (ImageView) findViewById(R.id.imageViewScreenGreen);
        ImageView blueIcon = (ImageView) findViewById(R.id.imageViewScreenBlue);
        whiteIcon.setOnClickListener(clickListener);
        redIcon.setOnClickListener(clickListener);
        greenIcon.setOnClickListener(clickListener);
        blueIcon.setOnClickListener(clickListener);
        
        // Register LightService
    	startService(new Intent(MainActivity.this, LightService.class));
	}
	
	/**
	 * Handles four message strings and ignores any other. A power report only swaps the button
	 * background and leaves its checked state alone, so the power listener is not run and no
	 * command is echoed back.
	 */
	private final BroadcastReceiver myUIReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(MainActivity.UI_RECEIVE_MESSAGE)) {
				String stringFromService = intent.getStringExtra(myTAG);
				if (stringFromService.equals("PowerOn")) {
	        		myPowerBtn.setBackgroundResource(R.drawable.power_on);
	        	} else if (stringFromService.equals("PowerOff")) {
	        		myPowerBtn.setBackgroundResource(R.drawable.power_off);
	        	} else if (stringFromService.equals("HideFlashLayout")) {
	        		// GONE removes the layout from the arrangement so it takes no space;
	        		// "ShowFlashLayout" makes it visible again.
	        		LinearLayout layout = (LinearLayout) findViewById(R.id.myLinearLayout1);
	        		layout.setVisibility(View.GONE);
	        	} else if (stringFromService.equals("ShowFlashLayout")) {
	        		LinearLayout layout = (LinearLayout) findViewById(R.id.myLinearLayout1);
	        		layout.setVisibility(View.VISIBLE);
	        	}
	        }
		}
	};
	
    /**
     * Maps the four known ad error codes to text; any other code returns the empty string.
     */
    private String getErrorReason(int errorCode) {
        String errorReason = "";
        switch(errorCode) {
        case AdRequest.ERROR_CODE_INTERNAL_ERROR:
            errorReason = "Internal error";
            break;
        case AdRequest.ERROR_CODE_INVALID_REQUEST:
            errorReason = "Invalid request";
            break;
        case AdRequest.ERROR_CODE_NETWORK_ERROR:
            errorReason = "Network Error";
            break;
        case AdRequest.ERROR_CODE_NO_FILL:
            errorReason = "No fill";
            break;
        }
        return errorReason;
    }
    
    private InterstitialAd interstitial;

	@Override
	public void onBackPressed() {
		// Show Interstitial Ad
	    if (interstitial != null && interstitial.isLoaded() && !isFloatingServiceRunning()) {
        	// Shown only when loaded and when FloatingService is not running. The back press still
        	// goes on to super.onBackPressed, which by default finishes the activity.
        	interstitial.show();
        }
		
		super.onBackPressed();
	}
	
    @Override
	protected void onResume() {
		// check intent
		Bundle bundle = this.getIntent().getExtras();
		// Extras come from the intent that launched this activity, and a "LAUNCH" value of "YES"
		// starts FloatingService. getIntent() keeps returning that same intent, so every resume of
		// this instance repeats the start. Calling equals on the literal handles a missing value
		// without a null check.
		if (bundle != null) {
			if ("YES".equals(bundle.getString("LAUNCH"))) {
				startService(new Intent(MainActivity.this, FloatingService.class));
				Log.i(MainActivity.myTAG, "Start FloatingService from onResume.");
			}
		}
		super.onResume();
		if (adView != null) {
		    adView.resume();
		}
	}

	/** Called when the activity is paused. */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
    	super.onPause();
    }
    
    @Override
	public void onDestroy() {
		// Destroy the AdView.
        if (adView != null) {
          adView.destroy();
        }
        
		super.onDestroy();
		
		
		// LightService is left running while FloatingService is up; otherwise it is stopped
		// together with this screen.
		if (!isFloatingServiceRunning()) {
			stopService(new Intent(MainActivity.this, LightService.class));
			Log.i(MainActivity.myTAG, "LightService Stopped!!");
		}
		
		unregisterReceiver(myUIReceiver);

		// Send message using broadcast
		Intent intent = new Intent(ScreenLight.SCREEN_MESSAGE);
        // ScreenLight registers for this action and calls finish() when it arrives, so any open
        // colour screen closes along with the main screen.
        sendBroadcast(intent);
        
		Log.i(MainActivity.myTAG, "MainActivity Destroy!!");
	}
    
    private boolean isFloatingServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every entry the system will return. A service matches by its
        // fully qualified class name, so only FloatingService itself counts.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (FloatingService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
       
     // Create an ad
 	private AdView adView;
}
