/*
 * Resolves themes, attribute resource ids and colours, either from a context's theme or from the
 * theme the manifest gives an activity. Each method is stateless, and the colour readers recycle
 * their TypedArray before returning.
 */
package com.elmemex.laguvirgounbukti;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public class ThemeUtils {

	/** The theme the manifest gives that activity; the application's theme for a class that is none. */
	public static Resources.Theme getActivityTheme(Context context, String className) {
		// The application theme is the fallback when the lookup below throws
		// NameNotFoundException.
		int themeResId = context.getApplicationInfo().theme;
		try {
			// getThemeResource gives the activity's own theme, or the application's theme when the
			// activity sets none.
			themeResId = context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
		} catch (PackageManager.NameNotFoundException e) {
		}
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(themeResId, true);
		return theme;
	}


	/** The resource id the theme's attribute names, or 0 when it names none. */
	public static int resolveAttributeResourceId(Resources.Theme theme, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs true follows references until it reaches a final value.
		return theme.resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}


	/** The resource id the context's theme attribute names, or 0 when it names none. */
	public static int getAttrResourceId(Context context, int attr) {
		return resolveAttributeResourceId(context.getTheme(), attr);
	}


	/** The context with the theme (an overlay such as the toolbar's) applied over its own. */
	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}


	/** The theme's primary text colour. */
	public static int getTextColor(Context context) {
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}


	/** The theme's secondary text colour, or the given colour when the theme has none. */
	public static int getSecondaryTextColor(Context context, int defaultColor) {
		TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
		// obtainStyledAttributes reads from the context's theme; the default applies when the
		// theme leaves the attribute unset.
		int color = values.getColor(0, defaultColor);
		// A TypedArray comes from a shared pool and must be recycled once it has been read.
		values.recycle();
		return color;
	}


	/** The colour the theme's attribute names (a colour or a colour list's default), or 0. */
	public static int getAttrColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[]{attr});
		// With a default of 0, an unset attribute reads the same as a transparent colour.
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}
}
