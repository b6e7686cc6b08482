/*
 * Lets the user bind physical keys to emulator button slots from a TV-style list. onCreate builds
 * one row for each named slot in a range chosen by the INPUTTYPEEXT extra. Clicking a row marks it
 * pending and sets waitingforkey. The next accepted key press in onKeyDown is then either
 * rejected, because another slot already uses it, or stored through
 * EmulatorSettings.setKeyMapping. dispatchKeyEvent passes every event through ICadeMapper first,
 * and leaving the screen always goes through exitWithMappingCheck.
 */
package com.aldetro.drastic.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldetro.drastic.data.EmulatorSettings;
import com.aldetro.drastic.ui.controller.ICadeMapper;
import com.aldetro.drastic.ui.controller.VirtualController;

import java.util.ArrayList;
import java.util.List;

import nds.swbjldjcz.R;

public class KeyMapperTV extends Activity implements android.view.View.OnClickListener{

	private ListView keylist;
	private IdMap inputinitializer;
	private TextView textView;
	private String deviceName;
	/**
	 * Set when a row is clicked and cleared once a key is stored or rejected; it switches
	 * onKeyDown from navigation to capture.
	 */
	private boolean waitingforkey;
	/**
	 * From the INPUTTYPEEXT extra; true lists slots 16..28 instead of 0..15.
	 */
	private boolean extrainput;
	private String modename;
	/**
	 * keyIndex is the slot in EmulatorSettings.activeKeyMap being bound; listIndex is the list
	 * row. They can differ because slots without a button name get no row.
	 */
	private int keyIndex, listIndex;
	/**
	 * Slots from loopStart (inclusive) to loopEnd (exclusive) are listed; baseIndex only seeds
	 * loopStart.
	 */
	private int loopStart,loopEnd,baseIndex;
	/**
	 * Becomes true only when a key is stored; clearing with X leaves it unchanged.
	 */
	private boolean mappingchanged;
	private ICadeMapper	inputConverter;
	
	/**
	 * Returns DEVICENAME with result 4106 only when mappingchanged. If slot 20 of the active map
	 * is negative, the close instead happens from the dialog's button after the message is shown.
	 */
	private void exitWithMappingCheck() {
		final int keyMap[] = EmulatorSettings.activeKeyMap;
		boolean finished = true;
		// A null key map skips the check and closes straight away.
		if(keyMap!=null && keyMap[20]<0) {
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
			dlgBuilder.setMessage(getResources().getString(R.string.str_set_no_menu_mapping))
		       .setCancelable(false)
		       .setNeutralButton(getResources().getString(R.string.str_menu_close), new DialogInterface.OnClickListener() {
		    	   public void onClick(final DialogInterface dialog, final int id) {
		    		   dialog.dismiss();
		    			if(mappingchanged){
		    				// Falls back to a placeholder when no captured key carried an input
		    				// device.
		    				getIntent().putExtra("DEVICENAME", deviceName!=null?deviceName:"<unknown device>");
		    				setResult(4106, getIntent());		    				
		    			}
		    			finish();
		    	   }
		       });
			AlertDialog dialog = dlgBuilder.create();
			dialog.show();
			finished = false;
		}
		if(finished) {
			if(mappingchanged){
				getIntent().putExtra("DEVICENAME", deviceName!=null?deviceName:"<unknown device>");
				setResult(4106, getIntent());		    				
			}
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.btn_back_keymapper_tv:
			exitWithMappingCheck();
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setTheme(R.style.AppTvTheme);
		setContentView(R.layout.keymapper_tv);
		final ViewGroup rootView = (ViewGroup)findViewById(R.id.keymapper_tv_root);
		final Typeface typeFace=TypefaceHelper.getDefaultTypeface(getApplicationContext());
		TypefaceHelper.applyTypeface(typeFace, rootView);
		
		final LinearLayout btnBack = (LinearLayout)findViewById(R.id.btn_back_keymapper_tv);
		btnBack.setOnClickListener(this);

		Bundle extras = getIntent().getExtras();
		extrainput = extras.getBoolean("INPUTTYPEEXT", false);
		inputinitializer = new IdMap();
		inputinitializer.clear();
		baseIndex = 0 ; 
		loopEnd = 16;
		if(extrainput){
			baseIndex = 16;
			loopEnd = 29;
			modename=getResources().getString(R.string.str_set_keymap_extra);
		}else{
			modename=getResources().getString(R.string.str_set_keymap);
		}
		loopStart=baseIndex;
		deviceName  = null;
		waitingforkey = false;
		mappingchanged = false;
		deviceName = null;
		
		textView = ((TextView)findViewById(R.id.title_keymapper_tv));
		textView.setText(modename);
		
		keylist = (ListView) findViewById(R.id.keymapper_tv_list);
		// The adapter wraps this list directly, so edits to its items show after
		// notifyDataSetChanged.
		List<KeyMapping> itemList = BuildMappingItems();
		keylist.setAdapter(new KeyMapAdapter(getApplicationContext(), itemList));
		keylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> clickedAdap,
					View clickedView, int position, long id) {
				KeyMapAdapter speedadap = (KeyMapAdapter)(clickedAdap.getAdapter());
				// Records which row and slot the next captured key belongs to; setPendingText
				// keeps the old text for revertMapping.
				listIndex = position;
				keyIndex = speedadap.getKeyIndex(listIndex);
				speedadap.setPendingText(position, getResources().getString(R.string.str_set_keyinput_wait));
				speedadap.notifyDataSetChanged();
				waitingforkey = true;
			}
		});
		inputConverter = ICadeMapper.getInstance();
	}

	/**
	 * Every key is remapped by ICadeMapper first; a null result drops the event entirely.
	 */
	public boolean dispatchKeyEvent(final android.view.KeyEvent event){
		final int actualKeyCode = event.getKeyCode();
		final android.view.KeyEvent keyWanted = inputConverter.remapKeyEvent(event);
		if(keyWanted!=null) {
			// While waiting for a key, D-pad up/down presses would otherwise move list focus, so
			// they go straight to onKeyDown to be bound; the raw code is passed with the remapped
			// event.
			if(waitingforkey && (keyWanted.getAction()==android.view.KeyEvent.ACTION_DOWN) 
					&& ((actualKeyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN) || (actualKeyCode == android.view.KeyEvent.KEYCODE_DPAD_UP) ) ){
				return onKeyDown(actualKeyCode, keyWanted);
			} else {
				return super.dispatchKeyEvent(keyWanted);
			}
		} else {
			return true;
		}
	}
	@SuppressLint("InlinedApi")
	@Override
	public boolean onKeyDown(final int keyCode, final android.view.KeyEvent event) {
		final int repeatcount = event.getRepeatCount();
		if(repeatcount > 0) return true; // ignore key repeat
		final KeyMapAdapter mapAdap = (KeyMapAdapter) keylist.getAdapter();
		if(!waitingforkey) {
			switch(keyCode) {
			case android.view.KeyEvent.KEYCODE_BUTTON_B:
			case android.view.KeyEvent.KEYCODE_BACK:
				exitWithMappingCheck();
				return true;
			// Acts on the list's selected item, so it only clears a slot when a row has focus, as
			// with D-pad navigation.
			case android.view.KeyEvent.KEYCODE_BUTTON_X:
				KeyMapping mappingItem;
				mappingItem = (KeyMapping) keylist.getSelectedItem();
				if(mappingItem!=null && mappingItem instanceof KeyMapping ){
					EmulatorSettings.clearKeyMapping(mappingItem.keyIndex);
					mappingItem.mappedText=getResources().getString(R.string.str_set_keymapnull);
					mapAdap.notifyDataSetChanged();
				}
				break;
			}
			// Other keys still go to the activity after handling; Back and B are consumed, so
			// exitWithMappingCheck alone decides when the activity closes.
			return super.onKeyDown(keyCode, event);
		} else {
			// only accept keys from keyboards, gamepads, joysticks and d-pads
			final int source = event.getSource();
			// Gamepad and joystick source flags exist from API 12 (HONEYCOMB_MR1) on; older
			// systems accept only D-pad and keyboard. Keys from other sources are swallowed while
			// capture stays active.
			int flags = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1?(InputDevice.SOURCE_KEYBOARD|InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_DPAD):(InputDevice.SOURCE_DPAD|InputDevice.SOURCE_KEYBOARD);
			if((source & flags) == 0) {
				return true;
			}
			
			final InputDevice dev = event.getDevice();
			if(dev != null) {
				deviceName = dev.getName();
			}
			// Searches the whole map, not just the listed range, for this key on another slot; the
			// first hit wins, and rebinding a slot to its own key is allowed. Example: binding
			// slot 3 while keyMap[5] equals the code gives mappedIndex 5, a toast naming button 5,
			// and row 3 reverting.
			int mappedIndex = -1;
			int keyMap[]=EmulatorSettings.activeKeyMap;
			if(keyMap!=null) for(int i=0; i<keyMap.length; i++) {
				if( keyMap[i]==keyCode) {
					if(i!=keyIndex){
						mappedIndex = i;
						break;
					}
				}
			}
			if(mappedIndex>=0) {
				final String btnName = VirtualController.buttonName(mappedIndex);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Context context = getApplicationContext();
						CharSequence text = getResources().getString(R.string.str_set_keyinput_mapped)+" "+btnName;
						int duration = Toast.LENGTH_SHORT;

						Toast toast = Toast.makeText(context, text, duration);
						toast.show();
					}
				});
				mapAdap.revertMapping(listIndex);
				mapAdap.notifyDataSetChanged();
				waitingforkey = false;
			}
			else  {
				// The row then shows the raw key code number, the same form BuildMappingItems
				// uses.
				EmulatorSettings.setKeyMapping(keyIndex, keyCode, deviceName);
				mapAdap.setMappedKey(listIndex, keyCode);
				mapAdap.notifyDataSetChanged();
				waitingforkey = false;
				mappingchanged = true;
				// auto scroll to next button after map
				if(listIndex<mapAdap.getCount()-1)
					keylist.setSelection(listIndex+1);
			}
			return true;			
		}
	}

	/**
	 * One row: label is the button name, mappedText what is shown, previousText what revertMapping
	 * restores, and keyIndex the key-map slot.
	 */
	private class KeyMapping {
		public String label;
		public String mappedText;
		public String previousText;
		int keyIndex;
	}
	
	/**
	 * One row per slot with a non-null button name; it shows the key code when the active map
	 * holds a non-negative entry there, otherwise the unmapped text.
	 */
	private List<KeyMapping> BuildMappingItems() {
		ArrayList<KeyMapping> itemList = new ArrayList<KeyMapping>();
		final int keyMap[] = EmulatorSettings.activeKeyMap;
		for(int btn=loopStart ; btn < loopEnd ; btn++) {
			final String name = VirtualController.buttonName(btn);
			if(name!=null){
				KeyMapping item = new KeyMapping();
				item.label = name;
				item.mappedText = getResources().getString(R.string.str_set_keymapnull);
				item.keyIndex = btn;
				if(keyMap!=null && keyMap.length>btn)
					if(keyMap[btn]>=0)
						item.mappedText = Integer.toString(keyMap[btn]);
				item.previousText = item.mappedText;
				itemList.add(item);
			}
		}
		return itemList;
	}

	/**
	 * Setters edit the shared KeyMapping objects and ignore out-of-range positions; getKeyIndex
	 * returns -1 for them.
	 */
	private class KeyMapAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<KeyMapping> entry;
		private int itemlen;

		public KeyMapAdapter(Context context, List<KeyMapping> items) {
			inflater = LayoutInflater.from(context);
			entry = items;
			itemlen = 0;
			if( entry!=null ) itemlen = entry.size();
		}
		public int getKeyIndex(int position) {
			return (((position>=0) && (position<itemlen))?entry.get(position).keyIndex:-1);
		}
		public void setMappedKey(int position, int keyCode) {
			if( (position>=0) && (position<itemlen)) {
				KeyMapping km = entry.get(position);
				km.previousText = km.mappedText;
				km.mappedText = keyCode>=0 ? Integer.toString(keyCode) : getResources().getString(R.string.str_set_keymapnull);
			}
		}
		public void setPendingText(int position, String pendingtext) {
			if( (position>=0) && (position<itemlen)) {
				KeyMapping km = entry.get(position);
				km.previousText = km.mappedText;
				km.mappedText = pendingtext;
			}
		}
		/**
		 * Used when a captured key is rejected as already bound elsewhere.
		 */
		public void revertMapping(int position) {
			if( (position>=0) && (position<itemlen)) {
				KeyMapping km = entry.get(position);
				km.mappedText = km.previousText;
			}
		}
		@Override
		public int getCount() { return itemlen; }
		@Override
		public Object getItem(int position) { return entry.get(position);}
		@Override
		public long getItemId(int position) { return position; }

		class KeyViewHolder {
			TextView buttonText;
			TextView mappingText;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			KeyViewHolder holder;
			KeyMapping item = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.keymapper_tv_view, null);
				holder = new KeyViewHolder();
				holder.buttonText = (TextView) convertView.findViewById(R.id.text_ds_button);
				holder.mappingText = (TextView) convertView.findViewById(R.id.text_device_mapping);
				convertView.setTag(holder);
		    	}
			else {
				holder = (KeyViewHolder) convertView.getTag();
		    	}
			
			try {
				item =  (KeyMapping)getItem(position);
				holder.buttonText.setText(item.label);
				holder.mappingText.setText(item.mappedText);			
			} catch (Exception e) {}
			return convertView;
		}
	}//KeyMapAdapter
}
