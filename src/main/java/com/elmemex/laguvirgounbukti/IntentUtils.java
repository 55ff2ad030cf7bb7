/*
 * Static helpers for starting external intents: store checks against AppConfig.STORE, reading a
 * package out of store links, viewing with a fallback, composing SMS and opening this app's own
 * screens by class name. The store-link helpers share packageOf, which finds the id parameter.
 */
package com.elmemex.laguvirgounbukti;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

public class IntentUtils {

	public static boolean isAmazonStore() {
		return AppConfig.STORE == AppConfig.STORE_AMAZON;
	}


	public static boolean isAlternateStore() {
		return AppConfig.STORE == AppConfig.STORE_ALTERNATE;
	}


	/**
	 * The app's part of an Amazon Appstore link ("android?p=" and the package) for a store link
	 * holding "id=" and the package, as "details?id=com.example"; "" when it holds none.
	 */
	public static String extractAppId(String link) {
		String id = packageOf(link);
		// Example: "details?id=com.example&hl=en" gives "android?p=com.example".
		return id.length() > 0 ? "android?p=" + id : "";
	}


	/** The alternate store's page for the package in the store link; null when there is none. */
	public static String getAlternateStoreLink(Context context, String link) {
		String id = packageOf(link);
		// Null also when ALTERNATE_STORE_URL is empty; otherwise the package is appended straight
		// to that base.
		return id.length() > 0 && AppConfig.ALTERNATE_STORE_URL.length() > 0 ? AppConfig.ALTERNATE_STORE_URL + id : null;
	}


	/** Opens url, or fallbackUrl when no app takes url; a toast when no app takes either. */
	public static void openWithFallback(Context context, String url, String fallbackUrl) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}


	/**
	 * The intent that writes the message of an sms or smsto link (sms:555?body=text) in a messaging
	 * app: the number under the link's scheme, the body as the sms_body extra.
	 */
	public static Intent createSmsIntent(Uri uri, String scheme) {
		String link = uri.getEncodedSchemeSpecificPart();
		int start = link.indexOf('?');
		// For sms:555?body=hi%20there the scheme-specific part is 555?body=hi%20there, so the data
		// becomes sms:555 and the body extra "hi there", decoded from the still-encoded part.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":" + (start < 0 ? link : link.substring(0, start))));
		// Without a "?" no parameters are read, and parameters other than body are dropped.
		for (String parameter : start < 0 ? new String[0] : link.substring(start + 1).split("&")) {
			if (parameter.startsWith("body=")) {
				intent.putExtra("sms_body", Uri.decode(parameter.substring(5)));
			}
		}
		return intent;
	}


	/**
	 * Opens the screen of this app an app link names (andromo://Html107896/page.html): the host is
	 * the screen's class in this package, the path, if any, the page it opens at. False when the
	 * app has no such screen.
	 */
	public static boolean openAppLink(Context context, Uri uri) {
		String className = IntentUtils.class.getPackage().getName() + "." + uri.getHost();
		try {
			// Looking the class up in the package manager first turns a link to a missing or
			// undeclared screen into a false result instead of an ActivityNotFoundException.
			context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		Intent intent = new Intent().setClassName(context, className);
		if (uri.getPath() != null && uri.getPath().length() > 0) {
			intent.putExtra("com.elmemex.laguvirgounbukti.NAVIGATION_PAGE", uri.getPath());
		}
		context.startActivity(intent);
		return true;
	}


	/** Views the url in the app that takes it; ActivityNotFoundException when none does. */
	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}


	private static String packageOf(String link) {
		int start = link.indexOf("id=");
		// id= only counts at the start or right after ? or &, so "details?valid=x" yields ""
		// rather than "x".
		if (start < 0 || (start > 0 && link.charAt(start - 1) != '?' && link.charAt(start - 1) != '&')) {
			return "";
		}
		int end = link.indexOf('&', start);
		// The package runs to the next & or to the end of the link.
		return link.substring(start + 3, end < 0 ? link.length() : end);
	}
}
