/*
 * Runs playlist jobs one at a time on a background worker: LOAD reads a saved playlist from a file
 * and checks its age, EXPAND rebuilds the loaded playlist with tracks from string-array resources,
 * and SAVE writes the loaded playlist to a file. Results go out as local broadcasts whose actions
 * start with ACTION_PREFIX. The finished playlist is kept in the static loadedPlaylist, so unless
 * setLoadedPlaylist has filled it, EXPAND and SAVE report errors until a LOAD has succeeded. Each
 * step records a PlaylistStatus in a field and in shared preferences, which the static status
 * queries read from any component. CANCEL is acted on in onStartCommand on the main thread while a
 * job may still be busy on the worker.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio286067_PlaylistManager extends IntentService {
    /**
     * Gives callers the prefix for building the action strings this service matches, such as
     * prefix + "action.CANCEL", and for filtering its broadcasts, such as prefix +
     * "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Written by the worker thread in loadPlaylist and savePlaylist, and flagged by onStartCommand
     * and onDestroy on the main thread; volatile makes each new reference visible across those
     * threads. Each load or save replaces the previous loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Assigned in the EXPAND branch so that a CANCEL or onDestroy on the main thread can cancel
     * the build while it runs.
     */
    private volatile Playlist.Builder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives this service instance and each job; successful LOAD and
     * EXPAND replace it, while EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent and never cleared within this instance; the LOAD branch checks
     * it after loading and the EXPAND branch before building.
     */
    private volatile boolean cancelled;

    public Audio286067_PlaylistManager() {
        super("Audio286067_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio286067_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Reads the persisted status, so it works without a running service. Returns UNKNOWN when the
     * STATUS key has never been written; otherwise the stored name is mapped back with valueOf,
     * which throws IllegalArgumentException for a name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences =
                context.getSharedPreferences("com.obbetro.Nissa.Sabyan.OffLine.Audio286067.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            String status = preferences.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }

        return result;
    }

    /**
     * Each of these predicates does a fresh preferences read, so two calls can disagree while the
     * worker is changing the status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit LOAD intent for this service. The max-age extra is 0, and loadPlaylist
     * tests age only when it is above 0, so a load from this intent never ends STALE; the one-day
     * default applies only when the extra is absent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        final String loadAction = ACTION_PREFIX + "action.LOAD";
        final String extraPrefix = "com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.";
        final String filenameExtra = extraPrefix + "FILENAME";
        final String maxAgeExtra = extraPrefix + "MAX_AGE_MILLISECS";

        Intent result = new Intent(
                loadAction
                , null, context,
                Audio286067_PlaylistManager.class
        );

        result.putExtra(filenameExtra, filename);
        result.putExtra(maxAgeExtra, 0L);
        return result;
    }

    private static final String ACTION_PREFIX = "com.obbetro.Nissa.Sabyan.OffLine.Audio286067.PlaylistManager.";

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast below goes through this manager, so receivers must be registered with
        // LocalBroadcastManager in the same process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because this runs on the main thread at once, whereas
        // onHandleIntent would see it only after the current job finishes. The intent is still
        // passed to super, which queues it, so onHandleIntent later receives CANCEL and does
        // nothing.
        if (intent != null) {
            String action = intent.getAction();

            if (isAction(action, "CANCEL")) {
                cancelled = true;

                if (loader != null) {
                    loader.state =
                            Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // After stopSelf, onDestroy repeats the cancel for any loader or builder still
                // active.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isAction(String action, String name) {
        return (ACTION_PREFIX + "action." + name).equals(action);
    }

    /**
     * Stops any load or expansion that is still running.
     */
    @Override
    public void onDestroy() {
        // A loader that is still reading or writing is flagged CANCELLED unless the status is
        // SAVING, so a save in progress is not flagged.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isReading() || loader.isWriting()))
        {
            loader.state =
                    Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
        }

        if (expander != null &&
                (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This will be in a different thread from your Activity.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (isAction(action, "LOAD")) {
                // Set before the extras are read so that isLoadingOrExpanding reports LOADING for
                // the whole job.
                setStatus(PlaylistStatus.LOADING);

                final String extraPrefix = "com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.";
                final String filenameExtra = extraPrefix + "FILENAME";
                final String maxAgeMilliSecsExtra = extraPrefix + "MAX_AGE_MILLISECS";

                String filename = intent.getStringExtra(filenameExtra);
                // defaults to one day
                long maxAgeMilliSecs = intent.getLongExtra(maxAgeMilliSecsExtra, DateUtils.DAY_IN_MILLIS);

                // An empty or missing filename ends the job as ERROR_LOADING; the error broadcast
                // then has no FILENAME extra when the name is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    // Do the heavy-duty work, load the playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is checked before the result, so even a loaded playlist is
                    // dropped. A cancelled loader leaves the status at LOADING, and this branch
                    // replaces that with CANCELLED_LOADING.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();

                            broadcast.setAction(ACTION_PREFIX
                                    + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static copy is set before sending so a receiver can fetch it
                            // with getLoadedPlaylist; the broadcast itself carries only the
                            // filename and id.
                            setLoadedPlaylist(playlist);
                            broadcast.putExtra(
                                    "com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.FILENAME",
                                    filename);
                            broadcast.putExtra(
                                    "com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();

                        broadcast.setAction(ACTION_PREFIX
                                + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is whatever loadPlaylist set: NOT_FOUND, STALE or ERROR_LOADING.
                        broadcast.putExtra(
                                "com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcast.putExtra(
                                "com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (isAction(action, "EXPAND")) {
                setStatus(PlaylistStatus.EXPANDING);

                final String extraPrefix =
                        "com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.";
                final String filesResIdExtra = extraPrefix + "FILES_RES_ID";
                String titlesResIdExtra = extraPrefix + "TITLES_RES_ID";
                String descriptionsResIdExtra = extraPrefix + "DESCRIPTIONS_RES_ID";
                String trackTypesResIdExtra = extraPrefix + "TRACK_TYPES_RES_ID";

                String filename;
                Playlist playlist;

                // Local snapshot, so the rest of the branch works on one object even if the static
                // field is replaced meanwhile.
                Playlist tempPlaylist = loadedPlaylist;

                if (tempPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String id = tempPlaylist.id;
                    // Each id defaults to 0 when its extra is missing and names a string-array
                    // resource read further down.
                    int filesResId = intent.getIntExtra(filesResIdExtra, 0);
                    int titlesResId = intent.getIntExtra(titlesResIdExtra, 0);
                    int descriptionsResId = intent
                            .getIntExtra(descriptionsResIdExtra, 0);
                    int trackTypesResId = intent.getIntExtra(trackTypesResIdExtra,
                            0);

                    filename = intent.getStringExtra(
                            "com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.FILENAME");

                    // Saving needs both the SAVE_AFTER_EXPANDING flag and a filename other than
                    // the empty string. A null filename passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    boolean save = !"".equals(filename)
                            && intent
                            .getBooleanExtra(
                                    "com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    // A CANCEL that arrived before this point ends the job before any resources
                    // are read, and the error carries the playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tempPlaylist.id);
                        playlist = null;
                        return; // not also ERROR_EXPANDING below
                    } else if (tempPlaylist == null) {
                        playlist = null;
                    } else {
                        Resources resources = getResources();

                        if (resources == null) {
                            playlist = null;
                        } else {
                            // The builder takes the loaded playlist's id and name, and the lines
                            // below copy author, image URL, description and genre, so the expanded
                            // playlist keeps the same id and metadata while tracks are added from
                            // the four arrays.
                            expander = new Playlist.Builder(tempPlaylist.id, tempPlaylist.name);

                            if (expander == null) {
                                playlist = null;
                            } else {
                                String[] files = resources
                                        .getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                expander.author = tempPlaylist.author;
                                expander.imageUrl = tempPlaylist.imageUrl;
                                expander.description = tempPlaylist.description;
                                expander.genre = tempPlaylist.genre;

                                playlist = expander.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The builder's own cancel state is checked first, so a CANCEL that arrived
                    // during addTracks or build gives CANCELLED_EXPANDING even if build returned a
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        // On success the status becomes EXPANDED and AudioService is told before
                        // the static playlist is replaced and PLAYLIST_EXPANDED is sent. Saving
                        // comes last, so its SAVING and SAVED statuses overwrite EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();

                            broadcast.setAction(ACTION_PREFIX
                                    + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(playlist);
                            broadcast.putExtra(
                                    "com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            } else if (isAction(action, "SAVE")) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent
                        .getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.FILENAME");

                // Writes whatever loadedPlaylist holds; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (isAction(action, "CANCEL")) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Shared by SAVE and by EXPAND when saving after expanding. Invalid input sets ERROR_SAVING
     * before broadcastError, so the error broadcast carries that status.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
                || filename == null
                || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the field, and onDestroy leaves this loader unflagged while the status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        } else try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();

            broadcast.setAction(ACTION_PREFIX
                    + "broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(
                    "com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.FILENAME",
                    filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            // Any IOException from save ends as ERROR_SAVING, with the filename in the error
            // broadcast.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the preferences copy in step. commit writes synchronously, so once this
     * returns, readStatus elsewhere sees the new value; it relies on the same preferences name and
     * STATUS key as readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences =
                getSharedPreferences("com.obbetro.Nissa.Sabyan.OffLine.Audio286067.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS is read from the field when the broadcast is built, so callers set the status first;
     * FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();

        broadcast.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(
                "com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.STATUS"
                , status.name());

        if (filename != null) {
            broadcast.putExtra(
                    "com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.FILENAME",
                    filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(
                    "com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns a playlist only when the load succeeds and is recent enough; every other outcome
     * returns null and leaves the reason in status, except a cancel, which leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
        } else try {
            // Taken before load, so the age is measured from when loading began, not when it
            // ended.
            long start = System.currentTimeMillis();

            loader.load(this, filename);

            // Cancelled or failed: result stays null. A failed load ends in ERROR_LOADING; the
            // caller marks a cancelled one.
            if (loader.isCancelled() || loader.hasError()) {
                if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else {
                // With the one-day default of 86,400,000 ms, a file stamped two days before start
                // gives an age of 172,800,000, above the limit, so STALE. A timestamp later than
                // start gives a negative age, also STALE. With maxAgeMilliSecs 0 neither test runs
                // and the playlist is used.
                long age = start - loader.timestamp;

                if (maxAgeMilliSecs > 0L
                    && (age < 0L || age > maxAgeMilliSecs))
                {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent checks for cancellation.
                    AudioService.onPlaylistLoaded(result);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // end as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

}
