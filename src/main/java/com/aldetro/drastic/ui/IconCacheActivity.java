/*
 * Scans the ROM folder for DS ROMs whose cached icon file is missing or has the wrong size. If any
 * are found, it shows a busy message and writes their icons on a worker thread, which closes the
 * activity when done. Otherwise the activity closes at once. Both the scan and the writer build
 * each icon path the same way from systemPath and the ROM name.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.data.EmulatorSettings;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nds.swbjldjcz.R;

public class IconCacheActivity extends Activity {
	/**
	 * Only the top level of the folder is scanned. Any exception returns null, which onCreate
	 * treats as nothing to do; an unlistable folder makes files null and ends up here.
	 */
	private List<File> findRomsNeedingIcons(File directory) {
		try {
			File[] files;
			List<File> result = new ArrayList<File>();
			File cacheRoot = null;

			files = directory.listFiles();
			String iconCachePath = EmulatorSettings.systemPath + "/icon_cache";
			cacheRoot = new File(iconCachePath);
			if (!cacheRoot.exists()) {
				cacheRoot.mkdirs();
			}

			for (File file : files) {
				String name = file.getName().toLowerCase(Locale.getDefault());
				// The extension test is case-insensitive, and the native check must also accept
				// the file.
				if ((name.endsWith(".nds") || name.endsWith(".zip") || name.endsWith(".7z") || name.endsWith(".rar"))
						&& DraSticJNI.isNdsFile(file.getAbsolutePath())) {

					// The last extension is replaced by ".ico", so "game.nds" and "game.zip" share
					// "game.ico".
					File iconFile = new File(iconCachePath + "/" + file.getName().substring(0, file.getName().lastIndexOf(".")) + ".ico");
					// 1344 is 16 ints × 4 bytes + 1024 + 256, the exact size the writer produces;
					// any other size is regenerated.
					if (!iconFile.exists() || iconFile.length() != 1344) {
						result.add(file);
					}
				}
			}
			return result;
		} catch (Exception ignored) {
		}
		return null;
	}

	private void generateIcons(final List<File> romsToProcess) {
		Thread iconsGeneratorThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String iconCachePath = EmulatorSettings.systemPath + "/icon_cache";
					// Buffers are reused for every ROM, and their sizes set the 1344-byte file
					// size checked by the scan.
					int[] iconData = new int[16];
					byte[] animData = new byte[1024];
					byte[] icoBytes = new byte[256];
					File iconFile = null;
					for (File rom : romsToProcess) {
						iconFile = new File(iconCachePath + "/" + rom.getName().substring(0, rom.getName().lastIndexOf(".")) + ".ico");
						// When the native call returns false, no file is written, so the ROM is
						// listed again on the next scan.
						if (DraSticJNI.getRomIconData(rom.getAbsolutePath(), iconData, animData, icoBytes)) {
							DataOutputStream icoStream = new DataOutputStream(new FileOutputStream(iconFile));
							try {
								int idx = 0;
								for (idx = 0; idx < iconData.length; idx++) icoStream.writeInt(iconData[idx]);
								icoStream.write(animData);
								icoStream.write(icoBytes);
								icoStream.flush();
							} catch (IOException e) {
								// A cut-short icon is not left to be read as a whole one.
								iconFile.delete();
								throw e;
							} finally {
								icoStream.close();
							}
						}
					}
				} catch (Exception ignored) {
				}
				// Runs after all ROMs are done or after the first exception, from the worker
				// thread.
				IconCacheActivity.this.finish();
			}
		});

		iconsGeneratorThread.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		boolean closeNow = true;

		try {
			if (EmulatorSettings.basePath != null) {
				File romRoot = new File(EmulatorSettings.basePath);
				if (romRoot.exists() && romRoot.isDirectory()) {
					List<File> romsNeedingIcons = findRomsNeedingIcons(romRoot);
					if (romsNeedingIcons != null && romsNeedingIcons.size() > 0) {
						IconCacheActivity.this.setContentView(R.layout.busy_activity);
						((TextView)IconCacheActivity.this.findViewById(R.id.tw_busymsg)).setTypeface(TypefaceHelper.getDefaultTypeface(IconCacheActivity.this.getApplicationContext()));
						((TextView)IconCacheActivity.this.findViewById(R.id.tw_busymsg)).setText(IconCacheActivity.this.getResources().getString(R.string.str_menu_iconcache));
						closeNow = false;
						generateIcons(romsNeedingIcons);
					}
				}
			}
		} catch (Exception ignored) {
			IconCacheActivity.this.finish();
		}

		// Still true when the folder is missing, nothing needs icons, or the scan failed.
		if (closeNow) this.finish();
	}
}
