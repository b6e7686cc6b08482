/*
 * Checks the app's resources under Robolectric by reflection. Every public field of the generated
 * R classes is read as an int id and loaded through Resources, so a name whose resource does not
 * resolve either throws or fails an assertion. A second test pins the entry counts of the arrays
 * the code indexes, and the two-field shape of the button-mapping rows.
 */
package com.aldetro.drastic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

import nds.swbjldjcz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /** Every resource that the code names resolves: strings, arrays, colours, drawables, raw files and layouts. */
    @Test
    public void everyNamedResourceLoads() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Resources r = c.getResources();
        // Each R field is a static int, so getInt(null) reads the id without an instance; a
        // missing string throws Resources.NotFoundException before the assertion is reached.
        for (Field f : R.string.class.getFields()) assertNotNull(r.getString(f.getInt(null)));
        for (Field f : R.array.class.getFields()) assertTrue(f.getName(), r.getStringArray(f.getInt(null)).length > 0);
        // No assertion here: an unresolvable colour throws, and that alone fails the test.
        for (Field f : R.color.class.getFields()) r.getColorStateList(f.getInt(null), null);
        for (Field f : R.drawable.class.getFields()) assertNotNull(f.getName(), r.getDrawable(f.getInt(null), null));
        for (Field f : R.raw.class.getFields()) r.openRawResource(f.getInt(null)).close();
        // A Material theme is set before inflating so that theme attributes the layouts refer to
        // can resolve.
        c.setTheme(android.R.style.Theme_Material);
        for (Field f : R.layout.class.getFields()) {
            if (f.getName().equals("emuview") || f.getName().equals("extdisplay")) continue; // GL views: opened by their screens
            View v = LayoutInflater.from(c).inflate(f.getInt(null), null);
            assertNotNull(f.getName(), v);
        }
    }

    /** The arrays that the code indexes have the counts it indexes. */
    @Test
    public void indexedArraysHaveTheirCounts() {
        Resources r = RuntimeEnvironment.getApplication().getResources();
        // Pairs of array id and expected length; a count here must change together with the code
        // that indexes that array, e.g. set_gm_layouts_tv has 7 entries where set_gm_layouts has
        // 5.
        int[][] counts = {{R.array.set_gm_layouts, 5}, {R.array.set_gm_layouts_tv, 7}, {R.array.set_fs_items, 3}, {R.array.set_ffwd_speed_items, 6},
            {R.array.set_audio_latency_items, 4}, {R.array.set_slot2_cart_type, 6}, {R.array.set_extdisplay_type, 3}, {R.array.set_extdisplay_screen, 2},
            {R.array.set_extra_funcs, 10}, {R.array.set_menu_button_position, 5}, {R.array.set_rotation_type, 3}, {R.array.set_autosave_type, 5},
            {R.array.set_fw_colors, 16}, {R.array.set_analogstick_items, 4}, {R.array.set_cheat_menu_tv, 3}, {R.array.set_editor_startmenu_tv, 3},
            {R.array.set_editor_endmenu_tv, 3}};
        for (int[] c : counts) assertEquals(r.getResourceEntryName(c[0]), c[1], r.getStringArray(c[0]).length);
        for (int id : new int[] {R.array.set_mapping_moga_pro, R.array.set_mapping_moga_pocket, R.array.set_mapping_gamepad}) {
            // Each mapping row must split into exactly two fields on ';', e.g. "A;B" gives 2;
            // String.split drops trailing empty strings, so "A;" gives 1 and fails.
            for (String row : r.getStringArray(id)) assertEquals(row, 2, row.split(";").length);
        }
    }
}
