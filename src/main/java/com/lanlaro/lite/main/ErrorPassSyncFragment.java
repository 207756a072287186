/*
 * Offers three recovery choices from err_pass_sync_array_values as radio rows. Row 0 opens the
 * login screen in mode 1 to change the password (request 0), row 1 opens it in mode 5 to enter the
 * cloud password (request 1), and row 2 asks for confirmation before marking a cloud update
 * pending and starting sync. Both login launches clear sessionUnlocked, and onActivityResult sets
 * it back. A result code of 5 on either request restarts sync and finishes the activity; any other
 * result reloads the list so no radio stays checked.
 */
package com.lanlaro.lite.main;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.lanlaro.lite.R;
import com.lanlaro.lite.sync.SyncManager;
import com.lanlaro.lite.util.AppUtils;

public class ErrorPassSyncFragment extends ListFragment {

	// Action confirmed by the dialog's positive button
	private static int selectedAction = 0;

	private void loadRadioOptions () {
		ArrayAdapter<String> adapter;
		adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.list_of_radios_item, R.id.text_radio_list,
                    getActivity().getResources().getStringArray(R.array.err_pass_sync_array_values));
		
		// Setting a new adapter rebuilds every row, which clears a radio checked in
		// onListItemClick.
		setListAdapter(adapter);
	}

	private void overwriteCloudAndExit() {
		// The flag is set before the service starts so that sync run sees the pending cloud
		// update.
		SyncManager.cloudUpdatePending = true;
		// getInstance is called with this context before the static start call, and its return
		// value is not used; keep this order.
		SyncManager.getInstance(getActivity());
		SyncManager.startSyncService();

		getActivity().finish();
	}

	/**
	 * The session stays locked while the login screen is open; onActivityResult unlocks it.
	 */
	private void openPasswordChange() {
		AppSettings.sessionUnlocked = false;

		Intent loginIntent = new Intent(getActivity(), activity_login.class);
		Bundle b = new Bundle();
		// Mode 1 with change_old_pass false is the password-change request whose result arrives
		// with request code 0.
		b.putInt("modo", 1);
		b.putBoolean("change_old_pass", false);
		loginIntent.putExtras(b);
		startActivityForResult(loginIntent, 0);
	}

	private void openCloudPasswordEntry() {
		AppSettings.sessionUnlocked = false;

		Intent loginIntent = new Intent(getActivity(), activity_login.class);
		Bundle b = new Bundle();
		b.putInt("modo", 5);
		loginIntent.putExtras(b);
		startActivityForResult(loginIntent, 1);
	}

	public Boolean showConfirmDialog (Context context, int title, int icon, String msg, int okBtn, int cancelBtn, int action) {

		selectedAction = action;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
        builder.setIcon(icon);
        builder.setMessage(msg);

        builder.setPositiveButton(okBtn, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		// Only action 2 does anything on OK; any other action just closes the dialog.
        		if (selectedAction == 2) overwriteCloudAndExit();
        		dialog.cancel();
        	}
        });
        builder.setNegativeButton(cancelBtn, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		// Cancel reloads the list so the row the user checked is unchecked again.
        		loadRadioOptions();
        		dialog.cancel();
        	}
        });
        builder.show();
		// The return value is always false; the outcome comes later through the button listeners.
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		loadRadioOptions();
		
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result clears outsideScreenOpen and unlocks the session again, whatever the outcome.
		AppSettings.outsideScreenOpen = false;
		AppSettings.sessionUnlocked = true;

		// For example, request 1 with result 5 restarts sync and finishes, while request 0 with
		// result 0 falls through to the reload.
		if (requestCode == 0 && resultCode == 5) {
			//change password
			SyncManager.getInstance(getActivity());
			SyncManager.startSyncService();

			getActivity().finish();
		} else if (requestCode == 1 && resultCode == 5) {
			//open syncronitation again
			SyncManager.getInstance(getActivity());
			SyncManager.startSyncService();

			getActivity().finish();
		} else {
			loadRadioOptions();
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.error_pass_sync_fragment, container, false);
	}
		
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
		
		// Seleccionar el radio button deseado
		RadioButton rb_btn = (RadioButton) v.findViewById(R.id.radio_btn_list);
		// The tapped radio is checked before acting; loadRadioOptions later rebuilds the rows if
		// the user backs out.
		rb_btn.setChecked(true);
		
		switch (position) {
		case 0:
			openPasswordChange();
			break;
		
		case 1:
			openCloudPasswordEntry();
			break;
			
		case 2:
			String msg = AppUtils.getStringByName(getActivity(), "del_cloud_question", "string");
			// Passing action 2 makes the OK button mark the cloud update pending and restart sync.
			showConfirmDialog(getActivity(), R.string.atencion_title, R.drawable.alert, msg, R.string.ok_button, R.string.cancel_button, 2);
			break;
			
		default:
			break;
		}
	}
}
