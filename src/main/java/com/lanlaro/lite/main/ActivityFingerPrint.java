/*
 * Settings screen with a switch and an image that turn fingerprint unlock on or off. onCreate
 * disables the switch when the device has no fingerprint support; otherwise it shows the saved
 * fingerprint_unlock_option preference through setFingerprintState and sends clicks to
 * applyFingerprintToggle. Switching on without an enrolled fingerprint turns the option off and
 * opens the system security settings. Switching on with one starts a FingerprintAuth prompt, and
 * switching off turns the option off directly. setFingerprintState keeps the switch and the image
 * in step.
 */
package com.lanlaro.lite.main;

import android.annotation.TargetApi;
import android.os.Build;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import com.lanlaro.lite.R;
import com.lanlaro.lite.fingerprint.FingerprintAuth;
import com.lanlaro.lite.fingerprint.FingerprintCheck;
import com.lanlaro.lite.util.AppUtils;

public class ActivityFingerPrint extends BaseActivity{
	  private  Switch finger = null;
	    SharedPreferences prefs = null;
	    private ImageView fingerImage = null;

	    @Override
	    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_finger_print);

	        // Mostramos el icon de back
	    	getActionBar().setDisplayHomeAsUpEnabled(true);

	        prefs = PreferenceManager.getDefaultSharedPreferences(this);

	        // Comprobara que el fingerprint se soportado por el dispositivo
	        if(!FingerprintCheck.isSupported(ActivityFingerPrint.this)){
	               finger = (Switch) findViewById(R.id.switchFinger);
	               finger.setEnabled(false);
	        }else{
	        	if(prefs.getBoolean("fingerprint_unlock_option", false)){
	        		this.setFingerprintState(true);
	        	}else{
	        		this.setFingerprintState(false);
	        	}

	        	// finger is assigned inside setFingerprintState, which runs in both branches
	        	// above, so it is not null here.
	        	finger.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	applyFingerprintToggle();
	                }
	            });


	        }

	    }

	    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	    public void setFingerprintState (Boolean state) {
	    	// Views are looked up on each call, so this works even before onCreate has assigned
	    	// the fields.
	    	finger = (Switch) findViewById(R.id.switchFinger);
		   	fingerImage = (ImageView) findViewById(R.id.imageViewFinger);

		   	finger.setChecked(state);
		   	if(state){
		   		// getDrawable with a Theme argument needs API 21, which is why these methods are
		   		// marked for LOLLIPOP.
		   		fingerImage.setImageDrawable(getResources().getDrawable(R.drawable.finger_ok_p, getApplicationContext().getTheme()));
		   	}else{
		   		fingerImage.setImageDrawable(getResources().getDrawable(R.drawable.finger_grey_p, getApplicationContext().getTheme()));

		   	}
	    }
	    private void applyFingerprintToggle() {
			// When onClick runs, the switch has already toggled, so isChecked() is the state the
			// user asked for.
			if(finger.isChecked()){
				if(false == FingerprintCheck.isConfigured(ActivityFingerPrint.this)){
					FingerprintAuth.setFingerprintEnabled(false, ActivityFingerPrint.this);

					// Enabling cannot finish, so the switch and image go back to the off state
					// before leaving for the settings screen.
					setFingerprintState(false);
	            	ActivityFingerPrint.this.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
	            }else{

	            	// The calls run in this order: build a FingerprintAuth for this activity,
	            	// prepare, then authenticate with request code 1 and the enable_fingerprint
	            	// prompt text.
	            	new FingerprintAuth(ActivityFingerPrint.this);
	            	FingerprintAuth.prepare();
			        FingerprintAuth.authenticate(1,AppUtils.getStringByName(ActivityFingerPrint.this,"enable_fingerprint","string"));
	            }

			}else{
				FingerprintAuth.setFingerprintEnabled(false, ActivityFingerPrint.this);
				setFingerprintState(false);
			}
		}
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	    	boolean result = true;
	    	switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
	    	}
	    	return result;
	    }

	}
