/*
 * A FileDeleteTask callback whose constructor only records its two arguments. onDeleted receives
 * whether the delete succeeded and does nothing with it, so nothing that relies on this callback
 * learns of the outcome.
 */
package com.mivorio.dev455392.app946063;

// The delete callback of AudioCacheService for a merged cache file; it does nothing when the delete completes.
final class AudioCacheService_DeleteCallback implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String path;

    AudioCacheService_DeleteCallback(AudioCacheService service, String cacheFilePath) {
        this.service = service;
        this.path = cacheFilePath;
    }

    /**
     * The result is ignored; service and path are stored but never read.
     */
    @Override
    public final void onDeleted(boolean success) {
    }
}
