/*
 * Shows a grid of images from one folder under an Images directory on external storage, with a
 * slide-out drawer listing the folders and an action mode for selecting images to delete, move or
 * export. reloadFolders rebuilds the static folder lists with the main folder at index 0, and
 * loadImagePaths fills imagePaths for the folder at selectedFolder; the grid adapter and the
 * viewer read imagePaths by position. The selection lives in checkedItems, keyed by grid position,
 * and getSelectedPaths reads it for the move and delete tasks and for the export request. Long
 * work runs in AsyncTasks or EncDecFileService behind a non-cancelable progress dialog.
 * syncReceiver, registered only between onResume and onPause, reports export progress and closes
 * that dialog.
 */
package com.lanlaro.lite.images;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.lanlaro.lite.R;
import com.lanlaro.lite.main.AppSettings;
import com.lanlaro.lite.main.MyApplication;
import com.lanlaro.lite.sync.CloudManager;
import com.lanlaro.lite.sync.PrefsHelper;
import com.lanlaro.lite.sync.SyncManager;
import com.lanlaro.lite.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.CompositeFileComparator;
import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class ImageGridActivity extends BaseImageActivity {
	/**
	 * Folder directories in drawer order, rebuilt by reloadFolders; index 0 is always the main
	 * folder, so a drawer position, selectedFolder and an index here all name the same folder.
	 */
	private static ArrayList<File> folderDirs;
	/**
	 * Display names parallel to folderDirs; index 0 holds the home string resource rather than the
	 * directory name.
	 */
	private static ArrayList<String> folderNames;
	/**
	 * Request code for the import selector, matched in onActivityResult.
	 */
	private static int requestImport = 120;
	DisplayImageOptions displayOptions;
	/**
	 * Paths of the current folder's .thu.hc files, newest first; a grid position is an index here,
	 * and checkedItems uses the same indexes.
	 */
	String[] imagePaths; 
	/**
	 * Selection flags by grid position, created by the ImageGridAdapter constructor and cleared
	 * only when an action mode starts, so a selection stays set after its action mode ends until
	 * the next one begins.
	 */
	SparseBooleanArray checkedItems;
	private MenuDrawer menuDrawer; 
	private MenuAdapter folderAdapter; 
	private ListView folderList; 
	private ProgressDialog progressDialog;
	ActionMode actionMode = null;
	/**
	 * When false, ending the action mode skips the grid redraw; delete and move set it false, and
	 * the dialog or task that follows sets it back.
	 */
	Boolean refreshPending = true;
	/**
	 * Index into folderDirs of the folder on screen; it is saved and restored under
	 * ImageGridActivity:pos.
	 */
	private int selectedFolder = 0;
	private List<Object> folderItems = new ArrayList<Object>(); 
	AlertDialog dialog = null;  
	private CharSequence[] folderLabels = null;
	private ImageGridAdapter imageAdapter = null;
	private Activity activity = this;
	/**
	 * Set by a long press so that the click which follows only resets it instead of opening the
	 * viewer.
	 */
	private Boolean longPressed = false;
	private int totalCount = 0;
	private int doneCount = 0;
	private int percentDone = 0;
	/**
	 * Records which kind of work the progress dialog shows (0 move, 1 delete, 2 export), as set by
	 * showProgress; onResume checks for 2.
	 */
	private int progressAction = 0;
	private BroadcastReceiver syncReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Any non-null SYNC_FINALIZADO reloads the grid, but only while the main folder is
				// on screen.
				if(bundle.getString("SYNC_FINALIZADO") != null){
					if(selectedFolder == 0){
						reloadFolders(2);
					}
					
				}
				totalCount = bundle.getInt("SYNC_TOTAL");

				doneCount = bundle.getInt("SYNC_HECHO");

				// Integer percentage, e.g. 3 of 8 done gives 300 / 8 = 37; skipped when SYNC_TOTAL
				// is 0 or absent, since getInt then returns 0.
				if(totalCount!=0 ){ percentDone =  (doneCount * 100) / totalCount; }

				if(totalCount!= 0){
					progressDialog.setMessage(AppUtils.getStringByName(ImageGridActivity.this, "exporting_files_wait", "string") + " " + percentDone + "%");
				}
				// Equal nonzero counts mean the export has finished, which dismisses the dialog
				// and ends the action mode.
				if(totalCount == doneCount && totalCount!=0){
					onExportComplete();
				}

			 }
			}
	};

	/**
	 * Moves the selection to the folder named by the first argument off the main thread;
	 * onPostExecute then runs on the main thread to close the dialog opened by showProgress(0) and
	 * reload the grid.
	 */
	private class MoveTask extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... arg0) {
			AppUtils.lockOrientation(ImageGridActivity.this); 
			moveImagesToFolder(arg0[0]);
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			onMoveFinished(result);
		}
		protected void onMoveFinished(String result) {
			progressDialog.dismiss();
			// reloadFolders(2) rereads the current folder so that moved files leave the grid.
			reloadFolders(2);
			refreshPending = true;
			// Releases the orientation lock taken in doInBackground.
			AppUtils.setSensorOrientation(ImageGridActivity.this);
			return;
		} 
	}




	/**
	 * Runs deleteSelectedImages with the orientation held; the argument is ignored.
	 */
	private class DeleteTask extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... arg0) {
			AppUtils.lockOrientation(ImageGridActivity.this);
			deleteSelectedImages();
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			onDeleteFinished(result);
		}


		/**
		 * Runs on the main thread after the deletion; reloading with action 2 drops the removed
		 * files from the grid before sensor orientation is restored.
		 */
		protected void onDeleteFinished(String result) {
			progressDialog.dismiss();
			reloadFolders(2);
			refreshPending = true;
			AppUtils.setSensorOrientation(ImageGridActivity.this);
			return;
		} 

	}

	/**
	 * Asks for a folder name: action 1 creates it and action 3 renames oldFolder, and the text
	 * field starts with oldFolder only for a rename. The name is trimmed before use, and for any
	 * other action OK does nothing.
	 */
	private void showFolderNameDialog(int action, int title, String oldFolder){
		AlertDialog.Builder alert = new AlertDialog.Builder( this );
		alert.setTitle( title );
		final EditText input = new EditText( this );
		if(action==3){ input.setText(oldFolder); }
		alert.setView(input);
		alert.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog, int whichButton )
			{
				String newFolder = input.getText().toString();
				if(action==1){ applyFolderAction(newFolder.trim(), action, null); }
				if(action==3){ applyFolderAction(newFolder.trim(), action, oldFolder); }
			}
		} );
		alert.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog, int whichButton )
			{
				return;
			}
		});

		alert.show();
	}

	/**
	 * Each selected path is moved together with the companion file named by replacing thu.hc with
	 * hc, e.g. x.thu.hc and x.hc. Both moves share one try, so if the first fails the second is
	 * skipped, while later items still run. createDestDir is false, so the destination folder
	 * beside main under Images must already exist.
	 */
	private void moveImagesToFolder(String folderName) {
		ArrayList<String> selectedPaths = imageAdapter.getSelectedPaths();
		File thumbFile, fullFile;
		File destino;
		for(int j=0; j < selectedPaths.size(); j++){
			thumbFile =  new File( selectedPaths.get(j) );
			fullFile =  new File( selectedPaths.get(j).replace("thu.hc", "hc") );
			destino  = new File(Environment.getExternalStorageDirectory(), "/LanlaRo/Images/" + folderName);
			try { 
				FileUtils.moveFileToDirectory(thumbFile, destino, false);
				FileUtils.moveFileToDirectory(fullFile, destino, false);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Action 1 makes the folder if it is missing; action 3 renames oldFolder to newFolder if
	 * oldFolder exists. An empty name points at the Images directory itself. reloadFolders(1) then
	 * refreshes the drawer without reloading the grid.
	 */
	private void applyFolderAction(String newFolder, int action, String oldFolder){
		if(action==1){
			File folderDir = new File(Environment.getExternalStorageDirectory(), "/LanlaRo/Images/" + newFolder);
			if (!folderDir.exists()){  folderDir.mkdirs(); }
		}
		if(action==3){ 
			File folderDir = new File(Environment.getExternalStorageDirectory(), "/LanlaRo/Images/" + oldFolder);
			if (folderDir.exists()){  folderDir.renameTo(new File(Environment.getExternalStorageDirectory(), "/LanlaRo/Images/" + newFolder)); }
		}
		reloadFolders(1);
		return; 
	}

	/**
	 * Gives other classes the folder list from the last reloadFolders call; it is null until one
	 * has run.
	 */
	public static ArrayList<File> getFolderDirs(){
		return folderDirs;
	}

	/**
	 * Builds folderLabels from the directory names under Images and lists them in a dialog whose
	 * choice depends on action: 0 asks to delete, 1 renames, 2 moves the selection. Actions 0 and
	 * 1 leave out main, so main can never be deleted or renamed here, while action 2 keeps it as a
	 * move target. E.g. with main, Trips and Work, the move list has 3 labels and the others have
	 * 2.
	 */
	private void showFolderPicker(int action){
		File dirImg = new File(Environment.getExternalStorageDirectory(), "/LanlaRo/Images");
		File[] fileList = dirImg.listFiles();
		// More than one entry is needed, so an Images directory holding only main shows the
		// no-folders toast instead.
		if(fileList.length>1){
			if(action != 2){ folderLabels = new CharSequence[fileList.length - 1]; } else { folderLabels = new CharSequence[fileList.length]; }
			int i=0;
			for ( File item : fileList )
			{
				if(item.isDirectory()){
					if(action != 2){ 
						if(!item.getName().equals("main")){ folderLabels[i] = item.getName(); i++; }
					}
					if(action==2){ folderLabels[i] = item.getName(); i++; }
				}
			}
			int title = R.string.set_labels_command; 

			if(action == 0) { title = R.string.label_rem_folder; }
			if(action == 1) { title = R.string.label_mod_folder;}
			if(action == 2) { title = R.string.set_labels_command;}

			AlertDialog.Builder alert = new AlertDialog.Builder( this );
			alert.setTitle( title );
			alert.setItems(folderLabels, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					if(action == 0) {
						String messageWarn = AppUtils.getStringByName(ImageGridActivity.this, "erase_folder_images_confirm", "string");
						String messageSuffix = AppUtils.getStringByName(ImageGridActivity.this, "erase_data_text_confirmation", "string");
						messageWarn = messageWarn + messageSuffix;
						// which indexes folderLabels, and showDeleteFolderDialog reads the same
						// array when the user confirms, so folderLabels must not be rebuilt in
						// between.
						showDeleteFolderDialog(ImageGridActivity.this, R.string.atencion_title, R.drawable.infor_alert, messageWarn, R.string.ok_button, R.string.cancel_button, which);
					}
					if(action==1){ showFolderNameDialog(3, R.string.label_mod_folder, folderLabels[which].toString()); }
					// The progress dialog is shown before the task starts; MoveTask closes it.
					if(action==2){ showProgress(0); new MoveTask().execute(folderLabels[which].toString()); }
				}
			});
			alert.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int whichButton )
				{
					// A cancelled move skipped the redraw when its action mode ended, so redraw now.
					refreshPending = true;
					imageAdapter.notifyDataSetChanged();
				}
			});
			// Not cancelable, so only a list choice or the cancel button closes it, and the redraw
			// on cancel is never bypassed.
			alert.setCancelable(false);
			alert.show();
		} else {
			// refreshPending is restored here too, since the move path cleared it before calling.
			refreshPending = true;
			Toast.makeText(ImageGridActivity.this, AppUtils.getStringByName(ImageGridActivity.this, "no_folders_found", "string") , Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Ensures main exists, closing the activity if it cannot be made, then rebuilds folderDirs,
	 * folderNames and the drawer's folderItems in one pass so that their indexes match. Subfolders
	 * follow main in the order listFiles returns them. Action 2 also reloads the current folder's
	 * images; other actions refresh only the drawer.
	 */
	private void reloadFolders(int action){
		File mainDir = new File(Environment.getExternalStorageDirectory(), "/LanlaRo/Images/main");
		Boolean mainDirOk = true;
		if (!mainDir.exists()){  mainDirOk = mainDir.mkdirs(); }
		if(mainDirOk){
			File dirImg = new File(Environment.getExternalStorageDirectory(), "/LanlaRo/Images");
			File[] fileList = dirImg.listFiles();
			folderDirs = new ArrayList<File>();
			folderNames = new ArrayList<String>();
			folderItems.clear();  
			folderDirs.add(mainDir); 
			folderNames.add( getResources().getString(R.string.home_image_enc_name) ); 
			folderItems.add(new FileEntry( getResources().getString(R.string.home_image_enc_name), R.drawable.carpeta_dark ));  


			if (fileList != null)
			{
				for ( File item : fileList )
				{
					if(item.isDirectory()){ 
						if( !(mainDir.getName().equals(item.getName())) ) { 
							folderDirs.add(item); 
							folderItems.add(new FileEntry( item.getName(), R.drawable.carpeta_dark )); 
							folderNames.add( item.getName() );

						}
					}
				}
			} 
			// Setting the adapter again makes the grid redraw from the new imagePaths; the null
			// check lets onCreate call this before the grid is found.
			if(gridView!=null){ if(action == 2){ loadImagePaths(selectedFolder); gridView.setAdapter(imageAdapter); }  }
			if(folderAdapter!=null){ folderAdapter.notifyDataSetChanged(); } 
		} else {
			finish();
		}
	}

	/**
	 * Lists the folder at folderNumber, newest modified first, keeps only names ending in .thu.hc
	 * and stores their full paths in imagePaths. Returns the number of paths, or 0 when the folder
	 * cannot be listed.
	 */
	private int loadImagePaths(int folderNumber) {
		File imageDir = folderDirs.get(folderNumber);
		CompositeFileComparator comparator = new CompositeFileComparator(LastModifiedFileComparator.LASTMODIFIED_REVERSE);


		File[] imageList = imageDir.listFiles();
		comparator.sort(imageList);
		if (imageList != null)
		{
			ArrayList<String> imagePathList = new ArrayList<String>();
			for (int i = 0;i < imageList.length;i++)
			{

				if ( imageList[i].getName().endsWith(".thu.hc") ) { 
					final String path = folderDirs.get(folderNumber).getAbsolutePath() + "/" + imageList[i].getName(); 
					imagePathList.add(path);

				}
			}



			imagePaths = new String[imagePathList.size()];
			int j = 0;
			for (String imagePathString : imagePathList) {
				imagePaths[j] = imagePathString;
				j++;
			}
		}
		return imageList != null ? imagePaths.length : 0;
	}



	/**
	 * Ends an export: closes the dialog, finishes any action mode, sets refreshPending so the next
	 * mode ends with a redraw, restores sensor orientation and shows a toast. Called from
	 * syncReceiver and from onResume.
	 */
	private void onExportComplete(){ 
		progressDialog.dismiss();
		if(actionMode!=null){ actionMode.finish(); }
		actionMode = null;
		refreshPending = true;
		AppUtils.setSensorOrientation(ImageGridActivity.this); 
		Toast.makeText(this, AppUtils.getStringByName(this, "all_photos_exported", "string"), Toast.LENGTH_LONG).show();
	}

	/**
	 * The warning preference defaults to true and is cleared before the dialog shows, so the
	 * dialog appears at most once; while the cloud account is authenticated the flag stays set.
	 */
	private void showWarningIfNeeded(){
		Boolean showWarning = PrefsHelper.getBoolean("mostrar_advertencia_img", true, this);
		if(showWarning && !CloudManager.getInstance(this).isAuthenticated() ){
			PrefsHelper.putBoolean("mostrar_advertencia_img", false, this);
			this.showAttentionDialog(this);
		}
	}


	/**
	 * The viewer gets the whole imagePaths array and the tapped position, under the keys
	 * viewer_array_imagenes and viewer_posicion.
	 */
	private void openViewer(int position){

		Intent intent = new Intent(ImageGridActivity.this, ImagePagerActivity.class);
		intent.putExtra("viewer_array_imagenes", imagePaths);
		intent.putExtra("viewer_posicion", position);
		startActivity(intent);
	}

	/**
	 * Deletes each selected file and its hc companion through AppUtils.deleteImageFile with mode
	 * 2. Each delete has its own try, so a failure on one file does not skip the other. Runs on
	 * DeleteTask's background thread.
	 */
	private void deleteSelectedImages(){
		ArrayList<String> selectedPaths = imageAdapter.getSelectedPaths();
		for(int j=0; j < selectedPaths.size(); j++){
			try { AppUtils.deleteImageFile(selectedPaths.get(j), this, 2); } catch (IOException e) { e.printStackTrace(); }
			try { AppUtils.deleteImageFile(selectedPaths.get(j).replace("thu.hc", "hc"), this, 2); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * The result comes back in onActivityResult under requestImport.
	 */
	private void openImportSelector(){
		Intent intent = new Intent();
		intent.setClass(ImageGridActivity.this, MultiImageSelectActivity.class); 
		startActivityForResult(intent, requestImport);
	}
	/**
	 * Inverts the selection state of every photo in the current folder.
	 */
	private void toggleSelectAll(){

		// E.g. four photos with 0 and 2 selected end with 1 and 3 selected; only positions below
		// imagePaths.length are touched.
		for (int i = 0; i < imagePaths.length; i++) {
			checkedItems.put(i, !checkedItems.get(i));
		}


		imageAdapter.notifyDataSetChanged();
	}

	/**
	 * Starts EncDecFileService to export the selected images.
	 */
	private void exportSelected(){ 
		Intent expServiceIntent;

		MyApplication.getInstance();
		// Nothing is sent while imageServiceState is 1 or when no image is selected; the progress
		// dialog is closed later by syncReceiver.
		if(MyApplication.isLimitReached(this)){
			AppUtils.showUpgradeDialog(this);
		} else if(SyncManager.imageServiceState != 1){
			ArrayList<String> selectedPaths = imageAdapter.getSelectedPaths();
			if(selectedPaths.size() > 0){
				expServiceIntent = new Intent(this, EncDecFileService.class);
				expServiceIntent.putExtra("selectedItems", selectedPaths);
				expServiceIntent.putExtra("modo", 4);
				// The orientation lock is released in onExportComplete once syncReceiver reports
				// all files done.
				AppUtils.lockOrientation(this);
				showProgress(2);
				startService(expServiceIntent);
			}
		}
	}


	/**
	 * Shows the attention dialog about images.
	 * @param context
	 * @return 	always false
	 */
	public Boolean showAttentionDialog(Context context){
		String messageTxt = AppUtils.getStringByName(this, "att_image_txt", "string");
		AlertDialog.Builder builderOut = new AlertDialog.Builder( context );
		builderOut.setTitle( R.string.atencion_title )
		.setIcon( R.drawable.ic_launcher )
		.setCancelable(false)
		.setMessage(messageTxt)
		.setPositiveButton( R.string.ok_button, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{ 
				dialog.cancel();
			}
		} );
		builderOut.show();
		return false;
	}

	/**
	 * Confirms deletion of the selection. The action mode has already ended with refreshPending
	 * false, so Cancel restores the flag and redraws the grid itself. The dialog is kept in the
	 * dialog field, and the return is always false.
	 */
	public Boolean showConfirmDialog(Context context, int title, int icon, String messageOut, int positiveLabel, int negativeLabel){
		AlertDialog.Builder builderOut = new AlertDialog.Builder( context );
		builderOut.setTitle( title )
		.setIcon( icon )
		.setCancelable(false)
		.setMessage(messageOut)
		.setNegativeButton( negativeLabel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{ 
				refreshPending = true;
				imageAdapter.notifyDataSetChanged();
			}
		} )
		.setPositiveButton( positiveLabel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				// Confirming deletion runs DeleteTask, whose deleteSelectedImages removes the selected
				// files.
				showProgress(1);
				new DeleteTask().execute("dummy");
				dialog.cancel();
			}
		} );
		dialog = builderOut.show();
		return false;
	}

	/**
	 * Deletes, with all its contents, the folder at folderLabels[folderToDelete] from the last
	 * showFolderPicker(0) list, which leaves out main. On success the grid moves to the main
	 * folder; if deleteDirectory throws, the title and grid stay as they were. Cancel does
	 * nothing.
	 */
	public Boolean showDeleteFolderDialog(Context context, int title, int icon, String messageOut, int positiveLabel, int negativeLabel, final int folderToDelete){
		AlertDialog.Builder builderOut = new AlertDialog.Builder( context );
		builderOut.setTitle( title )
		.setIcon( icon )
		.setCancelable(false)
		.setMessage(messageOut)
		.setNegativeButton( negativeLabel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{ 
				 
			}
		} )
		.setPositiveButton( positiveLabel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				try {
					FileUtils.deleteDirectory(new File(Environment.getExternalStorageDirectory(), "/LanlaRo/Images/" + String.valueOf(folderLabels[folderToDelete])));
					// The removed folder may be the one on screen, so the grid goes back to the main folder.
					selectedFolder = 0;
					reloadFolders(2); 
					setTitle( folderNames.get(selectedFolder) );
				} catch (IOException e) {
					e.printStackTrace();
				}
			 
				dialog.cancel();
			}
		} );
		dialog = builderOut.show();
		return false;
	}

	/**
	 * Sets the message for action 0 (move), 1 (delete, with different text when the secure_delete
	 * preference is on) or 2 (export) and shows the shared dialog without a cancel option.
	 * progressDialog is created in onCreate, so this must not run before then.
	 */
	public void showProgress(int action){ 
		progressAction = action;
		if(action==0){
			progressDialog.setMessage(AppUtils.getStringByName(this, "moving_files_wait", "string"));
		}
		if(action==1){
			if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("secure_delete", false)){
				progressDialog.setMessage(AppUtils.getStringByName(this, "deleting_files_safe_wait", "string"));
			} else {
				progressDialog.setMessage(AppUtils.getStringByName(this, "deleting_files_wait", "string"));
			}

		}
		if(action==2){
			progressDialog.setMessage(AppUtils.getStringByName(this, "exporting_files_wait", "string"));
		}
		progressDialog.setCancelable(false);
		progressDialog.show();

	}

	/**
	 * For request code 130, starts EncDecFileService with modo 2 unless imageServiceState is 1, in
	 * which case a wait toast is shown instead; outsideScreenOpen is cleared only when the service
	 * starts. Imports need RESULT_OK and pass the selector's selectedItems list on with modo 1.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==130){
			if(SyncManager.imageServiceState != 1){
				AppSettings.outsideScreenOpen = false;
				Intent cameraIntent = new Intent(this, EncDecFileService.class);
				cameraIntent.putExtra("modo", 2);
				startService(cameraIntent); 
				return;
			} else {
				Toast.makeText(this, AppUtils.getStringByName(this, "wait_enc_process_running", "string"), Toast.LENGTH_LONG).show();
			}
		}
		if((requestCode==requestImport) && (resultCode==RESULT_OK)){

			// An import result is dropped without notice while imageServiceState is 1.
			if(SyncManager.imageServiceState != 1){
				ArrayList<String> selectedPaths = data.getStringArrayListExtra("selectedItems");
				Intent sendIntent = new Intent(this, EncDecFileService.class);
				sendIntent.putExtra("selectedItems", selectedPaths);
				sendIntent.putExtra("modo", 1);
				startService(sendIntent);
			}
		}
		return;
	}


	/**
	 * Asks for storage permission with request code 1, answered in onRequestPermissionsResult, and
	 * restores the folder index. Without ready storage the activity closes. Otherwise it builds
	 * the drawer, folder lists, image paths and grid in that order, because the title and adapter
	 * read what reloadFolders and loadImagePaths fill.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			android.support.v4.app.ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					1);
		}
		if (savedInstanceState != null && savedInstanceState.containsKey("ImageGridActivity:pos")) {
			selectedFolder = savedInstanceState.getInt("ImageGridActivity:pos");
		}

		if(!AppUtils.isStorageReady()){
			Toast.makeText(this, AppUtils.getStringByName(this, "no_ext_storeage_found_error", "string"), Toast.LENGTH_SHORT).show();
			finish();
		} else {

			menuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.OVERLAY);
			reloadFolders(2);
			// reloadFolders calls finish() when main cannot be created, so setup stops here before
			// folderNames is read.
			if(isFinishing()){ return; }
			setTitle( folderNames.get(selectedFolder) );
			folderList = new ListView(this);
			folderAdapter = new MenuAdapter(this, folderItems);
			folderList.setAdapter(folderAdapter);
			folderList.setOnItemClickListener(folderClickListener);
			menuDrawer.setMenuView(folderList);
			menuDrawer.setContentView(R.layout.ac_image_grid_viewer);
			menuDrawer.setSlideDrawable(R.drawable.ic_drawer);
			menuDrawer.setDrawerIndicatorEnabled(true);
			getActionBar().setDisplayHomeAsUpEnabled(true);

			// Created before any action that can call showProgress.
			progressDialog = new ProgressDialog(this);


			loadImagePaths(selectedFolder);

			// Images are drawn with rounded corners and are not cached in memory or on disk.
			displayOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.stub_image)
			.showImageForEmptyUri(R.drawable.ic_empty)
			.showImageOnFail(R.drawable.ic_error)
			.cacheInMemory(false)
			.cacheOnDisk(false)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(27))
			.build();

			gridView = (GridView) findViewById(R.id.gridview);
			// A centered text view, added beside the grid in its parent, shows when the adapter
			// has no items.
			TextView emptyImages = new TextView(this);
			emptyImages.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			emptyImages.setText(R.string.empty_image_gridview);
			emptyImages.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			emptyImages.setGravity(Gravity.CENTER);
			emptyImages.setVisibility(View.GONE);
			((ViewGroup) gridView.getParent()).addView(emptyImages);
			gridView.setEmptyView(emptyImages);

			imageAdapter = new ImageGridAdapter();
			gridView.setAdapter(imageAdapter);


			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// A click that follows a long press only clears the flag.
					if (!longPressed) {
						openViewer(position); 
					}
					longPressed = false;

				}
			});
			gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

					longPressed = true;
					// Returning false while an action mode is open leaves the long press
					// unhandled.
					if (actionMode != null) {
						return false;
					}


					actionMode = startActionMode(actionModeCallback);
					view.setSelected(true);
					return true;
				}
			});

		}

	}

	/**
	 * Menu ids 1 to 6 are matched in onOptionsItemSelected; the camera item is added only when the
	 * device has a camera.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(AppUtils.hasCamera()){
			menu.add(Menu.NONE, 1, Menu.NONE, R.string.take_photo_message).setIcon(R.drawable.ic_action_device_access_camera).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}


		menu.add(Menu.NONE, 2, Menu.NONE, R.string.refresh_button).setIcon(R.drawable.ic_action_navigation_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		SubMenu sub = menu.addSubMenu(R.string.label_folders);
		sub.add(Menu.NONE, 4, Menu.NONE, R.string.label_new_folder);
		sub.add(Menu.NONE, 5, Menu.NONE, R.string.label_rem_folder);
		sub.add(Menu.NONE, 6, Menu.NONE, R.string.label_mod_folder);
		menu.add(Menu.NONE, 3, Menu.NONE, R.string.opt_menu_import).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW); 
		return true;
	}

	/**
	 * Camera capture is refused with a toast while imageServiceState is 1; otherwise
	 * outsideScreenOpen is set before the picture intent is sent. The home button toggles the
	 * drawer and returns true, and all other ids fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		switch (item.getItemId()) { 
		case 1:
			if(SyncManager.imageServiceState != 1){
				AppSettings.outsideScreenOpen = true;
				AppUtils.dispatchTakePicture(this); 
			} else {
				Toast.makeText(ImageGridActivity.this, AppUtils.getStringByName(this, "wait_enc_process_running", "string"), Toast.LENGTH_LONG).show();	
			}
			break;

		case 2:
			reloadFolders(2);
			break;

		case 3:
			openImportSelector();
			break;
		case 4:
			showFolderNameDialog(1, R.string.label_new_folder, null);
			break;
		case 5:
			showFolderPicker(0);
			break;
		case 6:
			showFolderPicker(1);
			break;

		case android.R.id.home: 
			menuDrawer.toggleMenu();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A denied storage request closes the activity; a grant reloads the grid and may show the
	 * one-time warning.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				finish();
			} else { 
				reloadFolders(2); 
				showWarningIfNeeded();
			}
		} 
	}

	@Override
	public void onResume() {
		super.onResume(); 
		registerReceiver(syncReceiver, new IntentFilter("com.lanlaro.service.receiver"));
		// Broadcasts are missed while paused, so an export's progress dialog still open with no
		// image task running is treated as a finished export.
		if(progressDialog!=null ) { 
			if(progressDialog.isShowing()){
				if(SyncManager.imageServiceState != 1 && progressAction == 2){ 
					onExportComplete();
				}
			}
		} 
	}

	/**
	 * Pairs with the registration in onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(syncReceiver);
	}

	/**
	 * The key matches the one read in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("ImageGridActivity:pos", selectedFolder);
	}

	/**
	 * A drawer position is a folderDirs index, because reloadFolders builds the drawer items and
	 * folderDirs in the same order. Reattaching the adapter redraws the grid from the new
	 * imagePaths.
	 */
	private AdapterView.OnItemClickListener folderClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectedFolder = position;
			loadImagePaths(position);
			activity.setTitle( folderNames.get(selectedFolder) );
			gridView.setAdapter(imageAdapter);
			menuDrawer.closeMenu();

		}
	};

	/**
	 * Drives selection mode, with menu ids 1 delete, 2 move, 3 toggle all and 4 export.
	 */
	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
			// Starts each mode with no selection; the redraw lets getView show checkboxes, which
			// it does while actionMode is non-null.
			checkedItems.clear();
			imageAdapter.notifyDataSetChanged();
			menu.add(Menu.NONE, 1, Menu.NONE, R.string.delete_command).setIcon(R.drawable.borrar).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(Menu.NONE, 3, Menu.NONE, R.string.select_all).setIcon(R.drawable.select_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(Menu.NONE, 2, Menu.NONE, R.string.set_labels_command).setIcon(R.drawable.ic_action_carpeta).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);  
			menu.add(Menu.NONE, 4, Menu.NONE, R.string.export_img_command).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW); 
			return true;
		}


		@Override
		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
			Boolean emptySelection = imageAdapter.getSelectedPaths().isEmpty();
			// Delete and move end the mode at once but set refreshPending false, so the grid is
			// not redrawn then and the selection stays in checkedItems until the dialog or task
			// reads it. With nothing selected they simply end the mode, which redraws.
			switch (menuItem.getItemId()) {
			case 1:
				if(!emptySelection){ 	
					refreshPending = false; 
					String messageWarn = AppUtils.getStringByName(ImageGridActivity.this, "delete_images_question", "string");
					showConfirmDialog(ImageGridActivity.this, R.string.atencion_title, R.drawable.infor_alert, messageWarn, R.string.ok_button, R.string.cancel_button);
				}
				actionMode.finish();
				break; 
			case 2:
				if(!emptySelection){ refreshPending = false; showFolderPicker(2); }
				actionMode.finish();
				break;
			// Select-all and export keep the mode open; export closes it in onExportComplete.
			case 3:
				toggleSelectAll();
				break;
			case 4:
				exportSelected(); 
				break;
			} 
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode actionMode) {

			// Clearing the field makes getView hide checkboxes and stop toggling on image taps at
			// the next redraw.
			longPressed = false;
			ImageGridActivity.this.actionMode = null;
			if(refreshPending){
				imageAdapter.notifyDataSetChanged();
			}

		}
	};

	/**
	 * Serves imagePaths to the grid by position and keeps the selection in the activity's
	 * checkedItems. Constructing one replaces checkedItems with an empty array.
	 */
	public class ImageGridAdapter extends BaseAdapter {

		CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
				// The position comes from the tag that getView sets on each checkbox.
				checkedItems.put((Integer) checkBox.getTag(), isChecked);
			}
		};


		public ImageGridAdapter() {
			checkedItems = new SparseBooleanArray(); 
		} 

		/**
		 * Returns the paths whose positions are checked, in grid order.
		 */
		public ArrayList<String> getSelectedPaths() {
			ArrayList<String> selectedPaths = new ArrayList<String>();
			for (int i = 0; i < imagePaths.length; i++) {
				if (checkedItems.get(i)) {
					selectedPaths.add(imagePaths[i]);
				}
			}

			return selectedPaths;
		}
		@Override
		public int getCount() {
			return imagePaths != null ? imagePaths.length : 0;
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.row_multiphoto_item, null);
			}
			final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox1);
			final ImageView imageView = (ImageView) view.findViewById(R.id.imageView1);
			imageLoader.displayImage("file://" + imagePaths[position], imageView, displayOptions);

			// In selection mode a tap on the image flips the flag and sets the checkbox to match;
			// otherwise the image is made non-clickable so the grid's own item click handles the
			// tap.
			if (actionMode != null) {
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) { 
						checkedItems.put(position, !checkedItems.get(position)); 
						checkBox.setChecked(checkedItems.get(position));
					}
				});
			} else {
				imageView.setOnClickListener(null);
				imageView.setClickable(false);
			}

			// The tag is set before setChecked because a recycled view already carries the shared
			// listener, which fires on setChecked and writes to the position held in the tag.
			checkBox.setTag(position);
			checkBox.setChecked(checkedItems.get(position));
			checkBox.setOnCheckedChangeListener(checkedChangeListener);

			if (actionMode != null) {
				checkBox.setVisibility(View.VISIBLE);
			} else {
				checkBox.setVisibility(View.GONE);
			}
			return view;
		}
	}
}
