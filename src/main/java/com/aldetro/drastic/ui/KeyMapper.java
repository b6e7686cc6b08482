/*
 * Asks the user to press a key for each controller slot in a range and records the codes. The
 * range is 0–16, or 16–29 when INPUTTYPEEXT is set. onKeyDown notes the pressed code, and a
 * matching onKeyUp passes it to recordKey. Skip passes -1 instead. Once the range is full,
 * recordKey saves it through EmulatorSettings with the device name, returns result 4106 and
 * closes. Cancel closes without saving.
 */
package com.aldetro.drastic.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.aldetro.drastic.data.EmulatorSettings;
import com.aldetro.drastic.ui.controller.ICadeMapper;
import com.aldetro.drastic.ui.controller.VirtualController;

import nds.swbjldjcz.R;

public class KeyMapper extends Activity implements OnClickListener {
	
	private String	deviceName;
	private int 	pendingKey;
	private int 	currentIndex;
	private int		firstIndex;
	private int 	lastIndex;
	/**
	 * Indexed by slot number and sized 29 so both ranges fit; only firstIndex to lastIndex-1 is
	 * filled.
	 */
	private int		mappedKeys[];

	private IdMap			idMap;
	private TextView		promptText;
	private ICadeMapper keyRemapper;

	/**
	 * A key already given to an earlier slot in this run is ignored and the prompt stays. -1 is
	 * never treated as a duplicate, so any number of slots can be skipped.
	 */
	private void recordKey(int keyCode) {
		if (keyCode >= 0) {
			  for(int i=this.firstIndex; i<currentIndex; i++) {
				  if (this.mappedKeys[i] == keyCode) return;
			  }
		}
		  
		this.mappedKeys[this.currentIndex++] = keyCode;
		if (this.currentIndex >= this.lastIndex) {
          this.currentIndex = this.firstIndex;
          EmulatorSettings.setKeyMappingRange(this.mappedKeys, this.deviceName, this.firstIndex, this.lastIndex);
          // The device name comes from the last recorded key that had a device, or the placeholder
          // if none did.
          this.getIntent().putExtra("DEVICENAME", (this.deviceName == null) ? "<unknown device>" : this.deviceName);
          this.setResult(4106, this.getIntent());
          finish();
		} else {
		  String name = VirtualController.buttonName(this.currentIndex);
		  if (name != null) {
		    promptText.setText(name);
		  } else {
		    // A slot without a name is stored as -1 and this recurses to the next slot until a
		    // named slot or the end is reached.
		    recordKey(-1); // no name for this slot: skip it
		  }
		}
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		KeyEvent remappedEvent = this.keyRemapper.remapKeyEvent(event);
		if (remappedEvent != null) {
			return super.dispatchKeyEvent(remappedEvent);
		}
		return true;
	}

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
        case R.id.btn_skip_keymap:
        	recordKey(-1);
        	break;
        case R.id.btn_cancel_keymap:
          	// No result is set on cancel, and nothing is saved.
          	currentIndex = this.firstIndex;
            finish();
          	break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	this.setContentView(R.layout.keymapper);
    	final ViewGroup rootView = (ViewGroup)this.findViewById(R.id.keymapper_root);
    	TypefaceHelper.applyTypeface(TypefaceHelper.getDefaultTypeface(getApplicationContext()) , rootView);
    	Bundle b = this.getIntent().getExtras();
    	boolean inputExtended = b.getBoolean("INPUTTYPEEXT",false);

        this.idMap = new IdMap();
        this.idMap.clear();
  	  
      this.currentIndex = 0;
      // 16 slots normally; the extended range has 13 slots, 16 to 28.
      this.lastIndex = 16;
      this.pendingKey = -1;
      
      if (inputExtended) {
    	  this.currentIndex=16;
    	  this.lastIndex=29;
      }
      this.firstIndex =  this.currentIndex;
      this.deviceName = null;
      this.mappedKeys = new int[29];

      promptText = (TextView)findViewById(R.id.tw_mapbutton);
	  String name = VirtualController.buttonName(this.currentIndex);
      promptText.setText(name);
    	((Button)findViewById(R.id.btn_cancel_keymap)).setOnClickListener(this);
    	((Button)findViewById(R.id.btn_skip_keymap)).setOnClickListener(this);
    	rootView.setFocusableInTouchMode(true);
		  this.keyRemapper = ICadeMapper.getInstance();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Auto-repeats are ignored so a held key is not recorded again.
      if ( event.getRepeatCount() > 0 ) return true;
      // Only the code is noted here. A key counts only when the following key-up has the same
      // code.
      this.pendingKey = keyCode;
      return true;
    }
    
    @SuppressLint("InlinedApi")
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
      if (event.getRepeatCount() > 0) return true;
      if (this.pendingKey == keyCode) {
        	// Keeps the previous device name when the event has no device.
        	if (event.getDevice() != null) this.deviceName = event.getDevice().getName(); 
         recordKey(keyCode);
      }
      return true;
    }

}
