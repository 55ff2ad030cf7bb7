/*
 * Rebuilds a Uri as a string from its parts, passing each part through part so that the flags
 * keep, clean or drop it, then parses the result. toIntentUri is the fixed flag set used before a
 * link goes into an intent.
 */
package com.elmemex.laguvirgounbukti;

import android.net.Uri;

import java.util.Locale;

/**
 * Rebuilds a link part by part before it goes into an intent. The parts are those of
 * scheme://user@host:port/path?query#fragment; an opaque link (tel:, mailto:) holds a scheme, a
 * path (what stands before its '?') and a query. The flags give each part one of two forms: kept as
 * written, or cleaned (whitespace, written or escaped, removed; the scheme and host, which do not
 * tell case apart, lower-cased). A part with neither flag is dropped.
 * Part n is kept by bit n / 3 * 6 + n % 3 and cleaned by the bit three above it, so
 * 5432 cleans the scheme, user, host and path and keeps the query and fragment (tel, sms, market);
 * 5418 keeps the user as written (mailto, geo); 5383 cleans the path only (vnd.youtube, whose
 * video id may stand as a host and tells case apart). No caller keeps a port.
 */
public class UriBuilderUtils {

	private static final int SCHEME = 0, USER_INFO = 1, HOST = 2, PORT = 3, PATH = 4, QUERY = 5, FRAGMENT = 6;


	public static Uri normalize(Uri uri, int flags) {
		StringBuilder link = new StringBuilder();
		// A dropped scheme also drops its colon.
		append(link, "", part(uri.getScheme(), SCHEME, flags), ":");
		String path = uri.getEncodedPath();
		String query = uri.getEncodedQuery();
		// An opaque link has no authority, so its scheme-specific part is split at the first '?':
		// tel:555?x gives path 555 and query x.
		if (uri.isOpaque()) {
			path = uri.getEncodedSchemeSpecificPart();
			int start = path.indexOf('?');
			query = start < 0 ? null : path.substring(start + 1);
			path = start < 0 ? path : path.substring(0, start);
		} else if (uri.getEncodedAuthority() != null) {
			// Only a link with an authority gets "//"; file:/a puts its path right after the
			// colon.
			link.append("//");
			append(link, "", part(uri.getEncodedUserInfo(), USER_INFO, flags), "@");
			append(link, "", part(uri.getHost(), HOST, flags), "");
			// getPort gives -1 when the link has no port, and that counts as no part.
			append(link, ":", part(uri.getPort() < 0 ? null : String.valueOf(uri.getPort()), PORT, flags), "");
		}
		append(link, "", part(path, PATH, flags), "");
		append(link, "?", part(query, QUERY, flags), "");
		append(link, "#", part(uri.getEncodedFragment(), FRAGMENT, flags), "");
		return Uri.parse(link.toString());
	}


	/** The link as an intent takes it: the scheme and host lower-cased, as intent filters match them; the rest as written. */
	public static Uri toIntentUri(Uri uri) {
		int flags = kept(USER_INFO) | kept(PORT) | kept(PATH) | kept(QUERY) | kept(FRAGMENT);
		// Shift binds tighter than |, so each cleaned bit is added on its own: 2+64+128+256+4096
		// kept plus 8+32 cleaned gives 4586.
		return normalize(uri, flags | kept(SCHEME) << 3 | kept(HOST) << 3);
	}


	private static int kept(int part) {
		// Kept bits are scheme 0, user 1, host 2, port 6, path 7, query 8 and fragment 12.
		return 1 << (part / 3 * 6 + part % 3);
	}


	/** The part in the form the flags give it; null when they drop it. */
	private static String part(String value, int part, int flags) {
		if (value == null) {
			return null;
		} else if ((flags & kept(part) << 3) != 0) {
			// The cleaned form is checked first, so it wins when both flags are set. The pattern
			// removes whitespace and the escapes %09, %0A, %0D and %20, so "55%2055" becomes
			// "5555".
			value = value.replaceAll("\\s|%(09|0[aAdD]|20)", "");
			return part == SCHEME || part == HOST ? value.toLowerCase(Locale.ROOT) : value;
		}
		return (flags & kept(part)) != 0 ? value : null;
	}


	private static void append(StringBuilder link, String before, String value, String after) {
		if (value != null) {
			link.append(before).append(value).append(after);
		}
	}
}
