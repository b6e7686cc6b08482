package com.aldetro.drastic;

import android.app.Activity;

/**
 * The bridge to the native emulator core. Every member is static; the core keeps its own state.
 */
public class DraSticJNI
{
    /** True when the native library could not be loaded; DraSticActivity then stops. */
    public static boolean libraryLoadFailed = false;
    /** Flags handed to onInit. */
    public static int initFlags = 0;
    /** Set by the core in onInit: 0 ARMv7 NEON, 1 ARMv7 compatibility, 2 x86, 3 ARMv8, 4 x86_64. */
    public static int cpuMode = 0;

    /**
     * A failed load is caught so that the class still loads. Any native call then throws
     * UnsatisfiedLinkError, so callers check libraryLoadFailed first.
     */
    static
    {
        try
        {
            // Android maps this name to the platform's library file for the running ABI.
            System.loadLibrary("drastic");
        }
        catch (UnsatisfiedLinkError e)
        {
            libraryLoadFailed = true;
        }
    }

    // Start-up and settings
    public static native void onInit(Activity activity, int versionCode, int sdkVersion, int flags);
    public static native void setUserDirectory(String path);
    public static native void setFirmwareUserdata(String nickname, int userData);
    public static native void setAudioVolume(int volume);
    public static native void setAutosaveInterval(int seconds);
    /**
     * These are the settings packed into one value. DraSticGlView sends
     * EmulatorSettings.packGameConfigFlags() after each change.
     */
    public static native void applyConfig(long flags);
    public static native void setHingeStatus(boolean closed);
    public static native void setWhitenoiseFeed(boolean enabled);
    public static native void luaUpdateAxisValues(float x, float y, float rx, float ry);
    public static native String getVersionString(int type);
    public static native String getInfoString();

    // The running system
    public static native void startGame(String systemPath, String romPath, int loadSlot, long flags, int reserved, boolean useCache, long customClock);
    public static native boolean insertGame(String romPath, int loadSlot, boolean useCache, long customClock);
    public static native void resetDS();
    public static native void pauseSystem(int paused);
    public static native void quitSystem();
    public static native void releaseSystem();
    /**
     * The core fills the caller's arrays.
     */
    public static native void getScreenBuffers(int[] top, int[] bottom);
    public static native int getPerformanceCounters();
    public static native boolean getRumbleState();
    /** The pad's state: held DS keys (bit 31 a touch), the touch point (x << 16 | y), auto-fire keys and fast forward. */
    public static native void setPadInput(int keys, int touch, int autofireMask, boolean fastForward);

    // Save states
    public static native void saveState(int slot, boolean snapshot);
    public static native void loadState(int slot);
    public static native boolean isSaving();
    public static native int getSavingSlot();
    public static native void getSnapshots16Direct(String path, int[] top, int[] bottom);
    public static native void getSnapshots16TopGreyscale(String path, int[] top);

    // ROM files
    public static native boolean isNdsFile(String path);
    public static native int getRomType(String path);
    public static native boolean getRomIconData(String path, int[] palette, byte[] pixels, byte[] title);

    // Cheats from the cheat database
    public static native int getCheatFolderCount();
    public static native byte[] getCheatFolderName(int folder);
    public static native byte[] getCheatFolderNote(int folder);
    public static native boolean getCheatFolderExpanded(int folder);
    public static native void setCheatFolderExpanded(int folder, boolean expanded);
    public static native boolean getCheatFolderMultiSelect(int folder);
    public static native int getCheatCount();
    public static native int getCheatFolderId(int cheat);
    public static native byte[] getCheatName(int cheat);
    public static native byte[] getCheatNote(int cheat);
    public static native boolean getCheatEnabled(int cheat);
    public static native void setCheatEnabled(int cheat, boolean enabled);
    public static native void updateCheats(boolean save);

    // Custom cheats
    public static native int getCustomCheatCount();
    public static native byte[] getCustomCheatName(int cheat);
    public static native int[] getCustomCheatData(int cheat);
    public static native boolean getCustomCheatEnabled(int cheat);
    public static native void setCustomCheatEnabled(int cheat, boolean enabled);
    public static native int findCustomCheat(int[] codes, int count);
    public static native int addCustomCheat(String name, int[] codes, int count, boolean enabled);
    public static native void removeCustomCheat(int cheat);

    // The renderer's filter for the external display
    public static native void extfxLoad(String shaderPath, int index, int param);
    public static native void extfxSetup(int srcWidth, int srcHeight, int x, int y, int width, int height);
    /**
     * The view passes a quad's first vertex and its count, 6, in the view's bound buffer, and the
     * screen region's width and height.
     */
    public static native void extfxRender(int texture, int screen, int first, int count, int width, int height);
}
