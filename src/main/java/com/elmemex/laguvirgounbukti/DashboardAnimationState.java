/*
 * Process-wide flags, read and advanced by DashboardAdapter, that carry over between dashboard
 * screens because they are static.
 */
package com.elmemex.laguvirgounbukti;

/**
 * Shared by every dashboard: items fade in once as they first show (up to lastPosition), until a
 * tap that leaves the dashboard turns it off.
 */
public class DashboardAnimationState {

	public static boolean animateItems = true;

	public static int lastPosition = 0;
}
