/*
 * Robolectric tests of the state menu's Drive actions against a local DriveServer. device starts
 * the server under external storage and stores its root URL in the app's preferences. It also adds
 * a device account and grants the accounts permission. stop destroys any game and stops the
 * server. drive, manage and openSlot step through the screens, and drive hands each finished
 * DriveActivity's result back to the state menu.
 */
package com.aldetro.drastic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.aldetro.drastic.ui.DriveActivity;
import com.aldetro.drastic.ui.GameMenu;
import com.aldetro.drastic.ui.StateMenu;

import drive.server.DriveServer;

import nds.swbjldjcz.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    private DriveServer server;
    private DraSticEmuActivity game;

    @Before
    public void device() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        server = new DriveServer(new File(Driver.storage(), "drive-server"), 0);
        // Committed synchronously, before any screen starts.
        app.getSharedPreferences("_Dra$t1c_Pref$_", 0).edit().putString("_DriveRootUrl", server.rootUrl()).commit();
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    @After
    public void stop() {
        if (game != null) Driver.destroy(game);
        server.stop();
    }

    /** Runs a Drive action from the state menu: the first one picks the account in Android's chooser. */
    private static DriveActivity drive(StateMenu states, int button) {
        Driver.tap(states.findViewById(button));
        DriveActivity drive = Driver.next(states, DriveActivity.class);
        // Peeked first so that nothing is consumed when no chooser was started; when one was, it
        // is answered with the account name, as Android's chooser returns it.
        Intent chooser = shadowOf(drive).peekNextStartedActivityForResult() == null ? null : shadowOf(drive).getNextStartedActivityForResult().intent;
        if (chooser != null) {
            shadowOf(drive).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
        }
        // The action ends in its own time, so this polls isFinishing while running main-thread
        // messages, for up to 10 s.
        Driver.waitFor(drive::isFinishing);
        Driver.back(drive, states);
        return drive;
    }

    private static StateMenu manage(GameMenu menu) {
        menu.findViewById(R.id.btn_gm_managestate).performClick();
        return Driver.next(menu, StateMenu.class);
    }

    private static void openSlot(StateMenu states, int position) {
        ListView list = states.findViewById(R.id.state_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300)); // the detail page follows the tap
    }

    /** Upload a slot, list it, delete it here, download it back byte for byte and copy it to the next free slot; a game whose name contains another's sees only its own slots. */
    @Test
    public void uploadListDownloadAndOwnSlotsOnly() throws Exception {
        File rom = TestRoms.make(new File(Driver.storage(), "roms/Race.nds"), "RACE", "Race");
        // Race X's name contains Race's, and its slot is uploaded first, so Race's listing can be
        // checked for a slot that is not its own.
        File other = TestRoms.make(new File(Driver.storage(), "roms/RaceX.nds"), "RACX", "Race X");
        game = GameTest.play(other);
        // Writes slot 4 through the core, with no menu involved.
        DraSticJNI.saveState(4, true);
        GameMenu menu = GameMenuTest.openMenu(game);
        StateMenu states = manage(menu);
        openSlot(states, 0);
        assertEquals(4111, shadowOf(drive(states, R.id.btn_state_upload)).getResultCode());
        Driver.destroy(states);
        Driver.destroy(menu);
        Driver.destroy(game);

        game = GameTest.play(rom);
        DraSticJNI.saveState(0, true);
        File slot = new File(StateMenu.getSavePath(rom.getAbsolutePath(), 0));
        // Kept to compare the downloaded and copied slots byte for byte.
        byte[] saved = Files.readAllBytes(slot.toPath());
        menu = GameMenuTest.openMenu(game);
        states = manage(menu);
        openSlot(states, 0);
        assertEquals(4111, shadowOf(drive(states, R.id.btn_state_upload)).getResultCode());
        Driver.tap(states.findViewById(R.id.btn_back_statemenu)); // the list, with its Drive bar
        DriveActivity list = drive(states, R.id.btn_state_driveupdate);
        // One flag per slot, true where Drive holds a save for this game.
        boolean[] available = shadowOf(list).getResultIntent().getBooleanArrayExtra("AVAILSLOTS");
        assertTrue(available[0]);
        assertFalse(available[4]); // Race X's slot 4 is not Race's

        openSlot(states, 0);
        // Deleting removes only the local file; the Drive copy stays for the download below.
        Driver.tap(states.findViewById(R.id.btn_state_delete));
        Driver.answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(slot.exists());
        drive(states, R.id.btn_state_driveupdate); // the list's Drive bar is back
        openSlot(states, 0); // the slot now only on Drive
        // Download writes the slot file back with the uploaded bytes.
        assertEquals(4110, shadowOf(drive(states, R.id.btn_state_download)).getResultCode());
        assertArrayEquals(saved, Files.readAllBytes(slot.toPath()));
        Driver.tap(states.findViewById(R.id.btn_state_copy)); // the downloaded slot is no longer the free one
        assertArrayEquals(saved, Files.readAllBytes(slot.toPath()));
        // Copy wrote slot 1, the next free one, and left slot 0 as it was.
        assertArrayEquals(saved, Files.readAllBytes(new File(StateMenu.getSavePath(rom.getAbsolutePath(), 1)).toPath()));
    }
}
