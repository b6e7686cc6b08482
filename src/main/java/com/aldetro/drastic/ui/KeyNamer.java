/*
 * Asks for a device name, typed in or picked from the names of paired Bluetooth devices, and hands
 * it back to the caller. Tapping a list entry only copies its name into the field. The OK button
 * returns the field's text as the DEVICENAME extra with result 4112 and closes. Layout and theme
 * switch to their TV variants when UiUtils reports a television.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Set;

import nds.swbjldjcz.R;

public class KeyNamer extends Activity implements android.view.View.OnClickListener{

	/**
	 * Holds the name OK returns; list taps overwrite it, and the user can still edit it
	 * afterwards.
	 */
	private EditText nameField;
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.btn_inputname_ok:
			// The caller's own intent is reused as the result, so extras it was started with go
			// back along with DEVICENAME.
			getIntent().putExtra("DEVICENAME", nameField.getText().toString());
			setResult(4112, getIntent());
			finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The TV theme is set before setContentView so the inflated views pick it up.
		final boolean isTV = UiUtils.isTelevision(this);
		final int layoutId;
		if (isTV) {
			setTheme(R.style.AppTvTheme);
			layoutId=R.layout.keynamer_tv;
		}
		else {
			layoutId = R.layout.keynamer;
		}
		setContentView(layoutId);
		final ViewGroup rootView = (ViewGroup)findViewById(R.id.keynamer_root);
		final Typeface typeFace=TypefaceHelper.getDefaultTypeface(getApplicationContext());
		TypefaceHelper.applyTypeface(typeFace, rootView);
		ListView namelist = (ListView)findViewById(R.id.devicepicker);
		nameField = (EditText)findViewById(R.id.devicename);
		
		// Only bonded devices are listed; no discovery runs, so unpaired devices nearby never
		// appear.
		ArrayList<String> myDevs = new ArrayList<String>();
		BluetoothAdapter myBa = BluetoothAdapter.getDefaultAdapter();
		// devices without Bluetooth have no default adapter
		Set<BluetoothDevice> mypDevs = myBa != null ? myBa.getBondedDevices() : null;
		if(mypDevs!=null)
			for (BluetoothDevice device : mypDevs) {
				myDevs.add(device.getName());
		}
		// toArray yields Object[], so the adapter and the click handler cast entries back to
		// String.
		final BluetoothDeviceAdapter devAdapt = new BluetoothDeviceAdapter(this, myDevs.toArray());
		
		namelist.setAdapter(devAdapt);
		namelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> clickedAdap, View clickedView, int position, long id) {
				final String device = (String)clickedAdap.getItemAtPosition(position);
				nameField.setText(device);
			}
		});
		
		Button btnOkay = (Button)findViewById(R.id.btn_inputname_ok);
		btnOkay.setOnClickListener(this);
	}

	/*******************************************************
	 * Bluetooth Device Adapter
	 *******************************************************/
    private final class BluetoothDeviceAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * Names in list order; when null, itemlen stays 0 and the list is empty.
         */
        private Object[] myDevs;
        private Context context;
        private int itemlen;

        public BluetoothDeviceAdapter(Context context, Object[] devices) {
        	this.context = context;
            itemlen = 0;
            myDevs=devices;
            if(devices!=null)
	            itemlen = devices.length;
            inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() { return itemlen; }
        @Override
        public Object getItem(int position) { 
        	return myDevs[position];
        }
        @Override
        public long getItemId(int position) { return position; }

        final class DeviceViewHolder {
            TextView deviceText;
        }
        @SuppressWarnings("deprecation")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	DeviceViewHolder holder;
            // A new row is inflated only when no recycled view is offered; its TextView is cached
            // in the tag so later binds skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.device_item, null);
                holder = new DeviceViewHolder();
                holder.deviceText = (TextView) convertView.findViewById(R.id.devicetext);
                convertView.setTag(holder);
	    	}
	    	else {
	    		holder = (DeviceViewHolder) convertView.getTag();
	    	}
            // A null array or an out-of-range position shows an empty row instead of throwing.
            if(myDevs==null || myDevs.length<=position)
            	holder.deviceText.setText("");
            else
	            holder.deviceText.setText((String)myDevs[position]);
	        holder.deviceText.setTextColor(-2);
	        // Set on every bind because rows are inflated separately from the root that onCreate
	        // styled with TypefaceHelper.
	        holder.deviceText.setTypeface(TypefaceHelper.getDefaultTypeface(context));
            return convertView;
        }
    }    
}
