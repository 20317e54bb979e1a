/*
 * Exercises the Audio505270 screen through the ServiceHost rule, checking play state both on the
 * AudioService and on the buttons, plus the share intent, the stored shuffle and repeat modes, the
 * scroll position across recreation and restart, and the ringtone path. click pairs each tap with
 * host.run, so the service has acted before anything is asserted. The ringtone test goes through
 * the runtime permission request and answers it by hand.
 */
package com.mivorio.dev455392.app946063;

import static com.mivorio.dev455392.app946063.ServiceHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio505270Test {
    @Rule
    public final ServiceHost host = new ServiceHost();
    /**
     * Read by the assertions to confirm that taps reach the service and not only the views.
     */
    private final AudioService service = host.audio();
    private ActivityController<Audio505270> controller;
    private Audio505270 activity;

    private void start() {
        controller = host.open(Audio505270.class);
        activity = controller.get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    @Test
    public void showsItsTracksPlaysThemAndSharesWhatPlays() throws Exception {
        start();
        // findViewById is generic on this activity, so the result needs no cast.
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Track one", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());

        list.getChildAt(0).performClick();
        host.run();
        assertTrue(service.isPlaying());
        assertEquals("Track one", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // From Track one, next gives Track two, both on the service and in the title.
        click(R.id.next);
        assertEquals("Track two", service.getNowPlayingText());
        assertEquals("Track two", text(activity, R.id.track_title));

        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track two", share.getStringExtra(Intent.EXTRA_TEXT));

        ServiceHost.savePng(activity);
    }

    @Test
    public void shuffleAndRepeatCycleAndOutliveARestart() {
        start();
        // The repeat cycle runs current song, all songs, and then, after the restart, off.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The service holds ALL_TRACKS after two repeat clicks, so the toasts match its real
        // state.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        controller.pause().stop().destroy();
        start();
        // After the restart, the menu checks come from the stored modes, and the next clicks
        // continue from them: repeat goes to off and shuffle goes to off.
        android.support.v7.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w320dp-h280dp")
    public void recreationAndARestartKeepTheScrollPosition() {
        start();
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(2);
        host.run();
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        controller.recreate();
        activity = controller.get();
        host.run();
        list = activity.findViewById(R.id.recycler);
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        // Opened anew, without saved state, the screen scrolls back to the row it stored.
        controller.pause().stop().destroy();
        start();
        list = activity.findViewById(R.id.recycler);
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void aLiveStreamIsNoRingtone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
        // Item 2 with group 1 is passed straight to the screen; item 2 is the live stream, the
        // third entry.
        RoboMenuItem ringtone = new RoboMenuItem(2);
        ringtone.setGroupId(1);
        activity.onContextItemSelected(ringtone);
        // The storage permission is asked for first; granted, the stream is refused.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Answering request code 1 with grant result 0, PERMISSION_GRANTED, resumes the ringtone
        // attempt, which then refuses the stream.
        activity.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
    }
}
