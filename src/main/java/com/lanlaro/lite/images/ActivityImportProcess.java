/*
 * Imports images that another app shares into this one. onCreate accepts only a single or multiple
 * send with an image MIME type and collects the stream Uris. startImportIfLoggedIn then either
 * hands them to EncDecFileService in mode 3, or sends the user to the login screen first and
 * retries when it returns. Progress comes back as broadcasts on "com.lanlaro.service.receiver",
 * which the receiver turns into bar and percent updates while the screen is resumed.
 * SyncManager.imageServiceState is shared with the service and blocks a second import while one
 * runs.
 */
package com.lanlaro.lite.images;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlaro.lite.R;
import com.lanlaro.lite.main.AppSettings;
import com.lanlaro.lite.main.CardRepository;
import com.lanlaro.lite.main.activity_login;
import com.lanlaro.lite.sync.SyncManager;
import com.lanlaro.lite.util.AppUtils;

import java.util.ArrayList;

public class ActivityImportProcess extends Activity {

	private Button stopButton = null;
	/**
	 * Uris waiting to be imported; null means nothing is pending, because the intent had none or
	 * they were already handed to the service.
	 */
	private ArrayList<Uri> imageUris = null;

	private int totalCount = 0;
	private int doneCount = 0;

	private ProgressBar progressBar = null;
	private TextView percentText = null;
	private TextView messageText = null;
	private TextView secureDeleteText = null;

	/**
	 * Set once the service has been started, so onResume can tell a finished import from a screen
	 * that never started one.
	 */
	private Boolean importStarted = false;
	private void loadStreamUris(Intent intent) {
		imageUris = null;

		imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

		startImportIfLoggedIn();
	}

	/**
	 * Registered only between onResume and onPause, so broadcasts sent while the screen is paused
	 * are missed and onResume catches up instead.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		int percent = 0;

		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				totalCount = bundle.getInt("SYNC_TOTAL");
				// The finish broadcast carries neither key, so getInt yields 0 for both counts and
				// the guard below skips it.
				doneCount = bundle.getInt("SYNC_HECHO");

				if (totalCount != 0 && doneCount != 0) {
					progressBar.setMax(totalCount);
					progressBar.setProgress(doneCount);
					// Integer division truncates: 3 of 8 done gives 300 / 8 = 37 %.
					if (totalCount != 0)
						percent = (doneCount * 100) / totalCount;

					if (totalCount != 0)
						percentText.setText(percent + " %");

					// Completion is detected from the last progress broadcast, when the done count
					// reaches the total.
					if (totalCount == doneCount) {

						showImportComplete();

					}
				}

			}

		}
	};

	private void showImportComplete() {
		// Setting both max and progress to 1 fills the bar whatever the counts were.
		progressBar.setMax(1);
		progressBar.setProgress(1);
		percentText.setText("100 %");
		messageText.setText(AppUtils.getStringByName(this,"all_img_process_ok", "string"));
		stopButton.setText(AppUtils.getStringByName(this,"exit_command", "string"));
	}

	private void loadSingleUri(Intent intent) {
		imageUris = new ArrayList<Uri>();
		imageUris.add((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));

		startImportIfLoggedIn();
	}

	/**
	 * Does nothing when no Uris are pending, so a repeated call after the handoff has no effect.
	 */
	private void startImportIfLoggedIn() {
		if (imageUris != null) {
			// A non-null session password is taken as the sign of a logged-in session.
			if (CardRepository.sessionPassword != null)
				startEncryptService();
			else
			{
				Toast.makeText(this, AppUtils.getStringByName(this,"import_must_login", "string"), Toast.LENGTH_LONG).show();
				AppSettings.sessionUnlocked = false;
				Intent intent = new Intent(this, activity_login.class);
				Bundle bundle = new Bundle();
				bundle.putInt("modo", 4);
				bundle.putBoolean("importFotosMode", true);
				intent.putExtras(bundle);
				startActivityForResult(intent, 7678);
			}

		}
	}

	/**
	 * Refuses to start while imageServiceState is 1, which EncDecFileService sets for the whole of
	 * its run. Clearing imageUris after the handoff means a later retry cannot start the same
	 * import twice.
	 */
	public void startEncryptService() {
		if (imageUris != null) {
			// An empty list is refused as well, with the same wait message.
			if (SyncManager.imageServiceState != 1 && imageUris.size() > 0) {


				Intent intent = new Intent(this, EncDecFileService.class);
				intent.putExtra("imageuris", imageUris);
				imageUris = null;
				intent.putExtra("modo", 3);
				startService(intent);
				importStarted = true;

			} else {
				Toast.makeText(this, AppUtils.getStringByName(this,"wait_enc_process_running", "string"),
						Toast.LENGTH_LONG).show();
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		startImportIfLoggedIn();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_data);

		// Without the database there is nowhere to import into, so the screen closes at once.
		if (!CardRepository.databaseExists(this)){
			Toast.makeText(this, AppUtils.getStringByName(this,"data_base_not_created", "string"), Toast.LENGTH_LONG).show();
			finish();
		}else {
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			AppUtils.lockOrientation(this);


			stopButton = (Button) findViewById(R.id.stop_process_button_id);
			progressBar = (ProgressBar) findViewById(R.id.progressBarHoriz);
			percentText = (TextView) findViewById(R.id.porcentage);
			messageText = (TextView) findViewById(R.id.texto);

			secureDeleteText = (TextView) findViewById(R.id.sdeletea);
			Boolean deleteImage = false;
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			// The warning text is replaced only when deleting after import is off; otherwise the
			// layout's text stays.
			deleteImage = preferences.getBoolean("delete_images_after", false);
			if (!deleteImage) {
				secureDeleteText.setText(R.string.secure_delete_off_att);
			}

			percentText.setText("0 %");

			// Only closes the screen; nothing here stops a running service.
			stopButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {

					finish();

				}

			});


			Intent intent = getIntent();
			String action = intent.getAction();
			String type = intent.getType();
			// Stays false for any other action, a null type or a non-image type, which ends in the
			// error toast and finish.
			Boolean importing = false;
			// Get intent, action and MIME type
			if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {

				if (type.startsWith("image/")) {
					importing = true;
					loadStreamUris(intent);
				}
			} else if (Intent.ACTION_SEND.equals(action) && type != null) {
				if (type.startsWith("image/")) {
					importing = true;
					loadSingleUri(intent);
				}
			}

			if (!importing) {
				Toast.makeText(this, AppUtils.getStringByName(this,"import_only_photos_error", "string"), Toast.LENGTH_SHORT).show();
				finish();
			}
		}


	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			case android.R.id.home:
				// app icon in action bar clicked; go home
				finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}


		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter intentfilter = new IntentFilter(
				"com.lanlaro.service.receiver");
		registerReceiver(receiver, intentfilter);

		// Covers an import that ended while paused: the service is no longer running and progress
		// had been seen before.
		if (SyncManager.imageServiceState != 1
				&& importStarted && doneCount > 0) {

			showImportComplete();

		}

	}

}
