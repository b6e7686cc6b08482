/*
 * Shows a non-cancellable error dialog on whatever thread runs it. Its OK button, through
 * FinishOnClickListener, finishes outer when finishOnClose is set. showErrorDialog passes the same
 * activity as both outer and activity.
 */
package com.aldetro.drastic;

import android.app.AlertDialog;

class ErrorDialogRunnable implements Runnable
{
    final DraSticActivity outer;
    final DraSticActivity activity;
    final String message;
    final boolean finishOnClose;
    
    ErrorDialogRunnable(DraSticActivity outer, DraSticActivity activity, String message, boolean finishOnClose)
    {
        this.outer = outer;
        this.activity = activity;
        this.message = message;
        this.finishOnClose = finishOnClose;
    }
    
    public void run()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message).setCancelable(false).setPositiveButton("OK", new FinishOnClickListener(this));
        AlertDialog alert = builder.create();
        alert.show();
    }
}
