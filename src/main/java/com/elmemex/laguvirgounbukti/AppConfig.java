/*
 * Holds build-time store settings and the small lookups screens use: the store page to share, a
 * screen's position in the dashboard list, and the app's display name.
 */
package com.elmemex.laguvirgounbukti;

import android.content.Context;

import java.util.Arrays;

public class AppConfig {

	public static final int STORE_GOOGLE = 0;
	public static final int STORE_AMAZON = 1;
	public static final int STORE_ALTERNATE = 2;

	/** The store this build is published in. */
	public static final int STORE = STORE_GOOGLE;

	/** The alternate store's page for an app, followed by the app's package; empty when there is none. */
	public static final String ALTERNATE_STORE_URL = "";


	/** The web page of this app in its store, as shared with others. */
	public static String getStoreLink(Context context) {
		// The Play-style "details?id=" path is built first; the other store branches hand that
		// same path to IntentUtils.
		String link = "details?id=" + context.getPackageName();
		if (IntentUtils.isAmazonStore()) {
			return "http://www.amazon.com/gp/mas/dl/" + IntentUtils.extractAppId(link);
		} else if (IntentUtils.isAlternateStore()) {
			return IntentUtils.getAlternateStoreLink(context, link);
		}
		return "http://play.google.com/store/apps/" + link;
	}


	/** The position of the screen among the dashboard's items; -1 for a screen it does not list. */
	public static int getNavigationId(Context context) {
		// Only the context's own class name is looked up, so an activity must pass itself; indexOf
		// gives the first position when a name is listed twice.
		return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(context.getClass().getName());
	}


	/** Which of the app's names the screens name it by; this build has one, app_name. */
	public static int getDefaultNameIndex(Context context) {
		return 0;
	}


	/** The app's name at that index, as a "listening to" text names it when no track is known. */
	public static String getName(Context context, int index) {
		// The index is not consulted; every index yields app_name.
		return context.getString(R.string.app_name);
	}
}
