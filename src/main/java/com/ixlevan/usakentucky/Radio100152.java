/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and keeps it in
 * step with a bound AudioService and with Radio100152_PlaylistManager through local broadcasts.
 * onCreate either builds the playlist directly from four resource arrays or asks the manager to
 * load a saved JSON copy; the manager answers with broadcasts that PlaylistManagerReceiver turns
 * into an adopted, service-synced playlist. onStart binds the service and registers three
 * receivers, and onStop undoes both and saves the playlist. AudioServiceReceiver mirrors playback
 * state into the controls, seek bar and a blinking time label. Ringtone requests from the row
 * context menu pass through write-settings and storage permission steps, with pendingRingtoneType
 * and pendingTrackIndex carrying the request across dialogs and callbacks.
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
 * Serves as its own click listener for the transport buttons, and as the row-click and row
 * context-menu listener for PlaylistAdapter. refreshPlaylistView passes this activity to the
 * adapter in all three roles.
 */
public class Radio100152 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	@Override
	protected boolean isParentReachable()
	{
		// The static ParentReachability instance is shared by every instance of this activity and
		// is checked against the "material" key.
		return parentReachability.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent activities are taken from a string-array resource rather than hard-coded
		// here.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not yet resolved. onCreate replaces it with the theme accent color from ColorUtils.
	 * Both share paths then use its color name as fallback text when no track text can be built.
	 */
	int defaultColor = -1;
	private int toolbarColor;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Flipped on every blink tick, so it alternates the time label between hidden and shown.
	 */
	private boolean timeBlinkOn = false;
	// Toggles the visibility of the current time on each blink
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			// currentTimeView is looked up lazily by setCurrentTime, so blinking has no effect
			// until a time has been shown at least once.
			if (currentTimeView != null)
			{
				// The flag is applied before it is flipped. Starting from false, the first tick
				// hides the label, the next shows it, and so on.
				currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});
	/**
	 * Created while the activity is constructed, so runnables posted through it run on the main
	 * thread; track-info results and dialog removals are delivered this way.
	 */
	private final Handler handler = new Handler();
	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int rotation = -1;
	private CacheSyncTask cacheSyncTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheBinding cacheBinding;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private String statusText;
	private MenuItem refreshItem;
	/**
	 * True when refresh progress was requested before the refresh menu item existed.
	 * onCreateOptionsMenu replays it, and it is saved in the instance state.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the options menu keeps the refresh item. It is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private boolean showShareAction = true;
	/**
	 * One-shot request to start track 0. It is consumed by whichever of refreshPlaylistView or
	 * onServiceConnected first has both a playlist and a service.
	 */
	private boolean autoPlayOnStart;
	/**
	 * One-shot request for a specific track from the launching intent; -1 means none.
	 */
	private int autoPlayTrack = -1;

	// Playlist
	private Playlist playlist;

	// Audio service
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is issued, so onStart does not bind a second time while a
	 * connection is still pending.
	 */
	private boolean serviceBinding = false;

	// Context menu
	private boolean ringtoneAllowed = true;
	/**
	 * These flags gate both the context menu entries and the matching handlers in
	 * onContextItemSelected; all start out true.
	 */
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;

	private static boolean sDefaultEnabled = true;

	/**
	 * A single Toast is kept and its text replaced, so rapid messages reuse the same toast object
	 * instead of creating new ones.
	 */
	private Toast toast = null;
	/**
	 * Tint used for the control icons and texts until applyTint, which onCreate calls, overwrites
	 * it.
	 */
	private int tintColor = 0xdfffffff;
	private int tintAccent = 0xdfffffff;

	// Broadcast receivers and manager
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	// For context menu item selected
	private int pendingRingtoneType = -1;
	/**
	 * A pending ringtone request: one of the REQUEST_ codes and a playlist index, both -1 when
	 * nothing is pending. The pair survives the permission dialogs, the system settings screen and
	 * the permission callback, and every exit path resets both.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * These values double as the runtime-permission request codes, so onRequestPermissionsResult
	 * can tell which kind of sound was requested.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;

	/**
	 * These are the values sent to SetRingtoneService. The alarm value (4) differs from
	 * REQUEST_ALARM (3), so REQUEST_ codes must be translated before use, as
	 * requestRingtonePermission does.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int SETTINGS_REQUEST_CODE = 50;

	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

	/**
	 * Builds share text in the form "title (album, artist, year) uri". For example, title "Song",
	 * no album, artist "Band" and year "1999" give "Song (Band, 1999)", followed by the uri when
	 * it is shareable. The result is always wrapped in the listening_to format string, even when
	 * empty.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// The parenthesis is added only when at least one of the three extra fields is
				// non-empty, so a bare title gets no "()".
				if (haveAlbum || haveArtist || haveYear)
				{
					title += " (";
					if (haveAlbum)
					{
						title += album;
						if (haveArtist)
						{
							title += ", " + artist;
						}
						if (haveYear)
						{
							title += ", " + year;
						}
					}
					else if (haveArtist)
					{
						title += artist;
						if (haveYear)
						{
							title += ", " + year;
						}
					}
					else if (haveYear)
					{
						title += year;
					}
					title += ")";
				}
				// The uri is appended after a space only for items whose uri is shareable.
				if (item.hasShareableUri())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			}
			else
			{
				// Without a title, the raw uri is used on its own; the shareable check does not
				// apply on this path.
				String path = item.uri;
				if (path != null && path.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		// A null item, or one with neither title nor uri, still yields the listening_to text with
		// an empty argument.
		return getString(R.string.listening_to, text);
	}

	private void requestRingtonePermission(int type, int trackIndex)
	{
		// The request is stored first, because the rationale dialog and onRequestPermissionsResult
		// read it back later rather than receiving it as arguments.
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		// Storage write permission is needed before SetRingtoneService is started. When it is
		// already granted, execution falls through to the switch below and the ringtone is set
		// immediately.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain why we're requesting permission:
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
								// Request the permission:
								int type = pendingRingtoneType;
								// The pending type is used as the request code, so
								// onRequestPermissionsResult can map the answer back to a ringtone
								// type.
								ActivityCompat.requestPermissions(Radio100152.this,
										new String[]
												{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
								break;
							// Negative, or any other button value, abandons the request so a later
							// settings or permission result does not act on it.
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Dismissing the dialog by back or outside touch clears the request the
						// same way the negative button does.
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
				// Bail out; we'll come back here if user says yes to asking
				// permission.
				return;
			}
			else
			{
				// Just ask
				ActivityCompat.requestPermissions(this, new String[]
						{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
				// Bail out; we'll come back when result is known.
				return;
			}
		}
		// No need to ask if we already have permission:
		switch (type)
		{
			// Each REQUEST_ code is translated to its RINGTONE_TYPE_ value; for example,
			// REQUEST_ALARM (3) becomes RINGTONE_TYPE_ALARM (4).
			case REQUEST_RINGTONE:
				setRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION:
				setRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM:
				setRingtone(trackIndex, RINGTONE_TYPE_ALARM);
				break;
			default:
				break;
		}
		// No asynchronous callback follows on this path, so the request is cleared right away.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Handles manager broadcasts. LOADED adopts the saved playlist, syncs it to the service,
	 * redraws and writes it back. NOT_LOADED falls back to expandPlaylist. EXPANDED adopts the
	 * rebuilt playlist and hides the refresh progress. ERROR hides the progress only for
	 * ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixlevan.usakentucky.Radio100152.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the activity's playlist is replaced. It is true when the service
				// has no playlist or is on the same list, so a service playing a different list is
				// not moved onto this one.
				boolean shouldPlay = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Repeat mode is reset to OFF on every load, while shuffle comes from
				// getShuffleMode, so a stored shuffle choice wins over whatever the file held.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the playlist over through its static current playlist, not
				// through the intent.
				Playlist loadedPlaylist = Radio100152_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					// On the LOADED path the adopted list is saved again; savePlaylistToFile first
					// republishes it to the manager.
					savePlaylistToFile();
					if (shouldPlay)
					{
						audioService.setPlaylist(playlist);
						// The service gets player type 3 here, as everywhere this activity hands
						// it a playlist.
						audioService.playerType = 3;
					}
					updateNowPlaying();
					// If the service is paused on this list, the time label starts blinking again
					// after the reload.
					if (audioService != null
							&& isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlink();
					}
				}
			}
			else if ("com.ixlevan.usakentucky.Radio100152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.ixlevan.usakentucky.Radio100152.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean shouldPlay = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio100152_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					if (shouldPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Progress is hidden even when the manager returned no playlist, so the refresh
				// spinner does not stay on.
				hideRefreshProgress();
			}
			else if ("com.ixlevan.usakentucky.Radio100152.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.ixlevan.usakentucky.Radio100152.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra carries the name of a PlaylistStatus constant and is turned
				// back into the enum with valueOf.
				String status = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus svcStatus = PlaylistStatus.valueOf(status);
					switch (svcStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Makes the service and the activity share one playlist object. If the service has no
	 * playlist, the given one is simply handed over. If the service holds a different object for
	 * the same list, the current track index is carried over first. If the service is on another
	 * list, the method returns without changing the service.
	 */
	private void syncPlaylist(Playlist playlist)
	{
		if (audioService != null && playlist != null)
		{
			// We're about to replace audio service's playlist with the one
			// we've just read or expanded, so that audio service and activity
			// use the same playlist object.
			Playlist audioServicePlayList = audioService.getPlaylist();
			if (audioServicePlayList != null)
			{
				Playlist.prepare();

				// In both receiver branches this.playlist already refers to the argument, so this
				// branch runs only when the service's object differs from the newly adopted one.
				if (audioServicePlayList.equals(this.playlist) == false)
				{
					if (audioServicePlayList.isSameAs(playlist) == false)
					{
						// If the played list is different from the loaded
						// playlist, we don't want to sync.
						return;
					}
					// The service's own index is trusted only when its item matches the service's
					// current item; otherwise the current item is searched in the new list, first
					// by item and then by uri.
					int trackIndex = audioServicePlayList.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(audioServicePlayList.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							trackIndex = playlist.indexOf(item);
							if (trackIndex == -1)
							{
								trackIndex = playlist.indexOfUri(item.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					// An index that is still invalid, for example -1 when the current item is in
					// neither list, leaves the new list's index unchanged.
					if (playlist.isValidIndex(trackIndex))
					{
						// Set playlist index to current track
						playlist.setCurrentIndex(trackIndex);
					}
				}
				// The playback state is copied whenever the service had a playlist, so
				// saveScrollPosition can store its name later.
				playlist.playbackState = audioService.getState();
			}
			// Reached when the service had no playlist or is on the same list; from here both
			// sides use the same object.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Starts a rebuild of the playlist from the four resource arrays. The manager first gets a
	 * list built without tracks that carries the name, source, modes and id; these match
	 * the direct build in onCreate, so keep both in step. The result is saved to the same file
	 * that loadPlaylist reads.
	 */
	private void expandPlaylist()
	{
		// An explicit intent to the manager service, so only that component receives the EXPAND
		// action.
		Intent intent = new Intent("com.ixlevan.usakentucky.Radio100152.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio100152_PlaylistManager.class);
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.name = "Radio100152/radio_playlist_22";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.id = getClass().getName();
		// The track-less list is published before startService, so the manager already has it when
		// it handles the intent.
		Radio100152_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		// Only the resource ids of the four arrays are sent; the manager reads the arrays itself.
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100152_track_files);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100152_track_titles);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100152_track_descriptions);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100152_track_types);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100152_playlist.json");
		// The save request travels with the expand request, so the EXPANDED branch of
		// PlaylistManagerReceiver has no save call of its own.
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// If the refresh item does not exist yet, this only marks the progress as pending for
		// onCreateOptionsMenu.
		showRefreshProgress();
	}

	/**
	 * Attaches or updates the adapter, restores the saved scroll row and then consumes any
	 * one-shot autoplay request. Autoplay happens only when the service is stopped, or paused on
	 * another list. For example, with the service paused on list X and autoPlayTrack 2, track 2 of
	 * this list starts. If the service is playing, nothing starts but the request is still
	 * cleared.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			// The adapter is created once with this activity as its click, context-menu and item
			// listener; later calls only swap its playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100152));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && playingThis == false))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			}
			else if (autoPlayOnStart)
			{
				boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && playingThis == false))
				{
					playTrack(0);
				}
				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * Name of the shared preferences file that holds the shuffle and repeat choices. LIST_INDEX,
	 * PLAYER_STATE and CURRENT_TRACK go instead to this activity's own getPreferences file.
	 */
	private static final String PLAYER_PREFS = "com.ixlevan.usakentucky.AudioActivity";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String LIST_INDEX = "listIndex";

	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences(PLAYER_PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row, the playlist's playback state name and its current
	 * index. A RecyclerView.NO_POSITION result, for instance when no row is fully visible, is
	 * stored as 0. commit writes synchronously, so the values are on disk before onPause returns.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentIndex == RecyclerView.NO_POSITION)
			{
				currentIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX, currentIndex);
					if (playlist != null)
					{
						// playbackState must be non-null whenever a playlist is set.
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						// getCurrentIndex can be -1 when no track is selected, and that value is
						// stored as is.
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * With nothing saved the list scrolls to row 0. Only the row is restored; the playback state
	 * and track entries written alongside it are not read here.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int currentIndex = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(currentIndex);
			}
		}
	}

	/**
	 * Picks the shuffle mode in priority order: the stored PLAYER_PREFS value, then the activity
	 * playlist's mode, then the service's mode, then SEQUENTIAL. A stored name that is not a
	 * ShuffleMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences playerPrefs = getPlayerPreferences();
		String storedMode = playerPrefs != null ? playerPrefs.getString(PLAYLIST_MODE, null) : null;
		if (storedMode != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	@Override
	protected void onToolbarSwatchReady(int primary, int accent)
	{
		// -1 means no primary color was found. The controls background then keeps its layout
		// color, but the tint below is still applied.
		if (primary != -1)
		{
			toolbarColor = primary;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyTint(accent);
	}

	/**
	 * Resolves tintColor and tintAccent, then colors the play, pause and stop icons and the title
	 * and time texts with tintColor. With accent -1 the toolbar theme's primary color is used. If
	 * the theme attribute resolves to 0, tintColor keeps its previous value, initially the default
	 * white.
	 */
	private void applyTint(int accent)
	{
		if (accent == -1)
		{
			int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeRes != 0)
			{
				tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
			}
		}
		else
		{
			tintColor = accent;
		}
		// tintAccent starts equal to tintColor and is replaced by the theme's accent color only
		// when the toolbar theme resolves; getAccentColor gets tintColor as its fallback.
		tintAccent = tintColor;
		int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeRes != 0)
		{
			tintAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), tintColor);
		}

		ImageView v = (ImageView)findViewById(R.id.play);
		if (v != null)
		{
			v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.pause);
		if (v != null)
		{
			v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView view = (TextView)findViewById(R.id.track_title);
		if (view != null)
		{
			view.setTextColor(tintColor);
		}
		view = (TextView)findViewById(R.id.time_current);
		if (view != null)
		{
			view.setTextColor(tintColor);
		}
		v = (ImageView)findViewById(R.id.stop);
		if (v != null)
		{
			v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Inflated once in onCreateDialog and reused by onPrepareDialog to fill fields and by
	 * onSaveInstanceState to read the scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the contents of the track-info dialog. fillTrackInfo sets them,
	 * and they round-trip through the saved instance state so a recreated dialog shows the same
	 * text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null while the progress dialog is up, and it
	 * is saved as a parcelable so a fetch interrupted by recreation starts again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task; the progress dialog's cancel and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile because task callbacks may reach it from another thread; isNewBadHtml compares
	 * track uris against it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist the manager must expand. It decides
	 * between loading and direct building, whether the playlist is saved in onStop and whether
	 * onRestart reloads it.
	 */
	private boolean playlistExpandable;

	@Override
	public final void onItemClick(int index)
	{
		// A negative index, such as RecyclerView.NO_POSITION, is ignored rather than passed to
		// playTrack.
		if (index < 0)
		{
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	private static String getEventName()
	{
		// Always returns "radio_event".
		String name = "Radio".toLowerCase() + "_event";
		return name;
	}

	/**
	 * Each entry uses the row index as its item id and the action as its group id;
	 * onContextItemSelected decodes both. The ringtone entry appears only on devices with
	 * telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null || playlist.isValidIndex(index) == false)
		{
			return;
		}
		// Build context menu based on current index
		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(AUDIO_CONTEXT_MENU_GROUP_GET_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && hasTelephony())
		{
			menu.add(AUDIO_CONTEXT_MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed)
		{
			menu.add(AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed)
		{
			menu.add(AUDIO_CONTEXT_MENU_GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed)
		{
			menu.add(AUDIO_CONTEXT_MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Ignores every broadcast unless the service's playlist is the same list as this activity's.
	 * STATE_CHANGED drives the controls, time label and blinking. POSITION_CHANGED moves the seek
	 * bar and time. NOW_PLAYING_TEXT_CHANGED and ERROR update the title line. After a state change
	 * the adapter is notified so the rows redraw.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist() == false)
			{
				return;
			}
			if ("com.ixlevan.usakentucky.broadcast.STATE_CHANGED".equals(action))
			{
				String stateDesc = intent.getStringExtra("com.ixlevan.usakentucky.extra.STATE");
				intent.getIntExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateDesc))
				{
					case Preparing:
						// Preparing shows the pause control, resets the progress display to 0:00
						// and stops blinking.
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayControls(true);
						resetBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updateNowPlaying();
						updatePlayControls(true);
						resetBlink();
						break;
					// Paused leaves the play control showing.
					case Paused:
						updatePlayControls(false);
						// For Pause, we want time to blink so user can see it
						// is paused and not stuck
						startBlink();
						break;
					case Stopped:
						resetProgress();
						updatePlayControls(false);
						resetBlink();
						// The title is blanked only when it is not already the no_track text; if
						// the last text was no_track, it stays visible.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// recyclerView is assigned in onCreate before any receiver is registered in
				// onStart.
				RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
				if (rvAdapter != null)
				{
					rvAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED".equals(action))
			{
				// onStop nulls seekBar, so when it is missing only the time text is updated.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeStr = TimeFormatter.format(position);
					setCurrentTime(timeStr);
				}
				else
				{
					int position = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
					String timeStr = TimeFormatter.format(position);
					setCurrentTime(timeStr);
				}
			}
			else if ("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT");
				// Empty or missing text falls back to the no_track string.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& statusText.equals(getString(R.string.no_track)) == false)
					{
						// Only set to blank if text is valid, audio is
						// stopped, and we're not already showing "no track".
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.ixlevan.usakentucky.broadcast.ERROR".equals(action))
			{
				// The service's error message replaces the title line; a missing message leaves
				// the title unchanged.
				String text = intent.getStringExtra("com.ixlevan.usakentucky.extra.ERROR_MESSAGE");
				if (text != null)
				{
					setTrackTitle(text);
				}
			}
		}
	}

	private void showToast(String message)
	{
		// Null or empty messages are ignored, which lets setRepeatMode and setShuffleMode pass
		// null to stay silent.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is recorded even when the view is missing, because the Stopped branch and
		// onSaveInstanceState read it.
		statusText = title;
		// The view is looked up lazily; onStop and playTrack null the reference so it is found
		// again.
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String time)
	{
		// Cached lazily like trackTitleView; the blink code needs this reference to be set.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Checks, in order, mounted storage, a playlist, a valid index, a non-live-stream item and
	 * telephony for the ringtone type, and shows a toast at the first failure. Only when all pass
	 * does it start SetRingtoneService with the item, the playlist folder and the ringtone type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						// The telephony check applies only to the ringtone type; notification and
						// alarm sounds skip it.
						if (hasTelephony() == false && ringtoneType == RINGTONE_TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only RINGTONE_TYPE_ values; any other, such as REQUEST_ALARM (3), throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
			case RINGTONE_TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RINGTONE_TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private static boolean isExternalStorageMounted()
	{
		// Only the MEDIA_MOUNTED state counts; a read-only or absent volume fails this check.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE makes the
	 * result false.
	 */
	private boolean hasTelephony()
	{
		boolean result = false;
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			result = true;
		}
		return result;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ixlevan.usakentucky.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies the mode to the service and the activity's playlist and persists its name under
	 * REPEAT_MODE. Menu actions pass a null message and stay silent; the repeat indicator passes a
	 * toast text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		Playlist.RepeatMode mode = repeatMode;
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences playerPrefs = getPlayerPreferences();
		if (playerPrefs != null)
		{
			SharedPreferences.Editor editor = playerPrefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Updates the activity's playlist and the service's playlist, which may be a different object.
	 * It then stores the mode under PLAYLIST_MODE, which getShuffleMode reads first on later
	 * calls.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		Playlist.ShuffleMode mode = shuffleMode;
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist audioPlaylist = null;
		if (audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = mode;
		}

		SharedPreferences playerPrefs = getPlayerPreferences();
		if (playerPrefs != null)
		{
			SharedPreferences.Editor editor = playerPrefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Re-finds the seek bar after onStop has cleared it, then puts both the bar and the time label
	 * back to zero.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		// Set text to 0:00
		setCurrentTime("0:00");
	}

	/**
	 * Stopping alone could leave the label hidden mid-blink, so it is forced visible. This happens
	 * only once the label view is known.
	 */
	private void resetBlink()
	{
		if (blinkController != null && currentTimeView != null)
		{
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink()
	{
		if (blinkController != null)
		{
			blinkController.start();
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// Compares lists with isSameAs, so a different object holding the same list still counts
		// as playing this playlist.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Refreshes the title, time and play/pause controls from the service, only when it is on this
	 * activity's list. While playing, it schedules progressUpdater one second ahead, and
	 * progressUpdater keeps itself going from there.
	 */
	private void updateNowPlaying()
	{
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				// The title is taken from the service only when the view has not been looked up
				// yet, as after onStop or playTrack cleared it.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				// A position of -1 is shown as 0:00.
				if (seekPosition != -1)
				{
					String timeStr = TimeFormatter.format(seekPosition);
					setCurrentTime(timeStr);
				}
				else
				{
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setCurrentTime("0:00");
			}
			boolean playing = audioService.isPlaying();
			updatePlayControls(playing);
		}
	}

	/**
	 * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver answers the
	 * latter by expanding the arrays again.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.ixlevan.usakentucky.Radio100152.PlaylistManager.action.LOAD", null, this,
				Radio100152_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100152_playlist.json");
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.ixlevan.usakentucky.Radio100152.PlaylistManager.action.SAVE", null, this,
				Radio100152_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100152_playlist.json");
		// The manager receives the playlist through its static field before the SAVE intent is
		// handled.
		Radio100152_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_PROGRESS_PENDING = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Extras read from the launching intent rather than from the saved state.
	 */
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_STARTED_FROM_NOTIFICATION = "fromNotification";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The broadcast manager is needed by onStart's receiver registration, which runs after
		// onCreate.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio100152_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			// The controls stub is replaced by the radio controls layout. With NO_ID, the inflated
			// view keeps the id from its own layout.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			// Inflate the layout
			View v = stub.inflate();
			if (v == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Setup controls
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Setup the recyclerview and layout manager
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1)
		{
			defaultColor = ColorUtils.getAccentColor(this);
		}

		boolean showingInfo;
		if (savedInstanceState != null)
		{
			showingInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			// A saved pending item means a track-info fetch was interrupted; showingInfo is then
			// treated as true when choosing the playlist's maximum age below.
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingTrackItem != null)
			{
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean(STATE_PROGRESS_PENDING);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_IS_PLAYLIST_EXPANDABLE);
		}
		else
		{
			showingInfo = false;
		}
		boolean startedFromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// The autoplay track is honoured only on a fresh start, so recreating the activity
			// does not replay it.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1) : -1;
			startedFromNotification = intent.getBooleanExtra(EXTRA_STARTED_FROM_NOTIFICATION, false);
		}
		// Playing from the start is requested only for a fresh launch that did not come from a
		// notification.
		autoPlayOnStart = savedInstanceState == null && startedFromNotification == false;

		// Load playlist file or expand playlist:
		if (Radio100152_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio100152_track_types, R.array.Radio100152_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 = 24 hrs
				long maxAge = !showingTrackInfo && !showingInfo ? 24 * 60 * 60 * 1000L : 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				// Non-expandable lists are built here in one step with their tracks, so no manager
				// broadcast follows and the view is filled right away.
				String playlistName = "Radio100152/radio_playlist_22";
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.name = playlistName;
				playlistBuilder = playlistBuilder.addTracks(this, R.array.Radio100152_track_files, R.array.Radio100152_track_titles,
						R.array.Radio100152_track_descriptions, R.array.Radio100152_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.id = getClass().getName();
				playlist = playlistBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// On recreation playlistExpandable and needRefreshAction already came from the bundle,
			// so they are recomputed only on a fresh start.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio100152_track_types,
						R.array.Radio100152_track_files);
			}
			if (Radio100152_PlaylistManager.isExpanding(this))
			{
				// An expansion already in progress gets its refresh progress shown, or marked
				// pending until the menu exists.
				showRefreshProgress();
			}
		}
		// Hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
		// -1 makes applyTint take the toolbar theme's primary color until onToolbarSwatchReady
		// supplies an accent.
		applyTint(-1);
	}

	/**
	 * Ids for the managed dialogs shown through showDialog and removed with removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * True while the track-info dialog is open. Its OK button and cancel clear it, and it is saved
	 * with the instance state.
	 */
	boolean showingTrackInfo;

	/**
	 * Builds the track-info dialog around a freshly inflated view kept in trackInfoView, or an
	 * indeterminate progress dialog for fetching. Any other id falls back to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the task and removes the dialog, so the next showDialog
						// builds a fresh one and onPrepareDialog starts a new fetch.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				result = dialog;
				break;
		}
		if (result == null)
		{
			result = super.onCreateDialog(id);
		}
		return result;
	}

	/**
	 * Runs before every showing of a managed dialog. For track info it fills each section, hiding
	 * its heading, line and text when the value is empty. For example, an empty artist hides all
	 * three artist views. For the progress dialog it starts the fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (text != null)
					{
						text.setText(
								trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Artist
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Album
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Year
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Shoutcast
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Description
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll offset is applied in a posted runnable so it runs after
							// the dialog has been laid out. The offset is 0 for new results and
							// the saved value after recreation.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
			case DIALOG_GETTING_TRACK_INFO:
			{
				// Because this runs on every prepare, a progress dialog reshown after recreation
				// restarts the fetch for the restored item.
				final AudioItem item = pendingTrackItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A live stream is queried only when its uri differs from lastBadHtml;
						// otherwise an empty result is delivered at once.
						if (isNewBadHtml(item.uri))
						{
							pendingTrackItem = item;
							StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener()
							{
								@Override
								public void onResolved(TrackInfo2 trackInfo)
								{
									onTrackInfoResult(item, trackInfo);
								}
							};
							StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[] { item.uri });
						}
						else
						{
							onTrackInfoResult(item, TrackInfo2.empty());
						}
					}
					else
					{
						pendingTrackItem = item;
						// The Radio100152$16 callback, built from this activity and the item, is
						// the listener given to the asset or remote task below.
						TrackInfoCallback trackListener = new Radio100152$16(this, item);
						if (item.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(trackListener);
							trackInfoTask = assetInfoTask;
							try
							{
								String from = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder is put in front of the asset path:
								// folder "audio" and uri "a.mp3" open "audio/a.mp3".
								if (folder != null && !"".equals(folder))
								{
									from = folder + "/" + from;
								}
								// Asset tracks are read through an AssetFileDescriptor from the
								// APK's assets; openFd throws IOException when the asset is
								// missing or cannot be opened that way.
								AssetFileDescriptor afd = getAssets().openFd(from);
								assetInfoTask.execute(new AssetFileDescriptor[] { afd });
							}
							catch (IOException e)
							{
								// On failure the task state is cleared and an empty result is
								// posted, so the dialog flow still ends with the info dialog.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											onTrackInfoResult(item, TrackInfo2.empty());
										}
									});
								}
							}
						}
						else
						{
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackListener);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[] { item.uri });
						}
					}
				}
				else
				{
					// With no pending item there is nothing to fetch; the dialog is removed on a
					// later turn of the main loop.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
			}
			break;
		}
	}

	/**
	 * Clears the task state at once on the calling thread and posts the UI work to the main
	 * thread. That work closes the progress dialog, fills the fields, resets the scroll and shows
	 * the info dialog. showingTrackInfo must be true before showDialog, because onPrepareDialog
	 * fills the fields only when it is set.
	 */
	void onTrackInfoResult(final AudioItem audioItem, final TrackInfo2 trackInfo)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(audioItem, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	private boolean isNewBadHtml(String trackUri)
	{
		// True when the uri is non-null and not equal to lastBadHtml; with lastBadHtml null, every
		// non-null uri is new.
		boolean result = (trackUri != null && trackUri.equals(lastBadHtml) == false);
		return result;
	}

	private boolean isCachedFileReady(String fileName)
	{
		// Requires a bound cache service, a non-empty file name and an existing file at the cache
		// service's path for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedFilePath(fileName)).exists();
	}

	/**
	 * Fills the dialog fields from the item and the fetched info. A null result, or
	 * TrackInfo2.empty() compared by reference, gives just the item title and an empty stream
	 * section. Otherwise the song title goes after two line separators, as "Station", blank line,
	 * "Song". The section then lists online status, listener counts and bitrate. Artist, album and
	 * year are always emptied, so those sections stay hidden.
	 */
	private void fillTrackInfo(final AudioItem item, TrackInfo2 trackInfo)
	{
		String shoutcast;
		if (trackInfo != null && trackInfo != TrackInfo2.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			String title = item.title;
			if (trackInfo.getSongTitle().length() > 0)
			{
				title += lineSeparator + lineSeparator + trackInfo.getSongTitle();
			}
			this.trackInfoTitle = title;
			// Any non-zero status is reported as online.
			shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcast += lineSeparator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
			shoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
			shoutcast += lineSeparator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
			shoutcast += lineSeparator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
		}
		else
		{
			this.trackInfoTitle = item.title;
			shoutcast = "";
		}
		this.trackInfoShoutcast = shoutcast;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * The same click listener serves both buttons; it tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayControls(boolean playing)
	{
		// Pause shows only when playing and the service is on this list. playing true with the
		// service on another list still shows play.
		boolean displayPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			// This might have been initialized by stub inflater:
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (displayPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			// This might have been initialized by stub inflater:
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (displayPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows share as an always-visible action with its icon, or removes it. Refresh is kept only
	 * when needRefreshAction is set, and its item is remembered so progress can be shown on it. A
	 * progress request that arrived before the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction == false)
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		else
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showRefreshProgress();
			}
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	private void showRefreshProgress()
	{
		// Expanding the refresh item's action view displays the progress; without the item the
		// request is only recorded in progressPending.
		boolean progressHidden = false;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressHidden = true;
		}
		// Pending is true exactly when refreshItem was null.
		progressPending = progressHidden == false;
	}

	private void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Cleared unconditionally, so a deferred progress request is dropped as well.
		progressPending = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
		{
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is showing;
		// otherwise no offset is saved and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_PROGRESS_PENDING, progressPending);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_IS_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// onPause resets this flag, so it is true only from the hand-over until the next pause.
		retainingInstance = true;
		Object result = super.onRetainCustomNonConfigurationInstance();
		return result;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Also stores the playback state name and current track index with the scroll row.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		// A running info task is cancelled so it does not deliver into a destroyed activity. The
		// service itself was already unbound in onStop.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refreshes the seek bar and time from the service once, then posts itself again one second
	 * later while the service is still playing. It stops on its own when playback ends. It posts
	 * on the seek bar when present, otherwise on the time label.
	 */
	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					String timeStr;
					if (position != -1)
					{
						seekBar.setProgress(position);
						timeStr = TimeFormatter.format(position);
						setCurrentTime(timeStr);
					}
					else
					{
						// A position of -1 is handed to the seek bar as is, while the label shows
						// 0:00.
						seekBar.setProgress(position);
						timeStr = "0:00";
						setCurrentTime(timeStr);
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					String timeStr;
					if (position != -1)
					{
						timeStr = TimeFormatter.format(position);
						setCurrentTime(timeStr);
					}
					else
					{
						timeStr = "0:00";
						setCurrentTime(timeStr);
					}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio100152_activity_title);
	}

	/**
	 * Shuffle items leave handled false, so the superclass also sees them. Repeat items count as
	 * handled only when a playlist exists. goto_current_track always answers with the
	 * no_current_track toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
			case R.id.share:
			{
				// Prefers the service's now-playing text and shareable uri, because the service
				// may be playing another list. It then falls back to the activity's current item,
				// then to the listening_to string with the default color's name.
				String nowPlaying = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					// Even though we might be playing a different playlist in
					// this activity, audio service is playing
					// something so use that.
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& trackTitle.equals(getString(R.string.no_track)) == false)
					{
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.hasShareableUri())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						nowPlaying += nowPlayingItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Use current track in activity playlist:
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, ColorUtils.getColorName(this, defaultColor));
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", nowPlaying);
				startActivity(intent);
				handled = true;
			}
			break;
			case R.id.refresh:
				// The scroll row is saved first, so refreshPlaylistView can restore it once the
				// expanded list arrives.
				saveScrollPosition();
				// Reload to reload playlist
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Stop is sent to the service as an intent carrying its stop action rather than called
			// directly.
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}
		if (handled == false)
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Binds the audio service once, guarded by serviceBound and serviceBinding. It registers each
	 * receiver once, guarded by a null check; onStop unregisters them and nulls the fields, so
	 * start and stop calls stay balanced.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);
		// If our service is not bound to activity, bind to it:
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.ixlevan.usakentucky.audio.action.START", null, this, AudioService.class);
			// The player type extra uses the same value, 3, that the activity assigns to the
			// service's playerType.
			intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null)
		{
			// Register intent filters and receiver
			IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.usakentucky.broadcast.ERROR");
			// Local broadcasts must carry CATEGORY_DEFAULT to match, since the filter now lists
			// that category.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.usakentucky.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.Radio100152.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usakentucky.Radio100152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usakentucky.Radio100152.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usakentucky.Radio100152.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usakentucky.Radio100152.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// This only has an effect if the service connection from an earlier start is still set; a
		// new binding refreshes in onServiceConnected instead.
		updateNowPlaying();
	}

	/**
	 * Saves expandable playlists unless the manager is already saving or expanding. It then
	 * cancels any cache sync, unbinds the service and unregisters all three receivers. Dropping
	 * the title and seek bar references makes the next start look them up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable)
		{
			if (Radio100152_PlaylistManager.isSavingOrExpanding(this) == false)
			{
				savePlaylistToFile();
			}
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		// Also clears progressPending, so a stopped activity does not replay a refresh spinner.
		hideRefreshProgress();
	}

	/**
	 * Refreshes expandable playlists according to the manager's stored status: EXPANDED expands
	 * the arrays again, and SAVED loads the file if it is at most a day old. Other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio100152_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Maximum age of 1 day
				long maxAge = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
			}
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			// The binder holds a reference to the service, and the activity calls the service
			// object directly from then on.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			updateNowPlaying();
			if (audioService != null
					&& isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlink();
			}
			// Playlist can be one that's playing or one that's newly loaded:
			if (playlist != null && audioService != null)
			{
				// Check to see if audio service has a current playlist;
				// use it if so, otherwise give audio service the playlist
				// that activity loaded.
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// An empty service playlist is treated like no playlist, so the activity's list is
				// handed over.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(audioServicePlaylist))
					{
						// Replace the one we got from file with the
						// one that is playing:
						playlist = audioServicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
						if (playlistAdapter != null)
						{
							playlistAdapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// As in refreshPlaylistView, a playing service, or one paused on this list, is not
				// interrupted. Both paths reset the flags, so whichever one first has both a
				// playlist and a service does the autoplay.
				boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped()
							|| (audioService.isPaused() && playingThis == false))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (audioService.isStopped()
							|| (audioService.isPaused() && playingThis == false))
					{
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
	};

	/**
	 * Once connected, the cache service is pointed at the shared cache file and preloads this
	 * activity's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.preloadCache("Radio100152_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Selects the index in the activity's playlist and takes the item from the adapter at that
	 * index. Nothing is sent unless the item and the service both exist. The service receives the
	 * playlist and a play intent for the index. If not yet bound it is bound again; otherwise the
	 * display is refreshed now.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		// Get the item at index
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
		AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Cleared so updateNowPlaying looks the view up again and sets the new track's
				// title.
				trackTitleView = null;
				if (serviceBound == false)
				{
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateNowPlaying();
				}
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				// Play restarts from the activity playlist's current index, or from 0 without a
				// playlist, after handing the list to the service.
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					// Previous and next are sent to the service only when it is on this list.
					// Otherwise just the activity playlist's position moves and the rows redraw;
					// nothing starts playing.
					if (isPlayingCurrentPlaylist())
					{
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					if (isPlayingCurrentPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.indicator_shuffle:
					// Toggles on the effective mode from getShuffleMode, which reads the stored
					// preference first.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting from
					// OFF when there is no playlist.
					Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (mode)
					{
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
					break;
			}
		}
	}

	/**
	 * Brings the cache service's entries in line with the cached files on disk and with what the
	 * audio service is playing, off the main thread. Without the audio service, only the
	 * downloaded flags are checked. Both loops stop early once the task is cancelled. The result
	 * says whether any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio100152 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean updated = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null)
			{
				// autoSave reports usable storage and saveOnData network availability; every
				// downloaded check requires autoSave.
				boolean autoSave = NetworkState.isStorageAvailable();
				boolean saveOnData = NetworkState.isAvailable();
				if (activity.audioService != null)
				{
					boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem current = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					updated = false;
					for (int index = 0; index < count && isCancelled() == false; index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String uri = item.uri;
							boolean isPlayingThisTrack = item.isSameAs(current);
							if (activity.audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

								// An entry marked downloaded whose file is gone, or any such entry
								// while storage is unavailable, is marked not downloaded.
								if (cacheItem.downloaded)
								{
									boolean ready = autoSave && activity.isCachedFileReady(cacheItem.fileName);
									if (!ready)
									{
										// File is missing, so entry is no
										// longer downloaded.
										activity.audioCacheService.setDownloaded(uri, false);
										updated = true;
									}
								}
								else
								{
									// An entry not flagged downloaded but in the DOWNLOADED state
									// gets the flag when its file exists, and is reset to NONE
									// otherwise; both cases count as a change.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean ready = autoSave && activity.isCachedFileReady(cacheItem.fileName);
										if (ready)
										{
											// Need to sync entry with file
											activity.audioCacheService.setDownloaded(uri, true);
										}
										else
										{
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}
								// Check for downloads that are in queue:
								CacheItem.CacheState status = cacheItem.state;
								// Queued downloads start only when a network is available, and
								// only for downloadable non-stream items.
								if (saveOnData && status == CacheItem.CacheState.QUEUED)
								{
									// Only non-stream tracks can be downloaded
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.uri);
									}
								}
								else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
								{
									// Audio cache thinks this item is being
									// played but audio service is not playing it:
									if (!playing || !isPlayingThisTrack)
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// For the track the service is on, the cache status is written from
							// the service: STREAMING or PLAYING while playing, PAUSED while
							// paused. Each pass writes it and counts it as a change.
							if (playing && isPlayingThisTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					// Only check state for items marked as downloaded
					int count = activity.playlist.size();
					updated = false;
					for (int index = 0; index < count && isCancelled() == false; index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									boolean ready = autoSave && activity.isCachedFileReady(cacheItem.fileName);
									if (!ready)
									{
										// File is missing, so entry is no
										// longer downloaded.
										activity.audioCacheService.setDownloaded(uri, false);
										updated = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean ready = autoSave && activity.isCachedFileReady(cacheItem.fileName);
										if (ready)
										{
											// Need to sync entry with file
											activity.audioCacheService.setDownloaded(uri, true);
										}
										else
										{
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return Boolean.valueOf(updated);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The adapter is redrawn only for a completed, uncancelled run that changed something.
			Boolean updated = (Boolean)result;
			if (!isCancelled() && updated && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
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

	/**
	 * Group ids select the action of a context menu entry, and item ids carry the row index.
	 * onCreateItemContextMenu adds the ringtone, notification, alarm, share and track-info groups.
	 */
	private static final int AUDIO_CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int AUDIO_CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int AUDIO_CONTEXT_MENU_GROUP_GET_TRACK_INFO = 6;
	private static final int AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int AUDIO_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int AUDIO_CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int AUDIO_CONTEXT_MENU_GROUP_STREAM = 15;
	private static final int AUDIO_CONTEXT_MENU_GROUP_PAUSE_PLAYBACK = 16;
	private static final int AUDIO_CONTEXT_MENU_GROUP_STOP_PLAYBACK = 17;
	private static final int AUDIO_CONTEXT_MENU_GROUP_RESTART_PLAYBACK = 18;
	private static final int AUDIO_CONTEXT_MENU_GROUP_DELETE = 19;

	/**
	 * Decodes the row index from the item id and the action from the group id. An id of -1 or an
	 * unknown group goes to the superclass; every known group returns true, even when its checks
	 * end in no action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Get the adapter index of the item selected:
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupIndex = item.getGroupId();
		Intent intent;
		switch (groupIndex)
		{
			case AUDIO_CONTEXT_MENU_GROUP_RINGTONE:
				if (ringtoneAllowed)
				{
					// Without write-settings access, the system settings screen is requested
					// first; onActivityResult then resumes at the storage-permission step.
					if (canWriteSettings())
					{
						requestRingtonePermission(REQUEST_RINGTONE, index);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_RINGTONE, index);
					}
				}
				break;
			case AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(REQUEST_NOTIFICATION, index);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
					}
				}
				break;
			case AUDIO_CONTEXT_MENU_GROUP_ALARM:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(REQUEST_ALARM, index);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_ALARM, index);
					}
				}
				break;
			case AUDIO_CONTEXT_MENU_GROUP_SHARE:
				if (shareAllowed)
				{
					int errorId = 0;
					intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String nowPlaying = buildNowPlayingText(audioItem);
							// buildNowPlayingText always wraps its text in listening_to, so this
							// fallback applies only if that format yields an empty string.
							if (nowPlaying.length() == 0)
							{
								// Let's be explicit
								nowPlaying = getString(R.string.listening_to, ColorUtils.getColorName(this, defaultColor));
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", nowPlaying);
						}
						else
						{
							errorId = R.string.error_could_not_get_selected_item;
						}
					}
					else
					{
						errorId = R.string.error_no_playlist;
					}
					if (errorId != 0)
					{
						Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			case AUDIO_CONTEXT_MENU_GROUP_GET_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						// The item is stored before showDialog, because onPrepareDialog reads
						// pendingTrackItem to start the fetch.
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					// Only allow file downloads (not streams):
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Distinct request codes from IdGenerator keep the play and load
						// PendingIntents from replacing each other or earlier ones.
						int notificationId = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						// playIntent identifies what intent should be
						// sent after a download completes.
						intent = new Intent("com.ixlevan.usakentucky.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", index);
						intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
						{
							intent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						intent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX", Radio100152_PlaylistManager.getPrefsName());
						if (title != null && !title.isEmpty())
						{
							intent.putExtra("com.ixlevan.usakentucky.extra.TITLE", title);
						}
						// The service also receives a PendingIntent that reloads this playlist's
						// JSON file through the manager.
						Intent loadIntent = Radio100152_PlaylistManager.createLoadIntent(this, "Radio100152_playlist.json");
						intent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playIntent = PendingIntent.getService(this, notificationId, intent, 0);
						if (playIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
						else
						{
							// Use audio cache service
							if (audioCacheService != null)
							{
								// With the cache service bound, the download is started directly
								// with the play intent; otherwise the cache service is started
								// with an intent carrying the uri, the autoplay flag and the play
								// intent.
								audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
							}
							else
							{
								// No audio cache service; spin up service
								intent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", true);
								intent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
			}
			break;
			case AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					// Only allow file downloads (not streams):
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService == null)
						{
							intent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
						{
							audioCacheService.download(audioItem.uri);
						}
					}
				}
			}
			break;
			case AUDIO_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			break;
			case AUDIO_CONTEXT_MENU_GROUP_PLAY:
			case AUDIO_CONTEXT_MENU_GROUP_STREAM:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case AUDIO_CONTEXT_MENU_GROUP_PAUSE_PLAYBACK:
			{
				if (audioService != null && playlist != null)
				{
					// Pause, stop and restart act on the service only when it is on this list and
					// the row is the current track.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						// Put audio player in pause state:
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
			break;
			case AUDIO_CONTEXT_MENU_GROUP_STOP_PLAYBACK:
			{
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						// Put audio player in stop state:
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
			break;
			case AUDIO_CONTEXT_MENU_GROUP_RESTART_PLAYBACK:
			{
				boolean restarted = false;
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						// Reset current playback position
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// Restarting stops playback and zeroes the stored progress bytes for the
						// track. For a row that is not current, only the progress bytes are reset,
						// which requires the cache service.
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.setProgressBytes(playlist.getUri(index), 0);
						}
						restarted = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgressBytes(playlist.getUri(index), 0);
						restarted = true;
					}
					if (restarted)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			case AUDIO_CONTEXT_MENU_GROUP_DELETE:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (audioCacheService == null)
						{
							intent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else
						{
							audioCacheService.deleteCached(audioItem.uri);
						}
					}
				}
			}
			break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * When returning from the write-settings screen with access granted, a pending request resumes
	 * at the storage-permission step. Without access, it is dropped. The superclass is called in
	 * every case.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == SETTINGS_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				// We got permission to modify settings; check if we were
				// waiting for this to set a ringtone:
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
				{
					// OK to set ringtone; will also check file storage
					// permission:
					requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else
			{
				// User didn't allow permission to modify settings
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the request, then offers to open the system screen for modifying settings for this
	 * package. The answer returns to onActivityResult under SETTINGS_REQUEST_CODE; declining or
	 * cancelling clears the request.
	 */
	private void requestWriteSettingsPermission(final int type, final int index)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlevan.usakentucky"));
						startActivityForResult(intent, SETTINGS_REQUEST_CODE);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Before Android M, apps did not need the user to grant this access, so the result is true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * The request code is the REQUEST_ type stored earlier. A grant sets the sound for
	 * pendingTrackIndex, and a denial just drops the request. Every branch, including the
	 * superclass branch, ends by clearing the pending pair.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// If our requestCode == pending, we were requesting that permission.
		switch (requestCode)
		{
			case REQUEST_RINGTONE:
				// Only one element in array:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION:
				// Only one element in array:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM:
				// Only one element in array:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
				}
				break;
			default:
				// If we got here, we weren't handling the permission request:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
}
