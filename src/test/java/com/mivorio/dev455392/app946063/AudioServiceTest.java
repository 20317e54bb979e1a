/*
 * Drives AudioService under Robolectric. setUp makes every media source a 30-second clip except
 * BAD, keeps the shadow of each newly built MediaPlayer, and registers a local receiver that
 * stores each broadcast in broadcasts and each STATE extra in states. Tests start the service
 * through send, which also idles the main looper so that queued player callbacks and broadcasts
 * have run before any assertion. The last test takes each playlist manager class in turn through a
 * PLAY that must wait while its playlist is loaded, fails to load, and is then expanded.
 */
package com.mivorio.dev455392.app946063;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Activity class name given to every playlist; the notification's content intent has to target
     * exactly this class.
     */
    private static final String SCREEN = "com.mivorio.dev455392.app946063.Audio505245";
    /**
     * setUp registers an IOException for this exact URL, so preparing a player on it always fails.
     */
    private static final String BAD = "http://localhost:1/missing.mp3";

    /**
     * Holds only the STATE extras, in arrival order, so a test can compare whole sequences such as
     * Preparing then Playing.
     */
    private final List<String> states = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Replaced by the create listener each time a MediaPlayer is built; comparing it before and
     * after a pause and play shows whether the service reused its player.
     */
    private ShadowMediaPlayer lastPlayer;
    private AudioService service;

    @Before
    public void setUp() {
        // The host's part: every source plays for 30 s, except BAD, which cannot be opened.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // The exception is keyed by DataSource, so it fires only when the service passes this same
        // URL string.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD), new IOException("refused"));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction("com.mivorio.dev455392.app946063.broadcast." + b);
        }
        // Adding the default category lets broadcasts that carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service is built, so nothing the service broadcasts from onCreate
        // onward is missed.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                String state = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.STATE");
                if (state != null) {
                    states.add(state);
                }
            }
        }, filter);
        // Only create() is run, with no start command, so each test picks its first action through
        // send.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Two asset tracks plus a remote third whose URL the caller chooses, so one list serves both
     * the playing tests and the failing test; all descriptions are empty.
     */
    private static Playlist playlist(String third) {
        return new Playlist.PlaylistExpander(SCREEN, "Audio505245/playlist_0").addTracks(
                new String[] {"track_one.wav", "track_two.wav", third},
                new String[] {"Track one", "Track two", "Track three"},
                new String[] {"", "", ""},
                new String[] {"asset", "asset", "remote"}).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        // A negative index leaves TRACK_INDEX out, which is what pause, next and previous use.
        if (index >= 0) {
            intent.putExtra("com.mivorio.dev455392.app946063.extra.TRACK_INDEX", index);
        }
        // The intent is handed straight to onStartCommand with start id 1; idling the looper
        // afterwards lets prepare and the state broadcasts finish before the caller asserts.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesResumesMovesAndSeeks() {
        service.setPlaylist(playlist("http://localhost:8765/three.mp3"));
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Track two", service.getNowPlayingText());
        // The first broadcast already carries the title of track index 1.
        assertEquals("Track two", broadcasts.get(0).getStringExtra("com.mivorio.dev455392.app946063.extra.NOW_PLAYING_TEXT"));
        // The notification reopens the playlist's screen.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // getSavedIntent returns the Intent wrapped by the PendingIntent, so its target class and
        // extra can be checked.
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        // Kept so the test can check that PLAY after PAUSE resumes this same player rather than
        // building a new one.
        ShadowMediaPlayer player = lastPlayer;
        send(service.getPauseAction(), -1);
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);
        assertTrue(player == lastPlayer && service.isPlaying());

        service.seekTo(12000);
        // Position is read only after idling; 12000 ms lies inside the 30000 ms duration set up in
        // setUp.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12000, service.getCurrentPosition());

        // Next moves from index 1 to 2, and Previous moves from 2 back to 1 while playback
        // continues.
        send(service.getNextAction(), -1);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Track three", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        Playlist list = playlist("http://localhost:8765/three.mp3");
        service.setPlaylist(list);
        send(service.getPlayAction(), 1);
        // Fires end of track under the default repeat mode: index 1 advances to 2, and completing
        // the last track (2) stops the service instead of wrapping.
        lastPlayer.invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getCurrentIndex());
        lastPlayer.invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());

        // With ONE_TRACK, completion replays the same track, so the index stays at 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        lastPlayer.invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With ALL_TRACKS, completing the last track (2) wraps around to 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        lastPlayer.invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void failingSourceBroadcastsError() {
        service.setPlaylist(playlist(BAD));
        // Index 2 is BAD, so prepare fails; the last broadcast must be ERROR, and its message
        // names the track title.
        send(service.getPlayAction(), 2);
        assertTrue(service.isStopped());
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.mivorio.dev455392.app946063.broadcast.ERROR", error.getAction());
        assertTrue(error.getStringExtra("com.mivorio.dev455392.app946063.extra.ERROR_MESSAGE").contains("Track three"));
    }

    @Test
    public void playForAnUnheldPlaylistThatMustBeExpandedPlaysFromTheExpandedList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String x = "com.mivorio.dev455392.app946063.PlaylistManager.extra.";
        // Every manager class goes through the same steps by reflection, so each one is held to
        // the same load and expand behaviour.
        for (Class<?> cls : new Class<?>[] {Audio505245_PlaylistManager.class, Audio505253_PlaylistManager.class,
                Audio505255_PlaylistManager.class, Audio505264_PlaylistManager.class, Audio505270_PlaylistManager.class}) {
            // Removing the suffix gives the screen id, for example Audio505245_PlaylistManager
            // becomes Audio505245 with the same package.
            String screen = cls.getName().replace("_PlaylistManager", "");
            // The PLAY names a playlist the service does not hold and carries a PendingIntent
            // around the manager's createLoadIntent, which the service fires to ask for that list.
            Intent play = new Intent("com.mivorio.dev455392.app946063.audio.action.PLAY", null, app, AudioService.class)
                    .putExtra("com.mivorio.dev455392.app946063.extra.TRACK_INDEX", 1)
                    .putExtra("com.mivorio.dev455392.app946063.extra.PLAYLIST_ID", screen)
                    .putExtra("com.mivorio.dev455392.app946063.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0,
                            (Intent) cls.getDeclaredMethod("createLoadIntent", Context.class, String.class)
                                    .invoke(null, app, screen + ".json"), PendingIntent.FLAG_IMMUTABLE));
            service.onStartCommand(play, 0, 1);
            // The fired PendingIntent is recorded as a started service; its intent is what the
            // freshly built manager then handles.
            Intent load = shadowOf(app).getNextStartedService();
            Object manager = Robolectric.buildService(cls.asSubclass(android.app.Service.class), load).create().get();
            java.lang.reflect.Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
            // No saved list yet: the load fails and the PLAY waits.
            handle.invoke(manager, load);
            shadowOf(Looper.getMainLooper()).idle();
            // The failed load must not switch the service to this playlist, so it holds either no
            // list or a different one.
            assertTrue(service.getPlaylist() == null || !screen.equals(service.getPlaylist().id));

            // The screen's part on that failure: its manager expands the list (here from three asset tracks).
            Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
            skeleton.id = screen;
            skeleton.name = "Audio505245/playlist_0";
            cls.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, skeleton.build());
            // The EXPAND action comes from replacing LOAD in the load action; every manager is
            // pointed at the same Audio505270 resource arrays, with an empty FILENAME.
            handle.invoke(manager, new Intent(load.getAction().replace("LOAD", "EXPAND"))
                    .putExtra(x + "FILES_RES_ID", R.array.Audio505270_track_files)
                    .putExtra(x + "TITLES_RES_ID", R.array.Audio505270_track_titles)
                    .putExtra(x + "DESCRIPTIONS_RES_ID", R.array.Audio505270_track_descriptions)
                    .putExtra(x + "TRACK_TYPES_RES_ID", R.array.Audio505270_track_types)
                    .putExtra(x + "FILENAME", ""));
            shadowOf(Looper.getMainLooper()).idle();
            // The waiting PLAY plays its track from the expanded list.
            assertEquals(screen, service.getPlaylist().id);
            // The screen id is the assertion message, so a failure names the manager; the arrays
            // hold three tracks.
            assertEquals(screen, 3, service.getPlaylist().size());
            // The index 1 carried by the waiting PLAY is applied to the expanded list.
            assertEquals(1, service.getPlaylist().getCurrentIndex());
            assertEquals("Track two", service.getNowPlayingText());
            assertTrue(service.isPlaying());
        }
    }
}
