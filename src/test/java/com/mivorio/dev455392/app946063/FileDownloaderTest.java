/*
 * Runs FileDownloader against a local HttpServer on a free port with three paths: an audio file
 * that records the Accept header, an HTML page the download rejects, and a slow file that stalls
 * on latches. download builds request intents, start delivers them with rising start ids through
 * one ServiceController, and a receiver collects every FileDownloader broadcast in received.
 * Because the downloads run off the main thread, await polls by idling the main looper and
 * sleeping until the wanted broadcast arrives.
 */
package com.mivorio.dev455392.app946063;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String X = "com.mivorio.dev455392.app946063.extra.";
    private static final String B = "com.mivorio.dev455392.app946063.FileDownloader.broadcast.";
    /**
     * 300 * 1024 = 307200 bytes of value 7; the PROGRESS broadcast of a finished download must
     * report all of them.
     */
    private final byte[] body = new byte[300 * 1024];
    private final List<Intent> received = new ArrayList<>();
    /**
     * slowStarted opens once /slow.mp3 has sent its first 1000 bytes; slowRelease holds back the
     * rest for up to 10 s, so a cancel can land mid-download.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Written on a server thread and read on the test thread, hence volatile.
     */
    private volatile String acceptSeen;
    private HttpServer server;
    private String base;
    private File dir;
    private ServiceController<FileDownloader> controller;
    /**
     * Incremented for each start, so every command gets its own start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        ServiceHost.newBroadcastManager();
        Arrays.fill(body, (byte) 7);
        // Port 0 lets the system choose a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/track.mp3", ex -> {
            acceptSeen = ex.getRequestHeaders().getFirst("Accept");
            send(ex, "audio/mpeg", body);
        });
        // Served as text/html, a type every download request lists as unacceptable.
        server.createContext("/page.html", ex -> send(ex, "text/html; charset=utf-8", body));
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, 0, 1000);
                out.flush();
                slowStarted.countDown();
                // If the release never comes, the handler sends the rest after 10 s anyway.
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(body, 1000, body.length - 1000);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        // A thread pool lets the stalled slow handler block without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        dir = RuntimeEnvironment.getApplication().getFilesDir();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(B + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(FileDownloader.class).create();
    }

    @After
    public void tearDown() {
        // Opens the latch first, so a still-stalled slow handler can finish before the server
        // stops.
        slowRelease.countDown();
        server.stop(0);
    }

    private static void send(HttpExchange ex, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void start(Intent intent) {
        // Delivering through the controller lets a test later ask whether the service stopped
        // itself.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private Intent download(String path, String toPath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        // A null path leaves FROM_URI out, which makes the request invalid.
        if (path != null) intent.putExtra(X + "FROM_URI", base + path);
        intent.putExtra(X + "TO_PATH", toPath);
        intent.putExtra(X + "ACCEPT_HEADER", "audio/*");
        intent.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    /** Waits for the count-th broadcast of action and returns it. */
    private Intent await(String action, int count) throws InterruptedException {
        // Up to 1000 rounds of idle and a 10 ms sleep; matches are counted from the start of
        // received each round, so count 2 waits for the second broadcast of that action.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            int n = 0;
            for (Intent intent : received) {
                if ((B + action).equals(intent.getAction()) && ++n == count) return intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action + " in " + actions());
    }

    private List<String> actions() {
        List<String> list = new ArrayList<>();
        // Strips the B prefix, so failure messages and expected lists use short names such as
        // DOWNLOADED.
        for (Intent intent : received) list.add(intent.getAction().substring(B.length()));
        return list;
    }

    @Test
    public void downloadsToPathOrIntoFolder() throws Exception {
        File file = new File(dir, "a.mp3");
        start(download("/audio/track.mp3", file.getPath()));
        Intent done = await("DOWNLOADED", 1);
        // A single PROGRESS is expected here, and it reports the full 307200 bytes.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        assertEquals(file.getAbsolutePath(), done.getStringExtra(X + "TO_PATH"));
        assertEquals("audio/*", acceptSeen);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(body.length, received.get(1).getLongExtra(X + "PROGRESS_BYTES", 0));

        // When TO_PATH is an existing folder, the file is named after the URL's last segment,
        // track.mp3.
        File folder = new File(dir, "music");
        folder.mkdirs();
        start(download("/audio/track.mp3", folder.getPath()));
        done = await("DOWNLOADED", 2);
        assertEquals(new File(folder, "track.mp3").getAbsolutePath(), done.getStringExtra(X + "TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(new File(folder, "track.mp3").toPath()));
    }

    @Test
    public void keepsAnExistingFileWithoutOverwrite() throws Exception {
        File file = new File(dir, "old.mp3");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // With OVERWRITE false and the file already present, only DOWNLOADED is broadcast and the
        // bytes stay 1, 2, 3.
        start(download("/audio/track.mp3", file.getPath()).putExtra(X + "OVERWRITE", false));
        await("DOWNLOADED", 1);
        assertEquals(Arrays.asList("DOWNLOADED"), actions());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void reportsErrorsAndLeavesNoFile() throws Exception {
        // Three failures in turn: a missing FROM_URI gives error_invalid_parameters, an unknown
        // path gives a 404 message, and the HTML page is refused by its type; no target file is
        // left behind.
        start(download(null, new File(dir, "x.mp3").getPath()));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
                await("ERROR", 1).getStringExtra(X + "ERROR_MESSAGE"));
        start(download("/missing.mp3", new File(dir, "missing.mp3").getPath()));
        assertTrue(await("ERROR", 2).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        start(download("/page.html", new File(dir, "page.mp3").getPath()));
        assertTrue(await("ERROR", 3).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(dir, "missing.mp3").exists());
        assertFalse(new File(dir, "page.mp3").exists());
        assertFalse(actions().contains("DOWNLOADED"));
    }

    @Test
    public void cancelStopsASlowDownload() throws Exception {
        File file = new File(dir, "slow.mp3");
        Intent cancel = new Intent("com.mivorio.dev455392.app946063.FileDownloader.action.CANCEL");
        // Cancels a URL that is not downloading, before anything starts; the final assertion shows
        // this produces no ERROR.
        start(new Intent(cancel).putExtra(X + "FROM_URI", base + "/other.mp3"));
        start(download("/slow.mp3", file.getPath()));
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        await("DOWNLOADING", 1);
        Thread.sleep(200);
        start(cancel.putExtra(X + "FROM_URI", base + "/slow.mp3"));
        // The first CANCELLED echoes the cancelled URL.
        assertEquals(base + "/slow.mp3", await("CANCELLED", 1).getStringExtra(X + "FROM_URI"));
        slowRelease.countDown();
        // The worker ends the stopped download with a second CANCELLED, not DOWNLOADED.
        await("CANCELLED", 2);
        assertFalse(actions().contains("DOWNLOADED"));
        assertFalse(file.exists());
        // No .part file is left in the folder after the cancelled download.
        assertEquals(0, dir.list((d, name) -> name.endsWith(".part")).length);
        // A cancel that matches no running download is no download request either.
        assertFalse(actions().contains("ERROR"));
    }

    @Test
    public void cancelKeepsTheQueuedDownloads() throws Exception {
        start(download("/slow.mp3", new File(dir, "slow.mp3").getPath()));
        start(download("/audio/track.mp3", new File(dir, "next.mp3").getPath()));
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        await("DOWNLOADING", 1);
        // Cancels only the running slow download while track.mp3 waits in the queue behind it.
        start(new Intent("com.mivorio.dev455392.app946063.FileDownloader.action.CANCEL").putExtra(X + "FROM_URI", base + "/slow.mp3"));
        // The system ends a service that stops itself (no request has ended yet to stop it).
        if (shadowOf(controller.get()).isStoppedBySelf()) controller.destroy();
        slowRelease.countDown();
        // The queued download still completes after the cancel.
        assertEquals(base + "/audio/track.mp3", await("DOWNLOADED", 1).getStringExtra(X + "FROM_URI"));
    }

    @Test
    public void requestsWithoutExtrasEndAsCancelledOrError() throws Exception {
        // A cancel with no extras cancels whatever runs; a download request with none is invalid.
        start(new Intent("com.mivorio.dev455392.app946063.FileDownloader.action.CANCEL"));
        await("CANCELLED", 1);
        start(new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class));
        await("ERROR", 1);
    }
}
