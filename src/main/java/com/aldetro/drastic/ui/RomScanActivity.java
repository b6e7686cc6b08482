/*
 * Shows a busy message while a background thread looks for the ROM folder, then closes itself.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.aldetro.drastic.data.EmulatorSettings;

import java.io.File;

import nds.swbjldjcz.R;

public class RomScanActivity extends Activity{

	private void scanForRom() {
    	Thread scanThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The search runs off the main thread so the busy screen keeps drawing.
					String romRoot = RomSelector.findRomRoot();
					if(romRoot!=null) {
						File result = new File(romRoot);
						if (result.exists()) {
							// basePath changes only when a root was found and exists on disk;
							// otherwise it keeps its old value.
							EmulatorSettings.basePath = result.getAbsolutePath();
						}
					}
				} catch(Exception e) {}
				// Reached after success, nothing found or an exception alike.
				finish();
			}
		});
    	scanThread.start();
	}
	 @Override
     protected void onCreate(Bundle icicle) {
   	  super.onCreate(icicle);
   	  getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	                 WindowManager.LayoutParams.FLAG_FULLSCREEN);    
   	  setContentView(R.layout.busy_activity);
   	  ((TextView)findViewById(R.id.tw_busymsg)).setTypeface(TypefaceHelper.getDefaultTypeface(getApplicationContext()));
  	  ((TextView)findViewById(R.id.tw_busymsg)).setText(getResources().getString(R.string.str_menu_romscan));
   	  scanForRom();
	}
}
