package com.elmemex.laguvirgounbukti;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;

public class ThemeUtils {

	/** The theme the manifest gives that activity; the application's theme for a class that is none. */
	public static Resources.Theme getActivityTheme(Context context, String className) {
		int themeResId = context.getApplicationInfo().theme;
		try {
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
		return theme.resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}
}
