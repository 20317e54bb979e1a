/*
 * Declares the two calls a bound client makes on the cache service: merging a named cache and
 * starting one download.
 */
package com.mivorio.dev455392.app946063;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to a bound client besides its intents. AudioCacheService is the
 * implementation.
 */
interface AudioCacheApi {
    void loadAndMerge(String key);

    boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent onComplete);
}
