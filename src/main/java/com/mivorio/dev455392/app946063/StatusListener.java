/*
 * A callback for each URI's cache state change, which receives the new state.
 */
package com.mivorio.dev455392.app946063;

/** Told of every status change in an AudioCacheMap. */
interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState state);
}
