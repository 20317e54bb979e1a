/*
 * Checks that Launcher lists one row per entry of Launcher.SCREENS, six in all. Each row's text
 * must be the string resource named after the screen class's simple name plus "_activity_title".
 */
package com.mivorio.dev455392.app946063;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /** Each row shows its screen's own <Class>_activity_title, so a tap opens the screen it names. */
    @Test
    public void listsEveryScreenByItsTitle() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ListAdapter list = launcher.getListView().getAdapter();
        assertEquals(Launcher.SCREENS.length, list.getCount());
        assertEquals(6, list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            // If the resource name is missing, getIdentifier gives 0, and getString(0) then
            // throws, failing the test.
            int title = launcher.getResources().getIdentifier(
                    Launcher.SCREENS[i].getSimpleName() + "_activity_title", "string", launcher.getPackageName());
            assertEquals(launcher.getString(title), list.getItem(i));
        }
    }
}
