/*
 * Lists a game's save-state slots and lets the user load, save into, copy, delete, upload or
 * download them, with one activity serving three modes chosen by the SAVEMENUTYPE extra. Slot
 * files are found by building a path from the game path and a slot number, parsed into SaveSlot
 * records with thumbnails, and shown through SlotAdapter in newest-first order. Two per-slot
 * arrays (local file present, remote copy present) and firstFreeSlot are shared state: each
 * operation that adds or removes a file updates them, and the adapter, comparator and detail page
 * read them. Remote transfers go through DriveActivity, whose results come back through
 * onActivityResult by request code. Key, controller-button and analog-stick input are turned into
 * focus moves and clicks on the detail page's buttons.
 */
package com.aldetro.drastic.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.data.BiosChecker;
import com.aldetro.drastic.data.EmulatorSettings;
import com.aldetro.drastic.ui.controller.ControllerHelper;
import com.aldetro.drastic.ui.controller.ICadeMapper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import nds.swbjldjcz.R;

public class StateMenu extends Activity implements View.OnClickListener, View.OnTouchListener, ControllerListener {
   /**
    * Order of the detail page's action buttons; moveFocusNext and moveFocusPrev walk this array
    * and focusIndex indexes into it.
    */
   private static final int[] buttonIds = {R.id.btn_state_play, R.id.btn_state_copy, R.id.btn_state_delete,
         R.id.btn_state_download, R.id.btn_state_upload};
   /**
    * BIOS compatibility flags shared by all instances, filled lazily from BiosChecker the first
    * time they are needed; -1 means not read yet.
    */
   private static int cachedFlags = -1;
   private ListView slotList;
   private ViewAnimator viewAnimator;
   private int menuType;
   private String gamePath;
   /**
    * Indexed by slot number 0 to 9; true when a local file for that slot is known to exist.
    * Rebuilt by scanSaveSlots and updated by save, copy, delete and download.
    */
   private boolean[] slotExists = new boolean[10];
   /**
    * Indexed by slot number; true when the listing returned from DriveActivity reports a remote
    * copy. Reset before each listing and at manage-mode setup.
    */
   private boolean[] slotDriveAvail = new boolean[10];
   /**
    * Network state sampled once when the manage list is set up; it decides whether the remote
    * panel and the upload/download buttons are enabled.
    */
   private boolean driveReady = false;
   /**
    * Slot number, not list position, that the detail page and the load/save/copy/delete actions
    * work on.
    */
   private int selectedSlot;
   /**
    * Lowest regular slot (0 to 7) with no file, or -1 when all eight are taken. Slots 8 and 9 are
    * never chosen here.
    */
   private int firstFreeSlot;
   /**
    * Latch so that a held analog stick yields a single key press until it returns to centre.
    */
   private boolean stickHeld;
   private boolean tvMode;
   /**
    * Index into buttonIds of the highlighted detail button; -1 means none, so the first Down
    * starts at index 0.
    */
   private int focusIndex;
   private Controller controller;
   private ICadeMapper inputRemapper;

   // Compatibility bits stored in the save header at offset 36
   private static int readSaveFlags(File saveFile) {
      // Stays -1 only if opening or reading the file throws.
      int flags = -1;

      try {
         DataInputStream stream = new DataInputStream(new FileInputStream(saveFile));
         stream.skipBytes(36);
         // read() returns one unsigned byte, or -1 at end of file.
         flags = stream.read();
         // Keeps bits 2 and 3 of the byte at offset 36 as a value 0 to 3; e.g. byte 0x0C gives 3
         // and byte 0x04 gives 1. An end-of-file -1 also yields 3 here.
         flags = flags >>> 2 & 3;
         stream.close();
      } catch (Exception e) {
      }

      return flags;
   }

   /**
    * Builds the list entry for one save file from its file attributes, its two screen snapshots
    * and its header fields; returns null for a null file. Each failing step is swallowed, so a
    * broken file still yields an entry with default fields.
    */
   private StateMenu.SaveSlot loadSaveSlot(File saveFile, int slotNumber) {
      if (saveFile == null) {
         return null;
      } else {
         StateMenu.SaveSlot slot = new StateMenu.SaveSlot();
         Date date = new Date(saveFile.lastModified());
         slot.path = saveFile.getAbsolutePath();
         slot.timestamp = saveFile.lastModified();
         slot.slotLabel = slotLabel(slotNumber);
         slot.slotNumber = slotNumber;
         slot.dateText = formatDate(date);
         slot.size = saveFile.length();
         slot.playTime = 0L;
         slot.attributes = 0;
         slot.version = null;
         slot.topImage = null;
         slot.bottomImage = null;
         // Files of 68 bytes or less cannot hold the full header read below, so they start out
         // marked invalid; the payload-size check may later override this.
         slot.valid = saveFile.length() > 68L;
         int saveFlags = 0;

         try {
            // One pixel per int for each screen.
            int[] topPixels = new int[256 * 192];
            int[] bottomPixels = new int[256 * 192];
            // Fills both arrays from the snapshots stored in the save file, one ARGB int per
            // pixel.
            DraSticJNI.getSnapshots16Direct(saveFile.getAbsolutePath(), topPixels, bottomPixels);
            Bitmap topBmp = Bitmap.createBitmap(topPixels, 256, 192, Bitmap.Config.ARGB_8888);
            Bitmap bottomBmp = Bitmap.createBitmap(bottomPixels, 256, 192, Bitmap.Config.ARGB_8888);
            // Thumbnail size is 64x48 dp in pixels, so at density 2.0 it is 128x96 and the 256x192
            // snapshot is shrunk; from density 4.0 up it is at least native size and the bitmaps
            // are kept unscaled.
            int targetWidth = (int)(64.0F * this.getResources().getDisplayMetrics().density);
            int targetHeight = (int)(48.0F * this.getResources().getDisplayMetrics().density);
            if(targetWidth < 256 || targetHeight < 192) {
               slot.topImage = Bitmap.createScaledBitmap(topBmp, targetWidth, targetHeight, true);
               slot.bottomImage = Bitmap.createScaledBitmap(bottomBmp, targetWidth, targetHeight, true);
               // The full-size bitmaps are freed once scaled copies exist; in the other branch
               // they are the thumbnails and must stay alive.
               topBmp.recycle();
               bottomBmp.recycle();
            } else {
               slot.topImage = topBmp;
               slot.bottomImage = bottomBmp;
            }
         } catch (Exception e) {
            ;
         }

         // Header: flags, play time, attributes, emulator version, optional payload size
         DataInputStream stream = null;
         try {
            stream = new DataInputStream(new FileInputStream(saveFile));
            stream.skipBytes(36);
            // The four bytes at offset 36 hold the flag word; bit 32 gates the play time and bit 1
            // gates the payload size below.
            saveFlags = UiUtils.reverseBytes(stream.readInt());
            stream.skipBytes(4);
            if((saveFlags & 32) != 0) {
               // Play time sits at offset 44, in seconds as the list shows it as h:m:s.
               slot.playTime = UiUtils.reverseBytes(stream.readInt());
            } else {
               stream.skipBytes(4);
            }

            stream.skipBytes(4);
            // Attributes are read from offset 52 after skipping offset 48.
            slot.attributes = UiUtils.reverseBytes(stream.readInt());
            int versionWord = stream.readInt();
            if(versionWord != 0) {
               slot.version = "r" + (versionWord & 255) + "." + (versionWord >>> 8 & 255) + "." + (versionWord >>> 16 & 255) + "." + (versionWord >>> 24 & 255) + "a";
            }

            stream.skipBytes(4);
            if((saveFlags & 1) != 0) {
               // Payload size at offset 64; the file is valid only when the 68-byte header plus
               // payload equals the file length, e.g. payload 932 in a 1000-byte file.
               int payloadSize = UiUtils.reverseBytes(stream.readInt());
               slot.valid = payloadSize + 68 == slot.size;
            }

            stream.close();
         } catch (Exception e) {
            // On any read failure the stream is closed if it was opened and the fields read so far
            // are kept.
            try {
               if(stream != null) stream.close();
            } catch (IOException closing) {
            }
         }

         return slot;
      }
   }

   /**
    * Path of the slot file for a game: the part of gamePath from its last "/" up to its last "."
    * is appended, so "/roms/game.nds" with slot 2 gives the user data path +
    * "/savestates//game_2.dss". A gamePath lacking "/" or "." makes substring throw.
    */
   public static final String getSavePath(String gamePath, int slotNumber) {
      String path = EmulatorSettings.getUserDataPath();
      path = path + "/savestates/";
      path = path + gamePath.substring(gamePath.lastIndexOf("/"), gamePath.lastIndexOf("."));
      path = path + "_";
      path = path + slotNumber;
      path = path + ".dss";
      return path;
   }

   private String formatDate(Date date) {
      // Uses the Date's local-time getters; getYear is years since 1900 and getMonth is
      // zero-based, hence the +1900 and +1 to give a zero-padded year-month-day hour:minute:second
      // string.
      return String.format("%04d-%02d-%02d %02d:%02d:%02d", date.getYear() + 1900, date.getMonth() + 1, date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds());
   }

   /**
    * Rebuilds slotExists and firstFreeSlot from the files on disk and returns the entries to
    * display; returns an empty list when gamePath is null.
    */
   private List<StateMenu.SaveSlot> scanSaveSlots(String gamePath) {
      ArrayList<StateMenu.SaveSlot> availableSlots = new ArrayList<StateMenu.SaveSlot>();
      // Both are reset first so no state from an earlier scan survives; slots without a file stay
      // false.
      this.firstFreeSlot = -1;

      int index;
      for(index = 0; index < this.slotExists.length; ++index) {
         this.slotExists[index] = false;
      }

      if(gamePath != null) {
         String savePrefix = EmulatorSettings.getUserDataPath();
         savePrefix = savePrefix + "/savestates/";
         savePrefix = savePrefix + gamePath.substring(gamePath.lastIndexOf("/"), gamePath.lastIndexOf("."));
         savePrefix = savePrefix + "_";
         File saveFile = new File(savePrefix + 9 + ".dss");
         // The autosave slot is left out while it is the slot being saved into, and slotExists[9]
         // then stays false even if the file exists.
         if(DraSticJNI.getSavingSlot() != 9 && saveFile.exists()) {
            StateMenu.SaveSlot autoSlot = this.loadSaveSlot(saveFile, 9);
            availableSlots.add(autoSlot);
            this.slotExists[9] = true;
         }

         saveFile = new File(savePrefix + 8 + ".dss");
         if(saveFile.exists()) {
            StateMenu.SaveSlot saveSlot = this.loadSaveSlot(saveFile, 8);
            availableSlots.add(saveSlot);
            this.slotExists[8] = true;
         }

         // Regular slots are probed in order, so firstFreeSlot ends up as the lowest missing one;
         // e.g. files for 0, 1 and 3 make it 2.
         for(int i = 0; i < 8; ++i) {
            File slotFile = new File(savePrefix + i + ".dss");
            if(slotFile.exists()) {
               StateMenu.SaveSlot regularSlot = this.loadSaveSlot(slotFile, i);
               availableSlots.add(regularSlot);
               this.slotExists[i] = true;
            } else if(this.firstFreeSlot < 0) {
               this.firstFreeSlot = i;
            }
         }

         if(availableSlots.size() > 0) {
            Collections.sort(availableSlots, new SlotComparator());
         }

         // In save mode a placeholder entry for the first free slot is put at the head; its empty
         // path and current timestamp mark it as not yet written, and getView draws it as the add
         // icon.
         if(this.menuType == 1 && this.firstFreeSlot >= 0) {
            StateMenu.SaveSlot newSlot = new StateMenu.SaveSlot();
            Date today = new Date();
            newSlot.version = DraSticJNI.getVersionString(0);
            newSlot.dateText = this.formatDate(today);
            newSlot.timestamp = today.getTime();
            newSlot.slotNumber = this.firstFreeSlot;
            newSlot.slotLabel = slotLabel(newSlot.slotNumber);
            newSlot.playTime = 0L;
            newSlot.size = 0L;
            newSlot.path = "";
            newSlot.bottomImage = null;
            newSlot.topImage = null;
            newSlot.valid = true;
            newSlot.attributes = 0;
            availableSlots.add(0, newSlot);
            this.getResources().getDrawable(R.drawable.ic_menu_add);
         }
      }

      return availableSlots;
   }

   /**
    * Duplicates the selected slot's file into the first free regular slot and adds a matching list
    * entry; nothing happens unless the given slot has a file, and a full set of regular slots
    * shows an error toast.
    */
   private void copyToSlot(int slotNumber) {
      if(this.slotExists[slotNumber]) {
         if(this.firstFreeSlot < 0) {
            this.showToast(this.getResources().getString(R.string.str_sm_sloterror), Toast.LENGTH_LONG);
         } else {
            StateMenu.SlotAdapter slotAdapter = (StateMenu.SlotAdapter)this.slotList.getAdapter();
            // The source is looked up by selectedSlot, so the argument only gates the call;
            // callers pass selectedSlot.
            StateMenu.SaveSlot sourceSlot = slotAdapter.findSlot(this.selectedSlot);
            StateMenu.SaveSlot target = new StateMenu.SaveSlot();
            target.slotNumber = this.firstFreeSlot;
            String saveFile = EmulatorSettings.getUserDataPath();
            saveFile = saveFile + "/savestates/";
            saveFile = saveFile + this.gamePath.substring(this.gamePath.lastIndexOf("/"), this.gamePath.lastIndexOf("."));
            saveFile = saveFile + "_";
            target.path = saveFile + this.firstFreeSlot + ".dss";
            target.slotLabel = slotLabel(this.firstFreeSlot);
            // Metadata and thumbnails are shared from the source entry since the bytes are the
            // same; only the date and timestamp are fresh.
            target.bottomImage = sourceSlot.bottomImage;
            target.topImage = sourceSlot.topImage;
            target.playTime = sourceSlot.playTime;
            target.size = sourceSlot.size;
            target.version = sourceSlot.version;
            target.valid = sourceSlot.valid;
            target.attributes = sourceSlot.attributes;
            // The list and state arrays change only if the copy succeeds; a failed copy leaves
            // everything as it was with no toast.
            if(UiUtils.copyFile(new File(sourceSlot.path), new File(target.path))) {
               Date today = new Date();
               target.dateText = this.formatDate(today);
               target.timestamp = today.getTime();
               this.selectedSlot = this.firstFreeSlot;
               EmulatorSettings.saveLastSlot(this.getApplicationContext(), this.selectedSlot);
               this.slotExists[this.selectedSlot] = true;
               // The slot just used is no longer free, so the next missing file above it, checked
               // on disk, becomes firstFreeSlot, or -1 if slots up to 7 are all taken.
               int i = this.firstFreeSlot + 1;
               this.firstFreeSlot = -1;

               for(; i < 8; ++i) {
                  File slotFile = new File(saveFile + i + ".dss");
                  if(!slotFile.exists()) {
                     this.firstFreeSlot = i;
                     break;
                  }
               }

               // Scrolling to the top keeps the new, newest entry in view after the sort done by
               // addSlot.
               this.slotList.scrollTo(0, 0);
               slotAdapter.addSlot(target);
               this.showToast(this.getResources().getString(R.string.str_sm_copyok), Toast.LENGTH_SHORT);
            }

         }
      }
   }

   /**
    * Refreshes a list entry after a save: new date and timestamp, thumbnails grabbed from the live
    * screen buffers at a fixed 64x48 pixels, then re-sort and redraw. Must run after saveToSlot so
    * slotExists and firstFreeSlot already reflect the new file.
    */
   private void captureSlot(StateMenu.SlotAdapter slotAdapter, StateMenu.SaveSlot slot) {
      Date today = new Date();
      slot.dateText = this.formatDate(today);
      slot.timestamp = today.getTime();

      try {
         int[] topPixels = new int[256 * 192];
         int[] bottomPixels = new int[256 * 192];
         DraSticJNI.getScreenBuffers(topPixels, bottomPixels);
         Bitmap topImage = Bitmap.createBitmap(topPixels, 256, 192, Bitmap.Config.ARGB_8888);
         Bitmap bottomImage = Bitmap.createBitmap(bottomPixels, 256, 192, Bitmap.Config.ARGB_8888);
         slot.topImage = Bitmap.createScaledBitmap(topImage, 64, 48, true);
         slot.bottomImage = Bitmap.createScaledBitmap(bottomImage, 64, 48, true);
         topImage.recycle();
         bottomImage.recycle();
         // Marks the entry valid only once the thumbnails were built; if grabbing the screens
         // throws, valid keeps its earlier value.
         slot.valid = true;
      } catch (Exception e) {
         ;
      }

      this.slotList.scrollTo(0, 0);
      // sortSlots does not notify, so the explicit notifyDataSetChanged is what redraws the list.
      slotAdapter.sortSlots();
      slotAdapter.notifyDataSetChanged();
      this.showToast(this.getResources().getString(R.string.str_sm_saveok), Toast.LENGTH_SHORT);
   }

   /**
    * Removes a slot's file from disk and updates slotExists and firstFreeSlot; the list entry is
    * removed separately by the caller through SlotAdapter.removeSlot. The path is built from
    * EmulatorSettings.lastGamePath, not from gamePath.
    */
   private void deleteSlot(int slotNumber) {
      if(this.slotExists[slotNumber]) {
         String saveFile = EmulatorSettings.lastGamePath;
         String fileName = saveFile.substring(saveFile.lastIndexOf("/"), EmulatorSettings.lastGamePath.lastIndexOf("."));
         fileName = fileName + "_";
         fileName = fileName + slotNumber;
         fileName = fileName + ".dss";
         saveFile = EmulatorSettings.getUserDataPath();
         saveFile = saveFile + "/savestates/";
         saveFile = saveFile + fileName;
         File file = new File(saveFile);
         // State is only changed when the file existed and the delete succeeded; otherwise nothing
         // is reported.
         if(file.exists() && file.delete()) {
            this.slotExists[slotNumber] = false;
            this.showToast(this.getResources().getString(R.string.str_sm_deleteok), Toast.LENGTH_SHORT);
            // A freed regular slot becomes firstFreeSlot when none was free or it is lower than the
            // current one. Slots 8 and 9 are excluded.
            if(slotNumber != 9 && slotNumber != 8 && (this.firstFreeSlot < 0 || slotNumber < this.firstFreeSlot)) {
               this.firstFreeSlot = slotNumber;
            }
         }

      }
   }

   /**
    * Loads by finishing with result 4102 and the slot number in the LOADSLOT extra of the
    * launching intent; the path is only used for the BIOS compatibility check. With
    * loadNeedsConfirm the finish waits for the Yes button.
    */
   private void loadState(String savePath) {
      File saveFile = new File(savePath);
      if(!isSaveCompatible(saveFile)) {
         this.showToast(this.getResources().getString(R.string.str_sm_bioserror), Toast.LENGTH_LONG);
      } else {
         if(EmulatorSettings.loadNeedsConfirm) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(this.getResources().getString(R.string.str_ui_loadconfirm)).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  // selectedSlot is read when the button is pressed, so it must not change while
                  // the dialog is up.
                  EmulatorSettings.saveLastSlot(StateMenu.this.getApplicationContext(), StateMenu.this.selectedSlot);
                  StateMenu.this.getIntent().putExtra("LOADSLOT", StateMenu.this.selectedSlot);
                  StateMenu.this.setResult(4102, StateMenu.this.getIntent());
                  StateMenu.this.finish();
                  dialog.cancel();
               }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
               }
            });
            AlertDialog alert = builder.create();
            alert.show();
         } else {
            EmulatorSettings.saveLastSlot(this.getApplicationContext(), this.selectedSlot);
            this.getIntent().putExtra("LOADSLOT", this.selectedSlot);
            this.setResult(4102, this.getIntent());
            this.finish();
         }

      }
   }

   /**
    * Posts the toast to the UI thread so callers on any thread can use it; the application context
    * is used so the toast is not tied to this activity.
    */
   private void showToast(final String message, final int duration) {
      this.runOnUiThread(new Runnable() {
         public void run() {
            Toast.makeText(StateMenu.this.getApplicationContext(), message, duration).show();
         }
      });
   }

   /**
    * Any exception from the connectivity service is treated as no network.
    */
   private boolean isNetworkAvailable() {
      try {
         ConnectivityManager manager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
         NetworkInfo networkInfo = manager.getActiveNetworkInfo();
         if(networkInfo != null && networkInfo.isConnected()) {
            return true;
         }
      } catch (Exception e) {
         ;
      }

      return false;
   }

   /**
    * A save is compatible when every flag bit set in the BIOS flags is also set in the save: BIOS
    * 2 with save 1 fails, BIOS 2 with save 3 passes, and BIOS 0 accepts any readable save. A -1
    * from readSaveFlags rejects the save.
    */
   public static boolean isSaveCompatible(File saveFile) {
      if(cachedFlags < 0) {
         cachedFlags = BiosChecker.getBiosFlags();
      }

      int saveFlags = readSaveFlags(saveFile);
      return saveFlags < 0?false:((cachedFlags & 2) == 0 || (saveFlags & 2) != 0) && ((cachedFlags & 1) == 0 || (saveFlags & 1) != 0);
   }

   /**
    * Slot 9 and 8 have fixed names and regular slots are shown one-based, so slot 0 is "Slot 1".
    */
   private static final String slotLabel(int slot) {
      return slot == 9?"Autosave":(slot == 8?"Quick-Save":"Slot " + (slot + 1));
   }

   /**
    * Moves focus to the next enabled button after focusIndex, wrapping past the end, with at most
    * one pass over the array; if none is enabled focusIndex is unchanged. Then the highlight is
    * redrawn on all buttons.
    */
   private void moveFocusNext() {
      int candidate = this.focusIndex + 1;

      int i;
      for(i = 0; i < buttonIds.length; ++i) {
         if(candidate >= buttonIds.length) {
            candidate = 0;
         }

         View v = this.findViewById(buttonIds[candidate]);
         if(v != null && v.isEnabled()) {
            this.focusIndex = candidate;
            break;
         }

         ++candidate;
      }

      for(i = 0; i < buttonIds.length; ++i) {
         View button = this.findViewById(buttonIds[i]);
         // API 21 and up show focus through the selected state and elevation; older versions fake
         // it with the pressed state.
         if(Build.VERSION.SDK_INT >= 21) {
            button.setSelected(i == this.focusIndex);
            button.setElevation(i == this.focusIndex?4.0F:0.0F);
         } else {
            button.setPressed(i == this.focusIndex);
         }
      }

   }

   /**
    * Asks DriveActivity for the list of remote copies of this game's slots, passing only the file
    * name after the last "/"; the answer arrives in onActivityResult under request code 11. Does
    * nothing for a null path or one without "/".
    */
   private void openDriveActivity() {
      if(this.gamePath != null && this.gamePath.contains("/")) {
         String imgName = this.gamePath.substring(this.gamePath.lastIndexOf("/") + 1);
         Intent driveIntent = new Intent(this, DriveActivity.class);
         driveIntent.putExtra("GAMENAME", imgName);
         driveIntent.putExtra("DRIVEACTION", 11);
         this.startActivityForResult(driveIntent, 11);
      }
   }

   /**
    * Builds the slot list and wires the mode-specific behaviour: 0 loads the tapped slot, 1 saves
    * into it, 2 opens a detail page with copy, delete, play, upload and download. Other values
    * leave the list without a click handler.
    */
   private void setupList(int menuType) {
      this.viewAnimator = (ViewAnimator)this.findViewById(R.id.state_animator);
      Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
      Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
      this.viewAnimator.setInAnimation(in);
      this.viewAnimator.setOutAnimation(out);
      this.viewAnimator.setDisplayedChild(0);
      this.slotList = (ListView)this.findViewById(R.id.state_list);
      // Scanning happens here, so calling setupList again rescans the disk and replaces the
      // adapter.
      this.slotList.setAdapter(new StateMenu.SlotAdapter(this.getApplicationContext(), this.scanSaveSlots(this.gamePath), this.tvMode));
      // Raises the selected row with elevation on API 21 and up, flattening every visible row
      // first so only one stays raised; TV layouts skip this.
      if(Build.VERSION.SDK_INT >= 21 && !this.tvMode) {
         this.slotList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @TargetApi(21)
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
               for(int i = 0; i < StateMenu.this.slotList.getChildCount(); ++i) {
                  View child = StateMenu.this.slotList.getChildAt(i);
                  if(child != null) {
                     child.setElevation(0.0F);
                  }
               }

               if(view != null) {
                  view.setElevation(4.0F);
               }

            }

            @TargetApi(21)
            public void onNothingSelected(AdapterView<?> parent) {
               for(int i = 0; i < StateMenu.this.slotList.getChildCount(); ++i) {
                  View child = StateMenu.this.slotList.getChildAt(i);
                  if(child != null) {
                     child.setElevation(0.0F);
                  }
               }

            }
         });
      }

      switch(menuType) {
      case 0:
         ((TextView)this.findViewById(R.id.title_statemenu)).setText(this.getResources().getString(R.string.str_sm_load));
         ((LinearLayout)this.findViewById(R.id.state_drive)).setVisibility(View.INVISIBLE);
         this.slotList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               StateMenu.SlotAdapter adapter = (StateMenu.SlotAdapter)((ListView)parent).getAdapter();
               StateMenu.SaveSlot slot = (StateMenu.SaveSlot)adapter.getItem(position);
               // Entries marked invalid cannot be loaded in this mode; tapping them does nothing.
               if(slot.valid) {
                  StateMenu.this.selectedSlot = slot.slotNumber;
                  StateMenu.this.loadState(slot.path);
               }
            }
         });
         break;
      case 1:
         ((TextView)this.findViewById(R.id.title_statemenu)).setText(this.getResources().getString(R.string.str_sm_save));
         ((LinearLayout)this.findViewById(R.id.state_drive)).setVisibility(View.INVISIBLE);
         this.slotList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               final StateMenu.SlotAdapter adapter = (StateMenu.SlotAdapter)((ListView)parent).getAdapter();
               final StateMenu.SaveSlot slot = (StateMenu.SaveSlot)adapter.getItem(position);
               StateMenu.this.selectedSlot = slot.slotNumber;
               // The overwrite prompt appears only for a slot with a file, so the new-save
               // placeholder saves at once; in both paths saveToSlot runs before captureSlot.
               if(EmulatorSettings.overwriteNeedsConfirm && StateMenu.this.slotExists[slot.slotNumber]) {
                  AlertDialog.Builder builder = new AlertDialog.Builder(StateMenu.this);
                  builder.setMessage(StateMenu.this.getResources().getString(R.string.str_ui_overwrite)).setCancelable(false).setPositiveButton(StateMenu.this.getResources().getString(R.string.str_menu_yes), new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                        StateMenu.this.saveToSlot();
                        StateMenu.this.captureSlot(adapter, slot);
                        dialog.cancel();
                     }
                  }).setNegativeButton(StateMenu.this.getResources().getString(R.string.str_menu_no), new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                     }
                  });
                  AlertDialog alert = builder.create();
                  alert.show();
               } else {
                  StateMenu.this.saveToSlot();
                  StateMenu.this.captureSlot(adapter, slot);
               }

            }
         });
         break;
      case 2:
         // Network state is taken once here and drives the remote panel and refreshDetails until
         // the list is rebuilt.
         this.driveReady = this.isNetworkAvailable();
         ((TextView)this.findViewById(R.id.title_statemenu)).setText(this.getResources().getString(R.string.str_sm_manage));

         for(int i = 0; i < this.slotDriveAvail.length; ++i) {
            this.slotDriveAvail[i] = false;
         }

         if(this.driveReady) {
            ((LinearLayout)this.findViewById(R.id.state_drive)).setVisibility(View.VISIBLE);
            ((ImageView)this.findViewById(R.id.btn_state_driveupdate)).setOnClickListener(this);
            if(EmulatorSettings.autoCheckDrive) {
               this.openDriveActivity();
            }
         } else {
            ((LinearLayout)this.findViewById(R.id.state_drive)).setVisibility(View.INVISIBLE);
         }

         this.slotList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               final StateMenu.SlotAdapter adapter = (StateMenu.SlotAdapter)((ListView)parent).getAdapter();
               final StateMenu.SaveSlot slot = (StateMenu.SaveSlot)adapter.getItem(position);
               if(slot.valid) {
                  StateMenu.this.selectedSlot = slot.slotNumber;
                  // selectedSlot must be set before refreshDetails, which indexes both state
                  // arrays with it.
                  StateMenu.this.refreshDetails();
                  // The detail page copies the row's already-formatted texts instead of rebuilding
                  // them.
                  CharSequence slotText = ((TextView)view.findViewById(R.id.save_slot)).getText();
                  CharSequence dateText = ((TextView)view.findViewById(R.id.save_date)).getText();
                  CharSequence infoText = ((TextView)view.findViewById(R.id.save_info)).getText();
                  ((TextView)StateMenu.this.findViewById(R.id.save_slot_detail)).setText(slotText);
                  ((TextView)StateMenu.this.findViewById(R.id.save_date_detail)).setText(dateText);
                  ((TextView)StateMenu.this.findViewById(R.id.save_info_detail)).setText(infoText);
                  ((LinearLayout)StateMenu.this.findViewById(R.id.state_drive)).setVisibility(View.INVISIBLE);
                  Runnable go = new Runnable() {
                     public void run() {
                        StateMenu.this.viewAnimator.setDisplayedChild(1);
                     }
                  };
                  // Switching to the detail page is delayed 250 ms, after the remote panel is
                  // hidden.
                  StateMenu.this.viewAnimator.postDelayed(go, 250L);
               } else {
                  // An invalid entry has no detail page; the only offer is to delete it, removing
                  // both the file and the list row.
                  AlertDialog.Builder builder = new AlertDialog.Builder(StateMenu.this);
                  builder.setMessage(StateMenu.this.getResources().getString(R.string.str_menu_del_confirm)).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                        StateMenu.this.deleteSlot(slot.slotNumber);
                        adapter.removeSlot(slot.slotNumber);
                        dialog.cancel();
                     }
                  }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                     }
                  });
                  AlertDialog alert = builder.create();
                  alert.show();
               }

            }
         });
         ((TextView)this.findViewById(R.id.btn_state_download)).setOnClickListener(this);
         ((TextView)this.findViewById(R.id.btn_state_upload)).setOnClickListener(this);
         ((TextView)this.findViewById(R.id.btn_state_delete)).setOnClickListener(this);
         ((TextView)this.findViewById(R.id.btn_state_copy)).setOnClickListener(this);
         ((TextView)this.findViewById(R.id.btn_state_play)).setOnClickListener(this);
         break;
      default:
         break;
      }

   }

   /**
    * Writes the live emulator state into selectedSlot through DraSticJNI and updates the shared
    * slot state; the list entry itself is refreshed by captureSlot afterwards.
    */
   private void saveToSlot() {
      EmulatorSettings.saveLastSlot(this.getApplicationContext(), this.selectedSlot);
      DraSticJNI.saveState(this.selectedSlot, false);
      this.slotExists[this.selectedSlot] = true;
      // Filling the first free slot moves firstFreeSlot to the next missing file above it, checked
      // on disk, or -1 when slots up to 7 are all taken.
      if(this.selectedSlot == this.firstFreeSlot) {
         String saveFile = EmulatorSettings.getUserDataPath();
         saveFile = saveFile + "/savestates/";
         saveFile = saveFile + this.gamePath.substring(this.gamePath.lastIndexOf("/"), this.gamePath.lastIndexOf("."));
         saveFile = saveFile + "_";
         int i = this.firstFreeSlot + 1;
         this.firstFreeSlot = -1;

         for(; i < 8; ++i) {
            File slotFile = new File(saveFile + i + ".dss");
            if(!slotFile.exists()) {
               this.firstFreeSlot = i;
               break;
            }
         }
      }

      // The warning dialog is shown only while EmulatorSettings.savestateWarningShown is false,
      // and showing it sets the flag.
      if(!EmulatorSettings.savestateWarningShown) {
         EmulatorSettings.savestateWarningShown = true;
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setMessage(this.getResources().getString(R.string.str_gm_savestate_warning)).setCancelable(false).setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               dialog.cancel();
            }
         });
         AlertDialog alert = builder.create();
         alert.show();
      }

   }

   /**
    * Static check used without an open menu: true when the savestates folder exists and holds the
    * file for lastGamePath and the given slot. A null user data path or null lastGamePath gives
    * false.
    */
   public static boolean hasSaveFile(int slotNumber) {
      if(EmulatorSettings.getUserDataPath() == null) {
         return false;
      } else {
         File saveDir = new File(EmulatorSettings.getUserDataPath() + "/savestates");
         if(saveDir.exists() && EmulatorSettings.lastGamePath != null) {
            String saveFile = EmulatorSettings.lastGamePath;
            saveFile = saveFile.substring(saveFile.lastIndexOf("/"), EmulatorSettings.lastGamePath.lastIndexOf("."));
            saveFile = saveFile + "_";
            saveFile = saveFile + slotNumber;
            saveFile = saveFile + ".dss";
            File checkFile = new File(saveDir.getAbsolutePath() + "/" + saveFile);
            if(checkFile.exists()) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Enables or disables the detail buttons for selectedSlot and loads its full-size snapshots.
    * Download needs network and a remote copy; upload needs network and a local file; delete, copy
    * and play need a local file. TV mode uses its own pair of enabled/disabled colours.
    */
   private void refreshDetails() {
      int color = this.getResources().getColor(R.color.item_big);
      int colorDisabled = this.getResources().getColor(R.color.item_big_disabled);
      if(this.tvMode) {
         color = this.getResources().getColor(R.color.item_big_tv);
         colorDisabled = this.getResources().getColor(R.color.item_big_disabled_tv);
      }

      if(this.driveReady) {
         if(this.slotDriveAvail[this.selectedSlot]) {
            ((TextView)this.findViewById(R.id.btn_state_download)).setEnabled(true);
            ((TextView)this.findViewById(R.id.btn_state_download)).setTextColor(color);
            ((ImageView)this.findViewById(R.id.save_slot_drive_avail_detail)).setImageResource(R.drawable.m_drive_avail_1);
         } else {
            ((TextView)this.findViewById(R.id.btn_state_download)).setEnabled(false);
            ((TextView)this.findViewById(R.id.btn_state_download)).setTextColor(colorDisabled);
            ((ImageView)this.findViewById(R.id.save_slot_drive_avail_detail)).setImageResource(R.drawable.m_drive_avail_0);
         }

         if(this.slotExists[this.selectedSlot]) {
            ((TextView)this.findViewById(R.id.btn_state_upload)).setEnabled(true);
            ((TextView)this.findViewById(R.id.btn_state_upload)).setTextColor(color);
         } else {
            ((TextView)this.findViewById(R.id.btn_state_upload)).setEnabled(false);
            ((TextView)this.findViewById(R.id.btn_state_upload)).setTextColor(colorDisabled);
         }
      } else {
         ((TextView)this.findViewById(R.id.btn_state_upload)).setEnabled(false);
         ((TextView)this.findViewById(R.id.btn_state_upload)).setTextColor(colorDisabled);
         ((TextView)this.findViewById(R.id.btn_state_download)).setEnabled(false);
         ((TextView)this.findViewById(R.id.btn_state_download)).setTextColor(colorDisabled);
         ((ImageView)this.findViewById(R.id.save_slot_drive_avail_detail)).setImageResource(R.drawable.m_drive_avail_0);
      }

      if(this.slotExists[this.selectedSlot]) {
         ((TextView)this.findViewById(R.id.btn_state_delete)).setEnabled(true);
         ((TextView)this.findViewById(R.id.btn_state_delete)).setTextColor(color);
         ((TextView)this.findViewById(R.id.btn_state_copy)).setEnabled(true);
         ((TextView)this.findViewById(R.id.btn_state_copy)).setTextColor(color);
         ((TextView)this.findViewById(R.id.btn_state_play)).setEnabled(true);
         ((TextView)this.findViewById(R.id.btn_state_play)).setTextColor(color);

         try {
            int[] topPixels = new int[256 * 192];
            int[] bottomPixels = new int[256 * 192];
            // The snapshots are read again from the file at full 256x192 instead of reusing the
            // list thumbnails; a failure leaves the previous images in place.
            DraSticJNI.getSnapshots16Direct(getSavePath(this.gamePath, this.selectedSlot), topPixels, bottomPixels);
            Bitmap topImg = Bitmap.createBitmap(topPixels, 256, 192, Bitmap.Config.ARGB_8888);
            Bitmap bottomImg = Bitmap.createBitmap(bottomPixels, 256, 192, Bitmap.Config.ARGB_8888);
            ((ImageView)this.findViewById(R.id.save_img_top_detail)).setImageBitmap(topImg);
            ((ImageView)this.findViewById(R.id.save_img_bottom_detail)).setImageBitmap(bottomImg);
         } catch (Exception e) {
            ;
         }
      } else {
         ((TextView)this.findViewById(R.id.btn_state_delete)).setEnabled(false);
         ((TextView)this.findViewById(R.id.btn_state_delete)).setTextColor(colorDisabled);
         ((TextView)this.findViewById(R.id.btn_state_copy)).setEnabled(false);
         ((TextView)this.findViewById(R.id.btn_state_copy)).setTextColor(colorDisabled);
         ((TextView)this.findViewById(R.id.btn_state_play)).setEnabled(false);
         ((TextView)this.findViewById(R.id.btn_state_play)).setTextColor(colorDisabled);
         // A 4x4 black bitmap stands in when there is no file.
         int[] black = new int[16];
         java.util.Arrays.fill(black, Color.BLACK);
         Bitmap placeholder = Bitmap.createBitmap(black, 4, 4, Bitmap.Config.ARGB_8888);
         ((ImageView)this.findViewById(R.id.save_img_top_detail)).setImageBitmap(placeholder);
         ((ImageView)this.findViewById(R.id.save_img_bottom_detail)).setImageBitmap(placeholder);
      }

   }

   /**
    * Like hasSaveFile but also requires isSaveCompatible; it reads lastGamePath without a null
    * check.
    */
   public static boolean hasValidSave(int slotNumber) {
      File saveDir = new File(EmulatorSettings.getUserDataPath() + "/savestates");
      if(saveDir.exists()) {
         String saveFile = EmulatorSettings.lastGamePath;
         saveFile = saveFile.substring(saveFile.lastIndexOf("/"), EmulatorSettings.lastGamePath.lastIndexOf("."));
         saveFile = saveFile + "_";
         saveFile = saveFile + slotNumber;
         saveFile = saveFile + ".dss";
         File checkFile = new File(saveDir.getAbsolutePath() + "/" + saveFile);
         if(checkFile.exists() && isSaveCompatible(checkFile)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Recolours an enabled button while it is held and when released; returning false lets the
    * normal click handling still run. Every view this is attached to must be a Button or the cast
    * throws.
    */
   public boolean onTouch(View v, android.view.MotionEvent event) {
      Button btn = (Button)v;
      if(v.isEnabled()) {
         switch(event.getAction()) {
         case android.view.MotionEvent.ACTION_DOWN:
            btn.setTextColor(-39424);
            break;
         case android.view.MotionEvent.ACTION_UP:
            btn.setTextColor(-2);
         }
      }

      return false;
   }

   public void moveFocusPrev() {
      int candidate = this.focusIndex - 1;

      int index;
      for(index = 0; index < buttonIds.length; ++index) {
         if(candidate < 0) {
            candidate = buttonIds.length - 1;
         }

         View button = this.findViewById(buttonIds[candidate]);
         if(button != null && button.isEnabled()) {
            this.focusIndex = candidate;
            break;
         }

         --candidate;
      }

      for(index = 0; index < buttonIds.length; ++index) {
         View view = this.findViewById(buttonIds[index]);
         if(Build.VERSION.SDK_INT >= 21) {
            view.setSelected(index == this.focusIndex);
            view.setElevation(index == this.focusIndex?4.0F:0.0F);
         } else {
            view.setPressed(index == this.focusIndex);
         }
      }

   }

   public boolean dispatchKeyEvent(KeyEvent ev) {
      // The remapper may return null to swallow an event; that case is reported as handled so
      // nothing else sees it.
      KeyEvent remapped = this.inputRemapper.remapKeyEvent(ev);
      return remapped != null?super.dispatchKeyEvent(remapped):true;
   }

   /**
    * Request codes match the actions started: 9 upload, 10 download, 11 remote listing, 12 the
    * save-in-progress activity started from onCreate. Each case acts only on its own success
    * result code, except 12, which rebuilds the list for any result.
    */
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch(requestCode) {
      case 9:
         if(resultCode == 4111) {
            StateMenu.SlotAdapter adapter = (StateMenu.SlotAdapter)this.slotList.getAdapter();
            // A successful upload means the remote copy of the selected slot now exists, so
            // download becomes possible for it.
            this.slotDriveAvail[this.selectedSlot] = true;
            ((ImageView)this.findViewById(R.id.save_slot_drive_avail_detail)).setImageResource(R.drawable.m_drive_avail_1);
            adapter.notifyDataSetChanged();
         }
         break;
      case 10:
         if(resultCode == 4110) {
            // After a download the file is re-read from disk so the entry gets its real header
            // data and snapshots.
            File saveFile = new File(getSavePath(this.gamePath, this.selectedSlot));
            if(saveFile.exists()) {
               StateMenu.SlotAdapter adapter = (StateMenu.SlotAdapter)this.slotList.getAdapter();
               StateMenu.SaveSlot slot = this.loadSaveSlot(saveFile, this.selectedSlot);
               this.slotExists[this.selectedSlot] = true;
               // A download into the first free slot fills it, so the next free one above it
               // takes its place.
               if(this.selectedSlot == this.firstFreeSlot) {
                  this.firstFreeSlot = -1;
                  for(int i = this.selectedSlot + 1; i < 8; ++i) {
                     if(!this.slotExists[i]) {
                        this.firstFreeSlot = i;
                        break;
                     }
                  }
               }
               this.refreshDetails();
               ((TextView)this.findViewById(R.id.save_date_detail)).setText(slot.dateText);
               String info = "Played: ";
               // Play time in seconds is shown as h:m:s without zero padding, e.g. 3725 gives
               // "1:2:5"; zero shows "00:00:00".
               info = slot.playTime > 0L?info + slot.playTime / 3600L + ":" + slot.playTime / 60L % 60L + ":" + slot.playTime % 60L:info + "00:00:00";
               // Size in MiB with two decimals, e.g. 1572864 bytes gives "1.50MB".
               info = info + String.format("\nSize: %2.2fMB", (double)slot.size / 1048576.0D);
               info = info + "\nRecorded on: " + slot.version;

               ((TextView)this.findViewById(R.id.save_info_detail)).setText(info);
               // Remove then add replaces any older entry for the slot and re-sorts by the new
               // timestamp.
               adapter.removeSlot(this.selectedSlot);
               adapter.addSlot(slot);
               adapter.notifyDataSetChanged();
            }
         }
         break;
      case 11:
         // Remote flags are cleared first, so a failed or cancelled listing leaves no slot marked
         // as remote.
         for(int index = 0; index < this.slotDriveAvail.length; ++index) {
            this.slotDriveAvail[index] = false;
         }

         if(data != null && resultCode == 4108) {
            Bundle extras = data.getExtras();
            boolean[] availSlots = extras.getBooleanArray("AVAILSLOTS");
            // The listing is used only when it has one flag per slot (10); any other length is
            // ignored.
            if(availSlots != null && availSlots.length == this.slotDriveAvail.length) {
               StateMenu.SlotAdapter adapter = (StateMenu.SlotAdapter)this.slotList.getAdapter();

               for(int index = 0; index < this.slotDriveAvail.length; ++index) {
                  this.slotDriveAvail[index] = availSlots[index];
                  // Slot only present remotely: show an empty placeholder entry, once
                  if(this.slotDriveAvail[index] && !this.slotExists[index] && adapter.findSlot(index) == null) {
                     StateMenu.SaveSlot remoteSlot = new StateMenu.SaveSlot();
                     remoteSlot.dateText = this.getResources().getString(R.string.str_sm_empty);
                     remoteSlot.timestamp = 0L;
                     remoteSlot.playTime = 0L;
                     remoteSlot.size = 0L;
                     remoteSlot.slotNumber = index;
                     remoteSlot.slotLabel = slotLabel(remoteSlot.slotNumber);
                     remoteSlot.path = "";
                     remoteSlot.valid = true;
                     remoteSlot.attributes = 0;
                     remoteSlot.version = null;
                     int[] pixels = new int[16];
                     java.util.Arrays.fill(pixels, Color.BLACK);
                     remoteSlot.bottomImage = Bitmap.createBitmap(pixels, 4, 4, Bitmap.Config.ARGB_8888);
                     remoteSlot.topImage = remoteSlot.bottomImage;
                     adapter.addSlot(remoteSlot);
                  }
               }

               adapter.notifyDataSetChanged();
            }
         }
         break;
      case 12:
         // Runs when the save-in-progress activity returns, since onCreate deferred building the
         // list until then.
         this.setupList(this.menuType);
      }

   }

   /**
    * Back returns from the detail page to the list, or closes the menu when the list is showing;
    * the other buttons act on selectedSlot.
    */
   public void onClick(View v) {
      int id = v.getId();
      if(id == R.id.btn_back_statemenu) {
         if(this.viewAnimator.getDisplayedChild() == 0) {
            this.finish();
         } else {
            // The remote panel was hidden on entering the detail page, so it is shown again only
            // when it was visible in the first place.
            if(this.menuType == 2 && this.driveReady) {
               ((LinearLayout)this.findViewById(R.id.state_drive)).setVisibility(View.VISIBLE);
            }

            this.viewAnimator.setDisplayedChild(0);
         }
      } else {
         Intent driveIntent;
         switch(id) {
         case R.id.btn_state_copy:
            this.copyToSlot(this.selectedSlot);
            break;
         case R.id.btn_state_delete:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(this.getResources().getString(R.string.str_menu_del_confirm)).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  StateMenu.SlotAdapter adapter = (StateMenu.SlotAdapter)StateMenu.this.slotList.getAdapter();
                  StateMenu.this.deleteSlot(StateMenu.this.selectedSlot);
                  // The dialog runs deleteSlot then removes the row regardless of whether the file
                  // delete succeeded.
                  adapter.removeSlot(StateMenu.this.selectedSlot);
                  if(StateMenu.this.menuType == 2 && StateMenu.this.driveReady) {
                     ((LinearLayout)StateMenu.this.findViewById(R.id.state_drive)).setVisibility(View.VISIBLE);
                  }
                  StateMenu.this.viewAnimator.setDisplayedChild(0);
                  dialog.cancel();
               }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
               }
            });
            AlertDialog alert = builder.create();
            alert.show();
            break;
         case R.id.btn_state_download:
            driveIntent = new Intent(this, DriveActivity.class);
            // Download and upload both pass the local slot path; the action code and request code
            // tell DriveActivity which way to transfer.
            driveIntent.putExtra("SLOTPATH", getSavePath(this.gamePath, this.selectedSlot));
            driveIntent.putExtra("DRIVEACTION", 10);
            this.startActivityForResult(driveIntent, 10);
            break;
         case R.id.btn_state_driveupdate:
            this.openDriveActivity();
            break;
         case R.id.btn_state_play:
            StateMenu.SlotAdapter slotAdapter = (StateMenu.SlotAdapter)this.slotList.getAdapter();
            StateMenu.SaveSlot slot = slotAdapter.findSlot(this.selectedSlot);
            if(slot != null && slot.path != null) {
               this.loadState(slot.path);
            }
            break;
         case R.id.btn_state_upload:
            driveIntent = new Intent(this, DriveActivity.class);
            driveIntent.putExtra("SLOTPATH", getSavePath(this.gamePath, this.selectedSlot));
            driveIntent.putExtra("DRIVEACTION", 9);
            this.startActivityForResult(driveIntent, 9);
         }
      }

   }

   /**
    * Sets up the window, layout and input sources, then either builds the list or first waits for
    * an in-progress save to finish.
    */
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      // A restore with settings not loaded means the process was restarted without its settings;
      // the menu closes at once with result 4113.
      if(!EmulatorSettings.settingsLoaded && savedInstanceState != null) {
         this.setResult(4113);
         this.finish();
      } else {
         this.tvMode = UiUtils.isTelevision(this);
         if(this.tvMode) {
            this.setTheme(R.style.AppTvTheme);
            this.setContentView(R.layout.state_menu_tv);
         } else {
            this.setContentView(R.layout.state_menu);
         }

         this.firstFreeSlot = -1;
         ViewGroup root = (ViewGroup)this.findViewById(R.id.state_menu_root);
         TypefaceHelper.applyTypeface(TypefaceHelper.getDefaultTypeface(this.getApplicationContext()), root);
         if(cachedFlags < 0) {
            cachedFlags = BiosChecker.getBiosFlags();
         }

         Bundle bundle = this.getIntent().getExtras();
         // The launching intent must carry extras with SAVEMENUTYPE and GAMEPATH; a missing bundle
         // throws here.
         this.menuType = bundle.getInt("SAVEMENUTYPE");
         this.gamePath = bundle.getString("GAMEPATH");
         ((LinearLayout)this.findViewById(R.id.btn_back_statemenu)).setOnClickListener(this);
         // While the emulator is still saving, SaveActivity is shown first and setupList runs from
         // onActivityResult under request code 12.
         if(DraSticJNI.isSaving()) {
            Intent saveActivity = new Intent(this, SaveActivity.class);
            this.startActivityForResult(saveActivity, 12);
         } else {
            this.setupList(this.menuType);
         }

         this.controller = Controller.getInstance(this.getApplicationContext());
         // The listener is attached only when the controller could be reconnected; otherwise
         // controller events are not delivered here.
         if(this.controller != null && ControllerHelper.reconnect(this.controller, this.getApplicationContext())) {
            this.controller.setListener(this, new Handler());
         }

         this.stickHeld = false;
         this.focusIndex = -1;
         this.inputRemapper = ICadeMapper.getInstance();
      }
   }

   /**
    * The controller is paused before and resumed before the superclass calls, keeping it in step
    * with the activity lifecycle.
    */
   public void onPause() {
      if(this.controller != null) {
         this.controller.onPause();
      }

      super.onPause();
   }

   public void onResume() {
      if(this.controller != null) {
         this.controller.onResume();
      }

      super.onResume();
   }

   /**
    * Releases the controller connection when the activity is destroyed.
    */
   public void onDestroy() {
      if(this.controller != null) {
         this.controller.exit();
      }

      super.onDestroy();
   }

   public boolean onKeyDown(int keyCode, KeyEvent event) {
      int key = event.getKeyCode();
      // On the detail page: Enter or the mapped confirm key clicks the focused button; Back or the
      // mapped cancel key returns to the list; Down and Up move focus.
      if(this.viewAnimator.getDisplayedChild() != 0) {
         if(!(key == KeyEvent.KEYCODE_ENTER || key == EmulatorSettings.activeKeyMap[2])) {
            if(!(key == KeyEvent.KEYCODE_BACK || key == EmulatorSettings.activeKeyMap[3])) {
               if(key == KeyEvent.KEYCODE_DPAD_DOWN || key == EmulatorSettings.activeKeyMap[14]) {
                  this.moveFocusNext();
                  return true;
               }

               if(key == KeyEvent.KEYCODE_DPAD_UP || key == EmulatorSettings.activeKeyMap[12]) {
                  this.moveFocusPrev();
                  return true;
               }

               return false;
            }

            if(this.menuType == 2 && this.driveReady) {
               ((LinearLayout)this.findViewById(R.id.state_drive)).setVisibility(View.VISIBLE);
            }

            this.viewAnimator.setDisplayedChild(0);
            return true;
         }

         // Confirm with no valid focus is still consumed, so it does not fall through to the list.
         if(this.focusIndex >= 0 && this.focusIndex < buttonIds.length) {
            View focused = this.findViewById(buttonIds[this.focusIndex]);
            if(focused != null && focused.isEnabled()) {
               focused.performClick();
            }

            return true;
         }

         return true;
      } else {
         // On the list page only the platform Back key closes the menu; the mapped cancel key is
         // not checked here.
         if(key == KeyEvent.KEYCODE_BACK) {
            this.finish();
            return true;
         }

         // In TV mode, X or the mapped key refreshes the Drive listing.
         if(this.tvMode && (key == KeyEvent.KEYCODE_BUTTON_X || key == EmulatorSettings.activeKeyMap[1])) {
            this.openDriveActivity();
            return true;
         }
      }

      return false;
   }

   public boolean onKeyUp(int keyCode, KeyEvent event) {
      // Consumes Back releases to pair with the presses handled in onKeyDown.
      return event.getKeyCode() == KeyEvent.KEYCODE_BACK;
   }

   /**
    * Maps controller buttons to Android keys: the D-pad as is, A to Enter, and B to a Back
    * event. Only presses are sent, never releases.
    */
   public void onKeyEvent(com.bda.controller.KeyEvent event) {
      // Controller actions other than down are all treated as up.
      int action = event.getAction() == com.bda.controller.KeyEvent.ACTION_DOWN?KeyEvent.ACTION_DOWN:KeyEvent.ACTION_UP;
      int keycode = -1;
      switch(event.getKeyCode()) {
      case KeyEvent.KEYCODE_DPAD_UP:
         keycode = KeyEvent.KEYCODE_DPAD_UP;
         break;
      case KeyEvent.KEYCODE_DPAD_DOWN:
         keycode = KeyEvent.KEYCODE_DPAD_DOWN;
         break;
      case KeyEvent.KEYCODE_DPAD_LEFT:
         keycode = KeyEvent.KEYCODE_DPAD_LEFT;
         break;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
         keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
         break;
      case KeyEvent.KEYCODE_BUTTON_A:
         keycode = KeyEvent.KEYCODE_ENTER;
         break;
      case KeyEvent.KEYCODE_BUTTON_B:
         // B is dispatched at once on the calling thread for both press and release, so it passes
         // through the remapper and onKeyDown; the injection path below is never used for it.
         this.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
      }

      // Inject the mapped key press from a background thread
      if(keycode != -1 && action == KeyEvent.ACTION_DOWN) {
         try {
            final int key = keycode;
            // Instrumentation's synchronous key injection cannot be called from the main thread,
            // so each press runs on its own short-lived thread and reaches this activity like a
            // real key.
            Thread t = new Thread() {
               public void run() {
                  Instrumentation inst = new Instrumentation();
                  inst.sendKeyDownUpSync(key);
               }
            };
            t.start();
         } catch (Exception e) {
            ;
         }
      }

   }

   /**
    * Turns analog stick deflection into single D-pad presses, so the stick can drive list and
    * button focus. Events are handled only when there is no controller or its getState(4) reports
    * 1.
    */
   public void onMotionEvent(MotionEvent event) {
      if(this.controller == null || this.controller.getState(4) == 1) {
         float axisX = event.getAxisValue(MotionEvent.AXIS_X);
         float axisY = event.getAxisValue(MotionEvent.AXIS_Y);
         int keycode = -1;
         // Vertical deflection is tested first, so a diagonal such as x 0.7, y 0.8 yields Down;
         // past 0.5 on either axis counts as pushed.
         if(axisY > 0.5F) {
            if(!this.stickHeld) {
               keycode = KeyEvent.KEYCODE_DPAD_DOWN;
               this.stickHeld = true;
            }
         } else if(axisY < -0.5F) {
            if(!this.stickHeld) {
               keycode = KeyEvent.KEYCODE_DPAD_UP;
               this.stickHeld = true;
            }
         } else if(axisX > 0.5F) {
            if(!this.stickHeld) {
               keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
               this.stickHeld = true;
            }
         } else if(axisX < -0.5F) {
            if(!this.stickHeld) {
               keycode = KeyEvent.KEYCODE_DPAD_LEFT;
               this.stickHeld = true;
            }
         } else {
            this.stickHeld = false;
         }

         if(keycode != -1) {
            try {
               final int key = keycode;
               Thread t = new Thread() {
                  public void run() {
                     Instrumentation inst = new Instrumentation();
                     inst.sendKeyDownUpSync(key);
                  }
               };
               t.start();
            } catch (Exception e) {
               ;
            }
         }

      }
   }

   public void onStateEvent(StateEvent event) {
   }

   /**
    * Adapter over the slot entries; the list it holds is the one scanSaveSlots returned and is
    * changed in place by the add, remove and sort methods, always kept in SlotComparator order by
    * addSlot.
    */
   private class SlotAdapter extends BaseAdapter {
      private LayoutInflater inflater;
      private List<StateMenu.SaveSlot> slots;
      private boolean tvLayout;

      public SlotAdapter(Context context, List<StateMenu.SaveSlot> slots, boolean tvLayout) {
         this.inflater = LayoutInflater.from(context);
         this.slots = slots;
         this.tvLayout = tvLayout;
      }

      /**
       * Linear search by slot number that returns the first match, or null when the slot has no
       * entry.
       */
      public StateMenu.SaveSlot findSlot(int slotNumber) {
         Iterator<StateMenu.SaveSlot> iterator = this.slots.iterator();

         StateMenu.SaveSlot slot;
         do {
            if(!iterator.hasNext()) {
               return null;
            }

            slot = iterator.next();
         } while(slot.slotNumber != slotNumber);

         return slot;
      }

      public void addSlot(StateMenu.SaveSlot slot) {
         this.slots.add(slot);
         Collections.sort(this.slots, new StateMenu.SlotComparator());
         this.notifyDataSetChanged();
      }

      /**
       * Re-sorts without notifying; callers must call notifyDataSetChanged themselves.
       */
      public void sortSlots() {
         Collections.sort(this.slots, new StateMenu.SlotComparator());
      }

      /**
       * Removes the first entry with that slot number, if any, and notifies even when nothing was
       * removed.
       */
      public void removeSlot(int slotNumber) {
         StateMenu.SaveSlot found = null;
         Iterator<StateMenu.SaveSlot> iterator = this.slots.iterator();

         while(iterator.hasNext()) {
            StateMenu.SaveSlot candidate = iterator.next();
            if(candidate.slotNumber == slotNumber) {
               found = candidate;
               break;
            }
         }

         if(found != null) {
            this.slots.remove(found);
         }

         this.notifyDataSetChanged();
      }

      public int getCount() {
         return this.slots.size();
      }

      public Object getItem(int i) {
         return this.slots.get(i);
      }

      /**
       * Ids are positions, so they change whenever the list is re-sorted.
       */
      public long getItemId(int i) {
         return i;
      }

      public View getView(int i, View v, ViewGroup vg) {
         // Rows are inflated once and recycled; the ViewHolder stored in the tag saves repeated
         // findViewById calls.
         if(v == null) {
            if(this.tvLayout) {
               v = this.inflater.inflate(R.layout.state_view_tv, null);
            } else {
               v = this.inflater.inflate(R.layout.state_view, null);
            }

            StateMenu.SlotAdapter.ViewHolder newHolder = new StateMenu.SlotAdapter.ViewHolder();
            newHolder.topImageView = (ImageView)v.findViewById(R.id.save_img_top);
            newHolder.bottomImageView = (ImageView)v.findViewById(R.id.save_img_bottom);
            newHolder.dateView = (TextView)v.findViewById(R.id.save_date);
            newHolder.slotView = (TextView)v.findViewById(R.id.save_slot);
            newHolder.infoView = (TextView)v.findViewById(R.id.save_info);
            newHolder.driveIcon = (ImageView)v.findViewById(R.id.save_slot_drive_avail);
            v.setTag(newHolder);
         }

         StateMenu.SlotAdapter.ViewHolder holder = (StateMenu.SlotAdapter.ViewHolder)v.getTag();
         StateMenu.SaveSlot slot = this.slots.get(i);
         String info = "";
         if(slot.valid) {
            // In save mode the entry for firstFreeSlot is drawn as the add icon; once saveToSlot
            // moves firstFreeSlot, the same entry shows its thumbnails.
            if(StateMenu.this.menuType == 1 && slot.slotNumber == StateMenu.this.firstFreeSlot) {
               holder.topImageView.setImageResource(R.drawable.ic_menu_add);
               // Recycled rows must have the bottom image made visible again in the other branch,
               // or it would stay hidden.
               holder.bottomImageView.setVisibility(View.INVISIBLE);
               info = StateMenu.this.getResources().getString(R.string.str_sm_newsave);
            } else {
               holder.topImageView.setImageBitmap(slot.topImage);
               holder.bottomImageView.setImageBitmap(slot.bottomImage);
               holder.bottomImageView.setVisibility(View.VISIBLE);
               if(slot.playTime > 0L) {
                  info = String.format("%s: %02d:%02d:%02d\n", StateMenu.this.getResources().getString(R.string.str_sm_state_played), slot.playTime / 3600L, slot.playTime / 60L % 60L, slot.playTime % 60L);
               }
            }

            if(StateMenu.this.menuType == 2) {
               holder.driveIcon.setVisibility(View.VISIBLE);
               // The bound check keeps slot numbers outside the 10-slot array from indexing it.
               if(slot.slotNumber < 10 && StateMenu.this.slotDriveAvail[slot.slotNumber]) {
                  holder.driveIcon.setImageResource(R.drawable.m_drive_avail_1);
               } else {
                  holder.driveIcon.setImageResource(R.drawable.m_drive_avail_0);
               }

               info = info + String.format("%s: %2.2fMB\n", StateMenu.this.getResources().getString(R.string.str_sm_state_size), (double)slot.size / 1048576.0D);
               if(slot.version != null) {
                  info = info + StateMenu.this.getResources().getString(R.string.str_sm_state_version) + ": " + slot.version;
               }
            } else {
               holder.driveIcon.setVisibility(View.INVISIBLE);
            }
         } else {
            // Invalid entries show the delete icon and a corrupted note in every mode.
            holder.topImageView.setImageResource(R.drawable.ic_delete);
            holder.bottomImageView.setVisibility(View.INVISIBLE);
            info = StateMenu.this.getResources().getString(R.string.str_sm_state_corrupted);
         }

         holder.slotView.setText(slot.slotLabel);
         holder.dateView.setText(slot.dateText);
         holder.infoView.setText(info);
         return v;
      }

      class ViewHolder {
         ImageView topImageView;
         ImageView bottomImageView;
         ImageView driveIcon;
         TextView slotView;
         TextView dateView;
         TextView infoView;
      }
   }

   // Newest first, with the "new save" entry always on top
   private final class SlotComparator implements Comparator<StateMenu.SaveSlot> {
      /**
       * firstFreeSlot is read at compare time, so changing it before a sort changes where the
       * new-save entry lands. Equal timestamps compare as 0 before the free-slot check, and
       * otherwise larger timestamps come first.
       */
      public int compare(StateMenu.SaveSlot first, StateMenu.SaveSlot second) {
         if(first.timestamp == second.timestamp) {
            return 0;
         } else if(first.slotNumber == StateMenu.this.firstFreeSlot) {
            return -1;
         } else if(second.slotNumber == StateMenu.this.firstFreeSlot) {
            return 1;
         } else {
            return first.timestamp < second.timestamp?1:-1;
         }
      }
   }

   /**
    * One list row's data. Slot number 9 is the autosave and 8 the quick-save; path is empty for
    * entries with no local file yet, timestamp is in milliseconds, and valid false marks a file
    * whose header or size check failed.
    */
   private class SaveSlot {
      String path;
      String dateText;
      Bitmap topImage;
      Bitmap bottomImage;
      int slotNumber;
      long timestamp;
      String slotLabel;
      long playTime;
      long size;
      String version;
      boolean valid;
      int attributes;
   }
}
