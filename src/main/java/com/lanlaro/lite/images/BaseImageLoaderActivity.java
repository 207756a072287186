package com.lanlaro.lite.images;

import android.app.Activity;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Abstract Activity which holds the shared image loader instance.
 */
public abstract class BaseImageLoaderActivity extends Activity {

	/**
	 * Subclasses pass every image load through this one field.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

}
