/*
 * Turns key events from a paired iCade or 8-bitty Bluetooth controller into new key events. A
 * single, lazily built instance checks the bonded devices once, when it is created, so devices
 * paired later are not seen. remapKeyEvent looks up the incoming key in one of two tables: by scan
 * code when the key code is 0, and by key code otherwise. It then decodes the entry into a new
 * event.
 */
package com.aldetro.drastic.ui.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.KeyEvent;

import java.util.Set;

/*
    Each non-zero map entry holds the key action in the bits above the low byte
    and the key code in the low byte.
*/
public class ICadeMapper
{
    private enum Mode
    {
        None,
        iCade
    }

    /**
     * Only detectICade sets these, and remapping happens only when both show iCade.
     */
    private boolean enabled;
    private Mode mode;

    // ICade 8-bitty mapping, indexed by scan code - 16
    final static int[] scanCodeMap = { 277, 19, 275, 358, 365, 109, 108, 100, 99, 353,
            0, 0, 0, 0,
            21, 0, 22, 364, 355, 102, 103, 97, 96, 0,
            0, 0, 0, 0, 276,
            20, 278, 352, 0, 359,
            356
    };

    // indexed by key code - 29
    final static int[] keyCodeMap = {
            21, 0, 278, 22, 275, 364, 352, 102, 99, 103,
            100, 97, 355, 359, 96, 356, 277, 358, 0, 365,
            108, 353, 19, 20, 109,
            276
    };

    private static ICadeMapper instance = null;

    public static ICadeMapper getInstance()
    {
        if (instance == null)
            instance = new ICadeMapper();
        return instance;
    }

    private ICadeMapper ()
    {
        detectICade();
    }

    /**
     * Any exception, such as a bonded device with a null name, leaves the mapper disabled.
     */
    private void detectICade()
    {
        this.enabled = false;
        this.mode = Mode.None;

        try
        {
            // verify iCade is paired to device
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null)
            {
                Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
                if (devices != null)
                {
                    for (BluetoothDevice device : devices)
                    {
                        // The spaces around each word mean it must stand as a separate word inside
                        // the name, not at either end.
                        if (device.getName().contains(" iCade ") || device.getName().contains(" 8-bitty "))
                        {
                            this.enabled = true;
                            this.mode = Mode.iCade;
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns null for a mapped key's ACTION_DOWN, so the caller must drop null events; the
     * matching up event then produces the mapped event. Keys without a table entry come back
     * unchanged, and so does every key when the mapper is disabled.
     */
    public KeyEvent remapKeyEvent(KeyEvent event)
    {
        int mappedValue;
        if (this.enabled && this.mode == Mode.iCade)
        {
            int keyCode = event.getKeyCode();
            if (keyCode == 0)
            {
                int scanCode = event.getScanCode();
                // The range 16..50 covers the 35 scanCodeMap entries, and 29..54 below covers the
                // 26 keyCodeMap entries.
                if (scanCode >= 16 && scanCode <= 50)
                {
                    mappedValue = ICadeMapper.scanCodeMap[scanCode - 16];
                    if (mappedValue != 0)
                    {
                        if (event.getAction() == KeyEvent.ACTION_DOWN)
                            return null;

                        // The high bits give the action and the low byte the key code: 277 becomes
                        // new KeyEvent(1, 21), where action 1 is ACTION_UP.
                        return new KeyEvent(mappedValue >>> 8, mappedValue & 0xFF);
                    }
                }
            }
            else if (keyCode >= 29 && keyCode <= 54)
            {
                mappedValue = ICadeMapper.keyCodeMap[keyCode - 29];
                if (mappedValue != 0)
                {
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                        return null;

                    return new KeyEvent(mappedValue >>> 8, mappedValue & 0xFF);
                }
            }
        }

        return event;
    }
}
