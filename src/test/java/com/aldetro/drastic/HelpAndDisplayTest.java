/*
 * Drives the help screens and a second display under Robolectric. The first test walks the help
 * activity's four pages and its back button, then starts a first game and checks that its one-time
 * hint is dismissed by a touch. The second test registers an external display that accepts
 * presentations and starts a game. It then finds the DraSticExtGlView inside the shown
 * Presentation and calls its renderer by hand to check the width it computes. Both tests go
 * through the Driver helper to start and step activities, build ROM files with TestRoms, and
 * destroy the game they started.
 */
package com.aldetro.drastic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Presentation;
import android.content.Intent;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.aldetro.drastic.data.EmulatorSettings;
import com.aldetro.drastic.ui.ContextHelp;
import com.aldetro.drastic.ui.Help;

import nds.swbjldjcz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class HelpAndDisplayTest {
    /**
     * Clicks one of the list's buttons, then waits until the help animator shows the given child.
     * Callers pass 2 for the sectioned pages (instructions, FAQ) and 1 for the plain ones
     * (changelog, about). A page shown in the other child would never satisfy the wait.
     */
    private static void open(Help help, int button, int page) {
        help.findViewById(button).performClick();
        Driver.waitFor(() -> ((ViewAnimator) help.findViewById(R.id.help_animator)).getDisplayedChild() == page);
    }

    /** The four help pages, the sectioned ones with their index; back returns to the list; the first game's one-string hint. */
    @Test
    public void helpPagesAndContextHelp() throws Exception {
        // Help is reached through the launcher's own menu, by its label, so the activity under
        // test is the one the launcher starts.
        DraSticActivity launcher = Driver.launch(null);
        Driver.click(launcher, "Help");
        Help help = Driver.next(launcher, Help.class);
        open(help, R.id.btn_help_instructions, 2);
        LinearLayout index = help.findViewById(R.id.help_index_layout);
        assertEquals(4, index.getChildCount()); // one entry per <t1> section of the instructions
        // The first child of the content layout holds the page's opening text, which must mention
        // Instructions.
        assertTrue(((TextView) ((LinearLayout) help.findViewById(R.id.help_content_layout)).getChildAt(0)).getText().toString().contains("Instructions"));
        // Each page is left with back before the next open, because open clicks a button on the
        // list.
        help.findViewById(R.id.btn_help_back).performClick();
        open(help, R.id.btn_help_faq, 2);
        assertEquals(4, ((LinearLayout) help.findViewById(R.id.help_index_layout)).getChildCount()); // one per question
        help.findViewById(R.id.btn_help_back).performClick();
        open(help, R.id.btn_help_changelog, 1);
        assertTrue(((TextView) help.findViewById(R.id.tw_help)).getText().toString().startsWith("Changes"));
        help.findViewById(R.id.btn_help_back).performClick();
        open(help, R.id.btn_help_about, 1);
        help.findViewById(R.id.btn_help_back).performClick();
        // Two backs in a row: the first leaves the about page, and the second, pressed on the list
        // itself, finishes the activity.
        help.findViewById(R.id.btn_help_back).performClick();
        assertTrue(help.isFinishing());

        // The first game shows its one-time hint; a touch closes it.
        DraSticEmuActivity game = Driver.next(Driver.launch(new Intent(launcher, DraSticActivity.class).putExtra("GAMEPATH",
            TestRoms.make(new File(Driver.storage(), "roms/Hint.nds"), "HINT", "Hint").getAbsolutePath())), DraSticEmuActivity.class);
        // The game comes from relaunching the launcher with a GAMEPATH extra that points at a ROM
        // built for this test. The hint activity is then expected to be started by that game.
        ContextHelp hint = Driver.next(game, ContextHelp.class);
        // The hint must equal the game menu hint string exactly, not merely contain it.
        assertEquals(launcher.getString(R.string.str_ui_gamemenu_hint), ((TextView) hint.findViewById(R.id.ui_helpbox)).getText().toString());
        hint.findViewById(R.id.help_box).performClick();
        assertTrue(hint.isFinishing());
        Driver.destroy(game);
    }

    /** With a second display, the game shows one screen there through DraSticExtGlView, whose renderer lays it out. */
    @Test
    public void secondDisplayShowsOneScreen() throws Exception {
        // Type 2 is stored in the app's preferences before the game starts; the final assertion's
        // expected width is the one for this type.
        RuntimeEnvironment.getApplication().getSharedPreferences("_Dra$t1c_Pref$_", 0).edit().putInt("_ExtDisplayType", 2).commit();
        // A TV on HDMI: an external display that may show presentations.
        int id = ShadowDisplayManager.addDisplay("w640dp-h360dp", Display.TYPE_EXTERNAL);
        // addDisplay takes only a qualifier string and a type. So the display's info is fetched,
        // FLAG_PRESENTATION is added, and the shadow's private changeDisplay is invoked by
        // reflection to publish the changed info.
        android.hardware.display.DisplayManagerGlobal displays = android.hardware.display.DisplayManagerGlobal.getInstance();
        android.view.DisplayInfo info = displays.getDisplayInfo(id);
        info.flags |= Display.FLAG_PRESENTATION;
        Object shadow = org.robolectric.shadow.api.Shadow.extract(displays);
        java.lang.reflect.Method change = shadow.getClass().getDeclaredMethod("changeDisplay", int.class, android.view.DisplayInfo.class);
        change.setAccessible(true);
        change.invoke(shadow, id, info);
        // Idling lets the display change be delivered before the game starts.
        Driver.idle();
        DraSticEmuActivity game = GameTest.play(TestRoms.make(new File(Driver.storage(), "roms/Tv.nds"), "TVGM", "Tv game"));
        // The latest dialog is taken to be the presentation the game put on the external display.
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof Presentation && shown.isShowing());
        DraSticExtGlView ext = find(shown.getWindow().getDecorView());
        assertNotNull(ext);
        // The renderer is a private field, read by reflection. Its callbacks are then called
        // directly with null GL objects, in a surface's usual order: created, changed to 1280x720,
        // then one frame drawn.
        Field f = DraSticExtGlView.class.getDeclaredField("renderer");
        f.setAccessible(true);
        android.opengl.GLSurfaceView.Renderer renderer = (android.opengl.GLSurfaceView.Renderer) f.get(ext);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1280, 720);
        renderer.onDrawFrame(null);
        // Worked example: with a border setting of 10, the expected width is (int)(1280 * 0.9) =
        // 1152.
        Field w = renderer.getClass().getDeclaredField("scaledWidth");
        w.setAccessible(true);
        assertEquals((int) (1280 * (1.0f - EmulatorSettings.extDisplayBorder / 100.0f)), w.getInt(renderer)); // type 2: one screen filling the display, less the border
        Driver.destroy(game);
    }

    /**
     * Depth-first search of a view tree that returns the first DraSticExtGlView it finds. It
     * returns null when there is none, which the caller's assertNotNull reports.
     */
    private static DraSticExtGlView find(View v) {
        if (v instanceof DraSticExtGlView) return (DraSticExtGlView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                DraSticExtGlView found = find(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
