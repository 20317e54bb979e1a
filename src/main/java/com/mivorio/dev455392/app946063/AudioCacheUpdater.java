/*
 * Handles one update request at a time on the IntentService worker thread. It enters the
 * foreground with the notification it shares with AudioCacheSaver, then loads a cache map, marks
 * one key as downloaded and writes the whole map back to the app file. Finally it answers with a
 * local broadcast.
 */
package com.mivorio.dev455392.app946063;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: in the cache file AUDIO_CACHE_FILENAME, which is not the service's current one,
 * marks KEY downloaded to PATH and saves the file. It uses the map registered under that name, or
 * else the file's entries. The SAVED or ERROR broadcast echoes every extra of the request, AUTOPLAY
 * and AUTOPLAY_INTENT included. Started with startForegroundService, so it enters the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.cacheFileNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.PATH");
        File file = getFileStreamPath(filename);
        // Starts as SAVED; only an IOException from reading or writing the file turns it into
        // ERROR.
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
            if (cache == null) {
                // With no registered map, a fresh one bounded by the service's maximum size is
                // filled from the file if it exists; a missing file leaves the map as constructed
                // before the key is set.
                cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                if (file.exists()) {
                    cache.readFrom(file);
                }
            }
            // Path, completeness and DOWNLOADED are set together, so the saved entry reads as a
            // finished download.
            cache.setPath(key, path);
            cache.setComplete(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cache.writeTo(file);
        } catch (IOException ex) {
            ex.printStackTrace();
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.mivorio.dev455392.app946063.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets the receiver get back the file name, key, path and
        // autoplay extras without keeping them itself.
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
