package com.aldetro.drastic.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import java.io.File;

/**
 * What the device allows for a ROM, and a one-time notice of a detected pad.
 */
public class DeviceInfo
{
    public enum RomCheckResult
    {
        UseRam,
        UseCache,
        NoSpace,
        Unreadable
    }

    /**
     * A ROM is read into memory, except an archive while zip caching is on: that one is unpacked
     * into the cache folder, which needs at least the archive's size free.
     */
    public static RomCheckResult checkRomStorage(Context context, String path)
    {
        File rom = path != null ? new File(path) : null;
        // A null path, a directory or a file that can't be read ends here.
        if (rom == null || !rom.isFile() || !rom.canRead())
        {
            return RomCheckResult.Unreadable;
        }
        // Any name not ending in .nds, in any case, counts as an archive.
        if (EmulatorSettings.zipCaching && !path.toLowerCase().endsWith(".nds"))
        {
            // The free space must be at least the archive's length; equal is enough.
            return context.getCacheDir().getUsableSpace() >= rom.length() ? RomCheckResult.UseCache : RomCheckResult.NoSpace;
        }
        return RomCheckResult.UseRam;
    }

    /**
     * Tells once which pad loadSettings detected and that its keys are mapped; nothing when none was.
     */
    public static void showDeviceWarning(Activity activity)
    {
        if (EmulatorSettings.deviceInfoShown || !EmulatorSettings.keyMapDetected)
        {
            return;
        }
        // This is marked shown and saved before the dialog appears, so it appears once even if the
        // dialog is dismissed without OK.
        EmulatorSettings.deviceInfoShown = true;
        EmulatorSettings.saveSettings(activity.getApplicationContext());
        new AlertDialog.Builder(activity)
            .setMessage(EmulatorSettings.controllerName + " detected: its keys are mapped.")
            .setPositiveButton("OK", null)
            .show();
    }
}
