/*
 * Lets the user back up the app database to external storage, pick a saved backup to restore, or
 * export the database to another installed package. The button handlers set up in onCreate call
 * BackupManager and report each outcome through showMessageDialog. When a restore has succeeded,
 * the OK button of that dialog clears the fingerprint setting, resets the app and finishes. The
 * flags restoreRequested and restoreOk are saved in onSaveInstanceState and read back in onCreate.
 * A restart while the user is choosing therefore reopens the chooser, and a restart after a
 * successful restore goes straight to the reset.
 */
package com.lanlaro.lite.main;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.lanlaro.lite.R;
import com.lanlaro.lite.fingerprint.FingerprintAuth;
import com.lanlaro.lite.util.AppUtils;
import com.lanlaro.lite.util.BackupManager;

public class activity_bck_restore extends BaseActivity
{
  
		/**
		 * Holds only the most recently shown dialog; each show overwrites it, so onDestroy can
		 * dismiss that one alone.
		 */
		AlertDialog dialog=null;                                                                               // Dialog to inform user about backups
	
		private Button backupButton=null;                                                                      // Button Bck Database
		private Button restoreButton=null;                                                                     // Button Restore from Backup
		private Button exportProButton=null;
	
		/**
		 * Filled by chooseBackupToRestore and indexed by the chooser's which, so the array must
		 * stay unchanged while the chooser is open.
		 */
		String[] backupFiles=null;                                                                             // files to restore to be shown to user
	    BackupManager backupManager=null;                                                                           // code to interact with database
		/**
		 * True once a restore has succeeded; after a recreation it makes onCreate call
		 * resetSessionAndFinish, and while true any message dialog's OK does the same.
		 */
		private Boolean restoreOk=false;                                                                       // To have a flag of prebious restore status
		/**
		 * True while the chooser should be open; every way out of chooseBackupToRestore (pick,
		 * cancel, no files, no storage) clears it, so a recreation only reopens a choice still
		 * pending.
		 */
		private Boolean restoreRequested=false;
		/**
		 * Set from the storage permission result, either at once in onCreate or later in
		 * onRequestPermissionsResult.
		 */
		private Boolean permissionGranted=false;
	    
	    
	    /////////////////////
	    // Private methods //
		///////////////////// 
		
		private void chooseBackupToRestore() {
     	   //------------------------------------------------------------
     	   // Display report about backups
     	   //------------------------------------------------------------
			if (AppUtils.isStorageMounted()) {
				// The length is read straight away, so getBackupFiles must return an array, not
				// null; an empty array takes the no-files branch.
				backupFiles=backupManager.getBackupFiles();
				if(backupFiles.length>0) {
					AlertDialog.Builder bck_dialog=new AlertDialog.Builder(this);
					bck_dialog.setTitle(R.string.find_bck_file);
					bck_dialog.setIcon(R.drawable.carpeta);
					// The tapped row index maps straight into backupFiles; tapping the second row
					// restores backupFiles[1].
					bck_dialog.setItems(backupFiles, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//--------------------------------------------------------------------------------
							// User choosed a backup to restore
							// Lauch restore callback with the choosed db
							//--------------------------------------------------------------------------------
							restoreRequested=false;
							// restoreRequested is cleared before the restore so a recreation from
							// here on does not reopen the chooser; the result goes into the field
							// so the message dialog's OK handler can read it.
							restoreOk=backupManager.restoreBackup(backupFiles[which],activity_bck_restore.this);
							if(restoreOk) {
								String successMsg=AppUtils.getStringByName(activity_bck_restore.this, "restore_db_ok_msg", "string");
								// Because restoreOk is now true, pressing OK on this message runs
								// resetSessionAndFinish.
								showMessageDialog(activity_bck_restore.this,R.string.success_title, R.drawable.infor_alert, successMsg, R.string.ok_button);
							} else {
								String errorMsg=AppUtils.getStringByName(activity_bck_restore.this, "restore_db_error_msg", "string");
								// restoreOk is false here, so OK only closes the message and the
								// user stays on this screen.
								showMessageDialog(activity_bck_restore.this,R.string.error_title, R.drawable.infor_alert, errorMsg, R.string.ok_button);
							}
						}
					});
					bck_dialog.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// cancel() also fires the OnCancelListener set below, which clears
							// restoreRequested.
							dialog.cancel();
						}
					});
					// Cancel and back close the chooser for good; a rotation only dismisses it.
					bck_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							restoreRequested=false;
						}
					});
					// Kept in the field so onDestroy can dismiss the chooser when the activity
					// goes away.
					dialog = bck_dialog.create();
					dialog.show();
				} else {
					String error_msg=AppUtils.getStringByName(this, "no_files_found_text", "string");
					// Cleared so a recreation does not run the check again and repeat this error.
					restoreRequested=false;
					showMessageDialog(this,R.string.error_title, R.drawable.alert, error_msg, R.string.ok_button);
				}
			} else {
				String error_msg=AppUtils.getStringByName(this, "no_ext_storeage_found_error", "string");
				restoreRequested=false;
				showMessageDialog(this,R.string.error_title, R.drawable.alert, error_msg, R.string.ok_button);
			}
	     }

		
		/**
		 * The fingerprint setting is turned off before the app reset, and finish comes last; this
		 * is reached both from a message dialog's OK and from onCreate when a saved restoreOk is
		 * true.
		 */
		private void resetSessionAndFinish() {
	        // ------------------------------------------
			// Clean Fingerprint setup because database.dat has beeen restored
	        // ------------------------------------------
	        FingerprintAuth.setFingerprintEnabled(false,this);
	        MyApplication.getInstance().resetApp(this);
			finish();
		}
		
	    //////////////////////
	    // Callback methods //
	    //////////////////////
	  
	    public Boolean showMessageDialog(Context context, int titleID, int iconID, String msg, int ok_button) {
			//-----------------------------------------------------
			// shows a message in a dialog window
			//-----------------------------------------------------
			Boolean response=false;
	        // Shared by every outcome message; whether OK ends the activity depends only on
	        // restoreOk when it is tapped, so after a backup, with restoreOk false, OK just closes
	        // the dialog.
	        AlertDialog.Builder build = new AlertDialog.Builder(context);
	        build.setTitle(titleID);
	        build.setIcon(iconID);
	        build.setMessage(msg);
	        build.setPositiveButton(ok_button,new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (restoreOk) {
						//---------------------------------------------------------
						// Episode is Closed
						//---------------------------------------------------------
						resetSessionAndFinish();
					}
					dialog.cancel();
				}
			});
	        // show() returns the created dialog, which replaces the earlier reference held for
	        // onDestroy.
	        dialog=build.show();
			return response;
		 }
	   
	  	@Override
	   	protected void onCreate(Bundle savedInstanceState) {
	   		super.onCreate(savedInstanceState);
	   		setContentView(R.layout.bckrestore); 
			//---------------------------------------------------------------------
			// restore saved data if any
			//---------------------------------------------------------------------
			if(savedInstanceState!=null) {
				// Keys must match those written in onSaveInstanceState; when a key is absent the
				// field keeps its default of false.
				if (savedInstanceState.containsKey("activity_bck_restore:pulsado_boton_restore")) {
					restoreRequested=savedInstanceState.getBoolean("activity_bck_restore:pulsado_boton_restore");
				}
				if (savedInstanceState.containsKey("activity_bck_restore:All_RESTORE_OK")) {
					restoreOk=savedInstanceState.getBoolean("activity_bck_restore:All_RESTORE_OK");
				}
			}
			//------------------------------------------------------------------
			// Ask for permissons. See onRequestPermissionsResult()
			//------------------------------------------------------------------
	  		if(ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
				// Request code 1 is the case handled in onRequestPermissionsResult; onCreate
				// continues without waiting, so the buttons are wired before the user answers.
				ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
			} else {
				// permission already granted
				permissionGranted=true;
			}
			//----------------------------------------------------------
			// Get database
			//----------------------------------------------------------
			backupManager=BackupManager.getInstance(this);
			//---------------------------------------------------------------------
			// Set UI
			//---------------------------------------------------------------------
			backupButton =(Button)findViewById(R.id.bck_button_id);
			restoreButton=(Button)findViewById(R.id.restore_button_id);
			exportProButton =(Button)findViewById(R.id.exp_pro_button_id);
			// The Up arrow this enables is handled in onOptionsItemSelected, which simply
			// finishes.
			getActionBar().setDisplayHomeAsUpEnabled(true);
			//---------------------------------------------------------------------
			// Export button only visible on Lite
			//---------------------------------------------------------------------
			if (!(MyApplication.getInstance().isLiteVersion(this) && AppUtils.isPackageInstalled("com.lanlaro",this))) {
				// The button stays visible only if this is the lite build and the other package is
				// installed; its listener is still attached below but cannot be reached while
				// hidden.
				exportProButton.setVisibility(View.GONE);
			}
			//---------------------------------------------------------------------
			// Callback: Export database to Pro version
			//---------------------------------------------------------------------
			exportProButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Uses AppUtils.backupDatabase rather than BackupManager; if it returns false
					// nothing is shown.
					if(AppUtils.backupDatabase(activity_bck_restore.this)) {
						AlertDialog.Builder alert=new AlertDialog.Builder(activity_bck_restore.this);
						alert.setTitle(R.string.export_db_to_pro_txt);
						alert.setIcon(R.drawable.ic_launcher);
						// Not cancelable, so OK is the only way out and the launch below is always
						// attempted.
						alert.setCancelable(false);
						alert.setMessage(R.string.export_db_to_success);
						alert.setPositiveButton(R.string.ok_button,new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// getLaunchIntentForPackage yields null when the package has no
								// launchable activity; then the dialog just closes.
								Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.lanlaro");
								if(launchIntent != null) {
        						   // NEW_TASK starts the other app in its own task.
        						   launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        						   startActivity(launchIntent);
								}
								dialog.cancel();
							}
						});
						// Replaces the dialog reference so onDestroy dismisses this alert.
						dialog=alert.show();
					}
				}
			});
			//---------------------------------------------------------------------
			// Callback: Backup database
			//---------------------------------------------------------------------
	   		backupButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String msg="";
					//----------------------------------------------------------------------
					// Check if external storage (SD) is mounted
					//----------------------------------------------------------------------
					if (AppUtils.isStorageMounted()) {
						//----------------------------------------------------------
						// Creates backup file
						//----------------------------------------------------------
						if(backupManager.createBackup()) {
							//-----------------------------------------------------
							// User info about backup OK in a message dialog window
							//-----------------------------------------------------
							String string_Key="backup_database_ok";
							// The localized text is looked up by key name at run time, not through
							// an R.string id.
							msg=AppUtils.getStringByName(activity_bck_restore.this, string_Key, "string");
							// The backup path is appended after one space, giving for example "<ok
							// text> /path/to/backup".
							msg=msg + " " + backupManager.getBackupPath();
							showMessageDialog(activity_bck_restore.this,R.string.success_title, R.drawable.infor_alert,msg,R.string.ok_button);
					 	} else {
					 		//---------------------------------------------------------------------------
					 		// User info about Error creatig backup in a message dialog window
					 		//---------------------------------------------------------------------------
					 		String string_Key="backup_database_error";
					 		msg=AppUtils.getStringByName(activity_bck_restore.this, string_Key, "string");
					 		// Same dialog as the success case but with the error title and icon;
					 		// restoreOk is unchanged, so OK only closes it.
					 		showMessageDialog(activity_bck_restore.this,R.string.error_title, R.drawable.ic_error, msg, R.string.ok_button);
					 	}
					} else {
						//------------------------------------------------
						// External storage not available
						//------------------------------------------------
						String string_Key="no_ext_storeage_found_error";
						msg=AppUtils.getStringByName(activity_bck_restore.this, string_Key, "string");
						showMessageDialog(activity_bck_restore.this,R.string.error_title, R.drawable.alert, msg, R.string.ok_button);
					}
				}
			});
	   		//-------------------------------------------------
	   		// User gets a list of backups to choose one
	   		//-------------------------------------------------
		   	restoreButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Set before the chooser opens so that a recreation while it is showing brings
					// it back through onCreate.
					restoreRequested=true;
					chooseBackupToRestore();
				}
			});
			//-----------------------------------------------
			// Episode is OPEN and was stopped by rotation
			// User should decide whatsup
			//-----------------------------------------------	 
			if (restoreRequested) {
				// Runs after all listeners are set, and repeats the storage check and file listing
				// rather than reusing the old array.
				chooseBackupToRestore();
			}
			//----------------------------------------------
			// Episode is Closed. 
			//----------------------------------------------
			if(restoreOk) {
				//----------------------------------------
				// reset Fingerprint and close Activity
				//----------------------------------------
				resetSessionAndFinish();
			}
	   	} // End of onCreate
	 	
	   	
	   	
	   	@Override
	    protected void onDestroy() {
	        // Dismissing here stops the last dialog's window from outliving the activity.
	        super.onDestroy();
	        //---------------------------------------
	        // Dismiss dialogs if any
	        //---------------------------------------
	        if (dialog!=null) {
	        	dialog.dismiss();
	        }
	    }
	 
	   	
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item){
			boolean response=false;
			// android.R.id.home is the action bar Up arrow enabled in onCreate.
			if (item.getItemId() == android.R.id.home) {
				response=true;
				finish();
			} else {
				response=super.onOptionsItemSelected(item);
			}
			return response;
		}

		
		@Override
		public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
			switch (requestCode)
			{
			   	// Matches the request code used in onCreate; any other code falls through with no
			   	// action.
			   	case 1:
			   	{
			   		// If request is cancelled, the result arrays are empty.
			   		if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
			   			//--------------------------------------------------------------------------
			   			// permission was granted
			   			//--------------------------------------------------------------------------
				    	permissionGranted=true;
				    	
			   		} else {
			   			//--------------------------------------------------------------------------
			   			// Permission denied, disable the functionality that depends on this permission.
			   			//--------------------------------------------------------------------------
			   			permissionGranted=false;
			   			// Only backup and export are disabled; the restore button stays enabled.
			   			// Both fields were set in onCreate before this callback can arrive.
			   			backupButton.setEnabled(false);
			   			exportProButton.setEnabled(false);
			   		}
			   		return;
			   	}
			}
		}

		
		@Override
		  public void onSaveInstanceState(Bundle savedInstanceState) {
		    	super.onSaveInstanceState(savedInstanceState);
		    	// These keys must match the ones read in onCreate, or the episode state is lost
		    	// across recreation.
		    	savedInstanceState.putBoolean("activity_bck_restore:pulsado_boton_restore",restoreRequested);
	            savedInstanceState.putBoolean("activity_bck_restore:All_RESTORE_OK",restoreOk);
		}
		
} // End of main Class
