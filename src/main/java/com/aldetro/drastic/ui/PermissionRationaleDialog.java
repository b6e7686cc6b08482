package com.aldetro.drastic.ui;

import android.app.AlertDialog;

import nds.swbjldjcz.R;

/**
 * This class displays a dialog explaining to the user why the app needs the
 * necessary permissions to work and then requests permissions from the user.
 */
class PermissionRationaleDialog implements Runnable {
    /**
     * The activity and settings are kept apart, so the dialog is built on one and the message
     * string is read from the other. The two can be the same object.
     */
    final String[] permissions;
    final Settings activity;
    final Settings settings;

    /**
     * Constructor which initializes the necessary fields
     *
     * @param settings Used for identifying the rationale string in resources
     * @param activity The activity that shows the dialog and requests the permissions
     * @param permissions The permissions to ask for
     */
    PermissionRationaleDialog(final Settings settings, final Settings activity,
                              final String[] permissions) {
        this.settings = settings;
        this.activity = activity;
        this.permissions = permissions;
    }

    /**
     * Displays a dialog explaining to the user why the app needs the microphone permission.
     * When closed, asks the permissions of the user.
     */
    @Override
    public void run() {
        final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);
        // The dialog is not cancelable, so the user can only close it with OK, which always starts
        // the permission request.
        dlgBuilder
                .setMessage(settings.getString(R.string.str_perm_mic_rationale))
                .setCancelable(false)
                .setPositiveButton("OK", new PermissionRequestListener(this));

        final AlertDialog dialog = dlgBuilder.create();
        dialog.show();
    }
}
