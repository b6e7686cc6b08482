/*
 * DriveActivity posts this to the UI thread when a rationale is due. It shows a dialog that cannot
 * be cancelled, with the account-permission rationale text, and its only button gets a
 * PermissionRationaleClickListener built on this runnable. That listener reads host and
 * permissions from here to make the request. The rationale string is read through activity, and
 * the dialog is built on host.
 */
package com.aldetro.drastic.ui;

import android.app.AlertDialog;

import nds.swbjldjcz.R;

//-----------------------------------------------------------------------------
//PermissionRationaleRunnable class
//
//-----------------------------------------------------------------------------
class PermissionRationaleRunnable implements Runnable
{
	final DriveActivity activity;
	final DriveActivity host;
	final String[] permissions;
	
	// -------------------------------------------------------------------------
	PermissionRationaleRunnable(final DriveActivity activity, final DriveActivity host, final String[] permissions)
    {
		this.activity = activity;
		this.host = host;
		this.permissions = permissions;
    }
	
	// -------------------------------------------------------------------------
    public void run() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(host);
		builder.setMessage(activity.getString(R.string.str_perm_acct_rationale))
			.setCancelable(false)		            		    
			.setPositiveButton("OK", 
					new PermissionRationaleClickListener(this));

   		AlertDialog alert = builder.create();
   		alert.show();		        		    
    }
}
