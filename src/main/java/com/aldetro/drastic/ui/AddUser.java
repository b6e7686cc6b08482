/*
 * Collects a new user name, checks it against the users folder, and creates that user's data
 * folders either inside the users folder or in a folder picked from a directory browser. The OK
 * button validates the name and stores it in userName. A yes/no dialog then either creates the
 * user at once or switches the view animator to the folder picker. While browsing, the shown
 * folder is kept in currentDir, and each tap rebuilds the list through resolveReadableDir and
 * listDirectories. createUser makes the user folder and writes path.cfg for custom locations. It
 * then builds the data folders and copies the cheat file on a background thread before closing the
 * activity.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.aldetro.drastic.data.EmulatorSettings;
import nds.swbjldjcz.R;

public class AddUser extends Activity
{
	private EditText usernameField;
	/**
	 * Set only after the name passes validation. The folder picker's OK button appends it to
	 * DraStic_ to name the custom data folder.
	 */
	private String userName;
	/**
	 * Starts true and turns false only when no storage root is readable. When false, the OK button
	 * skips the custom-folder question and creates the user in the default place.
	 */
	private boolean useDefaultDir;
	/**
	 * Shows its child 1, the folder picker, once the user accepts a custom data folder.
	 */
	private ViewAnimator viewAnimator;
	/**
	 * Returns the first readable path of /, /storage and /storage/emulated/0, tried in that order,
	 * or null if none can be read. The browser treats this path as its top and gives it no parent
	 * entry.
	 */
	private File findStorageRoot() {
		File rootPath = new File("/");
		if(!rootPath.canRead()) {
			rootPath = new File("/storage");
			if(!rootPath.canRead()) {
				rootPath = new File("/storage/emulated/0");
				if(!rootPath.canRead()) {
					rootPath = null;
				}
			}
		}
		return rootPath;
	}
	/**
	 * The folder shown in the browser. The adapter also reads it to label the parent row, and
	 * resolveReadableDir reads it.
	 */
	private File currentDir;
	/**
	 * Returns the target unchanged when it is readable. Otherwise, a step from the storage root
	 * into an unreadable /storage/emulated jumps one level further to /storage/emulated/0, and any
	 * other unreadable folder falls back to the storage root. Example: with root /storage, tapping
	 * emulated, which cannot be listed, lands in /storage/emulated/0.
	 */
	private File resolveReadableDir(File targetDir) {
		if(!targetDir.canRead()) {
			if(targetDir.getAbsolutePath().equals("/storage/emulated") && currentDir.getAbsolutePath().equals(findStorageRoot().getAbsolutePath())) {
				targetDir = new File("/storage/emulated/0");
			} else {
				targetDir = findStorageRoot();
			}
		}
		return targetDir;
	}
	/**
	 * pathDir is where the data folders go: the user folder itself for the default location, or
	 * the picked DraStic_ folder otherwise.
	 */
	private void createUser(final File pathDir, boolean defaultLocation) {
		File userDir = new File(EmulatorSettings.systemPath+"/users/"+userName);
		// User might already exist
		if(userDir.mkdirs()) {
			// Cleared only when path.cfg cannot be written. In that case no data folders are made
			// and the activity stays open.
			boolean success = true;
			// Custom locations keep their path in path.cfg
			if(!defaultLocation) {
				File pathFile = new File(userDir, "path.cfg");
				// The picked folder must be created. On failure the just-made user folder is
				// removed again, so the same name is not later refused as existing, and an error
				// dialog is shown.
				if(!pathDir.mkdirs()) {
					userDir.delete();
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getResources().getString(R.string.str_add_user_dir_error))
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
					return;
				}
				BufferedWriter writer;
				try {
					// path.cfg holds only the absolute path of the data folder, with no trailing
					// newline.
					writer = new BufferedWriter(new FileWriter(pathFile));
					writer.write(pathDir.getAbsolutePath());
					writer.close();
				} catch (IOException e) {
					success = false;
				}
			}
			if(success) {
				// Create user data folders and cheat file
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Runs off the UI thread. finish is called at the end whether or not the
						// folders and the copy succeeded.
						File saveDir = new File(pathDir, "savestates");
						File configDir = new File(pathDir, "config");
						File backupDir = new File(pathDir, "backup");
						File cheatDir = new File(pathDir, "cheats");
						// mkdir, not mkdirs, so pathDir must already exist. The && chain stops at
						// the first folder that fails, and the cheat file is copied only if all
						// four were newly created; for example, nothing is copied when savestates
						// is already present.
						if(saveDir.mkdir() && configDir.mkdir() && backupDir.mkdir() && cheatDir.mkdir()) {
							try {
								// The bundled usrcheat.dat asset goes to the top of the data
								// folder, beside the four subfolders. A failed copy is ignored.
								InputStream input = getAssets().open("usrcheat.dat");
								OutputStream output = new FileOutputStream(pathDir.getAbsolutePath() + "/usrcheat.dat");
								UiUtils.copyStream(input, output);
							} catch (IOException e) {
							}
						}
						finish();
					}
				}).start();
			}
		} else {
			// Reached when the user folder exists or cannot be made, so nothing is written.
			finish();
		}
	}
	// Hide non-directory files in directory listing
	private FileFilter directoryFilter = new FileFilter() {
		public boolean accept(File file) {
            if(file != null) {
                return file.isDirectory();
            }
            return false;
        }
    };
	// Comparator for directory listing sort
	private final class FileNameComparator implements Comparator<File> {
		/**
		 * Sorts by name, ignoring case, with folders before files. Since the listing holds only
		 * folders, the name comparison decides every pair; Beta and alpha sort as alpha, Beta.
		 */
		public int compare(File f1, File f2) {
			if(f1.isDirectory() == f2.isDirectory()) {
				return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
			}
			return f1.isDirectory() ? -1 : 1;
		}
	}
	/**
	 * Returns null for a null folder. Otherwise it returns the subfolders sorted by name, with the
	 * parent at index 0 unless the folder is the storage root. An unreadable folder, whose
	 * listFiles gives null, yields just the parent entry.
	 */
	private List<File> listDirectories(File dir) {
		List<File> list = null;
		if(dir != null) {
			File[] folders = dir.listFiles(directoryFilter);
			list = new ArrayList<File>();
			if(folders != null) {
				for(File f : folders) {
					list.add(f);
				}
			}
			Collections.sort(list, new FileNameComparator());
			// The parent is added after sorting so it stays first. At the storage root it is left
			// out, so browsing cannot go above it.
			if(dir.getParentFile() != null && !(dir.getAbsolutePath().equals(findStorageRoot().getAbsolutePath()))) {
				list.add(0, dir.getParentFile());
			}
		}
		return list;
	}
	// Directory list adapter
    private final class DirectoryAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<File> files;
		private Context context;
		public DirectoryAdapter(Context c, List<File> d) {
			context = c;
			files = d;
			inflater = LayoutInflater.from(c);
		}
		public int getCount() {
			// A null list counts as empty, so a null result from listDirectories shows no rows.
			return files == null ? 0 : files.size();
		}
		public Object getItem(int position) {
			return files.get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Reuses convertView and its ViewHolder tag instead of inflating and looking up again. The
		 * row equal to currentDir's parent is labelled "..", every other row shows its folder
		 * name, and a position past the list end gets an empty label.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.directory_item, null);
				viewHolder = new ViewHolder();
				viewHolder.label = (TextView) convertView.findViewById(R.id.directorytext);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if(files != null && files.size() > position) {
				File dir = files.get(position);
				if(currentDir != null && currentDir.getParentFile() != null && currentDir.getParentFile().equals(dir)) {
					viewHolder.label.setText("..");
				} else {
					viewHolder.label.setText(dir.getName());
				}
			} else {
				viewHolder.label.setText("");
			}
			viewHolder.label.setTextColor(Color.BLACK);
            viewHolder.label.setTypeface(TypefaceHelper.getDefaultTypeface(context));
			return convertView;
		}
		class ViewHolder {
			TextView label;
		}
	}

	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.adduser);

        // The inflated root gets the default typeface applied across its children and is then set
        // again as the content view.
        ViewGroup layout = (ViewGroup)findViewById(R.id.adduser_root);
        final Typeface typeface = TypefaceHelper.getDefaultTypeface(getApplicationContext());
        TypefaceHelper.applyTypeface(typeface, layout);
		setContentView(layout);
		
		viewAnimator = (ViewAnimator)findViewById(R.id.adduser_animator);
		Animation inAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		Animation outAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		viewAnimator.setInAnimation(inAnim);
		viewAnimator.setOutAnimation(outAnim);
		
		final ListView pathList = (ListView)findViewById(R.id.pathpicker);
        usernameField = (EditText)findViewById(R.id.username);
        userName = null;
        useDefaultDir = true;
        // Done or Search on the keyboard only hides it; the name is taken by the OK button.
        usernameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_SEARCH)) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});

        // The browser starts at the storage root. With none readable, it starts at / and custom
        // folders are not offered.
        currentDir = findStorageRoot();
        if(currentDir == null) {
        	currentDir = new File("/");
        	useDefaultDir = false;
        }
        ((TextView)findViewById(R.id.directory)).setText(currentDir.getAbsolutePath());
        // Kept for the listeners, where this refers to the anonymous class.
        final Activity self = this;
        pathList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View itemView, int position,
					long id) {
				// Each tap, the parent row included, moves currentDir, updates the path label and
				// replaces the adapter with a fresh listing.
				File dir = (File)parentView.getItemAtPosition(position);
				if(dir != null) {
					File path = resolveReadableDir(dir);
					currentDir = path;
					((TextView)findViewById(R.id.directory)).setText(currentDir.getAbsolutePath());
					pathList.setAdapter(new DirectoryAdapter(self, listDirectories(currentDir)));
				}
			}
		});
        pathList.setAdapter(new DirectoryAdapter(this, listDirectories(currentDir)));
        ((Button)findViewById(R.id.btn_adduser_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty text does nothing. Otherwise the name must be free under users and contain
				// no slash.
				if(usernameField.getText() != null) {
					String text = usernameField.getText().toString();
					if(text != null && text.length() > 0) {
						File userDir = new File(EmulatorSettings.systemPath+"/users/"+text);
						// An existing user directory blocks the name, and so does a slash, which
						// would put the user's folder outside the users folder.
						final boolean badName = text.contains("/");
						if(userDir.exists() || badName) {
							AlertDialog.Builder builder = new AlertDialog.Builder(self);
							builder.setMessage(getResources().getString(badName ? R.string.str_add_user_bad_name : R.string.str_add_user_exists))
									.setCancelable(false)
									.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
							AlertDialog alert = builder.create();
							alert.show();
						} else {
							// Saved for createUser and for the DraStic_ folder name built by the
							// folder button.
							userName = text;
							// Hide keyboard
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
							// Default location: the data folders go directly into the user folder
							// under users.
							File userCfgDir = userDir;
							if(!useDefaultDir) {
								// finish is called here at once, as well as later from
								// createUser's background thread.
								createUser(userCfgDir, true);
								finish();
							} else {
								// Allow user to override data dir
								AlertDialog.Builder builder = new AlertDialog.Builder(self);
								builder.setMessage(getResources().getString(R.string.str_add_user_custom_dir))
										.setCancelable(false)
										.setPositiveButton(getResources().getString(R.string.str_menu_yes), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												// Switches to the folder picker. The user is created
												// later, by the picker's OK button.
												viewAnimator.setDisplayedChild(1);
												dialog.cancel();
											}
										})
										.setNegativeButton(getResources().getString(R.string.str_menu_no), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												createUser(userCfgDir, true);
												dialog.cancel();
												finish();
											}
								});
								AlertDialog alert = builder.create();
								alert.show();
							}
						}
					}
				}
			}
		});
        ((Button)findViewById(R.id.btn_selectfolder_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The data folder is a new DraStic_ folder inside the browsed folder. For user p1
				// browsing /storage/emulated/0, it is /storage/emulated/0/DraStic_p1.
				File userDir = new File(currentDir.getAbsolutePath()+"/DraStic_"+userName);
				// An existing folder of that name is refused with a dialog, and the picker stays
				// open.
				if(userDir.exists()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(self);
						builder.setMessage(getResources().getString(R.string.str_add_user_dir_exists))
								.setCancelable(false)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
				} else {
					// createUser makes this folder and records its path in path.cfg.
					createUser(userDir, false);
				}
			}
		});
    }
}
