/*
 * Robolectric tests of the screen, backed by a real local HTTP server that serves a generated
 * feed. Each test opens the screen through the ServiceHost rule and waits until the list holds
 * every track. It then drives rows, buttons and menus and checks the AudioService and the views.
 * The last two tests also destroy the screen and open a new one, to prove that the modes and the
 * scroll position come back from stored state rather than view state.
 */
package com.mivorio.dev455392.app946063;

import static com.mivorio.dev455392.app946063.ServiceHost.shown;
import static com.mivorio.dev455392.app946063.ServiceHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio505245Test {
    /** The screen's arrays: two assets, a stream, a remote file and a feed of this many episodes. */
    private static final int EPISODES = 20;
    /**
     * Twenty-four rows in all: the four fixed tracks plus one per feed episode.
     */
    private static final int TRACKS = 4 + EPISODES;
    /**
     * Counts feed fetches, so a test can tell the first expansion from a refresh.
     */
    private final AtomicInteger feedRequests = new AtomicInteger();
    @Rule
    public final ServiceHost host = new ServiceHost();
    private final AudioService audio = host.audio();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The podcast feed of the screen's arrays, where the stand-in server answers.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        // Every request gets the same twenty items, each with a title, a description and an
        // enclosure URL on this same port.
        server.createContext("/feed.rss", exchange -> {
            feedRequests.incrementAndGet();
            StringBuilder rss = new StringBuilder("<rss><channel><title>Feed</title>");
            for (int i = 1; i <= EPISODES; i++) {
                rss.append("<item><title>Episode ").append(i).append("</title><description>Part ").append(i)
                        .append("</description><enclosure url=\"http://localhost:8765/e").append(i)
                        .append(".mp3\" type=\"audio/mpeg\"/></item>");
            }
            byte[] body = rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
            // The length is sent up front, so the body must be exactly the bytes counted here.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stopping at once frees the fixed port for the next test's setUp.
        server.stop(0);
    }

    /** Opens the screen from the launcher and waits until its list holds all the tracks. */
    private ActivityController<Audio505245> open() throws InterruptedException {
        ActivityController<Audio505245> controller = host.open(Audio505245.class);
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // Checks the item count and that at least one row is laid out, so callers can read child
        // views and view holders right away.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == TRACKS && list.getChildCount() > 0);
        return controller;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startedFromLauncherPlaysTappedRowAndItsControlsWork() throws Exception {
        Audio505245 screen = open().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals("Track one", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        // The ad container holds a single child once the screen is up.
        assertEquals(1, ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildCount());

        // Adapter position 1 is "Track two"; the wait covers both the service starting and the
        // pause button replacing play.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.waitFor(() -> audio.isPlaying() && shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        assertEquals("Track two", text(screen, R.id.track_title));
        // Three seconds of main looper time should move the 30-second track to between 2000 and
        // 3000 ms, and the elapsed label must match that progress once formatted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        int played = seekBar.getProgress();
        assertTrue(played >= 2000 && played <= 3000);
        assertEquals(TimeFormat.format(played), text(screen, R.id.time_current));
        assertEquals("0:30", text(screen, R.id.time_total));

        ServiceHost.savePng(screen);

        screen.findViewById(R.id.pause).performClick();
        host.waitFor(() -> audio.isPaused() && shown(screen, R.id.play));
        // The paused time blinks.
        int visibility = screen.findViewById(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(visibility, screen.findViewById(R.id.time_current).getVisibility());
        screen.findViewById(R.id.play).performClick();
        host.waitFor(() -> audio.isPlaying() && shown(screen, R.id.pause));
        // Resuming continues from the paused point rather than starting over.
        assertTrue(seekBar.getProgress() >= played);

        // Next goes to row 2, the live stream, and previous comes back to row 1.
        screen.findViewById(R.id.next).performClick();
        host.waitFor(() -> audio.isPlaying() && "Live stream".equals(text(screen, R.id.track_title)));
        screen.findViewById(R.id.prev).performClick();
        host.waitFor(() -> audio.isPlaying() && "Track two".equals(text(screen, R.id.track_title)));

        // Share sends the playing track's title in the listening_to text.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Track two"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAndSurviveARestart() throws Exception {
        ActivityController<Audio505245> controller = open();
        Audio505245 screen = controller.get();
        // Each tap of the repeat indicator moves one step through current song, all songs and off,
        // ending where it started.
        for (int toast : new int[] {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off}) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(screen.getString(toast), ShadowToast.getTextOfLatestToast());
        }
        // Two taps of shuffle turn it on and then back off.
        for (int toast : new int[] {R.string.audio_shuffle_is_on, R.string.audio_shuffle_is_off}) {
            screen.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(screen.getString(toast), ShadowToast.getTextOfLatestToast());
        }
        // The menu then sets single repeat and shuffle on, which is the state the fresh screen
        // must show.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        controller.pause().stop().destroy();

        Audio505245 again = open().get();
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) again.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        Menu menu = ((Toolbar) again.findViewById(R.id.toolbar)).getMenu();
        // Called by hand so the checked states are set from the stored modes before they are read.
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void refreshReExpandsWithTheSpinnerAndTheScrollSurvivesARestart() throws Exception {
        ActivityController<Audio505245> controller = open();
        Audio505245 screen = controller.get();
        // Opening the screen fetched the feed once.
        assertEquals(1, feedRequests.get());
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Refresh shows its spinner as an expanded action view until the new expansion finishes,
        // and that expansion fetches the feed a second time.
        assertTrue(refresh.isActionViewExpanded());
        host.waitFor(() -> !refresh.isActionViewExpanded());
        assertEquals(2, feedRequests.get());

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(10, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        // A new screen, without the list's saved view state: the screen's own saved row counts.
        controller.pause().stop().destroy();
        RecyclerView again = (RecyclerView) open().get().findViewById(R.id.recycler);
        host.waitFor(() -> ((LinearLayoutManager) again.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 10);
    }
}
