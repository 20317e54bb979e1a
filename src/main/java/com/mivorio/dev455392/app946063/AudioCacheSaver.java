/*
 * Runs one save request at a time on the IntentService worker thread. onStartCommand puts the
 * service in the foreground before the base class queues the intent, and onHandleIntent then looks
 * up the registered map, writes it and reports the outcome. cacheFileNotification is shared with
 * AudioCacheUpdater, which shows it under the same notification id.
 */
package com.mivorio.dev455392.app946063;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that app file, and
 * broadcasts SAVED, or ERROR when no map is registered or the write fails. Started with
 * startForegroundService, so it enters the foreground at each start.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a foreground cache-file service: AudioCacheSaver and AudioCacheUpdater. */
    static Notification cacheFileNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This must run at every start, before the base class queues the intent, because a service
        // launched with startForegroundService has to enter the foreground soon or the platform
        // stops it.
        startForeground(R.id.audio_cache_file_notification, cacheFileNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
        // Stays ERROR both when no map is registered under the name and when writeTo throws; only
        // a completed write turns it into SAVED.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // The result is the action suffix, so listeners register for the SAVED and ERROR actions
        // separately, and the FILENAME extra tells them which file the outcome belongs to.
        Intent broadcastIntent = new Intent("com.mivorio.dev455392.app946063.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev455392.app946063.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
