/*
 * Shows one playlist of audio tracks and controls playback through a bound AudioService, while a
 * bound AudioCacheService tracks downloaded and cached copies of each track. The playlist is built
 * straight from resource arrays in onCreate, or it is loaded or expanded by the
 * Audio286067_PlaylistManager service. The manager hands the result back through its static
 * loaded-playlist holder and a local broadcast, which PlaylistManagerReceiver picks up; the
 * receiver then syncs the list with the service, refreshes the list adapter and starts a
 * background cache sync. Button and menu actions send intents to the services, and service state
 * comes back as local broadcasts handled by AudioServiceReceiver. Services are bound and receivers
 * registered in onStart, and both are released in onStop. A track-info lookup starts with
 * showDialog(DLG_GETTING_TRACK_INFO), runs a task from onPrepareDialog and ends in showTrackInfo,
 * which opens DLG_TRACK_INFO.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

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
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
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
 * The activity is its own click listener for the player buttons, and it receives the list
 * adapter's row-click and context-menu callbacks, so one instance owns all playlist and playback
 * state.
 */
public class Audio286067 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean enabled = true;
  /**
   * Shared by every instance of this activity and used only by isParentReachable, which asks it
   * about reachability with the "material" argument.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private AudioServiceReceiver audioReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;

  private AudioService audioService;
  private AudioCacheService cacheService;
  private Playlist playlist;
  private int toolbarColor;
  private boolean cacheBound;
  /**
   * -1 means the id has not been resolved yet; onCreate resolves it once through
   * SourceNameResolver, and the share actions use it for their fallback text.
   */
  int sourceId = -1;
  private LocalBroadcastManager broadcastManager;
  /**
   * The pending pair holds the action code (1 ringtone, 2 notification, 3 alarm) and the list
   * position while a permission dialog or the system settings screen is open; -1 in either field
   * means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private CacheSyncTask cacheSyncTask;
  private AudioCacheControl pendingInfoRequest;
  private View trackInfoView;
  /**
   * Scroll offset of the track-info dialog, taken in onSaveInstanceState and reapplied by
   * refreshTrackInfoViews after a rebuild.
   */
  int trackInfoScrollY;
  /**
   * True while the track-info dialog is open; the dialog's OK and cancel handlers clear it, and
   * refreshTrackInfoViews does nothing while it is false.
   */
  boolean showingTrackInfo;
  /**
   * The trackInfo strings are filled by showTrackInfo, drawn by refreshTrackInfoViews and carried
   * across recreation through the instance-state bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info lookup is running, or null. onPrepareDialog reads it, and it is parcelled into
   * the saved state so a lookup can resume after a rotation.
   */
  AudioItem gettingTrackInfo;
  /**
   * The running metadata task; the progress dialog's cancel handler and onDestroy cancel it
   * through this field.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared by isDifferentFromLastBad so that a live-stream URL stored here skips the network
   * fetch. It is volatile because it may be written from handler callbacks, and it is saved in the
   * instance state.
   */
  volatile String lastErrorUrl;
  /**
   * True when Playlist.isExpandable reports that the resource arrays must be expanded by the
   * manager service. It picks the loading path in onCreate and onRestart, and it decides whether
   * onStop saves the playlist.
   */
  private boolean playlistExpandable;
  /**
   * When true and no explicit autoPlayTrack is set, track 0 starts once both the service and the
   * playlist are ready. onServiceConnected and refreshPlaylistAdapter clear it after acting.
   */
  private boolean autoPlayPending;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing. Several paths
   * compare it with the no_track placeholder to decide whether to overwrite the title.
   */
  private String statusText;
  /**
   * One Toast is reused so that a new message replaces the one on screen instead of queueing
   * behind it.
   */
  private Toast toast = null;

  /**
   * Both tints start as a translucent white and are replaced by applyThemeColors once the theme or
   * the toolbar swatch is known.
   */
  private int accentColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;

  /**
   * serviceBound reflects the playerConnection callbacks. serviceStarted records that bindService
   * was called, so onStart binds only when both are false, and onStop unbinds only when
   * serviceStarted is true.
   */
  private boolean serviceBound = false;
  private boolean serviceStarted = false;

  /**
   * These flags gate the context-menu entries and the share icon. Each is true here, so every
   * entry is offered when its other conditions hold.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareIconEnabled = true;
  /**
   * Set true by onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean stateSaved;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item, or null when the menu has not been built or the refresh entry was removed.
   */
  private MenuItem refreshItem;
  /**
   * True when a refresh spinner was requested before the menu item existed; onCreateOptionsMenu
   * then starts the spinner once refreshItem is available.
   */
  private boolean refreshInProgress;
  /**
   * Whether the options menu keeps its refresh entry. It is set only on the expandable-playlist
   * paths of onCreate.
   */
  private boolean refreshNeeded;

  /**
   * Phase of the paused-time blink; the blinker runnable flips it on each tick.
   */
  private boolean blinkState = false;
  /**
   * Created on the thread that constructs the activity, so posted runnables run on the UI thread;
   * showTrackInfo relies on this.
   */
  final Handler mainHandler = new Handler();
  private int displayRotation = -1;

  /**
   * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no automatic start. It
   * is consumed, and reset to -1, once the service connects or the playlist arrives.
   */
  private int autoPlayTrack = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlaybackMode playerType = PlaybackMode.STREAM;

  /**
   * Builds the share text for an item. When the item has a title and any of album, artist or year,
   * the non-empty ones follow the title in parentheses. For a stream, the URL is appended after a
   * space. Without a title, the URL alone is used. The result is always passed through the
   * listening_to format string, even when the inner text is empty or the item is null.
   */
  private String getNowPlayingText(AudioItem item) {
    String nowPlayingText = "";
    if (item != null) {
      String trackTitle = item.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          String more = "";

          // Example: title "Song", album "A", empty artist, year "1999" gives "Song (A, 1999)";
          // with only an artist "B" it gives "Song (B)".
          more += trackTitle + " (";
          if (hasAlbum) {
            more += album;
            if (hasArtist) {
              more += ", " + artist;
            }
            if (hasYear) {
              more += ", " + year;
            }
          }
          else if (hasArtist) {
            more += artist;
            if (hasYear) {
              more += ", " + year;
            }
          }
          else if (hasYear) {
            more += year;
          }
          more += ")";

          trackTitle = more;
        }
        // Streams also carry their URL, so "Song (B)" for a stream at URL u becomes "Song (B) u".
        if (item.isStream()) {
          if (trackTitle.length() > 0) {
            trackTitle += " ";
          }
          trackTitle += item.url;
        }
        nowPlayingText = trackTitle;
      }
      else {
        // With no usable title, the URL alone is used, and only when it is non-empty; otherwise
        // the inner text stays "".
        trackTitle = item.url;
        if (trackTitle != null && trackTitle.length() > 0) {
          nowPlayingText = item.url;
        }
      }
    }
    nowPlayingText = getString(R.string.listening_to, nowPlayingText);
    return nowPlayingText;
  }

  /**
   * Runs the sound action for list position index once storage write permission is held; code 1, 2
   * or 3 picks ringtone, notification or alarm. Without the permission, code and index wait in
   * pendingRequestCode and pendingTrackIndex for the permission result.
   */
  private void setAudioWithPermission(int code, int index) {
    // The code and index are stored before any dialog opens, because the permission result arrives
    // later in onRequestPermissionsResult, which reads pendingTrackIndex.
    pendingRequestCode = code;
    pendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // When the system says a rationale should be shown, the explanation dialog comes first. Its
      // OK button then requests the permission using the stored code as the request code, and
      // cancel or the negative button drops the pending action.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dlg, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio286067.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        showConfirmDialog(message, clickListener, cancelListener);
      }
      else {
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
      }
    }
    else {
      // Permission already held: the action runs at once, and the pending pair is cleared whether
      // or not the code matched 1, 2 or 3.
      switch (code) {
        case 1:
          setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtone(index, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the manager service to load the saved playlist JSON for this screen, passing maxAge as
   * the max-age extra. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast to PlaylistManagerReceiver; the second case falls back to expandPlaylist.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.obbetro.Nissa.Sabyan.OffLine.Audio286067.PlaylistManager.action.LOAD", null, this, Audio286067_PlaylistManager.class);
    intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.FILENAME", "Audio286067_playlist.json");
    intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Ends a track-info lookup. The pending task and item are cleared first, so a later cancel of
   * the progress dialog finds nothing to cancel. The UI work is then posted to mainHandler, so the
   * caller may be on any thread.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    trackInfoTask = null;
    gettingTrackInfo = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DLG_GETTING_TRACK_INFO);
          // ShoutcastInfo.empty() is compared by reference, as a sentinel for "no stream info"; in
          // that case only the title and description are shown.
          if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty stream description follows the item title after a blank line, made of
            // two platform line separators.
            if (info.getDescription().length() > 0) {
              trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getDescription();
            }
            else {
              trackInfoTitle = item.title;
            }
            trackInfoShoutcast = "";

            // status equal to 0 shows offline; any other value shows online.
            trackInfoShoutcast += getString(info.status != 0
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline);
            trackInfoShoutcast += lineSeparator;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
            trackInfoShoutcast += lineSeparator;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
            trackInfoShoutcast += lineSeparator;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
            trackInfoShoutcast += lineSeparator;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
          }
          else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are always reset to empty here, so refreshTrackInfoViews hides
          // those sections for every lookup handled by this method.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DLG_TRACK_INFO);
          isDifferentFromLastBad(item.url);
        }
      });
    }
  }

  /**
   * Applies the shuffle mode to the local playlist and to the service's playlist, redraws the
   * indicator and stores the mode's enum name under PLAYLIST_MODE in the shared preferences, where
   * getShuffleMode reads it back. The toast appears only for non-empty text; the options menu
   * passes null.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      // Only a switch to SHUFFLE reorders the local list; switching back to SEQUENTIAL just
      // changes the mode field.
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist svcPlaylist = null;
    if (audioService != null) {
      svcPlaylist = audioService.getPlaylist();
    }
    if (svcPlaylist != null) {
      svcPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // The service's list is reshuffled only when containsPlaylist reports that it differs from
        // the local list, or when there is no local list.
        if (playlist != null ? !svcPlaylist.containsPlaylist(playlist) : true) {
          svcPlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);

    // commit writes synchronously, so the onPrepareOptionsMenu that follows already sees the new
    // mode.
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(PREF_KEY_PLAYLIST_MODE, mode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * SEQUENTIAL restores the plain shuffle icon with the inactive tint. SHUFFLE keeps the current
   * icon and tints it with the accent color. Any other value gets the plain icon with the inactive
   * tint and returns early.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton indicator = findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      int tintColor;
      switch (mode) {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          tintColor = inactiveColor;
          break;
        case SHUFFLE:
          tintColor = accentColor;
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Each repeat mode gets its own icon: OFF is the plain icon with the inactive tint, ONE_TRACK is
   * the repeat-one icon, and ALL_TRACKS is the plain icon. Both active modes end up with the
   * accent tint, because the SRC_IN filter after the switch is applied last.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView indicator = findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      int tintColor;
      switch (mode) {
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          tintColor = inactiveColor;
          break;
        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          tintColor = accentColor;
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
          tintColor = accentColor;
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Pushes the mode to the service first and then to the local playlist, so both play the same
   * way. It redraws the indicator and stores the mode name under REPEAT_MODE for getRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);

    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument
   * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissal by back or outside touch goes to
   * cancelListener instead.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * The pause button shows only while the service is playing this activity's playlist, as checked
   * by isPlaylistActive; in every other case the play button shows. Both views are looked up
   * lazily and cached.
   */
  private void updatePlayButtons(boolean isPlaying) {
    boolean show = isPlaying && isPlaylistActive();

    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (show) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (show) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True only for a non-null URL that differs from lastErrorUrl. Example: after lastErrorUrl is
   * set to "x", url "x" gives false and url "y" gives true; a null url always gives false.
   */
  private boolean isDifferentFromLastBad(String url) {
    return url != null && !url.equals(lastErrorUrl);
  }

  /**
   * Used when the app may not modify system settings. After confirmation it opens the system
   * write-settings screen for this package with request code 50; onActivityResult then reruns
   * setAudioWithPermission with the stored pair if the permission was granted.
   */
  private void requestWriteSettingsPermission(int code, int index) {
    pendingRequestCode = code;
    pendingTrackIndex = index;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dlg, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.obbetro.Nissa.Sabyan.OffLine"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };
    showConfirmDialog(message, clickListener, cancelListener);
  }

  /**
   * Empty or null messages are ignored. The single Toast is created lazily with empty text and
   * then retargeted.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * An accent of -1 means "derive from the theme": the primary color of the toolbar theme style is
   * used, and if the theme attribute resolves to 0, the previous accentColor stays. The inactive
   * color starts equal to the accent and is replaced by ThemeUtils.getInactiveColor only when the
   * toolbar theme resolves. onCreate calls this with -1, and onToolbarSwatchReady calls it with
   * the swatch text color.
   */
  private void applyThemeColors(int accent) {
    if (accent == -1) {
      int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (themeAttr != 0) {
        int themeStyle = ThemeUtils.getThemeStyle(this, themeAttr);
        accentColor = ThemeUtils.getPrimaryColorFromStyle(themeStyle);
      }
    }
    else {
      accentColor = accent;
    }

    inactiveColor = accentColor;
    int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (themeAttr != 0) {
      int themeStyle = ThemeUtils.getThemeStyle(this, themeAttr);
      inactiveColor = ThemeUtils.getInactiveColor(themeStyle, accentColor);
    }

    ImageView play = findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title = findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(accentColor);
    }
    TextView current = findViewById(R.id.time_current);
    if (current != null) {
      current.setTextColor(accentColor);
    }
    ImageView prev = findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
    // updateRepeatIndicator later switch them to the accent tint when a mode is on.
    ImageView shuffle = findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime = findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(accentColor);
    }
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * item is not a live stream and, for ringtones only, that the device has telephony. A long toast
   * reports the first check that fails. On success SetRingtoneService does the work, and its
   * RINGTONE_SET or ERROR broadcast goes to SetRingtoneReceiver.
   */
  private void setAsRingtone(int index, int type) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
          item = playlist.itemAt(index);
        }
        if (item != null) {
          if (!item.source.isLive()) {
            if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
            else {
              Toast.makeText(this,
                          R.string.unable_to_set_ringtone_on_wifi,
                          Toast.LENGTH_LONG)
                  .show();
            }
          }
          else {
            Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                            getSetTypeName(type)),
                        Toast.LENGTH_LONG)
                .show();
          }
        }
        else {
          Toast.makeText(this,
                      R.string.error_could_not_get_selected_item,
                      Toast.LENGTH_LONG)
              .show();
        }
      }
      else {
        Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
            .show();
      }
    }
    else {
      Toast.makeText(this,
                  getString(R.string.unable_to_set_no_external_storage,
                      getSetTypeName(type)),
                  Toast.LENGTH_LONG)
          .show();
    }
  }

  /**
   * The time views are found lazily and cached; onStop does not clear these caches.
   */
  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Moves the playlist's current index even when no service is available, then reads the item from
   * the adapter rather than the playlist. With a service, it hands over the playlist and sends a
   * play intent carrying the index.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    final AudioItem item = adapter != null ? adapter.getItem(index) : null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(INTENT_EXTRA_TRACK_INDEX, index);
        startService(intent);

        // Clearing the cached title view makes refreshPlaybackUi treat the title as unset, so the
        // new track's title is fetched from the service.
        titleView = null;

        // Without a binding, the play intent is also used to bind, and onServiceConnected
        // refreshes the UI once the service arrives; with a binding, the UI refreshes now.
        if (!serviceBound) {
          serviceStarted = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          refreshPlaybackUi();
        }
      }
    }
  }

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName component, IBinder iBind) {
      // The binder exposes the service through serviceRef; the cast assumes the bound service is
      // an AudioService.
      audioService = (AudioService) ((ServiceBinder) iBind).serviceRef.get();
      serviceBound = true;

      refreshPlaybackUi();

      if (audioService != null) {
        // If the service is paused on this activity's playlist, the elapsed time starts blinking
        // at once, matching the Paused broadcast handling.
        if (isPlaylistActive()) {
          if (audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      }

      if (playlist != null && audioService != null) {
        Playlist currentPlaylist = audioService.getPlaylist();
        // An empty service takes the local playlist. If the service already holds an equivalent
        // playlist (isSameAs), the activity adopts the service's instance, so the current index
        // and state shown in the list match playback.
        if (currentPlaylist == null || currentPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSameAs(currentPlaylist)) {
          playlist = currentPlaylist;

          audioService.startIndex = 0;
          audioService.setAutoPlay(false);

          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(playlist);
          }
        }

        // An explicit autoPlayTrack wins over autoPlayPending; both are cleared so a later
        // reconnection does not start playback again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
        currentPlaylist = null;
      }
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName component) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  /** Starts the cache sync again, cancelling a sync that is still running. */
  private void startCacheSync() {
    // cancel(true) may interrupt the old task, and CacheSyncTask checks isCancelled in its loops
    // and in onPostExecute.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    // The task reads the playlist and both services through this back-reference from its
    // background thread, so the field must be set before execute.
    cacheSyncTask.audio = this;
    cacheSyncTask.execute();
  }

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName component, IBinder iBind) {
      // The cache sync starts only after the binding exists, since CacheSyncTask needs
      // cacheService. PLAYLIST_LOADED and PLAYLIST_EXPANDED start a sync only when cacheBound is
      // true for the same reason.
      cacheService = (AudioCacheService) ((ServiceBinder) iBind).serviceRef.get();
      cacheBound = true;

      // selectFile runs before mergeAndDelete and before the sync that reads the cache entries.
      cacheService.selectFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio286067_cache.dat");
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName component) {
      cacheBound = false;
      pendingInfoRequest = null;
    }
  };

  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Always returns "audio_event": "Audio".toLowerCase() gives "audio", and "_event" is appended.
   */
  private static String getEventPrefix() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * PREFS_KEY names the shared preferences file that holds the shuffle and repeat modes. The KEY_
   * names below are stored separately, in this activity's private getPreferences store.
   */
  private static final String PREFS_KEY = "com.obbetro.Nissa.Sabyan.OffLine.AudioActivity";
  private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
  private static final String KEY_CURRENT_TRACK = "currentTrack";
  private static final String KEY_PLAYER_STATE = "playerState";
  private static final String KEY_LIST_INDEX = "listIndex";

  private static final String INTENT_EXTRA_TRACK_INDEX = "com.obbetro.Nissa.Sabyan.OffLine.extra.TRACK_INDEX";
  private static final String INTENT_EXTRA_PLAYER_TYPE = "com.obbetro.Nissa.Sabyan.OffLine.extra.PLAYER_TYPE";

  /**
   * Managed-dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog.
   */
  static final int DLG_TRACK_INFO = 2;
  static final int DLG_GETTING_TRACK_INFO = 3;

  /**
   * Maps the three RingtoneManager types to their display names; any other type throws
   * IllegalArgumentException. Callers here pass only those three.
   */
  private String getSetTypeName(int type) {
    int resId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  /**
   * statusText is updated even when the view is missing, so the text still reaches
   * onSaveInstanceState and later placeholder checks.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Asks the manager service to rebuild the playlist from the resource arrays. A template Playlist
   * carrying the name, load policy, current modes and this class's name as id is placed in the
   * manager's static holder before the EXPAND intent starts. The result arrives as
   * PLAYLIST_EXPANDED, and the refresh spinner started here stops there or on ERROR_EXPANDING.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.obbetro.Nissa.Sabyan.OffLine.Audio286067.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio286067_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.name = "Audio286067/playlist_772022_633959_286067";
    builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Audio286067_PlaylistManager.setLoadedPlaylist(builder.build());

    intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio286067_track_files);
    intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio286067_track_titles);
    intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio286067_track_descriptions);
    intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio286067_track_types);
    intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.FILENAME", "Audio286067_playlist.json");
    // SAVE_AFTER_EXPANDING is set to true so the manager can also write the playlist to the same
    // JSON file.
    intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAction();
  }

  /**
   * Builds the adapter on first use, or gives the existing adapter the current playlist. It then
   * scrolls to the list position saved by savePlaybackState, or to 0 when none was saved.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio286067));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    final SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
    if (savedState != null) {
      int listIndex = savedState.getInt(KEY_LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // A pending auto-play starts only while the service is loading, or is paused on another
    // playlist. In either case the request is dropped afterwards.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isLoading() || (audioService.isPaused() && !isActivePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (autoPlayPending) {
        boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isLoading() || (audioService.isPaused() && !isActivePlaylist)) {
          playTrack(0);
        }
      }
      else {
        // With nothing pending, the method returns here and autoPlayPending stays as it is.
        return;
      }
      autoPlayPending = false;
    }
  }

  private SharedPreferences getPrefs() {
    return getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
  }

  /**
   * The stored name is read with OFF as the default; Enum.valueOf throws if the stored text is not
   * a RepeatMode name. The playlist, service and OFF fallbacks are reached only when the
   * preferences object is null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      String modeValue = settings.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(modeValue);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same lookup order as getRepeatMode, with SEQUENTIAL as both the stored default and the last
   * fallback.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      String modeName = settings.getString(PREF_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(modeName);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Records the first fully visible row, using 0 when none is fully visible, together with the
   * playlist's player state and current index. refreshPlaylistAdapter reads KEY_LIST_INDEX back to
   * restore the scroll position. Nothing is written before the layout manager exists.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }

      SharedPreferences.Editor editor = null;
      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      if (settings != null) {
        editor = settings.edit();
        if (editor != null) {
          editor.putInt(KEY_LIST_INDEX, listIndex);
          if (playlist != null) {
            editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
            editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when a service and a local playlist both exist and the playlist isSameAs the
   * service's playlist. Broadcast handling and the play, prev and next buttons use it to decide
   * whether playback belongs to this screen.
   */
  private boolean isPlaylistActive() {
    return ((audioService != null)
        && (playlist != null)
        && playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Before Android M, writing system settings needs no runtime grant, so the check passes.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Without a TelephonyManager, the device is assumed to have telephony. PHONE_TYPE_NONE counts as
   * no telephony, which hides the ringtone menu entry and blocks setting a ringtone.
   */
  private boolean hasTelephony() {
    boolean hasTelephony = false;
    TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (manager != null) {
      int type = manager.getPhoneType();
      hasTelephony = type != TelephonyManager.PHONE_TYPE_NONE;
    }
    else {
      hasTelephony = true;
    }
    return hasTelephony;
  }

  /**
   * If the refresh item exists, the spinner layout replaces its icon and refreshInProgress stays
   * false. If not, refreshInProgress becomes true so onCreateOptionsMenu starts the spinner once
   * the item exists.
   */
  private void startRefreshAction() {

    boolean flag = false;
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }
    else {
      flag = true;
    }
    refreshInProgress = flag;
  }

  private void stopRefreshAction() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
    }
    refreshInProgress = false;
  }

  /**
   * Re-finds the seek bar on each call, because onStop clears it. When this playlist is active and
   * a track is loaded, it fills duration, position, total time and title from the service; a
   * position or duration of -1 shows "0:00". It also installs a seek listener. When the playlist
   * is not active, every control is reset to the idle state.
   */
  private void refreshPlaybackUi() {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlaylistActive()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The service title replaces the text only when no title view is cached, no text was
          // set, or the text is still the no_track placeholder, so a newer title from a broadcast
          // is kept.
          if (titleView == null || statusText == null ||
              statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getTitle());
          }
          int current = audioService.getPosition();
          if (current != -1) {
            seekBar.setProgress(current);
            setCurrentTime(TimeFormat.format(current));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          int total = audioService.getDuration();
          if (total != -1) {
            setTotalTime(TimeFormat.format(total));
          }
          else {
            setTotalTime("0:00");
          }

          if (audioService.isPlaying()) {
            // While playing, positionUpdater ticks every 1000 ms and reschedules itself until
            // playback stops.
            seekBar.postDelayed(positionUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags count. A seek reaches the service only when this playlist is the
            // active one, but the time label follows the thumb either way.
            if (fromUser && audioService != null) {
              if (isPlaylistActive()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormat.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        updatePlayButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        // The list is redrawn so that rows stop showing a playing or paused state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * The current playlist goes into the manager's static holder before the SAVE intent, because the
   * manager reads it from there and writes it to the JSON file.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.obbetro.Nissa.Sabyan.OffLine.Audio286067.PlaylistManager.action.SAVE", null, this, Audio286067_PlaylistManager.class);
    intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.FILENAME", "Audio286067_playlist.json");
    Audio286067_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Stopping requires the time view, because the view is also made visible again so a blink cannot
   * leave it hidden.
   */
  private void stopBlinking() {
    if (blinker != null) {
      if (currentTimeView != null) {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  // Hands the loaded playlist to the service, keeping the service's current track when both lists match.
  private void syncServicePlaylist(Playlist loaded) {
    // Playlist.prepareSync runs before the comparisons below. Callers have already made the
    // activity's playlist field the loaded list, so the isIdenticalTo branch is skipped when the
    // service holds that same list, and only the player state is copied.
    if (audioService != null && loaded != null) {
      Playlist svcPlaylist = audioService.getPlaylist();
      if (svcPlaylist != null) {
        Playlist.prepareSync();
        if (!svcPlaylist.isIdenticalTo(playlist)) {
          // If the service plays a different playlist, the loaded list is not handed to it and the
          // service keeps its own.
          if (!svcPlaylist.isSameAs(loaded)) {
            return;
          }
          // The service's current index is reused only while it still points at the service's
          // current item. Otherwise the item is searched in the loaded list, first by item and
          // then by URL. Example: the service plays an item that sits at position 5 of the loaded
          // list, so the loaded list's current index becomes 5; -1 when nothing matches leaves the
          // index unchanged.
          int index = svcPlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.isSameItem(svcPlaylist.itemAt(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = loaded.indexOf(currentItem);
              if (index == -1) {
                index = loaded.indexOfUrl(currentItem.url);
              }
            }
            else {
              index = -1;
            }
          }
          if (loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
          }
        }
        loaded.playerState = audioService.getState();
      }
      audioService.setPlaylist(loaded);
      audioService.startIndex = 0;
    }
  }

  /**
   * Toggles the elapsed-time label between visible and invisible on each tick. It is started when
   * playback pauses and stopped through stopBlinking.
   */
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
        blinkState = !blinkState;
      }
    }

  });

  /**
   * One tick copies the service position into the seek bar and the time label, and reposts itself
   * after 1000 ms only while the service is still playing.
   */
  private Runnable positionUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int current = audioService.getPosition();
          if (current != -1) {
            seekBar.setProgress(current);
            setCurrentTime(TimeFormat.format(current));
          }
          else {
            seekBar.setProgress(current);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventPrefix();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position) {
    // Each entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
    // track info) and its item id carries the list position; onContextItemSelected decodes both.
    // The ringtone entry also requires telephony.
    if (playlist != null && playlist.isValidIndex(position)) {
      final AudioItem item = playlist.itemAt(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio286067_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared parentChecker with the "material" argument.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
      // the grant now holds and an action is pending, the storage-permission step runs next;
      // otherwise the pending pair is dropped.
      case 50:
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            setAudioWithPermission(pendingRequestCode, pendingTrackIndex);
          }
        }
        else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      final int id = view.getId();
      // Play hands the playlist to the service and asks it to play the current index, or 0 without
      // a playlist, with player type 0.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra(INTENT_EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra(INTENT_EXTRA_PLAYER_TYPE, 0);
          startService(intent);

          getEventPrefix();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev) {
        // Prev and next go to the service when it is playing this playlist. Otherwise they only
        // move the local current index and redraw the list, without starting playback.
        if (isPlaylistActive()) {
          startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (isPlaylistActive()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null) {
          playlist.advance(Playlist.ChangeSource.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and the repeat button cycles
        // OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each change with a toast.
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the list position set in onCreateContextMenu, and the group id selects
    // the action.
    final int position = item.getItemId();
    if (position != RecyclerView.NO_POSITION) {
      final int groupId = item.getGroupId();
      Intent intent = null;
      switch (groupId) {
        case 1:
          // The write-settings grant is checked first. The storage-permission step inside
          // setAudioWithPermission then runs either at once or after the settings screen returns.
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              setAudioWithPermission(1, position);
            }
            else {
              requestWriteSettingsPermission(1, position);
            }
            return true;
          }
          break;
        case 2:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              setAudioWithPermission(2, position);
            }
            else {
              requestWriteSettingsPermission(2, position);
            }
            return true;
          }
          break;
        case 3:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              setAudioWithPermission(3, position);
            }
            else {
              requestWriteSettingsPermission(3, position);
            }
            return true;
          }
          break;
        case 4:
          // Share uses the selected row's text; a playlist or item that cannot be read shows an
          // error toast, and no chooser opens.
          if (shareMenuEnabled) {
            if (playlist != null) {
              AudioItem selectedItem = playlist.itemAt(position);
              if (selectedItem != null) {
                String nowPlaying = getNowPlayingText(selectedItem);
                if (nowPlaying.length() == 0) {
                  nowPlaying = getString(R.string.listening_to,
                      SourceNameResolver.resolve(this, sourceId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          return true;
        case 6:
          // Track info stores the item and opens the progress dialog; onPrepareDialog then starts
          // the matching lookup task.
          if (playlist != null) {
            final AudioItem selectedItem = playlist.itemAt(position);
            if (selectedItem != null) {
              selectedItem.source.isLive();
              gettingTrackInfo = selectedItem;
              showDialog(DLG_GETTING_TRACK_INFO);
            }
          }
          return true;

        case 11:
          // Download and play when done: a play intent for this position, carrying the playlist
          // id, the manager's action prefix, an optional title and a PendingIntent that reloads
          // the playlist, is wrapped in a PendingIntent and given to the cache service's download.
          // Fresh IdGenerator request codes keep each PendingIntent distinct.
          final AudioItem saveItem;
          if (playlist != null) {
            saveItem = playlist.itemAt(position);
            if (saveItem != null && saveItem.isDownloadable()) {
              if (!saveItem.source.isLive()) {
                int key = IdGenerator.next();
                Playlist playlist = this.playlist;
                String title = saveItem.title;
                Intent playIntent = new Intent("com.obbetro.Nissa.Sabyan.OffLine.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra(INTENT_EXTRA_TRACK_INDEX, position);
                playIntent.putExtra(INTENT_EXTRA_PLAYER_TYPE, 0);
                if (playlist != null) {
                  playIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.PLAYLIST_MANAGER_PREFIX", Audio286067_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.TITLE", title);
                }
                Intent loadIntent = Audio286067_PlaylistManager.buildLoadIntent(Audio286067.this, "Audio286067_playlist.json");
                playIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(Audio286067.this, IdGenerator.next(), loadIntent, 0));
                PendingIntent fallbackIntent = PendingIntent.getService(this, key, playIntent, 0);
                if (fallbackIntent != null) {
                  // With the cache service bound, it is called directly; otherwise a DOWNLOAD
                  // intent with the AUTOPLAY extras starts it.
                  if (cacheService != null) {
                    cacheService.download(saveItem.url, false, true, fallbackIntent);
                  }
                  else {
                    Intent downloadIntent = new Intent("com.obbetro.Nissa.Sabyan.OffLine.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(),
                        AudioCacheService.class);
                    downloadIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FROM_URI", saveItem.url);
                    downloadIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.AUTOPLAY_INTENT", fallbackIntent);
                    startService(downloadIntent);
                  }
                }
                else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  return true;
                }
                getEventPrefix();
                getActivityTitleForAnalytics();
              }
            }
          }
          return true;

        case 12:
          // Download only: the same bound or intent paths as above, with AUTOPLAY set to false.
          final AudioItem downloadItem;
          if (playlist != null) {
            downloadItem = playlist.itemAt(position);
            if (downloadItem != null && downloadItem.isDownloadable()) {
              if (!downloadItem.source.isLive()) {
                if (cacheService != null) {
                  cacheService.startDownload(downloadItem.url);
                }
                else {
                  Intent downloadIntent = new Intent("com.obbetro.Nissa.Sabyan.OffLine.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FROM_URI", downloadItem.url);
                  downloadIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                }
              }
            }
          }
          return true;

        // Cancel works only through a bound cache service; with no binding this case does nothing.
        case 13:
          AudioItem cacheItem;
          if (playlist != null && cacheService != null) {
            cacheItem = playlist.itemAt(position);
            if (cacheItem != null) {
              cacheService.cancelDownload(cacheItem.url);
            }
          }
          return true;

        // Delete the cached copy, directly or through a DELETE intent when the cache service is
        // not bound.
        case 19:
          if (playlist != null) {
            cacheItem = playlist.itemAt(position);
            if (cacheItem != null) {
              if (cacheService != null) {
                cacheService.deleteCache(cacheItem.url);
              }
              else {
                Intent deleteIntent = new Intent("com.obbetro.Nissa.Sabyan.OffLine.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FROM_URI", cacheItem.url);
                startService(deleteIntent);
              }
            }
          }
          return true;
        case 14:
        case 15:
          this.playTrack(position);
          getEventPrefix();
          getActivityTitleForAnalytics();
          return true;
        // Pause and stop act only on the row that is the current track of the playlist the service
        // is playing.
        case 16:
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          return true;
        case 17:
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          return true;
        // Rewind: the current track of the active playlist is seeked to 0, and any row's stored
        // cache progress is reset to 0 when the cache service is bound. The list is redrawn only
        // if something changed.
        case 18:
          if (audioService != null && playlist != null) {
            boolean isSame = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            boolean changed = false;
            if (isSame) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);

              if (cacheService != null) {
                cacheService.setProgress(playlist.urlAt(position), 0);
              }
              changed = true;
            }
            else if (cacheService != null) {
              cacheService.setProgress(playlist.urlAt(position), 0);
              changed = true;
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          return true;
        default:
          return super.onContextItemSelected(item);
      }
      // Reached when a matching action is turned off by its flag; the event still counts as
      // handled.
      return true;
    }
    return super.onContextItemSelected(item);
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio286067_activity_title);
    final ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null) {
      // The controls layout is inflated into the stub's place, and the stub is hidden if inflation
      // returns null.
      stub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated root keeps the id from its own layout instead of taking one
      // from the stub.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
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
    ImageButton prev = findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }
    ImageButton next = findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }

    ImageButton shuffle = findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setOnClickListener(this);
    }
    ImageButton repeat = findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setOnClickListener(this);
    }
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // -1 marks the source id as not yet resolved.
    if (sourceId == -1) {
      sourceId = SourceNameResolver.resolveId(this);
    }

    boolean restoringTrackInfo;
    // Restores the track-info state, the last failed stream URL, the status text and the refresh
    // flags written by onSaveInstanceState. A parcelled pending item also counts as restoring
    // track info.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastErrorUrl = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfo != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      // Reads the "fromNotification" flag without using the value.
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // When the manager is idle, an expandable playlist is loaded through the manager service and
    // arrives by broadcast, and a plain one is built from the resource arrays right here.
    if (!Audio286067_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio286067_track_types, R.array.Audio286067_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        boolean canUseCachedVersion = showingTrackInfo || restoringTrackInfo;
        // maxAge is 0 while track info is being restored, otherwise one day.
        long maxAge = canUseCachedVersion ? 0L : DateUtils.DAY_IN_MILLIS;
        loadPlaylist(maxAge);
      }
      else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio286067/playlist_772022_633959_286067";
        Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio286067_track_files,
            R.array.Audio286067_track_titles,
            R.array.Audio286067_track_descriptions,
            R.array.Audio286067_track_types);
        resourceBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.id = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistAdapter();
      }
    }
    else {
      // The manager is already loading or expanding. A fresh start works out the expandable and
      // refresh flags itself, since there is no saved state, and the spinner is shown if an
      // expansion is under way.
      if (savedInstanceState == null) {
        // The chained assignment sets refreshNeeded and hasResourceTracks to the same result.
        boolean hasResourceTracks = refreshNeeded = Playlist.isExpandable(this,
            R.array.Audio286067_track_types,
            R.array.Audio286067_track_files);
        playlistExpandable = hasResourceTracks;
      }
      if (Audio286067_PlaylistManager.isExpanding(this)) {
        startRefreshAction();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    Dialog.OnClickListener onClick;
    switch (id) {
      case DLG_TRACK_INFO:
        // The inflated view is kept in trackInfoView, so refreshTrackInfoViews and
        // onSaveInstanceState can reach its children. OK and cancel both mark the dialog as
        // closed.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        onClick = new Dialog.OnClickListener() {
          @Override
          public void onClick(DialogInterface dlg, int which) {
            showingTrackInfo = false;
          }

        };
        Dialog.OnCancelListener onCancel = new Dialog.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dlg) {
            showingTrackInfo = false;
          }

        };
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, onClick)
            .setOnCancelListener(onCancel)
            .create();
        return dialog;

      case DLG_GETTING_TRACK_INFO:
        dialog = new ProgressDialog(this);
        ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
        ((ProgressDialog) dialog).setIndeterminate(true);
        // Cancelling the progress dialog stops the running lookup and removes the dialog, so the
        // next showDialog builds a new one. If no task is running, the dialog is dismissed without
        // further action.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfo = null;
              removeDialog(DLG_GETTING_TRACK_INFO);
            }
          }

        });
        return dialog;
    }
    return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // Share is forced into the toolbar with its icon. The refresh entry stays only when
    // refreshNeeded is true, and a spinner requested earlier starts now that refreshItem exists.
    if (shareIconEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) {
        startRefreshAction();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // The lookup task is cancelled and the service reference dropped, so neither outlives the
    // activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfo = null;
    audioService = null;
    super.onDestroy();

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        // Repeat choices are handled only with a playlist; without one they fall through to the
        // superclass handler.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          return true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          return true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          return true;
        }
        break;
      case R.id.goto_current_track:
        // Jumps to the current track, or toasts no_current_track when there is none.
        if (playlist != null && playlist.getCurrentIndex() >= 0) {
          layoutManager.scrollToPosition(playlist.getCurrentIndex());
          return true;
        }
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        return true;
      case R.id.refresh:
        // The scroll position is saved before expanding, so refreshPlaylistAdapter can restore it
        // when PLAYLIST_EXPANDED arrives.
        savePlaybackState();
        expandPlaylist();
        getEventPrefix();
        getActivityTitleForAnalytics();
        return true;
      case R.id.share: {
        String nowPlaying = "";
        // Share prefers what the service is playing: its title unless empty or the no_track
        // placeholder, plus the URL for a stream. Without a loaded track, it falls back to the
        // playlist's current item.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getTitle();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isStream()) {
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }
            nowPlaying += currentItem.url;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlaying = getNowPlayingText(playlist.currentItem());
        }
        // Empty text falls back to listening_to filled with the SourceNameResolver.resolve result.
        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to, SourceNameResolver.resolve(this, sourceId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(intent);
        return true;
      }
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        return true;
    }
    if (super.onOptionsItemSelected(item)) {
      return true;
    }
    return false;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the list position and player state each time the activity leaves the foreground.
    savePlaybackState();
    stateSaved = false;
  }

  @Override
  protected void onPrepareDialog(int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      // Each reshow refills the track-info views from the stored fields.
      case DLG_TRACK_INFO:
        refreshTrackInfoViews();
        return;
      case DLG_GETTING_TRACK_INFO:
        final AudioItem item = gettingTrackInfo;
        if (item != null) {
          String url = item.url;
          // Live streams get a stream-metadata fetch by URL. Non-live assets are read from the
          // app's assets through a file descriptor, and any other track goes to a remote metadata
          // task. Each task is kept in trackInfoTask so cancel and onDestroy can stop it.
          boolean isLive = item.source.isLive();
          if (isLive) {
            // A null uri, or one equal to lastErrorUrl, skips the network fetch and shows empty
            // info.
            if (isDifferentFromLastBad(url)) {
              gettingTrackInfo = item;
              Handler.Callback callback = new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                  StreamMetadataResult result = (StreamMetadataResult) msg.obj;
                  if (result != null && !TextUtils.isEmpty(result.metadataHtml)) {
                    String html = result.metadataHtml;
                    ShoutcastInfo info = new ShoutcastInfo(html);
                    if (info != null) {
                      showTrackInfo(item, info);
                    }
                    else if (result.errorMessageId != R.string.no_error) {
                      showTrackInfo(item, ShoutcastInfo.empty());
                      Toast.makeText(Audio286067.this, getString(result.errorMessageId), Toast.LENGTH_LONG).show();
                    }
                    else {
                      removeDialog(DLG_GETTING_TRACK_INFO);
                      String key = "APP_" + 7;
                      if (info != ShoutcastInfo.empty()) {
                        lastErrorUrl = html;
                        String invalid = getString(R.string.metadata_invalid, key);
                        Toast.makeText(Audio286067.this, invalid, Toast.LENGTH_LONG).show();
                      }
                      else {
                        lastErrorUrl = "";
                        String noNet = getString(R.string.network_unavailable, key);
                        Toast.makeText(Audio286067.this, noNet, Toast.LENGTH_LONG).show();
                      }
                    }
                  }
                  else if (result != null) {
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    if (result.errorMessageId != R.string.no_error) {
                      showTrackInfo(item, ShoutcastInfo.empty());
                      Toast.makeText(Audio286067.this, getString(result.errorMessageId), Toast.LENGTH_LONG).show();
                    }
                    else {
                      Toast.makeText(Audio286067.this, R.string.not_a_shoutcast_stream, Toast.LENGTH_LONG).show();
                    }
                  }
                  return false;
                }

              };
              MetadataFetchTask task = new MetadataFetchTask(new Audio286067_StreamInfoListener(this, item));
              trackInfoTask = task;
              task.execute(new String[]{url});
            }
            else {
              showTrackInfo(item, ShoutcastInfo.empty());
            }
          }
          else {
            gettingTrackInfo = item;
            Handler.Callback callback = new Handler.Callback() {
              @Override
              public boolean handleMessage(Message msg) {
                TrackMetadata info = (TrackMetadata) msg.obj;
                if (info != null && info != TrackMetadata.empty()) {
                  showTrackInfo(item, ShoutcastInfo.empty());
                }
                else {
                  removeDialog(DLG_GETTING_TRACK_INFO);
                  showTrackInfo(item, ShoutcastInfo.empty());
                  if (info != TrackMetadata.empty()) {
                    String key = "APP_" + 7;
                    String invalid = getString(R.string.metadata_invalid, key);
                    Toast.makeText(Audio286067.this, invalid, Toast.LENGTH_LONG).show();
                  }
                  else {
                    String key = "APP_" + 7;
                    String noNet = getString(R.string.network_unavailable, key);
                    Toast.makeText(Audio286067.this, noNet, Toast.LENGTH_LONG).show();
                  }
                }
                return false;
              }

            };
            if (item.isAsset()) {
              AssetMetadataTask task = new AssetMetadataTask(new Audio286067_MetadataListener(this, item));
              trackInfoTask = task;
              try {
                // The playlist folder is prefixed to the asset path. Example: folder "tracks" and
                // URL "a.mp3" open "tracks/a.mp3"; a null or empty folder opens "a.mp3".
                String path = item.url;
                String folder = playlist.folder;
                if (folder != null && !"".equals(folder)) {
                  path = folder + "/" + path;
                }
                task.execute(new AssetFileDescriptor[]{
                    getAssets().openFd(path)
                });
              }
              catch (IOException e) {
                // If the asset cannot be opened, the pending lookup is cleared and an
                // Audio286067_BasicTrackInfo runnable is posted to show what is known about the
                // item.
                e.printStackTrace();
                trackInfoTask = null;
                gettingTrackInfo = null;
                if (mainHandler != null) {
                  Runnable failure = new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DLG_GETTING_TRACK_INFO);
                      showTrackInfo(item, ShoutcastInfo.empty());
                      Toast.makeText(Audio286067.this, R.string.not_a_valid_mp3_track, Toast.LENGTH_LONG).show();
                    }

                  };
                  mainHandler.post(new Audio286067_BasicTrackInfo(this, item));
                  return;
                }
              }
            }
            else {
              RemoteMetadataTask task = new RemoteMetadataTask(new Audio286067_MetadataListener(this, item));
              trackInfoTask = task;
              task.execute(new String[]{item.url});
            }
          }
        }
        else if (mainHandler != null) {
          // With no pending item, the dialog is removed and a warning toast shows.
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DLG_GETTING_TRACK_INFO);
              String invalid = getString(R.string.track_is_not_valid);
              SpannableStringBuilder ssb = new SpannableStringBuilder(invalid);
              ImageSpan iconSpan = new ImageSpan(Audio286067.this, R.drawable.ic_warning_yellow_24dp);
              // The icon span covers the last character of the message. Example: for a
              // 20-character string it spans 19 to 20, so the final character is drawn as the
              // warning icon.
              ssb.setSpan(iconSpan, ssb.length() - 1, ssb.length(), 0);
              Toast.makeText(Audio286067.this, ssb, Toast.LENGTH_LONG).show();
              iconSpan = null;
              ssb = null;
            }

          });
          return;
        }
        return;
    }
  }

  /**
   * The lookup is over: nothing is pending, so a rotation does not restart it and cancelling the
   * progress dialog finds nothing to cancel.
   */
  void clearPendingInfo() {
    trackInfoTask = null;
    gettingTrackInfo = null;
  }

  /**
   * Fills the track-info dialog's views from the trackInfo fields while it is showing.
   */
  void refreshTrackInfoViews() {
    // Each section (artist, album, year, stream stats, description) shows its heading, rule and
    // text only when its string is non-empty, and is hidden otherwise. An empty title falls back
    // to track_has_no_title.
    if (showingTrackInfo && trackInfoView != null) {
      TextView infoHeader = trackInfoView.findViewById(R.id.title_text);
      if (infoHeader != null) {
        infoHeader.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
      }
      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      View artistRule = trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistRule != null) {
          artistRule.setVisibility(View.VISIBLE);
        }
        if (artistText != null) {
          artistText.setText(trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (artistRule != null) {
          artistRule.setVisibility(View.GONE);
        }
        if (artistText != null) {
          artistText.setVisibility(View.GONE);
        }
      }
      View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      View albumRule = trackInfoView.findViewById(R.id.album_line);
      TextView albumText = trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumRule != null) {
          albumRule.setVisibility(View.VISIBLE);
        }
        if (albumText != null) {
          albumText.setText(trackInfoAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.GONE);
        }
        if (albumRule != null) {
          albumRule.setVisibility(View.GONE);
        }
        if (albumText != null) {
          albumText.setVisibility(View.GONE);
        }
      }
      View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      View yearRule = trackInfoView.findViewById(R.id.year_line);
      TextView yearText = trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearRule != null) {
          yearRule.setVisibility(View.VISIBLE);
        }
        if (yearText != null) {
          yearText.setText(trackInfoYear);
          yearText.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.GONE);
        }
        if (yearRule != null) {
          yearRule.setVisibility(View.GONE);
        }
        if (yearText != null) {
          yearText.setVisibility(View.GONE);
        }
      }
      View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastRule != null) {
          shoutcastRule.setVisibility(View.VISIBLE);
        }
        if (shoutcastText != null) {
          shoutcastText.setText(trackInfoShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.GONE);
        }
        if (shoutcastRule != null) {
          shoutcastRule.setVisibility(View.GONE);
        }
        if (shoutcastText != null) {
          shoutcastText.setVisibility(View.GONE);
        }
      }
      View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      View descriptionRule = trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionRule != null) {
          descriptionRule.setVisibility(View.VISIBLE);
        }
        if (descriptionText != null) {
          descriptionText.setText(trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);
        }
        else {
          // Reapplying the saved scroll offset happens only after a non-empty description has been
          // placed in its view; both returns here skip it.
          return;
        }
      }
      else {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.GONE);
        }
        if (descriptionRule != null) {
          descriptionRule.setVisibility(View.GONE);
        }
        if (descriptionText != null) {
          descriptionText.setVisibility(View.GONE);
        }
        return;
      }
      final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        // Posting runs the scroll after the view is laid out, when the content height is known.
        scrollView.post(new Runnable() {
          @Override
          public void run() {
            scrollView.scrollTo(0, trackInfoScrollY);
          }

        });
      }
    }
  }

  /**
   * A track-info dialog that is being shown starts scrolled to the top.
   */
  void updateTrackInfoLayout() {
    if (showingTrackInfo) {
      trackInfoScrollY = 0;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The checked submenu entries mirror the stored shuffle and repeat modes each time the menu
    // opens.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on;
        MenuItem submenuItem = subMenu.findItem(shuffleItemId);
        if (submenuItem != null) {
          submenuItem.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int repeatItemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            repeatItemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            repeatItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatItemId = R.id.repeat_mode_all;
            break;
        }
        MenuItem submenuItem = subMenu.findItem(repeatItemId);
        if (submenuItem != null) {
          submenuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1, 2 and 3 map to ringtone, notification and alarm. pendingTrackIndex holds the list
    // position saved before the request.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0) {
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          }
        }
        break;
      case 2:
        if (grantResults.length > 0) {
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          }
        }
        break;
      case 3:
        if (grantResults.length > 0) {
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          }
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // The pending pair is cleared for every result, granted or denied, so a stale action cannot
    // run later.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // On returning to an expandable playlist, the manager's last status decides what happens:
    // EXPANDED expands again, and SAVED reloads the saved JSON.
    if (playlistExpandable) {
      AdHelper.resume();
      PlaylistStatus status = Audio286067_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        // Allow reload after 1 day.
        long maxAge = 1000L * 60L * 60L * 24L;
        loadPlaylist(maxAge);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    stateSaved = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Keys written here are the ones onCreate reads back. The dialog's scroll offset is captured
    // live only while the dialog is showing.
    super.onSaveInstanceState(outState);
    if (gettingTrackInfo != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
    }
    outState.putString("LastBad7Html", lastErrorUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The playback mode is re-read on every start.
    playerType = PodcastPreferences.getPlaybackMode(this);
    // The player service is bound with the START action only when it is neither bound nor already
    // being bound. The cache service is bound on every start, because onStop always unbinds it.
    if (!serviceBound && !serviceStarted) {
      serviceStarted = true;
      Intent svcIntent = new Intent("com.obbetro.Nissa.Sabyan.OffLine.audio.action.START", null, this, AudioService.class);
      svcIntent.putExtra(INTENT_EXTRA_PLAYER_TYPE, 0);
      bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    // Each receiver is registered once through the local broadcast manager and released in onStop,
    // where the field is reset to null so the next start registers it again.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.obbetro.Nissa.Sabyan.OffLine.broadcast.STATE_CHANGED");
      filter.addAction("com.obbetro.Nissa.Sabyan.OffLine.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.obbetro.Nissa.Sabyan.OffLine.broadcast.POSITION_CHANGED");
      filter.addAction("com.obbetro.Nissa.Sabyan.OffLine.broadcast.TRACK_CHANGED");
      filter.addAction("com.obbetro.Nissa.Sabyan.OffLine.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.obbetro.Nissa.Sabyan.OffLine.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.obbetro.Nissa.Sabyan.OffLine.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.obbetro.Nissa.Sabyan.OffLine.Audio286067.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.obbetro.Nissa.Sabyan.OffLine.Audio286067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.obbetro.Nissa.Sabyan.OffLine.Audio286067.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.obbetro.Nissa.Sabyan.OffLine.Audio286067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.obbetro.Nissa.Sabyan.OffLine.Audio286067.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // Until the service connects, this shows the idle state: disabled seek bar, "0:00" and the
    // no_track title.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is written back only when the manager is neither saving nor expanding
    // already.
    if (playlistExpandable && !Audio286067_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // The player service is unbound only if onStart or playTrack started binding it; both flags
    // are reset so the next onStart binds again.
    unbindService(cacheConnection);
    if (serviceStarted) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarted = false;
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
    // Cached views are dropped so the next refresh looks them up again.
    titleView = null;
    seekBar = null;
    stopRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    // A swatch of -1 leaves the controls' background alone. The text color becomes the accent, and
    // -1 there makes applyThemeColors derive the accent from the theme.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout musicControls = findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // Every service broadcast is ignored unless the service is playing this activity's playlist.
      if (!isPlaylistActive()) {
        return;
      }
      if ("com.obbetro.Nissa.Sabyan.OffLine.broadcast.STATE_CHANGED".equals(action)) {
        String playerState = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.STATE");
        intent.getIntExtra(INTENT_EXTRA_PLAYER_TYPE, 0);
        // The state travels as the enum name; Enum.valueOf throws on a null or unknown name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
        switch (state) {
          // Preparing shows the pause button and resets the position. Playing refreshes all
          // playback views. Paused shows the play button and starts blinking. Stopped resets
          // position and buttons and blanks the title unless it is already the placeholder.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getTitle());
            }
            updatePlayButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            if (currentTimeView == null) {
              currentTimeView = findViewById(R.id.time_current);
            }
            if (currentTimeView != null) {
              currentTimeView.setText("0:00");
            }
            updatePlayButtons(false);
            stopBlinking();

            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
        }
        // After any state change the list redraws so row icons match the playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.obbetro.Nissa.Sabyan.OffLine.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormat.format(position));
        }
      }
      else if ("com.obbetro.Nissa.Sabyan.OffLine.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no_track placeholder. While stopped, any other text blanks the
        // title, except when the title is already the placeholder.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        }
        setTrackTitle(nowPlaying);
      }
      else if ("com.obbetro.Nissa.Sabyan.OffLine.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.obbetro.Nissa.Sabyan.OffLine.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.obbetro.Nissa.Sabyan.OffLine.Audio286067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Whether the service held no playlist or an equivalent one is worked out before the
        // playlist field is replaced, since the comparison needs the old list.
        boolean isActivePlaylist = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio286067_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          loadedPlaylist = null;
          // The stored modes override whatever the saved file held, then the list is synced with
          // the service, redrawn and cache-synced.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (cacheBound) {
            startCacheSync();
          }
          // The loaded playlist is saved back right away.
          savePlaylist();
          if (isActivePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshPlaybackUi();
          if (audioService != null) {
            if (isPlaylistActive()) {
              if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                  blinker.start();
                }
              }
            }
          }
        }
      }
      else if ("com.obbetro.Nissa.Sabyan.OffLine.Audio286067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
        expandPlaylist();
      }
      else if ("com.obbetro.Nissa.Sabyan.OffLine.Audio286067.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as a load, except that no save follows, and the refresh spinner stops even
        // when no playlist came back.
        boolean isActivePlaylist = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio286067_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          loadedPlaylist = null;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (cacheBound) {
            startCacheSync();
          }
          if (isActivePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshAction();
      }
      else if ("com.obbetro.Nissa.Sabyan.OffLine.Audio286067.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.obbetro.Nissa.Sabyan.OffLine.Audio286067.PlaylistManager.broadcast.ERROR".equals(action)) {
        // This local statusText shadows the field of the same name; it holds a PlaylistStatus
        // name. Only ERROR_EXPANDING changes anything, by stopping the spinner.
        String statusText = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAction();
              break;
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
              break;
          }
        }
      }
    }
  }

  /**
   * Background pass that reconciles each playlist item's cache entry with the files on disk and
   * with playback, returning whether any entry changed so onPostExecute can redraw the list. It
   * reads the activity's playlist and services through the audio back-reference, which must be set
   * before execute.
   */
  final class CacheSyncTask extends AsyncTask {

    Audio286067 audio;

    @Override
    protected final Object doInBackground(Object[] args) {
      boolean needListUpdate = false;
      Playlist playlist = audio.playlist;
      if (playlist != null && audio.cacheService != null) {
        // downloadNow means a Wi-Fi connection, and downloadLater means any connection.
        boolean downloadNow = ConnectivityUtil.isWifiConnected();
        boolean downloadLater = ConnectivityUtil.isOnline();
        if (audio.audioService != null) {
          boolean isCurrent = audio.playlist.isSameAs(audio.audioService.getPlaylist());
          // When the service plays another playlist, isCurrent is false, so no entry is treated as
          // the current track below.
          AudioItem audioItem1 = isCurrent ? audio.audioService.getCurrentItem() : AudioItem.empty();
          for (int i = 0, size = audio.playlist.size(); i < size && !isCancelled(); i++) {
            AudioItem audioItem2 = audio.playlist.itemAt(i);
            if (audioItem2 != null) {
              File cacheFile;
              String uri = audioItem2.url;
              boolean isCurrentTrack = audioItem2.matches(audioItem1);
              if (audio.cacheService.isAvailable(uri)) {
                CacheItem cacheItem = audio.cacheService.getItem(uri);
                // A saved entry keeps its saved flag only when on Wi-Fi with a non-empty filename
                // whose file exists; otherwise it is marked unsaved. A DOWNLOADED entry under the
                // same test becomes saved, or is reset to NONE.
                if (cacheItem.saved) {
                  cacheFile = null;
                  if (downloadNow
                      && cacheItem.filename != null
                      && cacheItem.filename.length() > 0
                      && new File(audio.cacheService.getFilePath(uri)).exists()) {
                    cacheFile = new File(audio.cacheService.getFilePath(uri));
                  }
                  if (cacheFile == null) {
                    audio.cacheService.setSaved(uri, false);
                    needListUpdate = true;
                  }
                }
                else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                  cacheFile = null;
                  if (downloadNow
                      && cacheItem.filename != null
                      && cacheItem.filename.length() > 0
                      && new File(audio.cacheService.getFilePath(uri)).exists()) {
                    cacheFile = new File(audio.cacheService.getFilePath(uri));
                  }
                  if (cacheFile != null) {
                    audio.cacheService.setSaved(uri, true);

                  }
                  else {
                    audio.cacheService.setStatus(uri, CacheItem.State.NONE);
                  }
                  needListUpdate = true;
                }
                cacheFile = null;

                CacheItem.State status = cacheItem.state;
                // Queued downloads start only when online and for downloadable, non-live items.
                // Entries still marked playing or streaming that are not the current track become
                // STOPPED.
                if (downloadLater && status == CacheItem.State.QUEUED) {
                  if (audioItem2.isDownloadable() && !audioItem2.source.isLive()) {
                    audio.cacheService.startDownload(audioItem2.url);
                  }
                }
                else if (status == CacheItem.State.PLAYING || status == CacheItem.State.STREAMING) {
                  if (!isCurrent || !isCurrentTrack) {
                    audio.cacheService.setStatus(uri, CacheItem.State.STOPPED);
                    needListUpdate = true;
                  }
                }
                cacheItem = null;
                status = null;
              }
              // The current track's entry follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused.
              if (isCurrent && isCurrentTrack) {
                if (audio.audioService.isPlaying()) {
                  cacheFile = null;
                  if (audio.audioService.isStreaming()) {
                    audio.cacheService.setStatus(uri, CacheItem.State.STREAMING);
                  }
                  else {
                    audio.cacheService.setStatus(uri, CacheItem.State.PLAYING);
                  }
                  needListUpdate = true;
                }
                else if (audio.audioService.isPaused()) {
                  audio.cacheService.setStatus(uri, CacheItem.State.PAUSED);
                  needListUpdate = true;
                }
              }
              cacheFile = null;
            }
          }
          audioItem1 = null;
        }
        else {
          // Without a service, only the saved and downloaded checks run; no playback states
          // change.
          for (int i = 0, size = audio.playlist.size(); i < size && !isCancelled(); i++) {
            AudioItem audioItem2 = audio.playlist.itemAt(i);
            if (audioItem2 != null) {
              File cacheFile;
              String uri = audioItem2.url;
              if (audio.cacheService.isAvailable(uri)) {
                CacheItem cacheItem = audio.cacheService.getItem(uri);
                if (cacheItem.saved) {
                  cacheFile = null;
                  if (downloadNow
                      && cacheItem.filename != null
                      && cacheItem.filename.length() > 0
                      && new File(audio.cacheService.getFilePath(uri)).exists()) {
                    cacheFile = new File(audio.cacheService.getFilePath(uri));
                  }
                  if (cacheFile != null) {

                  }
                  else {
                    audio.cacheService.setSaved(uri, false);
                    needListUpdate = true;
                  }
                }
                else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                  cacheFile = null;
                  if (downloadNow
                      && cacheItem.filename != null
                      && cacheItem.filename.length() > 0
                      && new File(audio.cacheService.getFilePath(uri)).exists()) {
                    cacheFile = new File(audio.cacheService.getFilePath(uri));
                  }
                  if (cacheFile != null) {
                    audio.cacheService.setSaved(uri, true);
                  }
                  else {
                    audio.cacheService.setStatus(uri, CacheItem.State.NONE);
                  }
                  needListUpdate = true;
                }
                cacheItem = null;
              }
              uri = null;
            }
          }
        }
      }
      else if (audio.playlist != null) {
        AudioCacheService cs = audio.cacheService;
      }
      return new Boolean(needListUpdate);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object arg) {
      Boolean trackStatusUpdatePending = (Boolean) arg;
      // The list redraws only when the pass was not cancelled, something changed and the list
      // still exists.
      if (!isCancelled() && trackStatusUpdatePending && audio.recyclerView != null) {
        RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.obbetro.Nissa.Sabyan.OffLine.SetRingtoneService.RINGTONE_SET".equals(action)) {

      }
      else if ("com.obbetro.Nissa.Sabyan.OffLine.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }
}
