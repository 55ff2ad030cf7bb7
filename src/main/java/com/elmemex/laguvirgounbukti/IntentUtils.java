package com.elmemex.laguvirgounbukti;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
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
		return id.length() > 0 ? "android?p=" + id : "";
	}


	/** The alternate store's page for the package in the store link; null when there is none. */
	public static String getAlternateStoreLink(Context context, String link) {
		String id = packageOf(link);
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


	private static String packageOf(String link) {
		int start = link.indexOf("id=");
		if (start < 0 || (start > 0 && link.charAt(start - 1) != '?' && link.charAt(start - 1) != '&')) {
			return "";
		}
		int end = link.indexOf('&', start);
		return link.substring(start + 3, end < 0 ? link.length() : end);
	}
}
