/*
 * Checks small shared pieces of the screens: a PlaylistAdapter letting go of its RecyclerView, the
 * MaxTextureSizeLinearLayout root copying canvas limits into the static TextureLimits fields,
 * TimeFormat's minute and second text, and BlinkTimer's half-second toggling. NATIVE graphics mode
 * gives real RenderNode and RecordingCanvas objects, so the hardware-canvas path can run. The
 * tests share no state except TextureLimits, which is reset before it is checked.
 */
package com.mivorio.dev455392.app946063;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KitTest {

    /**
     * Inflates the app's audio_main layout into a plain AppCompatActivity, so the views are tested
     * without any screen's own setup code.
     */
    private AppCompatActivity screenLayout() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setContentView(R.layout.audio_main);
        return activity;
    }

    @Test
    public void playlistListDropsItsAdapterOnDetach() {
        AppCompatActivity activity = screenLayout();
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter is built with null for its three middle arguments and one row layout, which
        // is enough for it to attach.
        recycler.setAdapter(new PlaylistAdapter(activity, null, null, null, R.layout.audio_list_row_audio505245));
        assertNotNull(recycler.getAdapter());
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void screenRootRecordsTextureLimitsFromAHardwareCanvasOnly() {
        View root = ((ViewGroup) screenLayout().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(root instanceof MaxTextureSizeLinearLayout);
        // TextureLimits is static and survives across tests, so it is zeroed before checking that
        // the software draw leaves it alone.
        TextureLimits.maxWidth = 0;
        TextureLimits.maxHeight = 0;
        // A Canvas over a Bitmap is a software canvas, so the width must stay 0.
        root.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(0, TextureLimits.maxWidth);

        root.setWillNotDraw(false);
        RenderNode node = new RenderNode("kit");
        node.setPosition(0, 0, 100, 100);
        // A RenderNode's recording canvas is hardware accelerated, and its maximum bitmap width
        // and height are what the layout must copy.
        RecordingCanvas canvas = node.beginRecording();
        root.draw(canvas);
        node.endRecording();
        assertTrue(TextureLimits.maxWidth > 0);
        assertEquals(canvas.getMaximumBitmapWidth(), TextureLimits.maxWidth);
        assertEquals(canvas.getMaximumBitmapHeight(), TextureLimits.maxHeight);
    }

    @Test
    public void timesShowAsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormat.format(0));
        // A negative time shows as zero.
        assertEquals("0:00", TimeFormat.format(-1));
        // Partial seconds are cut off: 999 ms is still 0 s, and 9999 ms is 9 s.
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("0:09", TimeFormat.format(9999));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:00", TimeFormat.format(60000));
        // 3661000 ms is 3661 s, which shows as 61 minutes and 1 second, because minutes are not
        // carried into hours.
        assertEquals("61:01", TimeFormat.format(3661000));
    }

    @Test
    public void blinkTimerTogglesEveryHalfSecondUntilStopped() {
        final View label = new View(Robolectric.buildActivity(AppCompatActivity.class).get());
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                label.setVisibility(label.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        });
        timer.start();
        // A second start must not add a second schedule; two schedules would toggle twice per step
        // and leave the label VISIBLE at the first check.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, label.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, label.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Three half-second steps have toggled the label to INVISIBLE, VISIBLE and INVISIBLE; stop
        // comes here, and the label is checked again after two more seconds.
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(View.INVISIBLE, label.getVisibility());
    }
}
