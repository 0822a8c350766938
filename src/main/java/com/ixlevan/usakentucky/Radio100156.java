/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * AudioCacheService handling downloads and cache state. onCreate builds the playlist in one of two
 * ways: synchronously from resource arrays, or by asking Radio100156_PlaylistManager to load its
 * saved JSON. The manager replies with local broadcasts that PlaylistManagerReceiver turns into a
 * new playlist, synced into the service and shown by the adapter. onStart binds the audio service
 * and registers the local receivers, and onStop undoes both and saves an expandable playlist.
 * Playback changes arrive as AudioServiceReceiver broadcasts and through a one-second progress
 * Runnable. Context-menu actions open track-info dialogs, set ringtones behind permission checks,
 * share text and queue cache downloads.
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

public class Radio100156 extends AndromoActivity
		implements
			View.OnClickListener, PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener {
	private static boolean sharedFlag = true;
	/**
	 * Static, so it is shared by every instance of this activity; isParentReachable asks it
	 * whether the "material" parent can be reached.
	 */
	private static AndromoActivity.ParentReachability parentResolver = new AndromoActivity.ParentReachability();
	/**
	 * Set only by onToolbarSwatchReady when the swatch is not -1, and painted onto the
	 * music_controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved under "StatusText" and re-applied in onCreate
	 * so the title line survives recreation, and AudioServiceReceiver compares it with the
	 * no_track string before blanking the title.
	 */
	private String statusText;
	/**
	 * Taken from the ServiceBinder in audioConnection and set to null in onDestroy; almost every
	 * playback path null-checks it because clicks and broadcasts can arrive before the bind
	 * completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * When this is null, the download and delete context actions fall back to starting
	 * AudioCacheService with an explicit intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop so a background cache pass does not outlive the visible
	 * activity.
	 */
	private Radio100156.CacheSyncTask cacheSyncTask;
	/**
	 * Inflated by onCreateDialog for dialog id 2; onPrepareDialog fills it and onSaveInstanceState
	 * reads its ScrollView position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog. It is captured on save, restored by a posted
	 * scrollTo once the description is laid out, and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The trackTitle to trackDescription fields are the text of the track-info dialog.
	 * showFileTrackInfo or fillStreamTrackInfo fills them, and they are persisted in the instance
	 * state so a recreated dialog shows the same content.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Track whose details are being fetched while progress dialog id 3 is up. It is saved as
	 * "GettingTrackInfo", and a non-null value after a restore makes onCreate treat a dialog as
	 * showing.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * canQueryStreamInfo refuses a stream query for a URL equal to this value; it is persisted
	 * under "LastBad7Html".
	 */
	volatile String lastFailedUrl;
	/**
	 * True when the playlist comes from the manager's saved JSON. It gates the refresh action, the
	 * reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a fresh launch that did not come from a notification. Whichever of audioConnection
	 * or refreshPlaylistAdapter first sees both a playlist and a service consumes it and sets it
	 * back to false.
	 */
	private boolean autoPlayOnStart;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null before the menu exists or when the menu drops refresh; the
	 * spinner methods expand or collapse its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before refreshItem existed; onCreateOptionsMenu replays it
	 * and it is persisted across recreation.
	 */
	private boolean progressPending;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * True while the track-info dialog is up; its OK button and its cancel listener both clear it
	 * so a restore does not reopen it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheBinding cacheBinder;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Stays -1 until onCreate fills it from ColorUtils.getAccentColor. Both share paths pass it to
	 * ColorUtils.getColorName when no track text is available.
	 */
	int fallbackTitleRes = -1;
	/**
	 * A pending ringtone request is held in this pair. The request code is the context-menu group
	 * (1 ringtone, 2 notification, 3 alarm) and permissionTrackType holds the playlist position.
	 * Both are -1 when nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackType = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private Toast toast = null;
	private int textColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * serviceBound and serviceBinding together stop onStart from binding twice. serviceBinding is
	 * set before bindService, and both are cleared together in onStop after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These four flags decide which context-menu entries are added and which selections are acted
	 * on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on every blink tick so timeCurrentView alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the main thread; it is used to
	 * close and open dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra on a fresh launch, otherwise -1. It is consumed
	 * at most once and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Binding callbacks for AudioService. On connect they refresh the controls and hand the
	 * service this activity's playlist when it has none, or adopt the service's equivalent
	 * instance. Then they run the one-shot auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// The binder exposes the service through a reference object, and the service is read
			// from it here.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference
					.get();
			serviceBound = true;
			updatePlaybackUi();
			// A service that is already paused on this playlist shows the blinking time right away
			// instead of waiting for the next state broadcast.
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			// If the service starts after onResume(), then make sure the
			// playlist is set.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// The service has nothing queued, so it takes this playlist with the same player
				// type value 3 that every request from this activity sends. Auto-play is switched
				// off so nothing starts on its own.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// When the service already holds an equivalent playlist, the activity adopts
					// the service's instance. The activity, the adapter and the service then share
					// one object and one current index.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Worked only after the playlist may have been handed over. Because && binds
				// tighter than ||, a stopped service always qualifies, while a paused one
				// qualifies only on a different playlist. For example, a service paused on this
				// same playlist is left alone.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
						playTrackAt(autoPlayTrack);
					}
					// Clearing both one-shot flags stops a later reconnect from restarting
					// playback.
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else {
					if (autoPlayOnStart) {
						if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
							playTrackAt(0);
						}
						autoPlayOnStart = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * Binding callbacks for AudioCacheService. On connect they select the shared "audio_cache.dat"
	 * cache and preload this activity's own cache file, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
					.get();
			cacheServiceBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.preloadCache("Radio100156_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Disconnecting also drops cacheBinder, so no stale binding object is kept.
			cacheBinder = null;
		}
	};
	/**
	 * Each tick first applies the current blinkVisible state and then flips it, so successive
	 * ticks alternate visible and invisible. startBlinking and stopBlinking drive it while
	 * playback is paused.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service position once and reposts itself every 1000 ms only while the service
	 * reports playing. The loop therefore ends on its own after a pause or stop. A position of -1
	 * is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int msec = audioService.getPosition();
					if (msec != -1) {
						seekBar.setProgress(msec);
						setTimeText(TimeFormatter.format(msec));
					} else {
						seekBar.setProgress(msec);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					// Without a seek bar the loop keeps running by posting on timeCurrentView
					// instead.
					int msec = audioService.getPosition();
					if (msec != -1) {
						setTimeText(TimeFormatter.format(msec));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds share text for one item. A title with details becomes, for example, "Song (Artist,
	 * Album, 1999)", and with only a year "Song (1999)". A space and the URI are appended when the
	 * item has a shareable URI. An item with an empty title falls back to its URI alone, and the
	 * result is passed through the listening_to format string.
	 */
	private String buildListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// Details are joined with ", " in the fixed order artist, album, year, and absent
				// parts are skipped.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}

						if (hasYear) {
							details = details + ", " + year;
						}
					} else {
						if (hasAlbum) {
							details = details + album;
							if (hasYear) {
								details = details + ", " + year;
							}
						} else {
							if (hasYear) {
								details = details + year;
							}
						}
					}

					title = details + ")";
				}

				text = title;
				if (item.hasShareableUri()) {
					String prefix = title;
					if (title.length() > 0) {
						prefix = title + " ";
					}

					text = prefix + item.uri;
				}
			} else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Delegates to the shared static ParentReachability with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio100156_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the radio controls and wires them up, then restores the dialog and playlist flags
	 * from saved state. Next it reads the auto-play extras and builds or requests the playlist.
	 * Last, it sets the volume stream, loads ads, records the rotation and applies the theme
	 * colour.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean showingDialog;

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio100156_activity_title);

		// Swaps the stub for radio_controls. With NO_ID as the inflated id, the inflated root
		// keeps the id from its own layout, which onToolbarSwatchReady later looks up.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not already cached and is wired to this activity's
		// onClick.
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
		if (fallbackTitleRes == -1) {
			fallbackTitleRes = ColorUtils.getAccentColor(this);
		}
		// showingDialog is true when the info dialog was open or an info fetch was pending. In
		// either case loadPlaylist is asked with a max age of 0 instead of one day.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingDialog = this.showingTrackInfo;
			this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrack != null) {
				showingDialog = true;
			}
			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingDialog = false;
		}
		boolean fromNotification = false;
		Intent intent = this.getIntent();
		if (intent != null) {
			// The auto-play index is read only on a fresh create, so a rotation does not start the
			// track again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnStart = (savedInstanceState == null && !fromNotification);

		if (!Radio100156_PlaylistManager.isLoading(this)) {
			// isExpandable decides between two sources. One is the manager's saved JSON, which
			// is refreshable and so gets a refresh action. The other is a list built here
			// synchronously from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio100156_track_types, R.array.Radio100156_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day, passed to the manager as the
				// maximum age of the saved playlist.
				loadPlaylist(showingTrackInfo || showingDialog ? 0L : 86400000L);
			} else {
				// Build the playlist from resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio100156/radio_playlist_26";
				Playlist.PlaylistExpander withResources = expander.addTracks(this, R.array.Radio100156_track_files, R.array.Radio100156_track_titles, R.array.Radio100156_track_descriptions, R.array.Radio100156_track_types);
				withResources.source = Playlist.PlaylistSource.AUTOMATIC;
				withResources.shuffleMode = getPlaylistShuffleMode();
				withResources.repeatMode = Playlist.RepeatMode.OFF;
				withResources.id = this.getClass().getName();
				playlist = withResources.build();
				refreshPlaylistAdapter();
			}
		} else {
			// The manager is already working, so no new request is sent. On a fresh start the
			// flags are recomputed, and after a restore the saved values are kept. A running
			// expansion shows the refresh spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio100156_track_types, R.array.Radio100156_track_files);
				needRefresh = playlistExpandable;
			}

			if (Radio100156_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// The volume controls will be controlling the stream music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Attach any overlay ads
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The display rotation is recorded once at creation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColor to derive the text colour from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * Starts the playlist manager with a LOAD action for "Radio100156_playlist.json" and the given
	 * maximum age. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent launchIntent = new Intent("com.ixlevan.usakentucky.Radio100156.PlaylistManager.action.LOAD",
				null,
				this,
				Radio100156_PlaylistManager.class);
		launchIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100156_playlist.json");
		launchIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(launchIntent);
	}

	/**
	 * Dialog 2 is the track-info view and dialog 3 is the indeterminate "getting track info"
	 * progress. All other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						});
				dialog = builder
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling acts only while a fetch is pending. It stops the task, forgets the
				// track and removes dialog 3, so the next showDialog(3) builds a fresh dialog and
				// onPrepareDialog starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							removeDialog(3);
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
	 * For dialog 2 this fills the sections from the track fields. For dialog 3 it starts the fetch
	 * for pendingTrack, and the task's callback later swaps the progress dialog for the info
	 * dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each optional section shows its heading, divider and text only when the matching
			// field is non-empty, and hides all three with GONE otherwise. An empty title shows
			// track_has_no_title instead.
			if (this.showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackArtist);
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
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackAlbum);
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
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackYear);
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

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position saved with the instance state.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Live streams are queried through StreamInfoTask unless their URL equals
			// lastFailedUrl. In that case they go straight to showTrackInfo with
			// TrackInfo2.empty(), which fillStreamTrackInfo treats as having no data.
			final AudioItem track = this.pendingTrack;
			if (track != null) {
				if (track.type.isLiveStream()) {
					if (canQueryStreamInfo(track.uri)) {
						this.pendingTrack = track;
						StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener() {
							@Override
							public void onResolved(TrackInfo2 info) {
								showTrackInfo(track, info);
							}
						});
						pendingTask = streamTask;
						streamTask.execute(new String[]{track.uri});
						return;
					}
					showTrackInfo(track, TrackInfo2.empty());
					return;
				}
				this.pendingTrack = track;
				TrackInfoCallback listener = new Radio100156$16(this, track);
				// Bundled assets are opened from playlist.folder when it is non-empty. For
				// example, folder "music" and uri "a.mp3" give "music/a.mp3", and an empty folder
				// uses the URI as is.
				if (track.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					pendingTask = assetTask;
					try {
						String url = track.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						this.pendingTrack = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showFileTrackInfo(track, track);
								}
							});
						}
						return;
					}
				}
				// Anything that is neither a live stream nor an asset is fetched by URI through
				// RemoteInfoTask.
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				pendingTask = remoteTask;
				remoteTask.execute(new String[]{track.uri});
				return;
			}
			// With no pending track there is nothing to fetch, so the progress dialog removal is
			// posted for after this prepare call returns.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Closes the progress dialog and opens the info dialog. The title comes from info unless it is
	 * empty, in which case the track title is used. A null info gives blank album, artist and
	 * year, the shoutcast line is always blank, and the description comes from the playlist item.
	 */
	private void showFileTrackInfo(AudioItem track, AudioItem info) {
		removeDialog(3);
		trackTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : track.title;
		trackAlbum = info != null ? info.album : "";
		trackArtist = info != null ? info.artist : "";
		trackYear = info != null ? info.year : "";
		trackShoutcast = "";
		trackDescription = track.description;
		trackInfoScrollY = 0;
		showingTrackInfo = true;
		showDialog(2);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Attach any overlay ads
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch and drops the service reference before the superclass tears the
	 * activity down.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * For expandable playlists, coming back to the activity refreshes ads. It then re-expands when
	 * the manager reports EXPANDED, reloads with a one-day max age when it reports SAVED, and does
	 * nothing for other statuses.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio100156_PlaylistManager.getStatus(this);
			if ((status == PlaylistStatus.EXPANDED)) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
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
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here match the ones onCreate reads back. The dialog's scroll position is
	 * captured only while the info dialog is showing and its ScrollView exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once, using the START action and player type 3. Each local receiver
	 * is registered only when its field is null, and onStop unregisters and nulls it, so
	 * start/stop pairs stay balanced. The closing updatePlaybackUi covers a service that is
	 * already connected.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.ixlevan.usakentucky.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.usakentucky.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.usakentucky.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.Radio100156.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usakentucky.Radio100156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usakentucky.Radio100156.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usakentucky.Radio100156.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usakentucky.Radio100156.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * The list scroll position and playlist state are written to preferences each time the
	 * activity pauses.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListState();

		retainingConfig = false;
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving one. It then stops the
	 * cache task, unbinds, unregisters the receivers and drops the cached title and seek-bar views
	 * so they are looked up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio100156_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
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
		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The group id encodes the action and the item id carries the playlist position;
	 * onContextItemSelected decodes both. Nothing is added for an invalid position, and the
	 * ringtone entry also requires a phone-capable device.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isPhoneDevice()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Negative positions, such as a row no longer bound, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Play hands the playlist to the service and starts it at the playlist's current index. Prev
	 * and next go through the service only when it is playing this playlist; otherwise they just
	 * move the local cursor and repaint the list. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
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
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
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
	 * Pins share to the toolbar when enabled. It keeps refresh only when needRefresh is set,
	 * capturing it in refreshItem and replaying a spinner request that came before the menu
	 * existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater minflater = getMenuInflater();
		minflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(minflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Actions not marked handled fall through to the superclass. This includes the two shuffle
	 * cases, which apply the mode and still pass the item on.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				this.saveListState();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					this.setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					this.setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					this.setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			// Prefers the service's now-playing text unless it equals no_track, and appends the
			// current item's shareable URI after a space. Without a current service track it
			// builds text from the playlist's current item. With no text at all it shares the
			// colour name of fallbackTitleRes.
			case R.id.share: {
				String text = "";
				if ((this.audioService != null) && this.audioService.hasCurrentTrack()) {
					String title = this.audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(this.getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}

					AudioItem current = this.audioService.getCurrentItem();
					if ((current != null) && current.hasShareableUri()) {
						if (text.length() > 0) {
							text = text + " ";
						}

						text = text + current.uri;
					}
				} else {
					if (this.playlist != null) {
						if (this.playlist.getCurrentIndex() != -1) {
							text = buildListeningText(this.playlist.getCurrentItem());
						}
					}
				}
				if (text.length() == 0) {
					text = this.getString(R.string.listening_to, ColorUtils.getColorName(this, this.fallbackTitleRes));
				}

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(share);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				this.setShuffleMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				this.setShuffleMode(shuffleMode, null);
				break;

			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
				break;

			default:
				break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		} else {
			return true;
		}
	}

	/**
	 * Reverses the menu encoding: the item id is the playlist position, and -1 goes to the
	 * superclass. The group picks the action: 6 info; 1–3 ringtone, notification and alarm; 4
	 * share; 11 download then play; 12 download; 13 cancel download; 14 or 15 play; 16 pause; 17
	 * stop; 18 stop and reset progress; 19 delete from cache.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		Intent cacheIntent;
		boolean changed;
		int groupId = item.getGroupId();
		switch (groupId) {
			case 6:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						// pendingTrack must be set before showDialog(3), because onPrepareDialog
						// reads it to start the fetch.
						pendingTrack = track;
						showDialog(3);
					}
				}
				break;

			case 1:
				if (ringtoneEnabled) {
					// When WRITE_SETTINGS is already granted the request goes straight through.
					// Otherwise it is parked and the system settings screen is offered, and
					// onActivityResult resumes it.
					if (canWriteSettings()) {
						handleRingtoneRequest(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem track = this.playlist.getItem(position);
						if (track != null) {
							String text = buildListeningText(track);
							if (text.length() == 0) {
								text = this.getString(R.string.listening_to, ColorUtils.getColorName(this, this.fallbackTitleRes));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;

			// Builds a PLAY intent for this position with the playlist id, the manager's action
			// prefix, the title and a pending LOAD intent. The cache service then fires it once
			// the download finishes, so playback can start even if the playlist has to be
			// reloaded.
			case 11:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
						// Intent that starts playback once the download has finished.
						int requestId = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = track.title;
						Intent playIntent = new Intent("com.ixlevan.usakentucky.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						playIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);

						if (currentPlaylist != null) {
							playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX", Radio100156_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.ixlevan.usakentucky.extra.TITLE", title);
						}

						Intent loadIntent = Radio100156_PlaylistManager.createLoadIntent(this, "Radio100156_playlist.json");
						playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										IdGenerator.next(),
										loadIntent,
										0));
						PendingIntent onDownloadedIntent = PendingIntent.getService(this,
								requestId,
								playIntent,
								0);
						if (onDownloadedIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(track.uri, false, true, onDownloadedIntent);
							} else {
								cacheIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", track.uri);
								cacheIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT", onDownloadedIntent);
								this.startService(cacheIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
						if (audioCacheService == null) {
							cacheIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", track.uri);
							cacheIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", false);
							startService(cacheIntent);
						} else {
							audioCacheService.download(track.uri);
						}
					}
				}
				break;

			case 13:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause and stop act only when the service is playing this playlist and the chosen
				// row is its current track.
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// A current track is stopped before its cached byte progress is reset to 0. For any
			// other track only the progress is reset, and that needs a bound cache service. Either
			// change repaints the list.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgressBytes(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgressBytes(playlist.getUri(position), 0);
						changed = true;
					}

					if (changed) {
						// Force list to repaint and show updated status
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						if (audioCacheService == null) {
							cacheIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DELETE",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", track.uri);
							startService(cacheIntent);
						} else {
							audioCacheService.deleteCached(track.uri);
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
	 * Request 50 is the write-settings screen. If permission is now granted, the parked ringtone
	 * request is resumed; otherwise it is discarded.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (!canWriteSettings()) {
				permissionRequestCode = -1;
				permissionTrackType = -1;
			} else {
				if ((permissionRequestCode != -1) && (permissionTrackType != -1)) {
					handleRingtoneRequest(permissionRequestCode, permissionTrackType);
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The permission request code equals the menu group, so 1, 2 and 3 map to ringtone,
	 * notification and alarm. The stored position is used for the item. Every result clears the
	 * pending pair afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(this.permissionTrackType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(this.permissionTrackType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(this.permissionTrackType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		this.permissionTrackType = -1;
	}

	/**
	 * A swatch of -1 leaves the controls' background alone, but the text colour is still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchBackColor, int textColor) {
		if (swatchBackColor != -1) {
			this.toolbarColor = swatchBackColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColor(textColor);
	}

	/**
	 * One preference file holds the shuffle and repeat choices under PLAYLIST_MODE and
	 * REPEAT_MODE.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.ixlevan.usakentucky.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Resolution order is the saved preference, then the current playlist, then the service, then
	 * SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Sets the mode on both the local and the service playlist, which may be the same object,
	 * commits it to preferences, and shows the message only when it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * The service is told first, then the local playlist, then preferences; the message toast is
	 * optional as in setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Uses the activity's own getPreferences file, separate from getPrefs, and scrolls to the row
	 * index saved by saveListState, defaulting to 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row, with -1 (no such row) stored as 0, plus the playlist's
	 * playback state name and current index when a playlist exists. Nothing is written before the
	 * layout manager exists.
	 */
	private void saveListState() {
		int index;
		if (layoutManager != null) {
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", (playlist.playbackState.name()));
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Records the text in statusText even when the title view cannot be found, so it still reaches
	 * the saved state.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Called from the stream-info callback. It clears the pending fetch at once, then posts the
	 * dialog swap so removeDialog, filling the fields and showDialog happen on the handler's
	 * thread.
	 */
	void showTrackInfo(final AudioItem track, final TrackInfo2 trackInfo) {
		this.pendingTask = null;
		this.pendingTrack = null;
		if (this.handler != null) {
			this.handler.post(
					new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							fillStreamTrackInfo(track, trackInfo);
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
							canQueryStreamInfo(track.uri);
						}
					}
			);
		}
	}

	/**
	 * Listener and bitrate lines are built only when trackInfo is non-null and not, by reference,
	 * TrackInfo2.empty(). Artist, album and year are always blank for streams.
	 */
	private void fillStreamTrackInfo(AudioItem track, TrackInfo2 trackInfo) {
		String shoutcast;
		if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
			String sep = System.getProperty("line.separator");
			// With song metadata, for example station "Station" and song "Tune", the title becomes
			// "Station", two line separators, then "Tune".
			if (trackInfo.getSongTitle().length() > 0) {
				trackTitle = track.title + sep + sep + trackInfo.getSongTitle();
			} else {
				trackTitle = track.title;
			}
			// A non-zero status reads as online. The block is five lines joined by the platform
			// line separator: status, current and unique listeners, peak, max and bitrate.
			shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ sep
					+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
					+ sep
					+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
					+ sep
					+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
					+ sep
					+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
		} else {
			trackTitle = track.title;
			shoutcast = "";
		}
		trackShoutcast = shoutcast;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = track.description;
	}

	private boolean canQueryStreamInfo(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * Maps the cache file name to a path through the cache service and checks that it exists on
	 * disk. It is false when the service is unbound or the name is null or empty.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachedFilePath(path)).exists();
	}

	// Bring the given playlist in line with the one the audio service is playing.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service's playlist is a different object but isSameAs the new one, its
				// current track is carried into the new one. The service's index is used if it
				// still points at the service's current item; otherwise that item is found in the
				// new list by identity, then by URI. For example, a track that moved from index 4
				// to 2 ends up at 2.
				Playlist.prepare();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// A service playing an unrelated playlist is left untouched and is not
						// handed the new one.
						return;
					}
					int newIndex = servicePlaylist.getCurrentIndex();
					if ((newIndex == -1) || !AudioItem.areSame(
							servicePlaylist.getItem(newIndex),
							audioService.getCurrentItem())) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							newIndex = newPlaylist.indexOf(serviceTrack);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(serviceTrack.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The service's state is copied onto the new playlist, which then replaces the
				// service's copy with player type 3.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back-press
	 * cancellation goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Collapsing the action view hides the spinner, and clearing progressPending stops
	 * onCreateOptionsMenu from restarting it.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Without a menu item yet, the request is remembered in progressPending for
	 * onCreateOptionsMenu to honour.
	 */
	private void startRefreshSpinner() {
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		this.progressPending = pending;
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stopping also forces the time view visible, so a stop on an "off" tick does not leave it
	 * hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Every service broadcast and most controls are gated on this, so the activity reacts only to
	 * playback of its own playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23 (M) there is no runtime WRITE_SETTINGS grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A device without a TelephonyManager counts as a phone; one reporting PHONE_TYPE_NONE does
	 * not.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	// Update the UI to reflect the current playback state of the audioService.
	private void updatePlaybackUi() {
		if (audioService != null) {
			int position;
			if (isPlayingThisPlaylist()) {
				if (audioService.hasCurrentTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying() && (timeCurrentView != null)) {
						this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					setTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Registers a playlist shell (name, id, shuffle from preferences, repeat OFF, source
	 * AUTOMATIC, no tracks added here) as the manager's current playlist. It then asks the manager
	 * to expand the resource arrays into it and save to the JSON file. The reply is
	 * PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner starts right away.
	 */
	private void expandPlaylist() {
		Intent launchIntent = new Intent("com.ixlevan.usakentucky.Radio100156.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio100156_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio100156/radio_playlist_26";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio100156_PlaylistManager.setCurrentPlaylist(expander.build());
		launchIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100156_track_files);
		launchIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100156_track_titles);
		launchIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100156_track_descriptions);
		launchIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100156_track_types);
		launchIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100156_playlist.json");
		launchIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(launchIntent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then restores the saved scroll.
	 * It runs the same one-shot auto-play as the service connection, so whichever of the two sees
	 * both the playlist and the service first starts playback.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100156));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayOnStart) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * The playlist travels to the manager through its static current-playlist slot, not the
	 * intent, so that slot must be set before the SAVE intent starts the service.
	 */
	private void savePlaylist() {
		Intent launchIntent = new Intent("com.ixlevan.usakentucky.Radio100156.PlaylistManager.action.SAVE",
				null,
				this,
				Radio100156_PlaylistManager.class);
		launchIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100156_playlist.json");
		Radio100156_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(launchIntent);
	}

	/**
	 * Play is hidden and pause shown only when playing is reported and the service holds this
	 * playlist; every other case shows play and hides pause.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean thisPlaylist = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (thisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (thisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The playlist index is moved first, even if nothing then plays. Playback starts only when the
	 * adapter has an item at that position and the service is bound. Clearing trackTitleView makes
	 * updatePlaybackUi rewrite the title. If the binding was lost, the play intent is bound again
	 * and the UI update waits for the connection callback.
	 */
	private void playTrackAt(int position) {
		PlaylistAdapter adapter;
		Intent startService;
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			startService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startService.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", position);
			startService(startService);

			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(startService, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * trackType is the menu group and targetType the playlist position; both are parked before any
	 * permission prompt. Writing the file needs WRITE_EXTERNAL_STORAGE, so a rationale dialog or a
	 * system request comes first, and onRequestPermissionsResult finishes the job. With permission
	 * already granted it sets the sound at once and clears the pair.
	 */
	private void handleRingtoneRequest(final int trackType, final int targetType) {
		permissionRequestCode = trackType;
		permissionTrackType = targetType;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio100156.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										permissionRequestCode = -1;
										permissionTrackType = -1;
										return;

									default:
										permissionRequestCode = -1;
										permissionTrackType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionTrackType = -1;
							}
						}
				);
				return;
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						trackType);
			}
		} else {
			switch (trackType) {
				case 1:
					setRingtoneFromItem(targetType, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneFromItem(targetType, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneFromItem(targetType, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			permissionRequestCode = -1;
			permissionTrackType = -1;
		}
	}

	/**
	 * Parks the request, then on OK opens the system write-settings screen for this package with
	 * request code 50, which onActivityResult handles. Negative, other buttons and cancel all
	 * clear the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int targetType) {
		permissionRequestCode = requestCode;
		permissionTrackType = targetType;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						Intent intent;
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.ixlevan.usakentucky"));
								startActivityForResult(intent, 50);
								return;

							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionTrackType = -1;
								return;

							default:
								permissionRequestCode = -1;
								permissionTrackType = -1;
								return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackType = -1;
					}
				}
		);
	}

	/**
	 * Refuses with a toast, in this order, when external storage is not mounted, there is no
	 * playlist, the index is invalid, the item is a live stream, or a ringtone is asked for on a
	 * non-phone device. Otherwise SetRingtoneService receives the item, the playlist folder and
	 * the type, and reports back by local broadcast.
	 */
	private void setRingtoneFromItem(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem track;
				if (playlist.isValidIndex(index)) {
					track = playlist.getItem(index);
				} else {
					track = null;
				}
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM", track);
					intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Alarm is checked first. Ringtone and notification map to their string resources, and any
	 * other type throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameRes;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					nameRes = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameRes = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			nameRes = R.string.alarm_sound;
		}
		return getString(nameRes);
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private void showToast(String msg) {
		if ((msg != null) && (msg.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void setTimeText(String s) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(s);
		}
	}

	/**
	 * With -1 the text colour comes from the toolbar theme's primary colour, and if no toolbar
	 * theme is set the previous textColor stays. tintColor starts as the text colour and becomes
	 * the theme's accent when a theme exists. Only textColor is applied to the play, pause and
	 * stop icons and the two text views.
	 */
	private void applyThemeColor(int themeTextColor) {
		if (themeTextColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.textColor = themeTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			this.textColor = themeTextColor;
		}
		this.tintColor = this.textColor;

		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
		}

		ImageView imgView = (ImageView) findViewById(R.id.play);
		if (imgView != null) {
			imgView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(R.id.pause);
		if (imgView != null) {
			imgView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}

		imgView = (ImageView) findViewById(R.id.stop);
		if (imgView != null) {
			imgView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR outcomes of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixlevan.usakentucky.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to playlist manager results. A load or expansion installs the manager's current
	 * playlist with repeat OFF and the saved shuffle mode, syncs it into the service and refreshes
	 * the adapter. A missing saved playlist triggers an expansion, and an expansion error stops
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist newPlaylist;
			if ("com.ixlevan.usakentucky.Radio100156.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean same = true;
				// same is decided before the playlist is replaced. It stays true only when the
				// service exists and has no playlist or one isSameAs the old playlist. For
				// example, a service playing another activity's list keeps that list.
				if ((audioService == null) || (audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)) {
					same = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				newPlaylist = Radio100156_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					// A freshly loaded playlist is saved back at once; the expanded case skips
					// this because the expansion request already asked the manager to save.
					savePlaylist();
					if (same) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if ((audioService != null) && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.ixlevan.usakentucky.Radio100156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist from resources so it will load normally from now on.
				expandPlaylist();
				return;
			}
			if ("com.ixlevan.usakentucky.Radio100156.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean same = true;
				if ((audioService == null) || (audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)) {
					same = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				newPlaylist = Radio100156_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (same) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();
				return;
			}
			if (!"com.ixlevan.usakentucky.Radio100156.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ixlevan.usakentucky.Radio100156.PlaylistManager.broadcast.ERROR".equals(action)) {
				String value = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS");
				if (value != null) {
					// valueOf needs an exact PlaylistStatus name, and only ERROR_EXPANDING changes
					// anything here.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(value);
					switch (playlistStatus) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED updates
	 * the title, buttons, blinking and progress and repaints the list. POSITION_CHANGED moves the
	 * seek bar and time, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the message as
	 * the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.ixlevan.usakentucky.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ixlevan.usakentucky.extra.STATE");
				intent.getIntExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// When stopped, the title is blanked unless it already shows no_track, so
						// a stopped player does not keep a stale track name.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED".equals(action)) {
				int position;
				if (seekBar != null) {
					position = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					position = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text arriving while the service is stopped
				// is blanked unless the title currently reads no_track.
				if ((title == null) || (title.length() == 0)) {
					title = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				}
				setTrackTitle(title);
			} else if ("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlevan.usakentucky.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.ixlevan.usakentucky.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Compares each playlist item's cache entry with what is really on disk and with the service's
	 * playback state, returning whether any entry changed. onPostExecute then repaints the list
	 * once instead of per item.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio100156 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean dirty = false;
			if ((this.activity.playlist != null) && (this.activity.audioCacheService != null)) {
				boolean wifi = NetworkState.isStorageAvailable();
				boolean connected = NetworkState.isAvailable();
				if (this.activity.audioService != null) {
					boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();

					// The loop checks isCancelled on every pass so onStop's cancel ends the scan
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean sameItem = item.isSameAs(currentItem);
							if (this.activity.audioCacheService.hasEntry(url)) {
								CacheItem cItem = this.activity.audioCacheService.getCacheItem(url);
								// Check for the case where we think the item is cached but the file was deleted.
								if (cItem.downloaded) {
									// A downloaded flag survives only while storage is available and the file
									// exists. An entry in state DOWNLOADED without the flag gets
									// the flag under the same condition; otherwise it is reset to
									// NONE.
									if (!(wifi && this.activity.cachedFileExists(cItem.fileName))) {
										this.activity.audioCacheService.setDownloaded(url, false);
										dirty = true;
									}
								} else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (wifi && this.activity.cachedFileExists(cItem.fileName)) {
										this.activity.audioCacheService.setDownloaded(url, true);
									} else {
										this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
								CacheItem.CacheState cacheState = cItem.state;
								// Queued entries start downloading only with connectivity and only
								// for downloadable non-stream items.
								if (connected && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										this.activity.audioCacheService.download(item.uri);
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
										&& (!samePlaylist || !sameItem)) {
									this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}
							// The current item's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged in any other
							// state.
							if (samePlaylist && sameItem) {
								CacheItem.CacheState newState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								this.activity.audioCacheService.setStatus(url, newState);
								dirty = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the downloaded-flag check runs; entries
					// that need no change skip the dirty mark.
					int count = this.activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (this.activity.audioCacheService.hasEntry(url)) {
								CacheItem cItem = this.activity.audioCacheService.getCacheItem(url);
								// Check for the case where we think the item is cached but the file was deleted.
								if (cItem.downloaded) {
									if (wifi && this.activity.cachedFileExists(cItem.fileName)) {
										continue;
									}
									this.activity.audioCacheService.setDownloaded(url, false);
								} else {
									if (cItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (wifi && this.activity.cachedFileExists(cItem.fileName)) {
										this.activity.audioCacheService.setDownloaded(url, true);
									} else {
										this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								dirty = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService service = this.activity.audioCacheService;
			}

			return dirty;
		}

		/**
		 * Repaints only for a finished, uncancelled pass that changed something and only when the
		 * list view exists.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean isDirty = (Boolean) result;

			if (!isCancelled() && isDirty && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
