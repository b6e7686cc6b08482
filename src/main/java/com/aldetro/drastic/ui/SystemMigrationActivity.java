/*
 * Copies the emulator's system folder from EmulatorSettings.systemPath to a DraStic folder on
 * external storage, showing each file name and a percentage. On a first creation with mounted
 * storage, a dialog asks whether to delete the old folder afterwards. Otherwise the activity shows
 * an error toast and closes. Either answer starts one background thread that sizes the source
 * tree, copies it and, if asked, deletes it. After a successful copy, the thread points systemPath
 * at the copy and saves settings; it then finishes in every case. totalBytes and copiedBytes are
 * shared across the size, copy and delete steps, and view updates are posted through handler.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import nds.swbjldjcz.R;
import com.aldetro.drastic.data.EmulatorSettings;

public class SystemMigrationActivity extends Activity {
	private TextView statusView;
	private ProgressBar progressBar;
	private Handler handler;
	private long totalBytes;
	private long copiedBytes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.migrationactivity);

		((TextView)findViewById(R.id.tw_migratemsg)).setTypeface(TypefaceHelper.getDefaultTypeface(getApplicationContext()));
		((TextView)findViewById(R.id.tw_migratemsg)).setText(getResources().getString(R.string.str_sys_copyingsysfolder));

		this.statusView = ((TextView)findViewById(R.id.tw_migratestatus));
		this.statusView.setTypeface(TypefaceHelper.getDefaultTypeface(getApplicationContext()));
		this.progressBar = ((ProgressBar)findViewById(R.id.progressBar));
		this.progressBar.setProgress(0);
		this.handler = new Handler();

		// Only a first creation prompts. A recreated activity shows the screen but starts no
		// migration.
		if (savedInstanceState == null) {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				this.showMigrationPrompt();
			} else {
				this.showToast(getResources().getString(R.string.str_sys_copyerror));
				finish();
			}
		}
	}

	/**
	 * Wraps the toast in runOnUiThread because the migration thread calls this method.
	 */
	public void showToast(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void showMigrationPrompt() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String sysPath = EmulatorSettings.systemPath;
		final String destPath = Environment.getExternalStorageDirectory()+"/DraStic";

		// The dialog cannot be dismissed without a choice. Yes copies and then deletes the source;
		// No only copies.
		builder.setMessage(getResources().getString(R.string.str_menu_delsysfolder)).setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					startMigration(sysPath, destPath, true);
					dialog.cancel();
				}
			}).setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					startMigration(sysPath, destPath, false);
					dialog.cancel();
				}
			});

		final AlertDialog alert = builder.create();
		alert.show();
	}

	private void startMigration(final String sourcePath, final String destPath, final boolean deleteSource) {
		final String successMsg = getResources().getString(R.string.str_cpy_success);
		final String errorMsg = getResources().getString(R.string.str_cpy_fail);
		Thread migrationThread = new Thread(new Runnable() {
				public void run() {
					File sourceFolder = new File(sourcePath);
					File destFolder = new File(destPath);
					// totalBytes is the divisor for every progress percentage, so it must be set
					// before copying starts, and at least 1 for a folder of empty files.
					totalBytes = Math.max(1L, folderSize(sourceFolder));
					copiedBytes = 0;
					// On a failed copy, systemPath stays unchanged and the activity still
					// finishes.
					if (copyFolder(sourceFolder, destFolder)) {
						showToast(successMsg);
						if (deleteSource) {
							// Deletion progress restarts at 0 and is measured against the same
							// totalBytes used for copying.
							handler.post(new Runnable() {
									public void run() {
										((TextView)findViewById(R.id.tw_migratemsg)).setText(getResources().getString(R.string.str_sys_deletesysfolder));
										progressBar.setProgress(0);
									}
								});

							copiedBytes = 0;
							deleteFolder(sourceFolder);
						}
						// The new path is saved after any successful copy, however deletion went.
						EmulatorSettings.systemPath = destFolder.getAbsolutePath();
						EmulatorSettings.saveSettings(getApplicationContext());
					} else {
						showToast(errorMsg);
					}
					finish();
				}
			});
		migrationThread.start();
	}

	/**
	 * Depth-first deletion: each directory's contents are removed before the directory itself, so
	 * it is empty when deleted. Failures are collected into the result but do not stop the walk.
	 */
	private boolean deleteFolder(File folder) {
		boolean allDeleted = true;
		for (File file : folder.listFiles()) {
			if (file.isDirectory()) {
				allDeleted &= deleteFolder(file);
			} else {
				final String fileName = file.getName();
				// The percentage is taken before this file is counted. For example, 50 of 200
				// bytes done gives 25.
				final int progress = (int)(copiedBytes*100L/totalBytes);
				handler.post(new Runnable() {
						public void run() {
							statusView.setText(fileName);
							progressBar.setProgress(progress);
						}
					});

				copiedBytes += file.length();
			}
			allDeleted &= file.delete();
		}
		return allDeleted;
	}

	/**
	 * allDeleted holds whether every copy so far succeeded. Destination folders are created only
	 * when a file is copied into them, so source directories with no files anywhere below them are
	 * not recreated.
	 */
	private final boolean copyFolder(File sourceFolder, File destFolder) {
		boolean allDeleted = true;
		File[] files = sourceFolder.listFiles();
		// A missing or unreadable folder fails the copy.
		if (files == null) return false;
		for (File file : files) {
			if (file.isDirectory()) {
				allDeleted &= copyFolder(file, new File(destFolder.getAbsolutePath()+"/"+file.getName()));
			} else {
				if (!destFolder.exists()) {
					destFolder.mkdirs();
				}

				final String fileName = file.getName();
				// The percentage is computed before this file is counted. An empty tree, where
				// totalBytes is clamped to 1, always shows 0.
				final int progress = (int)(copiedBytes*100L/totalBytes);
				handler.post(new Runnable() {
						public void run() {
							statusView.setText(fileName);
							progressBar.setProgress(progress);
						}
					});

				allDeleted &= UiUtils.copyFile(file, new File(destFolder.getAbsolutePath()+"/"+file.getName()));
				copiedBytes += file.length();
			}
			// The walk stops at the first failure, and files already copied stay in the
			// destination.
			if (!allDeleted) break;
		}
		return allDeleted;
	}

	/**
	 * Sums file lengths recursively. A directory that cannot be listed counts as 0 bytes.
	 */
	private final long folderSize(File directory) {
		long length = 0;
		File[] files = directory.listFiles();
		if (files == null) return 0;
		for (File file : files) {
			if (file.isDirectory()) {
				length += folderSize(file);
			} else {
				length += file.length();
			}
		}
		return length;
	}
}
