/*
 * Handles OK on the rationale dialog: requests the stored permissions under their request code, so
 * the answer reaches onRequestPermissionsResult, then closes the dialog.
 */
package com.aldetro.drastic;

import android.content.DialogInterface;

class RequestPermissionClickListener implements DialogInterface.OnClickListener
{
    final PermissionRationaleRunnable runnable;
    
    RequestPermissionClickListener(PermissionRationaleRunnable runnable)
    {
        this.runnable = runnable;
    }
    
    public void onClick(DialogInterface dialog, int id)
    {
        runnable.activity.requestPermissions(runnable.request.permissions, runnable.request.requestCode);
        dialog.cancel();
    }
}
