/*
 * Explains why a permission is needed before asking for it. OK passes the same request to
 * RequestPermissionClickListener, which shows the system prompt. The outer constructor argument is
 * not stored.
 */
package com.aldetro.drastic;

import android.app.AlertDialog;

class PermissionRationaleRunnable implements Runnable
{
    final DraSticActivity activity;
    final DraSticActivity.PermissionRequest request;
    
    PermissionRationaleRunnable(DraSticActivity outer, DraSticActivity activity, DraSticActivity.PermissionRequest request)
    {
        this.activity = activity;
        this.request = request;
    }
    
    public void run()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(request.rationale).setCancelable(false).setPositiveButton("OK", new RequestPermissionClickListener(this));
        AlertDialog alert = builder.create();
        alert.show();
    }
}
