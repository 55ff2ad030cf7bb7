package com.elmemex.laguvirgounbukti;

/**
 * Something whose cache entries change state, and the callback that hears of each change.
 */
public interface StatusNotifier {

    interface StatusCallback {
        /**
         * fileName is the URI key of the entry whose state became state.
         */
        void onStatusChanged(String fileName, CacheItem.CacheState state);
    }
}
