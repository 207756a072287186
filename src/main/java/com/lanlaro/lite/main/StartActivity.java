package com.lanlaro.lite.main;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.lanlaro.lite.pps.PPSActivity;

import wei.mark.standout.StandOutWindow;

/**
 * Entry activity: forwards to the pattern screen, the login or the item list
 * depending on the startup state.
 */

public class StartActivity extends BaseActivity {

    private static CardRepository repository = null;
    private static AppSettings settings = null;

    private Boolean locked = false;

    private int retryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Startup state is recomputed only while startupState is nonzero; once it is 0, later
        // launches skip the settings and repository setup and go straight to the item list.
        if (CardRepository.startupState != 0) {

            settings = AppSettings.getInstance();
            settings.setContext(this);
            settings.loadSettings();

            repository = CardRepository.getInstance();

            CardRepository.startupState = repository
                    .getStartupState(StartActivity.this);
        }

        // State 1 opens the pattern screen, 2 or a locked session opens the login in mode 4, 3 shows
        // an error and closes, and 0 closes the floating panel and opens the item list.
        if (CardRepository.startupState == 1) {
            if (!locked) {
                Intent intent = new Intent(this, PPSActivity.class);
                startActivity(intent);
                StartActivity.this.finish();
            }
        } else {
            // The branches exclude each other, so a locked session never reaches the item list.
            if (CardRepository.startupState == 2 || !AppSettings.sessionUnlocked) {
                Intent intent = new Intent(this, activity_login.class);
                Bundle b = new Bundle();
                b.putInt("modo", 4);
                intent.putExtras(b);
                startActivity(intent);
                StartActivity.this.finish();
            } else if (CardRepository.startupState == 3) {
                Toast.makeText(
                        StartActivity.this,
                        "Error de Inicializacion de componentes. La aplicacion se cerrar\u00e1",
                        Toast.LENGTH_LONG).show();
                StartActivity.this.finish();
            } else if (CardRepository.startupState == 0) {
                StandOutWindow.closeAll(StartActivity.this, LogPassPanelBox.class);
                Intent intent = new Intent(this, ItemListActivity.class);
                startActivity(intent);
                StartActivity.this.finish();
            }
        }
    }

}
