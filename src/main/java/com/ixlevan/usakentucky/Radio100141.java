/*
 * Shows a radio playlist in a list with play, pause, stop, previous and next controls, and drives
 * playback by sending intents to a bound background audio service. The playlist is either built at
 * once from resource arrays or, when expandable, loaded, expanded and saved by the playlist
 * manager service. The manager's answers arrive in PlaylistManagerReceiver and replace the shared
 * playlist field. Audio service broadcasts arrive in AudioServiceReceiver and update the title,
 * time label, seek bar, buttons and list rows, but only while the service holds this playlist.
 * onStart binds the service and registers the receivers, and onStop saves, unbinds and unregisters
 * them, so the controls track playback only between those two calls.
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

public class Radio100141 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

	// Broadcast receiver to receive status updates from the audio service.
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every broadcast is ignored unless the service's playlist is the one shown here, so
		 * playback of another playlist never changes these controls. State changes refresh the
		 * buttons, the blinking and the list rows. Position changes move the seek bar and time
		 * label. Text and error broadcasts replace the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlayingThisPlaylist() == false)
			{
				return;
			}

			// The state name is read from the STATE extra. Enum valueOf throws
			// NullPointerException when that extra is absent and IllegalArgumentException for an
			// unknown name, so a sender must always supply a PlaybackState name.
			if ("com.ixlevan.usakentucky.broadcast.STATE_CHANGED".equals(action) == true)
				{
				// new state
				String stateName = intent.getStringExtra("com.ixlevan.usakentucky.extra.STATE");
				intent.getIntExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// Preparing already counts as active. The pause button shows, the time label
					// stops blinking and is forced visible, and the position resets to 0:00 before
					// any position broadcast arrives.
					case Preparing:
						if (audioService != null)
						{
							setTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;

					// The seek bar is looked up again here because onStop clears the field. A stop
					// resets the seek bar and time label to zero and shows the play button.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)Radio100141.this.findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is cleared unless it already shows the no-track string, so
						// that placeholder survives a stop.
						if (statusText != null && statusText.equals(Radio100141.this.getString(R.string.no_track)) == false)
						{
							setTitleText("");
						}

						break;

					// syncPlaybackUi also schedules progressUpdater, which keeps the time label
					// moving once a second while the service plays.
					case Playing:
						syncPlaybackUi();
						updatePlayPauseButtons(true);

						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					// Starting the blinker makes its runnable alternate the time label between
					// visible and invisible, which marks the paused state. Every other state stops
					// it and forces the label visible.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null)
						{
							blinker.start();
						}
						break;

					default:
						break;
				}

				// update the indicators in the list
				RecyclerView.Adapter adapter = trackList.getAdapter();

				// Every state change rebinds the list rows, so their playing indicators follow the
				// service.
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
				if ("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED".equals(action) == true)
				{
				// update seekbar progress and label
				int seekPosition;

				// Both branches update the time label from the same extra, which defaults to 0.
				// The seek bar is moved only when it is still cached, because onStop sets it to
				// null.
				if (seekBar != null)
				{
					seekPosition = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					seekPosition = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else
				if ("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true)
				{
				// update "now playing" text
				String text = intent.getStringExtra("com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT");

				// Empty or absent text falls back to the no-track string. Non-empty text that
				// arrives while the service is stopped is blanked, unless the title currently
				// shows the no-track string.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
					if (statusText != null && statusText.equals(Radio100141.this.getString(R.string.no_track)) == false)
					{
					// clear status text
					text = "";
					}
				}

				setTitleText(text);
			}
			else
				if ("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED".equals(action) == true)
				{
				// track changed; nothing to do
			}
			else
				if ("com.ixlevan.usakentucky.broadcast.ERROR".equals(action) == true)
				{
				// playback error
				String text = intent.getStringExtra("com.ixlevan.usakentucky.extra.ERROR_MESSAGE");

				// A null error message leaves the current title as it was.
				if (text != null)
				{
					setTitleText(text);
				}
			}
		}
	}

	// Broadcast receiver to receive status updates from the playlist manager
	// service.
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * A loaded or expanded playlist becomes the shared playlist field, is handed to the audio
		 * service and is shown in the list. A failed load triggers a fresh expansion through
		 * expandPlaylist, which starts the refresh spinner. The spinner stops on PLAYLIST_EXPANDED
		 * or on an ERROR_EXPANDING status.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// matchAudioService is computed before the playlist field is replaced. The service is
			// switched to the new playlist only if it has no playlist or already holds the old one
			// shown here.
			if ("com.ixlevan.usakentucky.Radio100141.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true)
				{
				// playlist is loaded
				// match the audio service's playlist to the new one
				boolean matchAudioService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) == true));
				// A freshly loaded playlist always gets repeat mode OFF. Its shuffle mode comes
				// from getPlaybackMode, which prefers the saved preference.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();

				// get the new playlist from the manager
				Playlist newPlaylist = Radio100141_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					// switch to the new playlist
					playlist = newPlaylist;

					// restore repeat and shuffle modes into playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service gets the new playlist with the service's current item selected
					// in it, when the service holds an equivalent playlist (see
					// applyPlaylistToService).
					applyPlaylistToService(playlist);

					// refresh the list
					refreshList();

					// A loaded playlist is published to the manager and saved again, so the
					// manager's current playlist and the saved file stay in step.
					savePlaylist();

					if (matchAudioService == true)
					{
						// update the audio service's playlist
						audioService.setPlaylist(playlist);
						// The same player type value is assigned at every place in this class that
						// gives the service a playlist.
						audioService.playerType = 3;
					}

					// force a reset of the buttons and other controls
					syncPlaybackUi();

					// After the controls are resynced for the new playlist, a paused service
					// restarts the time label blinking, because syncPlaybackUi only updates text
					// and buttons.
					if (audioService != null && isPlayingThisPlaylist() == true && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						// playback is paused, so let the time display blink
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else
				if ("com.ixlevan.usakentucky.Radio100141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true)
				{
				// playlist was not loaded, so have a new one generated
				expandPlaylist();
			}
			else
				if ("com.ixlevan.usakentucky.Radio100141.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true)
				{
				// a new playlist is ready
				boolean matchAudioService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) == true));
				// Same matching rule as for a loaded playlist. An expanded playlist is not saved
				// here because expandPlaylist already asked the manager to save after expanding.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();

				// get the new playlist from the manager
				Playlist newPlaylist = Radio100141_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					// switch to the new playlist
					playlist = newPlaylist;

					// restore repeat and shuffle modes into playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);

					// refresh the list
					refreshList();

					if (matchAudioService == true)
					{
						// update the audio service's playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops whether or not the manager returned a playlist.
				stopRefreshSpinner();
			}
			else
				if ("com.ixlevan.usakentucky.Radio100141.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true)
				{
				// nothing to do
			}
			else
				if ("com.ixlevan.usakentucky.Radio100141.PlaylistManager.broadcast.ERROR".equals(action) == true)
				{
				String statusName = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS");

				if (statusName != null)
				{
					// valueOf throws for a status name outside PlaylistStatus. Only
					// ERROR_EXPANDING has handling; it stops the spinner started by
					// expandPlaylist.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	// Broadcast receiver to receive status updates from the audio cache
	// service.
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * The body is empty, so cache service broadcasts delivered here change nothing.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * onStart registers this receiver for the ringtone service's RINGTONE_SET and ERROR actions,
	 * and onStop unregisters it.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET".equals(action) == false)
			{
				"com.ixlevan.usakentucky.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private static boolean initialized = true;
	/**
	 * One instance is shared by all instances of this activity. isParentReachable asks it whether
	 * the parent screen can be reached under the material style name.
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

	private int toolbarColor;
	// background color of the media control panel

	private String statusText;

	private AudioService audioService;
	// instance of the background audio service
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	// true if communication with the audio cache service is live
	private AudioCacheService audioCacheService;
	// instance of the background audio cache service
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * A null value means the receiver is not registered. onStart checks this to avoid registering
	 * twice, and onStop unregisters it and sets it back to null.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set in onCreate. All three receivers register with this local manager, so only broadcasts
	 * sent within the app process reach them.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * onStop cancels the task with interruption and sets this field to null.
	 */
	private CacheSyncTask cacheSyncTask;
	// async task that synchronizes playlist with current cache state

	private View trackInfoView;
	// view of the track info dialog
	int trackInfoScrollY;
	/**
	 * These strings feed the track info dialog. setTrackInfo fills them, onPrepareDialog reads
	 * them, and onSaveInstanceState and onCreate carry them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackInfoItem;
	// audio item that is having its track info fetched
	TrackInfoTask pendingTrackInfoTask;
	// task that is fetching track info
	volatile String lastBadUrl;

	/**
	 * True when the track resources can be expanded by the playlist manager. It decides whether
	 * onStop saves the playlist and whether onRestart reloads it, and it is kept across
	 * recreation.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayOnStart;
	// if true then start playing automatically as soon as audio service
	// is connected
	private boolean retainingInstance;
	// set to true if the instance will be retained across a configuration
	// change

	protected RecyclerView trackList;
	/**
	 * Supplies the first visible row for saveListPosition and performs the scroll in
	 * restoreScrollPosition.
	 */
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	// refresh menu item, if any
	private boolean refreshSpinnerPending;
	// if true, start refresh spinner when refresh menu item is ready
	private boolean refreshNeeded;
	// remembers if this activity should show a refresh button in the action
	// bar
	boolean showingTrackInfo;
	// true if track info dialog is visible

	private Playlist playlist;
	// current playlist
	private CacheBinding progressTracker;

	/**
	 * These views are looked up lazily and cached. onStop sets seekBar and trackTitleView to null,
	 * so the next use finds them again.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 means not yet set. onCreate fills it from the theme, and both share paths use its color
	 * name when they have no other text.
	 */
	int accentColor = -1;
	private int pendingPermissionCode = -1;
	// request code of the pending ringtone permission request
	private int pendingRingtoneType = -1;
	// track index of the pending ringtone permission request
	private PlayerType playerMode = PlayerType.STREAM;
	// current Dynamic/Download/Stream preference setting
	private Toast toast = null;
	// reusable toast notification

	private int textColor = 0xdfffffff;
	// color for stop/pause/play buttons and status text
	private int secondaryColor = 0xdfffffff;

	private boolean serviceBound = false;
	// true if communication with the background audio service is live
	private boolean bindPending = false;
	// set to true if bindService() has been called but we haven't gotten
	// the callback yet

	private boolean ringtoneEnabled = true;
	/**
	 * Together with ringtoneEnabled, these flags decide which context menu entries are added and
	 * which selections are acted on. All of them start true.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOptionVisible = true;

	/**
	 * The blinker runnable reads this flag to pick the label's visibility and then inverts it, so
	 * the label alternates on each run.
	 */
	private boolean blinkState = false;
	/**
	 * Created with the activity, so runnables posted from track info callbacks run on the thread
	 * that owns the dialogs and views.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	// most recent screen rotation
	private int autoPlayTrackIndex = -1;
	// if >= 0 then start playing this track automatically as soon as audio
	// service is connected

	// service connection object provides communication
	// with the background audio service
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Stores the service and syncs the controls, then reconciles playlists. A service with no
		// playlist or an empty one receives ours. An equivalent one replaces ours, so both sides
		// share one object. Last, any pending autoplay request is served, at most once.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service is read from the binder's reference field. The steps below check it for
			// null before using it.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();

			serviceBound = true;
			syncPlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() == true && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				// playback is paused, so let the time display blink
				if (blinker != null)
				{
					blinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist newPlaylist = audioService.getPlaylist();

				if (newPlaylist == null || newPlaylist.size() == 0)
				{
					// give the service the current playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
					if (playlist.isSameAs(newPlaylist) == true)
				{
					// the service already has this playlist, so use its copy
					playlist = newPlaylist;
					// After this, the activity and the service hold the same playlist object, so
					// index changes made by the service show up in the adapter directly.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter pa = (PlaylistAdapter)trackList.getAdapter();

					if (pa != null)
					{
						pa.setPlaylist(newPlaylist);
					}
				}

				// Playback may start only when the service is stopped, or when it is paused on a
				// different playlist. For example, a service paused on this same playlist gives
				// cachedPlaylist true and mayPlay false, so no track starts and the pause is kept.
				boolean cachedPlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean mayPlay = audioService.isStopped() == true || (audioService.isPaused() == true && cachedPlaylist == false);

				// A track index from the launching intent takes priority over plain autoplay. Both
				// requests are cleared after one attempt, even when mayPlay blocked playback.
				if (autoPlayTrackIndex >= 0)
				{
					// play the track whose index got saved earlier
					if (mayPlay == true)
					{
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
					return;
				}

				if (autoPlayOnStart == true)
				{
					if (mayPlay == true)
					{
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared. audioService keeps its last value until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};

	// service connection object provides communication
	// with the background audio cache service
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.preloadCache("Radio100141_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Losing the cache service also drops the progress tracker.
			cacheBound = false;
			progressTracker = null;
		}
	};

	/**
	 * Wraps the toggle runnable. The receivers and connection start it for the paused state and
	 * stop it for every other state.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			// set label invisible or visible per current blink state
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkState == true ? View.VISIBLE : View.INVISIBLE);
				blinkState = (blinkState == false);
			}
		}
	});

	// runnable object used for scheduling progress updates
	private Runnable progressUpdater = new Runnable()
	{
		// Reschedules itself after 1000 ms only while the service reports playing, so the loop
		// ends on its own after a pause or stop. A position of -1 means no position and is shown
		// as 0:00.
		@Override
		public final void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (seekBar != null)
			{
				int position = audioService.getPosition();

				if (position != -1)
				{
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setTimeText("0:00");
				}

				// run again in one second while playing
				if (audioService.isPlaying() == true)
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				int position = audioService.getPosition();

				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}

				// run again in one second while playing
				if (audioService.isPlaying() == true)
				{
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds share text: the title, then optional album, artist and year values in parentheses,
	 * then the URI when shareable, all wrapped in the listening_to string. For example, a title
	 * Song with artist Band and no album or year gives "Song (Band)". With no title the URI alone
	 * is used, and a null item gives an empty title.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		// create now playing text from the audio item
		String title = "";

		if (audioItem != null)
		{
			String trackTitle = audioItem.title;

			if (trackTitle != null && trackTitle.length() > 0)
			{
				title = trackTitle;

				// see if we have any of the optional track info elements
				String album = audioItem.album;
				String artist = audioItem.artist;
				String shoutcast = audioItem.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);

				// only if one or more elements are being displayed, add the framing
				// characters
				if (hasAlbum == true || hasArtist == true || hasShoutcast == true)
				{
					title += " (";

					if (hasAlbum == true)
					{
						title += album;
					}
					if (hasArtist == true)
					{
						if (hasAlbum == true)
						{
							title += ", ";
						}
						title += artist;
					}

					if (hasShoutcast == true)
					{
						// A separator is added only after a part that is present, so the list
						// never starts with a comma. For example, album and year without an artist
						// give "Title (Album, Year)".
						if (hasAlbum == true || hasArtist == true)
						{
							title += ", ";
						}
						title += shoutcast;
					}
					title += ")";
				}

				if (audioItem.hasShareableUri() == true)
				{
					if (title.length() > 0)
					{
						title += " ";
					}

					title += audioItem.uri;
				}
			}
			else
			{
				// no title, so use the URL instead
				String url = audioItem.uri;
				if (url != null && url.length() > 0)
				{
					title = audioItem.uri;
				}
			}
		}

		return this.getString(R.string.listening_to, title);
	}

	/**
	 * Records the request code and track index, then makes sure external storage write permission
	 * is granted. If it is not, the method shows a rationale or asks the system and returns, and
	 * onRequestPermissionsResult finishes the job. If it is granted, the sound is set at once.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex)
	{
		this.pendingPermissionCode = requestCode;
		this.pendingRingtoneType = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = this.getString(R.string.file_save_permission_request);
				this.showPermissionRationale(message, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// Asks again with the stored request code, so the answer reaches the
							// matching case in onRequestPermissionsResult.
							case DialogInterface.BUTTON_POSITIVE:
								// user has agreed to the rationale, ask again
								ActivityCompat.requestPermissions(Radio100141.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Radio100141.this.pendingPermissionCode);
								break;

							// Declining falls through to default and clears the pending request,
							// so a later result cannot act on a stale track.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// reset state
								Radio100141.this.pendingPermissionCode = -1;
								Radio100141.this.pendingRingtoneType = -1;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// reset state
						Radio100141.this.pendingPermissionCode = -1;
						Radio100141.this.pendingRingtoneType = -1;
					}
				});
				return;
			}

			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			return;
		}

		// permission granted, continue with process
		switch (requestCode)
		{
			// Request codes 1, 2 and 3 map to ringtone, notification and alarm, the same numbers
			// as the context menu group ids. Any other code does nothing.
			case 1:
				this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		// reset state for next time
		this.pendingPermissionCode = -1;
		this.pendingRingtoneType = -1;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing the maximum age on
	 * unchanged. The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		// start a playlist load
		Intent loadIntent = new Intent("com.ixlevan.usakentucky.Radio100141.PlaylistManager.action.LOAD", null, this, Radio100141_PlaylistManager.class);
		loadIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100141_playlist.json");
		loadIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		this.startService(loadIntent);
	}

	/**
	 * Called when a track info task resolves, so the dialog work is posted to the handler. The
	 * pending task and item are cleared first, so onSaveInstanceState no longer records a fetch in
	 * progress. The posted step then replaces the progress dialog (id 3) with the info dialog (id
	 * 2).
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
	{
		pendingTrackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// close "getting track info" progress dialog if
					// it's still open
					removeDialog(3);

					setTrackInfo(audioItem, trackInfo);

					// scroll to top
					trackInfoScrollY = 0;

					// keep state in case the activity gets recreated
					showingTrackInfo = true;

					showDialog(2);

					isDifferentFromLastBad(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields from the item and any resolved stream info. The TrackInfo2.empty()
	 * instance is compared by identity and treated like null, which leaves only the item title and
	 * no stream text. Artist, album and year are always blanked, so onPrepareDialog hides those
	 * rows.
	 */
	private void setTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo)
	{
		if (trackInfo != null && trackInfo != TrackInfo2.empty())
		{
			// stream is up, display its info
			String lineSeparator = System.getProperty("line.separator");

			if (trackInfo.getSongTitle().length() > 0)
			{
				// With a song title, the dialog title becomes the item title, a blank line, and
				// then the song title.
				trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
			}
			else
			{
				trackInfoTitle = audioItem.title;
			}

			// A nonzero status picks the online text. The five lines are joined with the platform
			// line separator.
			String onlineText = this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			String countText = this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners));
			String peakListenerText = this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners));
			String maxListenerText = this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners));
			String bitrateText = this.getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
			trackInfoShoutcast = onlineText + lineSeparator + countText + lineSeparator + peakListenerText + lineSeparator + maxListenerText + lineSeparator + bitrateText;
		}
		else
		{
			// stream not running
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Writes the mode into our playlist and into the service's playlist, which may be the same
	 * object. It then commits the mode under PLAYLIST_MODE, so getPlaybackMode prefers it from
	 * then on. commit writes synchronously on the calling thread.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastText)
	{
		// save the new playback mode into our own playlist
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = newShuffleMode;
		}

		// ...and into the audio service's playlist
		Playlist audioServicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;

		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = newShuffleMode;
		}

		// save user-selected mode in local storage
		SharedPreferences prefs = this.getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newShuffleMode.name());
				editor.commit();
			}
		}

		// if there is a display message passed in, show it in a toast
		// notification
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Repeat mode reaches the service through its setter and our playlist through its field, and
	 * is committed under REPEAT_MODE. An empty or null toast text shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastText)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(newRepeatMode);
		}

		if (this.playlist != null)
		{
			this.playlist.repeatMode = newRepeatMode;
		}

		// save user-selected mode in local storage
		SharedPreferences prefs = this.getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button constant. Back
	 * or a touch outside the dialog goes to the cancel listener instead.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener onDialogButtonClicked, DialogInterface.OnCancelListener onCancelled)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onDialogButtonClicked).setNegativeButton(android.R.string.cancel, onDialogButtonClicked).setOnCancelListener(onCancelled).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service holds this playlist, so playback of another playlist shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPauseIcon;

		showPauseIcon = playing && isPlayingThisPlaylist();

		if (this.playButton == null)
		{
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if (this.playButton != null)
		{
			if (showPauseIcon == true)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null)
		{
			if (showPauseIcon == true)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// true if the cached file with this name exists
	private boolean isCachedFilePresent(String fileName)
	{
		// Resolves the name through the cache service's file path. The result is false when the
		// service is not bound or the name is null or empty.
		return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachedFilePath(fileName)).exists();
	}

	/**
	 * A null URL counts as not different.
	 */
	private boolean isDifferentFromLastBad(String urlString)
	{
		// determine if this url differs from the last bad one
		return (urlString != null && urlString.equals(this.lastBadUrl) == false);
	}

	/**
	 * Stores the pending request, explains why, and on OK opens the system write-settings screen
	 * for this package with request code 50. onActivityResult then continues with the storage
	 * permission step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		this.pendingPermissionCode = requestCode;
		this.pendingRingtoneType = trackIndex;

		String message = this.getString(R.string.write_settings_permission_request);
		this.showPermissionRationale(message, new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// go to the settings page to ask for permission
						Intent i = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						i.setData(Uri.parse("package:com.ixlevan.usakentucky"));
						Radio100141.this.startActivityForResult(i, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// reset state
						Radio100141.this.pendingPermissionCode = -1;
						Radio100141.this.pendingRingtoneType = -1;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialogInterface)
			{
				// reset state
				Radio100141.this.pendingPermissionCode = -1;
				Radio100141.this.pendingRingtoneType = -1;
			}
		});
	}

	// hands the given playlist to the audio service, keeping the current
	// track selected if the service is playing a matching playlist
	private void applyPlaylistToService(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new playlist. When the service holds no playlist,
		// the new one is handed over unchanged.
		if (this.audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// When the service holds a playlist other than ours that is equivalent to the new
				// one, the service's current item is located in the new playlist. The service
				// index is used first if it still points at that item, then the item itself, then
				// its URI.
				if (servicePlaylist.equals(this.playlist) == false)
				{
					if (servicePlaylist.isSameAs(newPlaylist) == false)
					{
						// An unrelated playlist in the service is left alone, and the new playlist
						// is not handed over.
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					// For example, the service index is 4 but item 4 is not the current item. The
					// item is then searched with indexOf and then indexOfUri. If both fail the
					// index is -1, and the new playlist's current index is left unchanged.
					if (index == -1 || AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()) == false)
					{
						AudioItem currentItem = this.audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index) == true)
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Whenever the service already has a playlist, the new playlist records the
				// service's playback state before the handover.
				newPlaylist.playbackState = this.audioService.getState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * Reuses one Toast, updating its text, instead of creating a new toast for every mode change.
	 */
	private void showToast(String toastText)
	{
		if (toastText != null && toastText.length() > 0)
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * With -1 the color comes from the toolbar theme's primary color; otherwise the given color is
	 * used. If there is no toolbar theme, textColor keeps its previous value. The secondary color
	 * starts as the text color and takes the theme accent when a toolbar theme exists. Only the
	 * text color is applied, to the play, pause and stop icons and the title and time labels.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == -1)
		{
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (themeResId != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
				this.textColor = color;
			}
		}
		else
		{
			this.textColor = color;
		}

		this.secondaryColor = this.textColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (themeResId != 0)
		{
			this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.textColor);
		}

		ImageView playView = (ImageView)this.findViewById(R.id.play);

		if (playView != null)
		{
			playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView)this.findViewById(R.id.pause);

		if (pauseView != null)
		{
			pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)this.findViewById(R.id.track_title);

		if (titleView != null)
		{
			titleView.setTextColor(this.textColor);
		}

		TextView timeView = (TextView)this.findViewById(R.id.time_current);

		if (timeView != null)
		{
			timeView.setTextColor(this.textColor);
		}

		ImageView stopView = (ImageView)this.findViewById(R.id.stop);

		if (stopView != null)
		{
			stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks before delegating: external storage must be mounted, the playlist must exist and the
	 * index must be valid. Live streams are refused, and a ringtone also needs telephony.
	 * Otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setRingtone(int trackIndex, int type)
	{
		// if no external storage, can't proceed
		if (isExternalStorageMounted() == false)
		{
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (this.playlist == null)
		{
			// no playlist
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;

		if (audioItem != null)
		{
			if (audioItem.type.isLiveStream() == true)
			{
				// it's a streaming source, which can't be used as a sound
				Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			}
			else
				if (this.isTelephonyAvailable() == false && type == RingtoneManager.TYPE_RINGTONE)
			{
				// no phone, so a ringtone can't be set
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			}
			else
			{
				// delegate this task to a background service
				Intent serviceIntent = new Intent(this, SetRingtoneService.class);
				serviceIntent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM", audioItem);
				serviceIntent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
				serviceIntent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE", type);
				this.startService(serviceIntent);
			}
		}
		else
		{
			// item not found
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Finds the label lazily, because callers can run before the field is cached or after it was
	 * cleared.
	 */
	private void setTimeText(String newText)
	{
		if (this.timeCurrentView == null)
		{
			this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
		}

		if (this.timeCurrentView != null)
		{
			this.timeCurrentView.setText(newText);
		}
	}

	/**
	 * Selects the index in our playlist, hands that playlist to the service and sends a play
	 * intent carrying the index. If the service is not bound yet, it also binds with the same
	 * intent and returns, and onServiceConnected syncs the controls later. Nothing is sent when
	 * the adapter has no item at that index or the service is null.
	 */
	private void playTrack(int trackIndex)
	{

		if (playlist != null)
		{
			// select the track we were just given
			playlist.setCurrentIndex(trackIndex);
		}

		// get the track's audio item
		PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
		AudioItem selectedItem = adapter != null ? adapter.getItem(trackIndex) : null;

		if (selectedItem != null && audioService != null)
		{
			// make sure audio service has our current playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			playIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", trackIndex);
			this.startService(playIntent);

			// Clearing the cached title view makes syncPlaybackUi rewrite the now-playing title,
			// because it sets the title only when this field is null.
			trackTitleView = null;

			if (serviceBound == false)
			{
				// bind to background audio service
				this.bindPending = true;
				this.bindService(playIntent, this.audioConnection, BIND_AUTO_CREATE);
				return;
			}

			// already connected, so synch up the controls now
			this.syncPlaybackUi();
		}
	}

	/**
	 * The text is stored in statusText even when the view cannot be found, so onSaveInstanceState
	 * can restore it and the receivers can compare it with the no-track string.
	 */
	private void setTitleText(String newText)
	{
		// save latest text in case the view has to be recreated
		this.statusText = newText;

		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(newText);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int typeNameResId;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				typeNameResId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				typeNameResId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameResId = R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}

		return this.getString(typeNameResId);
	}

	/**
	 * Lower-cases "Radio" and appends the suffix, which gives "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Publishes a playlist built here without tracks as the manager's current playlist. It then
	 * asks the manager to fill it from the four track resource arrays and save the result to the
	 * playlist file. The manager replies with PLAYLIST_EXPANDED or an error, and either one stops
	 * the spinner started here.
	 */
	private void expandPlaylist()
	{
		// compose an intent to get the playlist expanded
		Intent generateIntent = new Intent("com.ixlevan.usakentucky.Radio100141.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio100141_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio100141/radio_playlist_11";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();

		Radio100141_PlaylistManager.setCurrentPlaylist(expander.build());
		generateIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100141_track_files);
		generateIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100141_track_titles);
		generateIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100141_track_descriptions);
		generateIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100141_track_types);

		// tell the manager what file to save
		generateIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100141_playlist.json");

		// and that the generated playlist should be saved afterward
		generateIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(generateIntent);

		// show the refresh spinner while loading
		this.startRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps in the current playlist, then
	 * restores the saved scroll index. Autoplay is served as in onServiceConnected: a saved track
	 * index first, otherwise track 0 when autoPlayOnStart is set. If the playlist or the service
	 * is still null, both autoplay flags are kept for a later call.
	 */
	private void refreshList()
	{
		if (this.trackList == null)
		{
			// no list view yet
			return;
		}

		// if we haven't initialized the adapter yet, do that
		if (this.trackList.getAdapter() == null)
		{
			this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio100141));
		}
		else
		{
			// just give the existing adapter the new contents
			PlaylistAdapter pa = (PlaylistAdapter)this.trackList.getAdapter();
			if (pa != null)
			{
				pa.setPlaylist(this.playlist);
			}
		}

		// restore a remembered scroll position
		restoreScrollPosition();

		// take care of the autoplay requests
		if (this.playlist != null && this.audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean cachedPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

				if (this.audioService.isStopped() == true || (this.audioService.isPaused() == true && cachedPlaylist == false))
				{
					this.playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
			}
			else
			{
				if (autoPlayOnStart == false)
				{
					return;
				}

				boolean cachedPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

				if (this.audioService.isStopped() == true || (this.audioService.isPaused() == true && cachedPlaylist == false))
				{
					this.playTrack(0);
				}
			}

			autoPlayOnStart = false;
		}
	}

	/**
	 * Preferences file holding the shuffle and repeat choices. It is separate from the
	 * per-activity preferences that hold the scroll position.
	 */
	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences("com.ixlevan.usakentucky.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins. Without one, the mode falls back to our playlist's, then the
	 * service's, then SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaybackMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);

		if (savedMode != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}

		if (shuffleMode == null)
		{
			if (this.playlist != null)
			{
				shuffleMode = this.playlist.shuffleMode;
			}
			else
				if (this.audioService != null)
			{
				shuffleMode = this.audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Scrolls to the index saved by saveListPosition, or to the top when nothing was saved.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first completely visible row, writing 0 when no row is completely visible
	 * (NO_POSITION). When a playlist exists, it also stores that playlist's state name and current
	 * index, all in one synchronous commit.
	 */
	private void saveListPosition()
	{
		if (this.layoutManager != null)
		{
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

			// record a good scroll position if we have one, or start at the top
			// if we don't
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null)
					{
						// also save playback state and track
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// this playlist is "playing" if the audio service's active playlist
		// is the one shown in the UI
		return (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) == true);
	}

	private boolean canWriteSettings()
	{
		// before Android 6.0 no explicit permission is needed
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A null TelephonyManager counts as available. Only a device reporting PHONE_TYPE_NONE counts
	 * as having no phone.
	 */
	private boolean isTelephonyAvailable()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expanding the refresh item's action view shows the spinner. Until onCreateOptionsMenu has
	 * set the item, the request is kept in refreshSpinnerPending and started there.
	 */
	private void startRefreshSpinner()
	{
		if (this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshSpinnerPending = false;
		}
		else
		{
			// menu item not ready yet, start when it is
			this.refreshSpinnerPending = true;
		}
	}

	/**
	 * Always clears the pending flag, so a spinner requested before the menu existed is cancelled
	 * as well.
	 */
	private void stopRefreshSpinner()
	{
		if (this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.refreshSpinnerPending = false;
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is rewritten only when the
	 * title view is not cached, which playTrack and onStop arrange by clearing it. While playing,
	 * it schedules progressUpdater after 1000 ms.
	 */
	private void syncPlaybackUi()
	{
		if (this.audioService != null && isPlayingThisPlaylist() == true)
		{
			if (audioService.hasCurrentTrack() == true)
			{
				if (this.trackTitleView == null)
				{
					this.setTitleText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (this.audioService.isPlaying() == true && this.timeCurrentView != null)
				{
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				this.setTimeText("0:00");
			}

			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * The playlist is published to the manager's current playlist, and the manager saves it to the
	 * playlist file.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.ixlevan.usakentucky.Radio100141.PlaylistManager.action.SAVE", null, this, Radio100141_PlaylistManager.class);
		saveIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100141_playlist.json");
		Radio100141_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(saveIntent);
	}

	/**
	 * Negative indexes are ignored. A tap otherwise plays that track and computes the analytics
	 * names.
	 */
	@Override
	public void onItemClick(int index)
	{
		if (index < 0)
		{
			return;
		}

		// start playing the tapped track
		this.playTrack(index);

		getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and item
	 * ids carry the track index, which onContextItemSelected reads back. The ringtone entry also
	 * requires telephony. An invalid index adds no entries.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (this.playlist != null && this.playlist.isValidIndex(index) == true)
		{
			// get track name and set it as menu title
			AudioItem item = this.playlist.getItem(index);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// add items to menu depending on what's enabled
			if (this.ringtoneEnabled == true && this.isTelephonyAvailable() == true)
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationEnabled == true)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmEnabled == true)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled == true)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Radio100141_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 comes back from the write-settings screen opened by
	 * requestWriteSettingsPermission. If writing is now allowed, the stored request continues with
	 * the storage permission step. Otherwise the pending state is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			// came back from the write settings screen
			if (this.canWriteSettings() == true)
			{
				if (this.pendingPermissionCode != -1 && this.pendingRingtoneType != -1)
				{
					this.requestRingtonePermission(this.pendingPermissionCode, this.pendingRingtoneType);
				}
			}
			else
			{
				// reset state
				this.pendingPermissionCode = -1;
				this.pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop always go to the service as intents. Previous and next act on the
	 * service only when it holds this playlist; otherwise they move our playlist's current index
	 * and redraw the list without playing. Shuffle toggles from the saved mode, and repeat cycles
	 * OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		int viewId;

		if (view != null)
		{
			viewId = view.getId();

			if (viewId == R.id.play)
			{
				if (this.audioService != null)
				{
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					// Without a playlist, index 0 is sent.
					playIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
					this.startService(playIntent);

					getEventName();
					this.getActivityTitleForAnalytics();
				}
			}
			else
				if (viewId == R.id.pause)
				{
				if (this.audioService != null)
				{
					Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(pauseIntent);
				}
			}
			else
				if (viewId == R.id.stop)
				{
				if (this.audioService != null)
				{
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(stopIntent);
				}
			}
			else
				if (viewId == R.id.prev)
				{
				// if already playing this playlist then act on the service,
				// otherwise update the local position directly
				if (isPlayingThisPlaylist() == true)
				{
					Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					this.startService(prevIntent);
				}
				else
					if (this.playlist != null)
				{
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.trackList.getAdapter();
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
			else
				if (viewId == R.id.next)
				{
				if (isPlayingThisPlaylist() == true)
				{
					Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(nextIntent);
				}
				else
					if (this.playlist != null)
				{
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.trackList.getAdapter();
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
			else
				if (viewId == R.id.indicator_shuffle)
				{
				// toggle shuffle mode
				if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else
				if (viewId == R.id.indicator_repeat)
				{
				// cycle through repeat modes
				switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF)
				{
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;

					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;

					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the track index and the group id is the action, as set in
	 * onCreateItemContextMenu. Groups 1 to 3 need write-settings access first and then storage
	 * permission. Group 4 shares and group 6 opens the progress dialog that fetches track info.
	 * Groups 11 to 19 drive downloads, playback and cache entries, and every handled group returns
	 * true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();

		// An item id of -1 carries no track index, so the base class handles it.
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case 1:
				if (this.ringtoneEnabled == true)
				{
					if (this.canWriteSettings() == true)
					{
						this.requestRingtonePermission(1, trackIndex);
					}
					else
					{
						// ask for permission to write settings first
						this.requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;

			case 2:
				if (this.notificationEnabled == true)
				{
					if (this.canWriteSettings() == true)
					{
						this.requestRingtonePermission(2, trackIndex);
					}
					else
					{
						this.requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;

			case 3:
				if (this.alarmEnabled == true)
				{
					if (this.canWriteSettings() == true)
					{
						this.requestRingtonePermission(3, trackIndex);
					}
					else
					{
						this.requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;

			case 4:
				if (this.shareEnabled == true)
				{

					Intent intent = null;
					String text;

					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(trackIndex);

						if (audioItem != null)
						{
							text = this.buildNowPlayingText(audioItem);

							if (text.length() == 0)
							{
								text = this.getString(R.string.listening_to, ColorUtils.getColorName(this, this.accentColor));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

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

					if (intent != null)
					{
						this.startActivity(intent);
					}
				}
				break;

			case 6:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						// fetch and display the track info
						this.pendingTrackInfoItem = audioItem;
						this.showDialog(3);
					}
				}
				break;

			case 11:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(trackIndex);

					if (audioItem != null && (audioItem.isDownloadable() == true) && (audioItem.type.isLiveStream() == false))
					{
						// Separate request codes from IdGenerator keep the play and load
						// PendingIntents distinct, so neither one replaces the other.
						int actionId = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String caption = audioItem.title;

						// The play intent carries the playlist id, the manager prefix and a
						// pending load intent for the playlist file, so the service can reload
						// this playlist when the pending intent fires.
						Intent actionIntent = new Intent("com.ixlevan.usakentucky.audio.action.PLAY", null, this, AudioService.class);
						actionIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", trackIndex);
						actionIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);

						if (currentPlaylist != null)
						{
							actionIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						actionIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX", Radio100141_PlaylistManager.getActionPrefix());

						if (caption != null && caption.isEmpty() == false)
						{
							actionIntent.putExtra("com.ixlevan.usakentucky.extra.TITLE", caption);
						}

						// playing will need to load the playlist of which this item is
						// a part
						Intent loadIntent = Radio100141_PlaylistManager.createLoadIntent(this, "Radio100141_playlist.json");
						actionIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, actionId, actionIntent, 0);

						if (pendingIntent != null)
						{
							// A bound cache service starts the download directly. Otherwise a
							// DOWNLOAD intent starts the service with the same URI and the pending
							// play intent, with autoplay on.
							if (this.audioCacheService != null)
							{
								this.audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							}
							else
							{
								// audio cache service isn't running; start it
								Intent serviceIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT", pendingIntent);
								this.startService(serviceIntent);
							}

							getEventName();
							this.getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(trackIndex);

					if (audioItem != null && (audioItem.isDownloadable() == true) && (audioItem.type.isLiveStream() == false))
					{
						if (this.audioCacheService != null)
						{
							this.audioCacheService.download(audioItem.uri);
						}
						else
						{
							// audio cache service isn't running; start it
							Intent downloadIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", false);
							this.startService(downloadIntent);
						}
					}
				}
				break;

			case 13:
				if (this.playlist != null && this.audioCacheService != null)
				{
					AudioItem audioItem = this.playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						// pass the cancel request to the cache service
						this.audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
			case 15:
				this.playTrack(trackIndex);

				getEventName();
				this.getActivityTitleForAnalytics();
				break;

			// Pause (16), and stop (17) below, apply only when the chosen row is the current track
			// of the playlist the service holds.
			case 16:
				if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) == true && this.playlist.isCurrentIndex(trackIndex) == true)
				{
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(pauseIntent);
				}
				break;

			case 17:
				if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) == true && this.playlist.isCurrentIndex(trackIndex) == true)
				{
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(stopIntent);
				}
				break;

			// Resets the track's saved download progress to 0 bytes, stopping playback first if it
			// is the playing track. The list is redrawn only when something was reset.
			case 18:
				if (this.audioService != null && this.playlist != null)
				{
					boolean needsUpdate = false;

					if (this.playlist.isSameAs(this.audioService.getPlaylist()) == true && this.playlist.isCurrentIndex(trackIndex) == true)
					{
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						this.audioService.stopPlayback();
						if (this.audioCacheService != null)
						{
							this.audioCacheService.setProgressBytes(this.playlist.getUri(trackIndex), 0);
						}

						needsUpdate = true;
					}
					else
						if (this.audioCacheService != null)
						{
						this.audioCacheService.setProgressBytes(this.playlist.getUri(trackIndex), 0);

						needsUpdate = true;
					}

					if (needsUpdate == true)
					{
						RecyclerView.Adapter adapter = this.trackList.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the cached file through the bound service, or through a DELETE intent that
			// starts the service.
			case 19:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						if (this.audioCacheService != null)
						{
							this.audioCacheService.deleteCached(audioItem.uri);
						}
						else
						{
							// audio cache service isn't running; start it
							Intent deleteIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
							this.startService(deleteIntent);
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
	 * Inflates the controls and sets up the list, restores dialog and status state from the
	 * bundle, and decides on autoplay. It then obtains the playlist. An expandable one is loaded
	 * through the manager, and a fixed one is built at once from the resource arrays and shown.
	 * While the manager is still loading, only flags and the spinner are set, and the receivers
	 * registered in onStart deliver the result.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio100141_activity_title);

		// manually inflate radio controls here
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);

		// The stub is replaced by the radio controls layout. ViewStub.NO_ID lets the inflated root
		// keep the id from its own layout.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null)
			{
				// can't inflate stub, get rid of it
				stub.setVisibility(View.GONE);
			}
		}

		// locate the media playback buttons
		if (playButton == null)
		{
			playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)this.findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// set up the recycler view
		trackList = (RecyclerView)this.findViewById(R.id.recycler);
		// Fixed size tells RecyclerView that adapter content changes do not change the list's own
		// size.
		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = ColorUtils.getAccentColor(this);
		}

		boolean gettingTrackInfo;

		if (savedInstanceState != null)
		{
			// get view's saved state
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			// check if we were getting track info when activity shut down
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			// A fetch in progress also counts as track info involvement, which forces a fresh
			// playlist load below.
			if (pendingTrackInfoItem != null)
			{
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				// restore playback status text
				this.setTitleText(statusText);
			}

			refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}

		boolean fromNotification = false;
		Intent intent = this.getIntent();

		// The AutoPlayTrack extra counts only on a fresh start, so recreation never replays it.
		// Autoplay is also skipped when the launch came from the notification.
		if (intent != null)
		{
			// get index of track to autoplay on start, if any
			this.autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			// check if we were launched via notification
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// only autoplay on a fresh start that isn't from the notification
		this.autoPlayOnStart = (savedInstanceState == null && fromNotification == false);

		// While the manager is still loading, no second load or build is started.
		if (Radio100141_PlaylistManager.isLoading(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio100141_track_types, R.array.Radio100141_track_files);

			if (playlistExpandable == true)
			{
				refreshNeeded = true;

				// reuse a saved playlist up to 1 day old, unless track info is involved
				long maxAgeMillisecs = 86400000;

				// 86400000 ms is 24 hours (24 × 60 × 60 × 1000). A max age of 0 is passed instead
				// when the info dialog was open or a fetch was pending.
				if (this.showingTrackInfo == true || gettingTrackInfo == true)
				{
					maxAgeMillisecs = 0;
				}

				loadPlaylist(maxAgeMillisecs);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio100141/radio_playlist_11";
				expander = expander.addTracks(this, R.array.Radio100141_track_files, R.array.Radio100141_track_titles, R.array.Radio100141_track_descriptions, R.array.Radio100141_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaybackMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = this.getClass().getName();

				playlist = expander.build();

				// populate recycler view from loaded data
				refreshList();
			}
		}
		else
		{
			// After recreation, the flags restored from the bundle are kept; only a fresh start
			// recomputes them.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio100141_track_types, R.array.Radio100141_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Radio100141_PlaylistManager.isExpanding(this) == true)
			{
				// show progress spinner when menu is constructed
				startRefreshSpinner();
			}
		}

		// The hardware volume keys adjust music volume while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			// remember the initial rotation
			this.lastRotation = display.getRotation();
		}

		applyToolbarColor(-1);
	}

	/**
	 * Id 2 is the track info dialog, whose inflated view is kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState. Id 3 is an indeterminate progress dialog shown
	 * while info is fetched. Closing the info dialog with OK or cancel clears showingTrackInfo, so
	 * it is not restored on recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int whichButton)
					{
						Radio100141.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						Radio100141.this.showingTrackInfo = false;
					}
				}).create();

				break;
			}

			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the fetch task and removes the
						// dialog, so it is created fresh next time. With no task, nothing is
						// removed.
						if (Radio100141.this.pendingTrackInfoTask != null)
						{
							Radio100141.this.pendingTrackInfoTask.cancel(true);
							Radio100141.this.pendingTrackInfoTask = null;
							Radio100141.this.pendingTrackInfoItem = null;
							Radio100141.this.removeDialog(3);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * The share item is either always shown on the action bar or removed. The refresh item is kept
	 * only when refreshNeeded is set, and a spinner request that arrived before the menu existed
	 * is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// inflate the main menu resource
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.radio_list_options_menu, menu);

		if (this.shareOptionVisible == true)
		{
			// show share on the action bar
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (this.refreshNeeded == true)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			if (this.refreshSpinnerPending == true)
			{
				// the spinner was requested before the menu item existed
				this.startRefreshSpinner();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running fetch with interruption and drops the service reference. Unbinding
	 * already happened in onStop.
	 */
	@Override
	public void onDestroy()
	{
		// cancel any pending track info fetch
		if (this.pendingTrackInfoTask != null)
		{
			this.pendingTrackInfoTask.cancel(true);
			this.pendingTrackInfoTask = null;
		}

		this.pendingTrackInfoItem = null;

		this.audioService = null;

		super.onDestroy();
	}

	/**
	 * Setting consumed to false lets the base class handle the item too. The shuffle items always
	 * pass through after setting the mode, and the repeat items pass through only when there is no
	 * playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem mi)
	{

		boolean consumed;

		consumed = true;

		switch (mi.getItemId())
		{

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				// The scroll position is saved first, so refreshList can restore it when the
				// expanded playlist arrives.
				this.saveListPosition();
				this.expandPlaylist();

				getEventName();
				this.getActivityTitleForAnalytics();
				break;

			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;

			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					consumed = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					consumed = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					consumed = false;
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					// ask audio service to stop
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(stopIntent);
				}
				break;

			// The share text prefers the service's now-playing text plus its shareable URI. Next
			// comes our playlist's current item, and last the accent color's name.
			case R.id.share:
				{
					String text = "";

					if (audioService != null && audioService.hasCurrentTrack() == true)
					{
						String nowPlaying = audioService.getNowPlayingText();

						if (nowPlaying != null && nowPlaying.length() > 0)
						{
							// The no-track string is never shared as if it were a title.
							if (nowPlaying.equals(this.getString(R.string.no_track)) == false)
							{
								text = this.getString(R.string.listening_to, nowPlaying);
							}
						}

						AudioItem audioItem = audioService.getCurrentItem();

						if (audioItem != null && audioItem.hasShareableUri() == true)
						{
							// add the stream's URL
							if (text.length() > 0)
							{
								text += " ";
							}

							text += audioItem.uri;
						}
					}
					else
						if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
					{
						// identify the stream from the local playlist
						AudioItem audioItem = this.playlist.getCurrentItem();
						text = this.buildNowPlayingText(audioItem);
					}

					if (text.length() == 0)
					{
						text = this.getString(R.string.listening_to, ColorUtils.getColorName(this, this.accentColor));
					}

					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
					startActivity(intent);
				}
				break;

			default:
				consumed = false;
				break;
		}

		return consumed || super.onOptionsItemSelected(mi);
	}

	/**
	 * Saves the scroll position and playback info every time the activity leaves the foreground.
	 * It also resets retainingInstance, which onRetainCustomNonConfigurationInstance sets again
	 * before a configuration change.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		this.saveListPosition();
		this.retainingInstance = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For id 2 it fills in the title and shows the
	 * artist, album, year, stream status and description rows only when their strings are
	 * non-empty. For id 3 it starts the matching fetch: stream metadata for live streams, an asset
	 * reader for bundled files, or a remote reader otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				// fill in the track info
				if (this.showingTrackInfo == true && this.trackInfoView != null)
				{
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						// A null or empty title shows the track_has_no_title string.
						titleTextView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
					}

					View dummySongInfoHeadingView;
					View dummySongInfoLineView;
					TextView dummySongInfoTextView;

					// only show artist heading, line and value
					// if there is info to show
					dummySongInfoHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					dummySongInfoLineView = trackInfoView.findViewById(R.id.artist_line);
					dummySongInfoTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
					{
						if (dummySongInfoHeadingView != null)
						{
							dummySongInfoHeadingView.setVisibility(View.VISIBLE);
						}

						if (dummySongInfoLineView != null)
						{
							dummySongInfoLineView.setVisibility(View.VISIBLE);
						}

						if (dummySongInfoTextView != null)
						{
							dummySongInfoTextView.setText(this.trackInfoArtist);
							dummySongInfoTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (dummySongInfoHeadingView != null)
						{
							dummySongInfoHeadingView.setVisibility(View.GONE);
						}

						if (dummySongInfoLineView != null)
						{
							dummySongInfoLineView.setVisibility(View.GONE);
						}

						if (dummySongInfoTextView != null)
						{
							dummySongInfoTextView.setVisibility(View.GONE);
						}
					}

					// only show album heading, line and value
					// if there is info to show
					dummySongInfoHeadingView = trackInfoView.findViewById(R.id.album_heading);
					dummySongInfoLineView = trackInfoView.findViewById(R.id.album_line);
					dummySongInfoTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
					{
						if (dummySongInfoHeadingView != null)
						{
							dummySongInfoHeadingView.setVisibility(View.VISIBLE);
						}

						if (dummySongInfoLineView != null)
						{
							dummySongInfoLineView.setVisibility(View.VISIBLE);
						}

						if (dummySongInfoTextView != null)
						{
							dummySongInfoTextView.setText(this.trackInfoAlbum);
							dummySongInfoTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (dummySongInfoHeadingView != null)
						{
							dummySongInfoHeadingView.setVisibility(View.GONE);
						}

						if (dummySongInfoLineView != null)
						{
							dummySongInfoLineView.setVisibility(View.GONE);
						}

						if (dummySongInfoTextView != null)
						{
							dummySongInfoTextView.setVisibility(View.GONE);
						}
					}

					// only show year heading, line and value
					// if there is info to show
					dummySongInfoHeadingView = trackInfoView.findViewById(R.id.year_heading);
					dummySongInfoLineView = trackInfoView.findViewById(R.id.year_line);
					dummySongInfoTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
					{
						if (dummySongInfoHeadingView != null)
						{
							dummySongInfoHeadingView.setVisibility(View.VISIBLE);
						}

						if (dummySongInfoLineView != null)
						{
							dummySongInfoLineView.setVisibility(View.VISIBLE);
						}

						if (dummySongInfoTextView != null)
						{
							dummySongInfoTextView.setText(this.trackInfoYear);
							dummySongInfoTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (dummySongInfoHeadingView != null)
						{
							dummySongInfoHeadingView.setVisibility(View.GONE);
						}

						if (dummySongInfoLineView != null)
						{
							dummySongInfoLineView.setVisibility(View.GONE);
						}

						if (dummySongInfoTextView != null)
						{
							dummySongInfoTextView.setVisibility(View.GONE);
						}
					}

					// only show shoutcast heading, line and value
					// if there is info to show
					dummySongInfoHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					dummySongInfoLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					dummySongInfoTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
					{
						if (dummySongInfoHeadingView != null)
						{
							dummySongInfoHeadingView.setVisibility(View.VISIBLE);
						}

						if (dummySongInfoLineView != null)
						{
							dummySongInfoLineView.setVisibility(View.VISIBLE);
						}

						if (dummySongInfoTextView != null)
						{
							dummySongInfoTextView.setText(this.trackInfoShoutcast);
							dummySongInfoTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (dummySongInfoHeadingView != null)
						{
							dummySongInfoHeadingView.setVisibility(View.GONE);
						}

						if (dummySongInfoLineView != null)
						{
							dummySongInfoLineView.setVisibility(View.GONE);
						}

						if (dummySongInfoTextView != null)
						{
							dummySongInfoTextView.setVisibility(View.GONE);
						}
					}

					// only show description heading, line and value
					// if there is info to show
					dummySongInfoHeadingView = trackInfoView.findViewById(R.id.description_heading);
					dummySongInfoLineView = trackInfoView.findViewById(R.id.description_line);
					dummySongInfoTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
					{
						if (dummySongInfoHeadingView != null)
						{
							dummySongInfoHeadingView.setVisibility(View.VISIBLE);
						}

						if (dummySongInfoLineView != null)
						{
							dummySongInfoLineView.setVisibility(View.VISIBLE);
						}

						if (dummySongInfoTextView != null)
						{
							dummySongInfoTextView.setText(this.trackInfoDescription);
							dummySongInfoTextView.setVisibility(View.VISIBLE);

							// restore scroll position if dialog contains a scroll view
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							// The scroll is posted so it runs after layout has measured the new
							// description text.
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, Radio100141.this.trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (dummySongInfoHeadingView != null)
						{
							dummySongInfoHeadingView.setVisibility(View.GONE);
						}

						if (dummySongInfoLineView != null)
						{
							dummySongInfoLineView.setVisibility(View.GONE);
						}

						if (dummySongInfoTextView != null)
						{
							dummySongInfoTextView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
			{
				final AudioItem audioItem = this.pendingTrackInfoItem;

				if (audioItem != null)
				{
					// A live stream whose URI equals lastBadUrl shows empty info at once instead
					// of being fetched.
					if (audioItem.type.isLiveStream() == true)
					{
						// it's a stream; fetch its metadata unless it's the last bad url
						if (this.isDifferentFromLastBad(audioItem.uri) == true)
						{
							this.pendingTrackInfoItem = audioItem;

							StreamInfoTask.Listener streamTrackInfoListener = new StreamInfoTask.Listener()
							{
								@Override
								public void onResolved(TrackInfo2 trackInfo)
								{
									showTrackInfo(audioItem, trackInfo);
								}
							};

							StreamInfoTask streamResolverTask = new StreamInfoTask(streamTrackInfoListener);
							this.pendingTrackInfoTask = streamResolverTask;
							streamResolverTask.execute(new String[] { audioItem.uri });
						}
						else
						{
							this.showTrackInfo(audioItem, TrackInfo2.empty());
						}
						break;
					}

					this.pendingTrackInfoItem = audioItem;

					// Non-stream items report through a callback bound to this activity and the
					// item.
					TrackInfoCallback trackInfoListener = new Radio100141$16(this, audioItem);

					if (audioItem.isAsset() == true)
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
						this.pendingTrackInfoTask = assetInfoTask;

						// open the track as an asset and pass it to the task
						try
						{
							String urlString = audioItem.uri;
							String trackFolderName = this.playlist != null ? this.playlist.folder : null;
							String trackPath;

							// A null or empty playlist folder means the URI itself is the asset
							// path; otherwise the path is folder/uri.
							if (trackFolderName == null || "".equals(trackFolderName) == true)
							{
								trackPath = urlString;
							}
							else
							{
								trackPath = trackFolderName + "/" + urlString;
							}

							// openFd throws IOException for a missing asset and for one stored
							// compressed.
							assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(trackPath) });
						}
						catch (IOException e)
						{
							// On failure the pending fetch is dropped and the progress dialog is
							// removed through the handler, so no info dialog appears.
							e.printStackTrace();
							this.pendingTrackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(3);
									}
								});
							}
						}
						break;
					}

					RemoteInfoTask fileInfoTask = new RemoteInfoTask(trackInfoListener);
					this.pendingTrackInfoTask = fileInfoTask;
					fileInfoTask.execute(new String[] { audioItem.uri });
				}
				else
				{
					// no audio item to query
					if (this.handler != null)
					{
						this.handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(3);
							}
						});
					}
				}
			}
			break;

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes the storage permission step for request codes 1 to 3 by setting the sound for the
	 * stored track. The pending state is cleared afterwards for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// reset state for next time
		this.pendingPermissionCode = -1;
		this.pendingRingtoneType = -1;
	}

	/**
	 * When an expandable playlist comes back from the stopped state, it is refreshed. An EXPANDED
	 * manager status starts a new expansion, and a SAVED status loads the saved file if it is at
	 * most a day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (this.playlistExpandable == true)
		{
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio100141_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (playlistStatus == PlaylistStatus.SAVED)
			{
				// reuse a saved playlist up to 1 day old
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// record that this instance will be retained
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate reads back: the pending track info item, the dialog flag and scroll
	 * offset, the dialog strings, the spinner and refresh flags, expandability and the status
	 * text. The scroll offset is written only while the info dialog shows; otherwise onCreate
	 * falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (this.pendingTrackInfoItem != null)
		{
			// save the item we are getting track info for
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", this.lastBadUrl);

		// save current dialog state
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// if dialog is showing, save current scroll position
		if (this.showingTrackInfo == true && this.trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null)
			{
				this.trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		// save current track info
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshSpinnerPending);
		savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		// save playback status text
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once, with serviceBound and bindPending preventing a second bind. It
	 * then registers the three local receivers if they are not registered yet and syncs the
	 * controls. playerMode is read again from the podcast preferences on every start.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		this.playerMode = PodcastPreferences.getPlayerType(this);

		if (this.serviceBound == false && this.bindPending == false)
		{
			// bind to background audio service
			this.bindPending = true;
			Intent serviceIntent = new Intent("com.ixlevan.usakentucky.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// initialize playback status receiver
		if (this.audioReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.ixlevan.usakentucky.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.ixlevan.usakentucky.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
			}
		}

		// initialize ringtone setting status receiver
		if (this.ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ixlevan.usakentucky.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();

			if (this.ringtoneReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
			}
		}

		// initialize playlist manager status receiver
		if (this.playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.ixlevan.usakentucky.Radio100141.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.ixlevan.usakentucky.Radio100141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.ixlevan.usakentucky.Radio100141.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.ixlevan.usakentucky.Radio100141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.ixlevan.usakentucky.Radio100141.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();

			if (this.playlistReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
			}
		}

		this.syncPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
	 * unbinds the service and unregisters every receiver. It also drops cached views and stops the
	 * spinner; onStart and the lazy lookups restore these later.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (this.playlistExpandable == true && Radio100141_PlaylistManager.isSaving(this) == false)
		{
			// playlist is expandable and not being saved elsewhere, so save it
			this.savePlaylist();
		}

		// cancel any pending cache task
		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Both flags are reset here because onServiceDisconnected is not called for an explicit
		// unbind.
		if (this.serviceBound == true)
		{
			// disconnect from background audio service
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.bindPending = false;
		}

		// unregister from intent broadcasts
		if (this.audioReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;

		this.stopRefreshSpinner();
	}

	/**
	 * A title color other than -1 paints the control panel background. The button color then goes
	 * to applyToolbarColor, where -1 means the color comes from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleTextColor, int buttonTextColor)
	{
		if (titleTextColor != -1)
		{
			this.toolbarColor = titleTextColor;

			// change the color of the entire media control panel
			LinearLayout controlPanel = (LinearLayout)this.findViewById(R.id.music_controls);

			if (controlPanel != null)
			{
				controlPanel.setBackgroundColor(this.toolbarColor);
			}
		}

		// change the colors of the buttons
		applyToolbarColor(buttonTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
		// ignore home press
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// synchronizes the cache states of the playlist's tracks with the
	// audio cache service
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Walks the playlist in the background and reconciles each cache entry with storage and
		 * playback. Downloaded flags are cleared when the file is gone or storage is unavailable,
		 * finished downloads become cached or reset to NONE, queued items start on network, and
		 * stale playing states become STOPPED. It returns whether anything changed.
		 */
		Radio100141 activity;

		@Override
		protected final Object doInBackground(Object[] parameters)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				boolean available = NetworkState.isStorageAvailable();
				boolean wifiConnected = NetworkState.isAvailable();

				if (activity.audioService != null)
				{
					boolean cachedPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = cachedPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();
					changed = false;

					// The loop checks isCancelled on every step, so cancel(true) from onStop ends
					// the walk between items.
					for (int index = 0; index < playlistSize && this.isCancelled() == false; index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);

						if (audioItem != null)
						{
							String downloadPath = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);

							if (activity.audioCacheService.hasEntry(downloadPath) == true)
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(downloadPath);

								if (cacheItem.downloaded == true)
								{
									// The cached flag survives only when storage is available
									// and the file exists; otherwise it is cleared.
									if ((available && activity.isCachedFilePresent(cacheItem.fileName)) == false)
									{
										activity.audioCacheService.setDownloaded(downloadPath, false);
										changed = true;
									}
								}
								else
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A finished download is marked cached when its file exists.
									// It is reset to NONE when the file is missing or storage
									// is unavailable.
									if (available && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.audioCacheService.setDownloaded(downloadPath, true);
									}
									else
									{
										activity.audioCacheService.setStatus(downloadPath, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued downloads start only with a network, and never for streams or
								// items that are not downloadable.
								if (wifiConnected == true && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() == true && audioItem.type.isLiveStream() == false)
									{
										activity.audioCacheService.download(audioItem.uri);
									}
								}
								else
									if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (cachedPlaylist == false || isCurrent == false))
								{
									// A row still marked PLAYING or STREAMING becomes STOPPED
									// unless it is the current item of the playlist the service
									// holds.
									activity.audioCacheService.setStatus(downloadPath, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// update the state of the track being played
							if (cachedPlaylist == true && isCurrent == true)
							{
								// The current row's state is rewritten from the service: STREAMING
								// or PLAYING while playing, PAUSED when paused, and left unchanged
								// when stopped.
								CacheItem.CacheState newState;

								if (activity.audioService.isPlaying() == true)
								{
									if (activity.audioService.isStreaming() == true)
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (activity.audioService.isPaused() == false)
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}

								activity.audioCacheService.setStatus(downloadPath, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service, only downloaded flags and finished downloads are
					// reconciled; playback states are not touched.
					int playlistSize = activity.playlist.size();
					changed = false;

					for (int index = 0; index < playlistSize && this.isCancelled() == false; index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);

						if (audioItem != null)
						{
							String downloadPath = audioItem.uri;

							if (activity.audioCacheService.hasEntry(downloadPath) == true)
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(downloadPath);

								if (cacheItem.downloaded == true)
								{
									if (available && activity.isCachedFilePresent(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setDownloaded(downloadPath, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (available && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.audioCacheService.setDownloaded(downloadPath, true);
									}
									else
									{
										activity.audioCacheService.setStatus(downloadPath, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else
				if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;

			// The result is the Boolean boxed from doInBackground. The list is redrawn only when
			// it is true and the task was not cancelled.
			if (this.isCancelled() == false && changed == true && activity.trackList != null)
			{
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
