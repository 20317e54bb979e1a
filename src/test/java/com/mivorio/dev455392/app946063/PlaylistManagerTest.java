/*
 * Tests the per-screen playlist manager services and Playlist itself. Each screen has its own
 * <screen>_PlaylistManager IntentService, whose actions and broadcasts use the prefix built by
 * prefix(screen), while all extras share the X prefix. manager registers a local receiver that
 * gathers those broadcasts into received, then creates the service. send starts one intent and
 * polls the main looper until the expected number of broadcasts has arrived, then reduces each one
 * to its last action word and STATUS. Each manager's current playlist is static and is reached by
 * reflection. The last two tests build Playlists directly: one expands RSS feeds served by a local
 * HTTP server, and the other checks advance, repeat and shuffle rules.
 */
package com.mivorio.dev455392.app946063;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names share this one prefix for every manager, unlike actions and broadcasts, which
     * carry the screen's name.
     */
    private static final String X = "com.mivorio.dev455392.app946063.PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    private <T extends IntentService> ServiceController<T> manager(Class<T> cls, String screen) {
        IntentFilter filter = new IntentFilter();
        // For Audio505245 the first action becomes
        // "com.mivorio.dev455392.app946063.Audio505245.PlaylistManager.broadcast.PLAYLIST_LOADED".
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix(screen) + "broadcast." + b);
        }
        // An intent matches a filter only if the filter has all of the intent's categories, so the
        // default category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Only create runs here; each command is started later by send, and an IntentService
        // handles it on its own worker thread, which is why send polls.
        return Robolectric.buildService(cls).create();
    }

    private static String prefix(String screen) {
        return "com.mivorio.dev455392.app946063." + screen + ".PlaylistManager.";
    }

    /** Starts the intent and waits for the broadcasts it gives; returns their last word and status. */
    private List<String> send(ServiceController<?> controller, String screen, Intent intent, int broadcasts)
            throws InterruptedException {
        received.clear();
        controller.withIntent(intent).startCommand(0, 1);
        // The manager's broadcasts reach the receiver only when the main looper runs, so the loop
        // sleeps 10 ms and drains the looper until the count arrives or ten seconds pass.
        for (long end = System.currentTimeMillis() + 10000; received.size() < broadcasts && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> result = new ArrayList<>();
        for (Intent b : received) {
            String action = b.getAction();
            // For example, the action "...broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE"
            // becomes "PLAYLIST_NOT_LOADED STALE", and a broadcast without STATUS gives its last
            // word alone.
            result.add(action.substring(action.lastIndexOf('.') + 1)
                    + (b.hasExtra(X + "STATUS") ? " " + b.getStringExtra(X + "STATUS") : ""));
        }
        // This fails when the wait ran out before enough broadcasts arrived.
        assertEquals(broadcasts, result.size());
        return result;
    }

    private static Intent action(String screen, String action, String filename) {
        Intent intent = new Intent(prefix(screen) + "action." + action);
        intent.putExtra(X + "FILENAME", filename);
        return intent;
    }

    /**
     * Installs a skeleton playlist (name, id and SHUFFLE mode) as the screen's current one, then
     * builds an EXPAND intent that names the four resource arrays of the screen given as arrays,
     * and asks for the result to be saved to filename.
     */
    private Intent expand(String screen, String arrays, String filename) throws Exception {
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(context);
        skeleton.name = screen + "/playlist";
        skeleton.id = screen;
        skeleton.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Class<?> cls = Class.forName("com.mivorio.dev455392.app946063." + screen + "_PlaylistManager");
        // The managers' current-playlist accessors are static, hence the null receiver.
        cls.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, skeleton.build());
        Intent intent = action(screen, "EXPAND", filename);
        for (String a : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // For arrays "Audio505270" this gives Audio505270_track_files, _track_titles,
            // _track_descriptions and _track_types; a missing name would pass id 0.
            String res = arrays + "_track_" + (a.equals("TRACK_TYPES") ? "types" : a.toLowerCase());
            intent.putExtra(X + a + "_RES_ID", context.getResources().getIdentifier(res, "array", context.getPackageName()));
        }
        intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private static Playlist current(String screen) throws Exception {
        return (Playlist) Class.forName("com.mivorio.dev455392.app946063." + screen + "_PlaylistManager")
                .getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    /** Each manager expands its screen's arrays, saves the list and loads it back while fresh. */
    @Test
    public void expandSavesAndLoadLoadsItBack() throws Exception {
        Class<?>[] managers = {Audio505253_PlaylistManager.class, Audio505255_PlaylistManager.class,
                Audio505264_PlaylistManager.class, Audio505270_PlaylistManager.class, Audio505245_PlaylistManager.class};
        for (Class<?> cls : managers) {
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> c = (Class<? extends IntentService>) cls;
            String screen = cls.getSimpleName().replace("_PlaylistManager", "");
            // Audio505245's own arrays hold a feed on the stand-in server: it expands another's.
            String arrays = screen.equals("Audio505245") ? "Audio505270" : screen;
            String file = screen + "_test.json";
            ServiceController<? extends IntentService> controller = manager(c, screen);
            // The screen name is the assertion message, so a failure says which manager broke;
            // expansion must be broadcast before the save.
            assertEquals(screen, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                    send(controller, screen, expand(screen, arrays, file), 2));
            assertTrue(new File(context.getFilesDir(), file).exists());
            Playlist expanded = current(screen);
            // The arrays used for every screen are expected to hold three tracks.
            assertEquals(3, expanded.size());
            // The expanded list takes its folder from the skeleton's name.
            assertEquals(screen + "/playlist", expanded.folder);
            // Expanded in the mode of the list set before, in which it is shuffled.
            assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);

            Intent load = action(screen, "LOAD", file);
            // 86400000 ms is one day; the file saved a moment ago is well inside it.
            load.putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), send(controller, screen, load, 1));
            Playlist loaded = current(screen);
            // Loading replaces the current playlist with a new object that has the same content,
            // track by track and type by type.
            assertTrue(loaded != expanded && loaded.isSameAs(expanded));
            for (int i = 0; i < expanded.size(); i++) {
                assertTrue(AudioItem.areSame(expanded.getItem(i), loaded.getItem(i)));
                assertEquals(expanded.getItem(i).type, loaded.getItem(i).type);
            }
        }
        // Status is per manager and persists after the work ends; Audio505264 last saved and
        // loaded, so it reports FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio505264_PlaylistManager.getStatus(new ContextWrapper(context)));
    }

    @Test
    public void loadReportsStaleMissingAndBadNamesAndCancel() throws Exception {
        String s = "Audio505245";
        ServiceController<Audio505245_PlaylistManager> controller = manager(Audio505245_PlaylistManager.class, s);
        ContextWrapper wrapper = new ContextWrapper(context);
        // Audio505253's arrays are expanded into old.json, which gives a saved file to age and
        // corrupt.
        send(controller, s, expand(s, "Audio505253", "old.json"), 2);
        assertEquals(PlaylistStatus.SAVED, Audio505245_PlaylistManager.readStatus(wrapper));
        File file = new File(context.getFilesDir(), "old.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Setting the stored timestamp two days back makes the file older than the one-day limit,
        // so the next load reports STALE without loading it.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        Intent load = action(s, "LOAD", "old.json");
        load.putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), send(controller, s, load, 1));
        // createLoadIntent's max age 0 takes a file of any age.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"),
                send(controller, s, Audio505245_PlaylistManager.createLoadIntent(context, "old.json"), 1));
        // A missing file is NOT_FOUND, but an empty name goes out as an ERROR broadcast rather
        // than PLAYLIST_NOT_LOADED.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), send(controller, s, action(s, "LOAD", "none.json"), 1));
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), send(controller, s, action(s, "LOAD", ""), 1));
        // Unparseable content gives PLAYLIST_NOT_LOADED with ERROR_LOADING, unlike the empty
        // name's ERROR broadcast.
        Files.write(file.toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), send(controller, s, action(s, "LOAD", "old.json"), 1));
        // After these failures no load or expansion is left flagged as under way.
        assertFalse(Audio505245_PlaylistManager.isLoadingOrExpanding(wrapper));

        // A cancel holds for whatever this instance is still asked to do.
        controller.withIntent(new Intent(Audio505245_PlaylistManager.getPrefix() + "action.CANCEL")).startCommand(0, 2);
        // The cancel sent earlier makes this later load fail as CANCELLED_LOADING, and the status
        // records it.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), send(controller, s, action(s, "LOAD", "old.json"), 1));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio505245_PlaylistManager.readStatus(wrapper));
    }

    @Test
    public void feedEntryExpandsIntoItsEpisodes() throws Exception {
        // Audio505245's arrays hold a feed entry and can be expanded; Audio505253's hold none.
        assertTrue(Playlist.isExpandable(context, R.array.Audio505245_track_types, R.array.Audio505245_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio505253_track_types, R.array.Audio505253_track_files));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.rss", exchange -> {
            // Three items, the middle one without an enclosure: only the two with audio become
            // tracks.
            byte[] body = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
                    + "<item><title>Episode 1</title><description>First</description>"
                    + "<enclosure url=\"http://127.0.0.1/e1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
                    + "<item><title>No audio</title></item>"
                    + "<item><title>Episode 2</title><description>Second</description>"
                    + "<enclosure url=\"http://127.0.0.1/e2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);
        // This handler signals that the request arrived, then holds the answer open for up to five
        // seconds or until done is released, so a download is under way when the cancel comes.
        server.createContext("/slow.rss", exchange -> {
            requested.countDown();
            try {
                done.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // ends the answer
            }
            exchange.close();
        });
        // Without an executor, HttpServer runs handlers one at a time on its dispatcher thread,
        // and the blocked slow handler would stall every other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // An asset track followed by the feed: one track plus two episodes gives three.
            Playlist playlist = new Playlist.PlaylistExpander("id", "Audio505245/playlist_0").addTracks(
                    new String[] {"track_one.wav", base + "/feed.rss"}, new String[] {"One", "Feed"},
                    new String[] {"", ""}, new String[] {"asset", "feed"}).build();
            assertEquals(3, playlist.size());
            // Index 0 is the asset and index 1 is Episode 1, so index 2 is the second episode.
            AudioItem episode = playlist.getItem(2);
            assertEquals("http://127.0.0.1/e2.mp3", episode.uri);
            assertEquals("Episode 2", episode.title);
            assertEquals("Second", episode.description);
            assertTrue(episode.isDownloadable() && !episode.type.isLiveStream());
            assertTrue(playlist.getItem(0).isAsset());

            // No context matches /missing.rss, so the server answers 404, and a feed that cannot
            // be read makes build return null.
            assertNull(new Playlist.PlaylistExpander("id", "x").addTracks(new String[] {base + "/missing.rss"},
                    new String[] {"Feed"}, new String[] {""}, new String[] {"feed"}).build());
            // A cancel from another thread stops a feed download under way.
            final Playlist.PlaylistExpander slow = new Playlist.PlaylistExpander("id", "x");
            Thread worker = new Thread(() -> slow.addTracks(new String[] {base + "/slow.rss"},
                    new String[] {"Feed"}, new String[] {""}, new String[] {"feed"}));
            worker.start();
            // Waiting for the request ensures the cancel lands mid-download rather than before it
            // starts.
            assertTrue(requested.await(5, TimeUnit.SECONDS));
            slow.cancel();
            worker.join(5000);
            assertFalse(worker.isAlive());
            assertTrue(slow.isCancelled());
            // A cancelled expander builds nothing.
            assertNull(slow.build());
        } finally {
            // Releasing the latch frees the blocked handler thread before the server stops.
            done.countDown();
            server.stop(0);
        }
    }

    @Test
    public void advanceFollowsRepeatMode() {
        // Audio505253's arrays give three tracks, indexes 0 to 2, which is why getItem(3) below is
        // null.
        Playlist playlist = new Playlist.PlaylistExpander(context).fromResources(context, R.array.Audio505253_track_files,
                R.array.Audio505253_track_titles, R.array.Audio505253_track_descriptions, R.array.Audio505253_track_types).build();
        playlist.setCurrentIndex(2);
        // With no repeat, automatic advance from the last track stops, while a manual advance
        // wraps to 0.
        assertFalse(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
        assertTrue(playlist.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // ONE_TRACK keeps automatic advance on the same track.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Stepping back and then advancing automatically under ALL_TRACKS is expected to land on
        // index 0 again.
        playlist.previous();
        assertTrue(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        AudioItem current = playlist.getCurrentItem();
        // Shuffling reorders the list but keeps the playing item current.
        playlist.shuffle();
        assertTrue(AudioItem.areSame(current, playlist.getCurrentItem()));
        assertNull(playlist.getItem(3));

        // A list built in SHUFFLE mode comes out shuffled: twenty tracks in their own order would be chance.
        String[] files = new String[20];
        String[] types = new String[20];
        for (int i = 0; i < 20; i++) {
            // The names run "ta.wav" to "tt.wav", already sorted, so sorting the shuffled order
            // must give back files exactly.
            files[i] = "t" + (char) ('a' + i) + ".wav";
            types[i] = "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "x");
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The file names also serve as titles and descriptions.
        Playlist shuffled = expander.addTracks(files, files, files, types).build();
        String[] order = new String[20];
        for (int i = 0; i < 20; i++) {
            order[i] = shuffled.getUri(i);
        }
        assertFalse(Arrays.equals(files, order));
        Arrays.sort(order);
        assertTrue(Arrays.equals(files, order));
    }
}
