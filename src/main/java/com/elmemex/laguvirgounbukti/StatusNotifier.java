/*
 * Declares the callback through which cache entries report each change of state, keyed by their
 * URI.
 */
package com.elmemex.laguvirgounbukti;

/**
 * Something whose cache entries change state, and the callback that hears of each change.
 */
public interface StatusNotifier {

    interface StatusCallback {
        /**
         * uri is the key of the entry whose state became state.
         */
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
