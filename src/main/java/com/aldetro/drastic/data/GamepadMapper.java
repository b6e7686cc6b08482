package com.aldetro.drastic.data;

import android.content.Context;
import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;

import nds.swbjldjcz.R;

/**
 * Finds a gamepad among the input devices that Android reports and gives it the standard map.
 */
public class GamepadMapper
{
    private static String name = null;

    /**
     * True when an attached device is a gamepad; its name is kept for getName.
     */
    public static boolean detectGamepad()
    {
        // The name is cleared first, so getName never returns a pad found by an earlier call.
        name = null;
        for (int id : InputDevice.getDeviceIds())
        {
            InputDevice device = InputDevice.getDevice(id);
            // Every SOURCE_GAMEPAD bit must be set. The first matching device is the one used.
            if (device != null && (device.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
            {
                name = device.getName();
                return true;
            }
        }
        return false;
    }

    public static String getName()
    {
        return name;
    }

    /**
     * The 29 slots in VirtualController.buttonName's order, by position: the pad's right face
     * button is the DS's A, the bottom one B, the top one X, the left one Y. -1 is unmapped.
     */
    public static int[] getKeyMap()
    {
        int[] map = new int[29];
        // Slots not set below keep -1: 8-11, 18, 19 and 21-28.
        java.util.Arrays.fill(map, -1);
        map[0] = KeyEvent.KEYCODE_BUTTON_Y;
        map[1] = KeyEvent.KEYCODE_BUTTON_X;
        map[2] = KeyEvent.KEYCODE_BUTTON_A;
        map[3] = KeyEvent.KEYCODE_BUTTON_B;
        map[4] = KeyEvent.KEYCODE_BUTTON_R1;
        map[5] = KeyEvent.KEYCODE_BUTTON_L1;
        map[6] = KeyEvent.KEYCODE_BUTTON_START;
        map[7] = KeyEvent.KEYCODE_BUTTON_SELECT;
        map[12] = KeyEvent.KEYCODE_DPAD_UP;
        map[13] = KeyEvent.KEYCODE_DPAD_RIGHT;
        map[14] = KeyEvent.KEYCODE_DPAD_DOWN;
        map[15] = KeyEvent.KEYCODE_DPAD_LEFT;
        map[16] = KeyEvent.KEYCODE_BUTTON_THUMBR;
        map[17] = KeyEvent.KEYCODE_BUTTON_R2;
        map[20] = KeyEvent.KEYCODE_BUTTON_MODE;
        return map;
    }

    /** The "button;function" rows that MappingInfo shows for this map. */
    public static int getMappingArrayId()
    {
        return R.array.set_mapping_gamepad;
    }

    /**
     * A mapped pad needs no on-screen pad: hide it while the pad is in use.
     */
    public static void applyOverrides(Context context)
    {
        EmulatorSettings.disableMapped = true;
    }

    public static boolean isShield()
    {
        // This matches a model name containing SHIELD in any case.
        return Build.MODEL != null && Build.MODEL.toUpperCase().contains("SHIELD");
    }
}
