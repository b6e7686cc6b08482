/*
 * Callback that GamepadNavigator calls when a cancel key is pressed.
 */
package com.aldetro.drastic.ui;

public interface CancelCallback {
	void onCancel();
}
