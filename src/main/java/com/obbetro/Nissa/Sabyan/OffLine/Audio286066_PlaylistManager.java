/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist from a file,
 * EXPAND rebuilds the current playlist with tracks taken from string-array resources, and SAVE
 * writes the current playlist to a file. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences under "STATUS", so the static helpers can report progress
 * to any component holding a ContextWrapper. Results go out as local broadcasts whose actions
 * begin with getPrefix(), with filename, playlist id or status extras. The static currentPlaylist
 * is shared between requests: LOAD and EXPAND replace it, and EXPAND and SAVE read it. CANCEL is
 * caught in onStartCommand on the main thread, which flags the running loader or expander for the
 * worker to notice.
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

/**
 * Loads, expands and saves the current playlist in the background, persisting its status
 * and reporting results through local broadcasts.
 */
public class Audio286066_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared here; the LOAD and EXPAND branches
     * check it.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last setStatus call. broadcastError and the PLAYLIST_NOT_LOADED broadcast send
     * this value, so the matching setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives each service instance and is shared by all later LOAD,
     * EXPAND and SAVE requests.
     */
    private static Playlist currentPlaylist;

    /**
     * Reads the persisted value rather than the status field, so it works without a running
     * service. It returns UNKNOWN when no status has been stored yet. The preferences name must
     * match the one in setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper aContextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences spf = aContextWrapper.getSharedPreferences(
                "com.obbetro.Nissa.Sabyan.OffLine.Audio286066.PlaylistManager", Context.MODE_PRIVATE);
        if (null != spf) {
            if (spf.contains("STATUS")) {
                String s = spf.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(s);
            }
        }

        return result;
    }

    /**
     * True only while the persisted status is LOADING or EXPANDING; the value comes from
     * preferences, not from a live check of the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper aContextWrapper) {
        PlaylistStatus ps = getStatus(aContextWrapper);

        return (ps == PlaylistStatus.LOADING) ||
                (ps == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper aContextWrapper) {
        PlaylistStatus ps = getStatus(aContextWrapper);

        return (ps == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper aContextWrapper) {
        PlaylistStatus ps = getStatus(aContextWrapper);

        return (ps == PlaylistStatus.SAVING) ||
                (ps == PlaylistStatus.EXPANDING);
    }

    /**
     * Action names are built as this prefix plus "action.LOAD", "broadcast.ERROR" and so on. The
     * extra keys are separate literal strings and are not built from this prefix.
     */
    public static String getPrefix() {
        return "com.obbetro.Nissa.Sabyan.OffLine.Audio286066.PlaylistManager.";
    }

    /**
     * Sends the current status name so receivers can tell which failure happened, such as
     * ERROR_SAVING or CANCELLED_EXPANDING. The filename and playlist id extras are added only when
     * non-null.
     */
    private void broadcastError(String aFilename, String aNewPlaylistId) {
        Intent localIntent = new Intent();

        localIntent.setAction(Audio286066_PlaylistManager.getPrefix() + "broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.STATUS", status.name());

        if ((null != aFilename)) {
            localIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.FILENAME", aFilename);
        }
        if ((null != aNewPlaylistId)) {
            localIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.PLAYLIST_ID", aNewPlaylistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * A null playlist, a null filename or an empty filename skips the save and falls to the
     * failure branch, as does an IOException. Any failure ends in ERROR_SAVING plus an ERROR
     * broadcast, and success ends in SAVED plus PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist aPlaylist, String aFileName) {
        boolean success = false;

        if ((null != aPlaylist) && (null != aFileName)) {
            if (!("".equals(aFileName)) ) {
                setStatus(PlaylistStatus.SAVING);

                // Kept in the field so onDestroy and onStartCommand can reach it; onDestroy leaves
                // it alone while status is SAVING.
                loader = new Playlist.PlaylistLoader(aPlaylist);

                if (null != loader) {
                    try {
                        loader.save(this, aFileName);
                        setStatus(PlaylistStatus.SAVED);
                        success = true;

                        Intent localIntent = new Intent();
                        localIntent.setAction(Audio286066_PlaylistManager.getPrefix()
                                + "broadcast.PLAYLIST_SAVED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.FILENAME", aFileName);
                        broadcastManager.sendBroadcast(localIntent);
                    } catch (IOException ioe) {
                        // Only logged; success stays false, so the failure branch below reports
                        // the error.
                        ioe.printStackTrace();
                    }
                }
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(aFileName, null);
        }
    }

    /**
     * If aMaxAgeMillisecs <= 0, returns the stored playlist no matter how old. Otherwise,
     * returns null if the playlist is older than aMaxAgeMillisecs.
     */
    private Playlist loadPlaylist(String aFileName, long aMaxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (null != loader) {
            try {
                // Taken before the load starts, so the age is measured from the request time. For
                // example, a stored timestamp of 1000 and a loadTime of 5000 give an age of 4000
                // ms.
                long loadTime = System.currentTimeMillis();
                loader.load(this, aFileName);

                // A cancelled or failed load returns null. A failed one ends in ERROR_LOADING; the
                // caller marks a cancelled one.
                if (!loader.isCancelled() && (!loader.hasError())) {
                    long ageMillisecs = loadTime - loader.timestamp;

                    // With the one-day default of 86400000 ms, an age of 4000 ms is FRESH. An age
                    // above the limit, or a negative age from a timestamp later than loadTime, is
                    // STALE unless the limit is 0 or less.
                    if (aMaxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= aMaxAgeMillisecs)) {
                        result = loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before this method returns; the PLAYLIST_LOADED
                        // broadcast and the currentPlaylist update happen later in onHandleIntent.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass of it; in
                // the other order this branch would never run.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Builds an explicit intent for this service. The maximum age of 0 makes loadPlaylist accept
     * the stored playlist whatever its age.
     */
    static Intent createLoadIntent(Context aContext, String aFileName) {

        Intent intent = new Intent(getPrefix() + "action.LOAD", null, aContext, Audio286066_PlaylistManager.class);
        intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.FILENAME", aFileName);

        //0 means unconditional load
        intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

        return intent;
    }

    /**
     * commit writes synchronously on the calling thread, so a getStatus call made right afterwards
     * reads the new value.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;

        //Persist the status
        SharedPreferences spf = getSharedPreferences(
                "com.obbetro.Nissa.Sabyan.OffLine.Audio286066.PlaylistManager", Context.MODE_PRIVATE);

        if (null != spf) {
            SharedPreferences.Editor editor = spf.edit();

            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets other components set the playlist that a later EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(Playlist aCurrentPlaylist) {
        currentPlaylist = aCurrentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio286066_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super("Audio286066_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager must exist before any broadcast; onCreate runs before the first
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a loader that is still reading or writing as CANCELLED, except during a save. A
        // pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) { //don't interrupt a save attempt
            if (null != loader) {
                if (loader.isReading() || loader.isWriting()) {
                    loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
                }
            }
        }

        if (null != expander) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent aIntent) {
        // A null intent is ignored and leaves the status unchanged.
        if (null != aIntent) {

            final String action = aIntent.getAction();

            if ((getPrefix() + "action.LOAD").equals(action)) {
                // LOADING is set before the filename check, so an empty or missing filename still
                // moves from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = aIntent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.FILENAME");
                // Missing extra defaults to one day.
                // createLoadIntent always sets 0.
                final long maxAgeMillisecs = aIntent.getLongExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                if (null != fileName && (!"".equals(fileName))) {
                    Playlist p = loadPlaylist(fileName, maxAgeMillisecs);

                    //Check for cancellation
                    if (cancelled || (null != loader && loader.isCancelled()) ||
                            (null != expander && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }  else if (null != p) {
                        if (null != p) {
                            final Intent localIntent = new Intent();

                            localIntent.setAction(Audio286066_PlaylistManager.getPrefix()
                                    + "broadcast.PLAYLIST_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced only after a successful load, before the
                            // broadcast, so receivers can read it through getCurrentPlaylist.
                            currentPlaylist = p;
                            localIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.FILENAME", fileName);
                            localIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.PLAYLIST_ID", p.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        //Broadcast info about a load failure.
                        final Intent localIntent = new Intent();
                        localIntent.setAction(Audio286066_PlaylistManager.getPrefix()
                                + "broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        localIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.STATUS", status.name());
                        localIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = currentPlaylist;
                Playlist expanded = null;

                if (p != null) {
                    String playlistId = p.id;
                    // Resource ids default to 0 when the intent carries no matching extra.
                    int fileResourceId = 0;
                    int titlesResourceId = 0;
                    int descriptionsResourceId = 0;
                    int trackTypesResourceId = 0;
                    String saveFileName = null;
                    boolean saveAfterExpanding = false;

                    fileResourceId = aIntent.getIntExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.FILES_RES_ID",
                            fileResourceId);
                    titlesResourceId = aIntent.getIntExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.TITLES_RES_ID",
                            titlesResourceId);
                    descriptionsResourceId = aIntent.getIntExtra(
                            "com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResourceId);
                    trackTypesResourceId = aIntent.getIntExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            trackTypesResourceId);
                    saveFileName = aIntent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.FILENAME");
                    // Only an empty filename blocks the save. A null filename with the flag set
                    // still makes this true, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !("".equals(saveFileName)) &&
                            aIntent.getBooleanExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL that arrived before the build stops here, and the return skips the
                    // checks below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return; // not also ERROR_EXPANDING below
                    } else if (p != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The builder takes its id and name from the current playlist. The
                            // other metadata is copied from it below, and the tracks come from
                            // four resource arrays read in parallel.
                            expander = new Playlist.Builder(p.id, p.name);

                            if (expander != null) {
                                String[] files = resources.getStringArray(fileResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                expander.description = p.description;
                                expander.imageUrl = p.imageUrl;
                                expander.author = p.author;
                                expander.creationTime = p.creationTime;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that lands during the build wins over a finished result: the
                    // expanded playlist is discarded and CANCELLED_EXPANDING is reported.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist before currentPlaylist is
                        // replaced and the broadcast is sent.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(Audio286066_PlaylistManager.getPrefix()
                                    + "broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            localIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }

                        if (saveAfterExpanding) {
                            // Runs in the same request, so the status moves from EXPANDED to
                            // SAVING, then to SAVED or ERROR_SAVING, and the saved playlist is the
                            // expanded one.
                            savePlaylist(expanded, saveFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when no current playlist has been loaded or set; the ERROR broadcast
                    // carries no id and no filename.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here first marks the request
                // as started.
                setStatus(PlaylistStatus.SAVING);
                Playlist p = currentPlaylist;
                savePlaylist(p, aIntent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.FILENAME"));
            } else if ((getPrefix() + "action.CANCEL").equals(action)) {
                //Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {

        if (aIntent != null) {
            String action = aIntent.getAction();

            // Handled here because onHandleIntent runs queued intents one at a time, so a CANCEL
            // would reach it only after the work it should stop had finished. The volatile flags
            // set here are seen by the worker thread.
            if ((getPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
                }

                if (null != expander) {
                    expander.cancel();
                }

                Audio286066_PlaylistManager.this.stopSelf();
            }
        }

        // The super call still queues every intent, so a CANCEL also reaches onHandleIntent later,
        // where it does nothing.
        return super.onStartCommand(aIntent, aFlags, aStartId);
    }


}
