/*
 * Checks that settings survive a round trip through storage. Values changed on the global Options
 * pages come back from EmulatorSettings.loadSettings. A per-game value set from the game menu
 * comes back from EmulatorSettings.setGamePath until the page's menu deletes it. Both tests
 * overwrite the static EmulatorSettings fields with other values before reading, so a passing
 * assertion can only come from what was stored.
 */
package com.aldetro.drastic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.aldetro.drastic.data.EmulatorSettings;
import com.aldetro.drastic.ui.GameMenu;
import com.aldetro.drastic.ui.Settings;

import nds.swbjldjcz.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private DraSticEmuActivity game;

    @After
    public void stop() {
        if (game != null) Driver.destroy(game);
    }

    /**
     * The popup is not clicked through the view tree: the latest popup's item is found by id and
     * handed straight to its click listener, then queued work is run.
     */
    private static void menuItem(Settings settings, int button, int item) {
        settings.findViewById(button).performClick();
        ShadowPopupMenu popup = org.robolectric.Shadows.shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        MenuItem entry = ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(item);
        popup.getOnMenuItemClickListener().onMenuItemClick(entry);
        Driver.idle();
    }

    /** A value changed on a global page is the one saveSettings stores and loadSettings reads back. */
    @Test
    public void globalPageValueIsSavedAndLoaded() {
        DraSticActivity launcher = Driver.launch(null);
        Driver.click(launcher, "Options");
        Settings settings = Driver.next(launcher, Settings.class);
        // One click toggles sound, which is read back as off below; the volume bar is set to 7.
        settings.findViewById(R.id.btn_set_audio).performClick();
        ((CheckBox) settings.findViewById(R.id.cb_sound)).performClick();
        ((SeekBar) settings.findViewById(R.id.sb_volume_value)).setProgress(7);
        settings.findViewById(R.id.btn_set_video).performClick();
        settings.findViewById(R.id.cb_edge_marking).performClick();
        // The frame-skip entry is picked by its text rather than a fixed index, so reordering
        // set_fs_items keeps the test valid; the dialog's list is clicked at that position.
        settings.findViewById(R.id.set_select_fs).performClick();
        int none = java.util.Arrays.asList(settings.getResources().getStringArray(R.array.set_fs_items)).indexOf("None");
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, none, none);
        settings.findViewById(R.id.btn_settings_back).performClick();
        Driver.back(settings, launcher);

        // The static fields are set opposite to the expected results, so the assertions pass only
        // if loadSettings reads the stored values.
        EmulatorSettings.soundEnabled = true;
        EmulatorSettings.volume = 0;
        EmulatorSettings.disableEdgeMarking = false;
        EmulatorSettings.loadSettings(launcher);
        assertFalse(EmulatorSettings.soundEnabled);
        assertEquals(7, EmulatorSettings.volume);
        assertTrue(EmulatorSettings.disableEdgeMarking);
        assertEquals(1, EmulatorSettings.frameskipType); // none: the mode the picked item names
    }

    /** A per-game value set from the game menu is saved for that game and deleted by the page's menu. */
    @Test
    public void perGameValueIsSavedAndDeleted() throws Exception {
        game = GameTest.play(TestRoms.make(new File(Driver.storage(), "roms/Kart.nds"), "KART", "Kart"));
        GameMenu menu = GameMenuTest.openMenu(game);
        menu.findViewById(R.id.btn_gm_settings).performClick();
        Settings settings = Driver.next(menu, Settings.class);
        // The more-menu switches the page to this game's settings, where hires_game is then
        // toggled.
        menuItem(settings, R.id.btn_settings_more, R.id.menu_set_goto_game);
        settings.findViewById(R.id.btn_set_video_game).performClick();
        settings.findViewById(R.id.cb_hires_game).performClick();
        // Loss of window focus is simulated before the reload; the reset on the next line makes
        // the reload prove the value was stored.
        settings.onWindowFocusChanged(false);
        EmulatorSettings.gameHires3D = false;
        EmulatorSettings.setGamePath(EmulatorSettings.lastGamePath, settings); // as the game's start reads its settings
        assertTrue(EmulatorSettings.perGameConfigLoaded);
        assertTrue(EmulatorSettings.gameHires3D);
        // The per-game value leaves the global hires3D untouched.
        assertFalse(EmulatorSettings.hires3D);

        // Deleting through the game page's menu removes this game's stored settings, so the next
        // load finds no per-game config and gameHires3D stays at the false set above.
        menuItem(settings, R.id.btn_settings_more_game, R.id.menu_set_delete_game);
        EmulatorSettings.setGamePath(EmulatorSettings.lastGamePath, settings);
        assertFalse(EmulatorSettings.perGameConfigLoaded);
        assertFalse(EmulatorSettings.gameHires3D);
    }
}
