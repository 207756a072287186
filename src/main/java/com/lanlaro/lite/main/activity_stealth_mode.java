/*
 * Screen for switching a stealth mode setting, kept in the default shared preferences under
 * "stealth_mode". A tap on the toggle first makes sure PROCESS_OUTGOING_CALLS is granted, asking
 * for it if needed. Once granted, toggleStealthMode enables or disables the init activity to match
 * the button and saves the flag. In the lite version nothing is saved; the button is reset and an
 * upgrade dialog is shown.
 */
package com.lanlaro.lite.main;

import android.Manifest;
import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lanlaro.lite.R;
import com.lanlaro.lite.util.AppUtils;

public class activity_stealth_mode extends BaseActivity {
	
	private ToggleButton toggleButton = null;
	private TextView numberText = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stealth);
		
		//show back button
		ActionBar ab = getActionBar();
	    ab.setDisplayHomeAsUpEnabled(true);
		
		toggleButton = (ToggleButton)findViewById(R.id.button_onoff);
		numberText = (TextView)findViewById(R.id.dial_number);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The toggle starts from the saved flag, which is off when no value has been stored.
		if(prefs.getBoolean("stealth_mode", false))
		{
			toggleButton.setChecked(true);
		}
		else
		{
			toggleButton.setChecked(false);
		}
		
		// Shows the stored stealth number, or "##1234" when none is saved; this screen only
		// displays it.
		numberText.setText(prefs.getString("stealth_mode_number", "##1234"));
		
		toggleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				 // By the time onClick runs, the ToggleButton has already flipped, so
				 // toggleStealthMode reads the new state. Request code 1 must match the case in
				 // onRequestPermissionsResult.
				 if (ContextCompat.checkSelfPermission(activity_stealth_mode.this,
						 Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED) {
						        // No explanation needed, we can request the permission.
						        ActivityCompat.requestPermissions(activity_stealth_mode.this,
						                new String[]{Manifest.permission.PROCESS_OUTGOING_CALLS},
						                1);				   
				     
				} else {
					toggleStealthMode();
				}
				

				
			}
		});		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private void toggleStealthMode()
	{
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
		
		// Only non-lite installs reach the branch that changes the init activity and the
		// preference.
		if(MyApplication.getInstance().isLiteVersion(this) == false)
		{
			if(toggleButton.isChecked())
			{									
				AppUtils.disableInitActivity((Context) this);
					
				Toast.makeText(this, AppUtils.getStringByName(this, "stealth_mode_is_on", "string"), Toast.LENGTH_SHORT).show();
				prefs.putBoolean("stealth_mode", true);
			}
			else
			{
				//activar el initActivity 
				AppUtils.enableInitActivity(this);
					
				Toast.makeText(this, AppUtils.getStringByName(this, "stealth_mode_is_off", "string"), Toast.LENGTH_SHORT).show();
				prefs.putBoolean("stealth_mode", false);
			}
				
			// commit writes the change at once and only runs on the non-lite path.
			prefs.commit();
		}
		else
		{
			toggleButton.setChecked(false);
			AppUtils.showUpgradeDialog((Context) this);
		}
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Once permission is granted, the toggle proceeds as a direct click would, using
                // the state flipped by the tap.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	toggleStealthMode();
                }else{
                	// On denial the click's flip is undone, because nothing was changed.
                	toggleButton.setChecked(!toggleButton.isChecked());
                }
                return;
            }
        }
    }
	
}
