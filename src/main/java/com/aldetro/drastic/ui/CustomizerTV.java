/*
 * Lets a user move and resize the emulator's two screen images over a full-screen background with
 * a gamepad or remote, then save the result. onCreate reads a layout number from the intent,
 * builds the views with buildScreenLayout from the layout manager's bounds and a snapshot of the
 * screen buffers, and starts a polling thread. Key and motion handlers only record d-pad and
 * analog values in fields. The thread reads those fields every 20 ms and posts moveSelectedBy or
 * resizeSelectedBy to the UI thread, and both end in setSelectedBounds, which clamps size and
 * position. On back, confirmExit compares the view bounds with the loaded layout and offers to
 * save them globally or for the game.
 */
package com.aldetro.drastic.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.ScreenLayout;
import com.aldetro.drastic.data.EmulatorSettings;
import com.aldetro.drastic.data.LayoutState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nds.swbjldjcz.R;

public class CustomizerTV extends Activity {

	/**
	 * Number of 20 ms polling ticks a held d-pad direction waits before the thread starts
	 * repeating moves, roughly 400 ms.
	 */
	private final static int NUM_HOLD_TICKS = 20;
	/**
	 * Dead zone for every stick, hat and trigger axis; readings whose magnitude is below it count
	 * as zero.
	 */
	private final static float ANALOG_INIT = 0.15f;
	/**
	 * Largest move per tick in pixels, both as the clamp in moveSelectedBy and as the
	 * full-deflection scale of the left stick.
	 */
	private final static int ANALOG_LIMIT = 10;
	/**
	 * Largest width change per call to resizeSelectedBy, and the full-deflection scale of the
	 * right stick or triggers.
	 */
	private final static int ANALOG_LIMIT_RESIZE = 5;

	private RelativeLayout rootView = null;
	private RelativeLayout mainView = null;
	private RelativeLayout screenView1 = null;
	private RelativeLayout screenView2 = null;
	/**
	 * The screen view that moves, resizes and the info text act on; it is only ever set to
	 * screenView1 or screenView2.
	 */
	private RelativeLayout selectedView = null;
	private ScreenLayout layoutmgr = null;
	private LayoutState currentLayout = null;
	private UiUtils.ScreenSize screenSize;
	private TextView info = null;
	/**
	 * Horizontal move per tick, set by the key, hat and stick handlers and read by the polling
	 * thread; zero means no move.
	 */
	private int dpadX;
	private int dpadY;
	/**
	 * Width change per tick from the right stick or triggers, read by the polling thread.
	 */
	private int analogInput;
	/**
	 * Ticks left before a held d-pad direction starts moving; the left stick sets it to zero so
	 * stick moves begin at once.
	 */
	private int heldTicks = 0;
	/**
	 * Height divided by width for a screen in the current layout, used to keep proportions while
	 * resizing.
	 */
	private double rAspect;
	private int layout;
	/**
	 * Loop flag for the polling thread; volatile so the write in stopUpdateThread is seen by that
	 * thread.
	 */
	private volatile boolean running = false;
	private Thread inputThread;
	/**
	 * Set when the background menu is opened or the layout is reset, so confirmExit shows the save
	 * menu even if the bounds match.
	 */
	private boolean backKeyed;

	/**
	 * Shows the opening choice of which stored layout to load; the item list it gets holds only
	 * the entries that exist.
	 */
	private class StartMenuDialog implements Runnable {

		final CustomizerTV tv;
		final Activity activity;
		final String[] items;
		final boolean globalLayout;

		StartMenuDialog(CustomizerTV tv, Activity activity, String[] items,
						boolean globalLayout) {
			this.tv = tv;
			this.activity = activity;
			this.items = items;
			this.globalLayout = globalLayout;
		}

		@Override
		public void run() {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getResources().getString(R.string.str_editor_tv_start_msg))
					.setItems(items, new StartMenuListener(this));
			builder.create().show();
		}
	}

	private class StartMenuListener implements DialogInterface.OnClickListener {

		final StartMenuDialog dialog;

		StartMenuListener(StartMenuDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int item) {
			// Indexes refer to the shortened list built in onCreate: index 1 is the global entry
			// only when a global layout exists, otherwise it is the game entry, and !globalLayout
			// then yields true. Example: with only a game layout the list is [Default, Game], and
			// picking 1 calls switchLayout(true).
			switch (item) {
				case 1: // Global
					dialog.tv.switchLayout(!dialog.globalLayout);
					break;
				case 2: // Game
					dialog.tv.switchLayout(true);
					break;
				case 0: // Default
				default:
					dialog.tv.resetLayout();
					break;
			}
			dialogInterface.dismiss();
		}
	}

	public CustomizerTV() {}

	/**
	 * Create the main view with the screens overlaid and the background.
	 */
	private RelativeLayout buildScreenLayout() {
		RelativeLayout ret = null;
		try {
			LayoutInflater inflater = getLayoutInflater();
			RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.customizer_tv,
					null, false);

			// The manager is refreshed before the views are built, and its layout supplies the
			// first bounds of both screen views.
			layoutmgr.refresh(layout, true);
			currentLayout = layoutmgr.getLayout();
			mainView = root.findViewById(R.id.customizer_main_view);

			if (layoutmgr.hasTexture()) {
				setBackgroundBitmap(layoutmgr.loadBitmap());
			}

			// Each buffer holds one 256 by 192 ARGB frame, filled by the native call below and
			// wrapped as bitmaps for a still preview.
			int pixelsA[] = new int[256 * 192];
			int pixelsB[] = new int[256 * 192];
			boolean screenSwap = EmulatorSettings.getScreenSwap(getApplicationContext());
			DraSticJNI.getScreenBuffers(pixelsA, pixelsB);
			Bitmap bmA = Bitmap.createBitmap(pixelsA, 256, 192,
					Bitmap.Config.ARGB_8888);
			Bitmap bmB = Bitmap.createBitmap(pixelsB, 256, 192,
					Bitmap.Config.ARGB_8888);
			Bitmap bmAScaled;
			Bitmap bmBScaled;

			// Layouts 5 and 6 turn the frames a quarter turn (6 clockwise, 5 counter-clockwise),
			// giving 192 by 256 bitmaps; other layouts use the frames as they are.
			if (layout != 5 && layout != 6) {
				bmAScaled = bmA;
				bmBScaled = bmB;
			} else if (layout == 6) {
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				bmAScaled = Bitmap.createBitmap(bmA, 0, 0,
						256, 192, matrix, true);
				// The unrotated source is recycled once the rotated copy exists, since only the
				// copy is shown.
				bmA.recycle();
				bmBScaled = Bitmap.createBitmap(bmB, 0, 0,
						256, 192, matrix, true);
				bmB.recycle();
			} else {
				Matrix matrix = new Matrix();
				matrix.postRotate(-90);
				bmAScaled = Bitmap.createBitmap(bmA, 0, 0,
						256, 192, matrix, true);
				bmA.recycle();
				bmBScaled = Bitmap.createBitmap(bmB, 0, 0,
						256, 192, matrix, true);
				bmB.recycle();

			}

			LayoutInflater inflaterA = getLayoutInflater();
			screenView1 = (RelativeLayout) inflaterA.inflate(
					R.layout.layout_screen, null, false);
			ImageView screenImageA = screenView1.findViewById(R.id.layoutscreenimg);
			// With screen swap on, the first view shows the second buffer and the second view the
			// first.
			screenImageA.setImageBitmap(screenSwap ? bmBScaled : bmAScaled);
			ImageView resizeObj1 = screenView1.findViewById(R.id.layoutresize);
			resizeObj1.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					currentLayout.topRect.width,
					currentLayout.topRect.height);
			lp.leftMargin = currentLayout.topRect.x;
			lp.topMargin = currentLayout.topRect.y;
			root.addView(screenView1, lp);
			// The selected screen is drawn at 0.7 alpha and the other at 0.4; toggleSelectedScreen
			// keeps this pairing.
			setViewAlpha(screenView1, 0.7f);

			if (currentLayout.hasBottom) {
				LayoutInflater inflaterB = getLayoutInflater();
				screenView2 = (RelativeLayout) inflaterB.inflate(
						R.layout.layout_screen, null, false);
				ImageView screenImageB = screenView2.findViewById(R.id.layoutscreenimg);
				screenImageB.setImageBitmap(screenSwap ? bmAScaled : bmBScaled);
				ImageView resizeObj2 = screenView2.findViewById(R.id.layoutresize);
				resizeObj2.setVisibility(View.INVISIBLE);
				lp = new RelativeLayout.LayoutParams(currentLayout.bottomRect.width,
						currentLayout.bottomRect.height);
				lp.leftMargin = currentLayout.bottomRect.x;
				lp.topMargin = currentLayout.bottomRect.y;
				root.addView(screenView2, lp);
				setViewAlpha(screenView2, 0.4f);
			} else {
				// Cleared so a view from an earlier build is never taken as the bottom screen.
				screenView2 = null;
			}

			selectedView = screenView1;
			ret = root;
		} catch (Exception ignored) {}

		return ret;
	}

	/**
	 * Implement screen resizing.
	 */
	private void resizeSelectedBy(int amount) {
		synchronized (this) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) selectedView.getLayoutParams();
			// The width step is clamped to ±5 and the height follows from rAspect. With rAspect
			// 0.75 and width 256, a step of 5 gives width 261 and height round(195.75) = 196. The
			// position is kept, and setSelectedBounds then enforces the limits.
			if (amount < -ANALOG_LIMIT_RESIZE) {
				amount = -ANALOG_LIMIT_RESIZE;
			}
			if (amount > ANALOG_LIMIT_RESIZE) {
				amount = ANALOG_LIMIT_RESIZE;
			}
			int newWidth = lp.width + amount;
			int newHeight = (int) Math.round(rAspect * (double) newWidth);
			setSelectedBounds(lp.leftMargin, lp.topMargin, newWidth, newHeight);
		}
	}

	/**
	 * Implement screen moving.
	 */
	private synchronized void moveSelectedBy(int axisX, int axisY) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) selectedView.getLayoutParams();
		// Each axis is clamped to ±10 pixels before shifting the margins; the size is passed
		// through unchanged.
		if (axisX > ANALOG_LIMIT) {
			axisX = ANALOG_LIMIT;
		}
		if (axisX < -ANALOG_LIMIT) {
			axisX = -ANALOG_LIMIT;
		}
		if (axisY > ANALOG_LIMIT) {
			axisY = ANALOG_LIMIT;
		}
		if (axisY < -ANALOG_LIMIT) {
			axisY = -ANALOG_LIMIT;
		}

		setSelectedBounds(lp.leftMargin + axisX, lp.topMargin + axisY, lp.width, lp.height);
	}

	/**
	 * Set the bounds for the active screen.
	 */
	private void setSelectedBounds(int x, int y, int width, int height) {
		synchronized (this) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
					selectedView.getLayoutParams();

			// Negative positions are pinned to the left and top edges first.
			if (x < 0) {
				x = 0;
			}
			if (y < 0) {
				y = 0;
			}

			// Minimum sizes: layouts 5 and 6 may not go below 192 by 256, and other layouts except
			// 4 not below 256 by 192. If either side is under its limit, both sides are reset.
			// Layout 4 limits only the height to 192 and derives the width from rAspect.
			if (layout == 5 || layout == 6) {
				if (width < 192 || height < 256) {
					width = 192;
					height = 256;
				}
			} else if (layout == 4) {
				if (height < 192) {
					height = 192;
					width = (int) Math.round((double) height / rAspect);
				}
			} else {
				if (width < 256 || height < 192) {
					width = 256;
					height = 192;
				}
			}
			// Next the size is capped by the usable screen, width first and then height, each time
			// recomputing the other side. On 1920 by 1080 with rAspect 0.75, width 2000 becomes
			// 1920 with height 1440, which is capped to 1080 with width 1440.
			if (width >= screenSize.width) {
				width = screenSize.width;
				height = (int) Math.round(rAspect * (double) width);
			}
			if (height >= screenSize.height) {
				height = screenSize.height;
				width = (int) Math.round((double) height / rAspect);
			}
			// Last, the position is pulled back so the view ends inside the screen; in the example
			// above, x becomes 1920 - 1440 = 480 whenever x + 1440 reaches 1920.
			if (x + width >= screenSize.width) {
				x = screenSize.width - width;
			}
			if (y + height >= screenSize.height) {
				y = screenSize.height - height;
			}
			lp.leftMargin = x;
			lp.topMargin = y;
			lp.width = width;
			lp.height = height;
			selectedView.setLayoutParams(lp);
			updateInfoText();
		}
	}

	/**
	 * Sets the background image.
	 */
	@SuppressWarnings("deprecation")
	private void setBackgroundBitmap(Bitmap bitmap) {
		if (mainView != null) {
			// View.setBackground exists from API 16, so older versions use setBackgroundDrawable;
			// a null bitmap clears the background.
			if (android.os.Build.VERSION.SDK_INT >= 16) {
				if (bitmap != null) {
					mainView.setBackground(new BitmapDrawable(getResources(), bitmap));
				} else {
					mainView.setBackground(null);
				}
			} else {
				if (bitmap != null) {
					mainView.setBackgroundDrawable(new BitmapDrawable(getResources(),
							bitmap));
				} else {
					mainView.setBackgroundDrawable(null);
				}
			}
		}
	}

	/**
	 * Set the transparency of a widget.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void setViewAlpha(View view, float alpha) {
		// View.setAlpha exists from API 11; on older versions both screens stay opaque and the
		// selection is not shown by alpha.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				view.setAlpha(alpha);
			} catch (Exception ignored) {}
		}
	}

	/**
	 * Copies the current screen bounds to the specified layout.
	 */
	private void storeLayout(LayoutState layout) {
		// Only view bounds are copied. The bottom rect is written only when the target has a
		// bottom screen and a second view exists.
		if (layout != null) {
			RelativeLayout.LayoutParams lpA = (RelativeLayout.LayoutParams)
					screenView1.getLayoutParams();
			layout.topRect.x = lpA.leftMargin;
			layout.topRect.y = lpA.topMargin;
			layout.topRect.width = lpA.width;
			layout.topRect.height = lpA.height;

			if (layout.hasBottom) {
				if (screenView2 != null) {
					RelativeLayout.LayoutParams lpB = (RelativeLayout.LayoutParams)
							screenView2.getLayoutParams();
					layout.bottomRect.x = lpB.leftMargin;
					layout.bottomRect.y = lpB.topMargin;
					layout.bottomRect.width = lpB.width;
					layout.bottomRect.height = lpB.height;
				}
			}
		}
	}

	/**
	 * Reload the screen bounds.
	 */
	private void switchLayout(boolean mode) {
		// The bounds and background come from the manager after refreshing with mode, which the
		// start menu passes as true for the game entry and false for the global one. screenView2
		// must exist whenever the loaded layout has a bottom screen.
		layoutmgr.refresh(layout, mode);

		currentLayout = layoutmgr.getLayout();

		RelativeLayout.LayoutParams lp =
				(RelativeLayout.LayoutParams) screenView1.getLayoutParams();
		lp.leftMargin = currentLayout.topRect.x;
		lp.topMargin = currentLayout.topRect.y;
		lp.width = currentLayout.topRect.width;
		lp.height = currentLayout.topRect.height;
		screenView1.setLayoutParams(lp);

		if (currentLayout.hasBottom) {
			lp =
					(RelativeLayout.LayoutParams) screenView2.getLayoutParams();
			lp.leftMargin = currentLayout.bottomRect.x;
			lp.topMargin = currentLayout.bottomRect.y;
			lp.width = currentLayout.bottomRect.width;
			lp.height = currentLayout.bottomRect.height;
			screenView2.setLayoutParams(lp);
		}

		setBackgroundBitmap(layoutmgr.loadBitmap());
		updateInfoText();
	}

	/**
	 * Show background image selection dialog.
	 */
	private void showBackgroundDialog() {
		try {
			AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
			File files[] = EmulatorSettings.listBackgroundFiles();
			boolean haveTexture = layoutmgr.hasTexture();
			// A null file array is treated the same as an empty one.
			boolean haveFiles = files != null && files.length > 0;
			List<String> list = new ArrayList<>();

			// When a background is set, the first item removes it and file names start at index 1;
			// fnames holds the whole list, so fnames[item] still matches the tapped file.
			if (haveTexture) {
				list.add(getResources().getString(R.string.str_cm_removebg));
			}
			if (haveFiles) {
				for (File f : files) {
					list.add(f.getName());
				}
			}

			String names[] = null;
			alertDlg.setTitle(R.string.str_cm_editbg);

			// With no files and no background there is nothing to pick, so only a message naming
			// the backgrounds folder is shown.
			if (!haveFiles && !haveTexture) {
				alertDlg.setMessage(getResources().getString(R.string.str_cm_nobgfound) +
						" " + EmulatorSettings.getBackgroundsPath()).setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.str_menu_continue),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
			} else {
				names = new String[list.size()];
				list.toArray(names);
				final boolean hadTexture = haveTexture;
				final boolean hadFiles = haveFiles;
				final String fnames[] = names;
				alertDlg.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (hadTexture && item == 0) {
							layoutmgr.setTexturePath(null);
							setBackgroundBitmap(null);
							dialog.dismiss();
							return;
						}
						if (hadFiles && fnames != null &&
								fnames.length > item) {
							layoutmgr.setTexturePath(fnames[item]);
							setBackgroundBitmap(layoutmgr.loadBitmap());
						}
						dialog.dismiss();
					}
				});
			}
			AlertDialog alert = alertDlg.create();
			alert.show();
		} catch (Exception ignored) {}
	}

	/**
	 * Resets the screen bounds to default settings.
	 */
	final void resetLayout() {
		// Bounds come from the manager after setLayoutMode, and the background is cleared; nothing
		// is saved until the exit menu.
		layoutmgr.setLayoutMode(layout);
		currentLayout = layoutmgr.getLayout();
		RelativeLayout.LayoutParams lp =
				(RelativeLayout.LayoutParams) screenView1.getLayoutParams();
		lp.leftMargin = currentLayout.topRect.x;
		lp.topMargin = currentLayout.topRect.y;
		lp.width = currentLayout.topRect.width;
		lp.height = currentLayout.topRect.height;
		screenView1.setLayoutParams(lp);

		if (currentLayout.hasBottom) {
			lp =
					(RelativeLayout.LayoutParams) screenView2.getLayoutParams();
			lp.leftMargin = currentLayout.bottomRect.x;
			lp.topMargin = currentLayout.bottomRect.y;
			lp.width = currentLayout.bottomRect.width;
			lp.height = currentLayout.bottomRect.height;
			screenView2.setLayoutParams(lp);
		}

		setBackgroundBitmap(null);
		updateInfoText();
	}

	/**
	 * Checks if any changes have been made. If so, show the exit menu.
	 */
	private void confirmExit() {
		// The live view bounds go into a fresh LayoutState sharing currentLayout's hasBottom, so
		// sameAs compares like with like.
		LayoutState layout = new LayoutState();
		layout.hasBottom = currentLayout.hasBottom;
		storeLayout(layout);

		// The menu appears when bounds differ or after a background change or reset; otherwise the
		// editor closes at once, stopping the thread first.
		if (backKeyed || !layout.sameAs(currentLayout)) {
			final CustomizerTV self = this;
			final LayoutState state = layout;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(self);
					builder.setTitle(self.getResources().getString(R.string.str_editor_tv_end_msg)).setItems
							(self.getResources().getStringArray(R.array.set_editor_endmenu_tv), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									boolean exit = true;
									switch (item) {
										case 0: // Save Global
											// The edited bounds are copied into the manager first,
											// so that saveLayout stores them; false saves globally
											// and true saves for the game.
											layoutmgr.copyLayout(state);

											layoutmgr.saveLayout(false, CustomizerTV.this.layout);
											break;
										case 1: // Save Game
											layoutmgr.copyLayout(state);
											layoutmgr.saveLayout(true, CustomizerTV.this.layout);
											break;
										case 2: // Stay in the editor
											exit = false;
											break;
										// Any other item closes without saving.
										default:
											break;
									}

									dialog.dismiss();

									// The polling thread is joined before finish, so it no longer
									// posts moves to the closing activity.
									if (exit) {
										stopUpdateThread();
										finish();
									}
								}
							});
					builder.create().show();
				}
			});
		} else {
			stopUpdateThread();
			finish();
		}
	}

	/**
	 * Show the help menu.
	 */
	@SuppressLint("NewApi")
	private void showHelp() {
		// AlertDialog.Builder.setView(int) exists only from API 21, so older versions show no
		// help.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
			alertDlg.setView(R.layout.help_customizer_tv);
			AlertDialog alert = alertDlg.create();
			alert.show();
		}
	}

	/**
	 * Starts the thread that handles updates to the screen bounds.
	 */
	private void startUpdateThread() {
		// A running thread is stopped first, so no more than one polling thread exists at a time.
		if (inputThread != null) {
			stopUpdateThread();
		}
		running = true;
		final CustomizerTV self = this;
		inputThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (running) {
					try {
						// On each tick, a nonzero direction either uses up one tick of the hold
						// delay or posts a move. A d-pad press therefore starts repeating after
						// about 400 ms and then moves every 20 ms.
						if (dpadX != 0 || dpadY != 0) {
							if (heldTicks > 0) {
								heldTicks--;
							} else {
								((Activity) self).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										moveSelectedBy(dpadX, dpadY);
									}
								});
							}
						}

						// Resizing has no hold delay and repeats every tick while the right stick
						// or a trigger is held.
						if (analogInput != 0) {
							((Activity) self).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									resizeSelectedBy(analogInput);
								}
							});
						}
						Thread.sleep(20);
					} catch (InterruptedException ignored) {}
				}
			}
		});
		inputThread.start();
	}

	/**
	 * Stops the update thread.
	 */
	private void stopUpdateThread() {
		// The thread checks running once per loop, so join returns within about one 20 ms sleep.
		running = false;
		if (inputThread != null) {
			try {
				inputThread.join();
			} catch (InterruptedException ignored) {}
			inputThread = null;
		}
	}

	/**
	 * Toggle between top and bottom screens if touchscreen is enabled
	 * in the current layout.
	 */
	private void toggleSelectedScreen() {
		// With no bottom screen, the selection stays on screenView1 and only the text is
		// refreshed.
		if (currentLayout.hasBottom) {
			if (selectedView == screenView1) {
				selectedView = screenView2;
				setViewAlpha(screenView1, 0.4f);
			} else {
				selectedView = screenView1;
				setViewAlpha(screenView2, 0.4f);
			}
			setViewAlpha(selectedView, 0.7f);
		}
		updateInfoText();
	}

	/**
	 * Update the text box displaying the screen dimensions.
	 */
	private synchronized void updateInfoText() {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) selectedView.getLayoutParams();
		// Width-4 fields keep the four values aligned in the monospace box.
		info.setText(String.format("X: %4d\nY: %4d\nW: %4d\nH: %4d", lp.leftMargin,
				lp.topMargin, lp.width,
				lp.height));
	}

	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// A restore while settings are not loaded ends the editor at once with result 4113 instead
		// of building views.
		if (!EmulatorSettings.settingsLoaded && savedInstanceState != null) {
			setResult(4113);
			finish();
			return;
		}

		Bundle extras = getIntent().getExtras();
		layout = extras.getInt("LAYOUT");
		dpadX = 0;
		dpadY = 0;
		analogInput = 0;
		// The d-pad hold delay starts full.
		heldTicks = NUM_HOLD_TICKS;
		backKeyed = false;

		screenSize = UiUtils.getUsableScreenSize(this, null);
		layoutmgr = new ScreenLayout(getApplicationContext(), screenSize.width,
				screenSize.height, true);
		// buildScreenLayout needs layoutmgr and layout set first; info is looked up after
		// setContentView because it lives in the inflated layout.
		rootView = buildScreenLayout();
		setContentView(rootView);

		info = findViewById(R.id.tv_editor_info);
		info.setTypeface(Typeface.MONOSPACE);

		View helpIcon = findViewById(R.id.tv_editor_help_icon);
		// Raised above the screen views, which were added after inflation and would otherwise be
		// drawn over these.
		rootView.bringChildToFront(helpIcon);
		rootView.bringChildToFront(info);

		if (android.os.Build.VERSION.SDK_INT >= 19) {
			rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}

		// rAspect is height over width: 256/192 for the rotated layouts 5 and 6, 192/256 for the
		// others, and the usable screen's own ratio for layout 4.
		switch (layout) {
			case 5:
			case 6:
				rAspect = 256.0 / 192.0;
				break;
			case 4:
				rAspect = (double) screenSize.height / (double) screenSize.width;
				break;
			default:
				rAspect = 192.0 / 256.0;
				break;
		}

		boolean hasGlobalLayout = EmulatorSettings.hasLayoutConfig(layout,
				false);
		boolean hasGameLayout = EmulatorSettings.hasLayoutConfig(layout,
				true);
		if (hasGlobalLayout || hasGameLayout) {
			List<String> list = new ArrayList<String>();
			String[] items = getResources().getStringArray(R.array.set_editor_startmenu_tv);
			// The default entry is always offered; the global and game entries are added only when
			// stored, and hasGlobalLayout is passed on so the listener can map indexes.
			list.add(items[0]);

			if (hasGlobalLayout) {
				list.add(items[1]);
			}
			if (hasGameLayout) {
				list.add(items[2]);
			}

			items = new String[list.size()];
			list.toArray(items);

			// In this branch the info text is filled by whichever action is chosen; the other
			// branch fills it right away.
			runOnUiThread(new StartMenuDialog(this, this, items, hasGlobalLayout));
		} else {
			updateInfoText();
		}

		startUpdateThread();
	}

	/**
	 * Handle joystick events.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// Axis reading needs API 12; earlier versions return false so the event is not consumed.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			boolean ret;

			float axisX = event.getAxisValue(MotionEvent.AXIS_X);
			float axisY = event.getAxisValue(MotionEvent.AXIS_Y);
			float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
			float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
			// A hat axis moves one pixel at once and also stores the direction, so the thread
			// repeats it after the hold delay.
			if (hatX > ANALOG_INIT || hatX < -ANALOG_INIT) {
				dpadX = (int) hatX;
				moveSelectedBy(dpadX, 0);
			} else {
				// Left-stick values past the dead zone map linearly onto 0 to 10 pixels per tick
				// and cancel the hold delay; 0.575 gives (0.575 - 0.15) / 0.85 * 10, about 5
				// pixels.
				if (axisX >= ANALOG_INIT) {
					dpadX = (int) ((axisX - ANALOG_INIT) * (1.0f / (1.0f - ANALOG_INIT)) *
							(float) ANALOG_LIMIT);
					heldTicks = 0;
				} else if (axisX <= -ANALOG_INIT) {
					dpadX = -(int) ((Math.abs(axisX) - ANALOG_INIT) * (1.0f / (1.0f - ANALOG_INIT)) *
							(float) ANALOG_LIMIT);
					heldTicks = 0;
				} else {
					dpadX = 0;
				}
			}
			if (hatY > ANALOG_INIT || hatY < -ANALOG_INIT) {
				dpadY = (int) hatY;
				moveSelectedBy(0, dpadY);
			} else {
				if (axisY >= ANALOG_INIT) {
					dpadY = (int) ((axisY - ANALOG_INIT) * (1.0f / (1.0f - ANALOG_INIT)) *
							(float) ANALOG_LIMIT);
					heldTicks = 0;
				} else if (axisY <= -ANALOG_INIT) {
					dpadY = -(int) ((Math.abs(axisY) - ANALOG_INIT) * (1.0f / (1.0f - ANALOG_INIT)) *
							(float) ANALOG_LIMIT);
					heldTicks = 0;
				} else {
					dpadY = 0;
				}
			}

			// Once both directions are idle, the hold delay is rearmed for the next press.
			if (dpadX == 0 && dpadY == 0) {
				heldTicks = NUM_HOLD_TICKS;
			}

			// The resize axis comes from the first pair that leaves the dead zone: Z/RZ, then
			// RX/RY, then the triggers, where the right trigger grows and the negated left trigger
			// shrinks.
			axisX = event.getAxisValue(MotionEvent.AXIS_Z);
			axisY = event.getAxisValue(MotionEvent.AXIS_RZ);
			if (Math.abs(axisX) < ANALOG_INIT && Math.abs(axisY) < ANALOG_INIT) {
				axisX = event.getAxisValue(MotionEvent.AXIS_RX);
				axisY = event.getAxisValue(MotionEvent.AXIS_RY);
			}
			if (Math.abs(axisX) < ANALOG_INIT && Math.abs(axisY) < ANALOG_INIT) {
				axisX = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
				axisY = -event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
			}
			// The horizontal axis wins over the vertical one, and either maps to at most 5 pixels
			// per tick. The event is consumed in every case.
			if (Math.abs(axisX) >= ANALOG_INIT) {
				analogInput = (int) (
						Math.signum(axisX) * ((Math.abs(axisX) - ANALOG_INIT) *
								(1.0f / (1.0f - ANALOG_INIT)) * (float) ANALOG_LIMIT_RESIZE));
				ret = true;
			} else if (Math.abs(axisY) >= ANALOG_INIT) {
				analogInput = (int) (
						Math.signum(axisY) * ((Math.abs(axisY) - ANALOG_INIT) *
								(1.0f / (1.0f - ANALOG_INIT)) * (float) ANALOG_LIMIT_RESIZE));
				ret = true;
			} else {
				analogInput = 0;
				ret = true;
			}

			return ret;
		}

		return false;
	}

	/**
	 * Handle key input events for moving, resizing and selecting screens
	 * and for the help, reset and background menus.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;

		// Every key is reported as handled, so none reach the default handling.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BUTTON_A: // Toggle selected screen
				toggleSelectedScreen();
				break;
			case KeyEvent.KEYCODE_BUTTON_B: // Show/Replace background
				showBackgroundDialog();
				backKeyed = true;
				break;
			case KeyEvent.KEYCODE_BUTTON_X: // Help Screen
				showHelp();
				break;
			case KeyEvent.KEYCODE_BUTTON_Y: // Reset Layout
				resetLayout();
				backKeyed = true;
				break;

			// The d-pad keys only set the direction; the update thread performs the move until
			// onKeyUp resets it to zero.
			case KeyEvent.KEYCODE_DPAD_UP:
				dpadY = -1;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				dpadY = 1;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				dpadX = -1;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				dpadX = 1;
				break;

			// Shoulder buttons change the width by one pixel per key-down event, including repeats
			// while held.
			case KeyEvent.KEYCODE_BUTTON_L1:
			case KeyEvent.KEYCODE_BUTTON_L2:
				resizeSelectedBy(-1);
				break;
			case KeyEvent.KEYCODE_BUTTON_R1:
			case KeyEvent.KEYCODE_BUTTON_R2:
				resizeSelectedBy(1);
				break;
			default:
				break;
		}
		ret = true;

		return ret;
	}

	/**
	 * Handle key events. Releasing the back key leaves the editor, showing
	 * the exit menu first if changes have been made.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret;

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				confirmExit();
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
				dpadY = 0;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				dpadX = 0;
				break;

			default:
				break;
		}

		ret = true;

		return ret;
	}

	@Override
	protected void onDestroy() {
		// The thread is also stopped here for when the activity ends without going through the
		// exit menu.
		stopUpdateThread();
		super.onDestroy();
	}

	/**
	 * Set system UI flags.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Immersive flags are applied again each time the window regains focus, such as after a
		// dialog closes.
		if (hasFocus && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}
}
