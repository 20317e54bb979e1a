/*
 * A mutable record with package-private fields and no checks. empty() gives an item in state NONE,
 * not complete, with file name "" and size 0.
 */
package com.mivorio.dev455392.app946063;

/** One entry of an AudioCacheMap: the cached file of a source URI and where it stands. */
class CacheItem {

    enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    CacheState state = CacheState.NONE;
    /** True once the whole file is downloaded to fileName. */
    boolean complete;
    /** The path of the cached file, or "" before one is set. */
    String fileName = "";
    int size;

    static CacheItem empty() {
        return new CacheItem();
    }
}
