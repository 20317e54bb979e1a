/*
 * Runs on the IntentService worker thread, one intent at a time, turning a saved cache file into a
 * live map held by AudioCacheService. Every intent ends in exactly one local broadcast, whose
 * action suffix is the result and which carries the filename back so receivers can match it to
 * their request.
 */
package com.mivorio.dev455392.app946063;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new cache map, registers it with AudioCacheService under that
 * name and broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise. MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.FILENAME");
        File file = getFileStreamPath(filename);
        // Starting at FILE_NOT_FOUND means a missing file skips loading but still broadcasts.
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            // The map has no eviction listener, so if the file holds more entries than the current
            // limit, the oldest are evicted while reading and their files deleted without notice.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            try {
                cache.readFrom(file);
                // Registration comes only after the whole file has been read, so a read that fails
                // partway never exposes a half-filled map.
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            } catch (IOException ex) {
                ex.printStackTrace();
                result = "ERROR";
            }
        }
        // For example a successful load sends the action ending in broadcast.LOADED.
        Intent broadcastIntent = new Intent("com.mivorio.dev455392.app946063.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev455392.app946063.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.mivorio.dev455392.app946063.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev455392.app946063.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
