/*
 * Starts the Audio286060 screen as a user would and checks what it shows and which of its
 * manager's local broadcasts arrive. Each start builds the activity through Robolectric and then
 * calls AppDriver.runStartedServices. Only then does the test read the RecyclerView rows, the
 * toolbar's refresh item and the broadcast names the receiver recorded in arrival order.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * A player screen gets its rows through its playlist manager: expanded from its arrays on a first
 * start, loaded from the saved file on the next; Refresh expands again.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    /**
     * Only Audio286060's manager is listened to; dropping PREFIX turns each action into a short
     * name such as PLAYLIST_LOADED.
     */
    private static final String PREFIX = Audio286060_PlaylistManager.ACTION_PREFIX + "broadcast.";

    private Application app;
    private final List<String> broadcasts = new ArrayList<String>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction().substring(PREFIX.length()));
        }
    };

    @Before
    public void setUp() throws Exception {
        AppDriver.bindServices();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(PREFIX + "PLAYLIST_LOADED");
        filter.addAction(PREFIX + "PLAYLIST_NOT_LOADED");
        filter.addAction(PREFIX + "PLAYLIST_EXPANDED");
        // Needed so broadcasts carrying CATEGORY_DEFAULT match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private static ActivityController<Audio286060> start() {
        // setup() takes the activity through create, start and resume; callers read the screen
        // only after AppDriver.runStartedServices has returned.
        ActivityController<Audio286060> screen = Robolectric.buildActivity(Audio286060.class).setup();
        AppDriver.runStartedServices();
        return screen;
    }

    /** The rows the list shows, "title / description". */
    private static List<String> rows(Audio286060 screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A fixed 480×800 measure and layout makes the RecyclerView create its row views; before
        // layout it has no children to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); ++i) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.title_text)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.description_text)).getText());
        }
        return rows;
    }

    @Test
    public void rowsComeFromTheArraysThroughTheManagerThenFromTheSavedFile() {
        List<String> expected = new ArrayList<String>();
        expected.add("Track 1 / The first tone of playlist one");
        expected.add("Track 2 / The second tone of playlist one");

        ActivityController<Audio286060> first = start();
        assertEquals(expected, rows(first.get()));
        // On a first start the load finds no file, so NOT_LOADED comes before EXPANDED, and the
        // expansion leaves the saved file behind.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED]", broadcasts.toString());
        assertTrue(app.getFileStreamPath("Audio286060_playlist.json").exists());
        first.pause().stop().destroy();
        // Runs whatever the destroyed screen started before the second start begins.
        AppDriver.runStartedServices();

        // The modes in the screen's preferences are put on the loaded playlist.
        app.getSharedPreferences("com.obbetro.Nissa.Sabyan.OffLine.AudioActivity", Context.MODE_PRIVATE)
                .edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
        // The preference edit above used commit(), which writes synchronously, so the second start
        // sees ALL_TRACKS.
        broadcasts.clear();
        ActivityController<Audio286060> second = start();
        assertEquals(expected, rows(second.get()));
        // The saved file is fresh, so only PLAYLIST_LOADED arrives and no expansion runs.
        assertEquals("[PLAYLIST_LOADED]", broadcasts.toString());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Audio286060_PlaylistManager.getCurrentPlaylist().repeatMode);
        second.pause().stop().destroy();
    }

    @Test
    public void refreshShowsProgressUntilTheExpandedPlaylistArrives() {
        ActivityController<Audio286060> controller = start();
        Audio286060 screen = controller.get();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
        // A null action view means no progress is shown before Refresh.
        assertNull(refresh.getActionView());
        broadcasts.clear();

        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // The progress bar appears as soon as Refresh is chosen, before the started services run.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        AppDriver.runStartedServices();
        assertEquals("[PLAYLIST_EXPANDED]", broadcasts.toString());
        // The progress bar is gone again once PLAYLIST_EXPANDED has arrived.
        assertNull(refresh.getActionView());
        assertEquals(2, rows(screen).size());
        controller.pause().stop().destroy();
    }
}
