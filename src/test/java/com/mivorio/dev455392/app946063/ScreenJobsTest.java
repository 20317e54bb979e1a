/*
 * Runs each of the five audio screens, with the ServiceHost rule as host, against a local HTTP
 * server that answers the live stream's status page and an empty podcast feed. setUp waits until
 * the screen's list holds the stream row and repoints that row if the fixed port was taken. It
 * then diverts every AsyncTask execution into lookups, so a test decides when each lookup runs and
 * can see whether it was cancelled. choose opens a row's context menu as the screen builds it and
 * picks an entry, runLookup runs the oldest waiting lookup, and assertInfo checks and closes the
 * info dialog. The tests cover track info lookups, cancelling and recreating, shuffled rows,
 * launch autoplay, and setting sounds through SetRingtoneService.
 */
package com.mivorio.dev455392.app946063;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.FileDescriptor;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Future;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info and the sound entries of each audio screen, chosen from a row's context menu, and its rows
 * under shuffle.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * In every screen's list the row at index 2 is the live stream.
     */
    private static final int STREAM_ROW = 2;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The toast a screen's code names for a failed stream lookup (null: it shows the title alone),
        // and the title its asset info shows: the tag's, or the row's.
        return Arrays.asList(new Object[][] {
                {Audio505245.class, "Error getting the stream's info", "Song"},
                {Audio505253.class, null, "Track one"},
                {Audio505255.class, null, "Track one"},
                {Audio505264.class, "Error getting the stream's info", "Track one"},
                {Audio505270.class, null, "Track one"}});
    }

    /**
     * The three parameters arrive through the constructor, one screen per run; the "{0}" name puts
     * the screen class in each test's name.
     */
    private final Class<? extends Activity> type;
    private final String failureToast;
    private final String assetTitle;
    @Rule
    public final ServiceHost host = new ServiceHost();
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private HttpServer server;
    private final List<Runnable> lookups = new ArrayList<>();

    public ScreenJobsTest(Class<? extends Activity> type, String failureToast, String assetTitle) {
        this.type = type;
        this.failureToast = failureToast;
        this.assetTitle = assetTitle;
    }

    @Before
    public void setUp() throws Exception {
        // The stream's server: where the screen's arrays point it, or on a free port if that one is taken.
        // It also answers Audio505245's podcast feed, here without episodes, so that its list is built.
        try {
            // The same status page as InfoTaskTest's: 3 listeners, status 1, peak 5, maximum 32, 2
            // unique, 128 kbit/s, then the title.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        } catch (BindException e) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        }
        for (String path : new String[] {"/7.html", "/feed.rss"}) {
            byte[] page = (path.equals("/7.html") ? "<html><body>3,1,5,32,2,128,Artist - Song</body></html>"
                    : "<rss><channel></channel></rss>").getBytes("ISO-8859-1");
            server.createContext(path, exchange -> {
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            });
        }
        server.start();
        controller = Robolectric.buildActivity(type).setup();
        screen = controller.get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Polls every 20 ms for up to ten seconds until the adapter has more than STREAM_ROW
        // items, that is at least three rows.
        for (long end = System.currentTimeMillis() + 10000; list.getAdapter() == null
                || list.getAdapter().getItemCount() <= STREAM_ROW; Thread.sleep(20)) {
            assertTrue("the list was not filled", System.currentTimeMillis() < end);
            host.run();
        }
        // On the fallback port, the stream row's URL must name the port that was actually bound,
        // or its lookup would reach nothing.
        if (server.getAddress().getPort() != 8765) {
            ((PlaylistAdapter) list.getAdapter()).getItem(STREAM_ROW).uri =
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        }
        // Lookups wait here until the test runs them.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy run in the lifecycle's order, so the screen's teardown work runs
        // before the server goes away.
        controller.pause().stop().destroy();
        server.stop(0);
    }

    /** Opens the row's context menu as the screen builds it and chooses the entry with that title. */
    private void choose(int row, int title) {
        // ContextMenuBuilder is the platform's own context menu, filled here by the screen's
        // onCreateItemContextMenu; entries are matched by their displayed title, and the throw
        // below fires when none matches.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.ItemContextMenuListener) screen).onCreateItemContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(item);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + screen.getString(title) + " in row " + row);
    }

    /** Runs the waiting lookup and hands its result to the screen. */
    private void runLookup() {
        // A lookup must have opened a ProgressDialog; the oldest queued lookup is run on the test
        // thread.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        lookups.remove(0).run();
        host.run();
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // GONE and INVISIBLE views both give null, so a hidden field is asserted as null.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** The info dialog is open with these texts (null: hidden); OK closes it. */
    private void assertInfo(String title, String shoutcast, String artist, String album, String year) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals(shoutcast, text(dialog, R.id.shoutcast_text));
        assertEquals(Arrays.asList(artist, album, year),
                Arrays.asList(text(dialog, R.id.artist_text), text(dialog, R.id.album_text), text(dialog, R.id.year_text)));
        // button1 is the dialog's positive button.
        dialog.findViewById(android.R.id.button1).performClick();
        host.run();
        assertFalse(dialog.isShowing());
        // Android prepares a managed dialog at each showDialog, Robolectric only when it creates one.
        screen.removeDialog(2);
    }

    @Test
    public void shuffledRowsShowTheNewOrderAndATappedRowPlaysTheTrackItShows() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        String first = adapter.getItem(0).title;
        View shuffle = screen.findViewById(R.id.indicator_shuffle);
        shuffle.performClick();
        // Each switch to SHUFFLE reorders the list (back to SEQUENTIAL keeps it), until another track is first.
        for (int i = 0; i < 50 && adapter.getItem(0).title.equals(first); i++) {
            shuffle.performClick();
            shuffle.performClick();
        }
        host.run();
        // The row's view is bound only after the layout that host.run lets happen.
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        String shown = ((TextView) row.findViewById(R.id.row_title)).getText().toString();
        assertEquals(adapter.getItem(0).title, shown);
        row.performClick();
        host.run();
        // Tapping the row must play the track the row displays, not the one that held that
        // position before the shuffle.
        assertEquals(shown, host.audio().getNowPlayingText());
    }

    @Test
    public void aTrackThatTheLaunchPlaysIsNotStartedAgainByARecreation() throws Exception {
        if (type == Audio505264.class) {
            return; // it plays no track that its launch names
        }
        controller.pause().stop().destroy();
        // AutoPlayTrack 1 asks the launch to start playing a track by itself.
        controller = Robolectric.buildActivity(type, new Intent(host.app, type).putExtra("AutoPlayTrack", 1)).setup();
        host.waitFor(() -> host.audio().isPlaying());
        // Three seconds of main-looper time let the playback position move past zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        int played = host.audio().getCurrentPosition();
        controller.recreate();
        host.run();
        // A restart after recreation would reset the position, so the position must not fall below
        // played.
        assertTrue(host.audio().isPlaying() && host.audio().getCurrentPosition() >= played);
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersFiguresAndAFailureIsNotAskedAgain() {
        choose(STREAM_ROW, R.string.audio_context_menu_track_info);
        runLookup();
        // The first line joins the row's title and the server's title; the status figures 3, 2, 5,
        // 32 and 128 appear in the text, and status 1 is shown as online.
        assertInfo("Live stream\n\nArtist - Song", "The stream is online\nListeners: 3 (2 unique)\n"
                + "Peak listeners: 5\nMaximum listeners: 32\nBitrate: 128 kbit/s", null, null, null);

        // The lookup now cannot connect, so it fails.
        server.stop(0);
        int toasts = ShadowToast.shownToastCount();
        choose(STREAM_ROW, R.string.audio_context_menu_track_info);
        runLookup();
        // No new toast counts as null, matching the screens whose parameter is null.
        assertEquals(failureToast, ShadowToast.shownToastCount() == toasts ? null : ShadowToast.getTextOfLatestToast());
        if (failureToast == null) {
            assertInfo("Live stream", null, null, null, null);
        } else {
            // Screens that toast open no info dialog, so the lookup's ProgressDialog stays the
            // latest.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        }

        // The failed stream is not asked again: its title shows at once.
        choose(STREAM_ROW, R.string.audio_context_menu_track_info);
        // No lookup was queued this time.
        assertTrue(lookups.isEmpty());
        assertInfo("Live stream", null, null, null, null);
    }

    /** The host's part: an asset read by the retriever has these tags. */
    private static void assetTags() {
        // Every file descriptor is keyed as "asset", so tags registered under this DataSource
        // match any asset the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource(new FileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    @Test
    public void cancellingAnAssetsLookupStopsItAndTheNextOneShowsItsTagsAlsoAfterRecreation() {
        assetTags();
        choose(0, R.string.audio_context_menu_track_info);
        // Cancelling the progress dialog must cancel the queued lookup, whose future is what the
        // executor received.
        ShadowDialog.getLatestDialog().cancel();
        host.run();
        assertTrue(((Future<?>) lookups.remove(0)).isCancelled());

        choose(0, R.string.audio_context_menu_track_info);
        runLookup();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The info dialog is open across the recreation, and the new screen must show the same
        // tags again.
        controller.recreate();
        screen = controller.get();
        host.run();
        // What Android's restore of the open managed dialog does, which Robolectric leaves out.
        screen.showDialog(2);
        assertInfo(assetTitle, null, "Artist", "Album", "1999");
    }

    @Test
    public void anAssetsLookupUnderWayAtARecreationGoesOnBeforeTheListIsBack() {
        assetTags();
        choose(0, R.string.audio_context_menu_track_info);
        // The lookup is still queued, never run, when the screen is recreated.
        controller.recreate();
        screen = controller.get();
        // What Android's restore of the open managed dialog does, before the list's load has answered.
        screen.showDialog(3);
        // The old screen's lookup, which its destroy cancelled.
        assertTrue(((Future<?>) lookups.remove(0)).isCancelled());
        // The lookup left in the queue is the recreated screen's own, and running it must fill the
        // dialog even before the list is back.
        runLookup();
        assertInfo(assetTitle, null, "Artist", "Album", "1999");
    }

    @Test
    public void notificationAndAlarmSoundsOfAnAssetAfterTheGrantsAndNoneOfAStream() throws Exception {
        // Storage write is granted and external storage is mounted, so the service can copy the
        // track.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<Intent> told = new ArrayList<>();
        // The service reports through one of these two local broadcasts.
        IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app946063.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev455392.app946063.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent);
            }
        }, filter);

        // Without the write-settings grant the screen asks for it, then goes on once it is given.
        writeSettings(AppOpsManager.MODE_ERRORED);
        // With the grant denied, the screen shows a dialog, and its positive button opens the
        // system settings page for this package.
        choose(0, R.string.audio_context_menu_notification_sound);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        host.run();
        ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, ask.intent.getAction());
        assertEquals("package:" + host.app.getPackageName(), ask.intent.getDataString());
        // Nothing is started while the grant is missing.
        assertNull(shadowOf(host.app).peekNextStartedService());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The result code is CANCELED, but the grant is now allowed, and the screen goes on: it
        // goes by the grant, not by the result.
        shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, told);

        choose(0, R.string.audio_context_menu_alarm_sound);
        assertSoundSet(RingtoneManager.TYPE_ALARM, told);

        choose(STREAM_ROW, R.string.audio_context_menu_notification_sound);
        // A stream row is refused with a toast, and no service is started.
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    /** The write-settings grant, which the system's settings screen gives or takes as an app op. */
    private void writeSettings(int mode) {
        // Sets the write-settings op for this process's uid and package, which is where the grant
        // is kept and checked.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /** SetRingtoneService was started and made the copied track the default sound of the type. */
    private void assertSoundSet(int soundType, List<Intent> told) throws InterruptedException {
        // The next started service must be SetRingtoneService; peek leaves it queued.
        assertEquals(SetRingtoneService.class.getName(),
                shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
        int before = told.size();
        // Polls every 20 ms for up to ten seconds until a new broadcast arrives.
        for (long end = System.currentTimeMillis() + 10000; told.size() == before; Thread.sleep(20)) {
            assertTrue("nothing was told", System.currentTimeMillis() < end);
            host.run();
        }
        // The first broadcast after the service started must be the success one, not ERROR.
        assertEquals("com.mivorio.dev455392.app946063.SetRingtoneService.RINGTONE_SET", told.get(before).getAction());
        // The default sound of the given type must point at a media entry named like row 0's asset
        // file, track_one.wav.
        try (Cursor row = host.app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(host.app,
                soundType), new String[] {MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("track_one.wav", row.getString(0));
        }
    }
}
