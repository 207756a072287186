/*
 * Lets the user wipe all app data after a confirmation, and shows a thumbnail count first. The
 * delete button is blocked while SyncManager.syncState is 1. Otherwise it sets eraseRequested and
 * opens a confirm dialog, and confirming calls BackupManager.wipeData. On success eraseDone is set
 * and a message is shown whose OK turns off the fingerprint setting, resets the app and finishes.
 * Both flags are saved in onSaveInstanceState and read in onCreate, which reopens the confirm
 * dialog or the success message after a recreation.
 */
package com.lanlaro.lite.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.lanlaro.lite.R;
import com.lanlaro.lite.fingerprint.FingerprintAuth;
import com.lanlaro.lite.sync.SyncManager;
import com.lanlaro.lite.util.AppUtils;
import com.lanlaro.lite.util.BackupManager;

public class activity_erase_all extends BaseActivity
{
		/**
		 * Holds only the last dialog shown; each show overwrites it for onDestroy to dismiss.
		 */
		AlertDialog dialog=null;                                                // Dialog to inform user
		private Button deleteAllButton     =null;
		private TextView photosFoundText   =null;
		private TextView alertImageText    =null;
        BackupManager backupManager             =null;                               // code to interact with database
		/**
		 * Once true and saved, onCreate shows the success message again after a recreation, and
		 * its OK ends the activity.
		 */
		private Boolean eraseDone   =false;                                     // Database successfully erased
        /**
         * True while the confirm dialog is pending; both its buttons and every message clear it.
         */
        private Boolean eraseRequested=false;
                    
	    
		private void showPhotoCount() {
	    	// Texts are set only for a count above zero; otherwise the layout's own text stays.
	    	// With 3 the label reads "<found text>3", with no separator.
	    	long totalImages=AppUtils.countThumbnails();
	    	if (totalImages>0) {
	    		String string_Key="crypt_images_found";
	    		photosFoundText.setText(AppUtils.getStringByName(this, string_Key, "string")+totalImages);
	    		string_Key="att_image_txt";
	    		alertImageText.setText(AppUtils.getStringByName(this, string_Key, "string"));
	    	}
	    }
	    
	    private void confirmErase() {
	    	// -------------------------------------------
	    	// Next step: are you sure ?
	    	// -------------------------------------------
	    	String message=AppUtils.getStringByName(this, "erase_data_text",                 "string");
	    	// The two strings are joined with no separator, so any spacing must come from the
	    	// resources.
	    	message       =              message + 
	    		AppUtils.getStringByName(this, "erase_data_text_confirmation", "string");
	    	showConfirmDialog(this,R.string.atencion_title,R.drawable.infor_alert,message,R.string.ok_button,R.string.cancel_button);
	    }
	    
	    
	    private void eraseDatabase() {
	    	// -------------------------------------------------------------
	    	// User is sure he wants to delete all data so lets formatte db
	    	// -------------------------------------------------------------
	    	if(backupManager.wipeData(this)) {
	    			// Success path; the failure branch below leaves eraseDone false.
	    			onEraseSucceeded();
	    	} else {
	    		//----------------------------------------------------------------------------------
	    		// Inform User about Erros wiping DataBase in a message dialog window on top of app
	    		// Erasing ends witdh failure
	    		//----------------------------------------------------------------------------------
	    		String errorText=AppUtils.getStringByName(this, "delete_database_error", "string");
	    		// eraseDone is still false, so OK on this error only closes the dialog.
	    		showMessageDialog(this,R.string.error_title, R.drawable.infor_alert, errorText,R.string.ok_button);
	    	}
	    }
	    
	    
	    
	    private void onEraseSucceeded() {
	    	// --------------------------------------------------------------
	    	// Shows a dialog window to inform about success of operation
	    	// allow user to return
	    	// --------------------------------------------------------------
	    	eraseDone=true;
	    	// Set on every success, including the repeat from onCreate after a recreation.
	    	AppSettings.outsideScreenOpen=true;
	    	String successText=AppUtils.getStringByName(this, "delete_all_ok", "string");
	    	showMessageDialog(this,R.string.success_title, R.drawable.infor_alert, successText, R.string.ok_button);
	    	
	    }
	    
	    //////////////////////
	    // Callback methods //
	    //////////////////////
	  
	  public Boolean showMessageDialog(Context context, int titleID, int iconID, String msg, int ok_button) {
			//-----------------------------------------------------
			// shows a message in a dialog window
			//-----------------------------------------------------
			Boolean response=false;
			// Cleared for every message, including the sync-wait notice, so any message ends a
			// pending erase request.
			eraseRequested=false;
	        AlertDialog.Builder build = new AlertDialog.Builder(context);
	        build.setTitle(titleID);
	        // Not cancelable, so OK is the only exit and the only place the post-erase reset runs.
	        build.setCancelable(false);
	        build.setIcon(iconID);
	        build.setMessage(msg);
	        build.setPositiveButton(ok_button,new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Decided by eraseDone when OK is tapped: after a successful wipe the activity
					// ends, and in every other case the dialog just closes.
					if(eraseDone) {
				           FingerprintAuth.setFingerprintEnabled(false,activity_erase_all.this);
				           // The fingerprint setting is turned off before the app reset, matching
				           // the order used after a restore.
				           MyApplication.getInstance().resetApp(activity_erase_all.this);
				           // ---------------------------------------------------------
				           // reset Fingerprint status an exit to menu
				           // ---------------------------------------------------------
				           finish();
					}
					dialog.cancel();
				}
			});
	        dialog=build.show();
	        return response;
	    }
	  
	  public Boolean showConfirmDialog(Context context, int titleID, int iconID, String msg, int ok_button, int cancel_button) {
			//-----------------------------------------------------
			// Asks user if wants to continue or not
			//-----------------------------------------------------
			Boolean response=false;
	        AlertDialog.Builder build = new AlertDialog.Builder(context);
	        build.setTitle(titleID);
	        build.setIcon(iconID);
	        build.setCancelable(false);
	        build.setMessage(msg);
	        // Cancel clears the request so a later recreation does not reopen the confirmation.
	        build.setNegativeButton(cancel_button,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					eraseRequested=false;
					dialog.cancel();
				}
			});
	        build.setPositiveButton(ok_button,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cleared before wiping, so eraseRequested and eraseDone are never both true;
					// onCreate then reopens only one dialog.
					eraseRequested=false;
					eraseDatabase();
				}
			});
            // Replaces the stored reference so onDestroy dismisses this confirmation.
            dialog=build.show();
			return response;
		 }
	  
	  	@Override
	   	protected void onCreate(Bundle savedInstanceState) {
	   		super.onCreate(savedInstanceState);
	   		setContentView(R.layout.deleteall);
	   		//---------------------------------------------------------------------
			// restore saved data if any
			//---------------------------------------------------------------------
			if(savedInstanceState!=null) {
			
				// Keys must match those written in onSaveInstanceState; a missing key leaves the
				// field false.
				if (savedInstanceState.containsKey("activity_erase_all:button_erase_all")) {
					eraseRequested=savedInstanceState.getBoolean("activity_erase_all:button_erase_all");
				}
				if (savedInstanceState.containsKey("activity_erase_all:All_Is_OK")) {
					eraseDone=savedInstanceState.getBoolean("activity_erase_all:All_Is_OK");
				}
			}
			//---------------------------------------------------------------------
			// Set UI
			//---------------------------------------------------------------------
			getActionBar().setDisplayHomeAsUpEnabled(true);
			// Obtained before any dialog can call eraseDatabase, which depends on it.
			backupManager=BackupManager.getInstance(this);
			deleteAllButton =(Button)findViewById(R.id.delete_all_button_id);
			photosFoundText =(TextView)findViewById(R.id.photos_found_id);
			alertImageText  =(TextView)findViewById(R.id.alert_image_txt_id);
			//----------------------------------------
			// Erase all data
			//----------------------------------------
			deleteAllButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Any syncState other than 1 lets the erase proceed; with 1 the user only gets
					// the wait message.
					if(SyncManager.syncState != 1) {
						eraseRequested=true;
						confirmErase();
					} else {
						// SYNC_WRITE is running
						String msg=AppUtils.getStringByName(activity_erase_all.this,"cloud_sync_wait","string");
						showMessageDialog(activity_erase_all.this,R.string.atencion_title, R.drawable.infor_alert, msg, R.string.ok_button);
					}
				}
			});
					
			
			//----------------------------------------------------------------------
			// Episode is OPEN and was stopped by rotation
			// User should decide whatsup
			//----------------------------------------------------------------------	 
			if (eraseRequested) {
				// Reopens the confirmation left open before the recreation.
				confirmErase();
			}
			//--------------------------------------------------------------
			// Episode is Closed. User confirmed operation of deleting all
			// Should be informed that operation has succeeded
			//--------------------------------------------------------------
			if(eraseDone) {
				// Shows the success message again, and sets eraseDone and outsideScreenOpen again,
				// so OK can still finish the reset.
				onEraseSucceeded();
			}
			//--------------------------------------------------------------
			// Show number of encrypted images found
			//--------------------------------------------------------------
			showPhotoCount();
	   	} // End of onCreate
	 	
	   	
	   	@Override
	    protected void onDestroy() {
	        super.onDestroy();
	        //---------------------------------------
	        // Dismiss dialogs if any
	        //---------------------------------------
	        if (dialog!=null) {
	        	// Dismissing here keeps the last dialog from outliving the activity.
	        	dialog.dismiss();
	        }
	    }
	   	
		@Override
		public boolean onOptionsItemSelected(MenuItem item){
			boolean response=false;
			// The Up arrow enabled in onCreate just finishes the activity.
			if (item.getItemId() == android.R.id.home) {
				response=true;
				finish();
			} else {
				response=super.onOptionsItemSelected(item);
			}
			return response;
		}

		
		@Override
		  public void onSaveInstanceState(Bundle savedInstanceState) {
		    	super.onSaveInstanceState(savedInstanceState);
		    	// These keys must match the ones read in onCreate, or the pending request and the
		    	// success state are lost on recreation.
		    	savedInstanceState.putBoolean("activity_erase_all:button_erase_all", eraseRequested);
	            savedInstanceState.putBoolean("activity_erase_all:All_Is_OK",eraseDone);
		}
		
} // End of main Class
