/*
 * Answers whether a network is connected using the application context found through reflection
 * rather than one passed in, and every lookup step that comes back null leads to false.
 */
package com.elmemex.laguvirgounbukti;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. Its callers hold no Context, so it asks the
 * ConnectivityManager of the running application.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * False when no network is connected or the application cannot be found.
     */
    public static boolean isConnected() {
        Context context = currentApplication();
        if (context == null) return false;
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    private static Context currentApplication() {
        try {
            // ActivityThread.currentApplication() is a static method called reflectively; any
            // reflective failure or a result that is not a Context yields null, which isConnected
            // treats as offline.
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
    }
}
