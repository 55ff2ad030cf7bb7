/*
 * Small static tests and rewrites of links, for display and for the dialer.
 */
package com.elmemex.laguvirgounbukti;

import android.net.Uri;

public class UrlUtils {

	/** The scheme of links to the app's own screens; IntentUtils.openAppLink opens them. */
	private static final String APP_LINK_SCHEME = "andromo";


	public static boolean isAppLink(Uri uri) {
		// A null scheme gives false, and the match is case-sensitive.
		return APP_LINK_SCHEME.equals(uri.getScheme());
	}


	/** The link as a user reads it, its escapes decoded. */
	public static String toDisplayString(Uri uri) {
		return Uri.decode(uri.toString());
	}


	/** A display string cut to its last 40 characters, where a file's name stands. */
	public static String shortenDisplayString(String displayString) {
		// A 50-character string becomes an ellipsis plus its last 39 characters, 40 in all.
		return displayString.length() <= 40 ? displayString : "\u2026" + displayString.substring(displayString.length() - 39);
	}


	/** The tel link written opaque, as the dialer reads it: tel://555 becomes tel:555. */
	public static Uri toTelUri(Uri uri) {
		return Uri.parse("tel:" + uri.getEncodedSchemeSpecificPart().replaceFirst("^/+", ""));
	}


	/** True for a file on the device, as the bundled pages under file:///android_asset/. */
	public static boolean isLocalUri(Uri uri) {
		// Any file scheme counts, not only assets.
		return "file".equals(uri.getScheme());
	}
}
