/*
 * Keeps one map of cached audio downloads current at a time, under a string key, and drives
 * separate downloader, saver, loader and updater services by intent, following their results
 * through four local-broadcast receivers. downloadItem enters the foreground and counts each
 * download it starts; the downloader's events update item status and the progress notification,
 * and when the count falls to zero the map is saved if it changed and the foreground ends. Status
 * changes stamp lastChangedTime, a confirmed save moves lastSavedTime to that save's start time,
 * and comparing the two decides whether a save is due. Changing key saves the current map under
 * the old key before switching, and switching loads the new key only when no map is registered for
 * it. Maps live in a static registry by key, and keys whose file was missing during a merge-load
 * are remembered in shared preferences.
 */
package com.mivorio.dev455392.app946063;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, driven by intent actions in onStartCommand, and as a bound one
 * whose binder wraps this instance so clients call the AudioCacheApi methods directly; both routes
 * act on the same currentCache.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Each receiver is created and registered once in onCreate, guarded by its null check so a
     * second registration cannot happen, and is unregistered and set back to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Used both to receive the worker services' results and to send AudioCache events; it stays
     * null until onCreate runs, so nothing here may broadcast before that.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Null rather than empty when nothing is pending: every removal that leaves it empty resets it
     * to null, and isQueued treats null as holding no URI.
     */
    private Set<String> downloadingUris;   // the URIs that are currently downloading
    /**
     * Downloads started by downloadItem while in the foreground; raised in
     * startForegroundNotification, lowered by a terminal event for a URI still pending, and
     * clamped at zero, at which point the service saves and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Set in onCreate on every SDK level; the channel is created only on Android O and later.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so each progress update rebuilds one notification rather than
     * creating new ones.
     */
    private NotificationCompat.Builder progressNotificationBuilder;
    /**
     * Empty means no key has been chosen yet; setCurrentKey then adopts the new key by merging the
     * current map instead of saving it first.
     */
    private String currentKey = "";     // the current key for the currently loaded cache map
    /**
     * Name of the save in flight, or empty; saver broadcasts for any other name are ignored, and
     * startSaving will not start a second save of the same name while it is set.
     */
    private String savingFilename;
    /**
     * Name of the plain load in flight, or empty; loader CANCELLED, FILE_NOT_FOUND and ERROR
     * results for other names are ignored, and loadCache refuses a repeat load of the same name.
     */
    private String loadingFilename;
    /**
     * Whenever a SAVED, CANCELLED or ERROR result arrives for the save in flight, a non-empty
     * value here starts a load of that key and is then cleared.
     */
    private String queuedKey = "";      // a key queued up to change to after saving current cache
    /**
     * Stamped by every status change reported to statusListener and by each completed load or
     * merge; hasPendingChanges compares it with lastSavedTime.
     */
    private long lastChangedTime;
    /**
     * Moved forward only by a SAVED result, and only to the time that save began.
     */
    private long lastSavedTime;
    /**
     * Because this start time, not the finish time, becomes lastSavedTime, a change stamped at
     * 1005 during a save begun at 1000 still leaves 1005 > 1000, so the change stays pending.
     */
    private long savingTime;            // when the save in flight started
    /**
     * Static, so maps survive a destroyed instance and are shared with whatever code calls
     * registerCache or getRegisteredCache; created lazily on first registration.
     */
    private static Map<String, AudioCacheMap> registeredCaches;

    /**
     * Given as the first constructor argument to every AudioCacheMap this class creates, and
     * exposed through getMaxCacheSize.
     */
    private static final int MAX_CACHE_SIZE = 1024;

    /**
     * Handles the downloader's DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR broadcasts.
     * Status and notification changes apply to currentCache only when the event's
     * AUDIO_CACHE_FILENAME equals currentKey or the current map already holds the URI; the pending
     * set and the active count are kept by separate checks so that events for a key switched away
     * from still balance the count.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Whether this event ends a download this instance counted, which means
            // activeDownloads must drop by one.
            boolean decrement;
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.AUDIO_CACHE_FILENAME");
            // True when the download was tagged with the key that is current now; after a key
            // switch its events belong to a different map.
            boolean currentFile = filename != null && filename.equals(currentKey);
            if ("com.mivorio.dev455392.app946063.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Status is changed only on a map that owns this download or already holds the
                    // URI.
                    if (currentFile || currentCache.containsUri(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // ArraySet keeps a single entry per URI, so a URI already added by
                        // downloadItem is not counted twice here.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.mivorio.dev455392.app946063.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.containsUri(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.TO_PATH");
                        // The item is marked complete and then given DOWNLOADED status before
                        // anything is broadcast.
                        currentCache.setComplete(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // Fires the caller's PendingIntent when autoplay was requested; a
                        // cancelled PendingIntent is ignored so the bookkeeping below still runs.
                        if (intent.getBooleanExtra("com.mivorio.dev455392.app946063.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app946063.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // Only downloads owned by the current key or still in the pending set were
                        // counted by this instance; anything else leaves activeDownloads
                        // untouched.
                        if (currentFile || isQueued(fromUri)) {
                            decrement = true;
                        }
                        else {
                            decrement = false;
                        }
                        // The URI leaves the pending set whether or not it was counted, and an
                        // emptied set goes back to null.
                        if (downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        // Sent before the count drops, so listeners hear about the file before a
                        // possible save and stopForeground.
                        broadcastDownloaded(fromUri, toPath);
                        // With two downloads running, activeDownloads goes 2 to 1 on the first
                        // DOWNLOADED and 1 to 0 on the second; only the second triggers
                        // saveIfChanged and stopForeground(true), which also removes the progress
                        // notification. The clamp keeps stray extra events from driving the count
                        // negative.
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the download was tagged with another key, the AudioCacheUpdater service
                    // is asked to record the result against that key, even if the current map also
                    // holds the URI.
                    if (!currentFile) {
                        // hand off to the service that will update the item in the cache
                        String toPath = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.TO_PATH");
                        // All three values are needed by the updater; a missing one means no
                        // hand-off at all.
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev455392.app946063.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The downloader's extras are copied first, so the three explicit
                                // extras set next override any copied value with the same name.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev455392.app946063.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.mivorio.dev455392.app946063.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev455392.app946063.extra.PATH", toPath);
                            // ContextCompat uses startForegroundService on Android O and later and
                            // plain startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.mivorio.dev455392.app946063.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.containsUri(fromUri)) {
                        // Both counts default to 0 when the extra is missing.
                        long bytesReceived = intent.getLongExtra("com.mivorio.dev455392.app946063.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev455392.app946063.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.TO_PATH");
                        String filePart = toPath != null ? getFileName(toPath) : "";
                        // The long byte counts are narrowed to int because setProgress takes ints.
                        // The shared builder keeps the text and progress set here for later uses.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filePart)
                                .setProgress((int) totalBytes, (int) bytesReceived, false)
                                .build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Cancellation clears the pending entry whether or not the URI belongs to the current
            // map.
            if ("com.mivorio.dev455392.app946063.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.containsUri(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                    // A download counted here is counted off even after a key switch, as no
                    // updater takes this event on, and only once: the downloader sends CANCELLED
                    // both when asked and when the stopped download ends.
                    if (isQueued(fromUri)) {
                        decrement = true;
                    }
                    else {
                        decrement = false;
                    }
                    if (downloadingUris != null) {
                        downloadingUris.remove(fromUri);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    if (decrement) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // Errors mark the item, report a message if the downloader sent one, and then balance
            // the pending set and count the same way DOWNLOADED does.
            if ("com.mivorio.dev455392.app946063.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.containsUri(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev455392.app946063.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As in broadcastErrorMessage: the message in ERROR_MESSAGE, the item
                            // in FILE.
                            errorIntent.putExtra("com.mivorio.dev455392.app946063.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.mivorio.dev455392.app946063.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            // No message from the downloader, so a generic error with an empty
                            // FILE is sent.
                            broadcastError();
                        }
                    }
                    // Same ownership rule as for DOWNLOADED: owned by the current key or still
                    // pending.
                    if (currentFile || isQueued(fromUri)) {
                        decrement = true;
                    }
                    else {
                        decrement = false;
                    }
                    if (downloadingUris != null) {
                        downloadingUris.remove(fromUri);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    if (decrement) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to results for savingFilename; any of its three outcomes frees the save slot and
     * starts the queued load if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app946063.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save clears pending changes, and only those made before it
                    // started. After CANCELLED or ERROR the same changes still count as unsaved.
                    lastSavedTime = savingTime;
                    // Listeners hear SAVED before the queued load begins.
                    broadcastSaved(filename);
                    // Clearing the name lets startSaving accept this filename again.
                    savingFilename = "";
                    // The queued key is loaded only after the save it waited for has ended, so the
                    // map being saved is written out before another load can replace it.
                    if (queuedKey != null && queuedKey.length() > 0) {
                        AudioCacheService.this.loadCache(queuedKey);
                        queuedKey = "";
                    }
                }
            }
            // A cancelled save leaves lastSavedTime alone, so the same changes are saved again by
            // the next saveIfChanged.
            if ("com.mivorio.dev455392.app946063.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedKey != null && queuedKey.length() > 0) {
                        AudioCacheService.this.loadCache(queuedKey);
                        queuedKey = "";
                    }
                }
            }
            // A failed save is reported without a file name; pending changes remain pending.
            if ("com.mivorio.dev455392.app946063.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedKey != null && queuedKey.length() > 0) {
                        AudioCacheService.this.loadCache(queuedKey);
                        queuedKey = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load: a plain load of the current key, which makes the loaded map
     * current, and a merge-and-delete load started by loadAndMerge, which folds the current map
     * into another key's map, adopts the result under the current key and deletes the other key's
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app946063.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Set by loadAndMerge; plain loads from loadCache leave it false.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev455392.app946063.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean success = false;
                        // A merge result for the current key itself is ignored, since it would
                        // merge a map into itself.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentKey)) {
                            // Without a registered map for filename, the merge is skipped and no
                            // LOADED broadcast goes out.
                            AudioCacheMap cache = getRegisteredCache(filename);
                            if (cache != null) {
                                success = true;
                                if (cache != null) {
                                    // The loaded map takes this instance's listeners so its
                                    // evictions and status changes report here.
                                    cache.evictionListener = evictionListener;
                                    cache.statusListener = statusListener;
                                    if (cache != currentCache && currentCache != null) {
                                        // Entries of the current map are merged into the loaded
                                        // one, which then replaces it.
                                        cache.mergeFrom(currentCache);
                                    }
                                    currentCache = cache;
                                    // The merged map is registered under currentKey, so the
                                    // current key now refers to it.
                                    registerCache(currentKey, currentCache);
                                }
                                // The other key's file lives in the app's private files directory;
                                // if it exists it is deleted off the calling thread.
                                File file = getFileStreamPath(filename);
                                String cacheFilePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new AudioCacheService_DeleteCallback(AudioCacheService.this, cacheFilePath));
                                    task.execute(cacheFilePath);
                                }
                                // Marked so later loadAndMerge calls skip this key, whether or not
                                // its file existed.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && registeredCaches != null) {
                                    // Drops the other key from the registry so that key no longer
                                    // refers to the merged map.
                                    registeredCaches.remove(filename);
                                }
                            }
                        }
                        if (success) {
                            // Stamping the change time makes hasPendingChanges true, so the merged
                            // map is written by the next saveIfChanged.
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentKey)) {
                        // Picks up the map registered for filename and merges in entries gathered
                        // since the switch; if none is registered, switchCacheKey creates an empty
                        // map and calls loadCache, which refuses because loadingFilename still
                        // equals filename until it is cleared below.
                        switchCacheKey(filename, true);
                        if (filename.equals(queuedKey)) {
                            queuedKey = "";
                        }
                        lastChangedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            // Only the load in flight is reported as cancelled.
            if ("com.mivorio.dev455392.app946063.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            // For a merge-load, a missing file only marks the key as not found and nothing is
            // broadcast; for the plain load in flight it is reported as an error.
            if ("com.mivorio.dev455392.app946063.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev455392.app946063.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            if ("com.mivorio.dev455392.app946063.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev455392.app946063.extra.MERGE_AND_DELETE", false);
                // Merge-load errors are dropped without a broadcast; only the plain load in flight
                // reports one.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads finished under another key. These lower
     * activeDownloads only when the URI is still in the pending set, because the downloader's own
     * DOWNLOADED event for such a URI did not lower it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean decrement;
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app946063.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.PATH");
                    // Autoplay runs here for downloads whose result went to the updater, since the
                    // downloader event did not reach the current map.
                    if (intent.getBooleanExtra("com.mivorio.dev455392.app946063.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app946063.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // Pending URIs were counted by this instance; others leave the count
                    // unchanged.
                    if (isQueued(key)) {
                        decrement = true;
                    }
                    else {
                        decrement = false;
                    }
                    if (downloadingUris != null) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    // DOWNLOADED goes out for every non-empty key, pending or not.
                    broadcastDownloaded(key, path);
                    if (decrement) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // Cancelled and failed updates balance the pending set and count only for URIs still
            // pending, and broadcast nothing.
            if ("com.mivorio.dev455392.app946063.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.mivorio.dev455392.app946063.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        // Sets up notifications, makes sure a usable current map carries this instance's status
        // listener, and registers the four receivers.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O on, so earlier versions just fetch the
        // manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The channel id matches the one getNotificationBuilder passes, so progress
            // notifications land in this low-importance channel.
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
            // Hidden on the lock screen, with no badge, lights or vibration, to keep download
            // progress unobtrusive.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        else {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // The field initializer already made a map; it is replaced only when null or the
        // AudioCacheMap.EMPTY instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(MAX_CACHE_SIZE, evictionListener);
        }
        // The map constructor takes only the eviction listener, so the status listener is attached
        // separately.
        currentCache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app946063.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev455392.app946063.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev455392.app946063.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev455392.app946063.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev455392.app946063.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app946063.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev455392.app946063.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev455392.app946063.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Reset on registration so a stale name cannot match a saver result.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app946063.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev455392.app946063.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev455392.app946063.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev455392.app946063.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Reset on registration so a stale name cannot match a loader result.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app946063.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev455392.app946063.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev455392.app946063.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action; every path returns START_NOT_STICKY, so the system does
        // not restart the service after killing it unless start requests are pending.
        String action = intent.getAction();
        // START only makes sure the service is created and running.
        if (action.equals("com.mivorio.dev455392.app946063.AudioCache.action.START")) {
            // no op
        }
        else if (action.equals("com.mivorio.dev455392.app946063.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.FILENAME");
            // An empty or missing filename falls back to currentKey; if that is empty too,
            // saveCache does nothing.
            if ((filename == null || filename.length() == 0) &&
                currentKey != null && currentKey.length() > 0) {
                filename = currentKey;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev455392.app946063.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save starts only when a change is newer than the last
            // confirmed save.
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.mivorio.dev455392.app946063.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.FILENAME");
            // Same fallback as for saving; an empty result makes loadCache do nothing.
            if ((filename == null || filename.length() == 0) &&
                currentKey != null && currentKey.length() > 0) {
                filename = currentKey;
            }
            loadCache(filename);
        }
        else if (action.equals("com.mivorio.dev455392.app946063.AudioCache.action.SET_ITEM")) {
            // no op
        }
        else if (action.equals("com.mivorio.dev455392.app946063.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev455392.app946063.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev455392.app946063.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev455392.app946063.extra.AUTOPLAY_INTENT");
            // The autoplay PendingIntent is passed through and fired on a DOWNLOADED event or an
            // updater SAVED reply.
            downloadItem(uri, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("com.mivorio.dev455392.app946063.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.FROM_URI");
            // Removes the file for the URI; the item stays in the map, marked incomplete.
            deleteItem(uri);
        }
        return START_NOT_STICKY;
    }

    private void switchCacheKey(String key, boolean merge) {
        // Makes key's registered map current, or creates and registers an empty one and asks the
        // loader to fill it. With merge set, entries of the map being left are folded into the
        // registered map.
        AudioCacheMap cacheToUse = getRegisteredCache(key);
        if (cacheToUse == null) {
            // An empty map is registered under key at once, so the LOADED handler's switchCacheKey
            // finds a map for key.
            currentCache = new AudioCacheMap(MAX_CACHE_SIZE, evictionListener);
            currentCache.statusListener = statusListener;
            registerCache(key, currentCache);
            loadCache(key);
        }
        else {
            cacheToUse.evictionListener = evictionListener;
            cacheToUse.statusListener = statusListener;
            // The identity check keeps a map from merging into itself.
            if (merge && currentCache != null && cacheToUse != currentCache) {
                cacheToUse.mergeFrom(currentCache);
            }
            currentCache = cacheToUse;
        }
        // Set in both branches; receivers compare incoming filenames against this from now on.
        currentKey = key;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder wraps this instance, so bound clients call the AudioCacheApi methods
        // directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // allows onRebind to be called on next bind
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Unregisters receivers, starts a final save when changes are pending, then detaches this
        // instance's listeners from every map still reachable.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before currentCache is cleared below, since it saves currentCache under
        // currentKey; with an empty currentKey nothing is saved.
        saveIfChanged();
        // The maps can stay in the static registry after this service is gone, the ones of earlier
        // keys too. Detaching the listeners keeps them from calling back into a destroyed instance.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.evictionListener = null;
        }
        if (registeredCaches != null) {
            for (AudioCacheMap cache : registeredCaches.values()) {
                // Only maps holding this instance's status listener are detached, so maps attached
                // by another instance keep theirs.
                if (cache.statusListener == statusListener) {
                    cache.statusListener = null;
                    cache.evictionListener = null;
                }
            }
        }
        // Public API calls check for null, so after this they do nothing or return empty results.
        currentCache = null;
        super.onDestroy();
    }



    private void startSaving(String filename, AudioCacheMap cache) {
        // A save of the name already in flight is refused; a different name replaces
        // savingFilename, so the earlier save's result is then ignored and cannot move
        // lastSavedTime.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the filename, so the map is registered under that name
            // first.
            registerCache(filename, cache);
            intent.putExtra("com.mivorio.dev455392.app946063.extra.FILENAME", filename);
            savingFilename = filename;
            // Stamped when the request is sent; a SAVED result copies this into lastSavedTime.
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void saveCache(String filename) {
        // Saves the current map under the given name, which may differ from currentKey.
        startSaving(filename, currentCache);
    }

    private boolean hasPendingChanges() {
        // Strictly greater, so a change stamped in the same millisecond as the save start counts
        // as saved.
        return lastChangedTime > lastSavedTime;
    }

    private void saveIfChanged() {
        if (hasPendingChanges()) {
            // Saves under currentKey; while it is empty startSaving refuses and changes stay
            // pending.
            startSaving(currentKey, currentCache);
        }
    }

    final void loadCache(String filename) {
        // A repeat request for the load in flight is ignored; a different name replaces
        // loadingFilename, so results for the earlier load are then ignored.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev455392.app946063.extra.FILENAME", filename);
            loadingFilename = filename;
            // Loads use plain startService, unlike saves and updates, which start as foreground
            // services.
            startService(intent);
            // A queued key that is now being loaded no longer needs to wait.
            if (filename.equals(queuedKey)) {
                queuedKey = "";
            }
        }
    }

    final boolean isQueued(String fromUri) {
        // False for a null URI or a null set, so no caller has to check either.
        return downloadingUris != null && fromUri != null && downloadingUris.contains(fromUri);
    }

    private void startForegroundNotification(Notification notification) {
        // Counted on every call; repeated startForeground calls with the same id keep a single
        // notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void addPendingDownload(String uri) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<String>();
        }
        // Called after a download starts and again on DOWNLOADING; the set ignores the repeat.
        downloadingUris.add(uri);
    }

    private static String getFileName(String path) {
        if (path == null) return "";
        // Takes the text after the last forward slash, or after the last backslash if there is
        // none: "music/track.mp3" gives "track.mp3", and a path with neither separator is returned
        // whole.
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            return path.substring(index + 1);
        }
        else {
            return path;
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is shared by every caller; settings made by a caller stay on it, and
        // downloadItem resets only the content text.
        if (progressNotificationBuilder == null) {
            progressNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return progressNotificationBuilder;
    }

    final void broadcastLoaded(String filename) {
        // Each AudioCache event goes out through LocalBroadcastManager with CATEGORY_DEFAULT, so
        // only receivers in this process see it.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app946063.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app946063.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app946063.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app946063.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        // A generic error: FILE is an empty string and there is no ERROR_MESSAGE, unlike
        // broadcastErrorMessage.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app946063.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app946063.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app946063.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app946063.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev455392.app946063.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app946063.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app946063.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Sent when downloadItem finds the URI cached with its file still on disk, in place of
        // starting a download.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app946063.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app946063.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev455392.app946063.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app946063.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app946063.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev455392.app946063.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app946063.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app946063.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev455392.app946063.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app946063.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app946063.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev455392.app946063.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    // implementation of AudioCacheApi --------------------------------------------------------------------------------

    private StatusListener externalListener;

    public final void setCurrentKey(String key) {
        // When a map exists: the same key does nothing; with an old key set, the map is saved
        // under the old key and then the new key's map is used without merging; with no old key,
        // the current map is merged into the new key's map. With key "a" current,
        // setCurrentKey("b") saves under "a", then loads "b" if no map is registered for it.
        if (key.length() > 0) {
            if (currentCache != null) {
                if (key.equals(currentKey)) {
                    return;
                }
                if (currentKey != null && currentKey.length() > 0) {
                    flushCurrentCache();
                }
                else {
                    switchCacheKey(key, true);
                    return;
                }
            }
            switchCacheKey(key, false);
        }
    }

    private void flushCurrentCache() {
        // Registering under currentKey lets a later switch back to this key find the same map
        // without loading it.
        registerCache(currentKey, currentCache);
        saveCache(currentKey);
    }


    public final void setItemStatus(String key, CacheItem.CacheState status) {
        // Each setter below is a no-op when there is no current map.
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    public final void setItemSize(String key, int size) {
        if (currentCache != null) {
            currentCache.setSize(key, size);
        }
    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(key, size, status);
        }
    }

    public final void setItemComplete(String key, boolean complete) {
        if (currentCache != null) {
            currentCache.setComplete(key, complete);
        }
    }

    @Override
    public final void loadAndMerge(String key) {
        // Skips empty keys, keys marked not found and the current key. Merge-loads are not tracked
        // in loadingFilename, so repeated calls each start a load; the result is handled by the
        // loader receiver.
        if (key.length() > 0 && !isMarkedNotFound(this, key) && !key.equals(currentKey)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev455392.app946063.extra.FILENAME", key);
            intent.putExtra("com.mivorio.dev455392.app946063.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    @Override
    public final boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent onComplete) {
        // Returns true when the URI is already pending, already cached with its file present, or
        // newly started; false when there is no map, the URI is empty, or the cache may not be
        // used.
        if (isQueued(fromUri)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file has gone missing falls through and is downloaded again;
            // overwrite skips this shortcut entirely.
            if (!overwrite && currentCache.isCached(fromUri)) {
                String toPath = currentCache.getPath(fromUri);
                if (new File(toPath).exists()) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // Only a download actually started enters the foreground and raises activeDownloads.
            if (CachePrefs.canUseCache()) {
                // The service enters the foreground only for a download that it starts.
                startForegroundNotification(notification);
                currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                File folder = new File(currentCache.getFolder());
                folder.mkdirs();
                // The path is created and stored on the map, then read back for the downloader.
                String toPath = currentCache.createPath(fromUri);
                currentCache.setPath(fromUri, toPath);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.mivorio.dev455392.app946063.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.mivorio.dev455392.app946063.extra.TO_PATH", currentCache.getPath(fromUri));
                downloaderIntent.putExtra("com.mivorio.dev455392.app946063.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.mivorio.dev455392.app946063.extra.AUTOPLAY", autoplay);
                // Tags the download with the current key so receivers can tell later whether it
                // still belongs to the current map.
                downloaderIntent.putExtra("com.mivorio.dev455392.app946063.extra.AUDIO_CACHE_FILENAME", currentKey);
                downloaderIntent.putExtra("com.mivorio.dev455392.app946063.extra.TIMESTAMP", System.currentTimeMillis());
                if (onComplete != null) {
                    downloaderIntent.putExtra("com.mivorio.dev455392.app946063.extra.AUTOPLAY_INTENT", onComplete);
                }
                // The downloader is always sent OVERWRITE false; the overwrite argument only
                // decides whether the cached-file shortcut above is skipped.
                downloaderIntent.putExtra("com.mivorio.dev455392.app946063.extra.OVERWRITE", false);
                // HTML responses are rejected as not audio.
                ArrayList<String> unacceptableMimes = new ArrayList<String>();
                unacceptableMimes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.mivorio.dev455392.app946063.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);
                startService(downloaderIntent);
                // Marked pending once the downloader is started, so a repeat call returns early.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    public final void cancelDownload(String uri) {
        // Only QUEUED or DOWNLOADING items are cancelled; the outcome arrives later as the
        // downloader's CANCELLED broadcast.
        if (currentCache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState state = currentCache.getStatus(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev455392.app946063.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev455392.app946063.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev455392.app946063.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev455392.app946063.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(intent);
            }
        }
    }

    public final boolean enqueueDownload(String fromUri) {
        // Plain download: no overwrite, no autoplay and no completion intent.
        return downloadItem(fromUri, false, false, null);
    }

    public final boolean deleteItem(final String key) {
        // Returns true once the item is known to the map, even though the file removal finishes
        // later and reports failure only by broadcast; an empty stored path returns true with
        // nothing changed.
        if (currentCache == null || key == null || key.length() == 0) return false;
        if (!CachePrefs.canUseCache()) return false;
        if (!currentCache.isCached(key)) return false;
        final String path = currentCache.getPath(key);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        // On success the item is kept but marked incomplete and READY, and DELETED
                        // carries the removed path.
                        if (success) {
                            currentCache.setComplete(key, false);
                            currentCache.setStatus(key, CacheItem.CacheState.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(path);
            } else {
                currentCache.setComplete(key, false);
                currentCache.setStatus(key, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    public final CacheItem getItemInfo(String key) {
        // Without a map, an empty CacheItem is returned rather than null.
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        else {
            return CacheItem.empty();
        }
    }

    public final boolean isItemCached(String fromUri) {
        // Each lookup below returns false or an empty string when there is no current map.
        if (currentCache != null) {
            return currentCache.containsUri(fromUri);
        }
        return false;
    }

    public final boolean isFileCached(String fileName) {
        if (currentCache != null) {
            return currentCache.isCached(fileName);
        }
        return false;
    }

    public final String getItemPath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getPath(fromUri);
        }
        return "";
    }

    public final String getItemUri(String toPath) {
        if (currentCache != null) {
            return currentCache.getUri(toPath);
        }
        return "";
    }

    public final String getCurrentFilePath() {
        if (currentCache != null) {
            return currentCache.getFolder();
        }
        return "";
    }

    // ---------------------------------------------------------------------------------------------

    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        // Reports removals the map makes on eviction: DELETED on success, otherwise an error
        // naming the path.
        @Override
        public final void onEvicted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            }
            else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * This must be declared after evictionListener. Field initializers run in order, so an earlier
     * declaration would pass a null listener.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(MAX_CACHE_SIZE, evictionListener);

    private StatusListener statusListener = new StatusListener() {
        // Every map attached to this instance reports here; the time stamp marks the map as
        // changed for hasPendingChanges, and the state goes out by enum name.
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState state) {
            lastChangedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev455392.app946063.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev455392.app946063.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev455392.app946063.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(uri, state);
            }
        }
    };

    // ---------------------------------------------------------------------------------------------

    public static void registerCache(String key, AudioCacheMap cache) {
        // A null or empty key is ignored; a null cache removes the key.
        if (key != null && key.length() > 0) {
            if (registeredCaches == null) {
                // ConcurrentHashMap rejects null keys and values, which the checks here keep out.
                registeredCaches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (registeredCaches != null) {
                if (cache != null) {
                    registeredCaches.put(key, cache);
                }
                else {
                    registeredCaches.remove(key);
                }
            }
        }
    }

    public static AudioCacheMap getRegisteredCache(String key) {
        // Returns null for an empty key, an unknown key, or before any registration.
        if (key != null && key.length() > 0 && registeredCaches != null) {
            return registeredCaches.get(key);
        }
        return null;
    }

    private static void markNotFound(Context context, String key) {
        // Stored as "notfound_" plus the key in this service's private preferences; apply writes
        // to disk in the background.
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    private static boolean isMarkedNotFound(Context context, String key) {
        // False for an empty key or a key never marked.
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + key, false);
            }
        }
        return false;
    }

    static int getMaxCacheSize() {
        // The size every AudioCacheMap made here receives.
        return MAX_CACHE_SIZE;
    }
}
