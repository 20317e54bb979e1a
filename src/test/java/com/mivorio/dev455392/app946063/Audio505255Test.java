/*
 * Drives the Audio505255 screen under Robolectric through the ServiceHost rule, which supplies the
 * AudioService, opens the activity and runs pending work. Each test opens the screen with
 * startFromLauncher, acts through views, options items or hand-built context items, and then calls
 * host.run before asserting on views, the service or SharedPreferences. Two tests destroy the
 * controller and open a fresh screen with no saved state, to check what outlives the activity: the
 * stored shuffle and repeat modes and the scroll position. The last test collects AsyncTask work
 * in a list, so the progress dialog can be seen before the lookup runs.
 */
package com.mivorio.dev455392.app946063;

import static com.mivorio.dev455392.app946063.ServiceHost.shown;
import static com.mivorio.dev455392.app946063.ServiceHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio505255Test {
    @Rule
    public final ServiceHost host = new ServiceHost();
    /**
     * Fetched once per test instance; every assertion on play state and modes reads this object.
     */
    private final AudioService service = host.audio();
    /**
     * Replaced each time a test opens the screen again, so the helpers below always act on the
     * newest activity.
     */
    private ActivityController<Audio505255> controller;
    private Audio505255 screen;

    /**
     * Must run before click, menu or checked, which all read screen.
     */
    private void startFromLauncher() {
        controller = host.open(Audio505255.class);
        screen = controller.get();
    }

    /**
     * host.run follows each tap, so the caller asserts only after the work the tap posted has run.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    /**
     * Selects an options item by id through the shadow, then runs pending work just as click does.
     */
    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    /**
     * onPrepareOptionsMenu is called first, so any checks the screen sets there are applied before
     * the item is read.
     */
    private boolean checked(int id) {
        Menu options = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(options);
        return options.findItem(id).isChecked();
    }

    @Test
    public void showsItsTracksPlaysThemThroughTheServiceAndShares() throws Exception {
        startFromLauncher();
        assertEquals("Audio 3", screen.getSupportActionBar().getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        // Before any row is tapped, the title shows this placeholder rather than a track.
        assertEquals("No track", text(screen, R.id.track_title));

        // Position 1 is the second row, so the title below reads Track two.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        assertTrue(service.isPlaying());
        assertEquals("Track two", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));
        click(R.id.pause);
        assertTrue(service.isPaused() && shown(screen, R.id.play));
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Next from Track two lands on the third entry and prev comes back; the second check reads
        // the service rather than the view.
        click(R.id.next);
        assertEquals("Live stream", text(screen, R.id.track_title));
        click(R.id.prev);
        assertEquals("Track two", service.getNowPlayingText());
        // Seeking to 12000 ms shows as 0:12 once pending work has run, against the track's total
        // of 0:30.
        service.seekTo(12000);
        host.run();
        assertEquals("0:12", text(screen, R.id.time_current));
        assertEquals("0:30", text(screen, R.id.time_total));

        // Captures the screen while playback is under way; the NATIVE graphics mode on the class
        // lets the views really draw.
        ServiceHost.savePng(screen);

        // The share text is built from the track now playing, which is Track two after prev.
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track two", share.getStringExtra(Intent.EXTRA_TEXT));

        // Stop, like pause, brings the Play button back.
        menu(R.id.stop);
        assertTrue(service.isStopped() && shown(screen, R.id.play));
        // The list has no feed entry: it is built at once and offers no Refresh.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void shuffleAndRepeatCycleAndPersist() {
        startFromLauncher();
        // The preferences file is named after AudioActivity, not after this screen, and the test
        // reads the stored modes straight from it.
        SharedPreferences settings = host.app.getSharedPreferences("com.mivorio.dev455392.app946063.AudioActivity", 0);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run();

        // Shuffle is stored under PLAYLIST_MODE as the enum name, and the service takes the new
        // mode at once.
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", settings.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF: two clicks from OFF give
        // ALL_TRACKS here, and one more after the restart gives OFF.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", settings.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // A new screen starts with the stored modes.
        controller.pause().stop().destroy();
        // The fresh activity has no saved state, so the checked items can only come from the
        // stored preferences.
        startFromLauncher();
        assertTrue(checked(R.id.shuffle_mode_on) && checked(R.id.repeat_mode_all));
        click(R.id.indicator_repeat);
        assertEquals("OFF", settings.getString("REPEAT_MODE", null));
        assertTrue(checked(R.id.repeat_mode_off));
        // Menu items set a mode directly instead of stepping through the cycle; shuffle off is
        // stored as SEQUENTIAL.
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", settings.getString("PLAYLIST_MODE", null));
        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", settings.getString("REPEAT_MODE", null));
    }

    /**
     * The short h300dp screen can't show all three rows at once, so scrolling to position 2 moves
     * the first fully visible row past 0.
     */
    @Test
    @Config(qualifiers = "h300dp")
    public void aNewScreenKeepsTheScrollPosition() {
        startFromLauncher();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(2);
        // Measure and layout are forced by hand so that the scroll takes effect before the first
        // visible position is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);

        // Left and opened again without saved state: the screen scrolls back to where it was.
        controller.pause().stop().destroy();
        startFromLauncher();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    /**
     * Reads a TextView inside the dialog Robolectric last saw shown.
     */
    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsAnAssetsDetailsAndSurvivesRecreation() {
        startFromLauncher();
        List<Runnable> lookups = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the progress dialog can be checked while
        // the lookup is still pending.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        // The context item is built by hand with group 6 and item 0, and the screen answers it
        // with a progress dialog.
        screen.onContextItemSelected(trackInfo);
        host.run();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Running the one queued lookup lets its result replace the progress dialog.
        lookups.remove(0).run();
        host.run();
        // The asset has no tags: its title and description are shown.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Track one", dialogText(R.id.title_text));
        assertEquals("A short spoken track bundled with the app.", dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());

        // The finished lookup is not kept for recreation to start again.
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // With nothing stored under GettingTrackInfo, the recreated screen does not start the
        // lookup again.
        assertNull(saved.getParcelable("GettingTrackInfo"));
        controller.recreate();
        screen = controller.get();
        host.run();
        // Robolectric's activity keeps no managed dialogs across recreation; the framework's restore
        // shows the dialog again, and the screen fills it from its restored state.
        screen.showDialog(2);
        // The owner check shows that the dialog belongs to the recreated activity, not to the
        // destroyed one.
        assertEquals(screen, ShadowDialog.getLatestDialog().getOwnerActivity());
        assertEquals("Track one", dialogText(R.id.title_text));
    }
}
