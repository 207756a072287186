/*
 * Launcher with no screen of its own: it closes at once when no database exists, and otherwise
 * opens the login activity in a new task with modo 4, then finishes itself.
 */
package com.lanlaro.lite.main;

import android.content.Intent;
import android.os.Bundle;

public class StartHiddenAppActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!CardRepository.databaseExists(StartHiddenAppActivity.this)) {
            finish();
        } else {
	    		Intent intent = new Intent(this, activity_login.class);
	    	    Bundle b = new Bundle();
	    	    b.putInt("modo", 4); 
	    	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	    intent.putExtras(b);
	    	    startActivity(intent);
        	
            StartHiddenAppActivity.this.finish();
        }
	}

}
