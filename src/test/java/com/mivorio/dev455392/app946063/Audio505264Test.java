/*
 * Covers the Audio505264 screen, which setUp opens fresh before each test through the ServiceHost
 * rule. The tests assert mostly on views and toasts: the play and pause buttons, a seek bar
 * advanced by idling the main looper, a time label that blinks while paused, the checks in the
 * toolbar menu and the share intents. Recreation restores state through saved instance state,
 * while destroying the activity and calling start again checks what the screen stores for itself.
 */
package com.mivorio.dev455392.app946063;

import static com.mivorio.dev455392.app946063.ServiceHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio505264Test {
    @Rule
    public final ServiceHost host = new ServiceHost();
    /**
     * start replaces both fields, so after a restart a test must look up its views again.
     */
    private ActivityController<Audio505264> controller;
    private Audio505264 screen;

    @Before
    public void setUp() {
        start();
    }

    private void start() {
        controller = host.open(Audio505264.class);
        screen = controller.get();
    }

    /**
     * Context menus are never opened; the item is made by hand with a group and an item id and
     * passed straight to onContextItemSelected.
     */
    private static RoboMenuItem contextItem(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    @Test
    public void showsItsTracksAndPlaysATappedRow() throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        // Rows are read as direct children of the list, which relies on the first rows being laid
        // out at the default screen size.
        assertEquals("Track one", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());

        list.getChildAt(1).performClick();
        host.run();
        assertEquals("Track two", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Idling three seconds of main-looper time moves the seek bar to at least 2000 ms, and the
        // time label must match TimeFormat for that same value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        int position = ((android.widget.SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
        assertTrue(position >= 2000);
        assertEquals(TimeFormat.format(position), text(screen, R.id.time_current));
        assertEquals("0:30", text(screen, R.id.time_total));

        ServiceHost.savePng(screen);

        // Paused, the time blinks and Play is back.
        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // One BlinkTimer period after the pause, the current time is hidden; pressing Play shows
        // it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.PERIOD_MS));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        screen.findViewById(R.id.play).performClick();
        host.run();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        screen.findViewById(R.id.next).performClick();
        host.run();
        assertEquals("Live stream", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        host.run();
        assertEquals("Track two", text(screen, R.id.track_title));
        // The ad container holds exactly one child after all the playback changes.
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    /**
     * At 320 by 280 dp not all rows fit, so scrolling to row 2 moves the first fully visible row
     * off 0.
     */
    @Test
    @Config(qualifiers = "w320dp-h280dp")
    public void recreationAndARestartKeepTheScrollPosition() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(2);
        // Pending work has to run before the first visible position is read, or the scroll has not
        // yet been applied.
        host.run();
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        // Recreation goes through saved instance state, while the later destroy and start have
        // none; both paths must return to the same row.
        controller.recreate();
        screen = controller.get();
        host.run();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        controller.pause().stop().destroy();
        start();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void shuffleAndRepeatCycleAndPersistAcrossARestart() {
        // Each click on the repeat indicator moves to the next mode and announces it: the first
        // click gives the current song, the second all songs.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        controller.pause().stop().destroy();
        start();
        // After the restart, the checks are read from the toolbar's own menu and come from the
        // stored modes.
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        // Turning repeat off from the menu resets the cycle, so the next click again gives the
        // current song.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheListeningToText() {
        // The hand-built item makes the screen share the third row, and the text includes that
        // stream's address.
        screen.onContextItemSelected(contextItem(4, 2));
        assertEquals("Listening to Live stream http://localhost:8765/stream",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // The options-menu share is separate from the row share and sends a different text.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Mivorio", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
