package com.mivorio.dev455392.app946063;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void listsEveryScreen() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ListView list = launcher.getListView();
        assertEquals(Launcher.SCREENS.length, list.getAdapter().getCount());
    }
}
