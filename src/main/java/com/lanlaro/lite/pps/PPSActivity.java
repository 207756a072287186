/*
 * Builds the presentation screen by inflating its layout, giving the ViewPager a PPSPagerAdapter
 * and tying the underline indicator to that pager. The action menu, the Back behaviour and the
 * saved end-of-pages flag come from PPSBaseActivity.
 */
package com.lanlaro.lite.pps;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.lanlaro.lite.R;
import com.viewpagerindicator.UnderlinePageIndicator;

/**
 * Activite that creates a multiple pages presentation using ViewPager and a Fragment.
 */
public class PPSActivity extends PPSBaseActivity {
	/**
	 * Hands orientation back to the device sensor. onDestroy calls it, so the orientation is
	 * released when the presentation closes.
	 */
	private void unlockOrientation(){
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_underlines);

        adapter = new PPSPagerAdapter(getSupportFragmentManager());
        // getItem resolves every page string through this context, so it is set before the pager
        // receives the adapter and asks for pages.
        adapter.setContext(this.getBaseContext());

        pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(adapter);

        indicator = (UnderlinePageIndicator)findViewById(R.id.indicator);

        indicator.setViewPager(pager);

    }
	@Override
	protected void onDestroy() {
        super.onDestroy();
        unlockOrientation();
	}


}
