/*
 * Tests AudioCacheService against a local HTTP server that serves one 100 KiB audio body and can
 * hold most of it back until a latch is released. Downloads start by calling onStartCommand
 * directly. pump then idles the main looper and starts, by hand, every service the app asked for,
 * because Robolectric only records those requests. Two local broadcast receivers record what the
 * service reports: status and lifecycle actions go into received, and each progress broadcast
 * records the notification's maximum and whether the service is in the foreground. Tests wait on
 * received, then check the cache entry, the files on disk, the saved cache maps and the launched
 * activities.
 */
package com.mivorio.dev455392.app946063;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the extra names the service reads and writes; AC is likewise joined with action.
     * and broadcast. suffixes.
     */
    private static final String X = "com.mivorio.dev455392.app946063.extra.";
    private static final String AC = "com.mivorio.dev455392.app946063.AudioCache.";
    /**
     * setUp fills it with 5s so saved files can be compared byte for byte; its length is also the
     * expected progress maximum.
     */
    private final byte[] body = new byte[100 * 1024];
    /**
     * Holds a response that has a query after its first 1000 bytes; tests count it down, and
     * tearDown always does, so no server thread stays blocked.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final List<String> received = new ArrayList<>();
    /**
     * One controller per service class that pump starts, created on first use and reused, so
     * repeated starts reach the same instance.
     */
    private final Map<Class<?>, ServiceController<?>> helpers = new HashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    /**
     * Stays -1 until a progress broadcast arrives.
     */
    private int progressMax = -1;
    private boolean foreground;
    /**
     * Incremented for each start that pump delivers, so every command gets a new id.
     */
    private int startId;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        ServiceHost.newBroadcastManager();
        Arrays.fill(body, (byte) 5);
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is declared up front, so a held response has already sent its
            // headers and 1000 bytes; the tests wait for DOWNLOADING before releasing it.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                // /a.mp3?slow is held back after its first bytes until the test releases it.
                out.write(body, 0, 1000);
                out.flush();
                // Any query, not only ?slow, triggers the hold, so ?cancel in failsAndCancels is
                // held too.
                if (ex.getRequestURI().getQuery() != null) slowRelease.await(10, TimeUnit.SECONDS);
                out.write(body, 1000, body.length - 1000);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        // A thread pool lets a held response and a second request be served at the same time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(AC + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        lbm.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix and the 10 characters of broadcast., leaving the bare action;
                // STATUS_CHANGE is logged with its STATUS extra, for example as status:QUEUED.
                String action = intent.getAction().substring(AC.length() + 10);
                received.add(action.equals("STATUS_CHANGE") ? "status:" + intent.getStringExtra(X + "STATUS") : action);
            }
        }, filter);
        IntentFilter progress = new IntentFilter("com.mivorio.dev455392.app946063.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        lbm.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // AudioCacheService, registered first, has just updated its notification.
                Notification n = shadowOf(app.getSystemService(NotificationManager.class))
                        .getNotification(R.id.audio_download_notification);
                // Both values are recorded while a download is in progress, so a test can still
                // check them after the foreground may have ended.
                progressMax = n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                foreground = shadowOf(service).getLastForegroundNotification() != null;
            }
        }, progress);
    }

    @After
    public void tearDown() {
        slowRelease.countDown();
        server.stop(0);
    }

    /** Runs the services that were started, as the system would, until done holds. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void pump(BooleanSupplier done) throws Exception {
        // Each pass idles the main looper and then delivers every queued service intent with a
        // fresh start id; after 1000 passes about 10 ms apart, it fails and reports what was
        // received.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class cls = Class.forName(intent.getComponent().getClassName());
                ServiceController c = helpers.computeIfAbsent(cls, k -> Robolectric.buildService(cls).create());
                c.withIntent(intent).startCommand(0, ++startId);
            }
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out after " + received);
    }

    /**
     * Calls onStartCommand directly with start id 1; AUTOPLAY is true only when a PendingIntent is
     * given.
     */
    private void download(AudioCacheService s, String uri, PendingIntent play) {
        s.onStartCommand(new Intent(AC + "action.DOWNLOAD").putExtra(X + "FROM_URI", uri)
                .putExtra(X + "AUTOPLAY", play != null).putExtra(X + "AUTOPLAY_INTENT", play), 0, 1);
    }

    private PendingIntent play() {
        // An immutable PendingIntent for Launcher; when the service fires it, plays counts the
        // started activity.
        return PendingIntent.getActivity(app, 0, new Intent(app, Launcher.class), PendingIntent.FLAG_IMMUTABLE);
    }

    private int plays() {
        // Drains the recorded started activities, so each call counts only the launches since the
        // last call.
        int n = 0;
        while (shadowOf(app).getNextStartedActivity() != null) n++;
        return n;
    }

    @Test
    public void downloadsSavesReloadsAndDeletes() throws Exception {
        String uri = base + "/a.mp3";
        service.setCurrentKey("one.dat");
        download(service, uri, play());
        pump(() -> received.contains("SAVED"));
        // foreground and progressMax were captured during a progress broadcast, so they show the
        // state while the download was running.
        assertTrue(foreground);
        assertEquals(body.length, progressMax);
        assertTrue(received.containsAll(Arrays.asList("status:QUEUED", "status:DOWNLOADING", "status:DOWNLOADED")));
        CacheItem item = service.getItemInfo(uri);
        assertTrue(item.complete);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertArrayEquals(body, Files.readAllBytes(new File(item.fileName).toPath()));
        // Exactly one launch shows that the autoplay intent fired once.
        assertEquals(1, plays());

        // A second instance loads the saved file under the same key.
        controller.destroy();
        AudioCacheService.registerCache("one.dat", null);
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.setCurrentKey("one.dat");
        pump(() -> received.contains("LOADED"));
        assertTrue(second.isItemCached(uri));
        assertEquals(item.fileName, second.getItemPath(uri));
        assertTrue(second.getItemInfo(uri).complete);
        // A request for the file already cached starts no download and so no foreground.
        download(second, uri, null);
        assertNull(shadowOf(second).getLastForegroundNotification());

        // Start id 2 follows the earlier call; delete removes the file and clears complete, but
        // the entry can still be read afterwards.
        second.onStartCommand(new Intent(AC + "action.DELETE").putExtra(X + "FROM_URI", uri), 0, 2);
        pump(() -> received.contains("DELETED"));
        assertFalse(new File(item.fileName).exists());
        assertFalse(second.getItemInfo(uri).complete);
        assertFalse(second.isFileCached(item.fileName));
    }

    @Test
    public void aDownloadForAnotherKeyIsSavedThroughTheUpdater() throws Exception {
        // The held response keeps the download running while the key changes to b.dat.
        String uri = base + "/a.mp3?slow";
        service.setCurrentKey("a.dat");
        download(service, uri, play());
        pump(() -> received.contains("DOWNLOADING"));
        service.setCurrentKey("b.dat");
        slowRelease.countDown();
        pump(() -> received.contains("DOWNLOADED"));
        // The finished item goes into the map for a.dat, the key at the time of the download, not
        // into the current b.dat map.
        assertFalse(service.isItemCached(uri));
        // A separate map read straight from a.dat in the app's files directory checks what was
        // written to disk.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFrom(app.getFileStreamPath("a.dat"));
        assertTrue(saved.isCached(uri));
        assertArrayEquals(body, Files.readAllBytes(new File(saved.getPath(uri)).toPath()));
        assertEquals(1, plays());
    }

    @Test
    public void aFailureAfterAKeySwitchEndsTheForeground() throws Exception {
        service.setCurrentKey("d.dat");
        download(service, base + "/missing.mp3", null);
        service.setCurrentKey("e.dat");
        // Passes once the foreground notification is cleared; if the failure never ends the
        // foreground, pump runs out of passes and fails.
        pump(() -> shadowOf(service).getLastForegroundNotification() == null);
    }

    @Test
    public void cancellingOneOfTwoDownloadsKeepsTheForegroundForTheOther() throws Exception {
        String slow = base + "/a.mp3?slow";
        service.setCurrentKey("f.dat");
        // Both requests fetch the same body, but only the first has a query, so only that one is
        // held.
        download(service, slow, null);
        download(service, base + "/a.mp3", null);
        pump(() -> received.contains("DOWNLOADING"));
        service.cancelDownload(slow);
        pump(() -> received.contains("status:CANCELLED"));
        slowRelease.countDown();
        pump(() -> received.contains("DOWNLOADED"));
        // The last progress broadcast recorded still found the service in the foreground.
        assertTrue(foreground);
    }

    @Test
    public void failsAndCancels() throws Exception {
        service.setCurrentKey("c.dat");
        download(service, base + "/missing.mp3", null);
        // The server has no context for this path, so it answers 404 and the entry ends in ERROR.
        pump(() -> received.contains("status:ERROR"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItemInfo(base + "/missing.mp3").state);

        received.clear();
        // The query holds this response too, so the cancel arrives in the middle of the download.
        String uri = base + "/a.mp3?cancel";
        download(service, uri, null);
        pump(() -> received.contains("DOWNLOADING"));
        service.cancelDownload(uri);
        pump(() -> received.contains("status:CANCELLED"));
        slowRelease.countDown();
        // The stopped download ends with a second CANCELLED and leaves no file.
        pump(() -> received.indexOf("status:CANCELLED") != received.lastIndexOf("status:CANCELLED"));
        // The entry stays CANCELLED and its path is still known, but no file exists at that path.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItemInfo(uri).state);
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertFalse(received.contains("DOWNLOADED"));
    }
}
