/*
 * Keeps a busy screen up while the native side reports a save in progress and closes it when
 * saving ends.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.aldetro.drastic.DraSticJNI;

import nds.swbjldjcz.R;

public class SaveActivity extends Activity{

	 @Override
     protected void onCreate(Bundle icicle) {
   	  super.onCreate(icicle);
   	  getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	                 WindowManager.LayoutParams.FLAG_FULLSCREEN);    
   	  setContentView(R.layout.busy_activity);
   	  ((TextView)findViewById(R.id.tw_busymsg)).setTypeface(TypefaceHelper.getDefaultTypeface(getApplicationContext()));
  	  ((TextView)findViewById(R.id.tw_busymsg)).setText(getResources().getString(R.string.str_menu_saving_busy));
  	  Thread stateThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Polls every 50 ms; an interrupt only cuts one sleep short before the next check.
				while(DraSticJNI.isSaving()) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {}
				}
				// If no save is running at start, the screen closes at once.
				finish();
			}
		});
  	  stateThread.start();
   	}
}
