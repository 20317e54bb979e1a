/*
 * Each method returns a constant, so in the code that reads these settings, a branch for the
 * opposite answer is never taken.
 */
package com.mivorio.dev455392.app946063;

/**
 * The cache settings that AudioCacheService and the screens read. No screen offers to change them,
 * so they hold their defaults: the cache is used, downloads are kept, and queued items wait for a
 * request instead of downloading by themselves.
 */
final class CachePrefs {

    private CachePrefs() {
    }

    static boolean canUseCache() {
        return true;
    }

    static boolean keepDownloads() {
        return true;
    }

    static boolean autoDownload() {
        return false;
    }
}
