/*
 * Drives each of three playlist managers the way its screen does. Each test builds an action
 * intent for the manager class and creates the IntentService through Robolectric. It then calls
 * onHandleIntent directly on the test thread, destroys the service and idles the main looper so
 * queued local broadcasts reach the receiver from setUp. Results are read through the manager's
 * static status and playlist helpers, found by name per parameter row, and through the recorded
 * broadcasts. Only the cancellation tests run the handler on a second thread, held inside the
 * manager's context.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Each playlist manager's actions and outcomes, sent as intents the way its screen sends them;
 * the status its screen reads from the preferences and its local broadcasts are checked. The three
 * managers name their static helpers differently, so those are called by name.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row gives the screen name, its manager class, and the names of that manager's
        // static setter, getter, load-intent builder, status reader and busy check; {0} puts the
        // screen name in each test's name.
        return Arrays.asList(new Object[][] {
                { "Audio286060", Audio286060_PlaylistManager.class, "setCurrentPlaylist", "getCurrentPlaylist",
                        "createLoadIntent", "readStatus", "isBusy" },
                { "Audio286066", Audio286066_PlaylistManager.class, "setCurrentPlaylist", "getCurrentPlaylist",
                        "createLoadIntent", "getStatus", "isLoadingOrExpanding" },
                { "Audio286067", Audio286067_PlaylistManager.class, "setLoadedPlaylist", "getLoadedPlaylist",
                        "buildLoadIntent", "readStatus", "isLoadingOrExpanding" } });
    }

    /**
     * Extra keys share this one prefix for every manager, while actions and broadcasts use the
     * per-screen prefix built in the constructor.
     */
    private static final String EXTRA = "com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), the age limit every LOAD here asks for.
     */
    private static final long DAY = 86400000L;

    private final String screen;
    private final Class<? extends IntentService> manager;
    /**
     * Method names on the manager class, looked up by call() at each use rather than bound once.
     */
    private final String setPlaylist;
    private final String getPlaylist;
    private final String loadIntent;
    private final String readStatus;
    private final String isBusy;
    private final String prefix;
    private final String file;

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    public PlaylistManagerTest(String screen, Class<? extends IntentService> manager, String setPlaylist,
                               String getPlaylist, String loadIntent, String readStatus, String isBusy) {
        this.screen = screen;
        this.manager = manager;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
        this.loadIntent = loadIntent;
        this.readStatus = readStatus;
        this.isBusy = isBusy;
        // For Audio286060, actions become
        // com.obbetro.Nissa.Sabyan.OffLine.Audio286060.PlaylistManager.action.LOAD and broadcasts
        // end in broadcast.PLAYLIST_LOADED and the like.
        this.prefix = "com.obbetro.Nissa.Sabyan.OffLine." + screen + ".PlaylistManager.";
        // For example Audio286060_playlist.json, the same name the screen test finds on disk after
        // a first start.
        this.file = screen + "_playlist.json";
    }

    @Before
    public void setUp() throws Exception {
        AppDriver.freshBroadcastManager();
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static and outlives a test, so it is cleared first; otherwise a
        // playlist left by an earlier test would let SAVE or EXPAND succeed.
        setPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // Added so broadcasts carrying CATEGORY_DEFAULT still match: a filter with no categories
        // rejects any intent that has one.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Delivered on the main looper, so entries appear only after idle(), in arrival
                // order.
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Matches by name alone and invokes as static, so the arguments must fit the one declared
     * method of that name; a reflection failure or a missing name fails the test.
     */
    private Object call(String name, Object... args) {
        try {
            for (Method method : manager.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no " + name);
    }

    private void setPlaylist(Playlist playlist) {
        call(setPlaylist, playlist);
    }

    private Playlist playlist() {
        return (Playlist) call(getPlaylist);
    }

    private PlaylistStatus status() {
        return (PlaylistStatus) call(readStatus, app);
    }

    private Intent intent(String action) {
        // The component class is what lets the first test wrap a LOAD in a PendingIntent for the
        // player; elsewhere the intent goes straight to onHandleIntent.
        return new Intent(prefix + "action." + action, null, app, manager);
    }

    private int array(String name) {
        // Resolves a name such as Audio286060_track_files among the array resources; getIdentifier
        // returns 0 when no such array exists.
        return app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName());
    }

    private Intent expandIntent() {
        // Carries the four array resource ids, the file to write and SAVE_AFTER_EXPANDING, so a
        // successful expansion is followed by PLAYLIST_SAVED.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent loadIntent(long maxAge) {
        // MAX_AGE_MILLISECS bounds the saved file's age; the second test shows that a file older
        // than this or stamped in the future both report STALE.
        return intent("LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The empty shell a screen hands its manager before EXPAND. */
    private Playlist shell() {
        // Only name and id are set, so the built playlist has no tracks until EXPAND fills it; the
        // cancel test relies on that size of 0.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // substring(5) drops "Audio", so Audio286060 gives
        // Audio286060/playlist_772022_633959_286060, the asset path the ringtone test reads
        // track1.mp3 under.
        expander.name = screen + "/playlist_772022_633959_" + screen.substring(5);
        // This id is what PLAY names in the first test and what the expanded playlist must keep.
        expander.id = "com.obbetro.Nissa.Sabyan.OffLine." + screen;
        return expander.build();
    }

    private IntentService create(Intent intent) {
        // create() runs only the service's onCreate; the intent itself is delivered by handle().
        return Robolectric.buildIntentService(manager, intent).create().get();
    }

    private void handle(IntentService service, Intent intent) {
        try {
            // onHandleIntent is protected, so it is looked up on the manager class itself and
            // opened with setAccessible.
            Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            // Runs synchronously on the calling thread, not on the IntentService's own worker.
            onHandleIntent.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void run(Intent intent) {
        IntentService service = create(intent);
        handle(service, intent);
        service.onDestroy();
        // Broadcasts sent while handling reach the receiver only once the main looper runs, so
        // every broadcast check must follow this.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String name) {
        // Fails with an index error when nothing was broadcast; otherwise asserts the newest
        // broadcast's action.
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        assertEquals(prefix + "broadcast." + name, intent.getAction());
        return intent;
    }

    private List<String> actions() {
        List<String> result = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // Strips prefix plus "broadcast.", so the full PLAYLIST_SAVED action becomes just
            // PLAYLIST_SAVED.
            result.add(intent.getAction().substring(prefix.length() + "broadcast.".length()));
        }
        return result;
    }

    /** Rewrites the saved file's time. */
    private void setSavedTime(long time) throws Exception {
        FileInputStream in = app.openFileInput(file);
        // The \A delimiter makes next() return the whole file as one token; an empty file would
        // throw NoSuchElementException.
        JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();
        // Only the timestamp changes, so the playlist still loads once the age check lets it
        // through.
        json.put("timestamp", time);
        writeFile(json.toString());
    }

    private void writeFile(String text) throws Exception {
        // MODE_PRIVATE truncates the file, so the new text replaces all of it.
        FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void expandBuildsFromTheArraysAndSavesThenLoadFindsItFresh() {
        // A PLAY that waits for the playlist gets the expanded one.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The provider set above gives every data source a 1000 ms duration with no delay, so the
        // player can prepare any track.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        // Index 1 is why the current item is later Track 2; the PendingIntent wraps a one-day LOAD
        // and startId is 1.
        player.onStartCommand(new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, shell().id)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(app, 0, loadIntent(DAY), 0)), 0, 1);
        setPlaylist(shell());
        run(expandIntent());
        assertEquals(2, player.getPlaylist().size());
        assertEquals("Track 2", player.getCurrentItem().title);
        player.onDestroy();
        // With SAVE_AFTER_EXPANDING the final status is SAVED, and the expansion's broadcast comes
        // before the save's.
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        Playlist expanded = playlist();
        assertEquals("com.obbetro.Nissa.Sabyan.OffLine." + screen, expanded.id);
        assertEquals(2, expanded.size());
        assertEquals("Track 2", expanded.itemAt(1).title);

        // SAVE keeps the fields, modes and current track; LOAD gives them back.
        expanded.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Index 1 makes the second track current, which LOAD must restore, as checked through
        // currentItem().
        expanded.setCurrentIndex(1);
        expanded.itemAt(0).artist = "Artist";
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", file));
        assertEquals(PlaylistStatus.SAVED, status());
        // Cleared so the checks below see only what LOAD read back from the file.
        setPlaylist(null);
        run(loadIntent(DAY));
        // The file was written moments ago, well inside one day, so LOAD reports FRESH.
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(expanded.id, last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = playlist();
        assertTrue(loaded.isIdenticalTo(expanded));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(expanded.folder, loaded.folder);
        assertEquals(expanded.itemAt(1).description, loaded.currentItem().description);
        assertEquals("Artist", loaded.itemAt(0).artist);
    }

    @Test
    public void loadReportsStaleNotFoundAndUnreadableFilesButTheLoadIntentIgnoresAge() throws Exception {
        // No file exists yet in this test, so the first LOAD ends NOT_FOUND on a
        // PLAYLIST_NOT_LOADED broadcast.
        run(loadIntent(DAY));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        setPlaylist(shell());
        run(expandIntent());
        // Cleared so each STALE load can be seen to leave no playlist behind.
        setPlaylist(null);
        // One timestamp is a day and an hour old, the other an hour ahead; both are refused as
        // STALE.
        for (long time : new long[] { System.currentTimeMillis() - DAY - 3600000L,
                System.currentTimeMillis() + 3600000L }) {
            setSavedTime(time);
            run(loadIntent(DAY));
            assertEquals(PlaylistStatus.STALE, status());
            assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            assertEquals(null, playlist());
        }

        // The manager's own load intent, built from the app and file name, loads FRESH even though
        // the timestamp left by the loop is an hour in the future.
        run((Intent) call(loadIntent, app, file));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(2, playlist().size());

        // Text that is not valid JSON yields ERROR_LOADING, still sent as PLAYLIST_NOT_LOADED.
        writeFile("{not a playlist");
        run(loadIntent(DAY));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // An empty file name is reported on the ERROR broadcast instead, though with the same
        // ERROR_LOADING status.
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandWithoutPlaylistAndSaveWithoutPlaylistOrNameEndInErrors() {
        // setUp left no playlist, so EXPAND has nothing to fill.
        run(expandIntent());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals("ERROR_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));

        // With no playlist, SAVE fails even though the file name is valid.
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", file));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));

        setPlaylist(shell());
        // Cleared so the check below shows that SAVE with an empty name sends ERROR and nothing
        // else.
        broadcasts.clear();
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals(Arrays.asList("ERROR"), actions());
        // Nothing was saved earlier in this test, so the missing file shows the failed SAVE wrote
        // nothing.
        assertFalse(app.getFileStreamPath(file).exists());
    }

    /**
     * The manager's context: holds its worker inside a load (opening the file) or an expansion
     * (reading the arrays) until the test has ended it.
     */
    static class HoldingContext extends ContextWrapper {
        /**
         * Counted down by the worker on its first hold, telling the test the worker is inside the
         * load or expansion.
         */
        final CountDownLatch reached = new CountDownLatch(1);
        /**
         * Counted down by the test; once it is at zero, every later hold passes straight through.
         */
        final CountDownLatch release = new CountDownLatch(1);

        HoldingContext(Context base) {
            super(base);
        }

        private void hold() {
            reached.countDown();
            try {
                // The wait gives up after ten seconds, so a worker is never held forever.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            // Held before the file is opened, so a load stops before reading anything.
            hold();
            return super.openFileInput(name);
        }

        @Override
        public Resources getResources() {
            final Resources base = super.getResources();
            // Each call builds a new Resources over the same assets, metrics and configuration,
            // and only getStringArray is held; other lookups pass through unheld.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    hold();
                    return base.getStringArray(id);
                }
            };
        }
    }

    /**
     * Handles intent on a worker thread, ends it while it is held (a load with onDestroy, an
     * expansion with CANCEL), and lets it finish.
     */
    private void cancelUnderWay(final Intent intent, PlaylistStatus heldStatus) throws Exception {
        final IntentService service = create(intent);
        // mBase is ContextWrapper's private base context; swapping it after create() sends the
        // service's later context calls through HoldingContext, though onCreate already ran on the
        // original.
        Field base = ContextWrapper.class.getDeclaredField("mBase");
        base.setAccessible(true);
        HoldingContext holding = new HoldingContext((Context) base.get(service));
        base.set(service, holding);
        // onHandleIntent runs on this thread so the test thread stays free to check status and
        // cancel while the worker is held.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                handle(service, intent);
            }
        });
        worker.start();
        // Fails the test if the worker does not reach a hold within ten seconds.
        assertTrue(holding.reached.await(10, TimeUnit.SECONDS));
        assertEquals(heldStatus, status());
        // The busy check comes back boxed through reflection; it must be true while the worker is
        // held.
        assertTrue((Boolean) call(isBusy, app));
        if (heldStatus == PlaylistStatus.LOADING) {
            service.onDestroy();                        // cancels the loader only
        } else {
            // CANCEL arrives through onStartCommand with startId 2 while the worker is still
            // blocked; the test expects it to take effect before the expansion resumes.
            service.onStartCommand(intent("CANCEL"), 0, 2);
        }
        // Released only after cancelling, so the worker resumes into the cancelled state.
        holding.release.countDown();
        worker.join(10000);
        // Delivers whatever the worker broadcast before finishing.
        idle();
    }

    @Test
    public void cancelEndsALoadOrAnExpansionUnderWayAndOneStillQueued() throws Exception {
        setPlaylist(shell());
        // The saved file gives the LOAD below something to open, so it reaches openFileInput and
        // holds there.
        run(expandIntent());
        broadcasts.clear();

        cancelUnderWay(loadIntent(DAY), PlaylistStatus.LOADING);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        // A cancelled load ends CANCELLED_LOADING with one ERROR broadcast and no
        // PLAYLIST_NOT_LOADED.
        assertEquals(Arrays.asList("ERROR"), actions());

        // A new empty shell, so the expansion is held at its first array read before any track is
        // added.
        setPlaylist(shell());
        broadcasts.clear();
        cancelUnderWay(expandIntent(), PlaylistStatus.EXPANDING);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(Arrays.asList("ERROR"), actions());
        // The cancelled expansion left the shell with no tracks.
        assertEquals(0, playlist().size());

        // An EXPAND that the cancelled service still handles reports the cancellation only.
        broadcasts.clear();
        Intent expand = expandIntent();
        IntentService service = create(expand);
        // CANCEL is taken before the EXPAND is handled, as when it arrives while the EXPAND is
        // still queued.
        service.onStartCommand(intent("CANCEL"), 0, 1);
        handle(service, expand);
        idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(Arrays.asList("ERROR"), actions());
        assertEquals("CANCELLED_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }
}
