/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and keeps one static current playlist shared with the rest of the app. Each step records a
 * PlaylistStatus both in a volatile field and in shared preferences. This lets the static
 * readStatus, isBusy, isSaving and isExpanding answer from any context. Results go out as local
 * broadcasts whose actions start with ACTION_PREFIX. A cancel request is handled in onStartCommand
 * on the main thread by setting flags that the worker checks once loading or building returns.
 * EXPAND and SAVE work on the current playlist, so a LOAD or setCurrentPlaylist must come first.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio286060_PlaylistManager extends IntentService {

    /**
     * With its trailing dot removed, this prefix is also the name of the preferences file that
     * holds the status.
     */
    static final String ACTION_PREFIX = "com.obbetro.Nissa.Sabyan.OffLine.Audio286060.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX = "com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.";

    /**
     * Preference key under which setStatus stores the status name.
     */
    private static final String STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance. It is replaced by a successful load or
	 * expand and by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	static private Playlist currentPlaylist;

    /**
     * Written on the main thread by a cancel request and read by the worker thread, hence
     * volatile. Nothing shown sets it back to false.
     */
    private volatile boolean  cancelled;
    /**
     * Mirrors the last status written, so broadcasts can attach it without reading preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save, so that a cancel request and onDestroy can
     * reach the one in progress.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.Builder expander;

    /**
     * Assigned in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio286060_PlaylistManager() {
        super("Audio286060_PlaylistManager");
    }

    /**
     * Creates an intent for the LOAD action, which loads
     * the playlist from the given file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio286060_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist. The 24-hour default in
        // onHandleIntent applies only when this extra is absent.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * This method invoked from service worker thread loads
     * the playlist from the given file.
     *
     * @param filename Filename of playlist to be loaded.
     * @param maxAge If positive, the maximum age of the file in milliseconds.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (null == loader)
            return result;
        try {
			// Taken before loading, so the age is measured against the start of the load.
			long	now = System.currentTimeMillis();
            // Load and parse the file...
            loader.load(this, filename);
            // Skip a cancelled or failed load and make sure the file isn't too old...
            if (loader.isCancelled() || loader.hasError()) {
            	// A failed load ends in ERROR_LOADING; the caller marks a cancelled one.
            	if (loader.hasError())
            		setStatus(PlaylistStatus.ERROR_LOADING);
            } else {
                // Example: with maxAge 86,400,000 (24 h) and a timestamp 25 h old, age is
                // 90,000,000, which exceeds maxAge, so the status is STALE and null is returned. A
                // timestamp in the future gives a negative age and is also STALE.
                long age = now - loader.timestamp;
                if (0l < maxAge && (0l > age || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    // Create and return the playlist...
                    result = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent updates currentPlaylist and
                    // broadcasts.
                    AudioService.onPlaylistLoaded(result);
                }
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Reads the persisted status, so it works without a running service. It yields UNKNOWN when
     * nothing was stored. Enum.valueOf throws IllegalArgumentException for a stored name that is
     * not a PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preferences name must match the one setStatus writes to.
        SharedPreferences prefs = context.getSharedPreferences(Audio286060_PlaylistManager.ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * commit() writes synchronously, so the status is stored before the following broadcast is
     * sent.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
    	if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
            	editor.putString(STATUS, status.name());
            	editor.commit();
            } 
    	}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread even while onHandleIntent is busy, so a cancel takes effect without
	 * waiting in the intent queue. The intent is still passed to super and queued, and the CANCEL
	 * branch of onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
        	if (ACTION_CANCEL.equals(intent.getAction()))
        	{
        		cancelled = true;
        		if (null != loader)
        			loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
        		if (null != expander)
        			expander.cancel();
        		stopSelf();
        	}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
     * Sets the current playlist.
     *
     * @param playlist Current playlist
     */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String	newFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default is in milliseconds.
                long	age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l * 60l * 60l * 1000l); // 24 hours
                // The error broadcast includes a filename only when it is non-null, so an empty
                // name is still sent.
                if (null == newFilename || "".equals(newFilename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(newFilename, null);
                }
                else
                {
                	Playlist playlist = loadPlaylist(newFilename, age);
	                // Cancellation wins over the result: even a playlist that loaded is dropped,
	                // and currentPlaylist stays as it was.
	                if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(newFilename, null);
	                }
	                // If we were successful, announce that a playlist is available
	                // to any interested receiver.
	                else if (null != playlist) {
	                	if (null != playlist) {
	                        // Put the ID of the playlist into the broadcast intent, so
	                        // that any receiver of the broadcast can check it.
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Updated before the broadcast, so a receiver that calls
	                        // getCurrentPlaylist sees the new playlist.
	                        currentPlaylist = playlist;
	                        broadcastIntent.putExtra(EXTRA_FILENAME, newFilename);
	                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
	                	}
	                }
	                // Otherwise, tell any receiver that the playlist could not be loaded.
	                else if (null == playlist) {
	                	Intent broadcastIntent = new Intent();
	                	broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
	                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                	broadcastIntent.putExtra(EXTRA_FILENAME, newFilename);
	                	broadcaster.sendBroadcast(broadcastIntent);
	                }
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expand the current playlist with the resource arrays given in the intent.
            	Playlist	oldPlaylist = currentPlaylist;
            	boolean	savePlaylist = false;
            	// Captured up front so the error broadcasts below can report which playlist was
            	// being expanded.
            	String playlistId = null == oldPlaylist ? null : oldPlaylist.id;
            	Playlist	playlist = null;
            	if (null == oldPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
            	}
            	else {
                	// Each id must name a string array resource, or getStringArray throws
                	// Resources.NotFoundException. A missing extra reads as 0.
                	int	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String	filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A null filename also passes this test. If saving was requested, savePlaylist
                	// then reports ERROR_SAVING.
                	if (!"".equals(filename))
                		savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		// A cancel that arrives before building skips reading the resources.
            		if (cancelled) {
    	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	            	broadcastError(null, oldPlaylist.id);
    	            	return; // not also ERROR_EXPANDING below
    	            }
                	else if (null != oldPlaylist) {
                    	// Build the expanded playlist from the resource arrays.
            			final Resources	res = getResources();
            			if (null != res) {
                        	// The new playlist keeps the old id, name, description, author, format
                        	// and version, and gets the tracks from the four arrays.
                        	expander = new Playlist.Builder(oldPlaylist.id, oldPlaylist.name);
                        	if (null != expander) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = oldPlaylist.description;
                                expander.author = oldPlaylist.author;
                                expander.format = oldPlaylist.format;
                                expander.version = oldPlaylist.version;
                                playlist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                        	}
            			}
                    }
                	// A cancel during building wins over any playlist that was built.
                	if (null != expander && expander.isCancelled()) {
    	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	            	broadcastError(null, playlistId);
    	            }
                	// If the new playlist could be created, announce it.
                    else if (null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService sees the expanded playlist before currentPlaylist is
                        // replaced and receivers are told.
                        AudioService.onPlaylistExpanded(playlist);
                    	if (null != playlist) {
                            // Put the ID of the playlist into the broadcast intent, so
                            // that any receiver of the broadcast can check it.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                    	}
                        // Saving runs after the EXPANDED broadcast, so its SAVED or error
                        // broadcast follows. The status then moves on to SAVING and SAVED or
                        // ERROR_SAVING.
                        if (savePlaylist) {
                        	// Save the expanded playlist, if requested
                        	savePlaylist(playlist, filename);
                        }
                    }
                    // Otherwise, the new playlist could not be created, so send
                    // an error intent.
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Get access to the current playlist, if there is one loaded.
            	Playlist	playlist = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            }
            else
            if (ACTION_CANCEL.equals(action)) {
            	// Handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
    	// This is set only after the SAVED broadcast. A null playlist, an empty filename or an
    	// IOException all leave it false and produce ERROR_SAVING plus an error broadcast.
    	boolean valid = false;
        try {
        	if (null != playlist) {
        		if (null != filename && !"".equals(filename)) {
        			setStatus(PlaylistStatus.SAVING);
                	// Replacing the field lets a cancel request reach the save. onDestroy leaves
                	// it alone while the status is SAVING.
                	loader = new Playlist.PlaylistLoader(playlist);
                	if (null == loader)
                		return;
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                	Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    valid = true;
        		}
        	}
        } catch (IOException e) {
			e.printStackTrace();
		}
        if (!valid) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
	}

	private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a cancellation from a failure. The filename and
        // playlist id are added only when non-null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId)
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}

	/**
	 * As in the other queries, the value comes from preferences, so a status written before the
	 * process ended still counts until setStatus writes again.
	 */
	static boolean isBusy(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
		return PlaylistStatus.LOADING == playlistStatus
				|| PlaylistStatus.EXPANDING == playlistStatus;
	}

	static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
		return PlaylistStatus.SAVING == playlistStatus
				|| PlaylistStatus.EXPANDING == playlistStatus;
	}
	
	@Override
	public void onDestroy() {
        // Cancel any outstanding loader or expander tasks.
		if (PlaylistStatus.SAVING != status
			&& null != loader && (loader.isReading() || loader.isWriting()))
			loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
        if (null != expander && (expander.isPending() || expander.isRunning()))
        	expander.cancel();
        super.onDestroy();
	}

    /**
     * Keys of the extra data of the intents handled and broadcast by this service.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
}
