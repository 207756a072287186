// Stand-in for Google Play services ads' AdView (com.google.android.gms.ads.AdView), which can't be had here.
// A plain empty view with the members the app calls; it never loads an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
