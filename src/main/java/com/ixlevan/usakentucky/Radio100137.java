/*
 * Runs one radio station's screen. It shows a RecyclerView playlist and drives a bound
 * AudioService through start-service intents for play, pause, stop, previous and next. The
 * playlist is either built directly from array resources or loaded and expanded by
 * Radio100137_PlaylistManager, whose results come back as local broadcasts. onStart binds the
 * audio service and registers three local receivers, and onStop unbinds and unregisters them, so
 * service updates only reach the UI between those two calls. The playlist field is shared by the
 * UI, the receivers and syncServicePlaylist; isPlaybackActive uses isSameAs against the service's
 * playlist to tell this station's playback from another's. Context-menu actions set ringtones
 * after a settings and storage permission chain, share, cache, or fetch track info through
 * background tasks and managed dialogs; shuffle mode, list position and dialog contents persist
 * through preferences and instance state.
 */
package com.ixlevan.usakentucky;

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
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click, item-click and context-menu listener, so the control buttons and
 * the PlaylistAdapter callbacks all come back to onClick, onItemClick and onCreateItemContextMenu.
 */
public class Radio100137 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * The load, save and expand requests all pass this name to the playlist manager, so all three
	 * work on the same stored playlist file.
	 */
	private static final String STATION_DEFINITION_FILE_NAME = "Radio100137_playlist.json";

	/**
	 * The Bundle keys from here down to PLAYLIST_IS_EXPANDABLE are written in onSaveInstanceState
	 * and read back in onCreate. Both sides must use the same key for each value, or the restored
	 * value silently becomes null, false or 0.
	 */
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

	private static final String TrackInfoTitle = "TrackInfoTitle";

	private static final String TrackInfoAlbum = "TrackInfoAlbum";

	private static final String TrackInfoArtist = "TrackInfoArtist";

	private static final String TrackInfoYear = "TrackInfoYear";

	private static final String TrackInfoShoutcast = "TrackInfoShoutcast";

	private static final String TrackInfoDescription = "TrackInfoDescription";

	private static final String TrackInfoScrollY = "TrackInfoScrollY";

	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATUS_TEXT = "StatusText";

	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Keys in the file returned by getAudioPreferences. Values are stored as enum names;
	 * getPlaylistMode parses the shuffle mode back with valueOf.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Keys in the activity's own getPreferences file, written by savePlaybackState;
	 * restoreListPosition reads PREF_SAVED_LIST_INDEX to scroll the rebuilt list.
	 */
	private static final String PREF_SAVED_TRACK_INDEX = "currentTrack";
	private static final String PREF_SAVED_PLAYER_STATE = "playerState";

	private static final String PREF_SAVED_LIST_INDEX = "listIndex";

	/**
	 * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills each time
	 * they are shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * These codes serve as context-menu group ids, set in onCreateItemContextMenu and switched on
	 * in onContextItemSelected. The three ringtone codes are also the runtime-permission request
	 * codes that onRequestPermissionsResult uses to pick the ringtone type.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	private static final int REQUEST_SHARE = 4;
	private static final int REQUEST_GET_TRACK_INFO = 6;
	private static final int REQUEST_PLAY_AFTER_DOWNLOAD = 11;
	private static final int REQUEST_CACHE_TRACK = 12;
	private static final int REQUEST_CANCEL_CACHE_TRACK = 13;
	private static final int REQUEST_PLAY_TRACK = 14;
	private static final int REQUEST_PLAY_CACHED_TRACK = 15;
	private static final int REQUEST_PAUSE = 16;
	private static final int REQUEST_STOP = 17;
	private static final int REQUEST_RESET = 18;
	private static final int REQUEST_DELETE_CACHED_TRACK = 19;

	/**
	 * Differs from every ringtone code, so onActivityResult can recognise the return from the
	 * system write-settings screen.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Sent in play intents and assigned to audioService.playerType every time this activity hands
	 * the service a playlist.
	 */
	private static final int PLAYER_TYPE_STREAM = 3;

	/**
	 * Actions sent to Radio100137_PlaylistManager. Its answers are the broadcast actions below,
	 * which PlaylistManagerReceiver handles.
	 */
	private static final String ACTION_EXPAND_PLAYLIST = "com.ixlevan.usakentucky.Radio100137.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.ixlevan.usakentucky.Radio100137.PlaylistManager.action.SAVE";

	/**
	 * PlaylistManagerReceiver is registered for these broadcasts in onStart.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.ixlevan.usakentucky.Radio100137.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ixlevan.usakentucky.Radio100137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.ixlevan.usakentucky.Radio100137.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.ixlevan.usakentucky.Radio100137.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_MANAGER_ERROR = "com.ixlevan.usakentucky.Radio100137.PlaylistManager.broadcast.ERROR";

	/**
	 * Extras for playlist-manager requests. The four *_RES_ID extras carry array resource ids, so
	 * the service reads the track lists itself.
	 */
	private static final String EXTRA_FILENAME = "com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.ixlevan.usakentucky.PlaylistManager.extra.STATUS";

	/**
	 * START is used only for the bind intent in onStart; PLAY only in the PendingIntent that plays
	 * a track after its download.
	 */
	private static final String ACTION_AUDIO_START = "com.ixlevan.usakentucky.audio.action.START";
	private static final String ACTION_AUDIO_PLAY = "com.ixlevan.usakentucky.audio.action.PLAY";

	/**
	 * Broadcasts from the audio service, registered in onStart and handled in
	 * AudioServiceReceiver.
	 */
	private static final String ACTION_STATE_CHANGED = "com.ixlevan.usakentucky.broadcast.STATE_CHANGED";
	private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String ACTION_POSITION_CHANGED = "com.ixlevan.usakentucky.broadcast.POSITION_CHANGED";
	private static final String ACTION_TRACK_CHANGED = "com.ixlevan.usakentucky.broadcast.TRACK_CHANGED";
	private static final String ACTION_AUDIO_SERVICE_ERROR = "com.ixlevan.usakentucky.broadcast.ERROR";

	/**
	 * Extras exchanged with AudioService and AudioCacheService in play, download and broadcast
	 * intents.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.ixlevan.usakentucky.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.ixlevan.usakentucky.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usakentucky.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.ixlevan.usakentucky.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_FROM_URI = "com.ixlevan.usakentucky.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.ixlevan.usakentucky.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_STATE = "com.ixlevan.usakentucky.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.ixlevan.usakentucky.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.ixlevan.usakentucky.extra.ERROR_MESSAGE";

	/**
	 * Used to reach AudioCacheService by intent when no bound audioCacheService reference is held.
	 */
	private static final String ACTION_CACHE_DOWNLOAD = "com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD";
	private static final String ACTION_CACHE_DELETE = "com.ixlevan.usakentucky.AudioCache.action.DELETE";

	/**
	 * Broadcast actions and request extras of SetRingtoneService.
	 */
	private static final String ACTION_RINGTONE_SET = "com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_SET_RINGTONE_ERROR = "com.ixlevan.usakentucky.SetRingtoneService.ERROR";
	private static final String EXTRA_AUDIO_ITEM = "com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE";

	/**
	 * Starts at -1 and is set once in onCreate from ColorUtils.getAccentColor. The share fallback
	 * text passes it to ColorUtils.getColorName.
	 */
	int stationId = -1;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The REQUEST_SET_* code of a ringtone request waiting for a permission answer, or -1 when
	 * none is pending. It is always set and cleared together with pendingRequestCode.
	 */
	private int pendingRequestWriteCode = -1;

	/**
	 * Holds the playlist index of the track whose ringtone request is waiting for a permission
	 * answer, or -1 when none is pending.
	 */
	private int pendingRequestCode = -1;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * Overwritten in every onStart from PodcastPreferences.getPlayerType.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * The list shown by the adapter. It is replaced when the manager broadcasts a loaded or
	 * expanded list, and by the service's own object when the bound service already holds the same
	 * list.
	 */
	private Playlist playlist;
	private CacheBinding cacheConnectionInfo;

	/**
	 * Records the request first so the permission callbacks can resume it. Without
	 * WRITE_EXTERNAL_STORAGE it asks for the permission, behind an explanatory dialog when the
	 * system says a rationale is due. With the permission already held it sets the sound at once
	 * and clears the pending pair. The REQUEST_SET_* code is passed as the permission request
	 * code, which is how onRequestPermissionsResult knows which sound type to set.
	 */
	private void checkPermissionThenSetRingtone(int requestCode, int index) {
		pendingRequestWriteCode = requestCode;
		pendingRequestCode = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// On the rationale path, OK re-requests the permission with the saved code. Cancel,
			// back or any other button clears the pending pair, so a later result does nothing.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								// Cancel
								pendingRequestWriteCode = -1;
								pendingRequestCode = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Retry
								ActivityCompat.requestPermissions(Radio100137.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestWriteCode);
								break;
							default:
								// Invalid
								pendingRequestWriteCode = -1;
								pendingRequestCode = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Pressing the back key is same as Cancel
						pendingRequestWriteCode = -1;
						pendingRequestCode = -1;
					}
				};
				showPermissionDialog(message, clickListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission
				// Result returned to onRequestPermissionsResult
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				// Each REQUEST_SET_* code maps to its RingtoneManager type. Any other code sets
				// nothing, but the pending pair below is still cleared.
				case REQUEST_SET_RINGTONE:
					setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION:
					setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM:
					setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestWriteCode = -1;
			pendingRequestCode = -1;
		}
	}

	private static final String ACTION_LOAD_PLAYLIST = "com.ixlevan.usakentucky.Radio100137.PlaylistManager.action.LOAD";

	/**
	 * Asks the manager service to load the stored playlist, passing maxAge in milliseconds as
	 * EXTRA_MAX_AGE_MILLISECS; onCreate passes a day, or 0 while track info is shown or restored.
	 * PlaylistManagerReceiver handles the answer, and a PLAYLIST_NOT_LOADED answer falls back to
	 * loadExpandedPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Radio100137_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, STATION_DEFINITION_FILE_NAME);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
		startService(intent);
	}

	/**
	 * Builds share text. A titled item gives its title, then a parenthesized, comma-separated list
	 * of whichever of album, artist and year are non-empty, then its URI when hasShareableUri is
	 * true. An untitled item gives its URI alone. For example, title "Song" with artist "Band",
	 * year "1999" and no album gives "Song (Band, 1999)". The result is always passed through the
	 * R.string.listening_to format.
	 */
	private String buildTrackLabel(AudioItem item) {
		String label = "";
		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				label = item.title;
				String album = item.album;
				String artist = item.artist;
				// The local named genre holds item.year, and is shown in the year slot of the
				// label.
				String genre = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasGenre = (genre != null) && (genre.length() > 0);
				if (hasAlbum || hasArtist || hasGenre) {
					label += " (";
					if (hasAlbum) {
						label += album;
						if (hasArtist) {
							label += ", " + artist;
						}
						if (hasGenre) {
							label += ", " + genre;
						}
					} else if (hasArtist) {
						label += artist;
						if (hasGenre) {
							label += ", " + genre;
						}
					} else if (hasGenre) {
						label += genre;
					}
					label += ")";
				}
				// Only titled items reach this, so an untitled item's URI is not added a second
				// time.
				if (item.hasShareableUri()) {
					if (label.length() > 0) {
						label += " ";
					}
					label += item.uri;
				}
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					label = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, label);
	}

	/**
	 * Rebuilds the playlist from array resources through the manager. An expander with no tracks
	 * added carries the name, id and modes, and is installed as the manager's current playlist.
	 * The intent carries the resource ids of the files, titles, descriptions and types for the
	 * service to expand and then save. The refresh spinner starts here; PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING error broadcast stops it.
	 */
	private void loadExpandedPlaylist() {
		Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null,
				getApplicationContext(), Radio100137_PlaylistManager.class);

		// Describe the playlist to expand from the array resource files and save it afterwards
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio100137/radio_playlist_7";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// The class name is the playlist id, which is also the id onCreate gives a locally built
		// list.
		builder.id = getClass().getName();
		Radio100137_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(EXTRA_FILES_RES_ID, R.array.Radio100137_track_files);
		intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Radio100137_track_titles);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio100137_track_descriptions);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Radio100137_track_types);
		intent.putExtra(EXTRA_FILENAME, STATION_DEFINITION_FILE_NAME);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
		startRefreshAnimation();
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Rotation of the default display, recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Set true when the framework retains a non-configuration instance, and cleared in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Saved with and restored from the instance state. isDifferentFromLastHtml compares a live
	 * stream's URI against it; while the URI matches, the info dialog skips the stream query and
	 * shows title-only info.
	 */
	volatile String lastBadHtml;

	/**
	 * OK and Cancel share one click listener, which tells them apart by its which argument. Back
	 * or an outside touch goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private Toast toast = null;

	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean autoPlayOnStart;

	/**
	 * Shows exactly one of play and pause: pause only when doUpdate is true and the service holds
	 * this activity's playlist. The buttons are looked up lazily because they come from the
	 * controls layout inflated into the ViewStub in onCreate.
	 */
	private void updatePlayPauseButtons(boolean doUpdate) {

		boolean playing = doUpdate && isPlaybackActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true only for a non-null string unequal to lastBadHtml. While lastBadHtml is null,
	 * every non-null string counts as different.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return (html != null) && (!html.equals(lastBadHtml));
	}

	/**
	 * Sets the shuffle mode on both the activity's and the service's playlist objects, which can
	 * be different instances. It then persists the mode so getPlaylistMode returns it next time,
	 * and toasts the message if one is given. Menu items pass null to change the mode without a
	 * toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				// commit writes the preference file synchronously before returning.
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * The service takes the repeat mode through setRepeatMode, not through a field on its
	 * playlist. The mode is persisted under PREF_REPEAT_MODE. Playlist loads and expansions in
	 * PlaylistManagerReceiver reset the playlist's mode to OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Reuses a single Toast, so quick repeated toggles replace the shown text instead of queueing
	 * several toasts. Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * Returns false when no cache service is bound or the path is empty. Otherwise it checks the
	 * file at the path the cache service maps filePath to.
	 */
	private boolean cachedFileExists(String filePath) {
		return ((audioCacheService != null) &&
				(filePath != null) &&
				(filePath.length() > 0) &&
				(new File(audioCacheService.getCachedFilePath(filePath))).exists());
	}

	// Points the audio service at the given playlist, keeping the track it is currently on
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new list. If the service holds a list that is
		// neither this.playlist nor the same list as newPlaylist, it returns early and leaves the
		// service untouched, so another station's playback is not replaced.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				// When the service holds a different object for the same list, the current index
				// is carried over. The service list's own index is kept if it still points at the
				// service's current item. Otherwise the current item is looked up in newPlaylist,
				// first by identity and then by URI. For example, if the service's index is 3 but
				// the playing item sits at 5 in newPlaylist, index 5 is set.
				if (!currentPlaylist.equals(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					if ((index == -1) ||
							!AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one that is out of range, leaves newPlaylist's own
					// current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's state so the new list reports the right playback state.
				// This runs whenever the service has a list, including when that list is
				// this.playlist itself.
				newPlaylist.playbackState = audioService.getState();
			}
			// Also reached when the service had no playlist at all, in which case the service
			// simply receives newPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_STREAM;
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED both take the manager's current
	 * playlist, set repeat OFF and the stored shuffle mode, sync it into the service and refresh
	 * the list. LOADED also saves the list back and refreshes the now-playing views. NOT_LOADED
	 * falls back to expanding from resources, and an ERROR_EXPANDING error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_PLAYLIST_LOADED.equals(action)) {
				// Decided before the playlist field is replaced below, because isSameAs
				// compares the service's playlist with the old field value; after the swap the
				// test would compare against the newly loaded list.
				boolean isListeningToThis;
				if (audioService == null) {
					isListeningToThis = false;
				} else if ((audioService.getPlaylist() != null) &&
						!audioService.getPlaylist().isSameAs(playlist)) {
					isListeningToThis = false;
				} else {
					isListeningToThis = true;
				}
				// Repeat is set to OFF on every load; shuffle keeps the stored preference.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// This is null when the manager holds no list, and then nothing changes.
				Playlist currentPlaylist = Radio100137_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// Sending the save request also reinstalls this list as the manager's current
					// playlist.
					savePlaylist();

					// Reassigned even after syncServicePlaylist: when the service was playing this
					// station, the newly loaded object must be the one the service plays.
					if (isListeningToThis) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_STREAM;
					}
					updateNowPlayingUi();
					if (audioService != null) {
						// For a paused track of this station, restarts the blinking time display,
						// matching what AudioServiceReceiver does on a Paused broadcast.
						if (isPlaybackActive()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkRunnable != null) {
									blinkRunnable.start();
								}
							}
						}
					}

				}

			} else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				loadExpandedPlaylist();
			} else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
				// The same test as in the LOADED branch, made before playlist is replaced for the
				// same reason.
				boolean isCurrentPlaylist;
				if (audioService == null) {
					isCurrentPlaylist = false;
				} else if ((audioService.getPlaylist() != null) &&
						!audioService.getPlaylist().isSameAs(playlist)) {
					isCurrentPlaylist = false;
				} else {
					isCurrentPlaylist = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist currentPlaylist = Radio100137_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_STREAM;
					}
				}
				// Stops the spinner started by loadExpandedPlaylist, whether or not a list
				// arrived.
				stopRefreshAnimation();
			} else if (ACTION_PLAYLIST_SAVED.equals(action)) {
			} else if (ACTION_PLAYLIST_MANAGER_ERROR.equals(action)) {
				String code = intent.getStringExtra(EXTRA_STATUS);
				if (code != null) {
					// valueOf throws IllegalArgumentException for a status string that is not a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(code);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
						}
						break;
						default: {
						}
						break;
					}
				}
			}
		}
	}

	private String statusText;

	/**
	 * Inflates the player controls into the ViewStub, wires up the buttons and restores dialog,
	 * status and refresh state from the bundle. It then takes one of three paths for the playlist:
	 * ask the manager to load it (expandable resources), build it directly from resources, or,
	 * when the manager is already busy, only recompute the flags and resume the spinner. Auto-play
	 * is armed only on a fresh start that did not come from the notification.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio100137_activity_title);

		// Player controls
		ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
		if (playerStub != null) {
			playerStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID makes the inflated view keep the id from its own layout instead of taking the
			// stub's id.
			playerStub.setInflatedId(ViewStub.NO_ID);
			View playerStubInflated = playerStub.inflate();
			if (playerStubInflated == null) {
				playerStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (stationId == -1) {
			stationId = ColorUtils.getAccentColor(this);
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// The bundle is non-null only when the activity is recreated, so none of these
			// restores run on a first launch.
			restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
			// A pending track-info request also counts as restoring, so the playlist load below
			// uses a zero max age.
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TrackInfoTitle);
			trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbum);
			trackInfoArtist = savedInstanceState.getString(TrackInfoArtist);
			trackInfoYear = savedInstanceState.getString(TrackInfoYear);
			trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcast);
			trackInfoDescription = savedInstanceState.getString(TrackInfoDescription);
			trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			// Puts the previous status text back before any service broadcast arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The AutoPlayTrack extra is honoured only on first creation, so a rotation does not
			// restart playback; -1 means no track was requested.
			autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play of the first track is wanted only on a fresh launch that was not opened from
		// the notification. refreshPlaylistView or the service connection clears the flag once it
		// has been handled.
		autoPlayOnStart = ((savedInstanceState == null) && (!fromNotification));

		// A new load starts only when the manager is idle. Otherwise the result of the load
		// already running still arrives through the receiver that onStart registers.
		if (!Radio100137_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio100137_track_types, R.array.Radio100137_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Zero max age while track info is showing or being restored, one day otherwise.
				loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0);
			} else {
				// Build the playlist from the array resource files
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// A non-expandable playlist is built synchronously from the same four arrays and
				// shown at once, with no manager round trip and no spinner.
				builder.name = "Radio100137/radio_playlist_7";
				Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Radio100137_track_files,
						R.array.Radio100137_track_titles,
						R.array.Radio100137_track_descriptions,
						R.array.Radio100137_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaylistMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// On recreation these flags were already read from the bundle; on a first launch they
			// are computed here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio100137_track_types, R.array.Radio100137_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Resumes the spinner for an expansion already running. Because the menu does not
			// exist yet, startRefreshAnimation only records the wish through
			// startProgressWhenReady.
			if (Radio100137_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}


		// Volume buttons control media loudness
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ads
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null) {
			// This is the only place the rotation is read; it is stored in displayRotation.
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors derive the colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	private View trackInfoView;

	/**
	 * Vertical scroll of the track-info dialog. It is saved with the instance, reapplied after the
	 * dialog is filled, and reset to 0 for each newly shown dialog.
	 */
	int trackInfoScrollY;

	/**
	 * Play hands this activity's playlist to the service and starts it at the playlist's current
	 * index, or 0 without a playlist; pause and stop just send the service's actions. Previous and
	 * next go to the service only while it holds this station's list. Otherwise they move the
	 * local current index and redraw the list so the highlighted row follows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_STREAM;
					// The service supplies its own action strings and class, so these intents
					// target whichever service instance is bound.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
					startService(intent);
					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlaybackActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaybackActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a
				// playlist it starts from OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
					default:
						break;
				}
			}
		}
	}

	/**
	 * With -1 the colour comes from the toolbar theme's primary colour; any other value is used as
	 * given. The chosen colour tints the play, pause and stop buttons and colours the title and
	 * time text. toolbarTextColor starts as the same colour and becomes the theme's accent when a
	 * toolbar theme exists.
	 */
	private void applyToolbarColors(int toolbarColor) {

		if (toolbarColor == -1) {
			int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			// Without a toolbar theme, the field keeps its previous value.
			if (toolbarThemeResId != 0) {
				this.toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}
		} else {
			this.toolbarColor = toolbarColor;
		}
		this.toolbarTextColor = this.toolbarColor;
		int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId),
					this.toolbarColor);
		}

		// Player controls
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(this.toolbarColor);
		}

		TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(this.toolbarColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index with an item,
	 * an item that is not a live stream, and, for the ringtone type only, a phone radio. Each
	 * failure shows its own toast. When all pass, SetRingtoneService receives the item, the
	 * playlist folder and the type.
	 */
	private void setRingtoneFromTrack(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if ((!hasCellularRadio()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						// This refusal applies to the ringtone type only; notification and alarm
						// sounds are allowed on devices without telephony.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(EXTRA_AUDIO_ITEM, audioItem);
						intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
						intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Share is either promoted to the action bar with an icon or removed. The refresh item is kept
	 * only when the playlist needs a refresh action, and a spinner requested before the menu
	 * existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			// startRefreshAnimation and stopRefreshAnimation act on this item; while it is null
			// they only record the request.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Blink phase, flipped on every run of the blink runnable.
	 */
	private boolean timeVisible = false;

	// Makes the elapsed time blink while playback is paused
	private BlinkController blinkRunnable = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// timeVisible is the visibility applied on this run, so the view toggles on every
				// tick. The Preparing, Playing and Stopped cases stop the blinking and force the
				// view visible again.
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Created with the activity, so work posted to it runs on the main thread; the info-task
	 * callbacks use it for dialog work.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service position about once a second and updates the seek bar and time text. It
	 * reposts itself only while isPlaying is true, so pausing or stopping ends the loop. A
	 * position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// With no seek bar, the next tick is posted on the time view that
						// setTimeText has just looked up.
						currentTimeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
	};


	/**
	 * Looks up the time view lazily, because it lives in the controls inflated from the stub.
	 */
	private void setTimeText(String timeDisplay) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeDisplay);
		}
	}

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	/**
	 * Track requested through the AutoPlayTrack extra, -1 when none. It is consumed by
	 * refreshPlaylistView or onServiceConnected, whichever first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Moves the current index. Then, if the adapter has an item at that index and a service is
	 * held, it gives the service this playlist and sends its play action with the index. If the
	 * connection has dropped, binding is requested again; otherwise the now-playing views update
	 * at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter == null) ? null : adapter.getItem(index);

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_STREAM;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());

				// Pass navigation data to AudioService
				intent.putExtra(EXTRA_TRACK_INDEX, index);
				startService(intent);
				// Clearing the cached view makes updateNowPlayingUi fetch the title from the
				// service again.
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlayingUi();
				}
			}
		}
	}

	/**
	 * Also stores the text in statusText, which is saved with the instance and compared against
	 * no_track when playback stops.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display label; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int labelId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(labelId);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_RINGTONE_SET.equals(action)) {
			} else if (ACTION_SET_RINGTONE_ERROR.equals(action)) {
			}
		}
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventPrefix() {
		String name = "Radio";
		return name.toLowerCase() + "_event";
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps its playlist, then scrolls to the
	 * saved position. With both a playlist and a service, it runs auto-play once: the
	 * AutoPlayTrack index if one was given, else track 0 when autoPlayOnStart is set, and only
	 * when the service is stopped or paused on another list. Without a service it returns before
	 * clearing the flags, so onServiceConnected can handle auto-play later.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio100137));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrackIndex >= 0) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				// For example, if the service is paused on this same list, nothing is played, so
				// returning to a paused station does not restart it.
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				if (!autoPlayOnStart) {
					return;
				}
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * A named preference file, as opposed to getPreferences, which savePlaybackState and
	 * restoreListPosition use and which belongs to this activity class alone.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.ixlevan.usakentucky.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Uses the stored preference first, then the current playlist's mode, then the service's, then
	 * SEQUENTIAL. A stored string that is not a ShuffleMode name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		String storedMode = getAudioPreferences().getString(PREF_PLAYLIST_MODE, null);
		if (storedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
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
	 * Scrolls to the first completely visible row stored by savePlaybackState, or to 0 when
	 * nothing is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(PREF_SAVED_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * On connect, takes the service from the binder and refreshes the now-playing views and the
	 * blink. It then reconciles playlists: an empty service receives this list, while a service
	 * already holding the same list replaces this activity's copy, so both share one object.
	 * Finally it runs any pending auto-play under the same conditions as refreshPlaylistView and
	 * clears both flags.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// If get() returns null, audioService stays null and the checks below skip all the
			// work.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateNowPlayingUi();
			if (audioService != null) {
				if ((isPlaybackActive()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
					if (blinkRunnable != null) {
						blinkRunnable.start();
					}
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_STREAM;
						audioService.setAutoPlay(false);
					} else if (playlist.isSameAs(currentPlaylist)) {
						// Update trackList with current playlist data
						playlist = currentPlaylist;
						audioService.playerType = PLAYER_TYPE_STREAM;
						audioService.setAutoPlay(false);

						// The adapter switches to the service's object, so index changes the
						// service makes show up in the list.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}

					boolean isSame = playlist.isSameAs(audioService.getPlaylist());
					// The same condition as in refreshPlaylistView, evaluated after the possible
					// swap above.
					boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSame);
					if (autoPlayTrackIndex >= 0) {
						if (canAutoPlay) {
							playTrack(autoPlayTrackIndex);
						}
						autoPlayTrackIndex = -1;
						autoPlayOnStart = false;
					} else if (autoPlayOnStart) {
						if (canAutoPlay) {
							playTrack(0);
						}
						autoPlayOnStart = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	/**
	 * Static, so all instances share it; isParentReachable queries it.
	 */
	private static AndromoActivity.ParentReachability parentReachabilityChecker =
			new AndromoActivity.ParentReachability();

	@Override
	public void onItemClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id carries the action and the item id carries the track index;
	 * onContextItemSelected reads both back. Track info is offered only for a non-null item, and
	 * the ringtone entry only on a device with a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(REQUEST_GET_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellularRadio()) {
				menu.add(REQUEST_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(REQUEST_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(REQUEST_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(REQUEST_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio100137_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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

	/**
	 * Reads the track index from the item id, deferring to the base class for -1, and dispatches
	 * on the group id. Ringtone-type actions first make sure the app may write system settings,
	 * then continue through the storage permission. Cache actions use the bound cache service when
	 * present and otherwise start AudioCacheService with an intent. Unknown groups go to the base
	 * class; handled ones return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent = null;
		switch (item.getGroupId()) {
			case REQUEST_GET_TRACK_INFO: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						pendingTrackInfoItem = audioItem;
						// onPrepareDialog starts the lookup for pendingTrackInfoItem, so the item
						// must be set before the dialog is shown.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}
			break;
			case REQUEST_SET_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkPermissionThenSetRingtone(REQUEST_SET_RINGTONE, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
					}
				}
				break;
			case REQUEST_SET_NOTIFICATION:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						checkPermissionThenSetRingtone(REQUEST_SET_NOTIFICATION, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, trackIndex);
					}
				}
				break;
			case REQUEST_SET_ALARM:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						checkPermissionThenSetRingtone(REQUEST_SET_ALARM, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_ALARM, trackIndex);
					}
				}
				break;
			case REQUEST_SHARE:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String trackLabel = buildTrackLabel(audioItem);
							if (trackLabel.length() == 0) {
								// Current Track is invalid, just share webstation info
								trackLabel = getString(R.string.listening_to,
										ColorUtils.getColorName(this, stationId));
							}
							Intent sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
							intent = sendIntent;
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case REQUEST_PLAY_AFTER_DOWNLOAD: {
				AudioItem audioItem = (playlist == null) ? null : playlist.getItem(trackIndex);
				if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
					// The play intent and the nested load intent get separate request codes from
					// IdGenerator, so the system does not merge them into one PendingIntent.
					int requestId = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
					playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
					playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
					if (currentPlaylist != null) {
						playIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
					}
					playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio100137_PlaylistManager.getActionPrefix());
					if ((title != null) && !title.isEmpty()) {
						playIntent.putExtra(EXTRA_TITLE, title);
					}
					Intent loadIntent = Radio100137_PlaylistManager.createLoadIntent(this,
							STATION_DEFINITION_FILE_NAME);
					playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
					// Downloads and then plays: through the bound cache service when one is
					// available, otherwise through an AUTOPLAY download intent carrying the same
					// PendingIntent.
					if (pendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
						} else {
							intent = new Intent(ACTION_CACHE_DOWNLOAD,
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							intent.putExtra(EXTRA_AUTOPLAY, true);
							intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
							startService(intent);
						}
						getEventPrefix();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
			case REQUEST_CACHE_TRACK: {
				AudioItem audioItem = (playlist == null) ? null : playlist.getItem(trackIndex);
				// Live streams and non-downloadable items are not queued for caching.
				if ((audioItem != null) && audioItem.isDownloadable() &&
						(!audioItem.type.isLiveStream())) {
					if (audioCacheService == null) {
						intent = new Intent(ACTION_CACHE_DOWNLOAD,
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
						intent.putExtra(EXTRA_AUTOPLAY, false);
						startService(intent);
					} else {
						audioCacheService.download(audioItem.uri);
					}
				}
			}
			break;
			case REQUEST_CANCEL_CACHE_TRACK: {
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			break;
			case REQUEST_PLAY_TRACK:
			case REQUEST_PLAY_CACHED_TRACK:
				playTrack(trackIndex);
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			case REQUEST_PAUSE:
				// Pause and stop act only when the row is the current track of the list the
				// service holds; on any other row they do nothing.
				if ((audioService != null) && (playlist != null) &&
						(playlist.isSameAs(audioService.getPlaylist())) &&
						(playlist.isCurrentIndex(trackIndex))) {
					audioService.playerType = PLAYER_TYPE_STREAM;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case REQUEST_STOP:
				if ((audioService != null) && (playlist != null) &&
						(playlist.isSameAs(audioService.getPlaylist())) &&
						(playlist.isCurrentIndex(trackIndex))) {
					audioService.playerType = PLAYER_TYPE_STREAM;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case REQUEST_RESET: {
				// Here wasPlaying means the list needs redrawing: either the current track was
				// stopped and its cached progress zeroed, or only another track's progress was
				// zeroed.
				boolean wasPlaying = false;
				if ((audioService != null) && (playlist != null)) {
					if ((playlist.isSameAs(audioService.getPlaylist())) &&
							(playlist.isCurrentIndex(trackIndex))) {
						audioService.playerType = PLAYER_TYPE_STREAM;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgressBytes(playlist.getUri(trackIndex), 0);
						}
						wasPlaying = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgressBytes(playlist.getUri(trackIndex), 0);
						wasPlaying = true;
					}
					if (wasPlaying) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			case REQUEST_DELETE_CACHED_TRACK: {
				AudioItem audioItem = (playlist == null) ? null : playlist.getItem(trackIndex);
				if (audioItem != null) {
					if (audioCacheService == null) {
						intent = new Intent(ACTION_CACHE_DELETE,
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
						startService(intent);
					} else {
						audioCacheService.deleteCached(audioItem.uri);
					}
				}
			}
			break;
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A primaryColor of -1 leaves the controls' background unchanged. The dark colour always goes
	 * to applyToolbarColors, where -1 means using the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryColorDark) {

		if (primaryColor != -1) {
			toolbarSwatchColor = primaryColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColors(primaryColorDark);

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Saves the list position and playback state each time the activity leaves the foreground,
	 * then clears retainingInstance.
	 */
	@Override
	public void onPause() {
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Stores the first completely visible row (0 when none is) and, if there is a playlist, its
	 * state name and current index. The refresh menu action also calls this before rebuilding, so
	 * the position survives the new list.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION) {
				firstItem = 0;
			}
			// Restored by restoreListPosition() when the list is recreated
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_SAVED_LIST_INDEX, firstItem);
					if (playlist != null) {
						editor.putString(PREF_SAVED_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_SAVED_TRACK_INDEX, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds, unregisters the three receivers and drops the
	 * cached views. Clearing bindRequested lets the next onStart bind again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && (!Radio100137_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// These views are found again lazily. Clearing trackTitleView also makes
		// updateNowPlayingUi fetch the title from the service again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * The manager saves whatever its current playlist is, so this list is installed there before
	 * the save request is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Radio100137_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, STATION_DEFINITION_FILE_NAME);
		Radio100137_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Explains why the permission is needed; on OK it opens the system screen that grants this
	 * package write-settings access, and onActivityResult resumes the saved request on return.
	 * Cancel, back or any other button clears the pending pair.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int index) {
		pendingRequestWriteCode = requestCode;
		pendingRequestCode = index;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						// Cancel
						pendingRequestWriteCode = -1;
						pendingRequestCode = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings screen for this app rather than the
						// general list.
						intent.setData(Uri.parse("package:com.ixlevan.usakentucky"));
						startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
					}
					break;
					default:
						// Invalid
						pendingRequestWriteCode = -1;
						pendingRequestCode = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Pressing the back key is same as Cancel
				pendingRequestWriteCode = -1;
				pendingRequestCode = -1;
			}
		};
		showPermissionDialog(message, clickListener, cancelListener);
	}

	/**
	 * The result code from the settings screen is not consulted; canWriteSettings is asked
	 * directly. If access was granted, the saved request continues to the storage-permission step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestWriteCode != -1) && (pendingRequestCode != -1)) {
					checkPermissionThenSetRingtone(pendingRequestWriteCode, pendingRequestCode);
				}
			} else {
				// Permission not granted
				pendingRequestWriteCode = -1;
				pendingRequestCode = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * The request code names the sound type and pendingRequestCode names the track. An empty
	 * grantResults array means the request was cancelled. The pending pair is cleared afterwards
	 * whatever the outcome, even for codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case REQUEST_SET_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case REQUEST_SET_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingRequestCode, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}
		pendingRequestWriteCode = -1;
		pendingRequestCode = -1;
	}

	/**
	 * For expandable playlists, reacts to what the manager did while the activity was stopped. An
	 * EXPANDED status triggers a new expansion and SAVED a reload with a one-day max age; any
	 * other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio100137_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				loadExpandedPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining state; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds to AudioService unless a binding exists or is pending. Each of the three receivers is
	 * registered only when its field is null, so repeated starts do not register twice. The method
	 * ends by refreshing the now-playing views from whatever service is already held.
	 */
	@Override
	public void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if ((!serviceBound) && (!bindRequested)) {
			bindRequested = true;
			// BIND_AUTO_CREATE creates the service if needed; the binder arrives in
			// playerConnection.
			Intent serviceIntent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
			// Pass navigation data to AudioService
			serviceIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);

			// Bind to the service
			bindService(serviceIntent,
					playerConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(ACTION_STATE_CHANGED);
			intentFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(ACTION_POSITION_CHANGED);
			intentFilter.addAction(ACTION_TRACK_CHANGED);
			intentFilter.addAction(ACTION_AUDIO_SERVICE_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(ACTION_RINGTONE_SET);
			intentFilter.addAction(ACTION_SET_RINGTONE_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
			intentFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
			intentFilter.addAction(ACTION_PLAYLIST_SAVED);
			intentFilter.addAction(ACTION_PLAYLIST_EXPANDED);
			intentFilter.addAction(ACTION_PLAYLIST_MANAGER_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateNowPlayingUi();
	}

	/**
	 * Applies service broadcasts to the controls, but only while the service holds this station's
	 * playlist; broadcasts about another station are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaybackActive()) {
				return; // Different station is now playing, so ignore
			}
			if (ACTION_STATE_CHANGED.equals(action)) {
				String playbackStateText = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// valueOf throws for a missing or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateText);
				switch (state) {
					// Preparing shows the service's title, shows the pause button, stops the blink
					// and resets progress to zero.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((blinkRunnable != null) && (currentTimeView != null)) {
							blinkRunnable.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
					}
					break;
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((currentTimeView != null) && (blinkRunnable != null)) {
							blinkRunnable.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// On stop the title is cleared, unless it already reads no_track.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
					}
					break;
					case Playing: {
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if ((blinkRunnable != null) && (currentTimeView != null)) {
							blinkRunnable.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkRunnable != null) {
							blinkRunnable.start();
						}
					}
					break;
					default: {
					}
					break;
				}
				// Every state change redraws the rows, so each row's play state follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (ACTION_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					setTimeText(TimeFormatter.format(position));
				}

			} else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				// Empty text shows no_track. While the service is stopped, real text is blanked
				// instead, unless the title already reads no_track.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlaybackState playbackState = audioService.getState();
					if (playbackState == AudioService.PlaybackState.Stopped) {
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if (ACTION_TRACK_CHANGED.equals(action)) {
			} else if (ACTION_AUDIO_SERVICE_ERROR.equals(action)) {
				String text = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Before the menu exists it sets
	 * startProgressWhenReady, so onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the deferred request, so a later menu build does not start the spinner again.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Below API 23 there is no runtime grant for writing settings, so the method returns true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * True when the service holds the same list as this activity, whether it is playing, paused or
	 * stopped. The rest of the class uses it to tell this station's playback from another's.
	 */
	private boolean isPlaybackActive() {
		return (audioService != null) && (playlist != null) &&
				(playlist.isSameAs(audioService.getPlaylist()));
	}

	private int toolbarSwatchColor;

	private AudioService audioService;

	/**
	 * Set by cacheConnection. While it is null, cache actions go to AudioCacheService by intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * Writes every value onCreate restores. The dialog's scroll offset is read from its ScrollView
	 * only while the info dialog is showing; otherwise no offset is stored and onCreate falls back
	 * to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		outState.putString(LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TrackInfoScrollY, trackInfoScrollY);
			}
		}
		outState.putString(TrackInfoTitle, trackInfoTitle);
		outState.putString(TrackInfoAlbum, trackInfoAlbum);
		outState.putString(TrackInfoArtist, trackInfoArtist);
		outState.putString(TrackInfoYear, trackInfoYear);
		outState.putString(TrackInfoShoutcast, trackInfoShoutcast);
		outState.putString(TrackInfoDescription, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Builds the track-info alert around an inflated layout kept in trackInfoView, and an
	 * indeterminate progress dialog shown while an info task runs. Closing the info dialog clears
	 * showingTrackInfo. Cancelling the progress dialog cancels the running task and removes the
	 * dialog, so it is rebuilt and re-prepared the next time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progressDialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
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
			}
			case DIALOG_GETTING_TRACK_INFO: {
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// The task, the pending item and the dialog are only cleared here when a
						// task is running.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				return progressDialog;
			}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Runs each time a managed dialog is shown. For track info it sets the title, or a no-title
	 * text, and shows each optional section with its heading and divider only when its text is
	 * non-empty. For the progress dialog it starts the lookup for pendingTrackInfoItem: stream
	 * metadata for live streams, an asset task for bundled files and a remote task otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if ((showingTrackInfo) && (trackInfoView != null)) {
					TextView textView;
					TextView textTextView;
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title;
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							title = trackInfoTitle;
						} else {
							title = getString(R.string.track_has_no_title);
						}
						textView.setText(title);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textTextView != null) {
							textTextView.setText(trackInfoArtist);
							textTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textTextView != null) {
							textTextView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textTextView != null) {
							textTextView.setText(trackInfoAlbum);
							textTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textTextView != null) {
							textTextView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textTextView != null) {
							textTextView.setText(trackInfoYear);
							textTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textTextView != null) {
							textTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textTextView != null) {
							textTextView.setText(trackInfoShoutcast);
							textTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textTextView != null) {
							textTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textTextView != null) {
							textTextView.setText(trackInfoDescription);
							textTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll happens after layout, once the text's
								// height is known.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (textTextView != null) {
							textTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A stream whose URI equals lastBadHtml skips the network query and shows
						// title-only info.
						if (isDifferentFromLastHtml(item.uri)) {
							pendingTrackInfoItem = item;
							StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
								@Override
								public void onResolved(TrackInfo2 trackInfo) {
									showTrackInfo(item, trackInfo);
								}
							};
							StreamInfoTask shoutcastTask = new StreamInfoTask(listener);
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						pendingTrackInfoItem = item;
						// The same callback serves both the asset task and the remote task.
						TrackInfoCallback listener = new Radio100137$16(this, item);
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								String path = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								// With a non-empty playlist folder, the asset path is folder/uri;
								// otherwise the URI alone is the asset path.
								if ((folder != null) && (!"".equals(folder))) {
									path = folder + "/" + path;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											showTrackInfo(item, TrackInfo2.empty());
										}
									});
								}
							}
						} else {
							RemoteInfoTask m3uTask = new RemoteInfoTask(listener);
							trackInfoTask = m3uTask;
							m3uTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item, the progress dialog is removed once this call has
					// returned.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
			}
			break;
		}
	}

	protected int toolbarColor = -536870913;

	protected int toolbarTextColor = -536870913;

	/**
	 * The running lookup, kept so that dialog cancel and onDestroy can stop it; showTrackInfo
	 * clears it when a result arrives.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Cancels any running lookup and drops the service reference before the base class tears down.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Acts only while the service holds this station's list. With a current track it refills the
	 * title if the view cache was cleared, shows the position (0:00 for -1) and starts the
	 * one-second updater while playing; without one it shows 0:00. The play and pause buttons then
	 * follow isPlaying.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null) {
			if (isPlaybackActive()) {
				if (audioService.hasCurrentTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
					if ((audioService.isPlaying()) && (currentTimeView != null)) {
						currentTimeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				} else {
					setTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Handled items return true. The shuffle items are applied without being marked consumed, so
	 * the base class also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
			case R.id.refresh: {
				// Saves the scroll position first, so restoreListPosition returns to it once the
				// rebuilt list arrives.
				savePlaybackState();
				loadExpandedPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				consumed = true;
			}
			break;
			case R.id.share: {
				// The share text comes from the service's now-playing title and URI when it has a
				// track, otherwise from the selected playlist item. If neither gives text, the
				// station fallback below is used.
				String trackTitle = "";
				if ((audioService != null) && (audioService.hasCurrentTrack())) {
					// Get title of Current Service Track
					String serviceTitle = audioService.getNowPlayingText();
					if ((serviceTitle != null) && (serviceTitle.length() > 0) && (!(serviceTitle.equals(getString(R.string.no_track))))) {
						trackTitle = getString(R.string.listening_to, serviceTitle);
					}
					// Append URI
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.hasShareableUri())) {
						if (trackTitle.length() > 0) {
							trackTitle += " ";
						}
						trackTitle += currentItem.uri;
					}
				} else {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						// Get AudioItem from Current selected playlist item
						AudioItem currentItem = playlist.getCurrentItem();
						trackTitle = buildTrackLabel(currentItem);
					}
				}
				if (trackTitle.length() == 0) {
					// Current Track is invalid, just share webstation info
					trackTitle = getString(R.string.listening_to,
							ColorUtils.getColorName(this, stationId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
				startActivity(sendIntent);
				consumed = true;
			}
			break;

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			consumed = true;
			break;
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			break;
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
			}
			break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
			}
			break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
			}
			break;
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				consumed = true;
			}
			break;
			default:
		}

		if (consumed) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The item whose info is being fetched. It is saved with the instance, so the progress dialog
	 * can restart the lookup after recreation.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * True while the track-info dialog is open; saved and restored so the dialog's contents are
	 * refilled after recreation.
	 */
	boolean showingTrackInfo;

	private boolean shareEnabled = true;

	@Override
	protected boolean isParentReachable() {
		return parentReachabilityChecker.isReachable(this, "material");
	}

	private boolean ringtoneEnabled = true;

	/**
	 * Clears the pending request at once and posts the UI work to handler, so it runs on the main
	 * thread after the current call returns. With empty info only the item's title is shown.
	 * Otherwise the stream's song title follows the title after a blank line, and the stream
	 * section lists online state, current and unique listeners, peak, maximum and bitrate, one per
	 * line.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
		pendingTrackInfoItem = null;
		trackInfoTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// This is an identity comparison, so only the exact object TrackInfo2.empty()
					// returns counts as empty here.
					if ((trackInfo == null) || (trackInfo == TrackInfo2.empty())) {
						// Just show title
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					} else {
						// Show MP3 or Shoutcast metadata
						String separator = System.getProperty("line.separator");
						trackInfoTitle = audioItem.title;
						if ((trackInfo.getSongTitle().length() > 0)) {
							trackInfoTitle += separator + separator + trackInfo.getSongTitle();
						}
						// A non-zero status counts as online.
						trackInfoShoutcast =
								getString((trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
										separator +
										getString(R.string.metadata_current_listeners,
												trackInfo.currentListeners, trackInfo.uniqueListeners) +
										separator +
										getString(R.string.metadata_peak_listeners,
												trackInfo.peakListeners) +
										separator +
										getString(R.string.metadata_max_listeners,
												trackInfo.maxListeners) +
										separator +
										getString(R.string.metadata_bitrate,
												trackInfo.bitrate);
					}
					// Artist, album and year are blanked here, so onPrepareDialog hides those
					// three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					// Show the popup dialog with the track metadata
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastHtml(audioItem.uri);
				}
			});
		}
	}

	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	private boolean showShareAction = true;

	private MenuItem refreshMenuItem;

	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Reconciles the cache service's entries with the files on disk and with playback. Downloaded
	 * flags follow whether the cached file exists, queued items are handed over for download, and
	 * this station's current track is marked streaming, playing or paused while other items lose
	 * those marks. It checks for cancellation before each item, and onPostExecute redraws the list
	 * only if something changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio100137 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean isChanged = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// isOnWifi holds NetworkState.isStorageAvailable and gates the on-disk checks;
				// isOnCellular holds NetworkState.isAvailable and gates queued downloads.
				boolean isOnWifi = NetworkState.isStorageAvailable();
				boolean isOnCellular = NetworkState.isAvailable();
				if (activity.audioService != null) {
					boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another station's list is active, items are compared against
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = (playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) break;
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									// An entry stays marked downloaded only while storage is
									// available and its file present.
									boolean isOnDevice = ((isOnWifi) && (activity.cachedFileExists(cacheItem.fileName)));
									if (!isOnDevice) {
										activity.audioCacheService.setDownloaded(uri, false);
										isChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isOnDevice = ((isOnWifi) && (activity.cachedFileExists(cacheItem.fileName)));
									if (isOnDevice) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									isChanged = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With a network, queued items are handed to the cache
								// service for download, except live or non-cacheable ones.
								if ((isOnCellular) && (state == CacheItem.CacheState.QUEUED)) {
									if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									if ((!playlistActive) || (!isCurrentItem)) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										isChanged = true;
									}
								}
							}
							if (playlistActive && isCurrentItem) {
								// Current track in active playlist
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										isChanged = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										isChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									isChanged = true;
								}
							}
						}
					}
				} else {
					// Without a service only the on-disk reconciliation runs; play states are left
					// alone.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) break;
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean isOnDevice = ((isOnWifi) && (activity.cachedFileExists(cacheItem.fileName)));
									if (!isOnDevice) {
										activity.audioCacheService.setDownloaded(uri, false);
										isChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isOnDevice = ((isOnWifi) && (activity.cachedFileExists(cacheItem.fileName)));
									if (isOnDevice) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									isChanged = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				;

			}
			return isChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Does nothing when cancelled; otherwise redraws only if doInBackground reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean isChanged = (Boolean) result;
			if (!isCancelled()) {
				if ((isChanged) && (activity.recyclerView != null)) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Supplies audioCacheService for the cache actions and the sync task. On connect it selects
	 * the shared cache file and preloads this station's cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.preloadCache("Radio100137_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheConnectionInfo = null;
		}
	};

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

}
