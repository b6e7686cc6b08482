/*
 * Shows one help text, chosen by a string resource id passed in the intent, in a fullscreen box
 * that closes on a tap or on any key press.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import nds.swbjldjcz.R;

public class ContextHelp extends Activity implements  View.OnClickListener {

	@Override
	public void onClick(View v) {
		
		this.finish();
		
	} // -- onClick

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);

		this.setContentView(R.layout.context_help);
		
		TextView tv = (TextView) findViewById(R.id.ui_helphint);
		tv.setTypeface(TypefaceHelper.getDefaultTypeface(this.getApplicationContext()));

		tv = (TextView) findViewById(R.id.ui_helpbox);
		tv.setTypeface(TypefaceHelper.getDefaultTypeface(this.getApplicationContext()));
		
		Bundle extras = this.getIntent().getExtras();
		// The caller must send this extra as a string resource id, since it is passed straight to
		// getString.
		int contextId = extras.getInt("CONTEXTHELPID");
		
		Resources res = this.getResources();
		tv.setText(res.getString(contextId));
		
		View helpBox = findViewById(R.id.help_box);
		helpBox.setOnClickListener(this);
				
	} // -- onCreate
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Every key press, including back, closes the screen and is consumed.
		this.finish();
		return true;
		
	} // -- onKeyDown

}
