/*
 * Checks rules that hold without the UI. It covers the screen rectangles ScreenLayout computes for
 * layout types 0 to 6 on three surface sizes, and the storage choice DeviceInfo.checkRomStorage
 * makes for a ROM, an archive and a missing file under the zipCaching flag. It also covers the
 * bits BiosChecker.getBiosFlags sets from the BIOS files under systemPath. The tests set static
 * fields of EmulatorSettings directly, and the ROM test puts zipCaching back to true at its end.
 */
package com.aldetro.drastic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.aldetro.drastic.data.BiosChecker;
import com.aldetro.drastic.data.DeviceInfo;
import com.aldetro.drastic.data.DeviceInfo.RomCheckResult;
import com.aldetro.drastic.data.EmulatorSettings;
import com.aldetro.drastic.data.LayoutState;
import com.aldetro.drastic.data.ScreenRegion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * True only when the region has positive size and lies wholly inside a w by h surface;
     * touching the right or bottom edge is allowed, e.g. x 400 with width 400 fits 800.
     */
    private static void inside(ScreenRegion r, int w, int h) {
        assertTrue(r.x >= 0 && r.y >= 0 && r.width > 0 && r.height > 0 && r.x + r.width <= w && r.y + r.height <= h);
    }

    /** Each layout type's built-in screens lie inside the surface, in the DS's proportions, without overlapping. */
    @Test
    public void defaultScreensOfEachTypeFitTheSurface() {
        Context c = RuntimeEnvironment.getApplication();
        // A landscape, a portrait and a large landscape surface, so every layout type is checked
        // in both orientations.
        for (int[] size : new int[][] {{800, 480}, {480, 800}, {1920, 1080}}) {
            ScreenLayout layout = new ScreenLayout(c, size[0], size[1], true);
            for (int type = 0; type <= 6; type++) {
                layout.setLayoutMode(type);
                LayoutState s = layout.getLayout();
                inside(s.topRect, size[0], size[1]);
                // Types 3 and 4 show only the top screen; every other type must also have a bottom
                // one.
                assertEquals(type != 3 && type != 4, s.hasBottom);
                if (type == 4) continue; // fills the surface
                // Types 5 and 6 must be 3:4 (taller than wide) and the others 4:3, within 0.02;
                // e.g. a 256 by 192 rectangle gives 1.333.
                float aspect = type >= 5 ? 3f / 4f : 4f / 3f;
                assertEquals(aspect, (float) s.topRect.width / s.topRect.height, 0.02f);
                if (s.hasBottom) {
                    inside(s.bottomRect, size[0], size[1]);
                    // ScreenRegion's x, y, width and height are turned into left, top, right and
                    // bottom for Rect.intersects, which counts only overlap of positive area, so
                    // screens that share an edge pass.
                    assertFalse(android.graphics.Rect.intersects(
                        new android.graphics.Rect(s.topRect.x, s.topRect.y, s.topRect.x + s.topRect.width, s.topRect.y + s.topRect.height),
                        new android.graphics.Rect(s.bottomRect.x, s.bottomRect.y, s.bottomRect.x + s.bottomRect.width, s.bottomRect.y + s.bottomRect.height)));
                }
            }
        }
        // In fill mode (type 4) the drawing quad must reach exactly -1 on the left and 1 at the
        // top, with no tolerance.
        ScreenLayout full = new ScreenLayout(c, 800, 480, true);
        full.setLayoutMode(4);
        assertEquals(-1f, full.getQuad().left, 0f);
        assertEquals(1f, full.getQuad().top, 0f);
    }

    /** A ROM is read into memory, an archive unpacked into the cache while zip caching is on; an unreadable one is refused. */
    @Test
    public void romStorageFollowsTheFileAndZipCaching() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        File rom = TestRoms.make(new File(c.getFilesDir(), "a.nds"), "AAAA", "A");
        // A 100-byte file of zeros named .zip, so the UseCache result below does not depend on the
        // file being a valid archive.
        File zip = new File(c.getFilesDir(), "a.zip");
        try (FileOutputStream out = new FileOutputStream(zip)) {
            out.write(new byte[100]);
        }
        EmulatorSettings.zipCaching = true;
        assertEquals(RomCheckResult.UseRam, DeviceInfo.checkRomStorage(c, rom.getAbsolutePath()));
        assertEquals(RomCheckResult.UseCache, DeviceInfo.checkRomStorage(c, zip.getAbsolutePath()));
        assertEquals(RomCheckResult.Unreadable, DeviceInfo.checkRomStorage(c, new File(c.getFilesDir(), "gone.nds").getAbsolutePath()));
        EmulatorSettings.zipCaching = false;
        assertEquals(RomCheckResult.UseRam, DeviceInfo.checkRomStorage(c, zip.getAbsolutePath()));
        // The static flag is put back so that later tests start with caching on.
        EmulatorSettings.zipCaching = true;
    }

    /** The BIOS bits: bit 0 while the console's own ARM7 BIOS is missing, bit 1 for the ARM9 one. */
    @Test
    public void biosBitsFollowTheFilesPresent() throws Exception {
        // An empty system folder under a fresh systemPath: with neither BIOS file present both
        // bits are set, 3 = 1 | 2.
        File system = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sys");
        new File(system, "system").mkdirs();
        EmulatorSettings.systemPath = system.getAbsolutePath();
        assertEquals(3, BiosChecker.getBiosFlags());
        // The files are empty, so only their presence counts: the ARM7 file clears bit 0 (3 to 2),
        // then the ARM9 file clears bit 1 (2 to 0).
        new File(system, "system/nds_bios_arm7.bin").createNewFile();
        assertEquals(2, BiosChecker.getBiosFlags());
        new File(system, "system/nds_bios_arm9.bin").createNewFile();
        assertEquals(0, BiosChecker.getBiosFlags());
    }
}
