/*
 * Shows a read-only list of device-to-mapping pairs read from a string-array resource, whose id
 * arrives in the MAPPINGID extra, under the title from MAPPINGNAME. Each array entry is split on
 * ';' into a device column and a mapping column. When the bda controller connects, its buttons and
 * stick are turned into ordinary key presses (Enter, D-pad up/down, Back), so that controller can
 * drive the list. The controller is paused, resumed and exited along with the activity's own
 * lifecycle.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.aldetro.drastic.ui.controller.ControllerHelper;

import nds.swbjldjcz.R;

public class MappingInfo extends Activity implements android.view.View.OnClickListener, ControllerListener{
	private ListView mappingList;
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.btn_back_mapping_info:
            finish();
			break;
		}
	}

	/**
	 * Rows pick the TV or normal row layout from isTvMode, which onCreate sets before this adapter
	 * is created.
	 */
	private class MappingInfoAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private String[] entry;
		private int itemlen;

		public MappingInfoAdapter(Context context, String[] items) {
			inflater = LayoutInflater.from(context);
			entry = items;
			itemlen = 0;
			if( entry!=null ) itemlen = entry.length;
		}
		@Override
		public int getCount() { return itemlen; }
		@Override
		public Object getItem(int position) { return entry[position];}
		@Override
		public long getItemId(int position) { return position; }

		class MappingViewHolder {
			TextView deviceText;
			TextView mappingText;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MappingViewHolder holder;
			String[] item = null;
			if (convertView == null) {
				convertView = inflater.inflate(isTvMode?R.layout.mapping_info_view_tv:R.layout.mapping_info_view, null);
				holder = new MappingViewHolder();
				holder.deviceText = (TextView) convertView.findViewById(R.id.text_device);
				holder.mappingText = (TextView) convertView.findViewById(R.id.text_mapping);
				convertView.setTag(holder);
		    	}
			else {
				holder = (MappingViewHolder) convertView.getTag();
		    	}
			
			try {
				// Each entry has the form "device;mapping". Entries without a semicolon throw on
				// item[1], which is caught, and show no mapping text.
				item =  (entry[position]).split(";");			
				holder.deviceText.setText(item[0]);
				holder.mappingText.setText(item[1]);			
			} catch (Exception e) {
				holder.mappingText.setText("");
			}
			return convertView;
		}
	}//MappingInfoAdapter
	
	/**
	 * Null when the library returns no instance; every use checks for that.
	 */
	private Controller controller;
    /**
     * Latch for the stick, so one push past the threshold yields one arrow press rather than a
     * stream.
     */
    private boolean axisHeld;
    private boolean isTvMode;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		isTvMode = UiUtils.isTelevision(this);
		final int layoutId;
		if (isTvMode) {
			setTheme(R.style.AppTvTheme);
			layoutId = R.layout.mapping_info_tv;
		}
		else {
			layoutId = R.layout.mapping_info;
		}
		setContentView(layoutId);
		final ViewGroup rootView = (ViewGroup)findViewById(R.id.mapping_info_root);
		final Typeface typeFace=TypefaceHelper.getDefaultTypeface(getApplicationContext());
		TypefaceHelper.applyTypeface(typeFace, rootView);
		final LinearLayout btnBack = (LinearLayout)findViewById(R.id.btn_back_mapping_info);
		btnBack.setOnClickListener(this);
		// Must name a string-array resource; it supplies every row.
		final int res = getIntent().getExtras().getInt("MAPPINGID");
		final String modename = getIntent().getExtras().getString("MAPPINGNAME");
		String [] mappingInfoString;
		mappingInfoString = getResources().getStringArray(res);
		final TextView textView;
		textView = ((TextView)findViewById(R.id.title_mapping_info));
		textView.setText(modename);
		mappingList = (ListView)findViewById(R.id.mapping_info_list);
		final MappingInfoAdapter adap = new MappingInfoAdapter(getApplicationContext(), mappingInfoString);
		mappingList.setAdapter(adap);
		
		controller = Controller.getInstance(getApplicationContext());
		// The listener is registered only after ControllerHelper.reconnect succeeds; otherwise no
		// controller callbacks arrive and normal input alone drives the list.
		if (controller!=null && ControllerHelper.reconnect(controller,getApplicationContext())) { 
			controller.setListener(this, new Handler());
		}
		axisHeld = false;
    }
	
	@Override
	public void onDestroy(){
		if(null != controller) {
			controller.exit();
    	}    	
    	super.onDestroy();
	}

	@Override
	public void onKeyEvent(com.bda.controller.KeyEvent event) {
		final int keyCode = event.getKeyCode();
		int defKey = -1; 
		// Any action other than down is treated as up.
		final int downAction = (event.getAction() == android.view.KeyEvent.ACTION_DOWN) ? 
			android.view.KeyEvent.ACTION_DOWN : android.view.KeyEvent.ACTION_UP;
		// translate controller keys into list navigation keys
		switch(keyCode) {
		case android.view.KeyEvent.KEYCODE_BUTTON_A:
			defKey = android.view.KeyEvent.KEYCODE_ENTER;
			break;															
		case android.view.KeyEvent.KEYCODE_DPAD_UP:	
			defKey = android.view.KeyEvent.KEYCODE_DPAD_UP; 
			break;															
		case android.view.KeyEvent.KEYCODE_DPAD_DOWN:	
			defKey = android.view.KeyEvent.KEYCODE_DPAD_DOWN; 
			break;
		// Back is dispatched with the controller's own action, so both down and up arrive and the
		// default Back handling closes the screen.
		case android.view.KeyEvent.KEYCODE_BUTTON_B:	
			dispatchKeyEvent(new android.view.KeyEvent(downAction, android.view.KeyEvent.KEYCODE_BACK));
			return;
		default:
			break;
		}

		// Other keys are injected only on down; sendKeyDownUpSync sends a full press itself, so
		// the controller's up is ignored.
		if(defKey != -1) {
			if(downAction==android.view.KeyEvent.ACTION_DOWN) {
				try {
					final int key = defKey;
					// Instrumentation's sync send methods may not be called from the main
					// application thread, so each press gets its own short-lived thread.
					Thread thread = new Thread() {
						@Override
						public void run() {
							Instrumentation inst = new Instrumentation();
							inst.sendKeyDownUpSync(key);
						}
					};
					thread.start();
				} catch (Exception e) {}
			}
		}
	}

	@Override
	public void onMotionEvent(MotionEvent event) {
		// Only the vertical axis is read, since the list needs just up and down.
		final float vert = event.getAxisValue(MotionEvent.AXIS_Y);
		int arrow = -1;
	      // Example: vert 0.8 with axisHeld false sends one DPAD_DOWN and sets the latch; 0.9 next
	      // sends nothing; 0.2 clears the latch so the next push fires again. Exactly ±0.5 counts
	      // as centred.
	      if (vert > .5f) {
	          if (!axisHeld) {
	              arrow = android.view.KeyEvent.KEYCODE_DPAD_DOWN;
	              axisHeld = true;
	          }
	      } else if (vert < -.5f) {
	          if (!axisHeld) {
	        	  arrow = android.view.KeyEvent.KEYCODE_DPAD_UP;
	              axisHeld = true;
	          }
	      } else {
	          axisHeld = false;
	      }
	     if(arrow != -1) {
	          try {
	          	final int key = arrow;
				Thread thread = new Thread() {
					@Override
					public void run() {
						Instrumentation inst = new Instrumentation();
						inst.sendKeyDownUpSync(key);
					}
				};
				thread.start();
			} catch (Exception e) {}
	     }
	}

	@Override
	public void onStateEvent(StateEvent event) {
	
	}

	@Override
	public void onPause(){
        // Forwarded so the controller follows the activity's pause and resume.
        if (controller!=null) controller.onPause();
        super.onPause();
	}

	 @Override
	 public void onResume(){
		 if (controller!=null) controller.onResume();
		 super.onResume();
	 }
}
