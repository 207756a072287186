/*
 * Builds the about screen: text views for app info, translators and licenses, plus buttons that
 * open this app's store page, share it through a chooser, show the changelog dialog and, in the
 * lite build, open a second fixed store listing. onCreate finds each view once and stores it in a
 * field; the show methods then fill those fields, so they must run after the lookups. Sharing sets
 * AppSettings.outsideScreenOpen before the chooser opens, and onActivityResult clears it when the
 * chooser returns.
 */
package com.lanlaro.lite.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanlaro.lite.R;
import com.lanlaro.lite.util.AppUtils;

import java.util.Locale;

/**
 * Activity con la informaci\u00f3n de la aplicaci\u00f3n
 */
public class activity_about  extends BaseActivity {

	/**
	 * Set in onCreate to the lower-cased package name and used to build both the store link and
	 * the shared link.
	 */
	private String packageName;
	
	private Button rateButton = null;
	private Button recommendButton = null;
	private TextView infoText = null;
	private TextView licensesText = null;
	private TextView translatorsText = null;

	private Button changelogButton = null;
	private TextView changelogText = null;

	private Button upgradeButton = null;
	private TextView upgradeSeparator = null;
	private TextView upgradeInfoText = null;
	
	private void openStore() {
				
		// Any exception from starting the store view, such as no app handling the market scheme,
		// is caught, so the screen stays open.
		try {
        	Intent intent = new Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=" + packageName));
        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	startActivity(intent);
    	} catch (Exception e) {
        	e.getStackTrace();
    	}		
	}
	
	private void openLanlaRoStore() {
		
			// Same as openStore but for a fixed store id instead of this package; only the upgrade
			// button calls it.
			try {
	        	Intent intent = new Intent(
	            Intent.ACTION_VIEW,
	            Uri.parse("market://details?id=com.lanlaro"));
	        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	startActivity(intent);
	    	} catch (Exception e) {
	        	e.getStackTrace();
	    	}		
		}
	
	/**
	 * outsideScreenOpen is set while the chooser is open. onActivityResult sets it back to false for
	 * request code 10100 or for any cancelled result.
	 */
	private void shareApp() {
		AppSettings.outsideScreenOpen = true;
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // This flag removes the chooser from the task when the task is reset from the launcher.
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // The shared text is a localized string looked up by name, a space, and a store web link
        // ending in the lower-cased package name.
        String msg = AppUtils.getStringByName(activity_about.this,
                "contenidos1", "string") + " " + "https://play.google.com/store/apps/details?id="
                + packageName;
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivityForResult(
                Intent.createChooser(sendIntent, AppUtils.getStringByName(
                        activity_about.this, "ctx_menu_mail", "string")), 10100);
    }
	
	private void showInfo() {
		
		StringBuilder sb = new StringBuilder();
		// Only the title line differs between lite and full builds; every line below it is the
		// same in both.
		if (!MyApplication.getInstance().isLiteVersion(this))
		{
			sb.append("Vaultkeep").append('\n');
		}
		else
			sb.append("Vaultkeep Lite").append('\n');
		
		sb.append("Version: ").append(MyApplication.getInstance().getVersionName(this)).append('\n');
		sb.append("Copyright ").append('\u00A9').append(" 2012-2014. All rights reserved.").append('\n');
		sb.append("Web site: www.vaultkeep.example").append('\n');
		sb.append("Email: support@vaultkeep.example").append('\n');

		infoText.setText(sb.toString());
	}
	
	private void showLicenses() {
		StringBuilder sb = new StringBuilder();
		
		// The builder is passed directly because setText takes a CharSequence; the trailing
		// newline stays in the view.
		sb.append(AppUtils.getStringByName(this,"licenses_text","string")).append('\n');
		
		licensesText.setText(sb);
	}

	private void showTranslators() {
		StringBuilder sb = new StringBuilder();
		
		sb.append(AppUtils.getStringByName(this,"translators_text","string")).append('\n');
		
		translatorsText.setText(sb);
	}
	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 10100 || resultCode == Activity.RESULT_CANCELED) {
			AppSettings.outsideScreenOpen = false;
		}
	}
	
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.about_activity);
	        
	        // Lower-casing here makes the store link and the shared link use the same form of the
	        // package name.
	        packageName = getPackageName().toLowerCase(Locale.getDefault());
	        
	        getActionBar().setDisplayHomeAsUpEnabled(true);
	        
	        rateButton = (Button) findViewById(R.id.rate_button_app);
	        recommendButton = (Button) findViewById(R.id.reco_button_app);
		changelogButton = (Button) findViewById(R.id.log_button_app);
	        infoText = (TextView) findViewById(R.id.text_info_app);
	        licensesText = (TextView) findViewById(R.id.text_licences);
	        translatorsText = (TextView) findViewById(R.id.translators_text);
		changelogText = (TextView) findViewById(R.id.log_text_app);
		upgradeButton = (Button) findViewById(R.id.upgrade_button_app);
		upgradeSeparator = (TextView) findViewById(R.id.text_upgrade_list_separator);
		upgradeInfoText = (TextView) findViewById(R.id.text_upgrade_info_app);

		//In case it is a paid version, hide the "Upgrade" button (can't upgrade if we are upgraded)
		if (!MyApplication.getInstance().isLiteVersion(this)) {
			// The separator and info text are hidden together with the button, so the paid build
			// shows no empty upgrade section.
			upgradeButton.setVisibility(View.GONE);
			upgradeSeparator.setVisibility(View.GONE);
			upgradeInfoText.setVisibility(View.GONE);
		}

		// The listener is set in every build; in the paid build the button is GONE, so it cannot
		// be clicked.
		upgradeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity_about.this.openLanlaRoStore();
			}
		});

		//Ensure changelog title is in caps
		changelogText.setText(
				AppUtils.getStringByName(this, "changelog_full_title", "string").toUpperCase(Locale.getDefault()));
		
		changelogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click builds a new StartupDialog and shows a fresh changelog dialog.
				new StartupDialog(activity_about.this).createChangelogDialog().show();
			}
		});
		
		 rateButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                activity_about.this.openStore();
	            }
	        });

	        recommendButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                activity_about.this.shareApp();
	            }
	        });
	        
			// These calls come last because they write into the view fields found above; called
			// earlier, those fields would still be null.
			showInfo();
			showTranslators();
			showLicenses();
	    }	 

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		
		// Matches the up arrow enabled in onCreate and simply closes this activity.
		if (item.getItemId() == android.R.id.home) {
			finish();
			
			handled = true;
			
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
}
