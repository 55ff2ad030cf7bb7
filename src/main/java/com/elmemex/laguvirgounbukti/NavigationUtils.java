/*
 * Opens a screen by class name. The package manager's activity lookup serves only as an existence
 * check, and its result is discarded. When an activity of that name exists in this app it is
 * started with the options. Otherwise the class is loaded by reflection, built through its
 * no-argument constructor, and its runIntent(Context) is called. Any failure on that reflective
 * path is logged, never thrown.
 */
package com.elmemex.laguvirgounbukti;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class NavigationUtils {

	/**
	 * Starts the activity of that class name, with the given options (null for none), when the
	 * manifest lists one; any other class is a link (as Market132852) whose runIntent(Context)
	 * opens what it links to.
	 */
	public static void startActivity(Context context, String className, Bundle options) {
		try {
			context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0);
		} catch (PackageManager.NameNotFoundException e) {
			try {
				Class<?> linkClass = Class.forName(className);
				linkClass.getMethod("runIntent", Context.class).invoke(linkClass.newInstance(), context);
			} catch (Exception ex) {
				Log.e("NavigationUtils", "Cannot open " + className, ex);
			}
			return;
		}
		context.startActivity(new Intent().setClassName(context, className), options);
	}
}
