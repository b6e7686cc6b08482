/*
 * Robolectric tests of user profiles and of moving the system folder, driven through the
 * launcher's dialogs and activities with the Driver helpers. addUser and choose work the
 * launcher's "User" dialog, and each later step depends on the dialogs and activities opened
 * before it. Results are checked in EmulatorSettings' static fields and in files on disk. The
 * first test also saves a state as Ann, then starts the launcher with an intent naming her to
 * check that her save slot is passed on.
 */
package com.aldetro.drastic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetro.drastic.data.EmulatorSettings;
import com.aldetro.drastic.ui.AddUser;
import com.aldetro.drastic.ui.SystemMigrationActivity;

import nds.swbjldjcz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

@RunWith(RobolectricTestRunner.class)
public class UsersTest {
    /**
     * Clicks the first child of the latest dialog's list, which must open AddUser, then types the
     * name and confirms. folderAnswer then answers the folder question: BUTTON_NEGATIVE keeps the
     * default folder and BUTTON_POSITIVE goes to the picker, as the two calls below show.
     */
    private static AddUser addUser(DraSticActivity launcher, String name, int folderAnswer) {
        Driver.click(launcher, "User");
        ListView users = ShadowAlertDialog.getLatestAlertDialog().getListView();
        users.performItemClick(users.getChildAt(0), 0, 0);
        AddUser add = Driver.next(launcher, AddUser.class);
        ((EditText) add.findViewById(R.id.username)).setText(name);
        add.findViewById(R.id.btn_adduser_ok).performClick();
        Driver.answer(folderAnswer);
        return add;
    }

    /**
     * Matches entries by their toString, so name must be the shown text. Each matching entry is
     * clicked, since the loop doesn't stop at the first, and a name with no match clicks nothing.
     */
    private static void choose(DraSticActivity launcher, String name) {
        Driver.click(launcher, "User");
        ListView users = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < users.getAdapter().getCount(); i++) {
            if (users.getAdapter().getItem(i).toString().equals(name)) users.performItemClick(null, i, i);
        }
        Driver.idle();
    }

    /** A user added in the default folder, and one in a chosen folder, each switched to. */
    @Test
    public void addedUsersAreSwitchedTo() throws Exception {
        DraSticActivity launcher = Driver.launch(null);
        // Read once here, as the base that the user paths asserted below are built on.
        String system = EmulatorSettings.systemPath;

        AddUser add = addUser(launcher, "Ann", AlertDialog.BUTTON_NEGATIVE);
        Driver.waitFor(add::isFinishing);
        Driver.back(add, launcher);
        choose(launcher, "Ann");
        assertEquals("Ann", EmulatorSettings.currentUser);
        // With the default-folder answer, Ann's data sits at systemPath/users/Ann.
        assertEquals(system + "/users/Ann", EmulatorSettings.getUserDataPath());
        assertTrue(new File(system + "/users/Ann/savestates").isDirectory());
        assertEquals("User: Ann", ((TextView) launcher.findViewById(R.id.tw_user)).getText().toString());

        add = addUser(launcher, "Bob", AlertDialog.BUTTON_POSITIVE);
        ListView folders = add.findViewById(R.id.pathpicker);
        // Clicks, level by level, the picker entry named by each part of the storage path with its
        // leading slash removed; for /x/y that is x, then y. A part with no matching entry is
        // passed over, and break keeps it to one click per level.
        for (String part : Driver.storage().getAbsolutePath().substring(1).split("/")) {
            for (int i = 0; i < folders.getAdapter().getCount(); i++) {
                if (((File) folders.getAdapter().getItem(i)).getName().equals(part)) {
                    folders.performItemClick(null, i, i);
                    break;
                }
            }
        }
        String folder = ((TextView) add.findViewById(R.id.directory)).getText().toString();
        assertEquals(Driver.storage().getAbsolutePath(), folder);
        add.findViewById(R.id.btn_selectfolder_ok).performClick();
        Driver.waitFor(add::isFinishing);
        Driver.back(add, launcher);
        // A user in a chosen folder stores it in path.cfg under the system folder's users/<name>;
        // its first line is the chosen folder plus /DraStic_<name>.
        try (BufferedReader r = new BufferedReader(new FileReader(system + "/users/Bob/path.cfg"))) {
            assertEquals(folder + "/DraStic_Bob", r.readLine());
        }
        choose(launcher, "Bob");
        assertEquals(folder + "/DraStic_Bob", EmulatorSettings.getUserDataPath());

        // The default user's entry clears currentUser to null and sends data back to the system
        // folder itself.
        choose(launcher, launcher.getString(R.string.str_default_user));
        assertEquals(null, EmulatorSettings.currentUser);
        assertEquals(system, EmulatorSettings.getUserDataPath());

        // A shortcut that Ann made starts as Ann and resumes her save.
        choose(launcher, "Ann");
        File rom = TestRoms.make(new File(Driver.storage(), "roms/Kite.nds"), "KITE", "Kite");
        DraSticEmuActivity game = GameTest.play(rom);
        // The 1 here is the slot later expected as LOADSLOT.
        DraSticJNI.saveState(1, true);
        Driver.destroy(game);
        choose(launcher, launcher.getString(R.string.str_default_user));
        // With the default user current, a launch carrying GAMEPATH and USERNAME must switch back
        // to Ann and start the game with her slot.
        game = Driver.next(Driver.launch(new Intent(launcher, DraSticActivity.class).putExtra("GAMEPATH", rom.getAbsolutePath()).putExtra("USERNAME", "Ann")), DraSticEmuActivity.class);
        assertEquals("Ann", EmulatorSettings.currentUser);
        assertEquals(1, game.getIntent().getIntExtra("LOADSLOT", -1));
        Driver.destroy(game);
    }

    /** A system folder inside the app's own files is offered a move, copied out and pointed at. */
    @Test
    public void systemFolderInAppFilesIsMoved() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File own = app.getExternalFilesDir(null);
        new File(own, "gdb.dat").getParentFile().mkdirs();
        // Stores the app's own external files folder as the system path before launch, so the
        // launcher starts with a system folder inside its own files.
        app.getSharedPreferences("_Dra$t1c_Pref$_", 0).edit().putString("_SystemPath", own.getAbsolutePath()).commit();
        DraSticActivity launcher = Driver.launch(null);
        // The first dialog must be the move offer; accepting it opens SystemMigrationActivity.
        assertEquals(launcher.getString(R.string.str_menu_movesysfolder), org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Driver.answer(AlertDialog.BUTTON_POSITIVE);
        SystemMigrationActivity move = Driver.next(launcher, SystemMigrationActivity.class);
        Driver.answer(AlertDialog.BUTTON_NEGATIVE); // keep the old folder
        Driver.waitFor(move::isFinishing);
        File moved = new File(Driver.storage(), "DraStic");
        assertEquals(moved.getAbsolutePath(), EmulatorSettings.systemPath);
        assertTrue(new File(moved, "gdb.dat").exists());
        // The copy leaves gdb.dat in the old folder too.
        assertTrue(new File(own, "gdb.dat").exists());
        Driver.back(move, launcher);
        assertTrue(launcher.isFinishing()); // the next start runs on the new folder
        File rom = TestRoms.make(new File(Driver.storage(), "roms/Move.nds"), "MOVE", "Move");
        DraSticEmuActivity game = GameTest.play(rom);
        DraSticJNI.saveState(1, true);
        Driver.destroy(game);
        // A save after the move lands under the new folder's savestates.
        assertTrue(new File(moved, "savestates/Move_1.dss").exists());
    }

    /** A move from a system folder that is gone fails with its message and keeps the folder setting. */
    @Test
    public void moveFromAMissingFolderFails() {
        Driver.launch(null);
        String gone = new File(Driver.storage(), "gone").getAbsolutePath();
        // A path that doesn't exist leaves the copy nothing to read.
        EmulatorSettings.systemPath = gone;
        SystemMigrationActivity move = org.robolectric.Robolectric.buildActivity(SystemMigrationActivity.class).setup().get();
        Driver.answer(AlertDialog.BUTTON_NEGATIVE);
        Driver.waitFor(move::isFinishing);
        // The failure shows the copy-failed string as a toast and leaves systemPath unchanged.
        assertEquals(move.getString(R.string.str_cpy_fail), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(gone, EmulatorSettings.systemPath);
    }
}
