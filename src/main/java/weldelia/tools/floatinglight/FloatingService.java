/*
 * Shows a draggable switch icon over other apps and turns taps on it into power commands for
 * LightService. onCreate starts LightService if it is not already running, adds the icon centred
 * on screen, wires touch, click and long-click listeners, registers myReceiver and sets the
 * starting icon from the stored "Power" preference. Dragging and tapping share the isMoved and
 * hasMovedEver flags, so a drag is not also taken as a command. The icon follows the light state
 * both from its own taps and from broadcasts on RECEIVE_MESSAGE; onDestroy removes the icon and
 * the receiver.
 */
package weldelia.tools.floatinglight;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class FloatingService extends Service {

	private WindowManager windowManager;
	/**
	 * Static, so one view slot is shared across instances and overwritten by each onCreate.
	 */
	public static ImageView chatHead;

	/**
	 * Set by a drag of more than 5 px on both axes; cleared on the following ACTION_UP, which then
	 * returns true so that release is consumed.
	 */
	private boolean isMoved = false;
	/**
	 * Set by the same drag but cleared only by the next click or long click, which then does
	 * nothing else.
	 */
	private boolean hasMovedEver = false;

	/**
	 * Action this service listens on; the "FloatingLight" extra "PowerOn" or "PowerOff" picks the
	 * icon.
	 */
	public static final String RECEIVE_MESSAGE = "Ellery.Xu.Tools.FloatingLight.FloatingService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.i("FloatingLight", "FloatingService onCreate!!");

		// LightService registers the receiver for the icon's commands in its own onCreate, so it
		// is started here if the running-services scan does not find it.
		if (isLightServiceRunning() == false) {
			startService(new Intent(this, LightService.class));
			Log.i("FloatingLight", "Start LightService!!");
		}

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		// Screen size is read only here, to centre the icon.
		windowManager.getDefaultDisplay().getMetrics(metrics);
		chatHead = new ImageView(this);

		// 设置开始是灭灯图标
		chatHead.setImageResource(R.drawable.switch_off);

		// TYPE_SYSTEM_ALERT draws the icon above other apps; FLAG_NOT_FOCUSABLE leaves key input
		// with the window underneath.
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

		// With TOP|LEFT gravity, x and y are pixel offsets of the icon's top-left corner from the
		// screen's top-left.
		params.gravity = Gravity.TOP | Gravity.LEFT;
		final Drawable d = chatHead.getDrawable();
		final int imgWidth = d.getIntrinsicWidth();
		final int imgHeight = d.getIntrinsicHeight();
		// The switch_off drawable set above gives the size; on a 1080x1920 screen with a 100x100
		// image, x = (1080-100)/2 = 490 and y = (1920-100)/2 = 910.
		params.x = (metrics.widthPixels - imgWidth) / 2;
		params.y = (metrics.heightPixels - imgHeight) / 2;

		windowManager.addView(chatHead, params);

		// 注册BroadcastReceiver，以接受消息
		IntentFilter myReFilter = new IntentFilter();
		myReFilter.addAction(RECEIVE_MESSAGE);
		registerReceiver(myReceiver, myReFilter);

		try {
			chatHead.setOnTouchListener(new View.OnTouchListener() {
				// Same params object that was added to the window, so changing it and calling
				// updateViewLayout moves the live icon.
				private WindowManager.LayoutParams paramsF = params;
				private int initialX;
				private int initialY;
				private float initialTouchX;
				private float initialTouchY;

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					switch (event.getAction()) {

					// Window and finger positions at press time; each move is computed as an
					// offset from these.
					case MotionEvent.ACTION_DOWN:
						initialX = paramsF.x;
						initialY = paramsF.y;
						initialTouchX = event.getRawX();
						initialTouchY = event.getRawY();
						break;

					case MotionEvent.ACTION_UP:
						if (isMoved) {
							isMoved = false;
							return true;
						}
						break;

					case MotionEvent.ACTION_MOVE:
						// 改变floatingIcon位置的临界值，例如该值为5，表明floatingIcon的位置需要移动5才能开始移动
						int floatingCriticalValue = 5;
						// The check compares against the position from the previous move event,
						// before it is updated below, and needs both axes over the threshold, so a
						// purely horizontal drag never sets the flags.
						if ((Math.abs((initialX - paramsF.x)) > floatingCriticalValue)
								&& (Math.abs((initialY - paramsF.y)) > floatingCriticalValue)) {
							isMoved = true;
							hasMovedEver = true;
						}

						// Example: pressed at window x 490 and raw x 300, finger now at raw x 360
						// gives x = 490 + 60 = 550.
						paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
						paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);

						windowManager.updateViewLayout(chatHead, paramsF);
						break;
					}

					// Returning false lets the view's own handling run, so taps still reach the
					// click and long-click listeners.
					return false;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			chatHead.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (hasMovedEver) {
						hasMovedEver = false;
					} else {
						// Uses LightService's static flag as the current state, swaps the icon at
						// once, and sends the opposite command both to LightService and to the
						// separate UI action.
						if (LightService.mIsLightOn) {
							chatHead.setImageResource(R.drawable.switch_off);

							Intent RTintent = new Intent(LightService.RECEIVE_MESSAGE);
							RTintent.putExtra("FloatingLight", "PowerOff");
							sendBroadcast(RTintent);

							Intent RTintent1 = new Intent("Ellery.Xu.Tools.FloatingLight.UI");
							RTintent1.putExtra("FloatingLight", "PowerOff");
							sendBroadcast(RTintent1);
						} else {
							chatHead.setImageResource(R.drawable.switch_on);

							Intent RTintent = new Intent(LightService.RECEIVE_MESSAGE);
							RTintent.putExtra("FloatingLight", "PowerOn");
							sendBroadcast(RTintent);

							Intent RTintent1 = new Intent("Ellery.Xu.Tools.FloatingLight.UI");
							RTintent1.putExtra("FloatingLight", "PowerOn");
							sendBroadcast(RTintent1);
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try
		{
			chatHead.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) 
				{
					if (hasMovedEver)
					{
						hasMovedEver = false;
					}
					else
					{
						// NEW_TASK is required to start an activity from a service context.
						Intent dialogIntent = new Intent(FloatingService.this, MainActivity.class);
						dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplication().startActivity(dialogIntent);
					}
					return true;
				} 
			});
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// 在程序启动的时候需要手工取一下 When app starts up, need to determine current light status
		SharedPreferences settings = getSharedPreferences("FloatingLight", MODE_PRIVATE);
		// A missing key yields "", which shows the off icon.
		String power = settings.getString("Power", "");

		if (power.equals("On")) {
			chatHead.setImageResource(R.drawable.switch_on);
		} else {
			chatHead.setImageResource(R.drawable.switch_off);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (chatHead != null) {
			windowManager.removeView(chatHead);
		}
		// myReceiver was registered in onCreate and must be unregistered here, or the service
		// leaks it.
		unregisterReceiver(myReceiver);

		Log.i("FloatingLight", "FloatingService Destroy!!");
	}

	private boolean isLightServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

		// Scans every running service by class name; returns true as soon as LightService is
		// found.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (LightService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private final BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(RECEIVE_MESSAGE)) {
				String stringFromUI = intent.getStringExtra("FloatingLight");

				// Values other than PowerOn and PowerOff leave the icon unchanged.
				if (stringFromUI.equals("PowerOn")) {
					chatHead.setImageResource(R.drawable.switch_on);
				} else if (stringFromUI.equals("PowerOff")) {
					chatHead.setImageResource(R.drawable.switch_off);
				}
			}
		}
	};
}
