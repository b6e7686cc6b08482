package com.aldetro.drastic.ui;

import android.content.DialogInterface;

//-----------------------------------------------------------------------------
//PermissionRationaleClickListener class
//
//-----------------------------------------------------------------------------
class PermissionRationaleClickListener implements DialogInterface.OnClickListener
{
	final PermissionRationaleRunnable outer;
	
	// -------------------------------------------------------------------------
	PermissionRationaleClickListener(final PermissionRationaleRunnable outer)
    {
		this.outer = outer;
    }
	
	// -------------------------------------------------------------------------
    public void onClick(DialogInterface dialog, int id) {
    	// Must match the request code DriveActivity handles in onRequestPermissionsResult.
    	final int REQUEST_CODE_GETACCOUNTS = 2;
    	
    	outer.host.requestPermissions(outer.permissions, REQUEST_CODE_GETACCOUNTS);	                                
	    dialog.cancel();
    }
}
