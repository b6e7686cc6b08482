/*
 * Lists the emulator's custom cheats, read from the native side through DraSticJNI, and lets the
 * user toggle, add, edit or disable them all. Each change goes straight to native state, and
 * refreshList then rebuilds the list from it, so the rows always show what the native side holds.
 * On phones, buttons and long clicks drive the actions. On a TV, a key opens a menu built from the
 * row the list has selected. Gamepad keys and stick motion from the controller library are turned
 * into injected system key events so the list can be navigated, and on destroy the native side is
 * asked to update cheats if anything changed.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.data.EmulatorSettings;
import com.aldetro.drastic.ui.controller.ControllerHelper;
import com.aldetro.drastic.ui.controller.ICadeMapper;

import java.util.ArrayList;
import java.util.List;

import nds.swbjldjcz.R;

public class CheatsCustom extends Activity implements OnClickListener, ControllerListener {

	/**
	 * Looked up again by refreshList each time, before a new adapter is set on it.
	 */
	private ListView cheatList;
	/**
	 * Set once in onCreate; it picks the TV layouts, theme, row layout and the key-driven menu in
	 * onKeyDown.
	 */
	private boolean isTv;

	//controller stuff
	private Controller controller;
	private ICadeMapper keyMapper;
	/**
	 * True while the analog stick is past the 0.5 threshold, so onMotionEvent sends one key per
	 * push instead of one per motion event.
	 */
	private boolean dpadHeld;
	
	/**
	 * Set false in onCreate and read in onDestroy, where true makes the native side re-apply
	 * cheats. refreshList sets it, as it runs after every toggle, deselect and edit.
	 */
	private boolean cheatsChanged;

	/**
	 * Wraps a snapshot list of entries; refreshList replaces the whole adapter rather than
	 * updating it.
	 */
	private final class CheatAdapter extends BaseAdapter {

		private class ViewHolder {
					
			public TextView nameView;
			public ImageView enabledView;
			
		} // -- ViewHolder

		private List<CheatEntry> items;
		
		private LayoutInflater inflater;
		private Context context;
		/**
		 * Index of the TV list's highlighted row, or -1 for none; each new adapter starts at -1
		 * until the list reports a selection again.
		 */
		private int selectedIndex;

		public CheatAdapter(Context context, ListView listView, List<CheatEntry> items) {
		
			this.inflater = LayoutInflater.from(context);
			this.items = items;
			this.context = context;
			this.selectedIndex = -1;
			
		} // -- CheatAdapter

		public void setSelectedIndex(int index){
			this.selectedIndex = index;
		}
		
		/**
		 * Returns null when nothing is selected, which onKeyDown uses to leave the edit entry out
		 * of its menu.
		 */
		public Object getSelectedItem(){
			if(this.selectedIndex >= 0)
				return this.getItem(this.selectedIndex);
			else
				return null;
		}
		
		@Override
		public int getCount() {
			
			return (this.items == null) ? 0 : this.items.size();
			
		} // -- getCount

		@Override
		public Object getItem(int position) {
			
			return (this.items == null) ? null : this.items.get(position);
			
		} // -- getItem

		@Override
		public long getItemId(int position) {

			// The position doubles as the id, matching CheatEntry.id, which loadCheats sets to the
			// native cheat index.
			return position;
			
		} // -- getItemId

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			View vi = convertView;
			
			// Rows are inflated once and reused; the holder stored as the tag avoids repeated
			// findViewById calls, and the typeface is set only on first inflation.
			if(vi == null) {
				vi = (isTv) ? this.inflater.inflate(R.layout.cheat_custom_item_tv, null) : this.inflater.inflate(R.layout.cheat_custom_item, null);
				holder = new CheatAdapter.ViewHolder();
				holder.nameView = (TextView) vi.findViewById(R.id.tw_cheatname);
				holder.nameView.setTypeface(TypefaceHelper.getDefaultTypeface(this.context));
				holder.enabledView = (ImageView) vi.findViewById(R.id.iv_cheatenabled);
				
				vi.setTag(holder);
				
			} else {
				
				holder = (CheatAdapter.ViewHolder) vi.getTag();
			
			} // -- EndIf
			
			holder.nameView.setText(this.items.get(position).name);
			// Both fields are rewritten on every call because a recycled row still shows the
			// previous cheat's values.
			int enabledDrawable = (this.items.get(position).enabled) ? R.drawable.cheat_1 : R.drawable.cheat_0;
			holder.enabledView.setBackgroundResource(enabledDrawable);
			
			return vi;
			
		} // -- getView
		
	} // -- CheatAdapter

	private class CheatEntry {
		
		/**
		 * Native cheat index, from 0 to count minus one, used in every DraSticJNI call and sent to
		 * the editor.
		 */
		int id;
		boolean enabled;
		String name;
		
	} // -- CheatEntry

	/**
	 * A null entry opens the editor to add a cheat (mode 1, id 0, request 1); otherwise it edits
	 * that cheat (mode 2, request 2). onActivityResult ignores both codes and refreshes either
	 * way.
	 */
	private final void openEditor(CheatEntry entry){
		
		Intent intent = new Intent(this, CheatEditor.class);
		if(entry != null){
			intent.putExtra("CheatMode", 2);
			intent.putExtra("CheatID", entry.id);
			this.startActivityForResult(intent, 2);
		}
		else{
			intent.putExtra("CheatMode", 1);
			intent.putExtra("CheatID", 0);
			this.startActivityForResult(intent, 1);	
		}
		
	} // -- openEditor
	
	/**
	 * Turns off each enabled cheat one by one on the native side. The list is rebuilt only if at
	 * least one was on, so pressing this with none enabled leaves cheatsChanged untouched.
	 */
	private void deselectAll(){
		
		int deselected = 0;
		int n = DraSticJNI.getCustomCheatCount();
		for(int i = 0; i < n; i++){
			if(DraSticJNI.getCustomCheatEnabled(i)){
				DraSticJNI.setCustomCheatEnabled(i, false);
				deselected++;
			}
		}
		
		if(deselected > 0) this.refreshList();
		
	} // -- deselectAll 
	
	/**
	 * Decodes the native bytes with the platform default charset; any exception, including one
	 * from a null array, gives an empty name so one bad entry does not stop the list from loading.
	 */
	private final String loadCheatName(int id){
		
		try{
			byte[] nameRaw = DraSticJNI.getCustomCheatName(id);
			String name = new String(nameRaw);
			return name;
		}
		catch(Exception e){
			return "";
		}
		
	} // -- loadCheatName

	/**
	 * Reads a fresh snapshot of all cheats; an entry's position in the list equals its id.
	 */
	private final ArrayList<CheatEntry> loadCheats(){
		
		int n = DraSticJNI.getCustomCheatCount();
		ArrayList<CheatEntry> entries = new ArrayList<CheatEntry>();
		for(int i = 0; i < n; i++){
			CheatEntry entry = new CheatEntry();
			entry.id = i;
			entry.enabled = DraSticJNI.getCustomCheatEnabled(i);
			entry.name = loadCheatName(i);
			entries.add(entry);
		}
	
		return entries;
		
	} // -- loadCheats

	private void refreshList(){
				
		this.cheatsChanged = true;
		// Gives the list a new adapter with fresh entries; the old adapter and its selected index
		// are dropped.
		this.cheatList = (ListView) findViewById(R.id.cheatpicker);
		ArrayList<CheatEntry> entries = loadCheats();
		CheatAdapter cheats = new CheatAdapter(this, this.cheatList, entries);
		this.cheatList.setAdapter(cheats);	
		
	} // -- refreshList
		
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
        // The mapper may translate the event; a null result means the event is swallowed and
        // reported as handled.
        KeyEvent gamepadEvent = keyMapper.remapKeyEvent(event);
        return (gamepadEvent != null) ? super.dispatchKeyEvent(gamepadEvent) : true;
	} // -- dispatchKeyEvent

	@Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
    	// Runs for any request and result code, including a cancelled editor, since the cheat list
    	// may have changed.
    	refreshList();
    }

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		case R.id.btn_cheats_deselect_all:
			
			this.deselectAll();
			break;
			
			
		case R.id.btn_cheats_add:
			
			this.openEditor(null);
			break;
			
		case R.id.btn_cheats_back:
			this.finish();

		} // -- EndSwitch
		
	} // -- onClick

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if(!EmulatorSettings.settingsLoaded && savedInstanceState != null){
			//state restored without loaded settings: report back and close
			this.setResult(4113);
			this.finish();
		}
		else{
			this.isTv = UiUtils.isTelevision(this); 
			if(this.isTv){
				this.setTheme(R.style.AppTvTheme);
				this.setContentView(R.layout.cheats_custom_tv);				
			}
			else this.setContentView(R.layout.cheats_custom);
	
			ViewGroup root = (ViewGroup) findViewById(R.id.cheats_root);
			TypefaceHelper.applyTypeface(TypefaceHelper.getDefaultTypeface(this.getApplicationContext()), root);
				
			// Cleared before any list action, so only toggles, deselects and editor returns, which
			// all go through refreshList, mark a change.
			this.cheatsChanged = false;

			this.cheatList = (ListView) findViewById(R.id.cheatpicker);
	
			ArrayList<CheatEntry> entries = loadCheats();
			CheatAdapter cheats = new CheatAdapter(this, this.cheatList, entries);
	
			this.cheatList.setAdapter(cheats);
			this.cheatList.setOnItemClickListener(new OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
					
					// Toggles from the entry's snapshot value, then rebuilds the list so the row
					// shows the new native state.
					CheatEntry entry = ((CheatEntry)((CheatAdapter) parent.getAdapter()).getItem(position));
					DraSticJNI.setCustomCheatEnabled(entry.id, !entry.enabled);
					refreshList();
					
					
				} // -- onItemClick
	
			});
			this.cheatList.setOnItemLongClickListener(new OnItemLongClickListener() {
	
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
	
					CheatEntry entry = ((CheatEntry)((CheatAdapter) parent.getAdapter()).getItem(position));
					openEditor(entry);
					// Returning true consumes the long press, so the cheat is not also toggled by
					// a click.
					return true;
					
				} // -- onItemLongClick
	
			});
			
			if(isTv){
				// On TV, the selection is tracked for the key menu in onKeyDown; the add and
				// deselect buttons are wired only on other devices.
				this.cheatList.setOnItemSelectedListener(new OnItemSelectedListener() {
	
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						((CheatAdapter) parent.getAdapter()).setSelectedIndex(position);
					}
	
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
					
				});
			}
			else{
				ImageView deselectAllButton = (ImageView) findViewById(R.id.btn_cheats_deselect_all);
				deselectAllButton.setOnClickListener(this);
	
				ImageView addButton = (ImageView) findViewById(R.id.btn_cheats_add);
				addButton.setOnClickListener(this);
			}
			
			LinearLayout backButton = (LinearLayout)findViewById(R.id.btn_cheats_back);
			backButton.setOnClickListener(this);
			
			//-------GAMEPAD INIT-----------
			this.controller = Controller.getInstance(this.getApplicationContext());
			if(this.controller != null){
				// The listener is set only when reconnect succeeds; otherwise gamepad callbacks
				// stay off, though the controller is still paused, resumed and exited.
				if(ControllerHelper.reconnect(this.controller, this.getApplicationContext())){
					this.controller.setListener(this, new Handler());			 
				}
			}
			this.dpadHeld = false;
			this.keyMapper = ICadeMapper.getInstance();
			//-------------------------------

		}
			
	} // -- onCreate

	@Override
	public void onDestroy(){
		
		if(this.controller != null) this.controller.exit();
		// The controller is released first; the native update then runs only if refreshList ran
		// since onCreate.
		if(this.cheatsChanged) DraSticJNI.updateCheats(true);
		super.onDestroy();
		
	} // -- onDestroy	
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
					
		int eventKeyCode = event.getKeyCode();
		// On TV, button X or the key at index 1 of the active key map opens the cheat menu; other
		// keys get the default handling.
		if (this.isTv && (eventKeyCode == KeyEvent.KEYCODE_BUTTON_X || eventKeyCode == EmulatorSettings.activeKeyMap[1])) {
			final CheatAdapter adapter = ((CheatAdapter) cheatList.getAdapter());
			final CheatEntry selected = ((CheatEntry)adapter.getSelectedItem());
			final String[] menuEntries = getResources().getStringArray(R.array.set_cheat_menu_tv);
			final String[] menuItems;		
			// Menu positions map to dialog indexes 0 add, 1 deselect all and 2 edit. Trimming from
			// the end keeps these indexes valid, so an empty list offers only add and a list with
			// no selection offers add and deselect.
			if(adapter.getCount() == 0){
				
				//allow only add
				menuItems = new String[]{ menuEntries[0] };
				
			}
			else if(selected != null){
				
				menuItems = menuEntries;
				
			}
			else{
				
				//allow only add and deselect
				menuItems = new String[]{ menuEntries[0], menuEntries[1] };
				
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.str_gm_cheats_menu_header).setItems(menuItems, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					switch(which){
					
					case 0:
						
						openEditor(null);
						break;
						
					case 1:
						
						deselectAll();
						break;
						
					case 2:
						
						// selected was captured when the menu opened, so the edit targets the row
						// highlighted at that moment.
						openEditor(selected);
						break;
						
					} // -- EndSwitch
					
					dialog.dismiss();
					
				}
				
			});

			builder.create().show();
			
			return true;
			
		} // -- EndIf

		return super.onKeyDown(keyCode, event);

	} // -- onKeyDown

//--- GAMEPAD
	@Override
	public void onKeyEvent(com.bda.controller.KeyEvent ev) {
		
        // Any action other than down is treated as up.
        int action = (ev.getAction() == KeyEvent.ACTION_DOWN) ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
        int keyCode = -1;
        switch (ev.getKeyCode()) {      
        case KeyEvent.KEYCODE_DPAD_LEFT:
                keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
                keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                break;
        case KeyEvent.KEYCODE_DPAD_UP:
                keyCode = KeyEvent.KEYCODE_DPAD_UP;
                break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
                keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                break;
        case KeyEvent.KEYCODE_BUTTON_A:
                keyCode = KeyEvent.KEYCODE_ENTER;
                break;
        // B is sent as a Back key through this activity for both down and up, so back handling
        // sees a normal press and release.
        case KeyEvent.KEYCODE_BUTTON_B:
                dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
                return;
        }
        if (keyCode != -1) {
        	// Only the down edge injects a key, because sendKeyDownUpSync sends a full press and
        	// release. It blocks until the key is handled and Android forbids calling it on the
        	// main thread, so it runs on a new thread.
        	if(action == KeyEvent.ACTION_DOWN) {
        		try {
        			final int keyToSend = keyCode;
        			(new Thread() {
                        @Override
                        public void run() {
                                Instrumentation mInst = new Instrumentation();
                                mInst.sendKeyDownUpSync(keyToSend);
                        }
        			}).start();
        		} catch (Exception e) {
        				
        		}
        	}
        }

    } // -- onKeyEvent

	@Override
	public void onStateEvent(StateEvent se) {
        
	} // -- onStateEvent

	@Override
	public void onMotionEvent(MotionEvent event) {

		if(this.controller != null){
			// Events are ignored while a controller exists and its state 4 does not read 1.
			if(this.controller.getState(4) != 1)
				return;
		}

		float x = event.getAxisValue(MotionEvent.AXIS_X);
		float y = event.getAxisValue(MotionEvent.AXIS_Y);
		int keycode = -1;
		
		// Vertical is checked before horizontal, so a diagonal such as x 0.8, y 0.6 gives Down.
		// Example: y 0.7 sends Down and sets dpadHeld; y 0.9 then sends nothing; x and y both at
		// 0.2 clear the flag; y 0.7 again sends Down once more.
		if(y > 0.5f){
			
			if(!this.dpadHeld){
				keycode = KeyEvent.KEYCODE_DPAD_DOWN;
				this.dpadHeld = true;
			}
			
		}
		else if(y < -0.5f){
			
			if(!this.dpadHeld){
				keycode = KeyEvent.KEYCODE_DPAD_UP;
				this.dpadHeld = true;
			}
			
		}
		else if(x > 0.5f){
			
			if(!this.dpadHeld){
				keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
				this.dpadHeld = true;
			}
			
		}
		else if(x < -0.5f){
			
			if(!this.dpadHeld){
				keycode = KeyEvent.KEYCODE_DPAD_LEFT;
				this.dpadHeld = true;
			}
			
		}
		else{
			
			this.dpadHeld = false;
			
		}
		  
		
		// Injected on a worker thread for the same reason as in onKeyEvent.
		if(keycode != -1) {
			try {
				final int keyToSend = keycode;
				(new Thread() {
					@Override
					public void run() {
						Instrumentation mInst = new Instrumentation();
						mInst.sendKeyDownUpSync(keyToSend);
					}
				}).start();
			} catch (Exception e) {

			}
		}
		
	} // -- onMotionEvent


	@Override
	public void onPause(){
		
		// Forwarded so the controller library pauses and resumes along with the activity.
		if(this.controller!=null) this.controller.onPause();
		super.onPause();
		
	} // -- onPause

	@Override
	public void onResume(){
		
		if(this.controller!=null) this.controller.onResume();
		super.onResume();
		
	} // -- onResume

//--- GAMEPAD
	
}
