/*
 * Runs an audio player screen that shows one playlist in a RecyclerView and controls playback
 * through a bound AudioService. The playlist is either built right away from the Audio286066
 * resource arrays or loaded and expanded by Audio286066_PlaylistManager. The manager answers with
 * local broadcasts; the handler replaces the playlist field, syncs it with the service's copy and
 * refreshes the adapter. onStart binds AudioService and AudioCacheService and registers three
 * receivers, and onStop undoes these, so callbacks arrive only between the two. Shuffle and repeat
 * choices are kept in SharedPreferences and read back before each toggle.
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

public class Audio286066 extends AndromoActivity 
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener 
{
	/**
	 * Ids for the managed showDialog and onCreateDialog mechanism. 2 is the box that shows track
	 * details and 3 is the indeterminate progress dialog shown while the details are fetched.
	 */
	static final int DIALOG_TRACK_INFO_ID = 2;
	static final int DIALOG_METADATA_ID = 3;
	/**
	 * Request code used only with startActivityForResult for the system write-settings screen, and
	 * matched in onActivityResult. It is kept apart from the permission request codes 1 to 3,
	 * which stand for the sound types.
	 */
	private static final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;

	private static boolean enabled;
	static {
		enabled = true;
	}
	
	/**
	 * One checker shared by every instance, and used by isParentReachable with the "material"
	 * argument.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	private SeekBar seekBar;
	
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * The list this screen shows. It is replaced wholesale by manager broadcasts, or adopted from
	 * the service when that holds the same list.
	 */
	private Playlist playlist;
	private AudioCacheControl cacheController;
    /**
     * These two keep a set-as-sound request (type code 1 ringtone, 2 notification, 3 alarm, plus
     * the track index) across the permission dialogs and the settings screen. A -1 in either field
     * means nothing is pending. The dialog handlers, onActivityResult and
     * onRequestPermissionsResult reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
	
	int sourceId = -1;

	/**
	 * An ARGB value, white with alpha 0xDF. It applies until applyToolbarColors replaces the
	 * accent and inactive tints.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int controlTintColor = 0xDFFFFFFF;
	
	/**
	 * Each receiver is non-null only while it is registered. onStart creates and registers it when
	 * it is null, and onStop unregisters and clears it, so one receiver never gets registered
	 * twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * serviceBound turns true in onServiceConnected. bindRequested is set before each bindService
	 * call so onStart does not bind again while a connection is pending. onStop unbinds only when
	 * bindRequested is set, then clears both flags. audioService comes from the binder's
	 * serviceRef and can be null.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	
	/**
	 * autoPlayTrack comes from the launch intent's "AutoPlayTrack" extra, and -1 means none. It is
	 * acted on once both a playlist and a service exist, in refreshPlaylistAdapter or in
	 * onServiceConnected, and each of these consumes it.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	private PlaybackMode playerType = PlaybackMode.STREAM;
	
	/**
	 * These flags decide which context-menu entries are added and whether the options menu keeps
	 * its share item. Each action in onContextItemSelected checks its flag again.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
			
	/**
	 * The phase of the paused-time blink. Each blinker run shows or hides the current-time label
	 * and then flips this flag.
	 */
	private boolean blinkOn = false;

    /**
     * A live stream whose URL equals this value skips the metadata fetch (see isNewMetadata). The
     * value is saved with the instance state. volatile makes a write from any thread visible to
     * the others.
     */
    volatile String lastErrorUrl;
    
    /**
     * Created during construction on the main thread, so it is bound to the main looper. Runnables
     * posted from task callbacks therefore run where dialogs and views may be touched.
     */
    final Handler handler = new Handler();

    private int rotation = -1;
    
    /**
     * needRefresh keeps the refresh item in the options menu. refreshInProgress records that the
     * spinner must start once that menu exists. Both survive rotation through the saved state.
     */
    private boolean needRefresh;
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;
    
    // The task being used to get track info
	TrackInfoTask metadataTask;

	/**
	 * True when the resource arrays need expansion. In that case the list comes from the manager
	 * (load or expand) rather than being built in onCreate, and onStop saves it back to the JSON
	 * file.
	 */
	private boolean playlistExpandable;
	
	/**
	 * The toolbar swatch color last received, used as the background of the music-controls bar.
	 */
	private int toolbarColor;
	
	// This is set temporarily to the track item for which info is being retrieved, until the task is complete
	AudioItem pendingTrackItem;

	/**
	 * The track-info dialog's content lives in these fields. onSaveInstanceState can store it, and
	 * refreshTrackInfoViews can repaint a rebuilt dialog after rotation. trackInfoScrollY restores
	 * the description's scroll offset.
	 */
	boolean showingTrackInfo;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;

	/**
	 * The text most recently put in the title view through setTrackTitle. Other code compares it
	 * with the no_track string to tell a placeholder from a real title or a temporary status.
	 */
	private String statusText;
	
	/**
	 * Set by cacheServiceConnection. CacheSyncTask and the download, cancel and delete menu
	 * actions use it; when it is null they fall back to intents or do nothing.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	
	/**
	 * At most one sync is kept here. startCacheSync cancels the previous one before starting
	 * another, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;	
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private boolean activityPaused;
	
	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A stream
	 * item then gets " " plus its URL. An empty title falls back to the URL. A null item formats
	 * an empty string into listening_to.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				// Example without an artist: title "Song", album "B", year "2001" gives "Song (B,
				// 2001)". With only a year it gives "Song (2001)". With none of the three the
				// title stays bare.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isStream()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
				nowPlaying = title;
			}
			else {
				// An untitled item falls back to its URL. With neither a title nor a URL, the text
				// stays empty and only the listening_to wording remains.
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.url;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}
	
    /**
     * Sets a track as a sound once WRITE_EXTERNAL_STORAGE is held. Without it, either a rationale
     * dialog asks first or the system request starts directly. requestCode doubles as the
     * permission request code, so onRequestPermissionsResult can turn 1, 2 or 3 back into a sound
     * type and take the track from pendingTrackIndex. When the permission is already granted,
     * setAsSound runs at once and the pending pair is cleared.
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		int hasFilesPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasFilesPermission != PackageManager.PERMISSION_GRANTED) {
			// The platform returns true here after an earlier denial where the user did not opt
			// out of further prompts. OK on the dialog then makes the same request with the stored
			// code, and Cancel or back clears the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
				        public void onClick(DialogInterface dialog, int which) {
							switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Audio286066.this,
						                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode
									);
									break;
									
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
				        }
				    },
				    new DialogInterface.OnCancelListener() {
						@Override
				        public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
				        }
				    }
				);
			}
			else {
				ActivityCompat.requestPermissions(this,
	                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode
				);
			}
		}
		else {
			// Type codes outside 1 to 3 set nothing here, but the pending pair is still cleared
			// below.
			switch (requestCode) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
	
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
	
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Used when canWriteSettings is false. OK opens the system screen for this package and waits
	 * for REQUEST_CODE_CAN_WRITE_SETTINGS. onActivityResult then checks the setting again and, if
	 * it is now granted, resumes through setAsSoundWithPermission with the stored pair. That path
	 * may still need to ask for storage permission.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI scopes the settings screen to this app's own switch.
							// It has to match the installed package name.
							intent.setData(Uri.parse("package:com.obbetro.Nissa.Sabyan.OffLine"));
							startActivityForResult(intent, REQUEST_CODE_CAN_WRITE_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * One listener serves both OK and Cancel and tells them apart by the which argument. The
	 * cancel listener covers back press and outside touches, so callers can reset their pending
	 * state on those paths too.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
    
	/**
	 * The playlist template, carrying the saved shuffle and repeat modes, goes through the
	 * manager's static setCurrentPlaylist slot. The intent carries the resource ids of the four
	 * track arrays plus SAVE_AFTER_EXPANDING, so the manager also writes the JSON file. The result
	 * returns as PLAYLIST_EXPANDED to PlaylistManagerReceiver, which stops the spinner started
	 * here.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.obbetro.Nissa.Sabyan.OffLine.Audio286066.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Audio286066_PlaylistManager.class
		);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio286066/playlist_772022_633959_286066";
		builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		// The id matches the one onCreate assigns when it builds the list from resources.
		builder.id = getClass().getName();
		Audio286066_PlaylistManager.setCurrentPlaylist(builder.build());

		serviceIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.FILES_RES_ID", 
			R.array.Audio286066_track_files
		);
		serviceIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.TITLES_RES_ID", 
			R.array.Audio286066_track_titles
		);
		serviceIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
			R.array.Audio286066_track_descriptions
		);
		serviceIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
			R.array.Audio286066_track_types
		);
		serviceIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.FILENAME", "Audio286066_playlist.json");
		serviceIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshAnimation();
	}
	
	/**
	 * The playlist travels through the manager's static slot rather than in the intent, and the
	 * slot is set before startService, as in expandPlaylist. PLAYLIST_SAVED comes back, and the
	 * receiver takes no action on it.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.obbetro.Nissa.Sabyan.OffLine.Audio286066.PlaylistManager.action.SAVE", null, this,
				Audio286066_PlaylistManager.class);
		intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.FILENAME", "Audio286066_playlist.json");
		Audio286066_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * maxAge is in milliseconds: onCreate passes one day or 0, and onRestart passes one day. The
	 * outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
	 * expand from the resource arrays instead.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent serviceIntent = new Intent("com.obbetro.Nissa.Sabyan.OffLine.Audio286066.PlaylistManager.action.LOAD", null,
				this, Audio286066_PlaylistManager.class);
		serviceIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.FILENAME", "Audio286066_playlist.json");
		serviceIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}
	
	/**
	 * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
	 * per-activity getPreferences file, which holds the list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.obbetro.Nissa.Sabyan.OffLine.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as the default. getString is given a non-null default
	 * and valueOf returns a constant or throws. So the fallbacks below (the playlist, then the
	 * service, then SEQUENTIAL) are reached only when getPrefs returns null. A stored name that is
	 * not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString(
				"PLAYLIST_MODE", 
				Playlist.ShuffleMode.SEQUENTIAL.name()
			);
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
	 * Same scheme as getSavedShuffleMode, applied to REPEAT_MODE with OFF as the default and the
	 * same fallback order.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString(
				"REPEAT_MODE", 
				Playlist.RepeatMode.OFF.name()
			);
			mode = Playlist.RepeatMode.valueOf(modeName);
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
	 * Stores the first fully visible row in this activity's own preferences, using 0 when no row
	 * is fully visible. refreshPlaylistAdapter scrolls back to that row. The player state name and
	 * current index are stored with it. commit writes synchronously, so the values are on disk
	 * before onPause or the refresh action goes on.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
	
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stopping also forces the label visible, because the blinker may have left it INVISIBLE
	 * partway through a cycle.
	 */
	private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
	    	blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Brings the service's playlist in line with a freshly loaded copy of this playlist
	private void syncWithServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareSync();
				// If the service's list is identical to this one, no index work is needed. If the
				// service holds a different list, the early return leaves the service untouched.
				// Otherwise the loaded copy takes the service's current index. If that index is -1
				// or no longer points at the playing item, the index is looked up by item and then
				// by URL. Example: the service plays URL u, and u sits at row 4 of the loaded
				// copy, so its index becomes 4.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUrl(currentItem.url);
							}
						}
						else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The loaded copy takes over the service's playback state, so the UI reads it as
				// playing or paused.
				loadedPlaylist.playerState = audioService.getState();
			}
			// This also runs when the service had no list, so the loaded copy becomes the
			// service's list. startIndex is reset to 0, as at the other setPlaylist calls in this
			// class.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Creates the adapter on first use and afterwards swaps in the current playlist, then scrolls
	 * to the row saved by savePlaylistPosition. This is also where autoplay from the launch intent
	 * is resolved, once a playlist and a service both exist.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

        if (recyclerView.getAdapter() == null) {
	        recyclerView.setAdapter(new PlaylistAdapter(
				this, this, this, playlist, R.layout.audio_list_row_audio286066
			));
        }
        else {
			PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
        }

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}

		// Autoplay only starts if the service is loading, or paused on a different list, so it
		// never interrupts playback of another list. autoPlayPending is only cleared once both a
		// playlist and a service exist, so the request survives until the service binds.
		if (playlist != null && audioService != null) {
			// An explicit track wins over autoPlayPending, and both are consumed even when nothing
			// starts. Example: autoPlayTrack 3 with the service paused on another list plays row
			// 3. If the service is playing instead, nothing starts, but autoPlayTrack still
			// becomes -1.
			if (autoPlayTrack >= 0) {
				boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isLoading() ||
					(audioService.isPaused() && !isCurrentList)
				) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isLoading() ||
					(audioService.isPaused() && !isCurrentList)
				) {
					playTrackAt(0);
				}
			}
			else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * True when the service's list is this list by isSameAs, whatever the playback state. Button
	 * state, seek handling and broadcast handling are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist())
		);
	}

	/**
	 * Before API 23, WRITE_SETTINGS is granted at install time, so only M and later need the
	 * runtime check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as capable. Only PHONE_TYPE_NONE counts as unable to take
	 * calls, which blocks the ringtone entry and the ringtone action.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Maps a RingtoneManager type to the display name used in error toasts. Any other value
	 * throws, so callers pass only the three types that setAsSound accepts.
	 */
	private String getSoundTypeName(int type) {
		String typeName = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
	
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
	
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Checks, in order: mounted external storage, a playlist, a valid index, a source that is not
	 * live, and telephony when the type is a ringtone. Each failure shows a toast and returns. On
	 * success, SetRingtoneService receives the item, the playlist's asset folder and the type.
	 */
	private void setAsSound(int item, int type) {
		String extStorageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			Toast.makeText(this, 
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG
			).show();
			return;
		}
		
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem selectedItem = (playlist.isValidIndex(item) ? playlist.itemAt(item) : null);
		if (selectedItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (selectedItem.source.isLive()) {
			Toast.makeText(this, 
				getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG
			).show();
			return;
		}

		// Cannot set ringtone on devices that cannot receive phone calls
		if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent serviceIntent = new Intent(this, SetRingtoneService.class);
		serviceIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.SetRingtoneService.AUDIO_ITEM", selectedItem);
		serviceIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		serviceIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.SetRingtoneService.RINGTONE_TYPE", type);
		startService(serviceIntent);
	}
	
	/**
	 * Moves this playlist's current index, hands the list to the service and sends the play action
	 * with TRACK_INDEX. The item is looked up through the adapter, so an index the adapter cannot
	 * resolve sends nothing. Nothing is sent while audioService is null, although the local index
	 * has already moved.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null) {
			if (audioService != null) {
	    		audioService.setPlaylist(playlist);
	    		
	    		audioService.startIndex = 0;
				audioService.setAutoPlay(false);
		    	
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.TRACK_INDEX", trackIndex);
				startService(serviceIntent);
				
				// Clearing the cached title view makes refreshPlaybackUi treat the title as blank
				// and rewrite it from the service.
				trackTitleView = null;
	            if (!serviceBound) {
				    bindRequested = true;
				    bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	            }
	            else {
	            	refreshPlaybackUi();
	            }
			}
		}
	}

	/**
	 * A color of -1 means no text color is known. The toolbar theme's primary color then becomes
	 * the accent, and if no toolbar theme resolves, accentColor keeps its previous value. The
	 * accent tints play, pause, prev, next, the title and the time labels. The shuffle and repeat
	 * icons start with the inactive tint.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryColorFromStyle(ThemeUtils.getThemeStyle(this, themeId));
				accentColor = color;
			}
		}
		else {
			accentColor = color;
		}
		controlTintColor = accentColor;
		// The inactive tint is derived from the theme and the accent. Without a toolbar theme it
		// stays equal to the accent, so off and on indicators look alike.
		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			controlTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeId), accentColor);
		}

		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
		TextView currentView = findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(accentColor);
		}
		ImageView prevView = findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(controlTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(controlTintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(accentColor);
		}
	}

	/**
	 * SEQUENTIAL restores the shuffle icon in the inactive tint. SHUFFLE keeps the current
	 * drawable and switches to the accent. Any other mode resets the icon and tint and returns
	 * before the shared setColorFilter call.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int tintColor;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp
						)
					);
					tintColor = controlTintColor;
					break;
					
				case SHUFFLE:
					tintColor = accentColor;
					break;
					
				default:
					shuffleIndicator.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp
						)
					);
					shuffleIndicator.setColorFilter(controlTintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * OFF shows the plain repeat icon in the inactive tint. ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both in the accent. The colorPrimary filter set for
	 * ALL_TRACKS is replaced by the accent filter after the switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int tintColor;
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp
						)
					);
					tintColor = controlTintColor;
					break;
					
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp
						)
					);
					tintColor = accentColor;
					break;
					
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp
						)
					);
					repeatIndicator.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
					tintColor = accentColor;
					break;
					
				default:
					repeatIndicator.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp
						)
					);
					repeatIndicator.setColorFilter(controlTintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * This playlist and the service's playlist are updated separately, because they may be
	 * different objects. Turning shuffle on reshuffles this list. The service's list is reshuffled
	 * only when this activity has no playlist or the service list does not containsPlaylist this
	 * one. The mode is then saved, and a toast appears when a message is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String indicatorMsg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.containsPlaylist(playlist) : true)) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (indicatorMsg != null && indicatorMsg.length() > 0) {
			showToast(indicatorMsg);
		}
	}

	/**
	 * Repeat reaches the service through setRepeatMode rather than through its playlist field,
	 * then goes to this playlist, the indicator and the preferences. A null or empty message skips
	 * the toast, as on the options-menu path.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String indicatorMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (indicatorMsg != null && indicatorMsg.length() > 0) {
			showToast(indicatorMsg);
		}
	}

	// Toast used to give feedback that repeat/shuffle has toggled
	private Toast toast = null;
	/**
	 * One Toast instance is reused with its text replaced, so quick toggles update the message on
	 * screen instead of building a new toast per tap.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	/**
	 * Exactly one of play and pause is visible. Pause shows only when requested and the service is
	 * on this list, so playback of another list leaves this screen offering play. The buttons are
	 * looked up lazily and cached.
	 */
	private void updatePlayButtons(boolean showPause) {
		boolean showPauseButton = (showPause && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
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
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Negative indexes such as -1 are ignored.
	 */
	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrackAt(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action and the item id carries the track index, which
	 * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An
	 * index outside the playlist builds no menu. The ringtone entry needs both its flag and
	 * telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.itemAt(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Reads the track index from the item id and the action from the group id, as set in
	 * onCreateContextMenu. An item id of -1 goes to the superclass. Groups 11 to 19 drive
	 * downloads, cache entries and play, pause, stop and restart for one row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// The item is parked in pendingTrackItem before showDialog, because onPrepareDialog reads
		// it from there to start the metadata fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.itemAt(trackIndex);
				if (selectedItem != null) {
					selectedItem.source.isLive();
					pendingTrackItem = selectedItem;
					showDialog(DIALOG_METADATA_ID);
				}
			}
			return true;
		}

		switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					// Sound actions first need WRITE_SETTINGS and then storage permission. Either
					// path keeps the type code (1 to 3) and the track in the pending fields until
					// it finishes.
					if (canWriteSettings()) {
						setAsSoundWithPermission(1, trackIndex);
					}
					else {
						requestWriteSettings(1, trackIndex);
					}
					return true;
				}
				return true;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(2, trackIndex);
					}
					else {
						requestWriteSettings(2, trackIndex);
					}
					return true;
				}
				return true;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(3, trackIndex);
					}
					else {
						requestWriteSettings(3, trackIndex);
					}
					return true;
				}
				return true;

			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.itemAt(trackIndex);
						if (selectedItem != null) {
							String nowPlaying = getNowPlayingText(selectedItem);
							// When the text comes back empty, the source name from
							// SourceNameResolver fills the listening_to wording instead.
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, SourceNameResolver.resolve(this, sourceId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				return true;

			// Download with autoplay. A PLAY intent for AudioService carries the track, the
			// playlist id, the manager prefix, an optional title and a PendingIntent that reloads
			// the JSON file. That PLAY intent is wrapped in its own PendingIntent and handed to
			// the cache service with the download. If the cache service is unbound, the same
			// request is sent as a DOWNLOAD intent.
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.itemAt(trackIndex);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
						// Each PendingIntent gets its own request code from IdGenerator.next().
						// PendingIntents for the same service with matching intents and the same
						// code would otherwise resolve to one shared token, and one would replace
						// the other's extras.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = selectedItem.title;
						Intent playIntent = new Intent("com.obbetro.Nissa.Sabyan.OffLine.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.PLAYLIST_MANAGER_PREFIX",
								Audio286066_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.TITLE", title);
						}
						Intent loadIntent = Audio286066_PlaylistManager.createLoadIntent(this, "Audio286066_playlist.json");
						playIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.url, false, true, autoplayIntent);
						}
						else {
							Intent downloadIntent = new Intent("com.obbetro.Nissa.Sabyan.OffLine.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FROM_URI", selectedItem.url);
							downloadIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						// break, unlike the returns, leads to the analytics calls after the
						// switch.
						break;
					}
				}
				return true;

			// Download without autoplay, either directly through the bound cache service or as a
			// DOWNLOAD intent. Live sources and items that are not downloadable are skipped.
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.itemAt(trackIndex);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(selectedItem.url);
							return true;
						}
						Intent downloadIntent = new Intent("com.obbetro.Nissa.Sabyan.OffLine.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FROM_URI", selectedItem.url);
						downloadIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;

			// Cancelling needs a bound cache service. Without one the action does nothing.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.itemAt(trackIndex);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.url);
						return true;
					}
				}
				return true;

			case 14:
			case 15:
				playTrackAt(trackIndex);
				break;

			// Pause and stop (16 and 17) act only on the row the service is currently on, within
			// this same list. Otherwise they return without effect.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				return true;

			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				return true;

			// Restart from the beginning. On the service's current row the service seeks to 0. On
			// any row, when the cache service is bound, the stored progress for that URL becomes
			// 0. The list then redraws.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.urlAt(trackIndex), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.urlAt(trackIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;

			// With the cache service bound the entry is deleted directly; otherwise a DELETE
			// intent carries the URL.
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.itemAt(trackIndex);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(selectedItem.url);
							return true;
						}
						Intent deleteIntent = new Intent("com.obbetro.Nissa.Sabyan.OffLine.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FROM_URI", selectedItem.url);
						startService(deleteIntent);
						return true;
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}
	
	/**
	 * Finds the seek bar again on each call, because onStop clears the field. When the service is
	 * on this list, this syncs max, position and time labels from the service, starts the progress
	 * loop while playing, and installs a listener that seeks on user drags. Otherwise the controls
	 * show the stopped state, the title becomes no_track and the list redraws.
	 */
	private void refreshPlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		
		if (seekBar != null) {
	    	if (audioService != null && isPlayingThisPlaylist()) {
				// Update UI with status of the service
				seekBar.setEnabled(true);
	        	if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					
			        // Update the title if it is blank or set to "No track"
			        // but not if it has some temporary status (e.g. download progress, error)
					if (trackTitleView == null || statusText == null || 
						statusText.equals(getString(R.string.no_track))
					) {
	        		    setTrackTitle(audioService.getTitle());
					}
					
					String currentTimeStr = null;
		        	int curPos = audioService.getPosition();
		        	// A position or duration of -1 is treated as unknown and shown as 0:00.
		        	if (curPos != -1) {
		        		seekBar.setProgress(curPos);
		        		currentTimeStr = TimeFormat.format(curPos);
		        	}
		        	else {
		        		seekBar.setProgress(0);
		        		currentTimeStr = "0:00";
		        	}
		        	setCurrentTimeText(currentTimeStr);
		    		
		    		String totalTimeStr = null;
		        	int duration = audioService.getDuration();
		    		if (duration != -1) {
		        		totalTimeStr = TimeFormat.format(duration);
		        	}
		        	else {
		        		totalTimeStr = "0:00";
		        	}
		        	setTotalTimeText(totalTimeStr);
		        	if (audioService.isPlaying()) {
		        		// progressUpdater reposts itself every second while the service plays, so
		        		// this one post starts the loop.
		        		seekBar.postDelayed(progressUpdater, 1000);
		        	}
	        	}
	        	else {
		        	seekBar.setProgress(0);
	        	}
	    		
	    		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	    		    @Override        
	    		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	    		    	// Only user drags seek. setProgress calls from the updater also reach this
	    		    	// method with fromUser false and are ignored. When the service is on
	    		    	// another list, the time label still follows the drag but no seek happens.
	    		    	if (fromUser && audioService != null) {
	    		    		if (isPlayingThisPlaylist()) {
	    		    			audioService.seekTo(progress);
	    		    		}
							setCurrentTimeText(TimeFormat.format(progress));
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
		    	// Stopped
		    	seekBar.setEnabled(false);
		    	seekBar.setProgress(0);
		    	updatePlayButtons(false);
		    	setCurrentTimeText("0:00");
		    	setTotalTimeText("0:00");
		    	setTrackTitle(getString(R.string.no_track));
		    	stopBlink();
		    	
		        // Update list
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    	if (adapter != null) {
		    		adapter.notifyDataSetChanged();
		    	}
	        }
		}
	}

	private void setCurrentTimeText(String s) {
    	if (currentTimeView == null) {
    		currentTimeView = findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(s);
    	}
	}
	
	private void setTotalTimeText(String s) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}
	
	/**
	 * statusText records the text even when the view is missing, so the no_track comparisons still
	 * work and onSaveInstanceState still saves it.
	 */
	private void setTrackTitle(String s) {
		statusText = s;

    	if (trackTitleView == null) {
    		trackTitleView = findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(s);
    	}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio286066_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The permission is checked again after the settings screen returns, instead of relying on
	 * resultCode. If it is granted, the stored request continues; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_CAN_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Play sends this list's current index to the service, or 0 when there is no list. Prev and
	 * next go through the service only while it is on this list; otherwise they just move the
	 * local index and redraw, so the next play starts there. Shuffle flips between two modes.
	 * Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Both are based on the
	 * saved preference.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
	    		audioService.setPlaylist(playlist);
	    		
				audioService.startIndex = 0;
				
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				
				getEventName();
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
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else {
				if (playlist != null) {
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
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else {
				if (playlist != null) {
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
		}
		else if (id == R.id.indicator_shuffle) {
			// Any saved mode other than SEQUENTIAL counts as on, so this press turns shuffle off.
			if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode  repeatMode = getSavedRepeatMode();
			switch (repeatMode) {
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

	/**
	 * Inflates the control bar, wires the buttons and restores dialog and refresh state. The
	 * playlist then takes one of three paths. If a manager run is already under way, the handler
	 * only sets menu state and waits for its broadcast. An expandable list starts a load from the
	 * JSON file. A plain list is built synchronously from the arrays. The autoplay extra is read
	 * before these paths so refreshPlaylistAdapter can act on it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio286066_activity_title);

		// With NO_ID as the inflated id, the inflated root keeps the id from its own layout. If
		// inflation yields nothing, the stub is hidden.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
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
		
		ImageButton skipPrevButton = findViewById(R.id.prev);
		if (skipPrevButton != null) {
			skipPrevButton.setOnClickListener(this);
		}
		
		ImageButton skipNextButton = findViewById(R.id.next);
		if (skipNextButton != null) {
			skipNextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// sourceId stays -1 until resolved here. It is later passed to SourceNameResolver.resolve
		// for share text fallbacks.
		if (sourceId == -1) {
			sourceId = SourceNameResolver.resolveId(this);
		}
		
		boolean restoringTrackInfo;
		
		// Use saved state if available
		if (savedInstanceState != null) {
			// The dialog counts as being restored if it was showing or a fetch was in flight (a
			// saved pendingTrackItem). Either case makes the load below use a max age of 0.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastErrorUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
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
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		
		// While the manager is busy, a fresh launch only works out whether the list is expandable.
		// The spinner shows only for an expansion, and the playlist itself arrives later by
		// broadcast.
		if (Audio286066_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio286066_track_types, R.array.Audio286066_track_files
				);
				needRefresh = playlistExpandable;
			}
			if (Audio286066_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio286066_track_types, R.array.Audio286066_track_files
			);
			if (playlistExpandable) {
				needRefresh = true;
				// 0 is passed when a track-info dialog is being shown or restored.
				long maxAge = (!showingTrackInfo && !restoringTrackInfo ?
					DateUtils.DAY_IN_MILLIS : 0L
				);
				// DateUtils.DAY_IN_MILLIS is 86,400,000 ms. A saved file younger than that may be
				// reused, depending on how the manager reads MAX_AGE_MILLISECS.
				startPlaylistLoad(maxAge);
			}
			else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio286066/playlist_772022_633959_286066";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
					R.array.Audio286066_track_files, R.array.Audio286066_track_titles, 
					R.array.Audio286066_track_descriptions, R.array.Audio286066_track_types
				);
                resourceBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                // This must be equal to the activity's getClass().getName()
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		
		// Hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		
		// -1 makes the accent come from the toolbar theme until onToolbarSwatchReady supplies a
		// real color.
		applyToolbarColors(-1);
	}
	
	/**
	 * The managed dialog mechanism creates each dialog once per id, and removeDialog discards it
	 * so the next showDialog rebuilds it. Cancelling the progress dialog cancels a running
	 * metadata task and forgets the item. The info dialog's view is kept in trackInfoView for
	 * refreshTrackInfoViews and for saving the scroll offset. OK or cancel clears
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    switch (id) {
	    	case DIALOG_METADATA_ID: {
	    		ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
	    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel the asynctask
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_METADATA_ID);
						}
					}	    			
	    		});
	    		dialog = progressDialog;
	    		break;
	    	}
	    	
	    	case DIALOG_TRACK_INFO_ID: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	    		dialog = (new android.support.v7.app.AlertDialog.Builder(this))
	    			.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    					@Override
	    					public void onClick(DialogInterface dialog, int which) {
	    						showingTrackInfo = false;
	    					}
	                })
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
	                        public void onCancel(DialogInterface dialog) {
	                            showingTrackInfo = false;
	                    	}
	        	    })
	    		    .create();
	    		break;
	    	}
	    	
	    	default:
	    		dialog = super.onCreateDialog(id);
	    		break;
	    }
	    return dialog;
	}

	/**
	 * The share item is pinned as an action with its icon, or removed when share is off. The
	 * refresh item is kept only while needRefresh is set. A refresh asked for before the menu
	 * existed (refreshInProgress) starts its spinner now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Cancels any metadata task and drops the pending item and the service reference before the
	 * activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
		}
		
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles the toolbar actions. The shuffle and repeat submenu entries set modes without a
	 * toast. The repeat entries fall to the superclass when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		if (id == R.id.goto_current_track) {
			if (playlist != null && playlist.getCurrentIndex() >= 0) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			}
			else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
		}
		else if (id == R.id.refresh) {
			// The scroll row is saved first, so refreshPlaylistAdapter returns to it once the
			// expanded list arrives.
			savePlaylistPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
		}
		else if (id == R.id.share) {	
			String nowPlaying = "";
	    	// The service's text is preferred unless it is the "No track" placeholder. The item's
	    	// URL is appended with a space, and the source name is the last fallback.
	    	if (audioService != null && audioService.hasTrack()) {
	    		String itemTitle = audioService.getTitle();
	    		if (itemTitle != null && itemTitle.length() > 0) {
	    			if (!itemTitle.equals(getString(R.string.no_track))) {
	    				nowPlaying = getString(R.string.listening_to, itemTitle);
	    			}
	    		}
	    		AudioItem currentItem = audioService.getCurrentItem();
	    		if (currentItem != null && currentItem.isStream()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += currentItem.url;
	    		}
	    	}
	    	else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
		    		nowPlaying = getNowPlayingText(playlist.currentItem());
				}
	    	}
	    	if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, SourceNameResolver.resolve(this, sourceId));
	    	}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);
		}
		else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = super.onOptionsItemSelected(item);
		}
		else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = super.onOptionsItemSelected(item);
		}
		else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else {
				result = super.onOptionsItemSelected(item);
			}
		}
		else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else {
				result = super.onOptionsItemSelected(item);
			}
		}
		else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else {
				result = super.onOptionsItemSelected(item);
			}
		}
		else {
			result = super.onOptionsItemSelected(item);
		}
	    return result;
	}
	
	/**
	 * Each pause stores the list position, player state and current index.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		activityPaused = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For the info dialog it repaints from the fields.
	 * For the progress dialog it starts a fetch for pendingTrackItem: MetadataFetchTask for live
	 * streams, AssetMetadataTask on an opened asset descriptor for asset files, and
	 * RemoteMetadataTask for other URLs. The Audio286066_* listener objects receive the results.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO_ID) {
			refreshTrackInfoViews();
		}
	
		else if (id == DIALOG_METADATA_ID) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.source.isLive()) {
					// For a live stream whose URI equals lastErrorUrl, the fetch is skipped and an
					// empty info box is shown right away.
					if (this.isNewMetadata(item.url)) {
						pendingTrackItem = item;
						TrackInfoTask.OnTaskCompleted listener = new TrackInfoTask.OnTaskCompleted() {
							@Override
							public void onTaskCompleted(TrackInfoTask.TaskResult result, Object response) {
								// SHOUTcast info
								if (result == TrackInfoTask.TaskResult.SUCCEEDED && response instanceof ShoutcastInfo) {
									showTrackInfo(item, (ShoutcastInfo)response);
								}
								else {
									showTrackInfo(item, ShoutcastInfo.empty());
								}
							}
						};
						MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio286066_StreamInfoListener(this, item));
						metadataTask = fetchTask;
						fetchTask.execute(new String[]{item.url});
					}
					else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else {
					pendingTrackItem = item;
					TrackInfoTask.OnTaskCompleted listener = new TrackInfoTask.OnTaskCompleted() {
						@Override
						public void onTaskCompleted(final TrackInfoTask.TaskResult result, final Object response) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									pendingTrackItem = null;
									metadataTask = null;
									removeDialog(DIALOG_METADATA_ID);

									trackInfoTitle = item.title;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									if (result == TrackInfoTask.TaskResult.SUCCEEDED && response instanceof TrackMetadata) {
										TrackMetadata itemData = (TrackMetadata)response;
										String title = itemData.getTitle();
										if (title != null && title.length() > 0) {
											trackInfoTitle = title;
										}
										String artist = itemData.getArtist();
										if (artist != null && artist.length() > 0) {
											trackInfoArtist = artist;
										}
										String album = itemData.getAlbum();
										if (album != null && album.length() > 0) {
											trackInfoAlbum = album;
										}
										String year = itemData.getYear();
										if (year != null && year.length() > 0) {
											trackInfoYear = year;
										}
									}
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO_ID);
								}
							});
						}
					};
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(new Audio286066_MetadataListener(this, item));
						this.metadataTask = assetTask;					
						try {
							// The file is in a folder named according to the playlist's asset folder
							String filename = item.url;
							String assetFolder = playlist.folder;
							// Example: asset folder "audio" and url "a.mp3" give "audio/a.mp3". A
							// null or empty folder uses the url alone.
							String path = (assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + filename : filename);
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e) {
							e.printStackTrace();
							this.metadataTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								Runnable failure = new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_METADATA_ID);
										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO_ID);
									}
								};
								handler.post(new Audio286066_BasicTrackInfo(this, item));
							}
						}
					}
					else {
						RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(new Audio286066_MetadataListener(this, item));
						metadataTask = remoteMetadataTask;
						remoteMetadataTask.execute(new String[]{item.url});
					}
				}
			} else {
				// With no pending item, for example after a restore that kept none, the progress
				// dialog is removed on a later loop turn, after onPrepareDialog has returned.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_METADATA_ID);
							pendingTrackItem = null;
						}
					});
				}
			}
		}
	}
	
	/**
	 * The lookup is over: nothing is pending, so a rotation does not restart it and cancelling
	 * the progress dialog finds nothing to cancel.
	 */
	void clearPendingInfo() {
		metadataTask = null;
		pendingTrackItem = null;
	}
	
	/**
	 * Fills the track-info dialog's views from the trackInfo fields while it is showing; an empty
	 * section is hidden.
	 */
	void refreshTrackInfoViews() {
		if (showingTrackInfo && trackInfoView != null) {
			TextView textView = trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				// An empty title shows the track_has_no_title text rather than a blank line.
				String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				textView.setText(title);
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistHeadingLine != null) {
					artistHeadingLine.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistHeadingLine != null) {
					artistHeadingLine.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumHeadingLine != null) {
					albumHeadingLine.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumHeadingLine != null) {
					albumHeadingLine.setVisibility(View.GONE);
				}
				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearHeadingLine != null) {
					yearHeadingLine.setVisibility(View.VISIBLE);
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
				if (yearHeadingLine != null) {
					yearHeadingLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastHeadingLine != null) {
					shoutcastHeadingLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastHeadingLine != null) {
					shoutcastHeadingLine.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionHeadingLine != null) {
					descriptionHeadingLine.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					
					// Restore the saved scroll position once the layout is done
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The post runs after layout, when the ScrollView knows its content
						// height. A scroll set before that could not reach the saved offset.
						scrollView.post(new Runnable() { 
							@Override
					        public void run() { 
					        	scrollView.scrollTo(0, trackInfoScrollY);
					        } 
						});
					}
				}
			}
			else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionHeadingLine != null) {
					descriptionHeadingLine.setVisibility(View.GONE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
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
	
	/**
	 * True for a non-null URI that differs from lastErrorUrl. Example: with lastErrorUrl "u1",
	 * "u1" gives false and "u2" gives true. With lastErrorUrl null, any non-null URI gives true.
	 */
	private boolean isNewMetadata(String itemUri) {
		return (itemUri != null && !itemUri.equals(lastErrorUrl));
	}
	
	/**
	 * Clears the fetch state at once, then builds the dialog text on the main thread through the
	 * handler. With stream info, the heading joins the title and the stream description, and the
	 * status block lists online state, listeners, peak, maximum and bitrate on separate lines.
	 * Artist, album and year are blanked, so refreshTrackInfoViews hides those sections.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_METADATA_ID);
					
					String shoutcastText = "";
					String trackHeading = "";	
					// This is an identity comparison, so the empty marker must be the very
					// instance returned by ShoutcastInfo.empty(). Example heading: "Radio" plus
					// two line separators plus "Live Show" when a description exists. A non-zero
					// status counts as online.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						String separator = System.getProperty("line.separator");
						if (shoutcastInfo.getDescription().length() > 0) {
							trackHeading = item.title + separator + separator + shoutcastInfo.getDescription();
						}
						else {
							trackHeading = item.title;
						}
						shoutcastText = "";
						int status = shoutcastInfo.status;
						if (status != 0) {
							shoutcastText += getString(R.string.metadata_status_online);
						} 
						else {
							shoutcastText += getString(R.string.metadata_status_offline);
						}
						// The listeners string takes two arguments, the current count and then the
						// unique count.
						shoutcastText += separator + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
						shoutcastText += separator + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
						shoutcastText += separator + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
						shoutcastText += separator + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					else {
						trackHeading = item.title;
					}
					trackInfoTitle = trackHeading;
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					
					isNewMetadata(item.url);
				}
			});
		}
	}

	/**
	 * Each time the menu is shown, ticks the submenu entries that match the saved modes, so
	 * changes made with the indicator buttons show up here as well.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shuffle
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode currentMode = getSavedShuffleMode();
				int selectedId = (currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem modeItem = shuffleSubMenu.findItem(selectedId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		// Repeat
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode currentMode = getSavedRepeatMode();
				int selectedId = R.id.repeat_mode_off;
				switch (currentMode) {
					case OFF:
						selectedId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						selectedId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						selectedId = R.id.repeat_mode_all;
						break;
				}
				MenuItem modeItem = repeatSubMenu.findItem(selectedId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The request code is the sound type code (1 to 3) from setAsSoundWithPermission, and the
	 * track comes from pendingTrackIndex. A denial does nothing visible. The pending pair is
	 * cleared for every code, including codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, 
		String[] permissions,
		int[] grantResults) 
	{
		switch (requestCode) {
	        case 1:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	            
	        case 2:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;

	        case 3:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	            
	        default:
    			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    			break;
	    }
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * When an expandable list returns from the stopped state, it refreshes according to the
	 * manager's last status. EXPANDED expands again. SAVED reloads the file with a one-day max
	 * age. Other statuses leave the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();

			PlaylistStatus status = Audio286066_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
		activityPaused = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves the dialog, refresh and status state that onCreate reads back. The scroll offset is
	 * read from the live dialog and written only while the dialog is showing; otherwise onCreate
	 * gets its default of 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Reads the playback mode and binds the audio service once, with bindRequested guarding
	 * against repeat binds while a connection is pending. It binds the cache service on every
	 * start, to match the unbind on every stop, and registers the three local receivers when they
	 * are absent. The final refreshPlaybackUi shows stopped controls until the connection arrives
	 * and refreshes them again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlaybackMode(this);
		
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			
			Intent serviceIntent = new Intent("com.obbetro.Nissa.Sabyan.OffLine.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		
		if (audioServiceReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.obbetro.Nissa.Sabyan.OffLine.broadcast.STATE_CHANGED");
		    filter.addAction("com.obbetro.Nissa.Sabyan.OffLine.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.obbetro.Nissa.Sabyan.OffLine.broadcast.POSITION_CHANGED");
		    filter.addAction("com.obbetro.Nissa.Sabyan.OffLine.broadcast.TRACK_CHANGED");
		    filter.addAction("com.obbetro.Nissa.Sabyan.OffLine.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
        }
		
		if (setRingtoneReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.obbetro.Nissa.Sabyan.OffLine.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.obbetro.Nissa.Sabyan.OffLine.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.obbetro.Nissa.Sabyan.OffLine.Audio286066.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter.addAction("com.obbetro.Nissa.Sabyan.OffLine.Audio286066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter.addAction("com.obbetro.Nissa.Sabyan.OffLine.Audio286066.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("com.obbetro.Nissa.Sabyan.OffLine.Audio286066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("com.obbetro.Nissa.Sabyan.OffLine.Audio286066.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver(); 
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
        }
		
		refreshPlaybackUi();
	}
	
	/**
	 * Saves an expandable list unless the manager is already saving or expanding it. Then it
	 * cancels the cache sync, unbinds both services, unregisters the receivers and drops cached
	 * views. progressUpdater, finding no seek bar, stops rescheduling. The audio service is
	 * unbound only when a bind had been requested.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio286066_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		unbindService(cacheServiceConnection);
		if (bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Paints the control bar with the toolbar swatch, unless the tint is -1, then recolors the
	 * controls from the text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int tintColor, int textColor) {
		if (tintColor != -1) {
			toolbarColor = tintColor;
			//noinspection WrongViewCast
			LinearLayout controlsView = findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Replaces the refresh item with a progress view. refreshInProgress is the deferred flag: it
	 * is false once the spinner shows and true when onCreateOptionsMenu must start it later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshInProgress = false;
		}
		else {
			// The menu isn't ready yet, so start once it is
			refreshInProgress = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshInProgress = false;
	}

	/**
	 * Takes results from Audio286066_PlaylistManager. LOADED and EXPANDED both read the new list
	 * from the manager's static slot, reapply the saved modes, sync with the service, refresh the
	 * adapter and indicators, and start a cache sync when bound. LOADED also saves the list and
	 * refreshes playback. EXPANDED stops the spinner. NOT_LOADED falls back to expanding from
	 * resources. Of the error statuses, only ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.obbetro.Nissa.Sabyan.OffLine.Audio286066.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced. It is true when a service exists
				// and has either no list or a list that isSameAs the current one. Example: a
				// service playing another list gives false, so that list is not swapped out.
				boolean shouldResume = !(audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				);				
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio286066_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (cacheBound) {
						startCacheSync();
					}
					
					savePlaylist();
					if (shouldResume) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					    startBlink();
					}
				}
			}
			else if ("com.obbetro.Nissa.Sabyan.OffLine.Audio286066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.obbetro.Nissa.Sabyan.OffLine.Audio286066.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean shouldResume = !(audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				);				
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio286066_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (cacheBound) {
						startCacheSync();
					}
					
					if (shouldResume) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.obbetro.Nissa.Sabyan.OffLine.Audio286066.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.obbetro.Nissa.Sabyan.OffLine.Audio286066.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_SAVING: {
							break;
						}
						
						case ERROR_LOADING: {
							break;
						}
						
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * While the service plays, polls it once a second to move the seek bar and the current-time
	 * label. It stops rescheduling when playback stops, or when the service or the seek bar is
	 * gone. A position of -1 sets the label to 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		 @Override
         public void run() {
        	 if (audioService == null) {
        		 return;
        	 }
	    	 
        	 if (seekBar == null) {
        		 return;
        	 }
        	 int nowPlaying = audioService.getPosition();
        	 if (nowPlaying != -1)
        	 {
               seekBar.setProgress(nowPlaying);
               setCurrentTimeText(TimeFormat.format(nowPlaying));
        	 }
        	 else
        	 {
                seekBar.setProgress(nowPlaying);
                setCurrentTimeText("0:00");
        	 }
        	 
        	 if (audioService.isPlaying()) {
                 seekBar.postDelayed(progressUpdater, 1000);
        	 }
         }
	};
	
	/**
	 * Ignores every broadcast while the service is on another list. STATE_CHANGED maps the
	 * playback state to buttons, blink and time labels, then redraws the list. POSITION_CHANGED
	 * moves the seek bar. NOW_PLAYING_TEXT_CHANGED updates the title. ERROR shows the message in
	 * the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.obbetro.Nissa.Sabyan.OffLine.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.STATE");
				intent.getIntExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.PLAYER_TYPE", 0);
				
				// The STATE extra has to name a PlaybackState constant, otherwise valueOf throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}
						updatePlayButtons(true);
						stopBlink();
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
						
					// Pausing makes the current time blink until Preparing, Playing or Stopped
					// stops it.
					case Paused:
						updatePlayButtons(false);
						startBlink();
						break;
						
		        	case Playing:
  		        		refreshPlaybackUi();
		        		
						updatePlayButtons(true);
						stopBlink();
						break;
						
		        	case Stopped:
		        		if (seekBar == null) {
		        			seekBar = findViewById(R.id.seekbar);					        			
		        		}
		        		if (seekBar != null) {
							seekBar.setProgress(0);
		        		}
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						stopBlink();
						
						// Reset track title
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
						
					default:
						break;
				}

		    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
		    		adapter.notifyDataSetChanged();
				}
		    	return;
			}
			else if ("com.obbetro.Nissa.Sabyan.OffLine.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormat.format(seekPos));
				}
			}
			else if ("com.obbetro.Nissa.Sabyan.OffLine.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.obbetro.Nissa.Sabyan.OffLine.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.obbetro.Nissa.Sabyan.OffLine.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {  
	    @Override  
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();

	    	if ("com.obbetro.Nissa.Sabyan.OffLine.SetRingtoneService.RINGTONE_SET".equals(action)) {
	    	}
	    	else if ("com.obbetro.Nissa.Sabyan.OffLine.SetRingtoneService.ERROR".equals(action)) {
	    	}
	    }  
	}

	/**
	 * On connect, the service comes from the binder's serviceRef. If the service already holds a
	 * non-empty list that isSameAs this one, the activity adopts the service's object. If the
	 * service's list is missing or empty, the activity's list is handed over. A different list is
	 * left playing. Pending autoplay is consumed afterwards, and the indicators are refreshed from
	 * the saved modes.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
	    public void onServiceConnected(ComponentName serviceName, IBinder service) {
	      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
	      
	      serviceBound = true;

	      refreshPlaybackUi();
	      
		  if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
			  startBlink();
		  }
		  
		  if (playlist != null && audioService != null) {
			  final Playlist servicePlaylist = audioService.getPlaylist();
		      if (servicePlaylist != null && servicePlaylist.size() != 0) {
		    	  // After adopting the service's instance, index changes made on either side are
		    	  // seen by both, and the adapter is pointed at the same object.
		    	  boolean isSame = playlist.isSameAs(servicePlaylist);
				  if (isSame) {
					  playlist = servicePlaylist;
					  audioService.startIndex = 0;
					  audioService.setAutoPlay(false);

					  // Update adapter using new playlist
					  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					  if (adapter != null) {
						  adapter.setPlaylist(servicePlaylist);
					  }
				  }
			  }
		      // The service has no playlist yet
		      else {
	              audioService.setPlaylist(playlist);
				  audioService.startIndex = 0;
	              audioService.setAutoPlay(false);
		      }
		      if (autoPlayTrack >= 0) {
				  playTrackAt(autoPlayTrack);
				  autoPlayTrack = -1;
				  autoPlayPending = false;
			  }
			  else if (autoPlayPending) {
	        		playTrackAt(0);
	        		autoPlayPending = false;
	        	}
		  }
		  
		  updateShuffleIndicator(getSavedShuffleMode());
		  updateRepeatIndicator(getSavedRepeatMode());
	    }

		@Override
	    public void onServiceDisconnected(ComponentName serviceName) {
	      serviceBound = false;
	    }
	  };
    
	/** Starts the cache sync again, cancelling a sync that is still running. */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
	    public void onServiceConnected(ComponentName serviceName, IBinder service) {
	      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
	      
	      cacheBound = true;

	      // The shared cache file is selected first, then the activity's own cache file is
	      // merged into it and deleted.
	      audioCacheService.selectFile("audio_cache.dat");
	      audioCacheService.mergeAndDelete("Audio286066_cache.dat");
	      // A sync runs here and again on each playlist broadcast while the cache service is
	      // bound. The states are reconciled whichever of the two arrives second.
	      startCacheSync();
	    }

		@Override
	    public void onServiceDisconnected(ComponentName serviceName) {
	      cacheBound = false;
	      cacheController = null;
	    }
	};
	
	/**
	 * Each run shows or hides the current-time label according to blinkOn and then flips it.
	 * stopBlink makes the label visible again.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? 
					View.VISIBLE : View.INVISIBLE
				);
				blinkOn = !blinkOn;
			}
		}
	});
	
	/**
	 * Walks the playlist on a background thread, reconciling the cache service's records with
	 * files on disk and with what the service is playing. It returns whether any record changed,
	 * and onPostExecute then redraws the list. It reads the activity's fields directly. A cancel
	 * stops the loop at the next item and skips the redraw.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by startCacheSync before execute. Each field access in doInBackground goes through
		 * this reference.
		 */
		Audio286066 activity;
		
		@Override
		protected final void onCancelled() {
			
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean selectionChanged = ((Boolean)result).booleanValue(); 
			
			if (!isCancelled()) {
	    		if (selectionChanged && activity.recyclerView != null) {
	    			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
		    			adapter.notifyDataSetChanged();
					}
	    		}
			}
		}

		@Override
		final protected Object doInBackground(Object... params) {
			boolean selectionChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean wifiConnected = ConnectivityUtil.isWifiConnected();
				boolean networkConnected = ConnectivityUtil.isOnline();
				
				if (activity.audioService != null) {
					boolean serviceHasPlaylist = activity.playlist.isSameAs(
						activity.audioService.getPlaylist()
					);
					// When the service is on another list, items are matched against
					// AudioItem.empty() rather than the service's item.
					AudioItem serviceItem = (serviceHasPlaylist ? 
						activity.audioService.getCurrentItem() : AudioItem.empty()
					);
					int n = activity.playlist.size();  
					for (int i = 0; i < n; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.itemAt(i);
						if (item == null) {
							continue;
						}
						
						String itemUri = item.url;
						boolean sameItem = item.matches(serviceItem);
						
						if (activity.audioCacheService.isAvailable(itemUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
							// A file counts as cached only when Wi-Fi is connected, the record has
							// a non-empty file name, and that file exists.
							boolean isCached = (wifiConnected && 
									   (cacheItem.filename != null) &&
									   (cacheItem.filename.length() > 0) &&
									   (new File(
										activity.audioCacheService.getFilePath(itemUri)
									   )).exists()
							);
							// A record marked saved whose file is gone is unmarked. A DOWNLOADED
							// record is marked saved if its file exists, and otherwise reset to
							// NONE.
							if (cacheItem.saved) {
								if (!isCached) {
									activity.audioCacheService.setSaved(itemUri, false);
									selectionChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
								if (isCached) {
									activity.audioCacheService.setSaved(itemUri, true);
								}
								else {
									activity.audioCacheService.setStatus(itemUri, 
										CacheItem.State.NONE
									);
								}
								selectionChanged = true;
							}
							
							CacheItem.State state = cacheItem.state;
							// While online, a QUEUED downloadable item is queued again,
							// except for live streams. A PLAYING or STREAMING record that is not
							// the service's current item is set to STOPPED.
							if (networkConnected && state == CacheItem.State.QUEUED) {
								if (item.isDownloadable()) {
									if (!item.source.isLive()) {
										activity.audioCacheService.startDownload(item.url);
									}
								}
							}
							else if (state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) {
								if (!serviceHasPlaylist || !sameItem) {
									activity.audioCacheService.setStatus(itemUri,
										CacheItem.State.STOPPED
									);
									selectionChanged = true;
								}
							}
						}
						
						// The row the service is on gets its live state written on every pass:
						// STREAMING or PLAYING while playing, PAUSED while paused. Either case
						// reports a change.
						if (serviceHasPlaylist && sameItem) {
							if (activity.audioService.isPlaying()) {
								CacheItem.State cacheState = (activity.audioService.isStreaming() ? 
										CacheItem.State.STREAMING : CacheItem.State.PLAYING
								);
		        				activity.audioCacheService.setStatus(itemUri, cacheState);
		        				selectionChanged = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(itemUri, CacheItem.State.PAUSED);
		        				selectionChanged = true;
							}
						}
					}
				}
				else {
					int n = activity.playlist.size();
					for (int i = 0; i < n; ++i) {
						if (isCancelled()) {
							break;
						}
						
						AudioItem item = activity.playlist.itemAt(i);
						if (item == null) {
							continue;
						}
						
						String itemUri = item.url;
						if (activity.audioCacheService.isAvailable(itemUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
							boolean isCached = (wifiConnected && 
								(cacheItem.filename != null) && 
								(cacheItem.filename.length() > 0) &&
								(new File(
									activity.audioCacheService.getFilePath(itemUri)
								)).exists()
							);
							if (cacheItem.saved) {
								if (!isCached) {
									activity.audioCacheService.setSaved(itemUri, false);
									selectionChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
								if (isCached) {
									activity.audioCacheService.setSaved(itemUri, true);
								}
								else {
									activity.audioCacheService.setStatus(itemUri, 
										CacheItem.State.NONE
									);
								}
								selectionChanged = true;
							}
						}
					}
				}
			}
			else { 
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}
			}
			
			return new Boolean(selectionChanged);
		}
	}
}
