package com.lanlaro.lite.images;

import android.app.Activity;

import com.b.a.b.d_2;

/**
 * Abstract Activity which holds the shared image loader instance.
 */
public abstract class BaseImageLoaderActivity extends Activity {

	/**
	 * Subclasses pass every image load through this one field.
	 */
	protected d_2 imageLoader = d_2.a();

}
