/*
 * Holds every emulator option as static fields, loads them from and saves them to Android
 * SharedPreferences, and stores touch-layout geometry in versioned binary files under the user
 * data directory. loadSettings must run first: it picks the preference file (the shared one, or
 * one per user profile), fills the fields, detects a gamepad and sets settingsLoaded, which
 * saveSettings and the per-game methods check before writing. Global options live in plain fields,
 * while the game* fields hold the copy the running game uses. setGamePath refreshes that copy from
 * per-game keys and sends it, packed by packGameConfigFlags, to the native core. Per-game values
 * are keyed by the game file name taken from lastGamePath.
 */
package com.aldetro.drastic.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.WindowManager;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.ui.UiUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class EmulatorSettings
{
  /**
   * Stored as a long under "_CustomClock" and only read and written here; customClockEnable is
   * kept alongside it.
   */
  public static long customClock = 0;

  public static int biosVersion = 0;
  public static int shaderVersion = 0;
  public static int defaultConfigVersion = 0;

  /**
   * SharedPreferences file for user-scoped settings. loadSettings switches it to "_DraStic_Prefs_"
   * plus the user name when a profile is active, and every per-game getter and setter opens it, so
   * they follow the active profile.
   */
  private static String prefsName = "_Dra$t1c_Pref$_";
  public static String basePath = "/";
  public static String systemPath = null;
  public static String userBasePath = null;
  public static String lastGamePath = null;
  /**
   * Most recent game first. loadSettings rebuilds it from a ';'-joined string, and saveSettings
   * writes it back in the same form.
   */
  private static List<String> recentGamePaths = new ArrayList<String>();
  public static String googleDriveAccount = null;
  /** The Drive server's root URL; null for the Drive client's own. */
  public static String driveRootUrl = null;
  public static String virtualPadSkinFolder = null;
  public static String currentUser = null;
  public static String controllerName = null;
  public static String currentFx = null;

  public static int threadCount = 0;

  public static int frameskipType = 0;
  public static int frameskipValue = 4;
  public static int audioLatency = 0;
  public static int lastRomlistType = 1;
  public static int ffwdSpeed = 0;
  public static int analogStickMode = 0;
  public static int menuButtonPos = 0;
  public static int detectedControllerId = 0;
  public static int autosaveMode = 0;
  public static int defaultLayout = 0;
  public static int extDisplayType = 0;
  public static int extDisplayScreen = 0;
  public static int extDisplayBorder = 0;
  public static int autoFireSpeed = 0;
  public static int micLevel = 0;
  public static int rotationMode = 0;
  public static int volume = 0;
  public static int firmwareLanguage = 1;
  public static int firmwareColor = 0;
  public static int firmwareBdayMonth = 0;
  public static int firmwareBdayDay = 0;
  public static String firmwareNick = "";
  public static int slot2Type = 0;
  /**
   * Captured once from slot2Type when the class initializes, so it is 0 and does not follow later
   * loads.
   */
  public static int defaultSlot2Type = slot2Type;
  /**
   * Three extra function slots, persisted as "_ExtraFuncs_0" to "_ExtraFuncs_2".
   */
  public static int[] extraFuncs = new int[3];

  public static float controllerAlpha = 0.45f;
  public static float dpadModifier = 2.0f;
  public static float buttonModifier = 2.0f;
  public static float analogDeadzone = 0.01f;

  public static boolean soundEnabled = true;
  public static boolean micEnabled = true;
  public static boolean showFps = false;
  public static boolean showFpsAlways = false;
  public static boolean hapticFeedback = false;
  public static boolean noDiagonals = false;
  public static boolean analogTouch = false;
  public static boolean analogTriggers = true;
  public static boolean touchThrough = false;
  public static boolean fastForwardToggle = false;
  public static boolean showMore = false;
  public static boolean disableMapped = true;
  public static boolean disableBackButton = true;
  public static boolean disableMenuButton = false;
  public static boolean threaded3D = false;
  public static boolean autoCheckDrive = false;
  public static boolean overwriteNeedsConfirm = false;
  public static boolean loadNeedsConfirm = false;
  public static boolean cheatsEnabled = true;
  public static boolean zipCaching = true;
  public static boolean shortcutAutoResume = false;
  public static boolean backupInSavestates = true;
  public static boolean ignoreGamecardLimit = false;
  public static boolean autoTrim = true;
  public static boolean lowMemWarningDisabled = false;
  public static boolean glUse16Bit = false;
  public static boolean useLowResTextures = false;
  public static boolean deviceRequiresFallback = false;
  public static boolean keyMapDetected = false;
  public static boolean fpsTransparent = true;
  public static boolean smartEdit = true;
  public static boolean showFfwdIndicator = true;
  public static boolean fixMainEngineScreen = false;
  public static boolean customClockEnable = false;
  public static boolean rtcSystemTime = false;
  public static boolean disableEdgeMarking = false;
  public static boolean frameskipSafe = false;
  public static boolean hires3D = false;
  public static boolean glThreadSleep = true;
  public static boolean luaEnabled = true;
  public static boolean preloadRoms = false;

  /**
   * Set by setGamePath to whether stored per-game keys were found, and set true by
   * savePerGameConfig after writing them.
   */
  public static boolean perGameConfigLoaded = false;
  /**
   * The game* fields are the values the running game uses. resetGameConfig copies the matching
   * globals into them, and loadGameConfig then overrides them from per-game keys.
   */
  public static int gameFrameskipType = 0;
  public static int gameFrameskipValue = 4;
  public static int gameAudioLatency = 0;
  public static int gameSlot2Type = 0;
  public static int gameCpuLoad = 0;
  public static String gameFx = null;
  public static boolean gameThreaded3D = false;
  public static boolean gameGlUse16Bit = false;
  public static boolean gameDisableEdgeMarking = false;
  public static boolean gameFixMainEngineScreen = false;
  public static boolean gameFrameskipSafe = false;
  public static boolean gameHires3D = false;
  /**
   * Suffixes appended to the game name to form per-game keys. loadGameConfig treats a game as
   * configured if any one of these exists, and deletePerGameConfig removes only these. The
   * "_Slot2Type" and "_CpuLoad" keys are also written and read per game, but they are not in this
   * list.
   */
  private static final String[] perGameKeys = new String[] {
      "_FrameskipType", "_FrameskipValue", "_FrameskipSafe", "_AudioLatency",
      "_Threaded3D", "_GlUse16Bit", "_DisableEdgeMarking", "_FixMainEngineScreen",
      "_Hires3D", "_CurrentFx"
  };

  /**
   * One-time info flags. They are kept in the shared base file even when a user profile is active.
   */
  public static boolean singleScreenInfoShown = false;
  public static boolean gameMenuInfoShown = false;
  public static boolean shortcutInfoShown = false;
  public static boolean deviceInfoShown = false;
  public static boolean moveSystemDirInfoShown = false;
  public static boolean deviceDetect = true;
  public static boolean savestateWarningShown = false;
  public static boolean restartInfoShown = false;
  public static boolean overrideInfoShown = false;

  /**
   * Always refers to defaultKeyMap or to one row of keyMapConfigs, never to a copy, so writes to
   * that row or to defaultKeyMap show through it at once.
   */
  public static int[] activeKeyMap = null;
  /**
   * -1 means no saved map is selected and defaultKeyMap is in use.
   */
  public static int keyMapId = -1;
  public static String[] keyMapDevices = new String[3];
  /**
   * Three saved maps of 29 key codes each; -1 marks an unbound key.
   */
  private static int[][] keyMapConfigs = new int[3][29];
  private static int[] defaultKeyMap = new int[29];
  public static boolean settingsLoaded = false;
  public static int rumbleDevice = 0;
  public static boolean rumbleWarningDisabled = false;
  /**
   * Filled by the static initializer; drives the threadCount choice and the default for low-res
   * textures.
   */
  public static int cpuCount = 0;
  public static int cpuLoad = 0;

  static
  {
    for (int i = 0; i < 3; ++i)
    {
      extraFuncs[i] = 0;
    }

    // Every key starts unbound (-1) in the default map and in each saved map, and no device is
    // recorded until a load or a mapping call sets one.
    for (int i = 0; i < defaultKeyMap.length; ++i)
    {
      defaultKeyMap[i] = -1;
    }

    for (int map = 0; map < 3; ++map)
    {
      for (int key = 0; key < 29; ++key)
      {
        keyMapConfigs[map][key] = -1;
      }

      keyMapDevices[map] = null;
    }

    cpuCount = 0;

    // Count the CPU cores listed by the kernel
    try
    {
      // Probes cpu0, cpu1 and so on, stopping at the first missing directory, so a gap in the
      // numbering ends the count. For example, cpu0 to cpu7 present gives 8.
      do
      {
        File cpuDir = new File("/sys/devices/system/cpu/cpu" + cpuCount);

        if (!cpuDir.exists())
        {
          break;
        }

        ++cpuCount;
      }
      while (true);
    }
    catch (Exception e)
    {
      ;
    }
  }

  /**
   * Returns null for a null name; otherwise returns a file path inside the backgrounds folder
   * under systemPath.
   */
  public static String getBackgroundPath(String bgName)
  {
    if (bgName != null)
    {
      return systemPath + "/backgrounds/" + bgName;
    }
    else
    {
      return null;
    }
  }

  /**
   * Requires keyMapId between 0 and 2, as set by setKeyMapId or loadSettings; with -1 the array
   * index throws. Indexes outside 0 to 28 are ignored without notice.
   */
  public static void clearKeyMapping(int keyIndex)
  {
    if (keyIndex >= 0 && keyIndex < 29)
    {
      keyMapConfigs[keyMapId][keyIndex] = -1;
    }
  }

  /**
   * Same keyMapId precondition as clearKeyMapping. It also makes the edited map active and records
   * its device name, which getRumbleVibrator and isControllerConnected later match against
   * connected devices.
   */
  public static void setKeyMapping(int keyIndex, int keyCode, String deviceName)
  {
    if (keyIndex >= 0 && keyIndex < 29)
    {
      if (deviceName == null)
      {
        // "<unknown device>" is the placeholder that getRumbleVibrator and isControllerConnected
        // skip when searching connected devices.
        deviceName = "<unknown device>";
      }

      keyMapConfigs[keyMapId][keyIndex] = keyCode;
      keyMapDevices[keyMapId] = deviceName;
      activeKeyMap = keyMapConfigs[keyMapId];
    }
  }

  /**
   * Removes this game's keys listed in perGameKeys. It then always resets the game* fields to the
   * globals, even when the guard fails, so the running values return to defaults.
   */
  public static void deletePerGameConfig(Context context)
  {
    if (context != null && settingsLoaded && lastGamePath != null)
    {
      SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
      SharedPreferences.Editor editor = prefs.edit();
      // getGameName strips the folder and the extension: "/roms/Game.nds" gives "Game", so the
      // keys look like "Game_FrameskipType".
      String gameName = getGameName();

      for (int i = 0; i < perGameKeys.length; ++i)
      {
        if (prefs.contains(gameName + perGameKeys[i]))
        {
          editor.remove(gameName + perGameKeys[i]);
        }
      }

      UiUtils.log("Deleted per-game config for \'" + gameName + "\'");
      editor.commit();
    }

    resetGameConfig();
    perGameConfigLoaded = false;
  }

  public static void saveLastSlot(Context context, int slot)
  {
    if (context != null && lastGamePath != null && lastGamePath.contains("/"))
    {
      SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, 0).edit();
      // This key uses the path tail including the slash and extension, for example
      // "_LastSlot_/Game.nds". That differs from the per-game keys, which use getGameName. Screen
      // swap, screen layout and touch mode use the same form.
      editor.putInt("_LastSlot_" + lastGamePath.substring(lastGamePath.lastIndexOf("/")), slot);
      editor.commit();
    }
  }

  /**
   * The profile name lives in its own preference file, apart from the settings files, so
   * loadSettings can read it before choosing which settings file to open.
   */
  public static void setCurrentUser(Context context, String user)
  {
    if (context != null)
    {
      SharedPreferences.Editor editor = context.getSharedPreferences("_DraStic_User_", 0).edit();
      editor.putString("_CurrentUser", user);
      editor.commit();
    }
  }

  public static void setScreenSwap(Context context, boolean swap)
  {
    if (context != null && lastGamePath != null && lastGamePath.contains("/"))
    {
      SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, 0).edit();
      editor.putBoolean("_ScreenSwap_" + lastGamePath.substring(lastGamePath.lastIndexOf("/")), swap);
      editor.commit();
    }
  }

  /**
   * Records the path and moves it to the front of the recent list without duplicating it. With a
   * context, it then loads per-game config and pushes the packed flags to the native core. For
   * example, [B, A, C] becomes [A, B, C] when A is launched.
   */
  public static void setGamePath(String gamePath, Context context)
  {
    lastGamePath = gamePath;

    if (recentGamePaths != null)
    {
      if (recentGamePaths.size() == 0)
      {
        recentGamePaths.add(gamePath);
      }
      else if (!recentGamePaths.get(0).equals(gamePath))
      {
        // Removing the existing copy first keeps each path in the list once.
        if (recentGamePaths.contains(gamePath))
        {
          recentGamePaths.remove(gamePath);
        }

        recentGamePaths.add(0, gamePath);
      }

      if (recentGamePaths.size() > 10)
      {
        for (int i = 10; i <= recentGamePaths.size(); ++i)
        {
          recentGamePaths.remove(i);
        }
      }
    }

    if (context != null)
    {
      // Runs before packing because loadGameConfig resets the game* fields first, so the flags
      // carry either this game's stored overrides or the globals.
      perGameConfigLoaded = loadGameConfig(context);
      DraSticJNI.applyConfig(packGameConfigFlags());
    }
  }

  /**
   * Copies keyCodes[start] to keyCodes[end-1] into the same indexes of the selected map; for
   * example, start 4 and end 8 write indexes 4 to 7. The array must hold exactly 29 codes, and
   * keyMapId must be 0 to 2, as for setKeyMapping.
   */
  public static void setKeyMappingRange(int[] keyCodes, String deviceName, int start, int end)
  {
    if (keyCodes != null && keyCodes.length == 29 && start <= end && start >= 0 && end <= keyCodes.length)
    {
      if (deviceName == null)
      {
        deviceName = "<unknown device>";
      }

      while (start < end)
      {
        keyMapConfigs[keyMapId][start] = keyCodes[start];
        ++start;
      }

      keyMapDevices[keyMapId] = deviceName;
      activeKeyMap = keyMapConfigs[keyMapId];
    }
    else
    {
      UiUtils.log("addKeyMapping::invalid args");
    }
  }

  /**
   * Reads a layout file into layout, regions and texture, returning true only when the file was
   * read through its version's data. With perGame it prefers "LC_<id>_<game>.dat" and falls back
   * to "LC_<id>.dat". Any exception yields false after closing the stream, and fields already read
   * keep their new values.
   */
  public static boolean loadLayoutConfig(int layoutId, LayoutState layout, TouchRegions regions, boolean perGame, TextureState texture)
  {
    if (layout != null)
    {
      DataInputStream stream = null;
      try
      {
        String basePrefix = getUserDataPath() + "/config/LC_" + layoutId;
        // This name is built before perGame is checked, so a null lastGamePath, or one without a
        // '.', throws here and the method returns false even when only the default file was
        // wanted.
        String gameFilePath = basePrefix + "_" + lastGamePath.substring(lastGamePath.lastIndexOf("/") + 1, lastGamePath.lastIndexOf(".")) + ".dat";
        String defaultFilePath = basePrefix + ".dat";
        File file = new File(gameFilePath);

        if (perGame && file.exists())
        {
          stream = new DataInputStream(new FileInputStream(file));
        }
        else
        {
          file = new File(defaultFilePath);

          if (file.exists())
          {
            stream = new DataInputStream(new FileInputStream(file));
          }
          else
          {
            stream = null;
          }
        }

        if (stream != null)
        {
          int version;

          // Old files without a version header are small
          if (file.length() > 50L)
          {
            version = stream.readInt();
          }
          else
          {
            version = 1;
          }

          // Layout 2 relies on the ABXY flags added in version 6, so an older file for it is
          // rejected before any field is read.
          if (layoutId == 2 && version < 6)
          {
            stream.close();
            return false;
          }

          layout.topRect.x = stream.readShort();
          layout.topRect.y = stream.readShort();
          layout.topRect.width = stream.readShort();
          layout.topRect.height = stream.readShort();
          layout.bottomRect.x = stream.readShort();
          layout.bottomRect.y = stream.readShort();
          layout.bottomRect.width = stream.readShort();
          layout.bottomRect.height = stream.readShort();
          // A byte that saveLayoutConfig always writes as false; it is read only to keep the
          // stream aligned.
          stream.readBoolean();
          layout.hasBottom = stream.readBoolean();
          regions.dpad.x = stream.readShort();
          regions.dpad.y = stream.readShort();
          regions.dpad.width = stream.readShort();
          regions.dpad.height = stream.readShort();
          regions.buttons.x = stream.readShort();
          regions.buttons.y = stream.readShort();
          regions.buttons.width = stream.readShort();
          regions.buttons.height = stream.readShort();
          regions.shoulderL.x = stream.readShort();
          regions.shoulderL.y = stream.readShort();
          regions.shoulderL.width = stream.readShort();
          regions.shoulderL.height = stream.readShort();
          regions.shoulderR.x = stream.readShort();
          regions.shoulderR.y = stream.readShort();
          regions.shoulderR.width = stream.readShort();
          regions.shoulderR.height = stream.readShort();

          // Each later version only appends fields, so an older file stops early and the remaining
          // region fields keep whatever values the caller passed in.
          if (version >= 3)
          {
            regions.start.x = stream.readShort();
            regions.start.y = stream.readShort();
            regions.start.width = stream.readShort();
            regions.start.height = stream.readShort();
            regions.select.x = stream.readShort();
            regions.select.y = stream.readShort();
            regions.select.width = stream.readShort();
            regions.select.height = stream.readShort();
          }

          if (version >= 4)
          {
            regions.buttons.visible = stream.readBoolean();
            regions.dpad.visible = stream.readBoolean();
            regions.shoulderL.visible = stream.readBoolean();
            regions.shoulderR.visible = stream.readBoolean();
            regions.start.visible = stream.readBoolean();
            regions.select.visible = stream.readBoolean();
          }

          if (version >= 5)
          {
            regions.extra1.x = stream.readShort();
            regions.extra1.y = stream.readShort();
            regions.extra1.width = stream.readShort();
            regions.extra1.height = stream.readShort();
            regions.extra2.x = stream.readShort();
            regions.extra2.y = stream.readShort();
            regions.extra2.width = stream.readShort();
            regions.extra2.height = stream.readShort();
            regions.extra3.x = stream.readShort();
            regions.extra3.y = stream.readShort();
            regions.extra3.width = stream.readShort();
            regions.extra3.height = stream.readShort();
            regions.extra1.visible = stream.readBoolean();
            regions.extra2.visible = stream.readBoolean();
            regions.extra3.visible = stream.readBoolean();
          }

          if (version >= 6)
          {
            regions.abxyA = stream.readBoolean();
            regions.abxyB = stream.readBoolean();
            regions.abxyX = stream.readBoolean();
            regions.abxyY = stream.readBoolean();
          }

          if (version >= 7)
          {
            // Version 7 ends with a length-prefixed name decoded in the platform default charset,
            // matching getBytes in saveLayoutConfig. A length of 0 clears texturePath. texture
            // must be non-null for this step.
            int nameLength = stream.readInt();
            texture.texturePath = null;

            if (nameLength > 0)
            {
              byte[] nameBytes = new byte[nameLength];
              stream.readFully(nameBytes);
              texture.texturePath = new String(nameBytes, 0, nameBytes.length);
              UiUtils.log("Config:: loaded layout bg name \'" + texture.texturePath + "\'");
            }
          }

          stream.close();
          return true;
        }
      }
      catch (Exception e)
      {
        try
        {
          if (stream != null) stream.close();
        }
        catch (IOException closing)
        {
        }
      }
    }

    return false;
  }

  /**
   * Checks only the exact file asked for: the per-game file when perGame is set and the path is
   * usable, otherwise the default file. Unlike loadLayoutConfig, it does not fall back.
   */
  public static boolean hasLayoutConfig(int layoutId, boolean perGame)
  {
    try
    {
      String path = getUserDataPath() + "/config/LC_" + layoutId;

      if (perGame && lastGamePath != null && lastGamePath.contains("/"))
      {
        path = path + "_" + lastGamePath.substring(lastGamePath.lastIndexOf("/") + 1, lastGamePath.lastIndexOf("."));
      }

      File file = new File(path + ".dat");
      return file.exists();
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * Returns files whose names end in one of the listed extensions, matched case-insensitively, so
   * "BG.PNG" counts. Returns null when the folder is missing.
   */
  public static File[] listBackgroundFiles()
  {
    File dir = new File(systemPath + "/backgrounds");

    if (dir.exists() && dir.isDirectory())
    {
      FileFilter filter = new FileFilter()
      {
        @Override
        public boolean accept(File file)
        {
          boolean accepted = false;

          if (file != null)
          {
            try
            {
              String name = file.getName().toLowerCase();
              accepted = name.endsWith(".png")
                  || name.endsWith(".jpg")
                  || name.endsWith(".jpeg")
                  || name.endsWith(".bmp")
                  || name.endsWith(".dbg");
            }
            catch (Exception e)
            {
              ;
            }
          }

          return accepted;
        }
      };
      return dir.listFiles(filter);
    }
    else
    {
      return null;
    }
  }

  /**
   * Returns the per-game screen layout, falling back to defaultLayout when nothing is stored or
   * the game path has no '/'.
   */
  public static int getScreenLayout(Context context)
  {
    return context != null && lastGamePath != null && lastGamePath.contains("/") ? context.getSharedPreferences(prefsName, 0).getInt("_ScreenLayout_" + lastGamePath.substring(lastGamePath.lastIndexOf("/")), defaultLayout) : defaultLayout;
  }

  /**
   * A null gameFx becomes "Linear" here and stays so. The result is, for example,
   * "<systemPath>/shaders/Linear.dfx".
   */
  public static String getShaderPath()
  {
    if (gameFx == null)
    {
      gameFx = "Linear";
    }

    return systemPath + "/shaders/" + gameFx + ".dfx";
  }

  /**
   * Removes only the per-game file, under getUserDataPath as load, save and has use.
   */
  public static void deleteLayoutConfig(int layoutId)
  {
    // An exception from a null or extensionless game path is caught, and the call then does
    // nothing.
    try
    {
      String path = getUserDataPath() + "/config/LC_" + layoutId + "_" + lastGamePath.substring(lastGamePath.lastIndexOf("/") + 1, lastGamePath.lastIndexOf("."));
      File file = new File(path + ".dat");

      file.delete();
    }
    catch (Exception e)
    {
      ;
    }
  }

  /**
   * Always writes version 7, whatever version was loaded, so saving upgrades the file. It is 111
   * bytes plus the name: 4 for the version, 50 for the base body, 16 for start/select, 6
   * visibility flags, 24 for three extra regions, 3 extra flags, 4 ABXY flags and a 4-byte name
   * length. Exceptions such as a missing config folder are caught, so a failed save is silent.
   */
  public static void saveLayoutConfig(int layoutId, LayoutState layout, TouchRegions regions, boolean perGame, TextureState texture)
  {
    if (layout != null)
    {
      try
      {
        String path = getUserDataPath() + "/config/LC_" + layoutId;

        if (perGame)
        {
          path = path + "_" + lastGamePath.substring(lastGamePath.lastIndexOf("/") + 1, lastGamePath.lastIndexOf("."));
        }

        path = path + ".dat";
        DataOutputStream stream = new DataOutputStream(new FileOutputStream(path));
        stream.writeInt(7);
        // Each value is narrowed to short, so anything outside -32768 to 32767 wraps.
        // loadLayoutConfig reads the fields back in exactly this order.
        stream.writeShort((short)layout.topRect.x);
        stream.writeShort((short)layout.topRect.y);
        stream.writeShort((short)layout.topRect.width);
        stream.writeShort((short)layout.topRect.height);
        stream.writeShort((short)layout.bottomRect.x);
        stream.writeShort((short)layout.bottomRect.y);
        stream.writeShort((short)layout.bottomRect.width);
        stream.writeShort((short)layout.bottomRect.height);
        stream.writeBoolean(false);
        stream.writeBoolean(layout.hasBottom);
        stream.writeShort((short)regions.dpad.x);
        stream.writeShort((short)regions.dpad.y);
        stream.writeShort((short)regions.dpad.width);
        stream.writeShort((short)regions.dpad.height);
        stream.writeShort((short)regions.buttons.x);
        stream.writeShort((short)regions.buttons.y);
        stream.writeShort((short)regions.buttons.width);
        stream.writeShort((short)regions.buttons.height);
        stream.writeShort((short)regions.shoulderL.x);
        stream.writeShort((short)regions.shoulderL.y);
        stream.writeShort((short)regions.shoulderL.width);
        stream.writeShort((short)regions.shoulderL.height);
        stream.writeShort((short)regions.shoulderR.x);
        stream.writeShort((short)regions.shoulderR.y);
        stream.writeShort((short)regions.shoulderR.width);
        stream.writeShort((short)regions.shoulderR.height);
        stream.writeShort((short)regions.start.x);
        stream.writeShort((short)regions.start.y);
        stream.writeShort((short)regions.start.width);
        stream.writeShort((short)regions.start.height);
        stream.writeShort((short)regions.select.x);
        stream.writeShort((short)regions.select.y);
        stream.writeShort((short)regions.select.width);
        stream.writeShort((short)regions.select.height);
        stream.writeBoolean(regions.buttons.visible);
        stream.writeBoolean(regions.dpad.visible);
        stream.writeBoolean(regions.shoulderL.visible);
        stream.writeBoolean(regions.shoulderR.visible);
        stream.writeBoolean(regions.start.visible);
        stream.writeBoolean(regions.select.visible);
        stream.writeShort((short)regions.extra1.x);
        stream.writeShort((short)regions.extra1.y);
        stream.writeShort((short)regions.extra1.width);
        stream.writeShort((short)regions.extra1.height);
        stream.writeShort((short)regions.extra2.x);
        stream.writeShort((short)regions.extra2.y);
        stream.writeShort((short)regions.extra2.width);
        stream.writeShort((short)regions.extra2.height);
        stream.writeShort((short)regions.extra3.x);
        stream.writeShort((short)regions.extra3.y);
        stream.writeShort((short)regions.extra3.width);
        stream.writeShort((short)regions.extra3.height);
        stream.writeBoolean(regions.extra1.visible);
        stream.writeBoolean(regions.extra2.visible);
        stream.writeBoolean(regions.extra3.visible);
        stream.writeBoolean(regions.abxyA);
        stream.writeBoolean(regions.abxyB);
        stream.writeBoolean(regions.abxyX);
        stream.writeBoolean(regions.abxyY);
        // An empty or missing texture name is stored as length 0, which the loader reads back as a
        // null path.
        byte[] nameBytes = null;

        if (texture != null && texture.texturePath != null && texture.texturePath.length() > 0)
        {
          nameBytes = texture.texturePath.getBytes();
        }

        if (nameBytes != null && nameBytes.length > 0)
        {
          stream.writeInt(nameBytes.length);
          stream.write(nameBytes);
        }
        else
        {
          stream.writeInt(0);
        }

        stream.close();
      }
      catch (Exception e)
      {
        ;
      }
    }
  }

  public static void setScreenLayout(Context context, int layout)
  {
    if (context != null && lastGamePath != null && lastGamePath.contains("/"))
    {
      SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, 0).edit();
      // Uses the same key form as getScreenLayout, so the pair round-trips only while lastGamePath
      // is unchanged.
      editor.putInt("_ScreenLayout_" + lastGamePath.substring(lastGamePath.lastIndexOf("/")), layout);
      editor.commit();
    }
  }

  public static void setKeyMapDevice(String deviceName)
  {
    if (keyMapId >= 0 && keyMapId < keyMapDevices.length)
    {
      keyMapDevices[keyMapId] = deviceName;
    }
  }

  /**
   * Modes other than 1, 2 or 3 are stored as 0; for example, 7 stores 0. Returns the stored value,
   * or 0 without a context or a '/' in the path, and nothing is written in that case.
   */
  public static int setTouchMode(Context context, int mode)
  {
    int storedMode = 0;

    if (context != null && lastGamePath != null && lastGamePath.contains("/"))
    {
      if (mode == 1 || mode == 2 || mode == 3)
      {
        storedMode = mode;
      }

      SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, 0).edit();
      editor.putInt("_TouchMode_" + lastGamePath.substring(lastGamePath.lastIndexOf("/")), storedMode);
      editor.commit();
    }

    return storedMode;
  }

  /**
   * Strips the folders and the last extension: "/roms/My.Game.nds" gives "My.Game". A leading dot
   * such as ".nds" is kept, because the dot must be past index 0.
   */
  private static String getGameName()
  {
    if (lastGamePath != null)
    {
      String name = new String(lastGamePath);

      if (name.contains("/"))
      {
        name = name.substring(name.lastIndexOf("/") + 1);
      }

      if (name.lastIndexOf('.') > 0)
      {
        name = name.substring(0, name.lastIndexOf('.'));
      }

      return name;
    }
    else
    {
      return null;
    }
  }

  public static String getKeyMapDevice(int mapId)
  {
    return mapId >= 0 && mapId < keyMapDevices.length ? keyMapDevices[mapId] : null;
  }

  public static boolean getScreenSwap(Context context)
  {
    return context != null && lastGamePath != null && lastGamePath.contains("/") ? context.getSharedPreferences(prefsName, 0).getBoolean("_ScreenSwap_" + lastGamePath.substring(lastGamePath.lastIndexOf("/")), false) : false;
  }

  public static int getTouchMode(Context context)
  {
    return context != null && lastGamePath != null && lastGamePath.contains("/") ? context.getSharedPreferences(prefsName, 0).getInt("_TouchMode_" + lastGamePath.substring(lastGamePath.lastIndexOf("/")), 0) : 0;
  }

  /**
   * Any id outside 0 to 2, including -1, selects the default map.
   */
  public static void setKeyMapId(int mapId)
  {
    if (mapId >= 0 && mapId < 3)
    {
      keyMapId = mapId;
      activeKeyMap = keyMapConfigs[keyMapId];
    }
    else
    {
      keyMapId = -1;
      activeKeyMap = defaultKeyMap;
    }
  }

  /**
   * Returns the sorted names without ".dfx"; for example, "Linear.dfx" gives "Linear". Returns
   * null when nothing matches or the folder cannot be listed, since listFiles then returns null
   * and the loop's exception is caught.
   */
  public static String[] listShaderNames()
  {
    try
    {
      List<String> names = new ArrayList<String>();
      File dir = new File(systemPath + "/shaders");
      File[] files = dir.listFiles();

      for (File file : files)
      {
        if (file.isFile() && file.getName().endsWith(".dfx"))
        {
          String fileName = file.getName();
          names.add(fileName.substring(0, fileName.lastIndexOf('.')));
        }
      }

      if (names.size() > 0)
      {
        Collections.sort(names);
        String[] result = new String[names.size()];

        for (int i = 0; i < names.size(); ++i)
        {
          result[i] = names.get(i);
        }

        return result;
      }
    }
    catch (Exception e)
    {
      ;
    }

    return null;
  }

  public static String getCurrentUser(Context context)
  {
    return context != null ? context.getSharedPreferences("_DraStic_User_", 0).getString("_CurrentUser", null) : null;
  }

  /**
   * Returns a copy as an array, and null rather than an empty array when the list is empty.
   */
  public static String[] getRecentGamePaths()
  {
    if (recentGamePaths != null && recentGamePaths.size() != 0)
    {
      String[] paths = new String[recentGamePaths.size()];

      for (int i = 0; i < paths.length; ++i)
      {
        paths[i] = recentGamePaths.get(i);
      }

      return paths;
    }
    else
    {
      return null;
    }
  }

  /**
   * rumbleDevice 0 means no rumble, and 2 means the device's own vibrator. Any other value looks
   * for a connected input device whose name equals the selected map's device name. It returns that
   * device's vibrator, or null when none matches or the lookup throws.
   */
  public static Vibrator getRumbleVibrator(Context context)
  {
    if (rumbleDevice == 0)
    {
      return null;
    }
    else if (rumbleDevice == 2)
    {
      return (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
    }
    else
    {
      try
      {
        if (keyMapId >= 0 && keyMapDevices != null && keyMapDevices.length > keyMapId)
        {
          String deviceName = keyMapDevices[keyMapId];

          if (deviceName != null && !deviceName.equals("<unknown device>"))
          {
            int[] deviceIds = InputDevice.getDeviceIds();
            int index = 0;

            while (index < deviceIds.length)
            {
              InputDevice device = InputDevice.getDevice(deviceIds[index]);

              // The first device with the matching name wins, so devices sharing a name cannot be
              // told apart.
              if (!deviceName.equals(device.getName()))
              {
                ++index;
                continue;
              }

              return device.getVibrator();
            }
          }
        }
      }
      catch (Exception e)
      {
        ;
      }

      return null;
    }
  }

  public static String getBackgroundsPath()
  {
    return systemPath + "/backgrounds";
  }

  // Packs the active settings into the flag word passed to the native core
  public static long packGameConfigFlags()
  {
    // The layout is: bits 0–3 frameskip value, bit 5 upward frameskip type, 8–9 audio latency,
    // 12–15 fast-forward speed, 16–19 thread count, 23–31 boolean options, 32–34 autofire, 37–38
    // mic level, 43–46 slot 2 type. For example, value 4, type 0, latency 3, speed 2 and threads 2
    // give 4 + 768 + 8192 + 131072 = 140036 before the booleans.
    long flags = 0;
    flags |= (long)(gameFrameskipValue & 15);
    // The type is shifted without a mask, so it must stay within 0 to 7 to keep clear of the
    // latency bits.
    flags |= (long)(gameFrameskipType << 5);
    flags |= (long)((gameAudioLatency & 3) << 8);
    flags |= (long)((ffwdSpeed & 15) << 12);
    flags |= (long)((threadCount & 15) << 16);
    // From here the cast happens before the shift, because a shift of 32 or more on an int wraps
    // rather than reaching the upper word.
    flags |= ((long)autoFireSpeed & 7L) << 32;
    flags |= ((long)micLevel & 3L) << 37;
    flags |= ((long)gameSlot2Type & 15L) << 43;

    // Each boolean sets a single bit: 2147483648 is bit 31, descending to 8388608 at bit 23. The
    // later ones use bits 35, 36, 39 to 42, 47 and 48, none of which overlap the numeric fields.
    if (soundEnabled)
    {
      flags |= 2147483648L;
    }

    if (showFps)
    {
      flags |= 1073741824L;
    }

    if (showFpsAlways)
    {
      flags |= 536870912L;
    }

    if (gameThreaded3D)
    {
      flags |= 268435456L;
    }

    if (cheatsEnabled)
    {
      flags |= 134217728L;
    }

    if (micEnabled)
    {
      flags |= 67108864L;
    }

    if (backupInSavestates)
    {
      flags |= 33554432L;
    }

    if (ignoreGamecardLimit)
    {
      flags |= 16777216L;
    }

    if (gameGlUse16Bit)
    {
      flags |= 8388608L;
    }

    if (autoTrim)
    {
      flags |= 68719476736L;
    }

    if (gameFixMainEngineScreen)
    {
      flags |= 34359738368L;
    }

    if (rtcSystemTime)
    {
      flags |= 549755813888L;
    }

    if (gameDisableEdgeMarking)
    {
      flags |= 1099511627776L;
    }

    if (gameHires3D)
    {
      flags |= 2199023255552L;
    }

    if (luaEnabled)
    {
      flags |= 4398046511104L;
    }

    if (gameFrameskipSafe)
    {
      flags |= 140737488355328L;
    }

    if (preloadRoms)
    {
      flags |= 281474976710656L;
    }

    return flags;
  }

  /**
   * Must run before saveSettings, setGamePath's per-game load and the per-game save or delete,
   * which all check settingsLoaded or the fields set here. Without a context, only currentUser is
   * refreshed and nothing else changes.
   */
  @SuppressLint({"InlinedApi"})
  public static void loadSettings(Context context)
  {
    // Read first because the profile decides which file the remaining settings come from.
    currentUser = getCurrentUser(context);

    if (context != null)
    {
      // This base file always supplies the system path, the drive URL and the one-time info flags,
      // whichever profile is active.
      SharedPreferences prefs = context.getSharedPreferences("_Dra$t1c_Pref$_", 0);
      systemPath = prefs.getString("_SystemPath", null);
      driveRootUrl = prefs.getString("_DriveRootUrl", null);
      singleScreenInfoShown = prefs.getBoolean("_First_SingleScreenShown", false);
      gameMenuInfoShown = prefs.getBoolean("_First_GameMenuInfoShown", false);
      shortcutInfoShown = prefs.getBoolean("_First_ShortcutInfoShown", false);
      deviceInfoShown = prefs.getBoolean("_First_DeviceInfoShown", false);
      moveSystemDirInfoShown = prefs.getBoolean("_First_MoveSystemDirInfoShown", false);
      deviceDetect = prefs.getBoolean("_First_DeviceDetect", true);
      savestateWarningShown = prefs.getBoolean("_First_SavestateWarningShown", false);
      restartInfoShown = prefs.getBoolean("_First_RestartInfoShown", false);
      overrideInfoShown = prefs.getBoolean("_First_OverrideInfoShown", false);

      // Each user profile keeps its own preference file
      if (currentUser != null)
      {
        prefs = context.getSharedPreferences("_DraStic_Prefs_" + currentUser, 0);
        // prefsName is updated together with prefs, so the per-game methods open the same profile
        // file.
        prefsName = "_DraStic_Prefs_" + currentUser;
      }
      else
      {
        prefsName = "_Dra$t1c_Pref$_";
      }

      basePath = prefs.getString("_BasePath", "/");
      lastGamePath = prefs.getString("_LastGamePath", null);
      virtualPadSkinFolder = prefs.getString("_VirtualPadSkinFolder", null);
      googleDriveAccount = prefs.getString("_LastGoogleDriveAccount", null);
      currentFx = prefs.getString("_CurrentFx", "Linear");
      soundEnabled = prefs.getBoolean("_SoundEnabled", true);
      micEnabled = prefs.getBoolean("_MicEnabled", true);
      showFps = prefs.getBoolean("_ShowFPS", false);
      // Not stored; always reset to false on load.
      showFpsAlways = false;
      hapticFeedback = prefs.getBoolean("_HapticFeedback", false);
      touchThrough = prefs.getBoolean("_TouchThrough", false);
      disableMapped = prefs.getBoolean("_DisableMapped", false);
      showMore = prefs.getBoolean("_ShowMore", true);
      disableBackButton = prefs.getBoolean("_DisableBackButton", true);
      disableMenuButton = prefs.getBoolean("_DisableMenuButton", false);
      threaded3D = prefs.getBoolean("_Threaded3D", false);
      autoCheckDrive = prefs.getBoolean("_AutoCheckDrive", false);
      overwriteNeedsConfirm = prefs.getBoolean("_OverwriteNeedsConfirm", true);
      loadNeedsConfirm = prefs.getBoolean("_LoadNeedsConfirm", false);
      zipCaching = prefs.getBoolean("_ZipCaching", true);
      preloadRoms = prefs.getBoolean("_PreloadRoms", false);
      cheatsEnabled = prefs.getBoolean("_CheatsEnabled", true);
      shortcutAutoResume = prefs.getBoolean("_ShortcutAutoResume", true);
      backupInSavestates = prefs.getBoolean("_BackupInSavestates", true);
      ignoreGamecardLimit = prefs.getBoolean("_IgnoreGamecardLimit", false);
      autoTrim = prefs.getBoolean("_AutoTrim", false);
      lowMemWarningDisabled = prefs.getBoolean("_LowMemWarningDisabled", false);
      glUse16Bit = prefs.getBoolean("_GlUse16Bit", false);
      fpsTransparent = prefs.getBoolean("_FpsTransparent", true);
      noDiagonals = prefs.getBoolean("_NoDiagonals", false);
      fastForwardToggle = prefs.getBoolean("_FastForwardToggle", true);
      smartEdit = prefs.getBoolean("_SmartEdit", true);
      showFfwdIndicator = prefs.getBoolean("_ShowFfwdIndicator", true);
      fixMainEngineScreen = prefs.getBoolean("_FixMainEngineScreen", false);
      customClockEnable = prefs.getBoolean("_CustomClockEnable", false);
      rtcSystemTime = prefs.getBoolean("_RtcSystemTime", false);
      disableEdgeMarking = prefs.getBoolean("_DisableEdgeMarking", false);
      frameskipSafe = prefs.getBoolean("_FrameskipSafe", false);
      hires3D = prefs.getBoolean("_Hires3D", false);
      glThreadSleep = prefs.getBoolean("_GlThreadSleep", true);
      luaEnabled = prefs.getBoolean("_LuaEnabled", true);

      // Below API 12, both analog options stay off regardless of the stored values.
      if (Build.VERSION.SDK_INT >= 12)
      {
        analogTouch = prefs.getBoolean("_AnalogTouch", false);
        analogTriggers = prefs.getBoolean("_AnalogTriggers", true);
      }
      else
      {
        analogTouch = false;
        analogTriggers = false;
      }

      controllerAlpha = prefs.getFloat("_ControllerAlpha", 0.45f);
      dpadModifier = prefs.getFloat("_DpadModifier", 1.6f);
      buttonModifier = prefs.getFloat("_ButtonModifier", 1.6f);
      analogDeadzone = prefs.getFloat("_AnalogDeadzone", 0.05f);
      biosVersion = prefs.getInt("_BiosVersion", 0);
      shaderVersion = prefs.getInt("_ShaderVersion", 0);
      defaultConfigVersion = prefs.getInt("_DefaultConfigVersion", 0);
      frameskipType = prefs.getInt("_FrameskipType", 0);
      frameskipValue = prefs.getInt("_FrameskipValue", 4);
      lastRomlistType = prefs.getInt("_LastRomlistType", 1);
      audioLatency = prefs.getInt("_AudioLatency", 3);
      customClock = prefs.getLong("_CustomClock", 0L);
      ffwdSpeed = prefs.getInt("_FfwdSpeed", 2);
      analogStickMode = prefs.getInt("_AnalogStickMode", -1);
      menuButtonPos = prefs.getInt("_MenuButtonPos", 0);
      autosaveMode = prefs.getInt("_AutosaveMode", 0);
      defaultLayout = prefs.getInt("_DefaultLayout", 0);
      extDisplayType = prefs.getInt("_ExtDisplayType", 0);
      extDisplayScreen = prefs.getInt("_ExtDisplayScreen", 0);
      extDisplayBorder = prefs.getInt("_ExtDisplayBorder", 5);
      autoFireSpeed = prefs.getInt("_AutoFireSpeed", 2);
      micLevel = prefs.getInt("_MicLevel", 1);
      rotationMode = prefs.getInt("_RotationMode", 0);
      volume = prefs.getInt("_Volume", 10);
      firmwareLanguage = prefs.getInt("_FirmwareLanguage", 1);
      firmwareColor = prefs.getInt("_FirmwareColor", 0);
      firmwareBdayMonth = prefs.getInt("_FirmwareBdayMonth", 6);
      firmwareBdayDay = prefs.getInt("_FirmwareBdayDay", 6);
      firmwareNick = prefs.getString("_FirmwareNick", "Dr Drastic");
      slot2Type = prefs.getInt("_Slot2Type", 0);
      // The default depends on UiUtils.prefersControllerRumble: 1 uses the controller, 2 uses the
      // device vibrator.
      rumbleDevice = prefs.getInt("_RumbleDev", UiUtils.prefersControllerRumble(context) ? 1 : 2);
      rumbleWarningDisabled = prefs.getBoolean("_RumbleWarningDisabled", false);

      if (firmwareNick == null)
      {
        firmwareNick = "Dr Drastic";
      }

      keyMapId = prefs.getInt("_KeyMapId", -1);

      // A stored id outside 0 to 2 becomes -1, the default map.
      if (keyMapId < 0 || keyMapId >= 3)
      {
        keyMapId = -1;
      }

      for (int map = 0; map < 3; ++map)
      {
        for (int key = 0; key < 29; ++key)
        {
          keyMapConfigs[map][key] = prefs.getInt("_KeyMapConfigs_" + map + "_" + key, -1);
        }

        keyMapDevices[map] = prefs.getString("_KeyMapDevices_" + map, null);
      }

      // Points activeKeyMap at defaultKeyMap itself, so a gamepad map copied into defaultKeyMap
      // below is live at once when no saved map is selected.
      activeKeyMap = defaultKeyMap;

      if (keyMapId >= 0 && keyMapId < 3)
      {
        activeKeyMap = keyMapConfigs[keyMapId];
        UiUtils.log("Using controller device: " + keyMapDevices[keyMapId]);
      }

      for (int i = 0; i < 3; ++i)
      {
        extraFuncs[i] = prefs.getInt("_ExtraFuncs_" + i, 0);
      }

      cpuLoad = prefs.getInt("_CpuLoad", 0);

      // Without a stored choice, use full-resolution textures only on multi-core devices with large screens
      if (!prefs.contains("_UseLowResTextures"))
      {
        // For example, 1080×1920 on a 4-core device has a long side of 1920, giving full
        // resolution. A single core, or an 800-pixel long side (not greater than 800), picks
        // low-res.
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        int longSide = width;

        if (width <= height)
        {
          longSide = height;
        }

        if (cpuCount > 1 && longSide > 800)
        {
          useLowResTextures = false;
        }
        else
        {
          useLowResTextures = true;
        }
      }
      else
      {
        useLowResTextures = prefs.getBoolean("_UseLowResTextures", true);
      }

      // Only the first 10 entries are checked, and paths whose files no longer exist are dropped
      // while order is kept. A string without ';' is treated as a single path.
      String recentPaths = prefs.getString("_RecentGamePaths", "");
      recentGamePaths.clear();

      if (recentPaths != null && recentPaths.length() > 0)
      {
        if (recentPaths.contains(";"))
        {
          String[] paths = recentPaths.split(";");
          int insertIndex = 0;

          for (int i = 0; i < 10 && i < paths.length; ++i)
          {
            if ((new File(paths[i])).exists())
            {
              recentGamePaths.add(insertIndex, paths[i]);
              ++insertIndex;
            }
          }
        }
        else if ((new File(recentPaths)).exists())
        {
          recentGamePaths.add(0, recentPaths);
        }
      }

      // Four or more cores give 3 threads, two or three give 2, and anything else gives 1.
      threadCount = 1;

      if (cpuCount >= 4)
      {
        threadCount = 3;
      }
      else if (cpuCount >= 2)
      {
        threadCount = 2;
      }

      // A single digit in threads.cfg overrides the thread count
      if (systemPath != null)
      {
        try
        {
          File threadsFile = new File(systemPath + "/config/threads.cfg");

          if (threadsFile.exists())
          {
            FileInputStream stream = new FileInputStream(threadsFile);
            // Reads only the first byte and subtracts 48, the code of '0', so "5" gives 5. An
            // empty file gives -1 - 48 = -49, and any result outside 1 to 8 is ignored.
            int configuredThreads = stream.read() - 48;
            stream.close();

            if (configuredThreads > 0 && configuredThreads <= 8)
            {
              threadCount = configuredThreads;
            }
          }
        }
        catch (Exception e)
        {
          ;
        }
      }

      // Once the globals are loaded, the game* fields start as copies of them until setGamePath
      // loads per-game values.
      resetGameConfig();
      controllerName = context.getResources().getString(nds.swbjldjcz.R.string.str_set_none);
      deviceRequiresFallback = false;
      keyMapDetected = false;
      detectedControllerId = -1;

      // GamepadMapper's key map must hold at least 29 entries. Copying into defaultKeyMap instead
      // of replacing the array keeps activeKeyMap pointing at the same object.
      if (GamepadMapper.detectGamepad())
      {
        controllerName = GamepadMapper.getName();
        int[] keyMap = GamepadMapper.getKeyMap();

        if (keyMap != null)
        {
          for (int i = 0; i < defaultKeyMap.length; ++i)
          {
            defaultKeyMap[i] = keyMap[i];
          }

          keyMapDetected = true;
          detectedControllerId = GamepadMapper.getMappingArrayId();
        }

        // deviceDetect is set false at the end of every load and then saved by saveSettings, so
        // overrides apply only when a gamepad is found on a load whose stored flag was still true.
        if (deviceDetect)
        {
          GamepadMapper.applyOverrides(context);
        }

        deviceRequiresFallback = GamepadMapper.isShield();

        if (deviceRequiresFallback)
        {
          showMore = false;
        }

        UiUtils.log(controllerName + " detected..");
      }

      deviceDetect = false;
      settingsLoaded = true;
    }
  }

  /**
   * userBasePath is used only when a profile is active and the path is set; otherwise systemPath
   * is returned.
   */
  public static String getUserDataPath()
  {
    return currentUser != null && userBasePath != null ? userBasePath : systemPath;
  }

  /**
   * Returns false, with the game* fields left at the globals, when no perGameKeys entry exists.
   * Otherwise each game* field reads its key with the global as fallback, so a game can override
   * only some options.
   */
  private static boolean loadGameConfig(Context context)
  {
    resetGameConfig();

    if (context == null || lastGamePath == null)
    {
      return false;
    }
    else
    {
      SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
      String gameName = getGameName();
      boolean hasGameConfig = false;

      for (int i = 0; i < perGameKeys.length; ++i)
      {
        if (prefs.contains(gameName + perGameKeys[i]))
        {
          hasGameConfig = true;
          break;
        }
      }

      if (!hasGameConfig)
      {
        return false;
      }
      else
      {
        gameFrameskipType = prefs.getInt(gameName + "_FrameskipType", frameskipType);
        gameFrameskipValue = prefs.getInt(gameName + "_FrameskipValue", frameskipValue);
        gameFrameskipSafe = prefs.getBoolean(gameName + "_FrameskipSafe", frameskipSafe);
        gameAudioLatency = prefs.getInt(gameName + "_AudioLatency", audioLatency);
        gameSlot2Type = prefs.getInt(gameName + "_Slot2Type", slot2Type);
        gameCpuLoad = prefs.getInt(gameName + "_CpuLoad", cpuLoad);
        gameThreaded3D = prefs.getBoolean(gameName + "_Threaded3D", threaded3D);
        gameGlUse16Bit = prefs.getBoolean(gameName + "_GlUse16Bit", glUse16Bit);
        gameDisableEdgeMarking = prefs.getBoolean(gameName + "_DisableEdgeMarking", disableEdgeMarking);
        gameFixMainEngineScreen = prefs.getBoolean(gameName + "_FixMainEngineScreen", fixMainEngineScreen);
        gameHires3D = prefs.getBoolean(gameName + "_Hires3D", hires3D);
        gameFx = prefs.getString(gameName + "_CurrentFx", currentFx);
        UiUtils.log("Loaded per-game config for \'" + gameName + "\'");
        return true;
      }
    }
  }

  /**
   * Does nothing until loadSettings has run, so defaults never overwrite stored values. Without a
   * profile, everything goes into one file. With a profile, the base-file part is committed first
   * and the rest goes to the profile's file.
   */
  public static void saveSettings(Context context)
  {
    if (context != null && settingsLoaded)
    {
      SharedPreferences.Editor editor = context.getSharedPreferences("_Dra$t1c_Pref$_", 0).edit();
      editor.putString("_SystemPath", systemPath);
      editor.putBoolean("_First_SingleScreenShown", singleScreenInfoShown);
      editor.putBoolean("_First_GameMenuInfoShown", gameMenuInfoShown);
      editor.putBoolean("_First_ShortcutInfoShown", shortcutInfoShown);
      editor.putBoolean("_First_DeviceInfoShown", deviceInfoShown);
      editor.putBoolean("_First_MoveSystemDirInfoShown", moveSystemDirInfoShown);
      editor.putBoolean("_First_DeviceDetect", deviceDetect);
      editor.putBoolean("_First_SavestateWarningShown", savestateWarningShown);
      editor.putBoolean("_First_RestartInfoShown", restartInfoShown);
      editor.putBoolean("_First_OverrideInfoShown", overrideInfoShown);

      if (currentUser != null)
      {
        editor.commit();
        editor = context.getSharedPreferences("_DraStic_Prefs_" + currentUser, 0).edit();
      }

      editor.putString("_BasePath", basePath);
      editor.putString("_LastGamePath", lastGamePath);
      editor.putString("_VirtualPadSkinFolder", virtualPadSkinFolder);
      editor.putString("_LastGoogleDriveAccount", googleDriveAccount);
      editor.putString("_CurrentFx", currentFx);
      editor.putBoolean("_SoundEnabled", soundEnabled);
      editor.putBoolean("_MicEnabled", micEnabled);
      editor.putBoolean("_ShowFPS", showFps);
      editor.putBoolean("_HapticFeedback", hapticFeedback);
      editor.putBoolean("_TouchThrough", touchThrough);
      editor.putBoolean("_DisableMapped", disableMapped);
      editor.putBoolean("_ShowMore", showMore);
      editor.putBoolean("_DisableBackButton", disableBackButton);
      editor.putBoolean("_DisableMenuButton", disableMenuButton);
      editor.putBoolean("_Threaded3D", threaded3D);
      editor.putBoolean("_AutoCheckDrive", autoCheckDrive);
      editor.putBoolean("_OverwriteNeedsConfirm", overwriteNeedsConfirm);
      editor.putBoolean("_LoadNeedsConfirm", loadNeedsConfirm);
      editor.putBoolean("_CheatsEnabled", cheatsEnabled);
      editor.putBoolean("_ZipCaching", zipCaching);
      editor.putBoolean("_PreloadRoms", preloadRoms);
      editor.putBoolean("_ShortcutAutoResume", shortcutAutoResume);
      editor.putBoolean("_BackupInSavestates", backupInSavestates);
      editor.putBoolean("_IgnoreGamecardLimit", ignoreGamecardLimit);
      editor.putBoolean("_AutoTrim", autoTrim);
      editor.putBoolean("_AnalogTouch", analogTouch);
      editor.putBoolean("_AnalogTriggers", analogTriggers);
      editor.putBoolean("_NoDiagonals", noDiagonals);
      editor.putBoolean("_FastForwardToggle", fastForwardToggle);
      editor.putBoolean("_LowMemWarningDisabled", lowMemWarningDisabled);
      editor.putBoolean("_GlUse16Bit", glUse16Bit);
      editor.putBoolean("_UseLowResTextures", useLowResTextures);
      editor.putBoolean("_FpsTransparent", fpsTransparent);
      editor.putBoolean("_SmartEdit", smartEdit);
      editor.putBoolean("_ShowFfwdIndicator", showFfwdIndicator);
      editor.putBoolean("_FixMainEngineScreen", fixMainEngineScreen);
      editor.putBoolean("_CustomClockEnable", customClockEnable);
      editor.putBoolean("_RtcSystemTime", rtcSystemTime);
      editor.putBoolean("_DisableEdgeMarking", disableEdgeMarking);
      editor.putBoolean("_FrameskipSafe", frameskipSafe);
      editor.putBoolean("_Hires3D", hires3D);
      editor.putBoolean("_GlThreadSleep", glThreadSleep);
      editor.putBoolean("_LuaEnabled", luaEnabled);
      editor.putFloat("_ControllerAlpha", controllerAlpha);
      editor.putFloat("_DpadModifier", dpadModifier);
      editor.putFloat("_ButtonModifier", buttonModifier);
      editor.putFloat("_AnalogDeadzone", analogDeadzone);
      editor.putLong("_CustomClock", customClock);
      // The version numbers are written as constants, not from the fields loaded earlier.
      editor.putInt("_BiosVersion", 3);
      editor.putInt("_ShaderVersion", 2);
      editor.putInt("_DefaultConfigVersion", 2);
      editor.putInt("_FrameskipType", frameskipType);
      editor.putInt("_FrameskipValue", frameskipValue);
      editor.putInt("_LastRomlistType", lastRomlistType);
      // Only the low two bits are kept, matching the 2-bit latency field in packGameConfigFlags;
      // for example, 5 is saved as 1.
      editor.putInt("_AudioLatency", audioLatency & 3);
      editor.putInt("_AnalogStickMode", analogStickMode);
      editor.putInt("_FfwdSpeed", ffwdSpeed);
      editor.putInt("_MenuButtonPos", menuButtonPos);
      editor.putInt("_AutosaveMode", autosaveMode);
      editor.putInt("_DefaultLayout", defaultLayout);
      editor.putInt("_ExtDisplayType", extDisplayType);
      editor.putInt("_ExtDisplayScreen", extDisplayScreen);
      editor.putInt("_ExtDisplayBorder", extDisplayBorder);
      editor.putInt("_AutoFireSpeed", autoFireSpeed);
      editor.putInt("_MicLevel", micLevel);
      editor.putInt("_RotationMode", rotationMode);
      editor.putInt("_Volume", volume);
      editor.putInt("_FirmwareLanguage", firmwareLanguage);
      editor.putInt("_FirmwareColor", firmwareColor);
      editor.putInt("_FirmwareBdayMonth", firmwareBdayMonth);
      editor.putInt("_FirmwareBdayDay", firmwareBdayDay);
      editor.putString("_FirmwareNick", firmwareNick);
      editor.putInt("_Slot2Type", slot2Type);
      editor.putInt("_RumbleDev", rumbleDevice);
      editor.putBoolean("_RumbleWarningDisabled", rumbleWarningDisabled);
      editor.putInt("_KeyMapId", keyMapId);

      for (int map = 0; map < 3; ++map)
      {
        for (int key = 0; key < 29; ++key)
        {
          editor.putInt("_KeyMapConfigs_" + map + "_" + key, keyMapConfigs[map][key]);
        }

        editor.putString("_KeyMapDevices_" + map, keyMapDevices[map]);
      }

      for (int i = 0; i < 3; ++i)
      {
        editor.putInt("_ExtraFuncs_" + i, extraFuncs[i]);
      }

      editor.putInt("_CpuLoad", cpuLoad);
      String joinedPaths = "";

      if (recentGamePaths != null && recentGamePaths.size() > 0)
      {
        String path;

        // Appends each path followed by ';' and then drops the final ';': [a, b] gives "a;b;" and
        // then "a;b".
        for (Iterator<String> iterator = recentGamePaths.iterator(); iterator.hasNext(); joinedPaths = joinedPaths + path + ";")
        {
          path = iterator.next();
        }

        joinedPaths = joinedPaths.substring(0, joinedPaths.length() - 1);
      }

      editor.putString("_RecentGamePaths", joinedPaths);
      editor.commit();
    }
  }

  /**
   * True when a connected input device's name equals the selected map's device name. False with no
   * map selected, with a null or placeholder name, or on any exception.
   */
  public static boolean isControllerConnected()
  {
    try
    {
      if (keyMapId >= 0 && keyMapDevices != null && keyMapDevices.length > keyMapId)
      {
        String deviceName = keyMapDevices[keyMapId];

        if (deviceName != null && !deviceName.equals("<unknown device>"))
        {
          int[] deviceIds = InputDevice.getDeviceIds();

          for (int i = 0; i < deviceIds.length; ++i)
          {
            InputDevice device = InputDevice.getDevice(deviceIds[i]);

            if (deviceName.equals(device.getName()))
            {
              return true;
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      ;
    }

    return false;
  }

  /**
   * Called before each per-game load and on delete, so the game* fields never keep a previous
   * game's values.
   */
  public static void resetGameConfig()
  {
    gameFrameskipType = frameskipType;
    gameFrameskipValue = frameskipValue;
    gameFrameskipSafe = frameskipSafe;
    gameAudioLatency = audioLatency;
    gameSlot2Type = slot2Type;
    gameFx = currentFx;
    gameThreaded3D = threaded3D;
    gameGlUse16Bit = glUse16Bit;
    gameDisableEdgeMarking = disableEdgeMarking;
    gameFixMainEngineScreen = fixMainEngineScreen;
    gameHires3D = hires3D;
    gameCpuLoad = cpuLoad;
  }

  /**
   * Writes all twelve game* values, including slot 2 and CPU load, under the game-name prefix in
   * the active profile's file, and marks per-game config as loaded. Values equal to the globals
   * are still stored, so the game then counts as configured in loadGameConfig.
   */
  public static void savePerGameConfig(Context context)
  {
    if (context != null && settingsLoaded && lastGamePath != null)
    {
      SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, 0).edit();
      String gameName = getGameName();
      editor.putInt(gameName + "_FrameskipType", gameFrameskipType);
      editor.putInt(gameName + "_FrameskipValue", gameFrameskipValue);
      editor.putInt(gameName + "_AudioLatency", gameAudioLatency);
      editor.putInt(gameName + "_Slot2Type", gameSlot2Type);
      editor.putInt(gameName + "_CpuLoad", gameCpuLoad);
      editor.putBoolean(gameName + "_FrameskipSafe", gameFrameskipSafe);
      editor.putBoolean(gameName + "_Threaded3D", gameThreaded3D);
      editor.putBoolean(gameName + "_GlUse16Bit", gameGlUse16Bit);
      editor.putBoolean(gameName + "_DisableEdgeMarking", gameDisableEdgeMarking);
      editor.putBoolean(gameName + "_FixMainEngineScreen", gameFixMainEngineScreen);
      editor.putBoolean(gameName + "_Hires3D", gameHires3D);
      editor.putString(gameName + "_CurrentFx", gameFx);
      editor.commit();
      perGameConfigLoaded = true;
      UiUtils.log("Saved per-game config for \'" + gameName + "\'");
    }
  }
}
