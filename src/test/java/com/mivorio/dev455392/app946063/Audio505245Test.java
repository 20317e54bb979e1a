package com.mivorio.dev455392.app946063;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Audio505245Test {
    /** The screen's arrays: two assets, a stream, a remote file and a feed of this many episodes. */
    private static final int EPISODES = 20;
    private static final int TRACKS = 4 + EPISODES;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger feedRequests = new AtomicInteger();
    private ServiceController<AudioService> audio;
    private ServiceController<Audio505245_PlaylistManager> manager;
    private HttpServer server;
    /** The screens still open: closed after each test, so no receiver of theirs outlives it. */
    private final List<ActivityController<Audio505245>> open = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The host's part: every source is a playable 30 second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        manager = Robolectric.buildService(Audio505245_PlaylistManager.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(null));
        // The podcast feed of the screen's arrays, where the stand-in server answers.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/feed.rss", exchange -> {
            feedRequests.incrementAndGet();
            StringBuilder rss = new StringBuilder("<rss><channel><title>Feed</title>");
            for (int i = 1; i <= EPISODES; i++) {
                rss.append("<item><title>Episode ").append(i).append("</title><description>Part ").append(i)
                        .append("</description><enclosure url=\"http://localhost:8765/e").append(i)
                        .append(".mp3\" type=\"audio/mpeg\"/></item>");
            }
            byte[] body = rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        for (ActivityController<Audio505245> controller : open) {
            controller.pause().stop().destroy();
        }
        server.stop(0);
    }

    /** Runs the services the screen starts (Robolectric only records them) until the condition holds. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                ServiceController<?> target = AudioService.class.getName().equals(intent.getComponent().getClassName())
                        ? audio : manager;
                target.withIntent(intent).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private Audio505245 open(ActivityController<Audio505245> controller) throws InterruptedException {
        Audio505245 screen = controller.setup().get();
        open.add(controller);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == TRACKS && list.getChildCount() > 0);
        return screen;
    }

    private static String text(Audio505245 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Audio505245 screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startedFromLauncherPlaysTappedRowAndItsControlsWork() throws Exception {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        int row = Arrays.asList(Launcher.SCREENS).indexOf(Audio505245.class);
        launcher.getListView().performItemClick(null, row, row);
        Audio505245 screen = open(Robolectric.buildActivity(Audio505245.class, shadowOf(launcher).getNextStartedActivity()));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals("Track one", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(1, ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildCount());

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(() -> audio.get().isPlaying() && shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        assertEquals("Track two", text(screen, R.id.track_title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        int played = seekBar.getProgress();
        assertTrue(played >= 2000 && played <= 3000);
        assertEquals(TimeFormat.format(played), text(screen, R.id.time_current));
        assertEquals("0:30", text(screen, R.id.time_total));

        View bitmapRoot = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(bitmapRoot.getWidth(), bitmapRoot.getHeight(), Bitmap.Config.ARGB_8888);
        bitmapRoot.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/Audio505245.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        screen.findViewById(R.id.pause).performClick();
        waitFor(() -> audio.get().isPaused() && shown(screen, R.id.play));
        // The paused time blinks.
        int visibility = screen.findViewById(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(visibility, screen.findViewById(R.id.time_current).getVisibility());
        screen.findViewById(R.id.play).performClick();
        waitFor(() -> audio.get().isPlaying() && shown(screen, R.id.pause));
        assertTrue(seekBar.getProgress() >= played);

        screen.findViewById(R.id.next).performClick();
        waitFor(() -> audio.get().isPlaying() && "Live stream".equals(text(screen, R.id.track_title)));
        screen.findViewById(R.id.prev).performClick();
        waitFor(() -> audio.get().isPlaying() && "Track two".equals(text(screen, R.id.track_title)));

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Track two"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAndSurviveARestart() throws Exception {
        ActivityController<Audio505245> controller = Robolectric.buildActivity(Audio505245.class);
        Audio505245 screen = open(controller);
        for (int toast : new int[] {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off}) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(screen.getString(toast), ShadowToast.getTextOfLatestToast());
        }
        for (int toast : new int[] {R.string.audio_shuffle_is_on, R.string.audio_shuffle_is_off}) {
            screen.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(screen.getString(toast), ShadowToast.getTextOfLatestToast());
        }
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        controller.pause().stop().destroy();
        open.remove(controller);

        Audio505245 again = open(Robolectric.buildActivity(Audio505245.class));
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) again.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        Menu menu = ((Toolbar) again.findViewById(R.id.toolbar)).getMenu();
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void refreshReExpandsWithTheSpinnerAndTheScrollSurvivesARestart() throws Exception {
        ActivityController<Audio505245> controller = Robolectric.buildActivity(Audio505245.class);
        Audio505245 screen = open(controller);
        assertEquals(1, feedRequests.get());
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        waitFor(() -> !refresh.isActionViewExpanded());
        assertEquals(2, feedRequests.get());

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(10, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        // A new screen, without the list's saved view state: the screen's own saved row counts.
        controller.pause().stop().destroy();
        open.remove(controller);
        RecyclerView again = (RecyclerView) open(Robolectric.buildActivity(Audio505245.class)).findViewById(R.id.recycler);
        waitFor(() -> ((LinearLayoutManager) again.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 10);
    }
}
