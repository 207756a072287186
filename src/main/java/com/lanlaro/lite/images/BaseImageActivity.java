/*
 * Adds to the image loader base one grid field that subclasses assign and fill.
 */
package com.lanlaro.lite.images;

import android.widget.AbsListView;

/**
 * Abstract Activity for the screens that show images in a grid: the shared image loader and the
 * grid it fills.
 */
public abstract class BaseImageActivity extends BaseImageLoaderActivity {

	protected AbsListView gridView;

}
