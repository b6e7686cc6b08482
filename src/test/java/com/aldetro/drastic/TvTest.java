/*
 * Runs the screens in TV UI mode and checks that each opens with its TV layout. The UI mode
 * manager is switched to television before the launcher starts, then one generated ROM is played.
 * The game menu's buttons lead to the state, picker, settings, cheat, help and layout-customizer
 * screens. The mapping and key-naming screens and the cheat editor are built directly from
 * intents, and for them passing means setup throws nothing. The @After method destroys the game
 * and sets the mode back to normal, so later tests do not start in TV mode.
 */
package com.aldetro.drastic;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetro.drastic.ui.CheatEditor;
import com.aldetro.drastic.ui.Cheats;
import com.aldetro.drastic.ui.CheatsCustom;
import com.aldetro.drastic.ui.CustomizerTV;
import com.aldetro.drastic.ui.GameMenu;
import com.aldetro.drastic.ui.Help;
import com.aldetro.drastic.ui.KeyNamer;
import com.aldetro.drastic.ui.MappingInfo;
import com.aldetro.drastic.ui.RomSelector;
import com.aldetro.drastic.ui.Settings;
import com.aldetro.drastic.ui.StateMenu;

import nds.swbjldjcz.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TvTest {
    private DraSticEmuActivity game;

    @After
    public void stop() {
        if (game != null) Driver.destroy(game);
        shadowOf((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
    }

    /** Each screen opens with its TV layout: the launcher, the game and its menu, and the screens the menu reaches. */
    @Test
    public void screensOpenWithTheirTvLayouts() throws Exception {
        // Set before any screen is built, so that every screen below is created in TV mode.
        shadowOf((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        DraSticActivity launcher = Driver.launch(null);
        assertNotNull(launcher.findViewById(R.id.main_screen)); // activity_drastic_tv
        game = GameTest.play(TestRoms.make(new File(Driver.storage(), "roms/Sofa.nds"), "SOFA", "Sofa"));
        GameMenu menu = GameMenuTest.openMenu(game);
        GameMenuTest.opens(menu, R.id.btn_gm_savestate, StateMenu.class);
        GameMenuTest.opens(menu, R.id.btn_gm_changegame, RomSelector.class);
        menu.findViewById(R.id.btn_gm_settings).performClick();
        Settings settings = Driver.next(menu, Settings.class);
        settings.findViewById(R.id.set_select_defaultlayout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 6, 6); // a TV-only layout
        // Index 6 exists only in set_gm_layouts_tv, which has 7 entries against 5 in
        // set_gm_layouts, so the label shown must be that array's entry 6.
        org.junit.Assert.assertEquals(settings.getResources().getStringArray(R.array.set_gm_layouts_tv)[6],
            ((android.widget.TextView) settings.findViewById(R.id.set_selection_defaultlayout)).getText().toString());
        Driver.destroy(settings);
        GameMenuTest.opens(menu, R.id.btn_gm_cheats, Cheats.class);
        GameMenuTest.opens(menu, R.id.btn_gm_cheats_custom, CheatsCustom.class);
        shadowOf(menu.getSystemService(android.hardware.input.InputManager.class)).addInputDevice(new android.view.InputDevice.Builder()
            .setId(7).setName("Pad").setSources(android.view.InputDevice.SOURCE_GAMEPAD).build()); // the menus follow the pad's highlight
        menu.findViewById(R.id.btn_gm_help).performClick();
        Help help = Driver.next(menu, Help.class);
        for (int key : new int[] {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER}) { // the remote's centre opens the highlighted topic
            // Each key is sent as a down event and then an up event, the way a remote delivers it.
            help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        Driver.waitFor(() -> ((TextView) help.findViewById(R.id.tw_help)).getText().toString().startsWith("Where do my ROMs go?")); // questions and answers
        Driver.destroy(help);
        menu.findViewById(R.id.btn_gm_layout).performClick();
        // The game menu's layout dialog offers the same TV list; position 6 opens CustomizerTV,
        // which is only checked to start.
        ListView layouts = ShadowAlertDialog.getLatestAlertDialog().getListView();
        layouts.performItemClick(null, 6, 6); // turned right: TV only
        Driver.destroy(Driver.next(menu, CustomizerTV.class));
        // MAPPINGID carries an array resource id, here one of the mapping arrays whose rows hold
        // two ';'-separated fields each.
        for (Class<? extends Activity> screen : new Class[] {MappingInfo.class, KeyNamer.class}) {
            Robolectric.buildActivity(screen, new Intent(launcher, screen).putExtra("MAPPINGID", R.array.set_mapping_moga_pocket).putExtra("MAPPINGTITLE", "MOGA Pocket")).setup();
        }
        // CheatEditor is started directly in CheatMode 1; only a setup without an exception is
        // required.
        Robolectric.buildActivity(CheatEditor.class, new Intent(launcher, CheatEditor.class).putExtra("CheatMode", 1)).setup();
    }
}
