package com.almedor.be_npero;

/**
 * The cache's record of one remote file.
 */
class CacheItem {

    enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /**
     * One shared instance with mutable fields: changing it changes what every empty() call
     * returns.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    /** the key of the item: the remote file's uri */
    final String fileName;
    /** whether the downloaded file is in the cache */
    boolean cached;
    Status status = Status.NONE;
    /** where the download is stored */
    String path = "";
    /** how far the track was played */
    int progress;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    static CacheItem empty() {
        return EMPTY;
    }
}
