/*
 * Robolectric tests of a three-track screen with no feed, run through the ServiceHost rule. Each
 * test starts the screen as if from the launcher. The click helper taps a view and then calls
 * host.run so the service and the screen catch up before the asserts. The tests cover playback
 * controls, repeat and shuffle as stored in the screen's preferences, and sharing from a row's
 * context menu and from the options menu. They also cover the remembered scroll row and the track
 * info dialog across recreation.
 */
package com.mivorio.dev455392.app946063;

import static com.mivorio.dev455392.app946063.ServiceHost.shown;
import static com.mivorio.dev455392.app946063.ServiceHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio505253Test {
    @Rule
    public final ServiceHost host = new ServiceHost();
    private final AudioService service = host.audio();
    private ActivityController<Audio505253> controller;
    private Audio505253 screen;

    /**
     * Keeps the controller and the activity in fields, so tests can recreate or destroy the same
     * screen and then start a new one.
     */
    private void startFromLauncher() {
        controller = host.open(Audio505253.class);
        screen = controller.get();
    }

    /**
     * host.run comes after every click, so the caller's asserts see the settled state.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    @Test
    public void showsItsTracksAndPlaysThemThroughTheService() throws Exception {
        startFromLauncher();
        assertEquals("Audio 2", screen.getSupportActionBar().getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        // Compared in lower case, so only the placeholder's words matter, not their capitals.
        assertEquals("no track", text(screen, R.id.track_title).toLowerCase());

        // Row 1 is "Track two"; the service, the title and the play/pause pair must all follow it.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        assertTrue(service.isPlaying());
        assertEquals("Track two", service.getNowPlayingText());
        assertEquals("Track two", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));

        click(R.id.pause);
        assertTrue(service.isPaused() && shown(screen, R.id.play));
        // While paused the elapsed time blinks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(!shown(screen, R.id.time_current));
        click(R.id.play);
        assertTrue(service.isPlaying() && shown(screen, R.id.time_current));
        click(R.id.next);
        assertEquals("Live stream", text(screen, R.id.track_title));
        click(R.id.prev);
        // Next and then previous lands back on index 1 of the service's playlist.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // Seeking to 12000 ms shows as 0:12 against the track's 0:30 length.
        service.seekTo(12000);
        host.run();
        assertEquals("0:12", text(screen, R.id.time_current));
        assertEquals("0:30", text(screen, R.id.time_total));

        ServiceHost.savePng(screen);

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        // After Stop the play button is shown again.
        assertTrue(service.isStopped() && shown(screen, R.id.play));
        // The list has no feed entry: it is built at once and offers no Refresh.
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.share) != null && menu.findItem(R.id.refresh) == null);
        // Up leads back to the launcher.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Launcher.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKept() {
        startFromLauncher();
        // The screen's own preferences file, where REPEAT_MODE and PLAYLIST_MODE are kept as enum
        // names.
        SharedPreferences prefs = host.app.getSharedPreferences(
                "com.mivorio.dev455392.app946063.AudioActivity", Context.MODE_PRIVATE);
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Each of three taps must show its toast, store the mode's name and change the service's
        // mode, all together.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
            assertEquals(modes[i], service.getRepeatMode());
        }
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // A menu choice writes the same key that the indicator does.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        // recreate keeps the controller but builds a new activity, so screen is fetched again; the
        // menu must then show the stored shuffle and repeat choices as checked.
        controller.recreate();
        screen = controller.get();
        host.run();
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // Choosing shuffle off is stored as SEQUENTIAL.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    /**
     * The short w320dp-h300dp configuration keeps the three rows from all fitting, so scrolling to
     * the third row leaves the first fully visible row past 0, which the assert further down
     * needs.
     */
    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void sharesATrackAndReturnsToItsRow() {
        startFromLauncher();
        // A row's context menu: its Share entry sends the row's track.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        ContextMenuBuilder rowMenu = new ContextMenuBuilder(screen);
        // Building the row's context menu fills rowMenu with the screen's entries and uses the
        // row's title as the header.
        list.findViewHolderForAdapterPosition(0).itemView.createContextMenu(rowMenu);
        assertEquals("Track one", rowMenu.getHeaderTitle().toString());
        // Share is the last entry of the row menu.
        MenuItem share = rowMenu.getItem(rowMenu.size() - 1);
        assertEquals("Share", share.getTitle().toString());
        // True means the screen handled the item itself.
        assertTrue(screen.onContextItemSelected(share));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Track one", sent.getStringExtra(Intent.EXTRA_TEXT));

        // The options menu's Share sends the playing track, with its URL.
        list.scrollToPosition(2);
        host.run();
        // Tapping row 2 makes the live stream the playing track, and its share text adds the
        // stream's URL.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Live stream http://localhost:8765/stream",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        int first = rows.findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        // The row is kept in the screen's preferences, so even a screen started afresh returns to it.
        controller.pause().stop().destroy();
        startFromLauncher();
        rows = (LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager();
        // The newly started screen must show the same first fully visible row.
        assertEquals(first, rows.findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void trackInfoOfAnAssetRowShowsItsTitleAndDescriptionAndSurvivesRecreation() {
        // Robolectric then runs AsyncTasks straight away on the calling thread, so the info lookup
        // finishes within the test's own steps.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        startFromLauncher();
        ContextMenuBuilder rowMenu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1)
                .itemView.createContextMenu(rowMenu);
        // Track info is the first entry of an asset row's menu.
        MenuItem info = rowMenu.getItem(0);
        assertEquals("Track info", info.getTitle().toString());
        screen.onContextItemSelected(info);
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Track two", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Another short spoken track bundled with the app.",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        // The artist line is expected to be GONE for this asset rather than shown empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        // Both fields are cleared once the info has been shown.
        assertTrue(screen.pendingTrackInfoItem == null && screen.trackInfoTask == null);

        // The open dialog comes back with its contents when the screen is recreated.
        controller.recreate();
        host.run();
        // The dialog after recreation is a new one, so it is fetched again from ShadowDialog.
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Track two", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }
}
