/*
 * Tests the three background info lookups: RemoteInfoTask reading a stream server's status page
 * over HTTP, and AssetInfoTask and FileInfoTask reading tags through the media retriever. A local
 * HTTP server answers only paths under "/7.html". It answers with whatever body and status the
 * page and status fields hold when the request arrives, so each test sets them before starting a
 * task. Both callbacks append to the shared told list in call order. The run helper waits for the
 * task's background work and then drains the main looper, so the result callbacks, which are
 * delivered on the main thread, are in told before any assertion reads it.
 */
package com.mivorio.dev455392.app946063;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class InfoTaskTest {
    private HttpServer server;
    private String base;
    /**
     * Volatile because the server's handler reads these on its own thread while the test thread
     * writes them between tasks.
     */
    private volatile String page;
    private volatile int status;
    /** What the callbacks were told, in order: a TrackInfo/TrackDetails (or null), or "error url code". */
    private final List<Object> told = new ArrayList<>();

    private final RemoteInfoTask.LoadCallback callback = new RemoteInfoTask.LoadCallback() {
        @Override
        public void onTrackInfoLoaded(TrackInfo trackInfo) {
            told.add(trackInfo);
        }

        @Override
        public void onError(String errorText, int errorCode) {
            told.add("error " + errorText + " " + errorCode);
        }
    };

    private final MetadataListener listener = new MetadataListener() {
        @Override
        public void onMetadataLoaded(TrackDetails details) {
            told.add(details);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 asks for the system default; the
        // real port is read back into base once the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", ex -> {
            // ISO-8859-1 maps each char of the test pages to one byte, so body.length is the exact
            // Content-Length sent on the next line.
            byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            // Closing the exchange ends the response, so the task's read sees end of stream after
            // the body.
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Waits for the started task, then lets it tell its result on the main thread. */
    private void run(AsyncTask<?, ?, ?> task) throws Exception {
        // The ten-second limit turns a hung lookup into a TimeoutException rather than a stuck
        // test; get returns once the background step is done, but onPostExecute is still queued on
        // the main looper.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remoteInfoReadsTheStatusPageOfTheStreamsServer() throws Exception {
        // Six comma-separated figures, then a title that keeps its own comma: the assertions below
        // expect "Artist - Song, live" whole, so only the first six commas split fields.
        page = "<html><body>3,1,5,32,2,128,Artist - Song, live</body></html>";
        status = 200;
        // The task gets the stream URL, yet the server answers only under /7.html, so the task
        // must ask that path on the stream's host to get this page.
        run(new RemoteInfoTask(callback).execute(base + "/stream"));

        assertEquals(1, told.size());
        TrackInfo info = (TrackInfo) told.get(0);
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(5, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, live", info.getTitle());
    }

    /** Each failure names the stream URL (what the screens keep in lastBadStreamUrl) and why, then gives null. */
    @Test
    public void remoteFailuresGiveTheUrlAndCodeThenNull() throws Exception {
        // A stream path of the ";stream.mp3" form, which the error text must repeat unchanged.
        String stream = base + "/;stream.mp3";
        // A 200 answer whose body is not the status page yields code -3.
        page = "ICY 200 OK";
        status = 200;
        run(new RemoteInfoTask(callback).execute(stream));
        // The page is reachable, but the 503 status yields code -2.
        status = 503;
        run(new RemoteInfoTask(callback).execute(stream));
        // With the server stopped the connection fails, which yields code -1.
        server.stop(0);
        run(new RemoteInfoTask(callback).execute(stream));

        List<Object> expected = new ArrayList<>();
        // The screens keep the URL only for -3 (not a status page) and -1 (server not reached).
        for (int code : new int[]{-3, -2, -1}) {
            expected.add("error " + stream + " " + code);
            expected.add(null);
        }
        assertEquals(expected, told);
    }

    @Test
    public void assetAndFileTasksReadTheTagsOrGiveNull() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio505245/playlist_0/track_one.wav");
        // The shadow retriever finds metadata by data source, so the key is built from the same
        // descriptor, offset and length that AssetInfoTask hands to setDataSource.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        run(new AssetInfoTask(listener).execute(afd));

        TrackDetails details = (TrackDetails) told.get(0);
        assertEquals("Song", details.title);
        assertEquals("Artist", details.artist);
        assertEquals("Album", details.album);
        assertEquals("1999", details.year);

        // Registering an exception makes setDataSource on that path throw, and FileInfoTask then
        // reports null rather than details.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/gone.mp3"),
                new IllegalArgumentException("gone"));
        run(new FileInfoTask(listener).execute("/sdcard/gone.mp3"));
        // Entry 0 is the asset's details; the failed file adds exactly one more entry, a null.
        assertEquals(2, told.size());
        assertNull(told.get(1));
    }
}
