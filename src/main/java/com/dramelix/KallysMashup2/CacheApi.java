package com.dramelix.KallysMashup2;

/**
 * The audio cache as the rest of the app sees it.
 */
public interface CacheApi {

    /**
     * Told of every status change of a cache item; fileName is the item's key (its URI).
     */
    interface CacheStatusListener {
        void onStatusChanged(String fileName, CacheItem.ItemStatus status);
    }
}
