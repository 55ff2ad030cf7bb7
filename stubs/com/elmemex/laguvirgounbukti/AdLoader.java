/*
 * The two-argument loadAd passes CONTENT on, and both loadAd overloads and reset have empty
 * bodies, so no ad is ever loaded and the layout is left untouched.
 */
package com.elmemex.laguvirgounbukti;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad loader: the ad network SDK is served by no registry here and ads are not
 * rebuilt, so it loads no ad and leaves the ad layouts empty.
 */
public final class AdLoader {

	private AdLoader() {
	}

	public static void loadAd(Activity activity, LinearLayout adLayout) {
		loadAd(activity, adLayout, AdType.AdPlacement.CONTENT);
	}

	public static void loadAd(Activity activity, LinearLayout adLayout, AdType.AdPlacement placement) {
	}

	public static void reset() {
	}
}
