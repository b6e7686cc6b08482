/*
 * Runs one emulated game session. onCreate applies settings, orientation and window flags, builds
 * the GL view and the handler threads, and starts a static emulation thread. That thread's run()
 * sends firmware user data and the autosave interval to native code, starts the game, and finishes
 * the activity once startGame returns, unless quitting was set. Key, touch and motion input go
 * through keyMapper, activeKeyMap and updateDpad into glView button and analog states. Every pause
 * path (onPause, openGameMenu, focus loss, onDestroy) sets handlersPaused and clears the handler
 * queues; focus gain restarts the FPS, rumble and CPU-load loops, and onActivityResult acts on the
 * game menu's result codes.
 */
package com.aldetro.drastic;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Presentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.media.MediaRouter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.aldetro.drastic.data.DeviceInfo;
import com.aldetro.drastic.data.EmulatorSettings;
import com.aldetro.drastic.ui.ContextHelp;
import com.aldetro.drastic.ui.GameMenu;
import com.aldetro.drastic.ui.IdMap;
import com.aldetro.drastic.ui.UiUtils;
import com.aldetro.drastic.ui.controller.ICadeMapper;

import nds.swbjldjcz.R;

/**
 * Implements Runnable so the activity itself is the emulation thread's body; because emuThread is
 * static, it outlives a recreated activity, and onCreate starts a new one only when none exists
 * and there is no saved state.
 */
@SuppressLint("DefaultLocale")
public class DraSticEmuActivity extends Activity implements Runnable
{
	private DraSticGlView glView = null;
	/**
	 * Records that a vibration was started, so the rumble loop cancels the vibrator only once when
	 * the rumble state turns off.
	 */
	private boolean rumbling = false;
	/**
	 * Recomputed on each focus gain; the rumble loop is started only while this is true.
	 */
	private boolean hasVibrator = false;
	/**
	 * Keeps the missing vibrator warning to one showing per activity instance.
	 */
	private boolean norumbleWarned = false;
	/**
	 * onCreate adds immersive sticky on KitKat and later; the flags are reapplied on focus gain,
	 * by the settings observer and by a 250 ms retry loop.
	 */
	private int uiVisibilityFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
	private boolean isTv;

	@TargetApi(17)
	private class PresentationCallback extends MediaRouter.SimpleCallback
	{
		/**
		 * Keeps at most one presentation in the field: the first enabled route change shows one,
		 * and any later change dismisses and clears it.
		 */
		@Override
		public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info)
		{
			// Only the first enabled route with no presentation yet gets one. Any other change
			// dismisses the old presentation and drops it.
			if (info != null && info.isEnabled() && presentation == null)
			{
				// Unlike addPresentation, a presentation created here uses the Holo light theme
				// without an action bar.
				presentation = new ExtPresentation(DraSticEmuActivity.this, info.getPresentationDisplay(), android.R.style.Theme_Holo_Light_NoActionBar);
				presentation.show();
			}
			else
			{
				if (presentation != null) presentation.dismiss();
				presentation = null;
			}
		}
	}

	@TargetApi(17)
	private class ExtPresentation extends Presentation
	{
		/**
		 * Shows the extdisplay layout on the given display; getExtView finds the extview inside
		 * it.
		 */
		public ExtPresentation(Context outerContext, Display display, int theme)
		{
			super(outerContext, display, theme);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.extdisplay);
		}
	}

	private Presentation presentation = null;
	private PresentationCallback presentationCallback = null;

	/** The second display's view, while a presentation shows one. */
	DraSticExtGlView getExtView()
	{
		// Null whenever no presentation is shown; the cast requires the layout's extview to be a
		// DraSticExtGlView.
		return presentation == null ? null : (DraSticExtGlView)presentation.findViewById(R.id.extview);
	}

	@TargetApi(17)
	private void removePresentation()
	{
		// Undoes addPresentation only when a second display type is set and a callback was
		// registered; any exception during removal is ignored so onDestroy carries on.
		if (EmulatorSettings.extDisplayType != 0 && presentationCallback != null)
		{
			try
			{
				MediaRouter mediaRouter = (MediaRouter)getSystemService(Context.MEDIA_ROUTER_SERVICE);
				mediaRouter.removeCallback(presentationCallback);
				presentationCallback = null;
				presentation.dismiss();
			}
			catch (java.lang.Exception e)
			{
			}
		}
	}

	@TargetApi(17)
	private void addPresentation()
	{
		// Exit if extDisplayType == 0
		if (EmulatorSettings.extDisplayType == 0) return;

		// Registers for live video route changes, then also checks the route already selected, so
		// a connected display gets a fullscreen presentation at once without waiting for a
		// callback.
		MediaRouter mediaRouter = (MediaRouter)getSystemService(Context.MEDIA_ROUTER_SERVICE);
		if (mediaRouter != null)
		{
			presentationCallback = new PresentationCallback();
			mediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, presentationCallback);
		}

		MediaRouter.RouteInfo route = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
		if (route != null && route.isEnabled())
		{
			Display display = route.getPresentationDisplay();
			if (display != null)
			{
				presentation = new ExtPresentation(this, route.getPresentationDisplay(), android.R.style.Theme_Holo_NoActionBar_Fullscreen);
				presentation.show();
			}
		}
	}

	private ICadeMapper keyMapper;
	private IdMap emuSession;
	private String gamePath;
	private int loadSlot;
	/**
	 * Static, so a recreated activity finds the running thread and does not start a second one.
	 */
	private static Thread emuThread;
	/**
	 * Bit set of the four directions last sent by updateDpad; it is reset to 0 on each focus
	 * change.
	 */
	private int hatState;
	/**
	 * Also set in onCreate, so a menu request within 1000 ms of either creation or the previous
	 * menu opening is ignored.
	 */
	private long lastMenuTime;
	private boolean hasFocus;
	/**
	 * Set by stopEmulation before native quit, so run() returns without calling finish().
	 */
	private boolean quitting;
	/**
	 * True from openGameMenu until the next onPause, which passes its negation to saveState.
	 */
	private boolean suspended;

	/**
	 * uiHandler runs on the main thread; rumbleHandler and loadHandler run on their own
	 * HandlerThreads, which onCreate creates and onDestroy quits.
	 */
	private Handler uiHandler, rumbleHandler, loadHandler;
	private TextView fpsView;
	private HandlerThread rumbleThread, loadThread;
	/**
	 * Each periodic loop reposts itself only while this is false; every pause path sets it and
	 * clears the queues, and focus gain clears it.
	 */
	private boolean handlersPaused;
	private Vibrator vibrator;

	// Calculate hat button states from joystick axes
	private boolean updateDpad(float xpos, float ypos, float hx, float hy)
	{
		// The left stick or the hat axis past ±0.5 presses a direction; a stick at 0.4 with the
		// hat at 0 counts as released.
		final float threshold = 0.5f;
		// hatState bits: 1 is a positive y, which Android gives for down (button 14, Down), 2 a
		// negative y (12, Up), 4 is left (15), 8 is right (13). A button is sent only when its
		// bit changes.
		boolean olddn = (hatState & 0x0001) != 0;
		boolean oldrt = (hatState & 0x0008) != 0;
		boolean oldlt = (hatState & 0x0004) != 0;
		boolean oldup = (hatState & 0x0002) != 0;
		boolean dn = ypos >= threshold || hy >= threshold;
		boolean up = ypos <= -threshold || hy <= -threshold;
		boolean lt = xpos <= -threshold || hx <= -threshold;
		boolean rt = xpos >= threshold || hx >= threshold;

		if (olddn != dn)
		{
			hatState ^= 0x0001;
			glView.setButtonState(14, dn);
		}

		if (oldup != up)
		{
			hatState ^= 0x0002;
			glView.setButtonState(12, up);
		}

		if (oldlt != lt)
		{
			hatState ^= 0x0004;
			glView.setButtonState(15, lt);
		}

		if (oldrt != rt)
		{
			hatState ^= 0x0008;
			glView.setButtonState(13, rt);
		}

		// True when any bit flipped. Example: from hatState 0, ypos 0.7 sets bit 1, sends button
		// 14 pressed and returns true; the same values again send nothing and return false.
		return oldup != up || olddn != dn || oldrt != rt || oldlt != lt;
	}

	// Stop emulation thread
	private void stopEmulation()
	{
		// Sets quitting, asks native code to quit, waits for the thread, then clears the static
		// reference and releases the native system; an interrupted join still leads to the
		// release.
		if (emuThread != null)
		{
			quitting = true;
			DraSticJNI.quitSystem();
			try
			{
				emuThread.join();
			}
			catch (InterruptedException e)
			{
			}
			emuThread = null;
			DraSticJNI.releaseSystem();
		}
	}

	// Start loading random number thread
	private void startRandomLoop()
	{
		// Runs on the load thread. With gameCpuLoad 0 the runnable does nothing and is not
		// reposted. Otherwise each pass runs 5000 × 10^(gameCpuLoad/100) iterations of arithmetic
		// to keep the thread busy, then repeats after 10 ms; gameCpuLoad 100 gives 50000
		// iterations and 200 gives 500000.
		loadHandler.post(new Runnable() {
			public void run() {
				if (EmulatorSettings.gameCpuLoad != 0)
				{
					int n, i;
					double sum, pow;
					n = 5000;
					pow = Math.pow(10.0f, (double)EmulatorSettings.gameCpuLoad/100.0f);
					sum = Math.random();
					for (i = 0; i < n * pow; i++)
					{
						sum = Math.sqrt(Math.pow(sum*Math.random(), 2.0));
					}

					// Schedule loop to restart if not paused
					if (!handlersPaused)
					{
						loadHandler.postDelayed(this, 10);
					}
				}
			}
		});
	}

	// Start rumble update thread
	private void startRumbleLoop()
	{
		// Polls the native rumble state every 50 ms on the rumble thread. While rumble is on, each
		// poll starts a new 500 ms vibration, so the vibration continues as long as polls keep
		// arriving; the first poll with rumble off cancels it.
		rumbleHandler.post(new Runnable() {
			public void run() {
				// Check if rumbling
				if (DraSticJNI.getRumbleState())
				{
					rumbling = true;

					// Start vibration
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
					}
					else
					{
						vibrator.vibrate(500);
					}
				}
				else if (rumbling)
				{
					rumbling = false;

					// Stop vibration
					vibrator.cancel();
				}

				// Schedule loop to restart if not paused
				if (!handlersPaused)
				{
					rumbleHandler.postDelayed(this, 50);
				}
			}
		});
	}

	// Start performance counters thread
	private void startPerformanceLoop() {
		uiHandler.post(new Runnable() {
			public void run() {
				// Update load fields
				int loadnum = DraSticJNI.getPerformanceCounters();
				// -1 turns the text black; any other value shows it pale yellow.
				fpsView.setTextColor(loadnum == -1 ? 0xFF000000 : 0xFFFFFFAA);
				// The high and low 16 bits each count sixteenths of a percent; 0x03200190 gives
				// 800 × 0.0625 = 50.0 and 400 × 0.0625 = 25.0, shown as 050.0%/025.0%.
				String load = String.format("%05.1f%%/%05.1f%%", (loadnum >>> 16) * 0.0625f, (loadnum & 0xFFFF) * 0.0625f);
				fpsView.setText(load);

				// Schedule loop to restart if not paused
				if (!handlersPaused)
				{
					uiHandler.postDelayed(this, 250);
				}
			}
		});
	}

	// Open game menu
	public void openGameMenu()
	{
		// Pause emulation when menu opened
		long time = System.currentTimeMillis();
		// This window drops repeated menu requests, such as a held or double-tapped menu key.
		if (time - lastMenuTime >= 1000)
		{
			lastMenuTime = time;
			// Marks the coming onPause as caused by the menu, so its autosave passes false to
			// saveState.
			suspended = true;
			handlersPaused = true;
			if (uiHandler != null)
			{
				uiHandler.removeCallbacksAndMessages(null);
			}
			if (rumbleHandler != null)
			{
				rumbleHandler.removeCallbacksAndMessages(null);
			}
			if (loadHandler != null)
			{
				loadHandler.removeCallbacksAndMessages(null);
			}
			// The native system is paused before the menu opens, and onActivityResult resumes it
			// for every result that does not finish the activity.
			glView.prepareForPause();
			DraSticJNI.pauseSystem(1);
			final Activity activity = this;
			// The GL view is paused and the menu started 30 ms later on the view's thread; request
			// code 4 is what onActivityResult matches.
			glView.postDelayed(new Runnable()
			{
				public void run()
				{
					glView.onPause();

					// Open menu
					Intent menuActivity = new Intent(activity, GameMenu.class);
					startActivityForResult(menuActivity, 4);
				}
			}, 30);
		}
	}

	// Remap controls using ICADE mapper
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		// The mapper may replace an event or return null; a null result consumes the event, so no
		// key handler ever sees it.
		KeyEvent remappedEvent = keyMapper.remapKeyEvent(event);
		if (remappedEvent != null) return super.dispatchKeyEvent(remappedEvent);
		return true;
	}

	// Handle menu activity return
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the game menu's request code 4 is handled here.
		if (requestCode == 4)
		{
			// Set audio volume
			DraSticJNI.setAudioVolume(EmulatorSettings.volume * 10);
			// The second display's type may have changed between 1 and 2, which needs no restart.
			if (getExtView() != null) getExtView().setScreenLayout(EmulatorSettings.extDisplayType == 2 ? 4 : 3);

			// Process result
			switch(resultCode)
			{
			// Layout 2 forces portrait; otherwise rotationMode 1 and 2 choose landscape and
			// reverse landscape, and any other value follows the user's rotation. TV devices keep
			// their orientation, and onCreate uses the sensor instead of the user setting.
			case 4098:
				// Update screen layout
				int newLayout = EmulatorSettings.getScreenLayout(getApplicationContext());
				if (!isTv)
				{
					if (newLayout == 2)
					{
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					else
					{
						if (EmulatorSettings.rotationMode == 1)
						{
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						}
						else if (EmulatorSettings.rotationMode == 2)
						{
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
						}
						else
						{
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
						}
					}
				}
				glView.setScreenLayout(newLayout);
				glView.onResume();
				DraSticJNI.pauseSystem(0);
				break;
			// Resets the view, then resumes native emulation and the view.
			case 4102:
				glView.reset();
				DraSticJNI.pauseSystem(0);
				glView.onResume();
				break;
			// 4104 finishes with 4097 for the caller, while 4105 is passed on unchanged; both
			// return the starting intent.
			case 4104:
				// Exit with result
				setResult(4097, getIntent());
				finish();
				break;
			case 4105:
				// Exit with result
				setResult(4105, getIntent());
				finish();
				break;
			// Sets the hinge status to true before resuming.
			case 4107:
				DraSticJNI.setHingeStatus(true);
				glView.onResume();
				DraSticJNI.pauseSystem(0);
				break;
			default:
				// Resume game
				DraSticJNI.pauseSystem(0);
				glView.onResume();
				break;
			}
		}
	}

	// Called when activity starts
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// Set status bar flags
        super.onCreate(savedInstanceState);
        // From API 28 dim behind is added; flags and mask are the same value, so only these bits
        // change.
        int windowFlags = Build.VERSION.SDK_INT >= 28 ? WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND : WindowManager.LayoutParams.FLAG_FULLSCREEN;
    	getWindow().setFlags(windowFlags, windowFlags);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) uiVisibilityFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        // Load settings if not loaded
    	boolean recreate = false;
        // recreate records that settings had to be loaded here, which makes a restored start or
        // one with a running thread stop emulation and finish with 4113 further down.
        if (!EmulatorSettings.settingsLoaded)
        {
    		EmulatorSettings.loadSettings(getApplicationContext());
        	UiUtils.logDebug("EmuActivity:: Config reloaded.");
        	recreate = true;
        }

        // Update screen layout
        isTv = UiUtils.isTelevision(this);
        suspended = false;
        if (isTv)
        {
        	setTheme(R.style.AppTvTheme);
        }
        else
        {
	        // Same orientation rule as the menu's layout result, except that the default follows
	        // the sensor.
	        int newLayout = EmulatorSettings.getScreenLayout(getApplicationContext());
	        if (newLayout == 2)
	        {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        }
	        else
	        {
				if (EmulatorSettings.rotationMode == 1)
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				else if (EmulatorSettings.rotationMode == 2)
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
				else
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
	        }
        }

        // Init variables
        keyMapper = ICadeMapper.getInstance();
        // Cleared again on each onResume.
        emuSession = new IdMap();
        hasFocus = false;
		quitting = false;
        hatState = 0;

		// Init layout
        setContentView(R.layout.emuview);
		glView = (DraSticGlView)findViewById(R.id.glview);
		glView.initialize(this, isTv);

		// Create handlers
		uiHandler = new Handler();
		// Rumble polling and the load loop each get a HandlerThread so they stay off the UI
		// thread; onDestroy quits and joins both.
		rumbleThread = new HandlerThread("RumbleThread");
		rumbleThread.start();
		rumbleHandler = new Handler(rumbleThread.getLooper());
		loadThread = new HandlerThread("LoadThread");
		loadThread.start();
		loadHandler = new Handler(loadThread.getLooper());

		// Set screen options
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			glView.setSystemUiVisibility(uiVisibilityFlags);
			// Checks every 250 ms and stops rescheduling as soon as all immersive flags are
			// present on the view.
			uiHandler.postDelayed(new Runnable() {
				public void run() {
					// Restore immersive settings
					if ((glView.getSystemUiVisibility() & uiVisibilityFlags) != uiVisibilityFlags)
					{
						glView.setSystemUiVisibility(uiVisibilityFlags);
						uiHandler.postDelayed(this, 250);
					}
				}
			}, 250);
			try
			{
				// Any change under system settings reapplies the flags through uiHandler;
				// registration errors are ignored, and onDestroy unregisters.
				settingsObserver = new SettingsObserver(uiHandler);
				getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
			}
			catch (Exception e)
			{
			}
		}

        // Create load counter view
        fpsView = new TextView(getApplicationContext());
        fpsView.setText("000.0%%/000.0%%");
        fpsView.setTextColor(0xFF000000);
		ViewGroup.LayoutParams layoutParamsControl = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addContentView(fpsView, layoutParamsControl);

		// Get game path from intent
		String path = getIntent().getExtras().getString("GAMEPATH");
		// Without GAMEPATH, gamePath and loadSlot keep their defaults.
		if (path != null)
		{
			gamePath = path;
			// -1 is passed to startGame when the intent has no LOADSLOT.
			loadSlot = -1;
			if (getIntent().getExtras().containsKey("LOADSLOT"))
			{
				loadSlot = getIntent().getExtras().getInt("LOADSLOT");
			}
		}

		// Set timer
		lastMenuTime = System.currentTimeMillis();

        // Set audio volume
    	DraSticJNI.setAudioVolume(EmulatorSettings.volume * 10);

    	// Start emulation thread
        if (savedInstanceState != null || emuThread != null)
    	{
    		// If settings had to be reloaded, stop and return
            if (recreate)
            {
            	// Stops any running thread and finishes with 4113 instead of continuing the
            	// session.
            	stopEmulation();
            	setResult(4113);
            	finish();
            	return;
            }
    	}
    	else
    	{
    		// Set up thread
			emuThread = new Thread(this);
            // An uncaught exception on the emulation thread is logged and finishes the activity.
            emuThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
            {
                @Override
                public void uncaughtException(Thread t, Throwable e)
                {
                	UiUtils.logDebug("Uncaught exception: " + e.getMessage());
					finish();
                }
            });

    		emuThread.setPriority(Thread.MAX_PRIORITY);
		    emuThread.start();
    	}

        // Display additional displays
        if (!isTv && UiUtils.isJellyBeanMr1OrLater())
        {
			// Second display presentations are used only on non-TV devices with API 17 or later.
			addPresentation();
        }

        // The first game tells, once, how to open the game menu.
        if (!EmulatorSettings.gameMenuInfoShown)
        {
        	// Saved before the help opens, so the hint shows on the first game only.
        	EmulatorSettings.gameMenuInfoShown = true;
        	EmulatorSettings.saveSettings(getApplicationContext());
        	startActivity(new Intent(this, ContextHelp.class).putExtra("CONTEXTHELPID", R.string.str_ui_gamemenu_hint));
        }
    }

	// Called when activity is destroyed
	@Override
	public void onDestroy()
	{
        if (!isTv && UiUtils.isJellyBeanMr1OrLater())
        {
			removePresentation();
        }
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			try
			{
				getApplicationContext().getContentResolver().unregisterContentObserver(settingsObserver);
			}
			catch (Exception e)
			{
			}
		}
		// Stops the loops from reposting, clears their queues, then quits and joins both worker
		// threads before the view is released.
		handlersPaused = true;
		if (uiHandler != null)
		{
			uiHandler.removeCallbacksAndMessages(null);
		}
		if (rumbleHandler != null)
		{
			rumbleHandler.removeCallbacksAndMessages(null);
			rumbleThread.quit();
			try
			{
				rumbleThread.join();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		if (loadHandler != null)
		{
			loadHandler.removeCallbacksAndMessages(null);
			loadThread.quit();
			try
			{
				loadThread.join();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		// Cancel emulation thread when app is terminated
		if (isFinishing())
		{
			// Only a finishing activity stops emulation; on a configuration change the static
			// thread keeps running, and the next onCreate sees it and does not start another.
			stopEmulation();
		}
		glView.release();
		super.onDestroy();
	}

	// Check for mouse/gamepad motion event
	@SuppressLint("NewApi")
	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
        // Motion axes need API 12, so older devices leave these events unhandled.
        if (Build.VERSION.SDK_INT < 12) return false;

		int source = event.getSource();
		// Pointer sources, such as a mouse, go to the view as positions with their action and are
		// always consumed.
		if ((source & InputDevice.SOURCE_CLASS_POINTER) != 0)
		{
	        // Grab mouse location
	        int x = (int)event.getX();
	        int y = (int)event.getY();
	        int action = event.getAction();
	        glView.handleMouseEvent(x, y, action);
			return true;
		}
		else if ((source & InputDevice.SOURCE_TOUCHPAD) == 0)
		{
			// Get left joystick movements
			float xpos = event.getAxisValue(MotionEvent.AXIS_X);
			// Touchpad events fall through to return false; other sources are read as gamepad
			// axes.
			float ypos = event.getAxisValue(MotionEvent.AXIS_Y);

			// Get right joystick movements
			float rxpos = event.getAxisValue(MotionEvent.AXIS_Z);
			float rypos = event.getAxisValue(MotionEvent.AXIS_RZ);

			// Check for Lua script
			if (EmulatorSettings.luaEnabled)
			{
				DraSticJNI.luaUpdateAxisValues(xpos, ypos, rxpos, rypos);
			}

			// Check for dpad updates
			boolean dpadChanged = false;
			float hx, hy;
			hx = event.getAxisValue(MotionEvent.AXIS_HAT_X);
			hy = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
			// Only the left stick and the hat drive the dpad; the right stick never presses
			// directions.
			dpadChanged |= updateDpad(xpos, ypos, hx, hy);

			// Pass the two joysticks to touch
			if (EmulatorSettings.analogTouch)
			{
				// Get right joystick or dpad
				if (rxpos == 0 && rypos == 0)
				{
					// When Z and RZ both read zero, RX and RY are used for the right stick
					// instead.
					rxpos = event.getAxisValue(MotionEvent.AXIS_RX);
					rypos = event.getAxisValue(MotionEvent.AXIS_RY);
				}

				// Set analog stick to GLView
				glView.setAnalogTouch(rxpos, rypos);
			}

			// Pass the two triggers
			if (EmulatorSettings.analogTriggers)
			{
				// rxpos and xpos are reused to carry the right and left trigger values.
				rxpos = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
				xpos = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);

				// Set triggers to GLView
				glView.setAnalogTriggers(xpos, rxpos);
			}

			// Without analog input only the dpad change counts
			if (!EmulatorSettings.analogTouch && !EmulatorSettings.analogTriggers)
			{
				return dpadChanged;
			}

			// Brief pause after input handling
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
			}

			// With analog touch the event is always consumed; with only analog triggers it counts
			// only when the dpad changed.
			return dpadChanged | EmulatorSettings.analogTouch;
		}
        return false;
	}

	// Check for key press events
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Brief pause before input handling
		try
		{
			Thread.sleep(1);
		}
		catch (InterruptedException e)
		{
		}

		// Translate keys
		keyCode = event.getKeyCode();
		// Repeated key events still match and are consumed, but do not resend the press.
		int repeat = event.getRepeatCount();
		// The index into the 29-entry key map is the emulated button number passed to
		// setButtonState; the first matching index wins, so a key bound twice drives only the
		// lower button.
		for (int i = 0; i < 29; i++)
		{
			if (keyCode == EmulatorSettings.activeKeyMap[i])
			{
				if (repeat == 0) glView.setButtonState(i, true);
				return true;
			}
		}

		// Handle emulator keys
        switch(keyCode)
        {
        // Back finishes unless disabled; when disabled it is consumed, otherwise returning false
        // lets default handling run too.
        case KeyEvent.KEYCODE_BACK:
        	if (!EmulatorSettings.disableBackButton) finish();
        	return EmulatorSettings.disableBackButton;
        // Menu works the same way: it opens the game menu unless disabled, and is consumed only
        // when disabled.
        case KeyEvent.KEYCODE_MENU:
        	if (!EmulatorSettings.disableMenuButton) openGameMenu();
        	return EmulatorSettings.disableMenuButton;
        }

        return false;
	}

	// Check for key release events
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Brief pause before input handling
		try
		{
			Thread.sleep(1);
		}
		catch (InterruptedException e)
		{
		}

		// Translate keys
		keyCode = event.getKeyCode();
		int repeat = event.getRepeatCount();
		// Mirrors onKeyDown so every mapped press gets a matching release; unmapped keys, Back and
		// Menu included, are not handled on release.
		for (int i = 0; i < 29; i++)
		{
			if (keyCode == EmulatorSettings.activeKeyMap[i])
			{
				if (repeat == 0) glView.setButtonState(i, false);
				return true;
			}
		}

        return false;
	}

	// Show low memory warning
	@Override
	public void onLowMemory()
	{
		// Avoid showing multiple times
		if (!DraSticActivity.lowMemoryWarned && !EmulatorSettings.lowMemWarningDisabled)
		{
			// The flag is a static on DraSticActivity, so it is shared with that activity rather
			// than reset per game.
			DraSticActivity.lowMemoryWarned = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    int errId;
		    // A zip game gets its own message text.
		    boolean isZip = EmulatorSettings.lastGamePath.toLowerCase().endsWith(".zip");
		    errId = isZip ? R.string.str_err_lowmem_zip : R.string.str_err_lowmem;
			builder.setMessage(getResources().getString(errId))
		       .setCancelable(false)
		       .setPositiveButton("Close", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id)
		           {
		        	   dialog.cancel();
		           }
		       })
		       .setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id)
		           {
		        	   // Only the setting field changes here; this handler does not save it.
		        	   EmulatorSettings.lowMemWarningDisabled = true;
		        	   dialog.cancel();
		           }
		       });
			AlertDialog lowMemoryDialog = builder.create();
			lowMemoryDialog.show();
		}
	}

	// Pause emulation when activity is paused
	@SuppressLint("NewApi")
	@Override
	public void onPause()
	{
		// Pauses in the same order as the menu path: view preparation, native pause, then view
		// pause and handlers.
		glView.prepareForPause();
		DraSticJNI.pauseSystem(1);

		// Perform pause on glView
		glView.onPause();
		handlersPaused = true;
		if (uiHandler != null)
		{
			uiHandler.removeCallbacksAndMessages(null);
		}
		if (rumbleHandler != null)
		{
			rumbleHandler.removeCallbacksAndMessages(null);
		}
		if (loadHandler != null)
		{
			loadHandler.removeCallbacksAndMessages(null);
		}

		// Store autosave unless configuration is changing
		boolean storeAutosave = EmulatorSettings.autosaveMode == 1;
		if (Build.VERSION.SDK_INT >= 11)
		{
			storeAutosave = storeAutosave && !isChangingConfigurations();
		}
		if (storeAutosave)
		{
			// Slot 9 receives the pause autosave; the flag is false when the pause came from the
			// game menu.
			DraSticJNI.saveState(9, !suspended);
		}
		// Cleared so that only the pause immediately after the menu opens counts as menu caused.
		suspended = false;
		super.onPause();
	}

	// Called when activity restarts
	@Override
	public void onRestart()
	{
		super.onRestart();
	}

	// Called when activity returns
	@Override
	public void onResume()
	{
		super.onResume();
		// Native emulation resumes at once, but the GL view resumes here only if focus is already
		// held; otherwise onWindowFocusChanged resumes it.
		DraSticJNI.pauseSystem(0);
		if (emuSession != null) emuSession.clear();
		if (hasFocus) glView.onResume();
	}

	/**
	 * Reapplies the immersive flags on each system settings change, so the system bars stay
	 * hidden.
	 */
	public class SettingsObserver extends ContentObserver
	{
		public SettingsObserver(Handler handler)
		{
			super(handler);
		}

		public boolean deliverSelfNotifications()
		{
			return super.deliverSelfNotifications();
		}

		@TargetApi(19)
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
			// The view check covers changes arriving before the layout is set or after it is gone.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && glView != null)
			{
				// Restore immersive settings
				glView.setSystemUiVisibility(uiVisibilityFlags);
			}
		}
	}

	/**
	 * Created and registered in onCreate on KitKat and later, and unregistered in onDestroy.
	 */
	private SettingsObserver settingsObserver;

    // Pass touch events to touch handler
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The view handles the touch, and the 5 ms sleep afterwards slows the stream of move
		// events.
		boolean result = glView.handleTouchEvent(event);

		// Brief pause after input handling
		try
		{
			Thread.sleep(5);
		}
		catch (InterruptedException e)
		{
		}

		return result;
	}

	// Called when window gains or loses focus
    @SuppressLint("NewApi")
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Focus gain restarts the periodic loops; focus loss pauses them.
		super.onWindowFocusChanged(hasFocus);

		// Save focus state
		this.hasFocus = hasFocus;

		// New focus, reset controller
        hatState = 0;

        // Resume gl view
    	if (hasFocus)
    	{
    		// Set screen options
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    		{
				// KitKat and later get the immersive flags, while ICS to Jelly Bean only dim the
				// bars with low profile.
				glView.setSystemUiVisibility(uiVisibilityFlags);
    		}
    		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    		{
    			glView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    		}

			// Init rumble vibrator if available
			hasVibrator = false;
        	// Rumble is set up only for slot 2 type 3; run() sets defaultSlot2Type from
        	// gameSlot2Type when the thread starts.
        	if (EmulatorSettings.defaultSlot2Type == 3)
        	{
	        	vibrator = EmulatorSettings.getRumbleVibrator(this);
	        	if (vibrator != null)
	        	{
	        		if (vibrator.hasVibrator())
		        	{
	        			hasVibrator = true;
		        	}
	        		else if (!norumbleWarned && !EmulatorSettings.rumbleWarningDisabled)
	            	{
	            		// Display rumble pak warning
	            		norumbleWarned = true;
	            		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        		    // rumbleDevice 2 selects the internal vibrator message and any other value
	        		    // the controller one; links in the text are made clickable below.
	        		    SpannableString msg = new SpannableString(getText(EmulatorSettings.rumbleDevice == 2 ? R.string.str_err_norumble_internal : R.string.str_err_norumble_controller));
	        			Linkify.addLinks(msg, Linkify.ALL);
	        			builder.setMessage(msg)
	        		       .setCancelable(false)
	        		       .setPositiveButton("Close", new DialogInterface.OnClickListener() {
	        		           public void onClick(DialogInterface dialog, int id)
	        		           {
	        		        	   dialog.cancel();
	        		           }
	        		       })
	        		       .setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
	        		           public void onClick(DialogInterface dialog, int id)
	        		           {
	        		        	   EmulatorSettings.rumbleWarningDisabled = true;
	        		        	   dialog.cancel();
	        		           }
	        		       });
	        			AlertDialog rumbleDialog = builder.create();
	            		rumbleDialog.show();
	        			((TextView)rumbleDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	            	}
	        	}
        	}

			// Restart handlers
			handlersPaused = false;

			// Start performance thread
			uiHandler.post(new Runnable() {
	  		  	// Runs on the UI thread. It shows the load text and starts the performance loop
	  		  	// when showFps is on; otherwise it blanks the text and clears all UI callbacks,
	  		  	// including a pending immersive retry.
	  		  	public void run() {
					// Show the FPS if enabled
					if (EmulatorSettings.showFps)
					{
						if (EmulatorSettings.fpsTransparent)
						{
							fpsView.setBackgroundColor(0x00000000);
						}
						else
						{
							fpsView.setBackgroundColor(0xFF000000);
						}
						fpsView.setTextColor(0xFF000000);
						startPerformanceLoop();
					}
					else
					{
						fpsView.setBackgroundColor(0x00000000);
						fpsView.setText("");
						uiHandler.removeCallbacksAndMessages(null);
					}
	  		  	}
	  		});

			// Start rumble thread
			rumbleHandler.post(new Runnable() {
	  		  	// Posted through the rumble thread, so hasVibrator is read there before the loop
	  		  	// starts.
	  		  	public void run() {
	  		  		if (hasVibrator)
	  		  		{
	  		  			startRumbleLoop();
	  		  		}
	  		  	}
	  		});

			// Start load thread
			loadHandler.post(new Runnable() {
	  		  	// startRandomLoop posts again to the same load thread, so the first pass runs
	  		  	// after this one returns.
	  		  	public void run() {
					startRandomLoop();
	  		  	}
	  		});

			// Restart resume gl stuff
    		glView.onResume();
    	}
    	else
    	{
    		// Pause handlers
			handlersPaused = true;
    		// Losing focus leaves native emulation and the view running; only the periodic loops
    		// stop.
    		if (uiHandler != null)
    		{
    			uiHandler.removeCallbacksAndMessages(null);
    		}
    		if (rumbleHandler != null)
    		{
    			rumbleHandler.removeCallbacksAndMessages(null);
    		}
    		if (loadHandler != null)
    		{
    			loadHandler.removeCallbacksAndMessages(null);
    		}
    	}
    }

	/**
	 * Body of the emulation thread; it runs once per thread, and the session ends when it calls
	 * finish().
	 */
	@Override
	public void run()
	{
		// Start system
		long customClock = EmulatorSettings.customClockEnable && EmulatorSettings.customClock != 0 ? EmulatorSettings.customClock : -1l;
		// customClock, set above, is -1 unless the custom clock is enabled with a non-zero value.
		UiUtils.logDebug("Emu:: start thread " + gamePath + " - " + loadSlot + " : " + EmulatorSettings.packGameConfigFlags());
		// Packs language, color, birthday month and day one byte each, low to high; language 1,
		// color 4, month 12 and day 25 give 0x190C0401.
		int langByte = EmulatorSettings.firmwareLanguage & 0xFF;
		int colorByte = (EmulatorSettings.firmwareColor & 0xFF) << 8;
		int bdaymByte = (EmulatorSettings.firmwareBdayMonth & 0xFF) << 16;
		int bdaydByte = (EmulatorSettings.firmwareBdayDay & 0xFF) << 24;

		DraSticJNI.setFirmwareUserdata(EmulatorSettings.firmwareNick, langByte | colorByte | bdaymByte | bdaydByte);

		// Use the game's slot 2 type
		EmulatorSettings.defaultSlot2Type = EmulatorSettings.gameSlot2Type;

		// Set autosave interval
		switch (EmulatorSettings.autosaveMode)
		{
		// Modes 0 and 1 pass 0, while modes 2, 3 and 4 pass 300, 900 and 1800; any other mode sets
		// no interval. Mode 1 also saves on each pause.
		case 0:
		case 1:
			DraSticJNI.setAutosaveInterval(0);
			break;
		case 2:
			DraSticJNI.setAutosaveInterval(60 * 5);
			break;
		case 3:
			DraSticJNI.setAutosaveInterval(60 * 15);
			break;
		case 4:
			DraSticJNI.setAutosaveInterval(60 * 30);
			break;
		}

		// Check where the ROM can be loaded from
        DeviceInfo.RomCheckResult checkResult = DeviceInfo.checkRomStorage(this, gamePath);
        // UseRam and UseCache differ only in the boolean passed to startGame.
        if (checkResult == DeviceInfo.RomCheckResult.UseRam)
        {
        	// Start emulation
    		DraSticJNI.startGame(EmulatorSettings.systemPath, gamePath, loadSlot, EmulatorSettings.packGameConfigFlags(), 0, false, customClock);
			// quitting means stopEmulation ended the game; every shown caller of stopEmulation
			// runs while the activity is finishing, so finish() is skipped.
			if (quitting)
			{
				return;
			}
        }
        else if (checkResult == DeviceInfo.RomCheckResult.UseCache)
        {
        	// Start emulation using the cache
    		DraSticJNI.startGame(EmulatorSettings.systemPath, gamePath, loadSlot, EmulatorSettings.packGameConfigFlags(), 0, true, customClock);
			if (quitting)
			{
				return;
			}
        }
        else
        {
        	// Display error and exit
        	Runnable err = (checkResult == DeviceInfo.RomCheckResult.NoSpace ? new Runnable() {
  			  	public void run() {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_err_nospace), Toast.LENGTH_LONG).show();
  			  	}
  			} : new Runnable() {
  			  	public void run() {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_err_romgeneral), Toast.LENGTH_LONG).show();
  			  	}
  			}); 
        	// Toasts are shown on the UI thread through runOnUiThread, and this thread then goes
        	// on to finish().
        	runOnUiThread(err);
        }

		// Reached when startGame returns without quitting, or after a storage error.
		finish();
	}
}
