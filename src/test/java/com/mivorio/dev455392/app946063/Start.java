/*
 * Builds the requested screen with a ServiceHost alongside it, pumps the started services and the
 * main looper for about a second, and then renders the decor view into a bitmap that it writes to
 * disk.
 */
package com.mivorio.dev455392.app946063;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app in Robolectric (the README's start command): the launcher, or the screen named by
 * -Dscreen=ClassName, and saves a PNG of it as target/ClassName.png. It plays the host's part only:
 * the system's running of the app's services (ServiceHost), and every media source it is asked about is
 * a playable 30 second track.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // Set here because the host is not used as a rule, so its before() never runs, and neither
        // does its after().
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        String screen = System.getProperty("screen", "Launcher");
        // A name that is not a class in this package fails in forName; a class that is not an
        // Activity fails in asSubclass.
        Class<? extends Activity> type =
                Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        // Created before the screen, so AudioService's binder is already registered when the
        // screen binds to it.
        ServiceHost host = new ServiceHost();
        // Built directly with no launcher intent, unlike ServiceHost.open, which goes through a
        // launcher tap.
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // A second for the started services and their worker threads (a playlist load, a feed).
        for (int i = 0; i < 20; i++) {
            host.run();
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file name is the property value, so -Dscreen=Launcher writes target/Launcher.png.
        try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + type.getName() + "; screen saved as target/" + screen + ".png");
    }
}
