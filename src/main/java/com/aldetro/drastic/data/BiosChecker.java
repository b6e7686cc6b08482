package com.aldetro.drastic.data;

import java.io.File;

/**
 * Tells which of the console's own BIOS files are missing, so that the free ones stand in.
 */
public class BiosChecker
{
    /**
     * Bit 0: no real ARM7 BIOS in <system>/system/; bit 1: no real ARM9 BIOS there.
     */
    public static int getBiosFlags()
    {
        int flags = 0;
        // isFile is false for a missing path and for a directory. Both missing gives 3.
        if (!new File(EmulatorSettings.systemPath + "/system/nds_bios_arm7.bin").isFile())
        {
            flags |= 1;
        }
        if (!new File(EmulatorSettings.systemPath + "/system/nds_bios_arm9.bin").isFile())
        {
            flags |= 2;
        }
        return flags;
    }
}
