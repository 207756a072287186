/*
 * Settings screen built from R.xml.preferences. It fills each list preference's summary, walking
 * nested groups, and refreshes one summary whenever its key changes. A second listener,
 * lockListener, reloads AppSettings on every change, and detaching reloads it once more. On API 23
 * and above the allow_panel_box option is disabled.
 */
package com.lanlaro.lite.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import com.lanlaro.lite.R;
import com.lanlaro.lite.util.AppUtils;

public class SettingsFragment extends PreferenceFragment 
implements OnSharedPreferenceChangeListener{

	  SharedPreferences defaultPreferences = null;
	  Context activityContext;
	  Boolean loaded = false;
	  // One listener for onPause and onResume, so registering it again adds none.
	  private final OnSharedPreferenceChangeListener lockListener = new OnSharedPreferenceChangeListener() 
	    {
	        @Override
	        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) 
	        {
	        	applyLockChanges();
	        }
	    };
	  

	  /**
	   * Reloads AppSettings with the hosting activity as its context. It runs on every preference
	   * change and on detach.
	   */
	  private void applyLockChanges() {
		  AppSettings.getInstance().setContext(getActivity());
		  AppSettings.getInstance().loadSettings();
	  }
	  
	  /**
	   * Only list preferences get summaries. The default is the chosen entry's label, and four
	   * keys override it.
	   */
	  private void updateSummary(Preference pref) {
		  if (pref instanceof ListPreference) {
		      ListPreference listpref = (ListPreference) pref;
		      pref.setSummary(listpref.getEntry());
		      if (pref.getKey().equals("auto_lock_after")) {
		    	  // For the three timing keys, "0" keeps the entry label. Any other value is put
		    	  // into a named format string, so auto_lock_after "5" fills
		    	  // inactivity_timeout_text with "5".
		    	  if (!listpref.getValue().equals("0")) {
			    	  pref.setSummary(String.format(AppUtils.getStringByName(getActivity(), "inactivity_timeout_text", "string"), listpref.getValue()));
		    	  }
		      }
		      if (pref.getKey().equals("self_delete_after")) {
		    	  if (!listpref.getValue().equals("0")) {
			    	  pref.setSummary(String.format(AppUtils.getStringByName(getActivity(), "self_delete_after_sum", "string"), listpref.getValue()));
		    	  }
		      }
		      if (pref.getKey().equals("activate_alarm_after")) {
		    	  if (!listpref.getValue().equals("0")) {
			    	  pref.setSummary(String.format(AppUtils.getStringByName(getActivity(), "activate_alarm_after_sum", "string"), listpref.getValue()));
		    	  }
		      }
		      if (pref.getKey().equals("screen_lock_themes")) {
		    	  // For themes, the stored value is itself the name of the string resource shown.
		    	  pref.setSummary(AppUtils.getStringByName(getActivity(), listpref.getValue(), "string"));
		      }
		  }
	  }
		
  
	  private void updateSummaries(PreferenceGroup gr) {
	      for(int i=0; i < gr.getPreferenceCount(); i++) {
	    	  Preference pref = gr.getPreference(i);
              // Categories and nested screens are walked so every leaf preference gets a summary.
              if (pref instanceof PreferenceGroup) {
            	  updateSummaries((PreferenceGroup)pref);
              } else {
            	  updateSummary(pref);
              }
	      }
	  }
	  
	  public void onCreate(Bundle save) {
		    super.onCreate(save);
		    defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		    
		    addPreferencesFromResource(R.xml.preferences);
		    updateSummaries(getPreferenceScreen());
		    // Disabled from API 23, Marshmallow, upward.
		    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				Preference pref = findPreference("allow_panel_box");
				pref.setEnabled(false);
		    }

			activityContext = getActivity();
		    // Registers the fragment itself, which refreshes the summary of whichever key changed.
		    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		  }
		
		public void onDetach() {
			super.onDetach();
			// Reloads settings one final time as the fragment leaves its activity.
			applyLockChanges();
		}
		  
		@Override
		public void onPause() {
			super.onPause();
			// Set up a listener whenever a key changes            
			getPreferenceManager().getSharedPreferences()
		        .registerOnSharedPreferenceChangeListener(lockListener);
		}
		
		@Override
		public void onResume() {
			super.onResume();
			getPreferenceManager().getSharedPreferences()
		        .registerOnSharedPreferenceChangeListener(lockListener);
		}

		@Override
		public void onDestroy() {
			// Both listeners end with this screen.
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(lockListener);
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			super.onDestroy();
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Keys not on this screen give null, and updateSummary then does nothing because null
			// fails the instanceof test.
			Preference pref = findPreference(key);
		    updateSummary(pref);
		}



}
