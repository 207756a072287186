/*
 * Shows a swipeable full-screen pager of images whose paths arrive in the "viewer_array_imagenes"
 * extra. It starts at "viewer_posicion", or at the position saved before recreation. Each page
 * gets its own ImageView with a PhotoViewAttacher for zoom and pan, and the shared ImageLoader
 * fills it, with a spinner until the load ends and a toast on failure. A matrix listener may open
 * the upgrade dialog when the image is panned far left. An ad view is added to the layout when
 * AppUtils.createAdView returns one.
 */
package com.lanlaro.lite.images;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.google.android.gms.ads.AdView;
import com.lanlaro.lite.R;
import com.lanlaro.lite.main.MyApplication;
import com.lanlaro.lite.util.AppUtils;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImagePagerActivity extends BaseImageLoaderActivity {
    /**
     * Reassigned for each page the pager instantiates, so it refers to the most recently created
     * page, not necessarily the visible one.
     */
    private PhotoViewAttacher photoAttacher;
    /**
     * Shared by all pages and reset on each new page, so the dialog can appear again after the
     * pager creates another page.
     */
    Boolean swiped = false;
    ViewPager pager;
    DisplayImageOptions imageOptions;
    private AdView adView = null;
    private void setupAdView() {
        adView = AppUtils.createAdView(this);

        // When no ad view is created, the layout stays unchanged.
        if (adView != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            final RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            layout.addView(adView, params);
            AppUtils.loadAd(this, adView);
            layout.invalidate();
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_image_pager);
        ActionBar actionBar = getActionBar();
        actionBar.hide();
        Bundle bundle = getIntent().getExtras();
        assert bundle != null;
        String[] imageUrls = bundle.getStringArray("viewer_array_imagenes");
        // Rewrites each ".thu.hc" name to the matching ".hc" name; EncryptedBitmapDecoder decrypts
        // any key that contains ".hc".
        if (imageUrls != null)
            for(int i = 0;i < imageUrls.length;i++){
                imageUrls[i] = imageUrls[i].replace(".thu.hc", ".hc");
            }

        setupAdView();

        int pagerPosition = bundle.getInt("viewer_posicion", 0);

        // A position saved by a recreated activity wins over the one in the intent.
        if (savedInstanceState != null) {
            pagerPosition = savedInstanceState.getInt("STATE_POSITION");
        }

        // Disk caching is off, so decoded images are not written to the disk cache. RGB_565 uses 2
        // bytes per pixel instead of 4 for ARGB_8888, and EXACTLY scales each image to the view.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(false)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300))
                .build();

        pager = (ViewPager) findViewById(R.id.pager);
        // The pager's page count is the length of this array.
        pager.setAdapter(new ImagePagerAdapter(imageUrls));

        pager.setCurrentItem(pagerPosition);
    }

    @Override
    protected void onDestroy() {
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the activity is recreated.
        outState.putInt("STATE_POSITION", pager.getCurrentItem());
    }

    private class ImagePagerAdapter extends PagerAdapter {

        private String[] imageUrls;
        private LayoutInflater inflater;

        ImagePagerAdapter(String[] imageUrls) {
            this.imageUrls = imageUrls;
            inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return imageUrls.length;
        }

        @Override

        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without attaching; the view is added to the container at the end of this
            // method.
            View imageLayout = inflater.inflate(R.layout.item_pager_image, container, false);
            assert imageLayout != null;
            final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);


            photoAttacher = new PhotoViewAttacher(imageView);
            // Captured so the callback updates the attacher of its own page even after the field
            // has moved on to a later page.
            final PhotoViewAttacher pageAttacher = photoAttacher;

            photoAttacher.setOnMatrixChangeListener(new PhotoMatrixListener());
            swiped = false;

            imageLoader.displayImage("file://" + imageUrls[position], imageView, imageOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {


                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    spinner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The attacher is refreshed once the bitmap is set, so zoom and pan fit the
                    // new drawable.
                    pageAttacher.update();

                    spinner.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                    String message = null;
                    // Only DECODING_ERROR uses a localised string; the other reasons use fixed
                    // English text.
                    switch (failReason.getType()) {
                        case IO_ERROR:
                            message = "Input/Output error";
                            break;
                        case DECODING_ERROR:
                            message = AppUtils.getStringByName(ImagePagerActivity.this, "image_decr_error", "string");
                            break;
                        case NETWORK_DENIED:
                            message = "Downloads are denied";
                            break;
                        case OUT_OF_MEMORY:
                            message = "Out Of Memory error";
                            break;
                        case UNKNOWN:
                            message = "Unknown error";
                            break;
                    }
                    Toast.makeText(ImagePagerActivity.this, message, Toast.LENGTH_SHORT).show();

                    spinner.setVisibility(View.GONE);
                }
            });

            // The object returned is the view itself, which isViewFromObject relies on through
            // equals.
            container.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the adapter keeps no state; the page position is kept through
            // STATE_POSITION instead.
            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }

    private class PhotoMatrixListener implements PhotoViewAttacher.OnMatrixChangedListener {

        @Override
        public void onMatrixChanged(RectF rect) {
            // Called on every matrix change, before the edge check.
            MyApplication.refresh();

            //When panning left it detects image end after first movement, ignore first movement
            if (MyApplication.isPremium(ImagePagerActivity.this) && (rect.left < -200))
                if (!swiped) {
                    // The dialog opens only when isPremium returns true and the left edge is more
                    // than 200 pixels left of the view. Setting the flag first keeps later matrix
                    // changes on the same page from opening it again.
                    swiped = true;

                    AppUtils.showUpgradeDialog(ImagePagerActivity.this);
                }
        }

    }
}
