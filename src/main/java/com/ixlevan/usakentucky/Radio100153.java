/*
 * Runs a radio-style playlist screen: it gets a track list either built straight from resource
 * arrays or loaded and expanded by Radio100153_PlaylistManager, shows it in a RecyclerView, and
 * drives playback by sending action intents to a bound AudioService. Results come back as local
 * broadcasts. PlaylistManagerReceiver swaps in newly loaded or expanded playlists and hands them
 * to the service. AudioServiceReceiver updates the title, elapsed time, seek bar and play/pause
 * buttons. onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters them, so service and manager messages reach this screen only while it is started.
 * Per-row context menus open a track-info dialog, set a track as a system sound after permission
 * prompts, share it, or drive the cache service.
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

/**
 * Acts as the click listener for the transport buttons, the row-tap listener and the row
 * context-menu builder for PlaylistAdapter, so all three kinds of input end up in methods of this
 * class.
 */
public class Radio100153 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/** Checks whether the parent activity is reachable. */
	private static AndromoActivity.ParentReachability parentLookup = new AndromoActivity.ParentReachability();

	private static boolean enabled = true;
	/**
	 * Stays -1 until onCreate reads the rotation of the default display; it keeps the value -1 if
	 * no display is returned.
	 */
	private int displayRotation = -1;
	/**
	 * Starts at a fixed packed ARGB value and is replaced by applyTextColor; it tints the play,
	 * pause and stop icons and colours the title and time text.
	 */
	private int primaryColor = -536870913;
	private int toolbarColor;
	/**
	 * Derived in applyTextColor from the toolbar theme's accent for the current primaryColor; if
	 * no toolbar theme is set it equals primaryColor.
	 */
	private int secondaryColor = -536870913;
	/**
	 * Set when audioConnection connects and cleared in onDestroy. Almost every control path checks
	 * it for null first and does nothing without it, so taps made before binding finishes are
	 * dropped.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set before each bindService call so onStart does not issue a second bind while the first is
	 * still connecting; onStop clears it together with serviceBound.
	 */
	private boolean bindPending = false;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private LocalBroadcastManager localBroadcast;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no_track string to decide whether a stop should
	 * blank the title.
	 */
	private String statusText;
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so posted runnables run on the UI thread;
	 * background info-task callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Playlist this screen shows. It can be replaced by the service's own instance when both
	 * describe the same list, or by the manager's current playlist after a load or expand
	 * broadcast.
	 */
	private Playlist playlist;
	/**
	 * True when the resource arrays need expanding through the playlist manager; in that case the
	 * playlist comes from the manager's JSON file and is saved again in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * One-shot auto-play request: autoPlayTrack is an explicit index taken from the launching
	 * intent, or -1; autoPlayPending asks for track 0. Whichever of bindTrackAdapter or
	 * onServiceConnected first sees both a playlist and the service clears them.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	/**
	 * These flags decide which per-row context-menu entries appear, and whether share is a toolbar
	 * action or is removed from the menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Carry a ringtone, notification or alarm request (codes 1 to 3) and its row across the
	 * permission dialog and the write-settings screen; -1 means nothing is pending, and each
	 * outcome resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * The info fetch in progress, kept so cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Stream URL whose metadata fetch last reported an error; isNewInfoUrl compares against it so
	 * that stream shows empty info instead of fetching again. Volatile so a write from the task's
	 * listener is seen on other threads.
	 */
	volatile String lastInfoUrl;
	/**
	 * Inflated once in onCreateDialog for dialog 2 and filled in onPrepareDialog each time that
	 * dialog is shown.
	 */
	private View trackInfoView;
	/**
	 * Records that the refresh spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	/**
	 * Null until the options menu is created with a refresh entry, and null again when that entry
	 * is removed; the spinner methods check it first.
	 */
	private MenuItem refreshItem;
	private CacheBinding cacheStatusTask;
	/**
	 * Set when the framework asks for a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainedForConfig;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;
	/**
	 * Holds the value returned by ColorUtils.getAccentColor; it is passed to
	 * ColorUtils.getColorName to build the fallback share text. -1 means it has not been set yet.
	 */
	int defaultTitleRes = -1;

	/** Widgets */
	protected RecyclerView trackList;
	/**
	 * Used to save the first fully visible row on pause and to scroll back to it after the adapter
	 * is bound.
	 */
	protected LinearLayoutManager trackLayoutManager;
	/**
	 * Looked up lazily by setTrackTitle. playTrack and onStop reset it to null, and
	 * updateNowPlayingUi sets the title only when it is null, so clearing it forces the next
	 * update to write the service's now-playing text.
	 */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView currentTimeView;
	/**
	 * Looked up lazily and set to null in onStop; position broadcasts update only the time text
	 * while it is null.
	 */
	private SeekBar seekBar;

	/** Track info dialog state */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the track-info dialog, read from the live view when state is saved
	 * and reapplied after the dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Contents of the track-info dialog. showTrackInfo fills them and onPrepareDialog reads them;
	 * empty or null fields hide their section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; non-null while the progress dialog 3 is open. It is saved
	 * in instance state so a recreated activity shows that dialog and starts the fetch again.
	 */
	AudioItem pendingTrack;

	/** Blinks the current time while paused */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the time view's visibility, starting with invisible because
			// blinkVisible starts false, so a paused clock blinks until blinkTimer is stopped and
			// the view is made visible again.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Builds the controls and list, restores dialog and status state, decides whether to
	 * auto-play, and then either asks the playlist manager for the saved playlist or builds one
	 * directly from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained here so onStart can register the three local receivers.
		localBroadcast = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio100153_activity_title);

		// Inflates the radio control bar into the music_controls stub. NO_ID leaves the inflated
		// root with the id from its own layout, and the stub is hidden if inflation returns
		// nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View root = stub.inflate();
			if (root == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Hook up control listeners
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

		
		// Track list
		trackList = (RecyclerView) findViewById(R.id.recycler);
		// The list view must exist in audio_main, because it is used here without a null check.
		trackList.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);

		// Only filled once; a value already held is kept.
		if (defaultTitleRes == -1) {
			defaultTitleRes = ColorUtils.getAccentColor(this);
		}
		boolean showTrackInfo = false;
		// Restores the dialog and status state saved by onSaveInstanceState. A saved pendingTrack
		// also counts as showing track info, which changes the playlist load age below to zero.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showTrackInfo = showingTrackInfo;
			// The key name must match the one written in onSaveInstanceState.
			lastInfoUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Pushes the restored status back into the title view, since a recreated view starts
			// empty.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean haveRestoredState = false;
		Intent intent = getIntent();
		if (intent != null) {
			// An explicit track from the launching intent is honoured only on a fresh start, not
			// on recreation. Example: a fresh launch with no extras gives autoPlayTrack -1 and
			// autoPlayPending true, so track 0 starts once the service is bound, unless the screen
			// was opened with fromNotification set.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			haveRestoredState = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = (savedInstanceState == null) && !haveRestoredState;

		// When the manager is idle the playlist is set up now; when it is already loading or
		// expanding, the playlist stays null and arrives later through a manager broadcast.
		if (!Radio100153_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio100153_track_types, R.array.Radio100153_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist file may be up to 24 × 60 × 60 × 1000 = 86,400,000 ms old, and
				// the maximum age drops to 0 when the track-info dialog is showing or pending.
				long maxAge = (showingTrackInfo || showTrackInfo) ? 0 : (long)24L*60L*60L*1000L;
				loadPlaylist(maxAge);
			}
			else {
				// A playlist that needs no expansion is built in memory from the four resource
				// arrays. The class name is used as its id, and shuffle comes from preferences or
				// falls back to the rules in getShuffleMode.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio100153/radio_playlist_23";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio100153_track_files, R.array.Radio100153_track_titles, R.array.Radio100153_track_descriptions, R.array.Radio100153_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = getClass().getName();
				playlist = tracks.build();
				bindTrackAdapter();
			}
		}
		else {
			// On a fresh start while the manager is busy, the expandable flag is recomputed; after
			// recreation the restored flags are kept as they are.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio100153_track_types, R.array.Radio100153_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the refresh spinner while an expansion is running; if the menu is not ready
			// yet, it starts later.
			if (Radio100153_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		
		// Makes the hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyTextColor to take the colour from the toolbar theme.
		applyTextColor(-1);
	}

	/**
	 * Set up an intent to load the saved playlist, and start the service.
	 * @param maxAgeMillisecs Max age, in milliseconds, of the playlist file
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		// The manager replies with a PLAYLIST_LOADED broadcast, which installs the playlist, or
		// PLAYLIST_NOT_LOADED, which makes the receiver expand the resource arrays instead.
		Intent loadIntent = new Intent("com.ixlevan.usakentucky.Radio100153.PlaylistManager.action.LOAD",
				null,
				this,
				Radio100153_PlaylistManager.class);
		loadIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100153_playlist.json");
		loadIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

	private void restoreListPosition() {
		// getPreferences is private to this activity; a missing index scrolls to row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int idx = prefs.getInt("listIndex", 0);
			if (trackLayoutManager != null) {
				trackLayoutManager.scrollToPosition(idx);
			}
		}
	}

	private void saveListPosition() {
		if (trackLayoutManager != null) {
			// -1 means no row is fully visible, for example an empty list, and it is stored as 0.
			// The playlist's playback state and current index are saved alongside it, and commit
			// writes them at once.
			int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. It then restores the scroll
	 * position and consumes any pending auto-play if the service is already bound.
	 */
	private void bindTrackAdapter() {
		if (trackList == null) {
			return;
		}
		if (trackList.getAdapter() == null) {
			PlaylistAdapter a = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100153);
			trackList.setAdapter(a);
		}
		else {
			PlaylistAdapter a = (PlaylistAdapter) trackList.getAdapter();
			if (a != null) {
				a.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Explicit track specified
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Playback starts only when the service is stopped, or paused on a different
				// playlist, so a track paused on this same playlist is not restarted. Example:
				// autoPlayTrack 2 with the service paused on this playlist plays nothing, yet the
				// request is still cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				// No track specified, just play first
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	

	private SharedPreferences getPrefs() {
		// A named preferences file, separate from the activity-private one; it holds the shuffle
		// and repeat modes.
		return getSharedPreferences("com.ixlevan.usakentucky.AudioActivity", MODE_PRIVATE);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio100153_activity_title);
	}

	/**
	 * @return Name of custom analytics event
	 */
	private static String analyticsEventName() {
		// Lower-cases "Radio" and appends the suffix, giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Set up Intents to start audio service and play this track.
	 * @param position The position of the track in the playlist (0-based)
	 */
	private void playTrack(int position) {
		// The playlist cursor is moved first so the playlist handed to the service already points
		// at the chosen row. Nothing is sent if the adapter has no item at that position or the
		// service is not bound yet.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				// Switch playlist in service
				audioService.setPlaylist(playlist); 
				// Radio player type
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				// Notify service that a new Radio is playing
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				// The service reads the row to play from this extra.
				playIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", position);
				startService(playIntent);

				// Cleared so the next updateNowPlayingUi rewrites the title from the service.
				trackTitleView = null;

				// If the connection is not up, binding with the same intent triggers
				// onServiceConnected, which refreshes the UI; otherwise the UI is refreshed now.
				if (!serviceBound) {
					bindPending = true;
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateNowPlayingUi();
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Names of the possible parent activities, read from resources.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/** Is parent activity reachable? */
	@Override
	protected boolean isParentReachable() {
		// The shared static checker decides reachability for the "material" style.
		return parentLookup.isReachable(this, "material");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is forced into the toolbar when shareAsAction is set and removed otherwise. The
		// refresh item is kept only for expandable playlists, and a spinner request made before
		// the menu existed is honoured here.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareAsAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for the cases that set handled. Shuffle entries leave it false, so the
		// parent class also sees those items after the mode is changed.
		int id = item.getItemId();
		boolean handled = false;

		switch (id) {
		default:
			break;

		case R.id.refresh:
			saveListPosition();
			expandPlaylist();

			analyticsEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;

		case R.id.goto_current_track:
			// Shows a message on every selection; no scrolling happens here.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
			}
			handled = true;
			break;

		case R.id.share: {
			String sharedText = "";
			// The share text is built from the service's now-playing text and the current item's
			// shareable URI. If the service has no current track, the playlist's current item is
			// used, and if all of these are empty a text naming the defaultTitleRes colour is
			// used.
			if (audioService != null && audioService.hasCurrentTrack()) { 
				String title = audioService.getNowPlayingText();
				// The no_track placeholder is not shared as a title.
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					sharedText = getString(R.string.listening_to, title);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.hasShareableUri()) {
					if (sharedText.length() > 0) {
						sharedText += " ";
					}
					sharedText += current.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				sharedText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (sharedText.length() == 0) {
				sharedText = getString(R.string.listening_to, ColorUtils.getColorName(this, defaultTitleRes));
			}
			Intent si = new Intent(Intent.ACTION_SEND);
			si.setType("text/plain");
			si.putExtra(Intent.EXTRA_TEXT, sharedText);
			startActivity(si);
			handled = true;
			break;
		}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			// Play resends the whole playlist with the current index (0 when there is no
			// playlist). Prev and next go through the service only when it holds this playlist;
			// otherwise they move the local cursor and redraw the rows.
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					playIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					analyticsEventName();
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
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes and shows a toast naming the new one.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Tapping repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF;
				// with no playlist it counts as OFF, so the first tap selects ONE_TRACK.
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
	
	private void applyTextColor(int color) {
		// -1 means take the primary colour of the toolbar theme. If there is no toolbar theme,
		// primaryColor keeps its earlier value, so the first call tints with the field's initial
		// value.
		if (color == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				primaryColor = color;
			}
		}
		else {
			primaryColor = color;
		}

		// The accent is derived from the primary colour just chosen, so the primary colour must be
		// settled first.
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
		}

		// Each control is looked up and tinted only if it exists in the inflated layout.
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(primaryColor);
		}
		TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(primaryColor);
		}
		ImageView stopImageView = (ImageView) findViewById(R.id.stop);
		if (stopImageView != null) {
			stopImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means there is no swatch colour, in which case the control bar background is left
		// alone; the text colour is applied in either case.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyTextColor(textColor);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The bind below happens at most once per start, and each receiver is registered only if
		// it is not already held, so repeated onStart calls without onStop do not register twice.
		playbackSource = PodcastPreferences.getPlayerType(this);

		// Bind to Service
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent serviceIntent = new Intent("com.ixlevan.usakentucky.audio.action.START",
					null,
					this,
					AudioService.class);
			// The service reads the player type from this extra.
			serviceIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent,
					audioConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Set receiver for service messages
		if (audioReceiver == null) {
			// Service broadcasts about state, position, now-playing text, track changes and errors
			// are delivered to AudioServiceReceiver.
			IntentFilter stateFilter = 
					new IntentFilter("com.ixlevan.usakentucky.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.ixlevan.usakentucky.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcast.registerReceiver(audioReceiver, stateFilter);
			}
		}

		// Set receiver for ringtone set messages
		if (ringtoneReceiver == null) {
			IntentFilter ringFilter = 
					new IntentFilter("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET");
			ringFilter.addAction("com.ixlevan.usakentucky.SetRingtoneService.ERROR");
			ringFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, ringFilter);
			}
		}

		// Set receiver for playlist manager messages
		if (playlistReceiver == null) {
			IntentFilter managerFilter = 
					new IntentFilter("com.ixlevan.usakentucky.Radio100153.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerFilter.addAction("com.ixlevan.usakentucky.Radio100153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerFilter.addAction("com.ixlevan.usakentucky.Radio100153.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerFilter.addAction("com.ixlevan.usakentucky.Radio100153.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerFilter.addAction("com.ixlevan.usakentucky.Radio100153.PlaylistManager.broadcast.ERROR");
			managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, managerFilter);
			}
		}

		// Brings the controls in line with the service if it is already bound; before binding this
		// does nothing.
		updateNowPlayingUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Make sure data is saved
		if (playlistExpandable && !Radio100153_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding and unregistering here pair with onStart; the view fields are cleared so they
		// are looked up again after restart.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// After returning to the screen, the manager's recorded status decides the next step: an
		// EXPANDED status triggers a new expansion, while SAVED reloads the file if it is at most
		// 24 hours old.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio100153_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L*60L*60L*1000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Dialog 2 fills the prepared info view from the trackInfo fields. Dialog 3 starts the
		// info fetch for pendingTrack and hands the result to showTrackInfo.
		switch (id) {
		case 2: /* track info */
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String s = trackInfoTitle;
					// Falls back to the track_has_no_title string when the title is null or empty.
					if (s == null || s.length() == 0) {
						s = getString(R.string.track_has_no_title);
					}
					textView.setText(s);
				}
				
				// Each section's heading, separator and text are shown or hidden together,
				// depending on whether its field has text.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistSeparator != null) {
						artistSeparator.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistSeparator != null) {
						artistSeparator.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumSeparator = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumSeparator != null) {
						albumSeparator.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumSeparator != null) {
						albumSeparator.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearSeparator = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearSeparator != null) {
						yearSeparator.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearSeparator != null) {
						yearSeparator.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastSeparator != null) {
						shoutcastSeparator.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastSeparator != null) {
						shoutcastSeparator.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				// Scroll restoration below is reached only when a description is shown and its
				// text view exists; the other paths return early.
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionSeparator != null) {
						descriptionSeparator.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
					}
					else {
						return;
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionSeparator != null) {
						descriptionSeparator.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
					return;
				}
				final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// Posted so the scroll happens after the dialog's content has been laid out;
					// scrolling earlier would be clamped to zero.
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
			break;
			
		case 3: /* getting track info */
			final AudioItem track = pendingTrack;
			if (track != null) {	// still pending
				// Live streams read stream metadata. A stream whose last fetch reported an error,
				// or one with a null URI, skips the fetch and shows empty info. Example: after an
				// error on URI U, lastInfoUrl equals U, so the next request for U opens the dialog
				// with no metadata.
				if (track.type.isLiveStream()) {	// live stream (read stream metadata)
					if (isNewInfoUrl(track.uri)) {
						pendingTrack = track;
						StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener() {

							@Override
							public void onError(String url, int code) {
								// Only the failing URL is recorded here; the progress dialog stays
								// until it is cancelled.
								lastInfoUrl = track.uri;
							}

							@Override
							public void onResolved(TrackInfo2 info) {
								showTrackInfo(track, info);
							}
						});
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{track.uri});
						return;
					}
					showTrackInfo(track, TrackInfo2.empty());
					return;
				}
				pendingTrack = track;
				TrackInfoCallback callback = new Radio100153$16(this, track);
				// Tracks packaged as assets are opened from the APK; a non-empty playlist folder
				// is prefixed, so folder "audio" and URI "a.mp3" open "audio/a.mp3".
				if (track.isAsset()) {	// asset (read from the APK)
					AssetInfoTask ait = new AssetInfoTask(callback);
					trackInfoTask = ait;
					try {
						String path = track.uri;
						String dir = playlist != null ? playlist.folder : null;
						if (dir != null && !"".equals(dir)) {
							path = dir + "/" + path;
						}
						ait.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
								}
							});
						}
						return;
					}
				}
				// remote file
				RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{track.uri});
			}
			else {
				// No track is pending, for example after the fetch was cancelled, so the progress
				// dialog is dropped instead of being shown empty.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		default:
			dialog = super.onCreateDialog(id);
			break;

		// Both OK and cancel clear showingTrackInfo, so a later recreation does not show the
		// dialog again.
		case 2: /* track info */
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder.setTitle(R.string.track_info_dialog_title)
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
						
					}).create();
			break;
		
		case 3: /* getting track info */
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling interrupts the running fetch and removes the dialog, so the next
					// showDialog(3) builds a new one and starts a new fetch.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true /* interrupt if running */);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(3);
					}
				}
			});
			break;
		}
		
		return dialog;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// pendingTrack is saved only while a fetch is pending, so the restore code in onCreate can
		// tell whether the progress dialog was open.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		outState.putString("LastBad7Html", lastInfoUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		// Cancels a fetch still running so its callbacks do not post work for a destroyed
		// activity; the service reference is also dropped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true /* interrupt if running */);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Saving on pause keeps the list position and playback state current even if the process
		// is killed after this point.
		saveListPosition();
		retainedForConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept for a configuration change; onPause clears the
		// mark.
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the ad again into the same container once the parent class signals a delayed load.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Class for interacting with the main interface of the service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		// Gets the service from the binder, updates the controls, and resumes the pause blink. It
		// then reconciles playlists: an empty service playlist receives this one, and a service
		// playlist that is the same as this one replaces the local instance so both share one
		// cursor.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
			// We've bound to the service, cast the IBinder and get the service instance
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
			serviceBound = true;
			updateNowPlayingUi();
			
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				
				// The service has nothing queued, so it adopts this screen's playlist without
				// starting playback.
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(p)) {
					// From here on the screen and the service share one Playlist object, so later
					// shuffle or repeat changes to the field also reach the service.
					playlist = p;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter a = (PlaylistAdapter) trackList.getAdapter();
					if (a != null) {
						a.setPlaylist(p);
					}
				}

				// As in bindTrackAdapter, playback starts only when the service is stopped, or is
				// paused on a different playlist, and auto-play is still armed.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// The one-shot auto-play request is consumed here when bindTrackAdapter ran before
				// the service was available.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is reset; audioService keeps pointing at the old instance until
			// onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * Class for interacting with the main interface of the cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Once connected, the cache service is told which cache file to use and to preload this
		// screen's cache file.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
			// We've bound to the service, cast the IBinder and get the service instance
			cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
			cacheBound = true;

			cacheService.selectCache("audio_cache.dat");
			cacheService.preloadCache("Radio100153_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Dropped together with the binding, since the cache status task depends on the
			// service.
			cacheStatusTask = null;
		}
	};
	
	/** Receives messages from the audio service */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * @param context The Context in which the receiver is running.
		 * @param intent The Intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the service is playing this screen's playlist, so
			// another audio screen's playback does not change these controls.
			String action = intent.getAction();

			// Only handle messages while this playlist is playing
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.ixlevan.usakentucky.broadcast.STATE_CHANGED".equals(action)) {
				// Track state change
				String stateName = intent.getStringExtra("com.ixlevan.usakentucky.extra.STATE");
				intent.getIntExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 0);
				// The state extra must name a valid PlaybackState; valueOf throws for a missing or
				// unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
				// Preparing shows the new title, switches to the pause button, stops any blink and
				// resets the seek bar and time to zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				// Stopped resets the seek bar and time, shows the play button, and blanks the
				// title unless it already shows the no_track text.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					updateNowPlayingUi();
					updatePlayPauseButtons(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
					
				// Paused shows the play button and starts blinking the time.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
					
				default:
					break;
				}

				// Redraws all rows so the adapter can reflect the new playback state.
				RecyclerView.Adapter a = trackList.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged(); 
				}
			}
			else if ("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED".equals(action)) {
				// Progress change			
				if (seekBar != null) {
					// The position is in the units TimeFormatter expects and is used both for the
					// seek bar and for the time text.
					int pos = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else {
					int pos = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Service notifies us that now-playing text has changed
				String nowPlayingText = intent.getStringExtra("com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track string. While stopped, new text blanks the title
				// unless the title already shows no_track, matching the Stopped handling above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null 
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED".equals(action)) {
				// Track chosen for playback
			}
			else if ("com.ixlevan.usakentucky.broadcast.ERROR".equals(action)) {
				// Error -- message is in intent
				String errorMessage = intent.getStringExtra("com.ixlevan.usakentucky.extra.ERROR_MESSAGE");
				// The service's error message replaces the track title; errors without a message
				// are ignored.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/** Receives messages from the audio cache service */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		/**
		 * @param context The Context in which the receiver is running.
		 * @param intent The Intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/** Receives audio ringtone-related messages from service */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * @param context The Context in which the receiver is running.
		 * @param intent The Intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both ringtone results are received but cause no visible change.
			String action = intent.getAction();
			
			if ("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Ringtone set
			}
			else if ("com.ixlevan.usakentucky.SetRingtoneService.ERROR".equals(action)) {
				// Error occurred
			}
		}
	}
	
	/** Receives audio playlist-related messages from service */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * @param context The Context in which the receiver is running.
		 * @param intent The Intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Loaded and expanded playlists replace the local one, with repeat forced off and
			// shuffle taken from preferences, are synced with the service and are rebound to the
			// list. A failed load falls back to expanding, and an expansion error stops the
			// spinner.
			String action = intent.getAction();
			
			if ("com.ixlevan.usakentucky.Radio100153.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Playlist was loaded
				boolean autoPlay = audioService != null
						&& (audioService.getPlaylist() == null 
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Radio100153_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					bindTrackAdapter();
					// The loaded playlist is handed back to the manager to be written to the file
					// again.
					savePlaylist();
					
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.ixlevan.usakentucky.Radio100153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist was not loaded
				expandPlaylist();
			}
			else if ("com.ixlevan.usakentucky.Radio100153.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Playlist was refreshed
				boolean autoPlay = audioService != null
						&& (audioService.getPlaylist() == null 
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Radio100153_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
					bindTrackAdapter();
					
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when the manager has no playlist to hand over.
				stopRefreshProgress();
			}
			else if ("com.ixlevan.usakentucky.Radio100153.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Playlist was saved
			}
			else if ("com.ixlevan.usakentucky.Radio100153.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Error occurred, details are in intent
				String statusString = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra must name a valid PlaylistStatus; only ERROR_EXPANDING has
					// a visible effect, which is stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/** Hands a loaded playlist to the audio service, keeping the service's current track */
	private void syncServicePlaylist(Playlist loaded) {
		// Hands the loaded playlist to the service and moves its cursor to the service's current
		// track. Callers set the playlist field to the loaded list before calling, so the equality
		// test compares the service's list with the loaded one. A service playlist that differs
		// and is not the same list leaves the service untouched.
		if (audioService != null && loaded != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.equals(playlist)) {
					if (!current.isSameAs(loaded)) {
						return;
					}
					// The service list's own index is trusted only if it still points at the
					// service's current item; otherwise the current item is searched for in the
					// loaded list, first as an item and then by URI. Example: the old index 4 no
					// longer matches, the item is found at 2, so the loaded list's cursor becomes
					// 2.
					int pos = current.getCurrentIndex();
					if (pos == -1 || !AudioItem.areSame(current.getItem(pos), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							pos = loaded.indexOf(item);
							if (pos == -1) {
								pos = loaded.indexOfUri(item.uri);
							}
						}
						else {
							pos = -1;
						}
					}
					if (loaded.isValidIndex(pos)) {
						loaded.setCurrentIndex(pos);
					}
				}
				// Copies the service's playback state so the list rows show whether the track is
				// playing.
				loaded.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.playerType = 3;
		}
	}
	
	/** Returns current shuffle mode */
	private Playlist.ShuffleMode getShuffleMode() {
		// The preference stored by setShuffleMode takes priority; without it the mode comes from
		// the local playlist, then the service, then SEQUENTIAL. A stored name that is not a
		// ShuffleMode makes valueOf throw.
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/** Sets the shuffle mode and notifies user */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Updates both the local playlist and the service's playlist, which may be the same
		// object, and persists the choice so getShuffleMode returns it later.
		if (playlist != null) {
			// Only affects current playlist
			playlist.shuffleMode = shuffleMode;
		}
		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null) {
			// Changes playlist in service
			p.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/** Sets the repeat mode and notifies user */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service applies the repeat mode itself; the local playlist and the preferences file
		// keep a copy.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			// Only affects current playlist
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Turns a RingtoneManager type into its display label; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int ringtoneType) {
		String ringtoneLabel;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			ringtoneLabel = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneLabel = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return ringtoneLabel;
	}

	private boolean canWriteSettings() {
		// Before Android M there is no separate write-settings permission, so this returns true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it
		// out.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound */
	private void setRingtoneWithPermission(int requestCode, int position) {
		// The request is stored first so permission callbacks can finish it. Without storage
		// permission, the rationale dialog or a direct request uses requestCode, so
		// onRequestPermissionsResult can map codes 1 to 3 back to a sound type; with permission
		// the sound is set now.
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		int perm = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (perm != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The stored code is used because the dialog's result arrives after
							// this method has returned.
							ActivityCompat.requestPermissions(Radio100153.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			switch (requestCode) {
			case 1:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void promptWriteSettings(int requestCode, int position) {
		// Opens the system write-settings page for this app with request code 50; onActivityResult
		// continues with the storage permission step if the user grants access.
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					i.setData(Uri.parse("package:com.ixlevan.usakentucky"));
					startActivityForResult(i, 50);
					break;
					
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/** Starts the service that sets the track as ringtone, notification or alarm sound */
	private void setAsSound(int position, int ringtoneType) {
		// Checks in order: external storage is mounted, there is a playlist, the index is valid,
		// the track is not a live stream, and a ringtone needs telephony. The first failure shows
		// a toast. Otherwise SetRingtoneService receives the item, folder and type, and reports
		// back through SetRingtoneReceiver.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent setIntent = new Intent(this, SetRingtoneService.class);
					setIntent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM", item);
					setIntent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setIntent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(setIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The row comes from pendingTrackIndex, because the grant result carries only the request
		// code; an empty result array counts as a denial.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
			
		default:
			// Pass to parent
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		// The pending request is cleared after every result, including codes handled by the
		// parent.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Returning from the write-settings page continues only if access is now granted and a
		// request is still pending; that call may then ask for storage permission.
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					// Go on with set ringtone (show second permission dialog if needed)
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's item id is the row position and its group id is the action, which
		// onContextItemSelected uses to dispatch. The track-info entry is added only when the row
		// has an item, and the ringtone entry only on devices with telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				// Ringtone enabled, but requires telephony
				if (hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The row is carried in the item id; -1 is handed to the parent class.
		int position  = item.getItemId();
		
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		// Group numbers must stay in step with those used in onCreateItemContextMenu: 6 is track info,
		// 1 to 3 are sounds and 4 is share.
		switch (item.getGroupId()) {
		default:
			return super.onContextItemSelected(item);
			
		// Records the track and opens the progress dialog, whose preparation starts the info
		// fetch.
		case 6: /* track info */
			if (playlist != null) {
				AudioItem ai = playlist.getItem(position);
				if (ai != null) {
					pendingTrack = ai;
					showDialog(3);
				}
			}
			break;
			
		case 1: /* ringtone */
			// Each sound type checks write-settings access first and then storage permission, each
			// of which may prompt before setAsSound runs.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, position);
				}
				else {
					promptWriteSettings(1, position);	// Will prompt for permission on result
				}
			}
			break;

		case 2: /* notification */
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, position);
				}
				else {
					promptWriteSettings(2, position);	// Will prompt for permission on result
				}
			}
			break;

		case 3: /* alarm */
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, position);
				}
				else {
					promptWriteSettings(3, position);	// Will prompt for permission on result
				}
			}
			break;

		case 4: /* share */ {
			Intent sendIntent = null;
			if (shareEnabled) {
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						// The share text comes from buildNowPlayingText, with the defaultTitleRes
						// colour text as fallback for an empty result.
						String sharedText = buildNowPlayingText(track);
						if (sharedText.length() == 0) {
							sharedText = getString(R.string.listening_to,
									ColorUtils.getColorName(this, defaultTitleRes));
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			break;
		}
			
		case 11: // Cache audio and play in background if possible 
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					// Fresh request codes from IdGenerator keep these PendingIntents from matching
					// and replacing earlier ones. The play intent names the row, playlist id and
					// manager prefix, and carries a second PendingIntent that reloads the playlist
					// file, so playback can start after the download even without this screen.
					int pendingIntentId = IdGenerator.next();
					Playlist p = playlist;
					String title = track.title;

					Intent autoPlayIntent = new Intent("com.ixlevan.usakentucky.audio.action.PLAY",
							null,
							this,
							AudioService.class);
					autoPlayIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", position);
					autoPlayIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
					if (p != null) {
						autoPlayIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_ID", p.id);
					}
					autoPlayIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX", Radio100153_PlaylistManager.getPrefix());
					
					// Title, if any
					if (title != null && !title.isEmpty()) {
						autoPlayIntent.putExtra("com.ixlevan.usakentucky.extra.TITLE", title);
					}
					
					// Reload playlist from cache if necessary
					Intent loadIntent = Radio100153_PlaylistManager.createLoadIntent(this,
							"Radio100153_playlist.json");
					autoPlayIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, pendingIntentId, autoPlayIntent, 0);
					if (autoPlayPendingIntent != null) {
						// A bound cache service downloads directly; otherwise a DOWNLOAD intent
						// starts the service with the same auto-play PendingIntent.
						if (cacheService != null) {
							cacheService.startDownload(track.uri, false, true, autoPlayPendingIntent);
						}
						else {
							// This will start the service if necessary
							Intent downloadIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
							startService(downloadIntent);
						}

						analyticsEventName();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
			
		case 12: // Download only
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				// Download without playing; only downloadable tracks that are not live streams
				// qualify.
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					Intent downloadIntent;
					if (cacheService != null) {
						cacheService.download(track.uri);
					}
					else {
						// This will start the service if necessary
						downloadIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", track.uri);
						downloadIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;
			
		case 13: // Cancel download
			// Cancelling needs a connected cache service; without one nothing happens.
			if (playlist != null && cacheService != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null) {
					cacheService.cancelDownload(track.uri);
				}
			}
			break;
			
		case 14: // Stream audio
		case 15: // Stream (default)
			playTrack(position);
			
			analyticsEventName();
			getActivityTitleForAnalytics();
			break;
			
		case 16: // Pause
			// Pause and stop act only when the service holds this playlist and the row is its
			// current track; other rows are ignored.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
				startService(pauseIntent);
			}
			break;
			
		case 17: // Stop
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(stopIntent);
			}
			break;
			
		case 18: { // Reset resume position
			boolean needUpdate = false;
			// Force playback stop and reset if playing current playlist and current position
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (cacheService != null) {
						cacheService.setProgressBytes(playlist.getUri(position), 0);
					}
					needUpdate = true;
				}
				else if (cacheService != null) {
					cacheService.setProgressBytes(playlist.getUri(position), 0);
					needUpdate = true;
				}
				if (needUpdate) {
					RecyclerView.Adapter a = trackList.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
			}
			break;
		}
			
		case 19: // Remove from cache
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null) {
					// Without a bound cache service, a DELETE intent starts the service to remove
					// the cached file.
					if (cacheService == null) {
						// This will start the service if necessary
						Intent deleteIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						deleteIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", track.uri);
						startService(deleteIntent);
					}
					else {
						cacheService.deleteCached(track.uri);
					}
				}
			}
			break;
		}
		
		// All group ids reaching this point count as handled, even when their checks did nothing.
		return true;
	}
	
	/**
	 * Builds a now-playing text String with a track title, artist, album, year and URL.
	 * @param item The media item (track)
	 * @return The text
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Formats title, then artist, album and year in brackets, then a shareable URI, and wraps
		// the result in the listening_to string. Example: title "Song", artist "A", no album, year
		// "1999" gives "Song (A, 1999)". A track without a title uses its URI alone, and a null
		// item yields listening_to with empty text.
		String nowPlayingText = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				nowPlayingText = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					nowPlayingText += " (";
					if (haveArtist) {
						nowPlayingText += artist;
						if (haveAlbum) {
							nowPlayingText += ", " + album;
						}
						if (haveYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (haveAlbum) {
						nowPlayingText += album;
						if (haveYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (haveYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if (item.hasShareableUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				nowPlayingText = item.uri;
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/** Saves the playlist in the service */
	private void savePlaylist() {
		// The playlist is passed through the manager's static current-playlist slot, which must be
		// set before the SAVE intent is handled.
		Intent saveIntent = new Intent("com.ixlevan.usakentucky.Radio100153.PlaylistManager.action.SAVE",
				null,
				this,
				Radio100153_PlaylistManager.class);
		saveIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100153_playlist.json");
		Radio100153_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	/**
	 * Set up an intent to expand the playlist, and start the service.
	 */
	private void expandPlaylist() {
		// The expander set as the current playlist carries only name, source, modes and id; the
		// manager fills the tracks from the resource arrays in the intent and saves the result to
		// the JSON file before broadcasting PLAYLIST_EXPANDED.
		Intent expandIntent = new Intent("com.ixlevan.usakentucky.Radio100153.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio100153_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio100153/radio_playlist_23";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio100153_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100153_track_files);
		expandIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100153_track_titles);
		expandIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100153_track_descriptions);
		expandIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100153_track_types);
		expandIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100153_playlist.json");
		expandIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		
		// The spinner runs until the expanded or error broadcast stops it.
		startRefreshProgress();
	}

	private void startRefreshProgress() {
		// Expands the refresh item's action view; if the menu is not built yet, the request is
		// remembered and onCreateOptionsMenu starts it.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		// Also clears any deferred request, so a later menu build does not start a spinner that is
		// no longer needed.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service holds a playlist that Playlist.isSameAs treats as this
		// screen's one.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Updates the UI using current state of AudioService.
	 * Does not start audio.
	 */
	private void updateNowPlayingUi() {
		// Changes nothing unless the service is playing this screen's playlist. The title is
		// written only when the cached title view is null, a position of -1 shows "0:00", and
		// while playing the progress updater is scheduled one second ahead.
		if (audioService != null && isPlayingThisPlaylist()) {
			boolean hasCurrentItem = audioService.hasCurrentTrack();
			if (hasCurrentItem) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int progress = audioService.getPosition();
				setCurrentTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Sets visibility of play/pause buttons
	 * @param isPlaying Set to true if audio is playing
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The play button shows unless audio is playing from this screen's playlist, and the pause
		// button shows in exactly the other case. Example: the service playing another playlist
		// still shows play here.
		boolean shouldShowPlay = !(isPlaying && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (shouldShowPlay) {
				playButton.setVisibility(View.VISIBLE);
			}
			else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (shouldShowPlay) {
				pauseButton.setVisibility(View.GONE);
			}
			else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/** Checks whether a URL is set and differs from the saved one */
	private boolean isNewInfoUrl(String url) {
		// Null URLs count as not new, so a live stream without a URI goes straight to empty info.
		return url != null && !url.equals(lastInfoUrl);
	}

	/** Checks whether a cached file exists */
	private boolean cachedFileExists(String fileName) {
		// Requires a connected cache service and a non-empty file name before asking the cache
		// service for the file path.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachedFilePath(fileName)).exists();
	}
	
	void showTrackInfo(final AudioItem track, final TrackInfo2 trackInfo) {
		// Fetch state is cleared at once on the calling thread, while dialog work is posted to the
		// UI thread because the info tasks may report from elsewhere.
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String strShoutcastMeta = "";
					// Stream metadata is added only when trackInfo is non-null and not the object
					// TrackInfo2.empty() returns. The song title follows the track title after a
					// blank line, and the status and listener counts fill the shoutcast section.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String nl = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = track.title + nl + nl + trackInfo.getSongTitle();
						}
						else {
							trackInfoTitle = track.title;
						}
						
						strShoutcastMeta = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
								getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + nl +
								getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + nl +
								getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + nl +
								getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
					}
					else {
						trackInfoTitle = track.title;
					}
					trackInfoShoutcast = strShoutcastMeta; 
					// Artist, album and year are cleared, so their sections are hidden; the
					// description comes from the track and the scroll resets to the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					
					isNewInfoUrl(track.uri);
				}
			});
		}
	}
	
	private void setCurrentTimeText(String strTime) {
		// Looked up lazily because the time view lives in the inflated control bar and is never
		// cleared in onStop.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(strTime);
		}
	}
	
	/**
	 * Displays track title in music control area
	 * @param text
	 */
	private void setTrackTitle(String text) {
		// The text is recorded even when no title view exists, so it can be saved and restored
		// later.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/** Toasts the message */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Reuses one Toast, so a quick second message replaces the first instead of queuing
			// behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private Toast toast = null;
	
	/** Shows a confirmation dialog
	 */
	private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener receives OK and Cancel and tells them apart by the button constant in
		// which; back-button dismissal goes to the cancel listener.
		new AlertDialog.Builder(this)
		.setMessage(title)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}
	
	/**
	 * Updates display with current progress and reschedules itself.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			// Shows the service's position on the seek bar and time text, with -1 shown as "0:00",
			// and reposts itself every 1000 ms on whichever view exists while the service is
			// playing, so the loop ends once playback stops.
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int progress = audioService.getPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
				else {
					seekBar.setProgress(progress);
					setCurrentTimeText("0:00");
				}
				if (audioService != null && audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000L);
				}
			}
			else {
				int progress = audioService.getPosition();
				if (progress != -1) {
					setCurrentTimeText(TimeFormatter.format(progress));
				}
				else {
					setCurrentTimeText("0:00");
				}
				if (audioService != null && audioService.isPlaying()) {
					currentTimeView.postDelayed(this, 1000L);
				}
			}
		}

	};
	
	/**
	 * Reconciles cache entries for every playlist item with the files on storage and the service's
	 * playback state, in the background. It returns whether any entry changed, and if so the list
	 * is redrawn after it completes.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

		Radio100153 activity;
		
		@Override
		protected Boolean doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			boolean cacheChanged = false;
			if (playlist != null && activity.cacheService != null) {
				// Network availability decides whether queued items start downloading during this
				// pass.
				boolean cacheAvailable = NetworkState.isStorageAvailable();
				// Queued items start downloading only while a network is available.
				boolean wifiConnected = NetworkState.isAvailable();
				
				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another playlist, items are compared with the empty
					// AudioItem, so no item counts as current.
					AudioItem current = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// Stops early if the task is cancelled, for example by onStop.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean isCurrentItem = item.isSameAs(current);
							
							// Check for deleted cached files and incomplete downloads
							if (activity.cacheService.hasEntry(key)) {
								CacheItem ci = activity.cacheService.getCacheItem(key);
								// An entry marked downloaded whose file is missing, or whose
								// storage is unavailable, loses its downloaded flag. An entry in
								// DOWNLOADED state without the flag gets the flag if the file
								// exists and is reset to NONE if not.
								if (ci.downloaded) {
									if (!cacheAvailable || !activity.cachedFileExists(ci.fileName)) {
										// File not found or not cached -- clean up
										activity.cacheService.setDownloaded(key, false);
										cacheChanged = true;
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAvailable && activity.cachedFileExists(ci.fileName)) {
										activity.cacheService.setDownloaded(key, true);
									}
									else {
										// File not found or not cached -- clean up
										activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}

								CacheItem.CacheState cacheState = ci.state;
								// Queued entries start downloading when the network is available
								// and the track is downloadable and not live. Entries left PLAYING
								// or STREAMING that are not the service's current item are set to
								// STOPPED.
								if (wifiConnected && cacheState == CacheItem.CacheState.QUEUED) {
									// Start downloading in background (if not streaming)
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isSamePlaylist || !isCurrentItem)) {	// Not in this playlist or not the current item
									activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}

							// The current item's cache state follows the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (isSamePlaylist && isCurrentItem) {
								// Sync cache state with Service
								if (activity.audioService.isPlaying()) { // playing or streaming
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
									}
									cacheChanged = true;
								}
								else if (activity.audioService.isPaused()) {	// paused
									activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				}
				else {
					// With no service bound, only the file checks run; play states are left
					// unchanged.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							// Check for deleted cached files and incomplete downloads
							if (activity.cacheService.hasEntry(key)) {
								CacheItem ci = activity.cacheService.getCacheItem(key);
								if (ci.downloaded) {
									if (!cacheAvailable || !activity.cachedFileExists(ci.fileName)) {
										// File not found or not cached -- clean up
										activity.cacheService.setDownloaded(key, false);
										cacheChanged = true;
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAvailable && activity.cachedFileExists(ci.fileName)) {
										activity.cacheService.setDownloaded(key, true);
									}
									else {
										// File not found or not cached -- clean up
										activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}
							}
						}
					}
				}
			}
			
			return cacheChanged;
		}
		
		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Redraws only when the pass was not cancelled, changed something, and the list still
			// exists.
			if (!isCancelled() && result && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
	}
	
}
