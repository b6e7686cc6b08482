/*
 * Runs one Google Drive operation on a save slot, chosen by the DRIVEACTION extra: upload,
 * download, or a count of which slots of a game exist on Drive. onCreate reads the extras. On API
 * 23 and up it first asks for the accounts permission, and it then calls connectAccount. That
 * either reuses the account stored in EmulatorSettings or opens the account chooser, and both
 * routes build the Drive client and call runSelectedAction. Each operation runs on its own thread,
 * looks up a folder titled DraStic in the Drive root, sets a result code on the launching intent
 * and finishes. A recoverable authorization error opens the consent screen once, and its result
 * reruns the same operation through onActivityResult.
 */
package com.aldetro.drastic.ui;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.aldetro.drastic.data.EmulatorSettings;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nds.swbjldjcz.R;
import androidx.core.content.ContextCompat;

// -----------------------------------------------------------------------------
// DriveActivity class
//
// -----------------------------------------------------------------------------
public class DriveActivity extends Activity
{	
	/**
	 * Local path of the slot file, read from SLOTPATH in onCreate; its file name is the title used
	 * on Drive.
	 */
	private String slotPath;
	private String gameName;
	/**
	 * Operation code from DRIVEACTION: 9 uploads, 10 downloads and 11 counts saves; any other
	 * value finishes at once.
	 */
	private int driveAction;
	/**
	 * Counts recoverable authorization errors across reruns; it is zeroed only in onCreate, so the
	 * consent screen opens at most once per activity.
	 */
	private short authRetries;
	private GoogleAccountCredential credential;
	/**
	 * Set in connectAccount or onActivityResult before runSelectedAction runs, which every
	 * operation needs since each one calls through drive.
	 */
	private Drive drive;
	
	// -------------------------------------------------------------------------
	private Drive buildDrive(GoogleAccountCredential credential) {
    	// Builds the client on the given credential with an Android HTTP transport and Gson JSON,
    	// so each request carries that account's OAuth token.
    	Drive.Builder builder = new Drive.Builder(
    			AndroidHttp.newCompatibleTransport(),
    			new GsonFactory(),
    			credential);
    	// A root URL set in EmulatorSettings replaces the library's default service endpoint; left
    	// null, the default is kept.
    	if (EmulatorSettings.driveRootUrl != null) {
    		builder.setRootUrl(EmulatorSettings.driveRootUrl);
    	}
    	return builder.build();
	}

	// -------------------------------------------------------------------------
	private File findFile(String query, String parent) throws IOException {
		// Returns the first non-trashed octet-stream file titled exactly query directly under
		// parent, or null when none matches. A failed query throws, so that the caller fails
		// rather than taking the file for missing.
		File file = null; 
		
		try {
	        // The title is matched on the server through the quoted query, and then checked again
	        // for exact equality on each returned item.
	        FileList results = drive.files().list().setQ(
	        		"mimeType='application/octet-stream' " + 
	        		"and trashed=false " + 
	        		"and title=\"" + query + "\" " + 
	        		"and '" + parent + "' in parents").execute();
	        // A null or empty item list leaves file null.
	        if (results.getItems() != null && results.getItems().size() > 0) {
	            for (File curfile : results.getItems()) {
	            	if (curfile.getTitle().equals(query)) {
	            		file = curfile;
	            		break;
	            	}
	            }
	        }
		}
		catch (RuntimeException e) {
		}
		
		return file;
	}
	
	// -------------------------------------------------------------------------
	private void requestAccountPermission() {
		// If the permission is already held, this goes straight to connectAccount; otherwise
		// connectAccount runs later from onRequestPermissionsResult once the grant comes back.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
			final String[] permissions = new String[1];
			permissions[0] = Manifest.permission.GET_ACCOUNTS;
			
            // When the system says a rationale is due, the dialog posted here explains first, and
            // its OK button makes the same request with code 2.
            if (shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {		            	    
            	runOnUiThread(new PermissionRationaleRunnable(this, this, permissions));
            }
            else {
                final int REQUEST_CODE_GETACCOUNTS = 2;            	                    	            	    
            	// The answer arrives in onRequestPermissionsResult under code 2.
            	requestPermissions(permissions, REQUEST_CODE_GETACCOUNTS);
            }
  		}
		else
			connectAccount();
	}
	
	// -------------------------------------------------------------------------
	private void connectAccount() {
		try {
			final int REQUEST_CODE_CHOOSEACCOUNT = 1;
			
			final ArrayList<String> scopes = new ArrayList<String>();
			// Full Drive scope, so files under the DraStic folder can be listed, created and
			// overwritten.
			scopes.add(DriveScopes.DRIVE);
		
	        credential =
	        	      GoogleAccountCredential.usingOAuth2(this, scopes);
	        
	        // An account saved by an earlier choice skips the chooser and starts the operation
	        // right away.
	        if (EmulatorSettings.googleDriveAccount != null) {
	        	credential.setSelectedAccountName(EmulatorSettings.googleDriveAccount);
	        	
		        drive = buildDrive(credential);
	        	runSelectedAction();
	        }
	        else {
	        	final Intent chooseAccountIntent = credential.newChooseAccountIntent();
	        	
	        	// The chosen account comes back in onActivityResult under code 1, which builds
	        	// drive and starts the operation.
	        	startActivityForResult(chooseAccountIntent, REQUEST_CODE_CHOOSEACCOUNT);        	
			}
		}
		catch (final Exception e) {
			// Any failure while setting up the credential closes the activity with no result set.
			finish();
		}
	}

	// -------------------------------------------------------------------------
	private void downloadSave() {
		new Thread(new Runnable() {					
			public void run() {
				// Starts as the failure code; only a completed download changes it to 4110.
				int result = 4109;
						
				try {
					if (slotPath != null) {
						final java.io.File localFile = new java.io.File(slotPath);	        			
						boolean fetched = false;

				        // The save folder is looked up by title among non-trashed folders directly
				        // in the Drive root; if several match, the first one titled exactly
				        // DraStic is used.
				        FileList results = drive.files().list().setQ(
				        		"mimeType='application/vnd.google-apps.folder' " + 
				        		"and trashed=false " + 
				        		"and title='DraStic' " + 
				        		"and 'root' in parents").execute();
				        List<File> items = results.getItems();
						File driveFile = null; 
				        if (items != null && results.getItems().size() > 0) {
				        	String folderId = null;
				            for (File curfile : results.getItems()) {
				            	if (curfile.getTitle().equals("DraStic")) {
				            		folderId = curfile.getId();
				            		break;
				            	}
				            }
				            // With no folder there is no save to fetch, so fetched stays false and
				            // the failure toast is shown.
				            if (folderId != null) {
				            	final File curfile = findFile(localFile.getName(), folderId);
				            	if (curfile != null) {
				        			// Fetches the full record by id; the list result only supplies
				        			// the id, and the download URL is taken from this record.
				        			driveFile = drive.files().get(curfile.getId()).execute();
					    			// A file with no download URL is skipped, which leaves fetched
					    			// false.
					    			if (driveFile.getDownloadUrl() != null && driveFile.getDownloadUrl().length() > 0) {
					                  HttpRequest request = drive.getRequestFactory().buildGetRequest(new GenericUrl(driveFile.getDownloadUrl()));
					                  HttpResponse response = request.execute();
					                  // Replaces the local slot file with the Drive copy once the
					                  // whole copy is in; a broken download leaves the slot as it was.
					                  final java.io.File part = new java.io.File(slotPath + ".part");
					                  final FileOutputStream out = new FileOutputStream(part);
					                  try {
					                	  response.download(out);
					                  } finally {
					                	  out.close();
					                  }
					                  fetched = part.renameTo(localFile);
					    			}
				            	}				            	
				            }
				        }
				        
				        // Success only when the file itself was fetched, not just its metadata.
				        if (fetched) {				        
				        	showToast(driveFile.getTitle() + " successfully downloaded");
				        	result = 4110;
				        }
				        else
				        	showToast("Download failed");
					}		
										
					// Called from the worker thread, then the activity finishes; the caller gets
					// 4110 after a download and 4109 otherwise.
					setResult(result, getIntent());
					finish();
				}
				catch (final UserRecoverableAuthIOException e) {
					// The first recoverable authorization error opens the consent intent under
					// code 2, and onActivityResult then reruns the action; a second one, on the
					// rerun, gives up with the failure code.
					if (++authRetries <= 1) {
						final int REQUEST_CODE_AUTHORIZATION = 2;
						startActivityForResult(e.getIntent(), REQUEST_CODE_AUTHORIZATION);
					}
					else {
						setResult(result, getIntent());
						finish();
					}
				}
				catch (Exception e) {
					setResult(result, getIntent());
					finish();
				}				        			
			}
		}).start();
	}
	
	// -------------------------------------------------------------------------
	private void runSelectedAction() {
		// Shows the matching busy message, then starts the operation's worker thread; this touches
		// a view, so it must run on the UI thread, as both of its callers do.
		switch (driveAction) {
			case 9:			
				((TextView)findViewById(R.id.tw_busymsg)).setText(getResources().getString(R.string.str_sm_savedrive_msg));
				uploadSave();
				break;
			case 10:
				((TextView)findViewById(R.id.tw_busymsg)).setText(getResources().getString(R.string.str_sm_loaddrive_msg));
				downloadSave();
				break;
			case 11:
				((TextView)findViewById(R.id.tw_busymsg)).setText(getResources().getString(R.string.str_sm_checkdrive_msg));
				countSaves();
				break;
				
			default:
				// An unknown action has nothing to do, so the activity closes without a result.
				finish();
		}		
	}
	
	// -------------------------------------------------------------------------
	private void uploadSave() {
		new Thread(new Runnable() {					
			public void run() {
				// Stays the failure code unless update or insert returns a file record, which sets
				// 4111.
				int result = 4109;
						
				try {
					if (slotPath != null) {	        			
						final java.io.File localFile = new java.io.File(slotPath);	
						final FileContent fileContent = new FileContent("application/octet-stream", localFile);
				        File driveFile = null; 

						boolean folderReady = true;
						String folderId = null;
				        FileList results = drive.files().list().setQ(
				        		"mimeType='application/vnd.google-apps.folder' " + 
				        		"and trashed=false " + 
				        		"and title='DraStic' " + 
				        		"and 'root' in parents").execute();
				        // With no DraStic folder in the root, one is created; a null reply from
				        // insert marks the folder as not ready, and then no upload is tried.
				        if (results.getItems() == null || results.getItems().size() == 0) {
				        	final File file = new File();
				        	file.setTitle("DraStic");
				        	file.setMimeType("application/vnd.google-apps.folder");
				        	
				        	final File curfile = drive.files().insert(file).execute();
				        	if (curfile != null)
				        		folderId = curfile.getId();
				        	else
				        		folderReady = false;				        			        			        				        	
				        }
				        else {		        	
				            for (File curfile : results.getItems()) {
				            	if (curfile.getTitle().equals("DraStic")) {
				            		folderId = curfile.getId();
				            		break;
				            	}
				            }
				        }
				        
				        if (folderReady && folderId != null) {
				        	// An existing file with the same title is overwritten in place,
				        	// keeping its id and parents; otherwise a new file is created inside
				        	// the folder.
				        	final File curfile = findFile(localFile.getName(), folderId);		                
			                if (curfile != null)				        		
			        			driveFile = drive.files().update(curfile.getId(), curfile, fileContent).execute();
			                else {
			                	final File file = new File();
			                	file.setMimeType("application/octet-stream");
			                	file.setTitle(localFile.getName());
			                	// Without this parent the new file would land in the Drive root
			                	// instead of the DraStic folder, where the other operations look.
			                	file.setParents(Arrays.asList(new ParentReference().setId(folderId)));
			                	
			                	driveFile = drive.files().insert(file, fileContent).execute();
			                }
				        
					        if (driveFile != null) {				        				        	
					        	showToast(driveFile.getTitle() + " successfully uploaded");
					        	result = 4111;
					        }
					        else
					        	showToast("Upload failed");
				        }
					}		
										
					// Reports 4111 after an upload and 4109 otherwise, then closes.
					setResult(result, getIntent());
					finish();
				}
				catch (final UserRecoverableAuthIOException e) {
					if (++authRetries <= 1) {
						final int REQUEST_CODE_AUTHORIZATION = 2;
						startActivityForResult(e.getIntent(), REQUEST_CODE_AUTHORIZATION);
					}
					else {
						setResult(result, getIntent());
						finish();
					}
				}
				catch (Exception e) {
					setResult(result, getIntent());
					finish();
				}				        			
			}
		}).start();
	}
	
	// -------------------------------------------------------------------------
	private void countSaves() {
		new Thread(new Runnable() {					
			public void run() {
				// One flag per slot, 0 through 9.
				final boolean available[] = new boolean[10];
				for (int i = 0; i < available.length; ++i)
					available[i] = false;
				// The all-false array is put on the intent first, so the intent already holds it
				// when gameName is null or a later step throws.
				getIntent().putExtra("AVAILSLOTS", available);
				
			    try {
					if (gameName != null) {	        			
					    FileList results = drive.files().list().setQ(
				        		"mimeType='application/vnd.google-apps.folder' " + 
				        		"and trashed=false " + 
				        		"and title='DraStic' " + 
				        		"and 'root' in parents").execute();
					    String folderId = null;
					    int saveCount = 0;
					    
					    if (results.getItems() != null && results.getItems().size() > 0) {
				            for (File curfile : results.getItems()) {
				            	if (curfile.getTitle().equals("DraStic")) {
				            		folderId = curfile.getId();
				            		break;
				            	}
				            }
				            
					        if (folderId != null) {
					        	// Drops the extension after the last dot, e.g. "game.nds" gives
					        	// "game"; a name with no dot makes substring throw, which ends in
					        	// the generic catch.
					        	final String gametitle = gameName.substring(0, gameName.lastIndexOf("."));
					        	// Titles of a single character are not searched.
					        	if (gametitle != null && gametitle.length() > 1) {
							        // The contains clause only narrows the server list; the prefix
							        // and suffix check below decides what counts.
							        results = drive.files().list().setQ(
							        		"mimeType='application/octet-stream' " + 
							        		"and trashed=false " + 
							        		"and title contains \"" + gametitle + "\" " + 
							        		"and '" + folderId + "' in parents").execute();
							        if (results.getItems() != null && results.getItems().size() > 0) {
							            for (File curfile : results.getItems()) {
							            	// Only this game's own slots, <name>_<slot>.dss, count; another
							            	// game whose title merely contains the name does not.
							            	final String title = curfile.getTitle();
							            	if (title.startsWith(gametitle + "_") && title.endsWith(".dss")) {
							            		// Takes the text between the name's underscore and
							            		// ".dss", e.g. "game_3.dss" gives slot 3.
							            		final String slotstr = title.substring(gametitle.length() + 1, title.length() - 4);
							            		
							            		try {							            			
								            		final int slotnum = Integer.parseInt(slotstr);
								            		// A slot past 9, e.g. "game_12.dss", throws
								            		// IndexOutOfBoundsException and is skipped without
								            		// being counted; a middle part that is not a number
								            		// throws NumberFormatException and is skipped too.
								            		available[slotnum] = true;
								            		++saveCount;
							            		}
							            		catch (NumberFormatException nfe) {
							            		}
							            		catch (IndexOutOfBoundsException ioobe) {}
							            	}
							            }
							        }
					        	}
					        }
					    }
					    
					    // Puts the filled array back on the intent that is returned as the result.
					    getIntent().putExtra("AVAILSLOTS", available);
					    showToast(saveCount + " save" + (saveCount == 1 ? "" : "s") + " found");
					}
					
					// 4108 is set whether or not any save was found; the slots themselves travel
					// in AVAILSLOTS.
					setResult(4108, getIntent());
					finish();
			    }
			    catch (final UserRecoverableAuthIOException e) {
			    	if (++authRetries <= 1) {
						final int REQUEST_CODE_AUTHORIZATION = 2;
						startActivityForResult(e.getIntent(), REQUEST_CODE_AUTHORIZATION);
			    	}
			    	else {
			    		// A second authorization error reports 4109 instead of 4108.
			    		setResult(4109, getIntent());
			    		finish();
			    	}
			    }
			    catch (Exception e) {
					finish();
			    }
			}
		}).start();
	}

	// -------------------------------------------------------------------------
	public void showToast(final String msg) {
		// Worker threads post the message here so the toast is shown on the UI thread; the
		// application context keeps the toast apart from the activity, which the worker finishes
		// right after.
		runOnUiThread(new Runnable() {
            public void run() {
            	Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();        		
            }
        });
	}
	
	// -------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// Code 1 is the account chooser and code 2 the authorization screen; permission answers
		// arrive in onRequestPermissionsResult instead.
		switch (requestCode) {
			case 1:
        		if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
        			final String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        	    	if (account != null) {
        	    		credential.setSelectedAccountName(account);
        	    		
        				drive = buildDrive(credential);
        				
        				// Stored so that the next connectAccount reuses this account without the
        				// chooser.
        				EmulatorSettings.googleDriveAccount = account;
        				
        				runSelectedAction();
        	    	}
        		}			
				break;
				
			case 2:
				// A granted authorization reruns the same action; authRetries has already been
				// counted, so a further authorization error ends it.
				if (resultCode == Activity.RESULT_OK)
					runSelectedAction();
				else {
					// A declined authorization sends the user back to the chooser to pick an
					// account.
					final int REQUEST_CODE_CHOOSEACCOUNT = 1;					
					final Intent chooseAccountIntent = credential.newChooseAccountIntent();
					
					startActivityForResult(chooseAccountIntent, REQUEST_CODE_CHOOSEACCOUNT);
				}
				break;
		}		
	}
	
	// -------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		

		final int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setFlags(flags, flags);
				
		// getExtras must be non-null; the launching intent has to carry SLOTPATH and DRIVEACTION.
		slotPath = getIntent().getExtras().getString("SLOTPATH");
		driveAction = getIntent().getExtras().getInt("DRIVEACTION");
		gameName = null;
		// GAMENAME is read only for the count action, the only one that uses it.
		if (driveAction == 11)
			gameName = getIntent().getExtras().getString("GAMENAME");
		
		// The busy layout holds the tw_busymsg text view that runSelectedAction fills in later.
		setContentView(R.layout.busy_activity);
		
		((TextView)findViewById(R.id.tw_busymsg)).setTypeface(TypefaceHelper.getDefaultTypeface(getApplicationContext()));
		authRetries = 0;
		
        // Runtime permission requests apply from API 23; below that the request is skipped and the
        // account is connected at once.
        if (Build.VERSION.SDK_INT >= 23)
            requestAccountPermission();
        else
        	connectAccount();
	}
		
	// -------------------------------------------------------------------------
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2:               
				// Only a single granted result goes on; a denial shows a notice that cannot be
				// cancelled, and its OK button closes the activity.
				if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					connectAccount();
	        	else {
	        		final DriveActivity activity = this;
	        		runOnUiThread(new Runnable() {	        		    
	        		    public void run() {		        		         			        		
		                	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		            		builder.setMessage(getResources().getString(R.string.str_perm_acct_warn))
		            			.setCancelable(false)		            		    
		            			.setPositiveButton("OK", 
		            					new DialogInterface.OnClickListener() {
		            				public void onClick(DialogInterface dialog, int id) {	            					
		                            	finish();
		            				    dialog.cancel();
		            			    }
		            			});

		            		AlertDialog alert = builder.create();
		            		alert.show();		        		    
	        		    }  
	        		});
	        	}
	        	
	            break; 
		}		
	}
}
