/*
 * A Robolectric test that presses each game-menu button in turn. openMenu is also used by the
 * cheat and Drive tests, and opens the menu on a running game. opens presses a button, checks
 * which screen started and destroys it, so the menu is on top again for the next button.
 */
package com.aldetro.drastic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.aldetro.drastic.ui.Cheats;
import com.aldetro.drastic.ui.CheatsCustom;
import com.aldetro.drastic.ui.Customizer;
import com.aldetro.drastic.ui.GameMenu;
import com.aldetro.drastic.ui.Help;
import com.aldetro.drastic.ui.RomSelector;
import com.aldetro.drastic.ui.Settings;
import com.aldetro.drastic.ui.StateMenu;

import nds.swbjldjcz.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GameMenuTest {
    private DraSticEmuActivity game;

    @After
    public void stop() {
        if (game != null) Driver.destroy(game);
    }

    static GameMenu openMenu(DraSticEmuActivity game) throws Exception {
        Thread.sleep(1000); // the game menu opens at most once a second
        game.openGameMenu();
        // Runs the main thread for 100 ms so the menu's start is recorded before Driver.next looks
        // for it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return Driver.next(game, GameMenu.class);
    }

    /**
     * Driver.next fails here when a different screen, or none, starts.
     */
    static void opens(GameMenu menu, int button, Class<? extends Activity> screen) {
        menu.findViewById(button).performClick();
        Driver.idle();
        Activity a = Driver.next(menu, screen);
        Driver.destroy(a);
    }

    /** Each button of the game menu reaches its screen or action and returns what the game acts on. */
    @Test
    public void eachButtonReachesItsScreenOrAction() throws Exception {
        game = GameTest.play(TestRoms.make(new File(Driver.storage(), "roms/Quiz.nds"), "QUIZ", "Quiz"));
        GameMenu menu = openMenu(game);
        opens(menu, R.id.btn_gm_savestate, StateMenu.class);
        opens(menu, R.id.btn_gm_loadstate, StateMenu.class);
        opens(menu, R.id.btn_gm_managestate, StateMenu.class);
        opens(menu, R.id.btn_gm_changegame, RomSelector.class);
        opens(menu, R.id.btn_gm_settings, Settings.class);
        opens(menu, R.id.btn_gm_cheats, Cheats.class);
        opens(menu, R.id.btn_gm_cheats_custom, CheatsCustom.class);
        opens(menu, R.id.btn_gm_help, Help.class);

        menu.findViewById(R.id.btn_gm_layout).performClick();
        ListView layouts = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The layout button shows a list dialog; its first item opens the Customizer.
        layouts.performItemClick(layouts.getAdapter().getView(0, null, layouts), 0, 0);
        Driver.destroy(Driver.next(menu, Customizer.class));

        menu.findViewById(R.id.btn_gm_reset).performClick();
        // Reset asks first; confirming sets result 4103, which back then hands to the game.
        Driver.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(4103, shadowOf(menu).getResultCode());
        Driver.back(menu, game);

        // A new menu, opened after the one-second wait in openMenu.
        menu = openMenu(game);
        menu.findViewById(R.id.btn_gm_exit).performClick();
        assertEquals(4105, shadowOf(menu).getResultCode());
        Driver.back(menu, game);
        // Result 4105 from Exit makes the game finish.
        assertEquals(true, game.isFinishing());
    }
}
