/*
 * Holds a screen's track list with its position and its shuffle and repeat modes, and builds,
 * saves and reloads it. PlaylistExpander turns the resource arrays into items, fetching and
 * parsing any feed's RSS over HTTP, and build copies those items into a Playlist. PlaylistLoader
 * writes a Playlist as JSON into app storage and reads it back; calling open before readPlaylist
 * lets a caller check the saved timestamp before building anything. Each helper runs its job at
 * most once: a state field moves from pending to running to one final state, and later calls then
 * do nothing. Playlist itself has no locking.
 */
package com.mivorio.dev455392.app946063;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of AudioItems with its current index and its shuffle and repeat modes.
 *
 * A screen's list comes from its four string arrays (_track_files, _track_titles,
 * _track_descriptions, _track_types). The type strings of the _track_types array:
 * "asset" (a file in assets/, inside the playlist's folder), "file" (a local file path),
 * "remote" (a remote file URL), "stream" (a live stream URL) and "feed" (a podcast feed RSS URL,
 * which PlaylistExpander expands into the feed's episodes). A list with a feed entry is expandable:
 * its PlaylistManager expands it on its worker thread and saves it, and loads it again while the
 * saved file is fresh.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** MANUAL is the user's Next; AUTOMATIC is the end of a track. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /** The owner's class name. */
    public String id;
    /** The list's name, such as "Audio505245/playlist_0". */
    public String name;
    /** The assets folder of the list's asset items. */
    public String folder;
    public String description;
    public String album;
    public String artist;
    public String artwork;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * PlaylistAdapter reads this to colour the current row; only Playing selects the playing
     * colour.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track. setCurrentIndex does not check the value against the size, so
     * getCurrentItem returns null for any value out of range.
     */
    private int currentIndex = -1;
    /**
     * Kept by reference from the constructor, so shuffle reorders the caller's list in place;
     * sharesShuffleOrder relies on this.
     */
    private final List<AudioItem> items;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** Called before a service list and a screen list are compared; nothing to prepare here. */
    public static void prepare() {
    }

    /** True when the arrays hold a feed entry: the list is then built by the PlaylistManager. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Stops at the shorter array, so a feed type with no matching file does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromCode(types[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps a query for -1 from matching when nothing is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches with AudioItem.areSame rather than by identity, and returns the first match.
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // A null uri ends the loop before its first pass and gives -1; duplicate URIs give the
        // first index.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Shuffles the order; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // items.indexOf compares with equals, so if two entries equal the current one, the
            // index lands on the first of them. With no current track, the index is left as it
            // was.
            currentIndex = items.indexOf(current);
        }
    }

    /** Moves back one track, from the first to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            // From index 0, or from -1 when nothing is current, it wraps to the last track: with 5
            // items, 0 goes to 4 and 3 goes to 2.
            currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        }
    }

    /**
     * Moves on one track. At the end of a track (AUTOMATIC) ONE_TRACK stays on it, and past the
     * last track only ALL_TRACKS starts again; the user's Next always goes round.
     *
     * @return false when there is no track to go on to
     */
    public boolean advance(AdvanceType type) {
        if (items.isEmpty()) {
            return false;
        }
        // Needs a valid index, so with nothing current ONE_TRACK falls through and playback starts
        // at track 0.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With 3 items at index 2, MANUAL and ALL_TRACKS wrap to 0. AUTOMATIC with OFF returns
        // false and leaves the index at 2.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (type == AdvanceType.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /** The same list (same owner and name), maybe in another instance. */
    public boolean isSameAs(Playlist other) {
        // Two nulls count as equal, so lists that have neither an id nor a name all match one
        // another.
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    /** Both share one order of items, so shuffling one has shuffled the other. */
    public boolean sharesShuffleOrder(Playlist other) {
        // Compares list references: true for two Playlists built on one list, and false for the
        // fresh copy that build makes.
        return other != null && other.items == items;
    }

    /** This very list. */
    public boolean isEqualTo(Object other) {
        return other == this;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Builds a Playlist from the four arrays. A feed entry is expanded into its episodes by
     * addTracks, which runs on the PlaylistManager's worker thread and can be cancelled.
     */
    public static class PlaylistExpander {
        /**
         * One expansion's life cycle: PENDING until addTracks starts, RUNNING while it adds items,
         * then exactly one of DONE, FAILED or CANCELLED.
         */
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;
        private static final int FAILED = 3;
        private static final int CANCELLED = 4;

        public String id;
        public String name;
        public String description;
        public String album;
        public String artist;
        public String artwork;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel comes from a thread other than the worker running addTracks. The
         * worker rechecks it between tracks and between XML events.
         */
        private volatile int state = PENDING;
        /**
         * The feed connection in progress, published so that cancel can disconnect it from another
         * thread.
         */
        private volatile HttpURLConnection connection;

        /**
         * Leaves id and name null, so build then gives a Playlist with a null name and folder.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** For a list without feed entries, on any thread. */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // A second call, or a call after cancel, returns without adding anything, so tracks
            // are never added twice.
            if (state != PENDING) {
                return this;
            }
            state = RUNNING;
            try {
                // The state check lets cancel stop the loop between tracks. Tracks already added
                // stay in items, but build returns null once the expander is cancelled.
                for (int i = 0; i < files.length && state == RUNNING; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromCode(at(trackTypes, i));
                    if (type == AudioItem.TrackType.FEED) {
                        // A feed's episodes take the feed's place in the list: files [a, feed, b]
                        // give a, then the episodes in feed order, then b.
                        addEpisodes(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
                // finish only moves out of RUNNING, so a CANCELLED that cancel already set is not
                // overwritten by DONE or FAILED.
                finish(DONE);
            } catch (IOException | XmlPullParserException e) {
                // One failed feed ends the whole expansion: build then returns null and drops even
                // the tracks added before it.
                e.printStackTrace();
                // If the exception came from cancel's disconnect, the state is already CANCELLED
                // and finish leaves it that way.
                finish(FAILED);
            } finally {
                // Cleared so that a later cancel does not disconnect a connection that has already
                // ended.
                connection = null;
            }
            return this;
        }

        private static String at(String[] array, int i) {
            // A null array or one that runs short gives "" rather than throwing, so the files
            // array alone sets the track count.
            return array != null && i < array.length ? array[i] : "";
        }

        /** Adds the feed's items that have an enclosure, as remote files. */
        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published before any network wait, so cancel can also cut short the connect that
            // getResponseCode performs.
            connection = conn;
            // Connect and read timeouts of 15 seconds each limit how long an unresponsive server
            // can hold the worker thread.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            try {
                // Any status other than 200 throws, which fails the whole expansion through
                // addTracks.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Feed " + feedUrl + ": HTTP " + conn.getResponseCode());
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the XML itself.
                parser.setInput(conn.getInputStream(), null);
                String title = null;
                String description = null;
                String enclosure = null;
                // inItem keeps the channel's own title and description, which appear outside any
                // item, from being taken for an episode's.
                boolean inItem = false;
                // Rechecking the state on every event lets a cancel in the middle of a feed stop
                // parsing at the next tag.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && state == RUNNING;
                        event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            inItem = true;
                            // Reset at the start of each item, so an item without a title or an
                            // enclosure never inherits the previous item's.
                            title = description = enclosure = null;
                        } else if (inItem && "title".equals(tag)) {
                            // nextText moves the parser to the title's end tag, so the loop never
                            // sees that end tag as an event of its own.
                            title = parser.nextText();
                        } else if (inItem && "description".equals(tag)) {
                            description = parser.nextText();
                        } else if (inItem && "enclosure".equals(tag)) {
                            // Only the url attribute is kept, and a later enclosure in the same
                            // item replaces an earlier one.
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        // Items without an enclosure URL are dropped. Titles and descriptions are
                        // trimmed and default to "".
                        if (enclosure != null && enclosure.length() > 0) {
                            items.add(new AudioItem(enclosure, title == null ? "" : title.trim(),
                                    description == null ? "" : description.trim(), AudioItem.TrackType.REMOTE));
                        }
                    }
                }
            } finally {
                // Runs on success and on every exception, including the one thrown for a bad
                // status.
                conn.disconnect();
            }
        }

        /**
         * Synchronized with cancel, so a DONE or FAILED result and a cancellation cannot both be
         * recorded.
         */
        private synchronized void finish(int end) {
            if (state == RUNNING) {
                state = end;
            }
        }

        /** Null when expanding failed or was cancelled; in SHUFFLE mode the list comes out shuffled. */
        public Playlist build() {
            // PENDING and RUNNING still build: a PENDING expander gives an empty list, and a
            // RUNNING one copies the items added so far.
            if (state == FAILED || state == CANCELLED) {
                return null;
            }
            // Copied so that the new Playlist can be shuffled without reordering the expander's
            // own list.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.name = name;
            // Asset items are looked up in a folder named after the list, such as
            // "Audio505245/playlist_0".
            playlist.folder = name;
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.artwork = artwork;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Nothing is current yet, so currentIndex stays -1 and the first advance starts at
                // the shuffled first item.
                playlist.shuffle();
            }
            return playlist;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public boolean isCancelled() {
            return state == CANCELLED;
        }

        /** Stops a pending or running expansion, including a feed download under way. */
        public synchronized void cancel() {
            // Only a pending or running expansion can be cancelled; DONE and FAILED stay as they
            // are.
            if (state == PENDING || state == RUNNING) {
                state = CANCELLED;
                // Read once into a local, so the worker clearing the field between the null check
                // and the call cannot cause a NullPointerException.
                HttpURLConnection conn = connection;
                if (conn != null) {
                    // Disconnecting ends the download under way; any IOException this causes on
                    // the worker is caught in addTracks, where the state stays CANCELLED.
                    conn.disconnect();
                }
            }
        }
    }

    /**
     * Reads and writes a playlist file (JSON) in the app's files folder. The file holds its save
     * time: open reads the file and that time, so that the manager can judge its age before
     * readPlaylist builds the list.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile and public so that another thread can watch progress; start, readPlaylist and
         * write change it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The file's save time, in ms since the epoch. */
        public long timestamp;
        /**
         * Set only by the one-argument constructor, which a loader needs before it can write.
         */
        private Playlist playlist;
        /**
         * The parsed file, held between open and readPlaylist.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing one throws FileNotFoundException. */
        public void open(Context context, String filename) throws IOException {
            // Only a PENDING loader reads, so a second open returns at once and leaves an earlier
            // read's json in place.
            if (!start()) {
                return;
            }
            // openFileInput reads from the app's private files folder, so the name must not
            // contain path separators.
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The loop reads on only while the state is RUNNING.
                for (int n; state == LoaderState.RUNNING && (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                if (state != LoaderState.RUNNING) {
                    return;
                }
                // UTF-8 matches the encoding that write uses.
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp fails like a malformed one, with a JSONException.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                // Only malformed JSON marks the loader FAILED. A missing file or a read error
                // throws IOException with the state still RUNNING.
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            } finally {
                in.close();
            }
        }

        /** The playlist of the file that open read; null if that was cancelled or failed. */
        public Playlist readPlaylist(Context context) throws IOException {
            // Needs a successful open first. It then ends the loader as DONE or FAILED, so a
            // second call returns null.
            if (json == null || state != LoaderState.RUNNING) {
                return null;
            }
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // write leaves out null values, since JSONObject.put with null removes the
                    // key, and optString with a null fallback turns the missing key back into
                    // null.
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", ""),
                            o.optString("description", ""), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                result.id = json.optString("id", null);
                result.name = json.optString("name", null);
                result.folder = json.optString("folder", null);
                result.description = json.optString("description", null);
                result.album = json.optString("album", null);
                result.artist = json.optString("artist", null);
                result.artwork = json.optString("artwork", null);
                // Both modes are required, and the items keep their saved order without being
                // shuffled again.
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // The saved index is restored as it is, without a check against the item count.
                result.currentIndex = json.optInt("currentIndex", -1);
                state = LoaderState.DONE;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file", e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void write(Context context, String filename) throws IOException {
            // Each loader writes once; a loader already used throws instead of saving nothing
            // without notice.
            if (!start()) {
                throw new IOException("Save cancelled");
            }
            FileOutputStream out = null;
            try {
                JSONObject o = new JSONObject();
                // The save time in ms that open reads back before the items are built.
                o.put("timestamp", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("folder", playlist.folder);
                o.put("description", playlist.description);
                o.put("album", playlist.album);
                o.put("artist", playlist.artist);
                o.put("artwork", playlist.artwork);
                // Stored as enum names, which readPlaylist turns back with valueOf; renaming a
                // constant makes files saved earlier fail to load.
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                // Saving the position lets a reloaded list resume at the same track.
                o.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                // Writes the items in their current order, shuffled or not.
                for (AudioItem item : playlist.items) {
                    JSONObject i = new JSONObject();
                    i.put("uri", item.uri);
                    i.put("title", item.title);
                    i.put("description", item.description);
                    i.put("type", item.type.name());
                    i.put("artist", item.artist);
                    i.put("album", item.album);
                    i.put("year", item.year);
                    array.put(i);
                }
                o.put("items", array);
                // Opened only after the JSON is complete, so a JSONException leaves an existing
                // file untouched. MODE_PRIVATE replaces any file of that name.
                out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                out.write(o.toString().getBytes("UTF-8"));
                // An IOException from opening or writing leaves the state RUNNING; only a
                // JSONException marks FAILED.
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write " + filename, e);
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }

        /**
         * Synchronized so that two threads calling open or write on one loader cannot both move it
         * out of PENDING.
         */
        private synchronized boolean start() {
            if (state != LoaderState.PENDING) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
