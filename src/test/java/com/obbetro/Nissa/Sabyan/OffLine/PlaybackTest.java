/*
 * Drives the Audio286060, Audio286066 and Audio286067 screens through clicks, menu items and
 * seek-bar events, and checks both the views and AudioService's state. After each action the
 * services the app started are run, so commands reach the service before the assertions. Time
 * moves only when advance idles the main looper for a set span. Every track reports the same
 * length through ShadowMediaPlayer, so shown times follow from the looper clock alone.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The player screens with AudioService, bound and started through
 * AppDriver as Android would; every data source plays for DURATION ms.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * 10 s, shown as 0:10; tests that wait past a track's end advance DURATION + 500.
     */
    private static final int DURATION = 10000;

    private AudioService service;

    @Before
    public void setUp() {
        // Set before any player is prepared, so every data source gets this length with a
        // preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        AppDriver.bindServices();
        // Kept so tests can assert on playback state the screens do not show.
        service = AppDriver.service(AudioService.class);
    }

    @Test
    public void tappingARowPlaysItInEachScreen() {
        for (Class<? extends Activity> screen : new Class[] {
                Audio286060.class, Audio286066.class, Audio286067.class }) {
            Activity a = open(screen);
            tapRow(a, 1);
            assertEquals("Track 2", text(a, R.id.track_title));
            assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
            assertEquals("0:10", text(a, R.id.time_total));
            // 2500 ms of looper time shows as 0:02, so the displayed time drops the part of a
            // second.
            advance(2500);
            assertEquals("0:02", text(a, R.id.time_current));
            // Only the playing row is activated.
            assertTrue(row(a, 1).isActivated());
            assertFalse(row(a, 0).isActivated());
        }
    }

    @Test
    public void pauseResumeNextPreviousAndStop() {
        Activity a = open(Audio286060.class);
        click(a, R.id.play);                            // no row selected: the first track
        assertEquals("Track 1", text(a, R.id.track_title));
        assertTrue(service.isPlaying());
        advance(2000);
        click(a, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        int pausedAt = service.getPosition();
        advance(2000);
        click(a, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Track 1", service.getTitle());
        // Resumed where it paused: not from the start, and not moved on during the pause.
        assertTrue(service.getPosition() >= pausedAt && service.getPosition() < pausedAt + 500);

        click(a, R.id.next);
        assertEquals("Track 2", text(a, R.id.track_title));
        assertTrue(row(a, 1).isActivated());
        click(a, R.id.prev);
        assertEquals("Track 1", text(a, R.id.track_title));

        // Stop is in the options menu, not a button; run then lets the command reach the service.
        shadowOf(a).clickMenuItem(R.id.stop);
        run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(a, R.id.time_current));
    }

    @Test
    public void theEndOfATrackFollowsRepeatAndShuffle() {
        Activity a = open(Audio286060.class);
        click(a, R.id.indicator_repeat);                // one track
        tapRow(a, 0);
        // With repeat on one track, the end of Track 1 starts it again from the top, so under 1000
        // ms in.
        advance(DURATION + 500);
        assertEquals("Track 1", service.getTitle());
        assertTrue(service.isPlaying() && service.getPosition() < 1000);

        click(a, R.id.indicator_repeat);                // all tracks
        tapRow(a, 1);
        // Repeat-all wraps from the last track, Track 2, back to Track 1.
        advance(DURATION + 500);
        assertEquals("Track 1", service.getTitle());

        click(a, R.id.indicator_repeat);                // off
        // With repeat off, Track 1 moves on to Track 2, and the end of Track 2 stops playback.
        advance(DURATION + 500);
        assertEquals("Track 2", service.getTitle());
        advance(DURATION + 500);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // From the last track, sequential order ends; the shuffled order plays the other track.
        tapRow(a, 1);
        click(a, R.id.indicator_shuffle);
        advance(DURATION + 500);
        assertEquals("Track 1", service.getTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Activity a = open(Audio286060.class);
        tapRow(a, 0);
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 6000 ms shows as 0:06.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        run();
        assertEquals(6000, service.getPosition());
        assertEquals("0:06", text(a, R.id.time_current));
        assertEquals(6000, seekBar.getProgress());
    }

    @Test
    public void shuffleAndRepeatModesToastShowCheckedAndSurviveARestart() {
        Activity a = open(Audio286060.class);
        click(a, R.id.indicator_shuffle);
        // Each repeat click moves the mode on, from the current song to all songs, with a toast
        // each time.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(a, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(a, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The options menu's checked items follow the modes set by the buttons.
        assertChecked(a, R.id.shuffle_mode_on, R.id.repeat_mode_all);

        shadowOf(a).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
        assertChecked(a, R.id.shuffle_mode_off, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // A new instance of the screen reads the modes back, and the service's playlist still
        // holds ONE_TRACK.
        Activity restarted = open(Audio286060.class);
        assertChecked(restarted, R.id.shuffle_mode_off, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
    }

    @Test
    public void shareFromTheMenuAndARowSendsTheListeningText() {
        Activity a = open(Audio286060.class);
        tapRow(a, 1);
        shadowOf(a).clickMenuItem(R.id.share);
        assertEquals("Listening to Track 2", sharedText(a));

        // The row fills a ContextMenuBuilder as on a long press, and the item is chosen by its
        // title.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(a, 0).createContextMenu(menu);
        a.onContextItemSelected(findByTitle(menu, "Share"));
        assertEquals("Listening to Track 1", sharedText(a));
    }

    @Test
    @Config(qualifiers = "h320dp")                      // the second row is cut off
    public void goToCurrentTrackBringsItsRowIntoView() {
        Activity a = open(Audio286060.class);
        shadowOf(a).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        click(a, R.id.play);
        click(a, R.id.next);
        LinearLayoutManager layout =
                (LinearLayoutManager) ((RecyclerView) a.findViewById(R.id.recycler)).getLayoutManager();
        // At 320dp only the first row fits whole, so Track 2's row is off screen until
        // goto_current_track scrolls to it.
        assertEquals(0, layout.findLastCompletelyVisibleItemPosition());
        shadowOf(a).clickMenuItem(R.id.goto_current_track);
        run();
        assertEquals(1, layout.findLastCompletelyVisibleItemPosition());
        // Only the earlier "No current track" toast was shown; going to an existing track shows
        // none.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    private Activity open(Class<? extends Activity> screen) {
        Activity a = Robolectric.buildActivity(screen).setup().get();
        run();
        return a;
    }

    private void run() {
        AppDriver.runStartedServices();
    }

    private void advance(long millis) {
        // Moves the looper clock by millis, running the tasks due in that span, then the services
        // they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        run();
    }

    private View row(Activity a, int position) {
        RecyclerView list = a.findViewById(R.id.recycler);
        // The row must be laid out: findViewHolderForAdapterPosition gives null for a row that is
        // not.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapRow(Activity a, int position) {
        row(a, position).performClick();
        run();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String sharedText(Activity a) {
        // The next started activity must be the share intent.
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static MenuItem findByTitle(Menu menu, String title) {
        for (int i = 0; i < menu.size(); ++i) {
            // contentEquals, since menu titles are CharSequences.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static void assertChecked(Activity a, int shuffleItemId, int repeatItemId) {
        // A fresh menu, created and prepared as the activity would, so the checks see what
        // onPrepareOptionsMenu sets.
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(shuffleItemId).isChecked());
        assertTrue(menu.findItem(repeatItemId).isChecked());
    }
}
