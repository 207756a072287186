/*
 * Shows the sync authentication error layout, whose button asks the current cloud provider to
 * launch its authentication activity again.
 */
package com.lanlaro.lite.main;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanlaro.lite.R;
import com.lanlaro.lite.sync.CloudManager;

public class ErrorAuthSyncFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.error_auth_fragment, container, false);
		Button b = (Button) view.findViewById(R.id.auth_sync_btn);
		b.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {
            	retryAuth();
            }
        });
		return view;
	}

	/**
	 * getActivity() is only non-null while the fragment is attached, which holds when the button
	 * click calls this.
	 */
	public void retryAuth() {
		CloudManager.getInstance(getActivity()).getProvider().launchAuthActivity(getActivity());
	}
}
