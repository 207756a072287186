// Stand-in for Google Play services ads' InterstitialAd (com.google.android.gms.ads.InterstitialAd), which can't
// be had here. It never loads an ad, so it is never ready to show.
package com.google.android.gms.ads;

public class InterstitialAd {

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
