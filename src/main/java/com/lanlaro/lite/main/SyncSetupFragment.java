/*
 * Lists the cloud providers and switches to, or authenticates, the one the user picks. A click on
 * a real provider runs these checks in order: the GET_ACCOUNTS permission (M and later, gDrive
 * only), Play Services status (gDrive only), network availability, and the wifi_sync_only
 * preference. Only then does selectProvider run. The adapter and a menu-refreshing observer are
 * added to CloudManager and SyncManager in onActivityCreated and removed in onDestroyView, so the
 * two methods must stay paired.
 */
package com.lanlaro.lite.main;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanlaro.lite.R;
import com.lanlaro.lite.sync.CloudManager;
import com.lanlaro.lite.sync.CloudProvider;
import com.lanlaro.lite.sync.PrefsHelper;
import com.lanlaro.lite.sync.SyncListAdapter;
import com.lanlaro.lite.sync.SyncManager;
import com.lanlaro.lite.util.AppUtils;
import com.lanlaro.lite.util.NetworkUtils;

import java.util.Observable;
import java.util.Observer;

/**
 * Lets the user pick from a list of cloud storage providers.
 */
public class SyncSetupFragment extends ListFragment {

	CloudProvider currentAccount = null;
	private SyncListAdapter cloudAdapter;

	private Observer syncObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			if (data == CloudManager.stateEvent || data == CloudManager.providerEvent) {
				getActivity().invalidateOptionsMenu();
			}
		}
	};

	private void loadAdapter() {
		// A new adapter is built each time the activity is created, and the same instance is then
		// registered as an observer.
		cloudAdapter = new SyncListAdapter(getActivity());
		setListAdapter(cloudAdapter);
	}

	/**
	 * Shows a one-button alert; the button's listener does nothing, so pressing it only closes the
	 * dialog.
	 */
	private void showErrorDialog(int header, int icon, String body, int button, int actionCancel) {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity());

		alt_bld.setTitle(header);
		alt_bld.setIcon(icon);
		alt_bld.setMessage(body);
		alt_bld.setPositiveButton(button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});
		alt_bld.show();
	}

	private void selectProvider(String provider) {
		CloudManager cm;
		CloudProvider cp;
		
		cm = CloudManager.getInstance(getActivity());
		cp = cm.getProvider();

		// Picking a provider other than the current one switches to it. Picking the current one
		// again launches its auth activity only when its state is 0; otherwise nothing happens.
		if (!cp.getProviderName().equals(provider)) {
			cm.switchProvider(getActivity(), provider);

		} else {
			if (cp.getState() == 0) {
				cp.launchAuthActivity(getActivity());
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// loadAdapter must run before the addObserver calls below, because java.util.Observable
		// throws NullPointerException when given a null observer.
		loadAdapter();
		CloudManager.getInstance(getActivity()).addObserver(syncObserver);
		CloudManager.getInstance(getActivity()).addObserver(cloudAdapter);
		SyncManager.getInstance(getActivity()).addObserver(cloudAdapter);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.cloud_sync_fragment, container, false);
	}

	@Override
	public void onDestroyView() {
		// Removes the same three observers added in onActivityCreated, so a recreated view does
		// not leave an old adapter receiving updates.
		CloudManager.getInstance(getActivity()).deleteObserver(cloudAdapter);
		SyncManager.getInstance(getActivity()).deleteObserver(cloudAdapter);
		CloudManager.getInstance(getActivity()).deleteObserver(syncObserver);

		super.onDestroyView();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
							
		// The adapter item at each position is a provider key string; "noCloud" skips every check
		// and goes straight to selectProvider.
		String providerKey = (String) cloudAdapter.getItem(position);

		//Only real cloud providers need the checks below
		if (!providerKey.equals("noCloud")) {
			//On marshmallow or later, GET_ACCOUNTS permission is needed to connect to google drive
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (providerKey.equals("gDrive")) {
					if(android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
						// The click ends here. onRequestPermissionsResult with request code 1
						// later calls selectProvider("gDrive") directly when the grant succeeds,
						// so the Play Services and network checks below do not run on that path.
						requestPermissions(new String[] { Manifest.permission.GET_ACCOUNTS }, 1);
						return;
					}
				}
			}
			
			//Google Drive needs working Play Services (status 0)
			if (providerKey.equals("gDrive")) {
				int statusCode = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
				if ( statusCode != 0 ) {
					showErrorDialog(R.string.error_title, R.drawable.alert, AppUtils.getStringByName(getActivity(), "play_services_not_OK", "string"),
							R.string.ok_button, 0);
					return;
				}
			}
			
			//Check internet connection
			if (!NetworkUtils.isNetworkAvailable(getActivity())) {
				showErrorDialog(R.string.error_title, R.drawable.alert, AppUtils.getStringByName(getActivity(), "internet_connection_ko", "string"),
						R.string.ok_button, 0);
				return;
				
			//If sync through wifi only is enabled and wifi is not enabled, show error message and exit
			} else if (android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("wifi_sync_only", false) && !NetworkUtils.isWifiConnected(getActivity())) {
				// Reached only when a network is available; wifi_sync_only counts as false when it
				// was never set.
				showErrorDialog(R.string.error_title, R.drawable.alert,	AppUtils.getStringByName(getActivity(), "wifi_connection_ko", "string"),
						R.string.ok_button,	0);
				return;
			}
		}	
		
		selectProvider(providerKey);
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// An empty grantResults array, as when the request is interrupted, or a denial leaves
			// the provider unchanged.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				//Get accounts granted
				selectProvider("gDrive");
			}
			break;
		default:
			break;
		}
	}
}
