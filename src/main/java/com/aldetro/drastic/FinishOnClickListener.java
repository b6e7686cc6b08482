/*
 * Handles OK on ErrorDialogRunnable's dialog: finishes the runnable's outer activity when its flag
 * is set, then closes the dialog.
 */
package com.aldetro.drastic;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener
{
    final ErrorDialogRunnable runnable;
    
    FinishOnClickListener(ErrorDialogRunnable runnable)
    {
        this.runnable = runnable;
    }
    
    public void onClick(DialogInterface dialog, int id)
    {
        if (runnable.finishOnClose == true)
        {
            runnable.outer.finish();
        }
        dialog.cancel();
    }
}
