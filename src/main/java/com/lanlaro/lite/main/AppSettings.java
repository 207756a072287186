/*
 * Holds app-wide settings and session flags as public static fields, plus a lazily created
 * singleton that carries an Android Context and a key-generation flag. loadSettings reads the
 * default SharedPreferences through that context and overwrites the static fields, so setContext
 * must run first or the call does nothing. SecureCipher.initKey reads isGeneratingKeys to choose
 * between a new random salt and a stored one, and CloudDatabaseManager.getCloudState stores its
 * context here.
 */
package com.lanlaro.lite.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.widget.Toast;

import com.lanlaro.lite.util.AppUtils;

public class AppSettings {
    
	private static AppSettings instance = null;
	
	private Context context;

	public static Boolean loginScreenVisible = false;  
	public static Boolean lockedInBackground = false; 
	public static Boolean sessionUnlocked = true; 
	public static Boolean outsideScreenOpen = false; 
	public static Boolean debugMode = false;
	/**
	 * The literal loses its ".db" ending before "_exp_lte.db" is appended, so the result keeps the
	 * base name with a single ".db" at the end.
	 */
	public static final String exportDbName = 	"lanlaro.db".replace(".db", "") + "_exp_lte.db";
	public static Boolean adsLoaded = false;

	public static Boolean interstitialShown = false;
	
	public static String localAddress = null;
	public static String iconSearchUrl = null;
	public static String iconSearchDescription = null;
	
	public static Boolean twoPane = false;
	public static  int failedAttempts = 0;
	
	public static  Boolean screenOffLock = true;
	public static  Boolean lockInBackground = true;
	public static  int selfDeleteAfter = 0;
	public static Boolean allowPanelBox = true;
	public static int autoLockAfter = 0;
	public static int activateAlarmAfter = 0;
	public static  Boolean wifiSyncOnly = false;
	public static Boolean fingerprintUnlock = false;
	
	public static String placeholderText = "!!!";
	public static  String detailCardKey = null;
	
	 public static final String defaultAccount = null;
	
	   public static com.google.android.gms.ads.InterstitialAd interstitialAd;
	 
	 
	    
	/**
	 * Read by SecureCipher.initKey: true makes it create and store a new random salt, false makes
	 * it decode the salt already stored in CardFormatter.
	 */
	private Boolean generatingKeys = false;

	protected AppSettings() {
        
    }

    //Sacamos la instancia de la clase
    public static synchronized AppSettings getInstance() {
        // The method is synchronized, so concurrent first callers still end up sharing one
        // instance.
        if (instance == null) {
            instance = new AppSettings();
           
        }
        return instance;
    }
    
    private static int retryCount = 0;
	
	public Context getContext() {
		return context;
	}

	public void setContext(Context ctx) {
		
		this.context = ctx;
		
	}
	
	public void setGeneratingKeys(Boolean generating) {
		generatingKeys = generating;
	}
	
	public Boolean isGeneratingKeys() {
		return generatingKeys;
	}
	
	public void loadSettings() {
		

		// With no context set, every static field keeps its default or its last loaded value.
		if(context != null){
			
			
			
			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(context);

		
			
			AppSettings.wifiSyncOnly = sharedPref
					.getBoolean("wifi_sync_only", false);
			AppSettings.fingerprintUnlock = sharedPref
					.getBoolean("fingerprint_unlock_option", false);
			AppSettings.screenOffLock = sharedPref
					.getBoolean("screen_off_lock", true);
			AppSettings.lockInBackground = sharedPref
					.getBoolean("lock_in_background_setting", true);
			AppSettings.wifiSyncOnly = sharedPref.getBoolean(
					"wifi_sync_only", false);
			// These three values are stored as strings and default to "0". A stored string that is
			// not numeric makes parseInt throw NumberFormatException, which is not caught here and
			// leaves the later fields unloaded.
			AppSettings.selfDeleteAfter = Integer.parseInt(sharedPref
					.getString("self_delete_after", "0"));
			AppSettings.allowPanelBox = sharedPref.getBoolean(
					"allow_panel_box", true);
			AppSettings.autoLockAfter = Integer.parseInt(sharedPref
					.getString("auto_lock_after", "0"));
			AppSettings.activateAlarmAfter = Integer.parseInt(sharedPref
					.getString("activate_alarm_after", "0"));

			// Every character must pass PhoneNumberUtils.isDialable, and the first failure ends
			// the scan; for example, "##12a4" fails at 'a'. An empty stored string has no
			// characters to check, so it counts as valid.
			Boolean valid = true;
			String stealthNumber = sharedPref.getString(
					"stealth_mode_number", "##1234");
			for (char c : stealthNumber.toCharArray()) {
				if (!PhoneNumberUtils.isDialable(c)) {
					valid = false;
					break;
				}
			}
			if (!valid) {

				// A rejected number is replaced with the same default used on read, written
				// synchronously with commit. A short toast then shows the string resource looked
				// up by name.
				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(context).edit();
				editor.putString("stealth_mode_number", "##1234");
				editor.commit();

				Toast.makeText(
						context,
						AppUtils.getStringByName(context,
								"stealth_mode_num_ko", "string"),
						Toast.LENGTH_SHORT).show();

			}
			
			
		}
		
		
		
		
		
	}

	
			

    
    
	
	
}
