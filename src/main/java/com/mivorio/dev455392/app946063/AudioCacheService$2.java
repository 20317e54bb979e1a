package com.mivorio.dev455392.app946063;

// listener that does nothing upon delete completion
final class AudioCacheService$2 implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String path;

    AudioCacheService$2(AudioCacheService service, String cacheFilePath) {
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
