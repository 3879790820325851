/*
 * Shows one audio playlist and drives its playback: play, pause, skip, seek, shuffle and repeat,
 * plus per-row actions for track info, ringtone and alarm sounds, caching and sharing. Playback
 * runs in a bound AudioService and caching in a bound AudioCacheService. Both are bound from
 * onStart and released in onStop, and the audio service's local broadcasts reach inner receivers
 * that redraw the player bar and the list. The playlist is either built straight from resource
 * arrays in onCreate or, when it is expandable, loaded or expanded by the playlist manager
 * service; that service's broadcasts replace the playlist field, sync it with the service's copy
 * and start a CacheSyncTask. Shuffle and repeat modes, the scroll position and the current track
 * go to shared preferences, while track-info dialog state survives recreation through the
 * saved-instance bundle.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * PlaylistAdapter is given this activity as its row-click and context-menu listener, so
 * onItemClick and onCreateContextMenu receive row positions from the list. OnClickListener covers
 * the player-bar buttons wired up in onCreate.
 */
public class Audio286060 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


    /**
     * Builds the text "title (artist, album, year)" with missing parts and their commas dropped,
     * then adds the URL for streams. With no title it uses the bare URL. The result is always
     * wrapped in the listening_to string. Example: title "Song", no artist, album "A", year "1999"
     * gives "Song (A, 1999)", and for a stream with URL u it gives "Song (A, 1999) u".
     */
    private String describeItem (AudioItem item)
    {
        String result = "";
        // A null item still yields the listening_to text, formatted around an empty string, so
        // callers never get a null back.
        if (item == null)
            return getString(R.string.listening_to,result);

        String title = item.title;
        if (title != null && title.length() > 0) {
            result = title;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveYear = (year != null && year.length() > 0);

            // The brackets are only added when at least one of artist, album or year is non-empty,
            // so a bare title never ends in "()".
            if (haveArtist || haveAlbum || haveYear) {
                result += " (";
                if (haveArtist) {
                    result += artist;
                    if (haveAlbum) {
                        result += ", " + album;
                    }
                    if (haveYear) {
                        result += ", " + year;
                    }
                } else {
                    if (haveAlbum) {
                        result += album;
                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else {
                        if (haveYear) {
                            result += year;
                        }
                    }
                }
                result += ")";
            }
            // Streams get their URL after a space so the shared text points to the stream itself;
            // files stored in the app carry no URL in the text.
            if (item.isStream()) {
                if (result.length() > 0)
                    result += " ";
                result += item.url;
            }
        } else {
            // Without a title no artist, album or year is shown, even when they exist, and the URL
            // is used alone; an empty URL leaves the text blank inside listening_to.
            String url = item.url;
            if (url != null && url.length() > 0) {
                result = item.url;
            }
        }
        return getString(R.string.listening_to,result);
    }


    /**
     * Receives the audio service's state, position, now-playing text, track and error broadcasts,
     * registered in onStart and unregistered in onStop, and mirrors them on the player bar and
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is bound and holds this screen's playlist,
            // so playback of some other playlist never overwrites this player bar.
            if (!isPlayingCurrentPlaylist())
                return;

            if (BROADCAST_STATE_CHANGED.equals(action)) {

                // PlaybackState.valueOf throws NullPointerException for a missing extra and
                // IllegalArgumentException for an unknown name, so every state broadcast must
                // carry a valid enum name.
                final String stateString = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                final AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);

                switch (state) {

                    // A full refresh also re-reads duration and position and restarts the
                    // once-a-second progress updater while the service is playing.
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Preparing means a new track is loading: the title comes from the service and
                    // the bar and time are reset to zero before any position broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // While paused, the blinker toggles the current-time text on and off; Playing,
                    // Preparing and Stopped all end the blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // progressBar is nulled in onStop, so it may have to be looked up again here
                    // before it is reset.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared only when it shows a real track; the no_track
                        // placeholder is left as it is.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so the adapter can show the new playing,
                // paused or stopped state of the current track.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            } else if (BROADCAST_ERROR.equals(action)) {
                // An error message replaces the track title; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (RINGTONE_BROADCAST_SET.equals(action)) {
            } else if (RINGTONE_BROADCAST_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the field, a
     * missing saved playlist triggers an expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (PM_BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or holds the same playlist as the old one, so that the service can be
                // handed the new object below.
                boolean isCurrent =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist)));

                // The modes read from preferences are copied onto the loaded playlist, so the
                // user's last shuffle and repeat choices win over whatever the loaded playlist
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes its result through this static slot, which expandPlaylist and
                // savePlaylist also fill before starting the manager.
                Playlist loadedPlaylist = Audio286060_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first copies the service's current track and player state into the
                    // new playlist, so the list that refreshList draws already marks the right
                    // row.
                    syncCurrentPlaylist();
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // When the cache service is not bound yet, cacheConnection starts the sync on
                    // connection instead, so the sync runs in either order.
                    if (cacheBound) {
                        startCacheSync();
                    }
                    // The loaded playlist is saved again with the modes just applied to it.
                    savePlaylist();
                    // The service's startIndex is reset to 0 whenever it is handed a playlist
                    // here, as in every other place this screen hands one over.
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // After the refresh, a paused service playing this playlist resumes the
                    // blinking time text, since refreshPlayerUi stops blinking only when the bar
                    // is reset.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if (PM_BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (PM_BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean isCurrent =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio286060_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncCurrentPlaylist();
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (cacheBound) {
                        startCacheSync();
                    }
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager's slot is empty, so a failed
                // expansion never leaves it running.
                hideRefreshAction();
            } else if (PM_BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (PM_BROADCAST_ERROR.equals(action)) {
                // PlaylistStatus.valueOf throws for a name that is not in the enum. Of the error
                // statuses, only ERROR_EXPANDING changes the screen, by stopping the refresh
                // spinner.
                String statusString =
                        intent.getStringExtra(PM_EXTRA_STATUS);
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Last toolbar color from onToolbarSwatchReady, used as the music-controls background.
     */
    private int toolbarColor;
    /**
     * A color of -1 keeps the current background. The text color is passed on as the tint source,
     * and -1 there makes applyToolbarTheme take the tint from the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady (int color, int textColor)
    {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme ( textColor );

    }



    @Override
    protected boolean getHandleCustomWindowColor () { return false; }

    @Override
    public String[] getParentClassNamesArray () {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString(R.string.Audio286060_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Lowercases on each call; for example "Audio" gives "audio_event".
     */
    private static String getAnalyticsAction () {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Overridden with an empty body, so the base activity's handling of this hint is not called
     * for this screen.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * Supplies the audio_main layout through the no-argument hook declared by the base activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Remembers which item a stream-metadata lookup was for, so that the result can be shown
     * together with that item's title and description.
     */
    public class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
        private AudioItem item;
        public TrackInfoResultListener (AudioItem item) {
            this.item = item;
        }
        public void onResult (final ShoutcastInfo info) {
            showTrackInfo(item, info);
        }
    }

    /**
     * Fallback dialog content for a failed lookup: the item's own title and description, with
     * artist, album, year and stream info blank so that those rows are hidden.
     */
    public class TrackInfoFailure implements Runnable {
        private AudioItem item;
        public TrackInfoFailure (AudioItem item) {
            this.item = item;
        }
        public void run () {
            // The progress dialog is removed first, so the spinner never stays over the info
            // dialog.
            removeDialog(DIALOG_PROGRESS);
            String trackTitle = item.title;
            String shoutcastInfo = "";
            String artist = "";
            String album = "";
            String year = "";
            String description = item.description;
            trackInfoTitle = trackTitle;
            trackInfoShoutcast = shoutcastInfo;
            trackInfoArtist = artist;
            trackInfoAlbum = album;
            trackInfoYear = year;
            trackInfoDescription = description;
            // A new info dialog always opens scrolled to the top; only a restored dialog uses a
            // saved offset.
            trackInfoScrollY = 0;
            // Must be set before showDialog, because refreshTrackInfoViews, called from
            // onPrepareDialog, fills the views only while this flag is true.
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Callbacks for a metadata task. Each one clears the pending item and loader, so neither a
     * rotation nor a cancel of the progress dialog restarts or cancels a finished lookup.
     */
    public class TrackInfoCallback {

        private AudioItem item;
        private TrackInfoCallback (AudioItem item)
        {
            this.item = item;
        }

        /**
         * Clearing both fields is all a cancel needs; the progress dialog is not touched here.
         */
        public void onCancelled () {
            pendingLoader = null;
            pendingItem = null;
        }

        /**
         * The dialog work is posted to handler, which was created with the activity on the main
         * thread, so this callback can be called from any thread. With no handler nothing is
         * shown.
         */
        public void onComplete (final String title, final String artist,
                                final String album, final String year)
        {
            pendingLoader = null;
            pendingItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                        // An empty or null title from the metadata falls back to the playlist's
                        // title for the item; artist, album and year are used as given, and empty
                        // ones hide their rows.
                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }

        /**
         * A failed lookup still shows a dialog, built by TrackInfoFailure from the item's own
         * fields.
         */
        public void onError () {
            pendingLoader = null;
            pendingItem = null;
            if (handler != null) {
                handler.post(new TrackInfoFailure(item));
            }
        }
    }


    /**
     * Shows stream statistics for a live item. The pending fields are cleared at once, on the
     * calling thread, while the dialog work runs later on the handler's thread.
     */
    void showTrackInfo (final AudioItem item, final ShoutcastInfo info)
    {
        pendingLoader = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String shoutcastInfo = "";
                    String trackTitle;
                    // No stream info, or the empty info object, means the dialog shows only the
                    // item's title and description, with the statistics row hidden.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackTitle = item.title;
                    } else {
                        String newLine = System.getProperty("line.separator");

                        // A non-empty stream description is appended to the title after a blank
                        // line, using the platform line separator.
                        String description = info.getDescription();
                        if (description.length() > 0)
                            trackTitle = item.title + newLine + newLine + description;
                        else
                            trackTitle = item.title;

                        // A status of 0 reads as offline and any other value as online. The
                        // listener and bitrate lines follow, each ending in a line separator
                        // except the last.
                        shoutcastInfo =
                                getString(info.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + newLine;
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                                info.maxListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = shoutcastInfo;
                    // These are blanked because stream info has no artist, album or year, so those
                    // rows stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorUrl(item.url);
                }
            });
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be a
     * different object, then updates the icon, stores the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Shuffle reorders the playlist every time SHUFFLE is chosen, including when it was
            // already on.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is not shuffled when containsPlaylist reports this playlist
            // inside it, because this playlist has just been shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.containsPlaylist(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under the enum name, which getShuffleMode reads back with valueOf; commit
                // writes synchronously before returning.
                editor.putString(PREFERENCE_KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        // The menu paths pass null to change the mode silently, while the indicator button passes
        // a message.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE only re-tints the icon without resetting the drawable; every other mode resets the
     * shuffle drawable and uses the inactive tint.
     */
    private void updateShuffleIndicator (Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and ONE_TRACK get the active tint, while
     * OFF and any other value get the plain repeat drawable with the inactive tint.
     */
    private void updateRepeatIndicator (Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode first, then the local playlist, so both follow the same choice;
     * the mode is then stored by enum name for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument; the
     * cancel listener covers Back and touches outside the dialog.
     */
    private void showConfirmDialog (String message,
                           DialogInterface.OnClickListener listener,
                           DialogInterface.OnCancelListener cancelListener)
    {

        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service holds this playlist, so another playlist playing still shows play here. Both buttons
     * are looked up lazily because onStop does not clear them.
     */
    private void updatePlayPauseButtons (boolean isPlaying)
    {
        boolean playingCurrentPlaylist = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * the file on disk, and it is called from the CacheSyncTask background thread.
     */
    private boolean isCacheFilePresent (String filename)
    {
        return cacheService != null && filename != null && filename.length() > 0 &&
                new File(filename).exists();
    }

    /**
     * A null URL is never new. While lastErrorUrl is null, every non-null URL counts as new.
     */
    private boolean isNewErrorUrl (String url)
    {
        if (url != null && !url.equals(lastErrorUrl))
            return true;
        else
            return false;
    }

    /**
     * Stores the request so the asynchronous permission result can finish it. With permission
     * already granted the ringtone is set at once. Otherwise the system dialog is shown, after an
     * explanation dialog when the platform asks for one.
     */
    private void requestStoragePermission (int id, int arg)
    {
        pendingRequestCode = id;
        pendingRequestArg = arg;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // The explanation dialog only forwards to the system request on OK; Cancel, Back or
            // any other button drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog (getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio286060.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            } else {
                // The result arrives in onRequestPermissionsResult with id as the request code,
                // and that method reads the track position from pendingRequestArg.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, id);
            }
        } else {
            // Ids other than the three ringtone requests do nothing, but the pending request is
            // still cleared.
            switch (id) {
                case REQUEST_SET_RINGTONE:
                    startSetRingtone(arg, RINGTONE_TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    startSetRingtone(arg, RINGTONE_TYPE_NOTIFICATION_SOUND);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    startSetRingtone(arg, RINGTONE_TYPE_ALARM_SOUND);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Write-settings access cannot be granted through a runtime dialog, so the user is sent to the
     * system settings screen; onActivityResult picks up the stored request when the user returns.
     */
    private void requestSettingsPermission (int requestId, int requestArg)
    {
        pendingRequestCode = requestId;
        pendingRequestArg = requestArg;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app and no
                                // other.
                                intent.setData(Uri.parse("package:com.obbetro.Nissa.Sabyan.OffLine"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }


    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing several
     * toasts; empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio286060.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With requestedColor -1 the active tint comes from the primary color of the toolbar theme,
     * left unchanged when that attribute is missing; any other value is used directly. The
     * inactive tint is derived from the theme when possible. Play, pause, prev, next, the title
     * and the time labels get the active tint, and the shuffle and repeat icons the inactive one
     * until their update methods run.
     */
    private void applyToolbarTheme (int requestedColor)
    {
        if (requestedColor == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                int themeStyleResId = ThemeUtils.getThemeStyle(this, themeResId);
                activeTint = ThemeUtils.getPrimaryColorFromStyle(themeStyleResId);
            }
        } else {
            activeTint = requestedColor;
        }

        // With no toolbar theme attribute both tints end up equal.
        inactiveTint = activeTint;

        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            int themeStyleResId = ThemeUtils.getThemeStyle(this, themeResId);
            inactiveTint = ThemeUtils.getInactiveColor(themeStyleResId, activeTint);
        }

        ImageView iv;

        iv = findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        iv = findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }

        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }

        iv = findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        iv = findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The pending item marks a track-info lookup that was interrupted, so onCreate can tell that
     * one was running. The trackInfo fields let the dialog be filled again without a new lookup.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(SAVED_INFO_ITEM, pendingItem);
        }
        outState.putString(SAVED_LAST_ERROR_URL, lastErrorUrl);
        outState.putBoolean(SAVED_SHOW_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise
        // onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(SAVED_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        // The title text is saved so onCreate can show it before the audio service reconnects.
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    /**
     * Set in onCreateOptionsMenu only when the refresh item is kept; while it is null a spinner
     * request is stored in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the spinner was asked for before the menu existed; onCreateOptionsMenu then shows
     * it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the menu; only an expandable playlist can set it.
     */
    private boolean needRefreshAction;
    /**
     * Replaces the refresh item's view with the refresh_progress layout, or remembers the request
     * when the menu item does not exist yet.
     */
    private void showRefreshAction ()
    {
        boolean needRefreshAnimation = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            needRefreshAnimation = false;
        }
        startProgressWhenReady = needRefreshAnimation;
    }

    /**
     * Restores the normal refresh icon and drops any stored spinner request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Before API 23 the permission is granted at install, so true is returned without asking the
     * system.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A null TelephonyManager counts as having telephony. PHONE_TYPE_NONE, as on a device without
     * a phone radio, is the only case that returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    /**
     * On return from the write-settings screen a granted permission moves on to the storage step
     * with the stored request; a refused one drops it. Every result still reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both stored values must still be set; a cancelled confirmation has already reset
                // them to -1.
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One permission is requested at a time, so only the first result is checked; an empty array,
     * as after an interrupted request, sets nothing. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestArg, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestArg, RINGTONE_TYPE_NOTIFICATION_SOUND);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestArg, RINGTONE_TYPE_ALARM_SOUND);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * The steps run in order: super, broadcast manager, the controls stub and its buttons, the
     * list, then saved state, the autoplay extra, the playlist and finally the tints once every
     * view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        // onStart uses this manager to register the three receivers, so it must exist before the
        // first onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio286060_activity_title);

        // The controls stub must be inflated before the buttons below are looked up. With
        // View.NO_ID the inflated root keeps its own id.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields for updatePlayPauseButtons; all six
        // controls send their clicks to onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton b;
        b = findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }


        // The recycler view is required by the layout: it is used without a null check here and in
        // several other methods.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);



        // sourceId stays -1 until resolved; the share actions use it to name the source when there
        // is no track text.
        if (sourceId == -1) {
            sourceId = SourceNameResolver.resolveId(this);
        }

        // A saved pending item means a lookup was running when the state was saved.
        boolean gettingTrackInfo = false;

        // Restores the dialog, title and refresh-spinner state written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOW_TRACK_INFO);
            lastErrorUrl = savedInstanceState.getString(SAVED_LAST_ERROR_URL);
            pendingItem = savedInstanceState.getParcelable(SAVED_INFO_ITEM);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (statusText != null) {
                // The saved title is shown right away, before the audio service reconnects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Track index to start once the service and the playlist are ready, or -1 for none;
            // refreshList or onServiceConnected consumes it.
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack",-1);
            intent.getBooleanExtra("fromNotification",false);
        }
        autoPlayPending = false;

        // While the manager is busy no new load is started; its pending broadcast delivers the
        // playlist to PlaylistManagerReceiver.
        if (!Audio286060_PlaylistManager.isBusy(this)) {
            playlistExpandable = Playlist.isExpandable(Audio286060.this,
                    R.array.Audio286060_track_types,
                    R.array.Audio286060_track_files);
            // An expandable playlist is loaded through the manager, and a missing saved copy
            // triggers expansion in the receiver.
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 instead of DEFAULT_PLAYLIST_MAX_AGE, one day in
                // milliseconds, when a track-info dialog was shown or being fetched.
                long maxAge = (showingTrackInfo || gettingTrackInfo ?
                        0 : DEFAULT_PLAYLIST_MAX_AGE);
                loadPlaylist(maxAge);
            } else {
                // A playlist that is not expandable is built here from the four resource arrays,
                // with the stored modes, so no manager round trip is needed.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_NAME;
                Playlist.PlaylistExpander resourceExpander =
                        expander.fromResources(this,
                                R.array.Audio286060_track_files,
                                R.array.Audio286060_track_titles,
                                R.array.Audio286060_track_descriptions,
                                R.array.Audio286060_track_types);
                resourceExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = Audio286060.this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start the refresh item's presence is still worked out; after recreation
            // the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio286060_track_types, R.array.Audio286060_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the spinner, or stores the request until the menu
            // exists.
            if (Audio286060_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the tints from the toolbar theme; a later onToolbarSwatchReady can apply
        // different ones.
        applyToolbarTheme(-1);
    }

    /**
     * The track-info dialog keeps its inflated view in trackInfoView, so it can be refilled and
     * its scroll offset saved. OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick (DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel (DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                result = builder.create();
                break;
            }
            // Cancelling the spinner cancels a running loader and forgets the pending item; when
            // no loader is set the cancel does nothing further.
            case DIALOG_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        if (pendingLoader != null) {
                            pendingLoader.cancel(true);
                            pendingLoader = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                result = dialog;
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }



    /**
     * Runs before each display of a managed dialog: the info dialog is refilled from the trackInfo
     * fields, and the progress dialog starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dlg)
    {
        super.onPrepareDialog(id,dlg);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                refreshTrackInfoViews();
                break;
            }
            case DIALOG_PROGRESS: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live sources use a stream-metadata task when isNewErrorUrl passes, and
                    // otherwise show the dialog with empty stream info straight away.
                    if (item.source.isLive()) {
                        if (isNewErrorUrl(item.url)) {
                            pendingItem = item;
                            MetadataFetchTask metadataFetchTask =
                                    new MetadataFetchTask(new Audio286060_StreamInfoListener(this, item));
                            pendingLoader = metadataFetchTask;
                            metadataFetchTask.execute(item.url);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        final MetadataCallback callback = new Audio286060_MetadataListener(this, item);
                        // Asset paths are relative to the playlist folder when it has one; for
                        // example, folder "audio" and URL "a.mp3" open "audio/a.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask metadataTask =
                                    new AssetMetadataTask(callback);
                            pendingLoader = metadataTask;
                            try {
                                String filename = item.url;
                                String playlistFolder = playlist.folder;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    filename = playlistFolder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                metadataTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingLoader = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio286060_BasicTrackInfo(this, item));
                                }
                            }
                        } else {
                            // Anything that is neither live nor an asset is read by
                            // RemoteMetadataTask from the item's URL.
                            RemoteMetadataTask metadataTask =
                                    new RemoteMetadataTask(callback);
                            pendingLoader = metadataTask;
                            metadataTask.execute(item.url);
                        }
                    }
                } else {
                    // With no pending item the spinner would stay forever, so its removal is
                    // posted to run after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The lookup is over: nothing is pending, so a rotation does not restart it and cancelling
     * the progress dialog finds nothing to cancel.
     */
    void clearPendingInfo ()
    {
        pendingLoader = null;
        pendingItem = null;
    }

    /**
     * Fills the track-info dialog's views from the trackInfo fields while it is showing, as
     * onPrepareDialog describes.
     */
    void refreshTrackInfoViews ()
    {
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText;
            titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String titleString = trackInfoTitle;
                // An empty or missing title shows the track_has_no_title placeholder.
                if (titleString != null && titleString.length() > 0) {
                    titleText.setText(titleString);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider and text are shown or hidden together, and a section
            // is shown only when its value is non-empty; the same rule repeats for album, year,
            // stream info and description.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }


            View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView scText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (scHeading != null) {
                    scHeading.setVisibility(View.VISIBLE);
                }
                if (scLine != null) {
                    scLine.setVisibility(View.VISIBLE);
                }
                if (scText != null) {
                    scText.setText(trackInfoShoutcast);
                    scText.setVisibility(View.VISIBLE);
                }
            } else {
                if (scHeading != null) {
                    scHeading.setVisibility(View.GONE);
                }
                if (scLine != null) {
                    scLine.setVisibility(View.GONE);
                }
                if (scText != null) {
                    scText.setVisibility(View.GONE);
                }
            }


            View descHeading = trackInfoView.findViewById(R.id.description_heading);
            View descLine = trackInfoView.findViewById(R.id.description_line);
            TextView descText = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descHeading != null) {
                    descHeading.setVisibility(View.VISIBLE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.VISIBLE);
                }
                if (descText != null) {
                    descText.setText(trackInfoDescription);
                    descText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // an earlier scrollTo would be clamped against a view that has not been
                        // measured yet.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descHeading != null) {
                    descHeading.setVisibility(View.GONE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.GONE);
                }
                if (descText != null) {
                    descText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * A track-info dialog that is being shown starts scrolled to the top.
     */
    void updateTrackInfoLayout ()
    {
        if (showingTrackInfo) {
            trackInfoScrollY = 0;
        }
    }



    /**
     * Forces the share item to always show, with its icon, when shareActionVisible is set. The
     * refresh item is kept only for an expandable playlist, and a stored spinner request is shown
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the submenu entries from the stored modes: SEQUENTIAL ticks "off" and any other
     * shuffle mode ticks "on"; repeat ticks single, all, or off for any other value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int resId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId =  R.id.shuffle_mode_off;
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh stores the scroll position first, then re-expands the playlist. The shuffle cases
     * leave handled false, so the base class is also offered the item afterwards.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {

            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getAnalyticsAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;

            // The repeat entries need a playlist; without one the item goes to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // Scrolls to the current track when there is one (index -1 means none); otherwise it
            // shows the no_current_track toast.
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() >= 0) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(Audio286060.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;

            // The service's title comes first, unless it is the no_track placeholder, followed by
            // the URL of a streaming item. Without a service track the playlist's current item is
            // described. If the text is still empty, the resolved source name is used.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.currentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, SourceNameResolver.resolve(this,sourceId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Anything not handled here is offered to the base activity, whose answer is returned.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            if (handled) {
                return true;
            }
            return false;
        }
        return true;
    }


    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference; unbinding has already happened in
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingLoader != null) {
            pendingLoader.cancel(true);
            pendingLoader = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the activity is being torn down for recreation; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        wasRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For an expandable playlist, the manager's stored status decides the next step on return:
     * EXPANDED re-expands, SAVED reloads with the one-day maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio286060_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_PLAYLIST_MAX_AGE);
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, as startCacheSync does; doInBackground reads the activity's
         * fields from the worker thread.
         */
        Audio286060 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Returns true when any cache entry changed, so onPostExecute knows whether to redraw the
         * list. Without an audio service only the saved and downloaded checks run.
         */
        @Override
        protected final Object doInBackground (Object... args) {
            boolean changed = false;
            // With no playlist or no bound cache service there is nothing to sync.
            if (activity.playlist == null || activity.cacheService == null) {
                return new Boolean(changed);
            }

            boolean wifiConnected = ConnectivityUtil.isWifiConnected();
            boolean networkConnected = ConnectivityUtil.isOnline();
            if (activity.audioService != null) {
                // When the service plays another playlist the current item is the empty item, so
                // no row matches it and no row is treated as current.
                boolean isSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int playlistSize = activity.playlist.size();
                // isCancelled is checked on each pass, so a restart or onStop ends the loop early.
                for (int i=0;i<playlistSize && !isCancelled();++i) {
                    AudioItem item = activity.playlist.itemAt(i);
                    if (item == null) {
                        continue;
                    }
                    String url = item.url;
                    boolean isCurrent = item.matches(currentItem);
                    if (activity.cacheService.isAvailable(url)) {
                        CacheItem cacheItem = activity.cacheService.getItem(url);
                        // A saved entry stays saved only while Wi-Fi is connected and its file
                        // exists; otherwise the flag is cleared.
                        if (cacheItem.saved) {
                            boolean valid = (wifiConnected &&
                                    activity.isCacheFilePresent(cacheItem.filename));
                            if (!valid) {
                                activity.cacheService.setSaved(url, false);
                                changed = true;
                            }
                        } else {
                            // A finished download that is not yet saved becomes saved when the
                            // same Wi-Fi and file check passes, and is reset to NONE otherwise;
                            // both count as a change.
                            if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                boolean valid = (wifiConnected &&
                                        activity.isCacheFilePresent(cacheItem.filename));
                                if (valid) {
                                    activity.cacheService.setSaved(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.State.NONE);
                                }
                                changed = true;
                            }
                        }
                        CacheItem.State status = cacheItem.state;
                        // Queued entries start downloading only while online, and only for
                        // downloadable items that are not live.
                        if (networkConnected && status == CacheItem.State.QUEUED) {
                            if (item.isDownloadable() && !item.source.isLive()) {
                                activity.cacheService.startDownload(item.url);
                            }
                        } else if (status == CacheItem.State.PLAYING ||
                                status == CacheItem.State.STREAMING) {
                            // A row marked as playing or streaming that is not the service's
                            // current track is set to STOPPED.
                            if (!isSame || !isCurrent) {
                                activity.cacheService.setStatus(url, CacheItem.State.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The current row follows the service: STREAMING or PLAYING while playing,
                    // PAUSED while paused. This runs even for URLs the cache reports as
                    // unavailable.
                    if (isSame && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus(url, CacheItem.State.STREAMING);
                            } else {
                                activity.cacheService.setStatus(url, CacheItem.State.PLAYING);
                            }
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(url, CacheItem.State.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without an audio service only the saved and downloaded checks run; playback
                // states are left as they are.
                int playlistSize = activity.playlist.size();
                for (int i=0;i<playlistSize && !isCancelled();++i) {
                    AudioItem item = activity.playlist.itemAt(i);
                    if (item == null) {
                        continue;
                    }
                    String url = item.url;
                    if (activity.cacheService.isAvailable(url)) {
                        CacheItem cacheItem = activity.cacheService.getItem(url);
                        if (cacheItem.saved) {
                            boolean valid = (wifiConnected &&
                                    activity.isCacheFilePresent(cacheItem.filename));
                            if (!valid) {
                                activity.cacheService.setSaved(url, false);
                                changed = true;
                            }
                        } else {
                            if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                boolean valid = (wifiConnected &&
                                        activity.isCacheFilePresent(cacheItem.filename));
                                if (valid) {
                                    activity.cacheService.setSaved(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.State.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        /**
         * The list is redrawn only when something changed and the task was not cancelled, since a
         * cancelled sync is replaced by a new one.
         */
        @Override
        protected final void onPostExecute (Object result) {
            boolean changed = ((Boolean)result).booleanValue();
            if (!isCancelled()) {
                if (changed) {
                    if (activity.playlistView != null) {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds the audio service once per start, binds the cache service, registers the three local
     * receivers, then draws the bar in its disconnected state until the service connects.
     */
    @Override
    protected void onStart() {

        super.onStart();

        // Read on each start, so a mode changed elsewhere applies when the screen returns.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // serviceBindRequested stops a second bind from being sent before the first connection
        // arrives; onStop clears both flags.
        if(!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent(AUDIO_ACTION_START,
                    null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Bound on every start; onStop unbinds it on every stop, so the calls pair up.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Each receiver is created only when its field is null, and onStop nulls it after
        // unregistering, so one receiver is registered per start.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver,filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_BROADCAST_SET);
            filter.addAction(RINGTONE_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(PM_BROADCAST_PLAYLIST_LOADED);
            filter.addAction(PM_BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(PM_BROADCAST_PLAYLIST_SAVED);
            filter.addAction(PM_BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(PM_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,filter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, stops the cache sync,
     * unbinds both services, unregisters the receivers and forgets cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio286060_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Always unbinds, matching the unconditional bind in onStart.
        unbindService(cacheConnection);
        if (serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again lazily after a restart.
        titleView = null;
        progressBar = null;
        hideRefreshAction();
    }

    /**
     * Stores the scroll position and current track on every pause, so refreshList can restore the
     * position later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        wasRetained = false;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        getAnalyticsAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the action as its group id and the row position as its item id;
     * onContextItemSelected reads them back that way.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

        if (playlist != null) {
            // Invalid positions get no menu entries and no header.
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.itemAt(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CTX_MENU_TRACK_INFO, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry needs telephony, while notification and alarm sounds do not.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(CTX_MENU_RINGTONE, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(CTX_MENU_NOTIFICATION_SOUND, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(CTX_MENU_ALARM_SOUND, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(CTX_MENU_SHARE, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The item id holds the row position and the group id the action; id -1 goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        boolean handled = false;

        int position = item.getItemId();
        boolean isValid = (position != -1);
        if (isValid) {

            handled = true;
            int groupId = item.getGroupId();
            switch (groupId) {

                case CTX_MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                // Only downloadable items that are not live can be cached. Without a bound cache
                // service the request is sent as a service intent instead.
                case CTX_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.url);
                            } else {
                                Intent intent = new Intent(ACTION_CACHE_DOWNLOAD,
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.url);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CTX_MENU_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.url);
                            } else {
                                Intent intent = new Intent(ACTION_CACHE_DELETE,
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Builds a play request that the cache service fires once the download finishes,
                // then starts the download with that PendingIntent attached.
                case CTX_MENU_PLAY_TASK:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.itemAt(position);
                        if (currentItem != null && currentItem.isDownloadable() &&
                                !currentItem.source.isLive()) {
                            // Android treats PendingIntents with the same request code and equal
                            // Intents as one, so each one here gets its own IdGenerator.next()
                            // code.
                            int requestId = IdGenerator.next();
                            Playlist downloadList = playlist;
                            String trackTitle = currentItem.title;
                            Intent payload = new Intent(
                                    AUDIO_ACTION_PLAY,
                                    null, this, AudioService.class);
                            payload.putExtra(EXTRA_TRACK_INDEX, position);
                            payload.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (downloadList != null) {
                                payload.putExtra(EXTRA_PLAYLIST_ID,
                                        downloadList.id);
                            }
                            payload.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                                    Audio286060_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                payload.putExtra(EXTRA_TITLE, trackTitle);
                            }

                            Intent loadIntent =
                                    Audio286060_PlaylistManager.createLoadIntent(
                                            this, PLAYLIST_FILENAME);
                            // A PendingIntent that loads the saved playlist file travels inside
                            // the play request, next to the playlist id and manager prefix.
                            payload.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                    PendingIntent.getService(this,
                                            IdGenerator.next(), loadIntent, 0));
                            PendingIntent playIntent =
                                    PendingIntent.getService(this, requestId, payload, 0);
                            if (playIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(currentItem.url, false, true, playIntent);
                                } else {
                                    Intent intent = new Intent(ACTION_CACHE_DOWNLOAD,
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(EXTRA_FROM_URI, currentItem.url);
                                    intent.putExtra(EXTRA_AUTOPLAY, true);
                                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
                                    startService(intent);
                                }
                                getAnalyticsAction();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Resets the stored cache progress of the row to 0. For the service's current
                // track it also seeks to the start with autoplay off.
                case CTX_MENU_SET_CACHE_PROGRESS:
                    if (audioService != null && playlist != null) {
                        boolean modifyCurrent = (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position));
                        boolean needUpdate = false;
                        if (modifyCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.urlAt(position), 0);
                            }
                            needUpdate = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.urlAt(position), 0);
                                needUpdate = true;
                            }
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Pause and stop only act when the row is the current track of the service's
                // playlist; other rows are ignored.
                case CTX_MENU_PAUSE_TASK:
                    if (audioService != null && playlist != null) {
                        boolean modifyCurrent = (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position));
                        if (modifyCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent payload = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(payload);
                        }
                    }
                    break;

                case CTX_MENU_STOP_TASK:
                    if (audioService != null && playlist != null) {
                        boolean modifyCurrent = (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position));
                        if (modifyCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent payload = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(payload);
                        }
                    }
                    break;

                // Both entries start the row's track.
                case CTX_MENU_GO_TASK:
                case CTX_MENU_PLAY_PAUSE_TASK:
                    playTrackAt(position);

                    getAnalyticsAction();
                    getActivityTitleForAnalytics();
                    break;

                // pendingItem must be set before showDialog, because the progress dialog's
                // onPrepareDialog starts the lookup for it.
                case CTX_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.itemAt(position);
                        if (trackInfoItem != null) {
                            trackInfoItem.source.isLive();
                            pendingItem = trackInfoItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                // Writing system settings is checked first; when it is granted, the storage
                // permission step follows, and onActivityResult chains from the settings screen
                // back into that step.
                case CTX_MENU_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_RINGTONE, position);
                        } else {
                            requestSettingsPermission(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;

                case CTX_MENU_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;

                case CTX_MENU_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_ALARM_SOUND, position);
                        } else {
                            requestSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                        }
                    }
                    break;

                case CTX_MENU_SHARE:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.itemAt(position);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                // describeItem never returns an empty string, so the source-name
                                // fallback here applies only if that changes.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, SourceNameResolver.resolve(this, sourceId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }

        } else {
            handled =  super.onContextItemSelected(item);
        }

        return (handled);
    }


    /**
     * Play hands this playlist to the service and plays its current index. Prev and next go to the
     * service only when it holds this playlist, and otherwise just move the local index. The
     * indicators cycle the modes.
     */
    @Override
    public void onClick (View v)
    {
        Intent payload;
        int position;

        if (v == null) {
            return;
        }

        switch (v.getId()) {

            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    payload = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // The playlist's current index is sent as is; 0 is used only without a
                    // playlist.
                    position = (playlist != null ? playlist.getCurrentIndex() : 0);
                    payload.putExtra(EXTRA_TRACK_INDEX, position);
                    payload.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(payload);

                    getAnalyticsAction();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    payload = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(payload);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    payload = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(payload);
                }
                break;

            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    payload = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(payload);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio286060.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    payload = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(payload);
                } else if (playlist != null) {
                    playlist.advance(Playlist.ChangeSource.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio286060.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on
            // and switches off.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * True when the service is bound and holds the same playlist as this screen, whether or not it
     * is actually playing.
     */
    private boolean isPlayingCurrentPlaylist ()
    {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Needs mounted external storage, a playlist and a valid position. Live streams are refused,
     * and so are ringtones on devices without telephony, while notification and alarm sounds are
     * still allowed there. The work itself is left to SetRingtoneService.
     */
    private void startSetRingtone (int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.itemAt(position);
                }
                if (audioItem != null) {
                    boolean unableToSet = false;
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        unableToSet = true;
                    } else if (!hasTelephony()) {
                        if (ringtoneType == RINGTONE_TYPE_RINGTONE) {
                            Toast.makeText(Audio286060.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            unableToSet = true;
                        }
                    }
                    // The service receives the item, the playlist folder used for asset paths, and
                    // the RingtoneManager type.
                    if (!unableToSet) {
                        Intent intent = new Intent(Audio286060.this, SetRingtoneService.class);
                        intent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, audioItem);
                        intent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio286060.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio286060.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio286060.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel (int ringtoneType)
    {
        int stringResId = -1;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                stringResId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM_SOUND:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringResId);
    }



    /**
     * The view is looked up lazily because these setters run from receivers and the progress
     * updater, possibly before the bar is inflated.
     */
    private void setCurrentTimeText (String text)
    {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText (String text)
    {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle (String title)
    {
        // statusText changes even when there is no view, so the saved state and the no_track
        // comparisons follow the latest title.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Selects the row locally, then asks the service to play it. Nothing happens when the adapter
     * has no item at the position or the service is not bound.
     */
    private void playTrackAt (int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem currentItem = null;
        if (adapter != null) {
            currentItem = adapter.getItem(position);
        }
        if (currentItem == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent payload = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            payload.putExtra(EXTRA_TRACK_INDEX, position);
            startService(payload);
            // A null titleView makes the next refreshPlayerUi take the title from the service.
            titleView = null;

            // If the binding was lost, the same play intent is used to bind again; otherwise the
            // bar is redrawn at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(payload, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void expandPlaylist ()
    {
        Intent payload = new Intent(PM_ACTION_EXPAND,
                null, getApplicationContext(), Audio286060_PlaylistManager.class);

        // An empty playlist with the current modes and id is placed in the manager's slot; the
        // manager fills it from the resource arrays sent below.
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_NAME;
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = Audio286060.this.getClass().getName();

        Audio286060_PlaylistManager.setCurrentPlaylist(expander.build());

        payload.putExtra(PM_EXTRA_FILES_RES_ID,
                R.array.Audio286060_track_files);
        payload.putExtra(PM_EXTRA_TITLES_RES_ID,
                R.array.Audio286060_track_titles);
        payload.putExtra(PM_EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Audio286060_track_descriptions);
        payload.putExtra(PM_EXTRA_TRACK_TYPES_RES_ID,
                R.array.Audio286060_track_types);
        payload.putExtra(PM_EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The manager saves after expanding, which is why the EXPANDED branch of
        // PlaylistManagerReceiver does not save.
        payload.putExtra(PM_EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(payload);
        showRefreshAction();
    }

    private void loadPlaylist (long maxAge)
    {
        Intent payload = new Intent(PM_ACTION_LOAD,
                null, this, Audio286060_PlaylistManager.class);
        payload.putExtra(PM_EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED when no saved copy
        // within maxAge exists.
        payload.putExtra(PM_EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(payload);
    }

    private void savePlaylist ()
    {
        Intent payload = new Intent(PM_ACTION_SAVE,
                null, this, Audio286060_PlaylistManager.class);
        payload.putExtra(PM_EXTRA_FILENAME, PLAYLIST_FILENAME);

        // The playlist travels through the manager's static slot, so it must be placed there
        // before the service starts.
        Audio286060_PlaylistManager.setCurrentPlaylist(playlist);
        startService(payload);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It restores the saved
     * scroll position and then uses up a pending autoplay request.
     */
    private void refreshList ()
    {
        if (playlistView != null) {

            RecyclerView.Adapter currentAdapter = playlistView.getAdapter();
            if (currentAdapter == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio286060));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Activity.getPreferences(MODE_PRIVATE) is the activity's own file, the same one
            // savePosition writes, not the named file used for modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt(PREFERENCE_KEY_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    // Autoplay only starts when the service is loading, or is paused on a
                    // different playlist. The request is used up either way, so a playing service
                    // keeps its track.
                    if (autoPlayTrack >= 0) {
                        boolean isSame =
                                playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isLoading() ||
                                (audioService.isPaused() && !isSame)) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        boolean isSame =
                                playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isLoading() ||
                                (audioService.isPaused() && !isSame)) {
                            playTrackAt(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }
    }

    /**
     * The named preferences file that holds shuffle and repeat modes.
     */
    private SharedPreferences getPreferences ()
    {
        return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    }

    /**
     * The stored name defaults to SEQUENTIAL and is turned back into the enum, and valueOf throws
     * for a stored name that is not in it. The playlist and service fallbacks apply only when no
     * preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode ()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            String shuffleModeName =
                    prefs.getString(PREFERENCE_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode ()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            String repeatModeName =
                    prefs.getString(PREFERENCE_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, and that
     * case is stored as 0.
     */
    private void savePosition ()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // Writes the activity's own preferences file, which refreshList reads back.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFERENCE_KEY_LIST_INDEX, index);
                    // The player state and current index are stored only when there is a playlist;
                    // the scroll index is stored either way.
                    if (playlist != null) {
                        editor.putString(PREFERENCE_KEY_PLAYER_STATE,
                                playlist.playerState.name());
                        editor.putInt(PREFERENCE_KEY_CURRENT_TRACK,
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Carries the service's current track and state over to the newly loaded playlist.
    private void syncCurrentPlaylist ()
    {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                // An identical playlist keeps its index. A playlist that is not the same as the
                // service's is left alone, and the service is not handed this one.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // When the service's index is missing or no longer points at its current item,
                    // the item is searched for in the new playlist, first by the item and then by
                    // URL.
                    if (currentIndex == -1 ||
                            !AudioItem.isSameItem(servicePlaylist.itemAt(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (audioItem != null) {
                            currentIndex = playlist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUrl(audioItem.url);
                            }
                        }
                    }
                    // An index that is still -1 or out of range leaves the playlist's current
                    // index unchanged.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            // The service now holds the newly loaded object, so later isSameAs checks compare
            // against it.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Without service playback of this playlist, everything is reset and the seek bar disabled.
     * Otherwise the bar gets the duration, position and time labels, the once-a-second updater and
     * a fresh seek listener.
     */
    private void refreshPlayerUi()
    {
        // Always looked up again, as onStop clears the field.
        progressBar = findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            progressBar.setEnabled(true);

            if (audioService.hasTrack()) {
                progressBar.setMax(audioService.getDuration());

                // The title is replaced only when no view is cached, no title is stored, or the
                // no_track placeholder is shown, so a newer broadcast title is not overwritten.
                if (titleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTitle());
                }

                // A position or duration of -1 from the service is shown as "0:00".
                int position = audioService.getPosition();
                if (position != -1) {
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    progressBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormat.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                // The updater posts itself every 1000 milliseconds while playback lasts.
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                progressBar.setProgress(0);
            }

            // A drag by the user seeks the service only while it holds this playlist; the time
            // label follows the thumb either way.
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekbar, int position, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(position);
                        }
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekbar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekbar) {
                }
            });

            // Passes the service's playing flag, which updatePlayPauseButtons combines with the
            // playlist check.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Also forces the time text visible, so blinking never leaves it hidden; nothing changes
     * before the time view is found.
     */
    private void stopBlinking ()
    {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On connection, takes the service from the binder, draws the bar, resumes blinking when
     * paused and settles which playlist object both sides share before using up a pending autoplay
     * request.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced with this screen's playlist.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else  if (playlist.isSameAs(servicePlaylist)) {
                    // When both hold the same playlist, the service's object is adopted here and
                    // in the adapter, so the screen shares the service's object and sees its index
                    // changes directly.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };


    /** Starts the cache sync again, cancelling a sync that is still running. */
    private void startCacheSync()
    {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }


    /**
     * Selects the current cache file, merges the entries of the older file into it and removes
     * that file, then starts a sync now that the cache is available.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile(CACHE_FILENAME);
            cacheService.mergeAndDelete(PREVIOUS_CACHE_FILENAME);
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The cache reference is kept; only the flag shows that it is no longer bound.
            cacheBound = false;
            playlistFetch = null;
        }
    };


    /**
     * Each tick flips the current-time text between visible and invisible; blinkState holds which
     * comes next.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    private boolean blinkState = false;


    /**
     * Created with the activity on the main thread, so work posted from lookup callbacks touches
     * views on that thread.
     */
    final Handler handler = new Handler();

    /**
     * Updates the bar and time label once a second while playing, and stops rescheduling itself as
     * soon as the service is not playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null) {
                return;
            }
            if (progressBar == null) {
                return;
            }

            int position = audioService.getPosition();
            if (position != -1) {
                progressBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            } else {
                // A position of -1 is passed to the bar, which clamps it to 0, while the label
                // shows "0:00".
                progressBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                progressBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * The running cache sync, cancelled when a new one starts and in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Name of the preferences file that holds the shuffle and repeat modes.
     */
    private final static String PREFERENCES_NAME =
            "com.obbetro.Nissa.Sabyan.OffLine.AudioActivity";
    /**
     * The player state, list index and current track keys are written to the activity's own
     * preferences file, while the two mode keys go to PREFERENCES_NAME.
     */
    private final static String PREFERENCE_KEY_PLAYER_STATE = "playerState";
    private final static String PREFERENCE_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String PREFERENCE_KEY_REPEAT_MODE = "REPEAT_MODE";
    private final static String PREFERENCE_KEY_LIST_INDEX = "listIndex";
    private final static String PREFERENCE_KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Root of the inflated track-info dialog, kept so the dialog can be refilled and its scroll
     * offset saved.
     */
    private View trackInfoView;
    /**
     * Scroll offset and field values of the track-info dialog, filled by the lookup results and
     * saved across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null means a lookup is running or was interrupted.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingLoader;
    /**
     * Compared by isNewErrorUrl and kept across recreation.
     */
    volatile String lastErrorUrl;

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * Group ids for context-menu entries; the item id of each entry carries the row position.
     */
    private static final int CTX_MENU_RINGTONE = 1;
    private static final int CTX_MENU_NOTIFICATION_SOUND = 2;
    private static final int CTX_MENU_ALARM_SOUND = 3;
    private static final int CTX_MENU_SHARE = 4;
    private static final int CTX_MENU_TRACK_INFO = 6;
    private static final int CTX_MENU_PLAY_TASK = 11;
    private static final int CTX_MENU_DOWNLOAD = 12;
    private static final int CTX_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CTX_MENU_GO_TASK = 14;
    private static final int CTX_MENU_PLAY_PAUSE_TASK = 15;
    private static final int CTX_MENU_PAUSE_TASK = 16;
    private static final int CTX_MENU_STOP_TASK = 17;
    private static final int CTX_MENU_SET_CACHE_PROGRESS = 18;
    private static final int CTX_MENU_DELETE_DOWNLOAD = 19;

    /**
     * The RingtoneManager types passed to SetRingtoneService and mapped to labels by
     * getRingtoneTypeLabel.
     */
    private static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = RingtoneManager.TYPE_NOTIFICATION;
    private static final int RINGTONE_TYPE_ALARM_SOUND = RingtoneManager.TYPE_ALARM;

    /**
     * The cache service selects the first file and merges the second into it on connection.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String PREVIOUS_CACHE_FILENAME = "Audio286060_cache.dat";
    /**
     * File name for the playlist that the manager loads, expands into and saves.
     */
    private static final String PLAYLIST_FILENAME = "Audio286060_playlist.json";
    /**
     * Name given to playlists built from resources or sent for expansion.
     */
    private static final String PLAYLIST_NAME = "Audio286060/playlist_772022_633959_286060";
    /**
     * One day, or 86,400,000 milliseconds.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE = DateUtils.DAY_IN_MILLIS;

    /**
     * Action and extra names shared with AudioService and the cache service; both sides must use
     * the same strings.
     */
    private static final String AUDIO_ACTION_START = "com.obbetro.Nissa.Sabyan.OffLine.audio.action.START";
    private static final String AUDIO_ACTION_PLAY = "com.obbetro.Nissa.Sabyan.OffLine.audio.action.PLAY";
    private static final String EXTRA_TRACK_INDEX = "com.obbetro.Nissa.Sabyan.OffLine.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.obbetro.Nissa.Sabyan.OffLine.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.obbetro.Nissa.Sabyan.OffLine.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
            "com.obbetro.Nissa.Sabyan.OffLine.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.obbetro.Nissa.Sabyan.OffLine.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.obbetro.Nissa.Sabyan.OffLine.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = "com.obbetro.Nissa.Sabyan.OffLine.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.obbetro.Nissa.Sabyan.OffLine.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.obbetro.Nissa.Sabyan.OffLine.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_STATE = "com.obbetro.Nissa.Sabyan.OffLine.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.obbetro.Nissa.Sabyan.OffLine.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.obbetro.Nissa.Sabyan.OffLine.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.obbetro.Nissa.Sabyan.OffLine.extra.ERROR_MESSAGE";

    /**
     * Local broadcast actions sent by the audio service and handled by AudioServiceReceiver.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.obbetro.Nissa.Sabyan.OffLine.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.obbetro.Nissa.Sabyan.OffLine.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.obbetro.Nissa.Sabyan.OffLine.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.obbetro.Nissa.Sabyan.OffLine.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.obbetro.Nissa.Sabyan.OffLine.broadcast.ERROR";

    /**
     * Broadcasts and extras shared with SetRingtoneService.
     */
    private static final String RINGTONE_BROADCAST_SET =
            "com.obbetro.Nissa.Sabyan.OffLine.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_BROADCAST_ERROR = "com.obbetro.Nissa.Sabyan.OffLine.SetRingtoneService.ERROR";
    private static final String RINGTONE_EXTRA_AUDIO_ITEM =
            "com.obbetro.Nissa.Sabyan.OffLine.SetRingtoneService.AUDIO_ITEM";
    private static final String RINGTONE_EXTRA_AUDIO_FOLDER =
            "com.obbetro.Nissa.Sabyan.OffLine.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_EXTRA_RINGTONE_TYPE =
            "com.obbetro.Nissa.Sabyan.OffLine.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Actions and broadcasts of the playlist manager, registered in onStart for
     * PlaylistManagerReceiver.
     */
    private static final String PM_ACTION_LOAD =
            "com.obbetro.Nissa.Sabyan.OffLine.Audio286060.PlaylistManager.action.LOAD";
    private static final String PM_ACTION_EXPAND =
            "com.obbetro.Nissa.Sabyan.OffLine.Audio286060.PlaylistManager.action.EXPAND";
    private static final String PM_ACTION_SAVE =
            "com.obbetro.Nissa.Sabyan.OffLine.Audio286060.PlaylistManager.action.SAVE";
    private static final String PM_BROADCAST_PLAYLIST_LOADED =
            "com.obbetro.Nissa.Sabyan.OffLine.Audio286060.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PM_BROADCAST_PLAYLIST_NOT_LOADED =
            "com.obbetro.Nissa.Sabyan.OffLine.Audio286060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PM_BROADCAST_PLAYLIST_SAVED =
            "com.obbetro.Nissa.Sabyan.OffLine.Audio286060.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PM_BROADCAST_PLAYLIST_EXPANDED =
            "com.obbetro.Nissa.Sabyan.OffLine.Audio286060.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PM_BROADCAST_ERROR =
            "com.obbetro.Nissa.Sabyan.OffLine.Audio286060.PlaylistManager.broadcast.ERROR";
    /**
     * Extras of the playlist manager requests and its error broadcast.
     */
    private static final String PM_EXTRA_FILENAME = "com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.FILENAME";
    private static final String PM_EXTRA_MAX_AGE_MILLISECS =
            "com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PM_EXTRA_FILES_RES_ID =
            "com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.FILES_RES_ID";
    private static final String PM_EXTRA_TITLES_RES_ID =
            "com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PM_EXTRA_DESCRIPTIONS_RES_ID =
            "com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PM_EXTRA_TRACK_TYPES_RES_ID =
            "com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PM_EXTRA_SAVE_AFTER_EXPANDING =
            "com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PM_EXTRA_STATUS = "com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.STATUS";

    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 until resolved in onCreate.
     */
    int sourceId = -1;
    /**
     * The request and track position waiting for a permission answer; -1 means none.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Set from PodcastPreferences on each onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareActionVisible = true;

    /**
     * Text last given to setTrackTitle, mirrored so it can be saved and compared with the no_track
     * placeholder.
     */
    private String statusText;

    protected LinearLayoutManager layoutManager;
    private AudioCacheService cacheService;
    /**
     * Null until playerConnection connects, and set to null again in onDestroy.
     */
    private AudioService audioService;
    protected RecyclerView playlistView;
    private LocalBroadcastManager broadcastManager;
    /**
     * This screen's playlist; after a connection it may be the same object the service holds.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Found by refreshPlayerUi and cleared in onStop.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioCacheControl playlistFetch;
    /**
     * The one Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Default tints used until applyToolbarTheme runs.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * True while the cache service is connected; it decides whether a loaded playlist starts a
     * sync at once.
     */
    private boolean cacheBound;
    /**
     * serviceBound means connected, while serviceBindRequested means a bind was sent; onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Each flag enables one context-menu entry and is checked again when that entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Screen rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track to autoplay from the launching intent, or -1; used up in refreshList or
     * onServiceConnected.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to autoplay the first track, used up the same way as autoPlayTrack.
     */
    private boolean autoPlayPending;
    /**
     * Whether the playlist comes from the manager rather than straight from the resource arrays;
     * saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean wasRetained;

    /**
     * True while the track-info dialog is meant to be shown; cleared by its OK and cancel.
     */
    boolean showingTrackInfo = false;


    /**
     * Bundle keys for the state that onSaveInstanceState writes and onCreate reads; changing a
     * value loses state saved under the old key.
     */
    private static final String SAVED_INFO_ITEM = "GettingTrackInfo";
    private static final String SAVED_LAST_ERROR_URL = "LastBad7Html";
    private static final String SAVED_SHOW_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT = "StatusText";

    /**
     * Request codes for the ringtone, notification and alarm actions; the same value serves as
     * permission request code and as the stored pending request.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Code for the write-settings screen, returned to onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Cache service actions used when the service is not bound.
     */
    private static final String ACTION_CACHE_DOWNLOAD =
            "com.obbetro.Nissa.Sabyan.OffLine.AudioCache.action.DOWNLOAD";

    private static final String ACTION_CACHE_DELETE =
            "com.obbetro.Nissa.Sabyan.OffLine.AudioCache.action.DELETE";

}
