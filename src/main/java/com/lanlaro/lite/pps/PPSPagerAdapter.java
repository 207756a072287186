/*
 * Supplies the presentation pages. For each position it looks up the title, subtitle and content
 * strings by resource name and pairs them with an image key in a new PPSFragment. The page count
 * is the length of titles.
 */
package com.lanlaro.lite.pps;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lanlaro.lite.util.AppUtils;

/**
 * A pager adapter for the multiple pages of the PPSFragment.
 */
class PPSPagerAdapter extends FragmentPagerAdapter {
    /**
     * The four arrays are read at the same index, so their entries must stay aligned. Each array
     * is indexed modulo its own length.
     */
    protected static final String[] titles = new String[] { "cabecera1s1",
        "cabecera1s2", "publi_image_feature_title","cabecera_pps_cloud" };
    protected static final String[] subtitles = new String[] { "cabecera2s1",
        "cabecera2s2", "cabecera2s2","cabecera2s2" };
    protected static final String[] contents = new String[] { "contenidos1",
        "contenidos2", "publi_image_feature","pps_text_3" };

    protected static final String[] images = new String[] {"icon","w1","w2","w3"};
    private Context context = null;
    
    /**
     * Fixed at 4; adding a page means extending all four arrays.
     */
    private int count = titles.length;

    public PPSPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return PPSFragment.newInstance(AppUtils.getStringByName(context,titles[position % titles.length],"string"),
        		AppUtils.getStringByName(context,subtitles[position % subtitles.length],"string"),
        		AppUtils.getStringByName(context,contents[position % contents.length],"string"),images[position % images.length]);
    }

    public void setContext(Context context){
    	this.context = context;
    }

    @Override
    public int getCount() {
        return count;
    }
}
