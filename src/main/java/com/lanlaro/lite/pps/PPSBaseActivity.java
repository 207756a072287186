/*
 * Base for presentation screens. A subclass creates the adapter, pager and indicator in onCreate,
 * and this class builds a two-item action menu over them. Next (id 1) moves the pager one page
 * forward, and id 2 opens SetupActivity and finishes this screen. Selecting the last page hides
 * Next and sets reachedEnd. That flag is saved under one bundle key and read back on create, so
 * Next stays hidden after the activity is recreated. Back moves the whole task to the background.
 */
package com.lanlaro.lite.pps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.lanlaro.lite.R;
import com.lanlaro.lite.main.AppSettings;
import com.lanlaro.lite.main.SetupActivity;
import com.viewpagerindicator.PageIndicator;

public abstract class PPSBaseActivity extends FragmentActivity {
    PPSPagerAdapter adapter;
    ViewPager pager;
    PageIndicator indicator;
    private Menu optionsMenu;
    /**
     * Set once the last page has been selected. onCreate and onSaveInstanceState read and write it
     * under the same bundle key.
     */
    private Boolean reachedEnd = false;

    @Override
    public void onBackPressed() {
        // The task is sent to the background instead of finishing this activity, so Back does not
        // close the presentation.
        moveTaskToBack(true);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Raises the shared outsideScreenOpen flag; nothing in this class clears it.
        AppSettings.outsideScreenOpen = true;
        if (savedInstanceState != null && savedInstanceState.containsKey("FragmentActivity:llegadaAlFinal")) {
            reachedEnd = savedInstanceState.getBoolean("FragmentActivity:llegadaAlFinal");
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        optionsMenu = menu;
        // The page listener uses optionsMenu, so it is attached only here, once the menu exists.
        indicator.setViewPager(pager);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // adapter.getCount() returns the page count, so this fires on the last page and hides
                // Next (id 1) from then on.
                if (i == adapter.getCount()-1) {
                    optionsMenu.findItem(1).setVisible(false);
                    reachedEnd = true;
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // The ids 2 and 1 are the ones onOptionsItemSelected switches on and the page listener
        // looks up, so all three places must agree.
        final MenuItem setupItem = menu.add(Menu.NONE, 2, Menu.NONE,
            R.string.action_goto);
        final MenuItem nextItem = menu.add(Menu.NONE, 1, Menu.NONE,
            R.string.action_next);

        nextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
            | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        setupItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
            | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // After recreation, a reachedEnd restored as true hides Next as soon as it is added.
        if (reachedEnd && optionsMenu != null) {
            optionsMenu.findItem(1).setVisible(false);
        }

        return true;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("FragmentActivity:llegadaAlFinal", reachedEnd);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean resultado = true;
        switch (item.getItemId()) {
            case 1 :
                // Moves one page forward. For example, with 4 pages it goes from page 2 to page 3,
                // the last one, and the listener then hides Next.
                pager.setCurrentItem(pager.getCurrentItem() + 1);
                break;
            case 2 :
                Intent intent = new Intent(PPSBaseActivity.this,
                        SetupActivity.class);
                startActivity(intent);
                // Finishing after starting SetupActivity takes the presentation off the back
                // stack, so Back from setup does not return here.
                finish();
                break;
            default :
                resultado = super.onOptionsItemSelected(item);
        }
        return resultado;
    }
}
