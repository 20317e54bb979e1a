/*
 * Keeps an access-ordered LinkedHashMap from source URI to CacheItem for one cache file. Setters
 * create entries on demand through itemFor, lookups accept either a URI or a file path, and
 * writeTo and readFrom persist the map in a fixed binary layout. Eviction happens inside put, so
 * any setter or merge that adds a URI can drop the least recently used entry and delete its file.
 * Status changes notify statusListener outside the lock.
 */
package com.mivorio.dev455392.app946063;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, by source URI, least recently used first. Past maxSize the
 * eldest entry is dropped and its file deleted. The service uses a map on the main thread, the
 * screens' sync tasks and the helper services on theirs, so every access is synchronized.
 */
class AudioCacheMap {

    /**
     * Called after an evicted entry's file is handled; success is false only when the file existed
     * and could not be deleted.
     */
    interface EvictionListener {
        void onEvicted(String uri, String path, boolean success);
    }

    /** Stands for "no map": compared by identity, never filled. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    EvictionListener evictionListener;
    StatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int maxSize, EvictionListener listener) {
        evictionListener = listener;
        // Access order (third argument true) makes get and put move an entry to the end, so
        // lookups through find, getStatus and getItem also count as use and protect an entry from
        // eviction.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put: with maxSize 2, adding a third URI gives size 3 and the
                // eldest goes; with maxSize 0 each new entry is dropped at once.
                if (size() <= maxSize) {
                    return false;
                }
                String path = eldest.getValue().fileName;
                // Entries with an empty path have no file, so they are dropped without telling the
                // listener.
                if (path.length() > 0) {
                    File file = new File(path);
                    boolean success = !file.exists() || file.delete();
                    if (evictionListener != null) {
                        evictionListener.onEvicted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Creating the entry is a put, so it can evict another entry and delete its file while this
     * map's lock is held.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** The entry of a source URI, or else the entry whose file is at that path: callers pass either. */
    private CacheItem find(String uriOrPath) {
        CacheItem item = items.get(uriOrPath);
        // The path scan is linear and skipped for null or empty input, so an empty string never
        // matches an entry by its path.
        if (item == null && uriOrPath != null && uriOrPath.length() > 0) {
            for (CacheItem each : items.values()) {
                if (uriOrPath.equals(each.fileName)) {
                    return each;
                }
            }
        }
        return item;
    }

    synchronized boolean containsUri(String uri) {
        return items.containsKey(uri);
    }

    void setStatus(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            itemFor(uri).state = state;
        }
        // Copied to a local so the listener cannot change between the null check and the call,
        // which runs outside the lock.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    synchronized void setComplete(String uri, boolean complete) {
        itemFor(uri).complete = complete;
    }

    synchronized void setSize(String uri, int size) {
        itemFor(uri).size = size;
    }

    /**
     * Two separate lock holds: another thread can see the new size before the new state.
     */
    void setSizeAndStatus(String uri, int size, CacheItem.CacheState state) {
        setSize(uri, size);
        setStatus(uri, state);
    }

    synchronized void setPath(String uri, String path) {
        itemFor(uri).fileName = path;
    }

    /** True when the entry's file has been downloaded completely. */
    synchronized boolean isCached(String uriOrPath) {
        CacheItem item = find(uriOrPath);
        return item != null && item.complete;
    }

    synchronized String getPath(String uriOrPath) {
        CacheItem item = find(uriOrPath);
        // An unknown URI or path gives an empty string, not null.
        return item != null ? item.fileName : "";
    }

    /**
     * Unlike isCached and getPath, this takes only a URI and does not fall back to a path search.
     */
    synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing URI gets CacheItem.empty(), which is not added to the map.
        return item != null ? item : CacheItem.empty();
    }

    synchronized String getUri(String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Returns the first exact path match in access order; iterating the entry set does not
            // count as access.
            if (entry.getValue().fileName.equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    String getFolder() {
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getPath();
    }

    /** A file in getFolder() named after the URI; the hash keeps same-named files of other URIs apart. */
    String createPath(String uri) {
        // For a URI ending in /song.mp3 the name is the URI's hash in hex, an underscore, then the
        // guessed name, such as song.mp3.
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getFolder(), name).getPath();
    }

    /** Takes in the other map's entries; they win over this map's entries for the same URI. */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // The other map is copied under its own lock and inserted under this one, so the two locks
        // are never held together and two maps merging into each other cannot deadlock.
        synchronized (other) {
            entries = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            // putAll goes through put, so merged entries become the most recent and can evict this
            // map's older entries, deleting their files.
            items.putAll(entries);
        }
    }

    /** Writes the entries through a temporary file, so the file never holds half a map. */
    synchronized void writeTo(File file) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            // Layout is the entry count, then per entry the URI, path, size, state name and
            // complete flag; readFrom must read the same fields in the same order.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeInt(item.size);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.complete);
            }
        }
        // On failure the target file is left as it was and the temporary file is removed.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file.getPath());
        }
    }

    synchronized void readFrom(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // Entries are added to what the map already holds, in file order, so with a smaller
            // maxSize the earlier ones are evicted as later ones arrive.
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.size = in.readInt();
                // A state name that CacheState does not know makes valueOf throw
                // IllegalArgumentException, not IOException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.complete = in.readBoolean();
                items.put(uri, item);
            }
        }
    }
}
