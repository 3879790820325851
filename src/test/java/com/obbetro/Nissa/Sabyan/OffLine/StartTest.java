/*
 * Robolectric test of the app's entry path: the package's launch intent must name MainActivity,
 * whose three-row playlist list opens Audio286066 for the clicked row, and that screen's Up item
 * must start MainActivity again and finish itself.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherListsTheScreensOpensTheChosenOneAndUpReturns() {
        // The launch intent comes from the manifest through the package manager, so this checks
        // the declared launcher rather than a hand-built intent.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("Offline Player", launcher.getActionBar().getTitle().toString());
        ListView list = launcher.getListView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Playlist Two", list.getAdapter().getItem(1));

        // Position 1 is the row just checked as "Playlist Two", so the screen it starts must carry
        // that title.
        shadowOf(list).performItemClick(1);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio286066.class.getName(), opened.getComponent().getClassName());

        // Services are bound before the second activity is built, in the same order that
        // TrackInfoTest.start keeps.
        AppDriver.bindServices();
        Audio286066 screen = Robolectric.buildActivity(Audio286066.class, opened).setup().get();
        assertEquals("Playlist Two", screen.getTitle().toString());
        // android.R.id.home is the action bar's Up item.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
