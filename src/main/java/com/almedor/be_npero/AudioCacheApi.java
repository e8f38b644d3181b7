package com.almedor.be_npero;

/**
 * What the audio cache tells its listeners.
 */
interface AudioCacheApi {

    interface StatusListener {
        /**
         * AudioCacheMap.setStatus calls this only when the status actually changes.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
