package com.aldetro.drastic.ui;

import android.content.DialogInterface;

/**
 * This class implements an OnClickListener which requests permissions from the associated
 * PermissionRationaleDialog when done.
 */
class PermissionRequestListener implements DialogInterface.OnClickListener {

    final PermissionRationaleDialog rationale;

    /**
     * Constructs the PermissionRequestListener.
     *
     * @param rationale The PermissionRationaleDialog whose activity and permissions are used
     */
    PermissionRequestListener(final PermissionRationaleDialog rationale) {
        this.rationale = rationale;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int i) {
        // Permission rationale shown to user, now request permissions
        rationale.activity.requestPermissions(rationale.permissions, 1);

        // Hide dialog.
        dialogInterface.cancel();
    }
}
