/*
 * Edits one custom cheat held by the native layer through DraSticJNI. A CheatMode extra of 1 opens
 * an empty form for a new cheat. Any other value loads the cheat given by the CheatID extra, shows
 * it read-only and allows only toggling or deleting it. Saving a new cheat parses the code text
 * into 32-bit words, refuses duplicates, then adds it and reports the native result. A game
 * controller is bound in onCreate, paused and resumed with the activity and exited in onDestroy;
 * its buttons and stick become Android key presses, and every dispatched key event passes through
 * the ICade mapper.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.data.EmulatorSettings;
import com.aldetro.drastic.ui.controller.ControllerHelper;
import com.aldetro.drastic.ui.controller.ICadeMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nds.swbjldjcz.R;

public class CheatEditor extends Activity implements View.OnClickListener, ControllerListener {
	private EditText nameEdit;
	private EditText codeEdit;
	/**
	 * 1 for a new cheat; any other value means an existing one is being viewed.
	 */
	private int cheatMode;
	/**
	 * -1 for a new cheat. Otherwise it is the index from the CheatID extra, used for reading,
	 * enabling and removing.
	 */
	private int cheatId;
	private Controller controller;
    private ICadeMapper keyMapper;
    /**
     * True while the stick is pushed past the 0.5 threshold, so one push gives only one key press
     * until the stick returns to centre.
     */
    private boolean analogHeld;

    /**
     * Decodes the native name bytes with the platform default charset. Any exception gives an
     * empty name.
     */
    private final String readCheatName(int cheatId) {
		try {
			byte[] buf = DraSticJNI.getCustomCheatName(cheatId);
			return new String(buf);
		} catch(Exception e) {
			return "";
		}
	}
	// Convert a cheat code string into a list of integers
	private List<Integer> parseCodes(String in) {
		List<Integer> parsedCodes = new ArrayList<Integer>();
		in = in.replace("\n", " ");
		in = in.replace("\r", " ");
		// Line breaks become spaces and runs of spaces collapse to one, so each code word becomes
		// one token.
		while(in.contains("  ")) {
			in = in.replace("  ", " ");
		}
		// Codes come in address/value pairs, so an odd token count is rejected. Empty text trims
		// to one empty token and fails here too.
		String[] codes = in.trim().split(" ");
		if(codes.length%2 != 0) {
			throw new NumberFormatException("Invalid cheat format");
		}
		for(String s : codes) {
			// Characters other than letters and digits are stripped, so 0200-0000 reads as
			// 02000000. A letter past F still fails the hex parse with NumberFormatException.
			s = s.replaceAll("[^A-Za-z0-9]", "");
			// Parsing as a long first lets words with the top bit set fit. FFFFFFFF gives
			// 4294967295, which the int cast turns into -1.
			parsedCodes.add((int)(long)Long.valueOf(s, 16));
		}
		return parsedCodes;
	}
	// Show a toast from any thread
	private void showToast(final String message, final int duration) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, duration).show();
			}
		});
	}
	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
		// Every key event goes through the ICade mapper. A null result is reported as handled and
		// dispatched nowhere.
		KeyEvent mappedEvent = keyMapper.remapKeyEvent(event);
        if(mappedEvent != null) {
			return super.dispatchKeyEvent(mappedEvent);
		}
		return true;
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btn_cheat_delete:
				// Delete button tapped
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString(R.string.str_gm_cheats_delete_confirm))
						.setCancelable(false)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Removes the cheat natively, then closes the editor.
								DraSticJNI.removeCustomCheat(cheatId);
								finish();
								dialog.cancel();
							}
						})
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
				break;
			case R.id.btn_cheat_save:
				// Check if Enable box is checked
				boolean enabled = ((CheckBox)findViewById(R.id.cb_custom_cheat_enable)).isChecked();
				// Only a new cheat is parsed and added; an existing one just has its enable flag
				// saved.
				if(cheatMode == 1) {
					try {
						// Report codes (just for debugging)
						List<Integer> codes = parseCodes(codeEdit.getText().toString());
						// Pairs are logged as two 8-digit hex words. parseCodes guarantees an even
						// count, so i+1 is always in range.
						for(int i = 0; i < codes.size(); i+=2) {
							UiUtils.logDebug(String.format("%08X %08X", codes.get(i), codes.get(i+1)));
						}
						int[] codeBuffer = new int[codes.size()];
						for(int i = 0; i < codes.size(); i++) {
							codeBuffer[i] = codes.get(i);
						}
						// Check if this code is already added
						int dupeFound = DraSticJNI.findCustomCheat(codeBuffer, codeBuffer.length);
						// A non-negative index means the same code words are already stored. The
						// warning's OK button closes the editor, and break leaves the switch
						// without adding.
						if(dupeFound >= 0) {
							AlertDialog.Builder warnBuilder = new AlertDialog.Builder(this);
							warnBuilder.setMessage(getResources().getString(R.string.str_gm_custom_warning))
									.setCancelable(false)
									.setNeutralButton("OK", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												finish();
											}
									});
							AlertDialog warnAlert = warnBuilder.create();
							warnAlert.show();
							break;
						}
						// Ensure cheats dir exists
						File cheatsDir = new File(EmulatorSettings.getUserDataPath()+"/cheats");
						if(!cheatsDir.exists()) {
							cheatsDir.mkdirs();
						}
						int result = DraSticJNI.addCustomCheat(nameEdit.getText().toString(), codeBuffer, codeBuffer.length, enabled);
						// 0 closes the editor. 1 and 2 show an add or save error and keep the form
						// open. Other values do nothing.
						switch(result) {
							case 0:
								// Operation successful
								finish();
								break;
							case 1:
								// Error adding cheat
								showToast(getResources().getString(R.string.str_gm_custom_error_add), Toast.LENGTH_LONG);
								break;
							case 2:
								// Error saving cheat
								showToast(getResources().getString(R.string.str_gm_custom_error_save), Toast.LENGTH_LONG);
								break;
							default:
								break;
						}
					} catch(Exception e) {
						// Any exception, including a NumberFormatException from parseCodes, is
						// logged and reported as an invalid code, and the form stays open.
						UiUtils.logDebug(e.getMessage());
						showToast(getResources().getString(R.string.str_gm_custom_invalid), Toast.LENGTH_LONG);
					}
					break;
				} else {
					// Only alter enable state
					DraSticJNI.setCustomCheatEnabled(cheatId, enabled);
				}
			// Existing cheats fall through from the save case to here, so saving the enable state
			// also closes the editor.
			case R.id.btn_cheat_edit_back:
				finish();
				break;
			default:
				break;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		int layoutId;
		super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Leave if the settings are not loaded while restoring a saved state
        if(!EmulatorSettings.settingsLoaded && savedInstanceState != null) {
			// Returns this result code to the caller and closes before any view or controller is
			// set up.
			setResult(4113);
			finish();
			return;
		}
		// TV devices get their own theme and layout, chosen before setContentView.
		if(UiUtils.isTelevision(this)) {
			setTheme(R.style.AppTvTheme);
			layoutId = R.layout.cheat_edit_tv;
		} else {
			layoutId = R.layout.cheat_edit;
		}
		setContentView(layoutId);
		ViewGroup layout = (ViewGroup)findViewById(R.id.cheat_edit_root);
        Typeface typeface = TypefaceHelper.getDefaultTypeface(getApplicationContext());
        TypefaceHelper.applyTypeface(typeface, layout);
		((LinearLayout)findViewById(R.id.btn_cheat_edit_back)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_cheat_save)).setOnClickListener(this);
		nameEdit = (EditText)findViewById(R.id.cheat_name);
		codeEdit = (EditText)findViewById(R.id.cheat_code);
		codeEdit.setTypeface(Typeface.MONOSPACE);
		cheatMode = getIntent().getExtras().getInt("CheatMode");
		// Stays -1 for a new cheat; only the else branch reads CheatID.
		cheatId = -1;
		if(cheatMode == 1) {
			// Cheat ID is undefined for new cheats
			((TextView)findViewById(R.id.cheat_edit_title)).setText(R.string.str_gm_cheats_add);
			((Button)findViewById(R.id.btn_cheat_delete)).setVisibility(View.INVISIBLE);
			((CheckBox)findViewById(R.id.cb_custom_cheat_enable)).setChecked(false);
			nameEdit.setEnabled(true);
			codeEdit.setEnabled(true);
		} else {
			// Get selected cheat data
			((TextView)findViewById(R.id.cheat_edit_title)).setText(R.string.str_gm_cheats_edit);
			((Button)findViewById(R.id.btn_cheat_delete)).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.btn_cheat_delete)).setOnClickListener(this);
			cheatId = getIntent().getExtras().getInt("CheatID");
			String cheatName = readCheatName(cheatId);
			// The words are read as consecutive address/value pairs; null means there are no codes
			// to show.
			int[] cheatData = DraSticJNI.getCustomCheatData(cheatId);
			nameEdit.setText(cheatName);
			((CheckBox)findViewById(R.id.cb_custom_cheat_enable)).setChecked(DraSticJNI.getCustomCheatEnabled(cheatId));
			if(cheatData != null) {
				// Show each code pair on its own line
				for(int i = 0; i < cheatData.length; i+=2) {
					codeEdit.append(String.format("%08X %08X", cheatData[i], cheatData[i+1]));
					// A newline goes between pairs but not after the last: with 4 words, i=0 adds
					// one and i=2 does not.
					if(i < cheatData.length-2) {
						codeEdit.append("\n");
					}
				}
			}
			// Dim the fields to show them as disabled
			nameEdit.setFocusable(false);
			// Not focusable but still clickable, so taps do not start editing. Long press is off,
			// so no text selection menu appears.
			nameEdit.setClickable(true);
			nameEdit.setLongClickable(false);
			codeEdit.setFocusable(false);
			codeEdit.setClickable(true);
			codeEdit.setLongClickable(false);
			nameEdit.setTextColor(Color.GRAY);
			codeEdit.setTextColor(Color.GRAY);
			// Hide the keyboard as "disabled" edit fields don't do it automatically.
			nameEdit.setInputType(InputType.TYPE_NULL);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
        // The listener is set only when an instance exists and ControllerHelper.reconnect reports
        // success. Events arrive through a Handler created on the UI thread.
        controller = Controller.getInstance(getApplicationContext());
        if(controller != null && ControllerHelper.reconnect(controller,getApplicationContext())) {
	        controller.setListener(this, new Handler());
		}
        analogHeld = false;
        keyMapper = ICadeMapper.getInstance();
	}

	/**
	 * Exits the controller before the activity is torn down.
	 */
	public void onDestroy() {
		if (controller != null) {
			controller.exit();
		}
		super.onDestroy();
	}

	@Override
	public void onKeyEvent(com.bda.controller.KeyEvent event) {
		// Translate controller buttons into Android key presses
		int action = event.getAction();
		// The controller's press is a press; every other value is treated as release.
		if (action == com.bda.controller.KeyEvent.ACTION_DOWN) {
			action = android.view.KeyEvent.ACTION_DOWN;
		} else {
			action = android.view.KeyEvent.ACTION_UP;
		}
		int androidKeyCode;
		int controllerKeyCode = event.getKeyCode();
		// A maps to Enter and the d-pad to the d-pad keys. Other buttons get -1 and are ignored.
		switch (controllerKeyCode) {
			case com.bda.controller.KeyEvent.KEYCODE_BUTTON_A:
				androidKeyCode = android.view.KeyEvent.KEYCODE_ENTER;
				break;
			case com.bda.controller.KeyEvent.KEYCODE_BUTTON_B:
				// Back goes straight through the key dispatch
				dispatchKeyEvent(new KeyEvent(action, android.view.KeyEvent.KEYCODE_BACK));
				// B forwards its press and its release separately, whereas the other buttons act
				// only on press.
				return;
			case com.bda.controller.KeyEvent.KEYCODE_DPAD_UP:
				androidKeyCode = android.view.KeyEvent.KEYCODE_DPAD_UP;
				break;
			case com.bda.controller.KeyEvent.KEYCODE_DPAD_DOWN:
				androidKeyCode = android.view.KeyEvent.KEYCODE_DPAD_DOWN;
				break;
			case com.bda.controller.KeyEvent.KEYCODE_DPAD_LEFT:
				androidKeyCode = android.view.KeyEvent.KEYCODE_DPAD_LEFT;
				break;
			case com.bda.controller.KeyEvent.KEYCODE_DPAD_RIGHT:
				androidKeyCode = android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
				break;
			default:
				androidKeyCode = -1;
				break;
		}
		// Releases are dropped, because a press already injects a full down and up pair.
		if(androidKeyCode != -1 && (action == android.view.KeyEvent.ACTION_DOWN)) {
			final int code = androidKeyCode;
			try {
				// Instrumentation's synchronous key injection may not run on the main thread, so
				// each press gets its own short thread.
				new Thread() {
					public void run() {
						Instrumentation inst = new Instrumentation();
						inst.sendKeyDownUpSync(code);
					}
				}.start();
			} catch(Exception e) {
				
			}
		}
	}

	@Override
	public void onMotionEvent(MotionEvent event) {
		// Stick readings beyond 0.5 in either direction count as a push. Y is tested before X, so
		// a diagonal such as (0.7, 0.7) gives DPAD_DOWN.
		float axisX = event.getAxisValue(MotionEvent.AXIS_X);
        float axisY = event.getAxisValue(MotionEvent.AXIS_Y);
        int keyCode;
        
        if (axisY > 0.5f) {
        	// Only the first reading past the threshold sends a key. Later readings send nothing
        	// until the stick centres.
        	if(analogHeld) {
        		keyCode = -1;
        	} else {
                keyCode = android.view.KeyEvent.KEYCODE_DPAD_DOWN;
                analogHeld = true;
            }
        } else if (axisY < -0.5f) {
        	if(analogHeld) {
        		keyCode = -1;
        	} else {
        		keyCode = android.view.KeyEvent.KEYCODE_DPAD_UP;
        		analogHeld = true;
        	}
        } else if (axisX > 0.5f) {
        	if(analogHeld) {
        		keyCode = -1;
        	} else {
        		keyCode = android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
        		analogHeld = true;
        	}
        } else if (axisX < -0.5f) {
        	if(analogHeld) {
        		keyCode = -1;
        	} else {
        		keyCode = android.view.KeyEvent.KEYCODE_DPAD_LEFT;
        		analogHeld = true;
        	}
        } else {
        	// Analog returned to centre
        	analogHeld = false;
        	keyCode = -1;
        }
		// As with button presses, each stick push injects one down and up pair from a new thread.
		if(keyCode != -1) {
			final int code = keyCode;
			try {
				new Thread() {
					public void run() {
						Instrumentation inst = new Instrumentation();
						inst.sendKeyDownUpSync(code);
					}
				}.start();
			} catch(Exception e) {
				
			}
		}
	}

	@Override
	public void onStateEvent(StateEvent event) {
		
	}
	@Override
	public void onPause() {
		// Forwards the pause to the controller when one was obtained.
		if (controller != null) {
			controller.onPause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		// Forwards the resume to the controller before the activity resumes.
		if (controller != null) {
			controller.onResume();
		}
		super.onResume();
	}
}
