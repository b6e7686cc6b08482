/*
 * Handles the OK button of the account-permission rationale dialog. It asks the runnable's host
 * activity for the GET_ACCOUNTS permission with request code 2, the code that DriveActivity's
 * onRequestPermissionsResult handles, and then closes the dialog.
 */
package com.aldetro.drastic.ui;

import android.content.DialogInterface;

//-----------------------------------------------------------------------------
//PermissionRationaleClickListener class
//
//-----------------------------------------------------------------------------
class PermissionRationaleClickListener implements DialogInterface.OnClickListener
{
	final PermissionRationaleRunnable runnable;
	
	// -------------------------------------------------------------------------
	PermissionRationaleClickListener(final PermissionRationaleRunnable runnable)
    {
		this.runnable = runnable;
    }
	
	// -------------------------------------------------------------------------
    public void onClick(DialogInterface dialog, int id) {
    	final int REQUEST_CODE_GETACCOUNTS = 2;
    	
    	runnable.host.requestPermissions(runnable.permissions, REQUEST_CODE_GETACCOUNTS);	                                
	    dialog.cancel();
    }
}
