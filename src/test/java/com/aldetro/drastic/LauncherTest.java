/*
 * Checks the launcher's first start under Robolectric with storage mounted and permissions
 * granted. It expects system files under EmulatorSettings.systemPath, the version label, a hidden
 * loading view, the first-run and low-memory dialogs, a second start that leaves installed files
 * untouched, and the notification posted once the launcher is paused. A second test starts with
 * storage unmounted and expects the app's own error message.
 */
package com.aldetro.drastic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.aldetro.drastic.data.EmulatorSettings;

import nds.swbjldjcz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void firstRunInstallsSystemFilesAndShowsMenu() {
        // Storage state and permissions are set before the activity is built, so its first start
        // sees them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ActivityController<DraSticActivity> c = Robolectric.buildActivity(DraSticActivity.class).setup();
        // Idling the main looper runs the work posted during setup before the file checks read the
        // results.
        shadowOf(Looper.getMainLooper()).idle();
        DraSticActivity a = c.get();
        File sys = new File(EmulatorSettings.systemPath);
        assertTrue(new File(sys, "gdb.dat").exists());
        assertTrue(new File(sys, "system/drastic_bios_arm7.bin").exists());
        assertTrue(new File(sys, "shaders/Linear.dfx").exists());
        assertTrue(new File(sys, "virtual_controller/Plain.zip").exists());
        // The version label must match this exact string.
        assertEquals("r2.5.0.0a", ((TextView) a.findViewById(R.id.tw_version)).getText().toString());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.main_loading).getVisibility());
        // First run: the shortcut offer; low memory: the warning.
        assertEquals(a.getString(R.string.str_menu_shortcut), shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        a.onLowMemory();
        assertEquals(a.getString(R.string.str_err_lowmem), shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A second run leaves the installed files as they are.
        File bios = new File(sys, "system/drastic_bios_arm7.bin");
        // The BIOS file's modification time is set to 1000 ms as a marker. If the second start
        // rewrote the file, the time would change and the last assertion would fail.
        bios.setLastModified(1000);
        // Settings are saved first, so the second start can read them back; the check after it
        // expects the same system path.
        EmulatorSettings.saveSettings(a);
        Robolectric.buildActivity(DraSticActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sys.getAbsolutePath(), EmulatorSettings.systemPath);
        assertEquals(1000, bios.lastModified());

        // In the background the launcher shows that the app still runs.
        c.pause();
        android.app.NotificationManager notes = (android.app.NotificationManager) a.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertEquals(a.getString(R.string.app_notification_text), shadowOf(shadowOf(notes).getNotification(45054)).getContentText().toString());
    }

    /** With the storage not mounted, the first launch ends in the app's own message. */
    @Test
    public void unmountedStorageEndsInItsMessage() {
        // The same permissions are granted, so the unmounted storage is the only difference from
        // the first test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        DraSticActivity a = Robolectric.buildActivity(DraSticActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.str_err_nomount), shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
