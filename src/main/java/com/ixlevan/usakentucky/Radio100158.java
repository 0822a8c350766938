/*
 * Runs a radio screen that lists a playlist of stations or tracks in a RecyclerView and drives
 * playback through a bound AudioService. onCreate either builds the playlist straight from
 * resource arrays or asks Radio100158_PlaylistManager to load or expand it. The manager answers
 * with local broadcasts that PlaylistManagerReceiver uses to swap in the new list and hand it to
 * the service through syncServicePlaylist. onStart binds the audio service and registers three
 * receivers, and onStop saves the list, unbinds and unregisters them, so receiver callbacks arrive
 * only between those two calls. The playlist field, audioService and the lazily found control
 * views are the shared state read by buttons, context menu entries, receivers and the progress
 * loop; context menu entries set ringtones through a permission round trip, share text, fetch
 * track info into a dialog or drive cache downloads.
 */
package com.ixlevan.usakentucky;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * Acts as its own click listener for the control bar (play, pause, stop, previous, next, shuffle
 * and repeat), as the adapter's row tap listener that calls playTrack, and as the adapter's
 * context menu builder, whose entries onContextItemSelected later decodes.
 */
public class Radio100158 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Keeps the control bar in step with AudioService's local broadcasts. State changes toggle the
	 * play and pause buttons and the blinking time label, position updates move the seek bar and
	 * time text, and now-playing and error texts replace the title. onStart registers it and
	 * onStop removes it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Checked before any action is examined, so position, title and error broadcasts are
			// dropped as well whenever the service is absent or holds a list that isSameAs does
			// not match with this screen's playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.ixlevan.usakentucky.broadcast.STATE_CHANGED".equals(action)) {
				final String stateText = intent.getStringExtra("com.ixlevan.usakentucky.extra.STATE");
				intent.getIntExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the extra is missing or is not the name of a
				// PlaybackState constant, so the service must send the constant's exact name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
				// Playing shows the pause button. The blink is stopped and the label forced
				// visible because an earlier pause may have left it in its hidden phase.
				case Playing:
					syncPlaybackUi();
					updatePlayPauseButtons(true);
					if ((Radio100158.this.blinkTask != null) && (Radio100158.this.timeView != null)) {
						Radio100158.this.blinkTask.stop();
						Radio100158.this.timeView.setVisibility(View.VISIBLE);
					}
					break;

				// On pause the play button returns and the blink controller starts toggling the
				// time label; the Playing, Preparing and Stopped cases undo this.
				case Paused:
					updatePlayPauseButtons(false);
					if (Radio100158.this.blinkTask != null) {
						Radio100158.this.blinkTask.start();
					}
					break;

				case Stopped:
					// onStop clears seekBar, so it is looked up again here before the progress is
					// reset to zero.
					if (Radio100158.this.seekBar == null) {
						Radio100158.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (Radio100158.this.seekBar != null) {
						Radio100158.this.seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if ((Radio100158.this.blinkTask != null) && (Radio100158.this.timeView != null)) {
						Radio100158.this.blinkTask.stop();
						Radio100158.this.timeView.setVisibility(View.VISIBLE);
					}
					// The title is blanked only when it shows something other than the no_track
					// placeholder, so the placeholder stays up after a stop while a station name
					// is cleared.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// Preparing passes true, so the pause button shows while the track is still
				// preparing; the time and seek bar restart at zero for the new track.
				case Preparing:
					if ((Radio100158.this.audioService != null)) {
						setTrackTitle(Radio100158.this.audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if ((Radio100158.this.blinkTask != null) && (Radio100158.this.timeView != null)) {
						Radio100158.this.blinkTask.stop();
						Radio100158.this.timeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				}
				// Every state broadcast redraws the whole list so rows can show the new state.
				// recyclerView is set in onCreate, which runs before onStart registers this
				// receiver.
				final RecyclerView.Adapter adapter = Radio100158.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when absent, and the time text is updated
				// whether or not a seek bar has been found.
				if (Radio100158.this.seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
					Radio100158.this.seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					final int seekPosition = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track placeholder. A non-empty text is
				// blanked when the service is stopped and the title already shows something other
				// than the placeholder; for example, text "Station A" with a stopped service and
				// statusText "Station B" leaves the title empty.
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				} else if ((Radio100158.this.audioService != null) && (Radio100158.this.audioService.getState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if ("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlevan.usakentucky.broadcast.ERROR".equals(action)) {
				// A null error message leaves the title unchanged.
				final String errorText = intent.getStringExtra("com.ixlevan.usakentucky.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Receives the answers of Radio100158_PlaylistManager to the LOAD, EXPAND and SAVE requests
	 * this activity starts. The resulting list is not carried in the intent; it is read back from
	 * the manager's static current playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlevan.usakentucky.Radio100158.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old one; it is also true when the service holds no playlist at
				// all.
				final boolean isPlayingUs = ((Radio100158.this.audioService != null) && ((Radio100158.this.audioService.getPlaylist() == null) || (Radio100158.this.audioService
						.getPlaylist().isSameAs(playlist))));
				// A loaded list always starts with repeat OFF, while shuffle comes from the saved
				// PLAYLIST_MODE preference or the fallbacks in getPlaylistMode.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist savedPlaylist = Radio100158_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					Radio100158.this.playlist = savedPlaylist;
					Radio100158.this.playlist.repeatMode = repeatMode;
					Radio100158.this.playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist moves the current index onto the track the service is
					// already on before the adapter redraws, and savePlaylist then writes the list
					// back with the modes just applied.
					syncServicePlaylist(Radio100158.this.playlist);
					refreshPlaylistView();
					savePlaylist();
					if (isPlayingUs) {
						Radio100158.this.audioService.setPlaylist(Radio100158.this.playlist);
						Radio100158.this.audioService.playerType = 3;
					}
					syncPlaybackUi();
					// syncPlaybackUi does not start the blink, so a service paused on this list
					// needs it started here, as onServiceConnected does.
					if ((Radio100158.this.audioService != null) && isPlayingCurrentPlaylist()
							&& (Radio100158.this.audioService.getState() == AudioService.PlaybackState.Paused)
							&& (Radio100158.this.blinkTask != null)) {
						Radio100158.this.blinkTask.start();
					}
				}
			} else if ("com.ixlevan.usakentucky.Radio100158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved list to load, the list is rebuilt from resources through the
				// EXPAND action, which also starts the refresh spinner.
				expandPlaylist();
			} else if ("com.ixlevan.usakentucky.Radio100158.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case, except nothing is saved here, because expandPlaylist
				// asked the manager to save after expanding, and syncPlaybackUi is not called. The
				// spinner is stopped even when the manager left no playlist.
				final boolean isPlayingUs = ((Radio100158.this.audioService != null) && ((Radio100158.this.audioService.getPlaylist() == null) || (Radio100158.this.audioService
						.getPlaylist().isSameAs(playlist))));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist savedPlaylist = Radio100158_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					Radio100158.this.playlist = savedPlaylist;
					Radio100158.this.playlist.repeatMode = repeatMode;
					Radio100158.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Radio100158.this.playlist);
					refreshPlaylistView();
					if (isPlayingUs) {
						Radio100158.this.audioService.setPlaylist(Radio100158.this.playlist);
						Radio100158.this.audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.ixlevan.usakentucky.Radio100158.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixlevan.usakentucky.Radio100158.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local statusText shadows the field of the same name and holds a
				// PlaylistStatus name. Only ERROR_EXPANDING stops the spinner, and valueOf throws
				// if the name is not a constant.
				final String statusText = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache entry of each item in owner's playlist with the files on storage and
	 * with the service's play state, off the UI thread. owner must be set before execute, because
	 * doInBackground reads it without a null check; the result is a Boolean saying whether any
	 * entry changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio100158 owner;

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean changes = false;
			// Without a playlist or a cache service the task returns false and onPostExecute draws
			// nothing.
			if ((owner.playlist != null) && (owner.audioCacheService != null)) {
				// The storage and network checks are taken once per run; a change during the loop is
				// not seen.
				final boolean autoDownloadOk = NetworkState.isStorageAvailable();
				final boolean autoDownloadWifi = NetworkState.isAvailable();
				if (owner.audioService != null) {
					// isPlaying means the service holds this same playlist, not that audio is
					// running. When it does not, currentItem is AudioItem.empty(), so no row is
					// matched as current.
					final boolean isPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					final AudioItem currentItem = isPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
					final int length = owner.playlist.size();
					// isCancelled is checked before each item, so the cancel in onStop ends the
					// scan between items rather than partway through one.
					for (int i = 0; (i < length) && !isCancelled(); ++i) {
						final AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						final String fromUri = audioItem.uri;
						final boolean isCurrentItem = audioItem.isSameAs(currentItem);
						if (owner.audioCacheService.hasEntry(fromUri)) {
							final CacheItem entry = owner.audioCacheService.getCacheItem(fromUri);
							// An entry flagged downloaded whose file cannot be confirmed loses the
							// flag. fileExists also needs autoDownloadOk, so with storage
							// unavailable each flagged entry in the list is reset.
							if (entry.downloaded) {
								final boolean fileExists = autoDownloadOk && (owner.audioCacheService != null) && (entry.fileName != null) && (entry.fileName.length() > 0)
										&& new File(owner.audioCacheService.getCachedFilePath(entry.fileName)).exists();
								if (!fileExists) {
									owner.audioCacheService.setDownloaded(fromUri, false);
									changes = true;
								}
							} else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
								final boolean fileExists = autoDownloadOk && (owner.audioCacheService != null) && (entry.fileName != null) && (entry.fileName.length() > 0)
										&& new File(owner.audioCacheService.getCachedFilePath(entry.fileName)).exists();
								if (fileExists) {
									owner.audioCacheService.setDownloaded(fromUri, true);
								} else {
									owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
								changes = true;
							}
							final CacheItem.CacheState state = entry.state;
							// Queued entries are handed to download only when the network check
							// passed and the item is downloadable and not a live stream.
							if (autoDownloadWifi && (state == CacheItem.CacheState.QUEUED)) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									owner.audioCacheService.download(audioItem.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
								if (!isPlaying || !isCurrentItem) {
									owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									changes = true;
								}
							}
						}
						// The current item's mark follows the service: STREAMING or PLAYING while
						// it plays, PAUSED while paused. A stopped service leaves the mark
						// untouched.
						if (isPlaying && isCurrentItem) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
								} else {
									owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
								}
								changes = true;
							} else if (owner.audioService.isPaused()) {
								owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
								changes = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run: no downloads start
					// and no play-state marks change.
					final int length = owner.playlist.size();
					for (int i = 0; (i < length) && !isCancelled(); ++i) {
						final AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						final String fromUri = audioItem.uri;
						if (owner.audioCacheService.hasEntry(fromUri)) {
							final CacheItem entry = owner.audioCacheService.getCacheItem(fromUri);
							if (entry.downloaded) {
								final boolean fileExists = autoDownloadOk && (owner.audioCacheService != null) && (entry.fileName != null) && (entry.fileName.length() > 0)
										&& new File(owner.audioCacheService.getCachedFilePath(entry.fileName)).exists();
								if (!fileExists) {
									owner.audioCacheService.setDownloaded(fromUri, false);
									changes = true;
								}
							} else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
								final boolean fileExists = autoDownloadOk && (owner.audioCacheService != null) && (entry.fileName != null) && (entry.fileName.length() > 0)
										&& new File(owner.audioCacheService.getCachedFilePath(entry.fileName)).exists();
								if (fileExists) {
									owner.audioCacheService.setDownloaded(fromUri, true);
								} else {
									owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
								changes = true;
							}
						}
					}
				}
			}
			// The boolean is boxed to a Boolean, which onPostExecute unboxes.
			return changes;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changes = (Boolean) result;
			// A cancelled task never redraws, and an unchanged cache skips the adapter refresh.
			if (!isCancelled()) {
				if (changes && (owner.recyclerView != null)) {
					final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private static boolean initialized = true;

	/**
	 * Static, so every instance of this activity shares one object for isParentReachable.
	 */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

	/**
	 * Status bar swatch from onToolbarSwatchReady; it becomes the music controls' background.
	 */
	private int toolbarSwatch;
	/**
	 * Mirror of the title text set through setTrackTitle. It survives recreation under the
	 * StatusText key and is compared with the no_track string to tell the placeholder from a real
	 * title.
	 */
	private String statusText;
	/**
	 * Set when audioConnection connects and cleared only in onDestroy, so it stays non-null
	 * between the unbind in onStop and a later reconnect.
	 */
	private AudioService audioService;
	private Radio100158.AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private Radio100158.SetRingtoneReceiver ringtoneReceiver;
	private Radio100158.PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private Radio100158.CacheSyncTask cacheSyncTask;
	/**
	 * Root view of the track info dialog, inflated in onCreateDialog(2) and read by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields carry the dialog's texts and scroll offset from showTrackInfoDialog to
	 * onPrepareDialog, and are saved and restored so the dialog can be refilled after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; kept in the bundle under GettingTrackInfo and cleared
	 * once showTrackInfoDialog runs or the fetch is cancelled.
	 */
	AudioItem pendingTrack;
	/**
	 * Running info task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared by isNewBadHtml and saved under the LastBad7Html key; volatile, so a write on one
	 * thread is seen by reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * Result of Playlist.isExpandable for the resource arrays. When true, the list comes from the
	 * playlist manager, and onStop and onRestart save or reload it.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a fresh launch not opened from a notification. Whichever of onServiceConnected or
	 * refreshPlaylistView first finds both a playlist and a service consumes it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the framework asks for a retained instance and cleared in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Present only while needRefresh keeps the refresh item in the menu; expanding its action view
	 * is what shows the spinner.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made while refreshMenuItem was still null, so onCreateOptionsMenu
	 * can start it once the item exists.
	 */
	private boolean refreshWhenReady;
	private boolean needRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheBinding cacheBinding;
	private SeekBar seekBar;
	/**
	 * Both are found lazily. titleView is nulled by playTrack and onStop, and syncPlaybackUi
	 * rewrites the title only while it is null.
	 */
	private TextView timeView, titleView;
	private ImageButton playButton;
	private ImageButton pauseButton, stopButton;
	/**
	 * -1 means not resolved yet; onCreate fills it, and the share fallbacks turn it into a color
	 * name.
	 */
	int accentColor = -1;
	/**
	 * While a permission round trip is open, pendingPermRequest holds the menu code 1, 2 or 3
	 * (ringtone, notification, alarm) and pendingPermIndex the playlist row; -1 in both means
	 * nothing is pending.
	 */
	private int pendingPermRequest = -1;
	private int pendingPermIndex = -1;
	/**
	 * Read from PodcastPreferences in every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One toast is reused so a new message replaces the shown text instead of queueing behind it.
	 */
	private Toast toast = null;

	private int toolbarTextColor = -536870913;
	private int toolbarTintColor = -536870913;

	private boolean audioBound = false;

	/**
	 * Set when a bind is requested and cleared in onStop, so onStart does not bind again while a
	 * connection is still on its way.
	 */
	private boolean bindingPending = false;

	/**
	 * These switches gate the ringtone, notification, alarm and share entries of the row menu;
	 * shareMenuEnabled gates the toolbar share action.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;

	private boolean shareMenuEnabled = true;

	/**
	 * Phase of the pause blink; each run of the blink runnable shows or hides the label and then
	 * flips this flag.
	 */
	private boolean timeBlinkOn = false;

	/**
	 * Created on the thread that builds the activity, so runnables posted from info task callbacks
	 * run on that thread's looper.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Row to start on launch, taken from the AutoPlayTrack extra only when there is no saved
	 * state; -1 means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding callback for AudioService; it reconciles the service's playlist with this screen's
	 * and consumes any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			// The service is taken from the binder's serviceReference, and the steps below check
			// it for null before use.
			Radio100158.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			Radio100158.this.audioBound = true;
			syncPlaybackUi();
			if ((Radio100158.this.audioService != null) && isPlayingCurrentPlaylist()
					&& (Radio100158.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (Radio100158.this.blinkTask != null) {
					Radio100158.this.blinkTask.start();
				}
			}
			// An empty service gets this list without autoplay. If the service already holds the
			// same list by isSameAs, the screen adopts the service's instance so both share one
			// Playlist object and its current index. A different list in the service is left
			// alone.
			if (Radio100158.this.playlist != null) {
				if (Radio100158.this.audioService != null) {
					final Playlist playing = Radio100158.this.audioService.getPlaylist();
					if ((playing == null) || (playing.size() == 0)) {
						Radio100158.this.audioService.setPlaylist(Radio100158.this.playlist);
						Radio100158.this.audioService.playerType = 3;
						Radio100158.this.audioService.setAutoPlay(false);
					} else if (Radio100158.this.playlist.isSameAs(playing)) {
						Radio100158.this.playlist = playing;
						Radio100158.this.audioService.playerType = 3;
						Radio100158.this.audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) Radio100158.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playing);
						}
					}
					// An explicit AutoPlayTrack index wins over the plain autoplay flag, which
					// starts track 0. Both are cleared here so a later reconnect does not start
					// playback again.
					// As in refreshPlaylistView, a track starts only when the service is stopped, or
					// paused on another playlist.
					final boolean isPlayingUs = Radio100158.this.playlist.isSameAs(Radio100158.this.audioService.getPlaylist());
					final boolean canPlay = Radio100158.this.audioService.isStopped() || (Radio100158.this.audioService.isPaused() && !isPlayingUs);
					if (Radio100158.this.autoPlayTrack >= 0) {
						if (canPlay) {
							playTrack(Radio100158.this.autoPlayTrack);
						}
						Radio100158.this.autoPlayTrack = -1;
						Radio100158.this.autoPlayPending = false;
					} else if (Radio100158.this.autoPlayPending) {
						if (canPlay) {
							playTrack(0);
						}
						Radio100158.this.autoPlayPending = false;
					}
				}
			}
		}

		// Only the bound flag is cleared; audioService keeps its last value.
		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			Radio100158.this.audioBound = false;
		}
	};
	/**
	 * Binding callback for AudioCacheService; it selects the cache file and then preloads this
	 * screen's cache, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			Radio100158.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			Radio100158.this.cacheBound = true;
			Radio100158.this.audioCacheService.selectCache("audio_cache.dat");
			Radio100158.this.audioCacheService.preloadCache("Radio100158_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// audioCacheService keeps its reference after a disconnect; only the bound flag and
			// cacheBinding are cleared.
			Radio100158.this.cacheBound = false;
			Radio100158.this.cacheBinding = null;
		}
	};
	// Toggles the elapsed-time label on and off while playback is paused
	private BlinkController blinkTask = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// With timeBlinkOn starting false, the first run hides the label and the second shows
			// it, so the label alternates on each tick of the controller.
			if (Radio100158.this.timeView != null) {
				if (Radio100158.this.timeBlinkOn) {
					Radio100158.this.timeView.setVisibility(View.VISIBLE);
				} else {
					Radio100158.this.timeView.setVisibility(View.INVISIBLE);
				}
				Radio100158.this.timeBlinkOn = !Radio100158.this.timeBlinkOn;
			}
		}
	});

	/**
	 * Polls the service's position once a second while it plays and reposts itself; once the
	 * service stops playing the chain ends until syncPlaybackUi posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Radio100158.this.audioService != null) {
				if (Radio100158.this.seekBar != null) {
					final int seekPosition = Radio100158.this.audioService.getPosition();
					// -1 means the service has no position; the seek bar gets -1 and the label
					// shows 0:00.
					if (seekPosition != -1) {
						Radio100158.this.seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						Radio100158.this.seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (Radio100158.this.audioService.isPlaying()) {
						Radio100158.this.seekBar.postDelayed(Radio100158.this.progressUpdater, 1000L);
					}
					return;
				}
				// Without a seek bar the loop is posted on timeView, which setTimeText has just
				// looked up.
				final int seekPosition = Radio100158.this.audioService.getPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText("0:00");
				}
				if (Radio100158.this.audioService.isPlaying()) {
					Radio100158.this.timeView.postDelayed(Radio100158.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * -1 means take the text color from the toolbar theme's primary color; any other value is used
	 * as given. The tint becomes the theme's accent with the text color as fallback, while the
	 * icons and labels here all get toolbarTextColor. SRC_IN keeps each icon's alpha shape and
	 * replaces its color.
	 */
	private void applyToolbarColors(final int color) {
		if (color == -1) {
			final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			toolbarTextColor = color;
		}
		toolbarTintColor = toolbarTextColor;
		final int tintThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (tintThemeResId != 0) {
			toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, tintThemeResId), toolbarTextColor);
		}
		final ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(toolbarTextColor);
		}
		final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(toolbarTextColor);
		}
		final ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Builds the share line for one item: the title with any album, artist and year in
	 * parentheses, then the URI when it is shareable, or just the URI when there is no title. For
	 * example title Song, album Hits, year 1999 and no artist gives "Song (Hits, 1999)". The
	 * result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(final AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if ((trackTitle != null) && (trackTitle.length() > 0)) {
				final String albumName = audioItem.album;
				final String trackArtist = audioItem.artist;
				final String year = audioItem.year;
				final boolean hasAlbum = (albumName != null) && (albumName.length() > 0);
				final boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
				final boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					trackTitle += " (";
					if (hasAlbum) {
						trackTitle = trackTitle + albumName;
						if (hasArtist) {
							trackTitle = trackTitle + ", " + trackArtist;
						}
						if (hasYear) {
							trackTitle = trackTitle + ", " + year;
						}
					} else if (hasArtist) {
						trackTitle = trackTitle + trackArtist;
						if (hasYear) {
							trackTitle = trackTitle + ", " + year;
						}
					} else if (hasYear) {
						trackTitle = trackTitle + year;
					}
					trackTitle += ")";
				}
				nowPlaying = trackTitle;
				if (audioItem.hasShareableUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}
					nowPlaying += audioItem.uri;
				}
			} else {
				final String source = audioItem.uri;
				if ((source != null) && (source.length() > 0)) {
					nowPlaying = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, new Object[] { nowPlaying });
	}

	/**
	 * On API 23 and later, writing system settings needs the user's grant, checked with
	 * Settings.System.canWrite; earlier releases always allow it.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return android.provider.Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Publishes a playlist built by an expander with only name, source, modes and id set as the
	 * manager's current list, then starts EXPAND with the resource array ids for files, titles,
	 * descriptions and types. The manager saves after expanding and answers with PLAYLIST_EXPANDED
	 * or ERROR; the spinner runs until then.
	 */
	private void expandPlaylist() {
		final Intent playlistIntent = new Intent("com.ixlevan.usakentucky.Radio100158.PlaylistManager.action.EXPAND", null, Radio100158.this.getApplicationContext(),
				Radio100158_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio100158/radio_playlist_28";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio100158_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100158_track_files);
		playlistIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100158_track_titles);
		playlistIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100158_track_descriptions);
		playlistIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100158_track_types);
		playlistIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100158_playlist.json");
		playlistIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		startRefreshAnimation();
	}

	/**
	 * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE; its name is not tied to this
	 * class, so code using the same name shares the values.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.ixlevan.usakentucky.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The saved PLAYLIST_MODE wins; without it the mode falls back to the current playlist, then
	 * the service, then SEQUENTIAL. valueOf throws if the stored text is not a constant name.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		final String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = com.ixlevan.usakentucky.Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Only the three RingtoneManager types have labels and any other value throws; each caller
	 * here passes one of the three.
	 */
	private String getRingtoneTypeLabel(final int ringtoneType) {
		int labelResId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			labelResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			labelResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			labelResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(labelResId);
	}

	/**
	 * A device without a TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
	 * none.
	 */
	private boolean hasTelephony() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	/**
	 * True only when the service is known, this screen has a list, and the service's list isSameAs
	 * it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return ((Radio100158.this.audioService != null) && (Radio100158.this.playlist != null) && Radio100158.this.playlist.isSameAs(Radio100158.this.audioService.getPlaylist()));
	}

	/**
	 * Asks the manager to read the saved JSON, passing the max age through for the manager to
	 * apply; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long maxAgeMilliSecs) {
		final Intent playlistIntent = new Intent("com.ixlevan.usakentucky.Radio100158.PlaylistManager.action.LOAD", null, Radio100158.this, Radio100158_PlaylistManager.class);
		playlistIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100158_playlist.json");
		playlistIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(playlistIntent);
	}

	/**
	 * True for a non-null text that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null URI counts as new.
	 */
	private boolean isNewBadHtml(final String badHtml) {
		return (badHtml != null) && !badHtml.equals(Radio100158.this.lastBadHtml);
	}

	/**
	 * Moves the list's current index first, so the service, which is handed the same Playlist
	 * object, starts from the chosen row. The item is looked up through the adapter; without an
	 * adapter, an item or a service nothing happens. The play intent carries the index, and the
	 * activity binds if it is not bound yet.
	 */
	private void playTrack(int playlistIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(playlistIndex);
		}
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem audioItem = (playlistAdapter != null) ? playlistAdapter.getItem(playlistIndex) : null;
		if (audioItem != null) {
			if (Radio100158.this.audioService != null) {
				Radio100158.this.audioService.setPlaylist(playlist);
				Radio100158.this.audioService.playerType = 3;
				Radio100158.this.audioService.setAutoPlay(false);
				final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio100158.this, Radio100158.this.audioService.getClass());
				serviceIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX",
						playlistIndex);
				startService(serviceIntent);
				// Nulling titleView makes syncPlaybackUi write the new now-playing text; a bound
				// activity syncs right away, an unbound one waits for onServiceConnected.
				titleView = null;
				if (!audioBound) {
					bindingPending = true;
					bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					syncPlaybackUi();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use or hands the current list to the existing one, restores the
	 * saved scroll row, then consumes autoplay. For example autoPlayTrack 2 with a stopped service
	 * plays row 2 and clears both autoPlayTrack and autoPlayPending. With nothing pending it
	 * returns before touching the flags.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100158));
		} else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				final boolean isPlayingUs = playlist.isSameAs(audioService.getPlaylist());
				// A track starts only when the service is stopped or paused on another list, so
				// running playback is not interrupted by the autoplay request.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingUs)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				final boolean isPlayingUs = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingUs)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Stores the pending menu code and row, then asks for the write-settings grant. OK opens the
	 * system screen for this package with request code 50, which onActivityResult picks up; cancel
	 * or the negative button drop the pending request.
	 */
	private void requestWriteSettingsPermission(final int menuGroup, final int contextItem) {
		pendingPermRequest = menuGroup;
		pendingPermIndex = contextItem;
		final String rationale = getString(R.string.write_settings_permission_request);
		android.content.DialogInterface.OnClickListener buttonListener = new android.content.DialogInterface.OnClickListener() {
			@Override
			final public void onClick(final android.content.DialogInterface dialog, final int id) {
				switch (id) {
				case android.content.DialogInterface.BUTTON_NEGATIVE:
					Radio100158.this.pendingPermRequest = -1;
					Radio100158.this.pendingPermIndex = -1;
					break;

				case android.content.DialogInterface.BUTTON_POSITIVE:
					final Intent manageIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					manageIntent.setData(Uri.parse("package:com.ixlevan.usakentucky"));
					startActivityForResult(manageIntent, 50);
					break;

				default:
					Radio100158.this.pendingPermRequest = -1;
					Radio100158.this.pendingPermIndex = -1;
					break;
				}
			}
		};
		android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener() {
			@Override
			final public void onCancel(final android.content.DialogInterface dialog) {
				Radio100158.this.pendingPermRequest = -1;
				Radio100158.this.pendingPermIndex = -1;
			}
		};
		showConfirmDialog(rationale, buttonListener, cancelListener);
	}

	/**
	 * Uses the activity's own preferences file; the saved row defaults to 0.
	 */
	private void restoreScrollPosition() {
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible (-1), along with the
	 * list's playback state name and current index. commit writes synchronously, so the values are
	 * stored when onPause returns.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * The list is passed through the manager's static current playlist before SAVE starts, since
	 * the intent carries only the file name.
	 */
	private void savePlaylist() {
		final Intent playlistIntent = new Intent("com.ixlevan.usakentucky.Radio100158.PlaylistManager.action.SAVE", null, Radio100158.this, Radio100158_PlaylistManager.class);
		playlistIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100158_playlist.json");
		Radio100158_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	private static boolean isExternalStorageMounted() {
		final String state = android.os.Environment.getExternalStorageState();
		return android.os.Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Applies the mode to the service and the local list, stores it as REPEAT_MODE, and shows the
	 * toast only for a non-empty message.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if ((toast != null) && (toast.length() > 0)) {
			showToast(toast);
		}
	}

	/**
	 * Sets the mode on the local list and on the service's list, which may be the same object,
	 * then stores it as PLAYLIST_MODE for getPlaylistMode.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		final Playlist playing = (audioService != null) ? audioService.getPlaylist() : null;
		if (playing != null) {
			playing.shuffleMode = mode;
		}
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if ((toast != null) && (toast.length() > 0)) {
			showToast(toast);
		}
	}

	/**
	 * ringtoneType here is the menu code 1, 2 or 3, not a RingtoneManager constant; it also serves
	 * as the permission request code that onRequestPermissionsResult maps back. With storage
	 * permission already granted, the code is mapped directly and the pending values are cleared.
	 */
	private void setRingtoneWithPermission(final int ringtoneType, final int playlistIndex) {
		pendingPermRequest = ringtoneType;
		pendingPermIndex = playlistIndex;
		// When the system says a rationale is due, the user first sees an explanation and only OK
		// requests the permission; otherwise the request goes out at once.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
			if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String rationale = getString(R.string.file_save_permission_request);
				android.content.DialogInterface.OnClickListener buttonListener = new android.content.DialogInterface.OnClickListener() {
					@Override
					final public void onClick(final android.content.DialogInterface dialog, final int id) {
						switch (id) {
						case android.content.DialogInterface.BUTTON_NEGATIVE:
							Radio100158.this.pendingPermRequest = -1;
							Radio100158.this.pendingPermIndex = -1;
							break;

						case android.content.DialogInterface.BUTTON_POSITIVE:
							android.support.v4.app.ActivityCompat.requestPermissions(Radio100158.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									Radio100158.this.pendingPermRequest);
							break;

						default:
							Radio100158.this.pendingPermRequest = -1;
							Radio100158.this.pendingPermIndex = -1;
							break;
						}
					}
				};
				android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener() {
					@Override
					final public void onCancel(final android.content.DialogInterface dialog) {
						Radio100158.this.pendingPermRequest = -1;
						Radio100158.this.pendingPermIndex = -1;
					}
				};
				showConfirmDialog(rationale, buttonListener, cancelListener);
			} else {
				android.support.v4.app.ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		} else {
			switch (ringtoneType) {
			case 1:
				startSetRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				startSetRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				startSetRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			pendingPermRequest = -1;
			pendingPermIndex = -1;
		}
	}

	/**
	 * The label is looked up on first use; if the layout has no such view the text is dropped.
	 */
	private void setTimeText(final String timeText) {
		if (Radio100158.this.timeView == null) {
			Radio100158.this.timeView = (TextView) findViewById(R.id.time_current);
		}
		if (Radio100158.this.timeView != null) {
			Radio100158.this.timeView.setText(timeText);
		}
	}
	/**
	 * statusText is updated even when no title view exists, so saved state keeps the last text.
	 */
	private void setTrackTitle(final String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the id it receives.
	 */
	private void showConfirmDialog(final String message, android.content.DialogInterface.OnClickListener buttonListener, android.content.DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The dialog work is posted to the handler, so it runs on the activity's thread whichever
	 * thread the info task calls back on. infoTask and pendingTrack are cleared first so a
	 * recreation does not restart the fetch. The runnable closes progress dialog 3, fills the
	 * trackInfo fields and shows dialog 2, whose views onPrepareDialog fills.
	 */
	void showTrackInfoDialog(final AudioItem audioItem, final TrackInfo2 trackInfo) {
		this.infoTask = null;
		this.pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					final String lineEnd = System.getProperty("line.separator");
					String shoutcast = "";
					// Metadata with a song title puts it under the station title after a blank
					// line. Artist, album and year are reset to empty, so those sections stay
					// hidden for this info.
					if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
						trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ? (audioItem.title + lineEnd + lineEnd + trackInfo
								.getSongTitle()) : audioItem.title;
						// A non-zero status shows as online. Listener counts, the peak, the
						// maximum and the bitrate follow, one per line.
						shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineEnd
								+ getString(R.string.metadata_current_listeners, new Object[] { trackInfo.currentListeners,
										trackInfo.uniqueListeners }) + lineEnd + getString(R.string.metadata_peak_listeners, new Object[] { trackInfo.peakListeners })
								+ lineEnd + getString(R.string.metadata_max_listeners, new Object[] { trackInfo.maxListeners }) + lineEnd
								+ getString(R.string.metadata_bitrate, new Object[] { trackInfo.bitrate });
					} else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}
	private void showToast(final String toastMessage) {
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			// The toast is created once with empty text and reused.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}
	/**
	 * Expands the refresh item if the menu exists; otherwise refreshWhenReady records the request
	 * for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean menuReady = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			menuReady = false;
		}
		refreshWhenReady = menuReady;
	}
	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
	 * telephony for the ringtone type; each failure shows a long toast and stops. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
	 */
	private void startSetRingtone(final int playlistIndex, final int ringtoneType) {
		String typeText;
		if (isExternalStorageMounted()) {
			if (Radio100158.this.playlist != null) {
				AudioItem audioItem = null;
				if (Radio100158.this.playlist.isValidIndex(playlistIndex)) {
					audioItem = Radio100158.this.playlist.getItem(playlistIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						typeText = getRingtoneTypeLabel(ringtoneType);
						Toast.makeText(Radio100158.this, getString(R.string.unable_to_set_live_stream, new Object[] { typeText }), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(Radio100158.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					final Intent serviceIntent = new Intent(Radio100158.this, SetRingtoneService.class);
					serviceIntent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM", audioItem);
					serviceIntent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER", Radio100158.this.playlist.folder);
					serviceIntent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(serviceIntent);
				} else {
					Toast.makeText(Radio100158.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio100158.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			typeText = this.getRingtoneTypeLabel(ringtoneType);
			Toast.makeText(Radio100158.this, getString(R.string.unable_to_set_no_external_storage, new Object[] { typeText }), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Clears refreshWhenReady too, so a later onCreateOptionsMenu does not restart the spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshWhenReady = false;
	}
	/**
	 * Does nothing unless the service plays this list. The title is written only while titleView
	 * is null, the time shows the service's position or 0:00, and a playing service restarts the
	 * one-second progress loop.
	 */
	private void syncPlaybackUi() {
		if ((audioService != null) && isPlayingCurrentPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int seekPosition = audioService.getPosition();
				setTimeText((seekPosition != -1) ? TimeFormatter.format(seekPosition) : "0:00");
				if (audioService.isPlaying()) {
					if (Radio100158.this.timeView != null) {
						Radio100158.this.timeView.postDelayed(Radio100158.this.progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Hands newPlaylist to the bound service but keeps the track the service is already on. If the
	 * service holds a different playlist (isSameAs is false), it returns before touching the
	 * service, so playback that belongs to another list is left alone. Both callers in this class
	 * assign the playlist field first, so the identity check compares the service's list
	 * against newPlaylist itself.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist playing = audioService.getPlaylist();
			if (playing != null) {
				Playlist.prepare();
				// When the service already holds the playlist field's object, no index remapping
				// is needed and only the state is copied.
				if (!playing.equals(playlist)) {
					if (!playing.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is trusted only while it still points at the service's
					// current item; otherwise the item is searched in newPlaylist with indexOf,
					// then by URI. For example a current item at row 4 of the service's list found
					// at row 2 of the new one sets index 2.
					int playingIndex = playing.getCurrentIndex();
					if ((playingIndex == -1) || !AudioItem.areSame(playing.getItem(playingIndex), audioService.getCurrentItem())) {
						final AudioItem track = audioService.getCurrentItem();
						playingIndex = -1;
						if (track != null) {
							playingIndex = newPlaylist.indexOf(track);
							if (playingIndex == -1) {
								playingIndex = newPlaylist.indexOfUri(track.uri);
							}
						}
					}
					if (newPlaylist.isValidIndex(playingIndex)) {
						newPlaylist.setCurrentIndex(playingIndex);
					}
				}
				// Copies the service's playback state onto the new list.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when isPlaying is true and the
	 * service is on this list.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		final boolean isPlayingUs = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingUs) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingUs) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio100158_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The parent class names come from the activity_000_classes array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes from requestWriteSettingsPermission. If the grant now holds, the
	 * stored ringtone request resumes and may still go on to ask for storage permission; otherwise
	 * it is dropped. Every result still reaches super.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingPermRequest != -1) && (pendingPermIndex != -1)) {
					setRingtoneWithPermission(pendingPermRequest, pendingPermIndex);
				}
			} else {
				pendingPermRequest = -1;
				pendingPermIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this list to the service and starts at its current index, or 0 without a list.
	 * Previous and next go through the service only while it plays this list; otherwise they just
	 * move the local index and redraw, without playing. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS, then OFF.
	 */
	@Override
	public void onClick(final View v) {
		if (v != null) {
			final int vId = v.getId();
			if (vId == R.id.play) {
				if (audioService != null) {
					Intent serviceIntent = null;
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (vId == R.id.pause) {
				if (audioService != null) {
					final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (vId == R.id.stop) {
				if (audioService != null) {
					final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (vId == R.id.prev) {
				final Intent serviceIntent;
				if (isPlayingCurrentPlaylist()) {
					serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (vId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					final Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (vId == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else {
				if (vId != R.id.indicator_repeat) {
					return;
				}
				final Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onItemClick(final int playlistIndex) {
		if (playlistIndex < 0) {
			return;
		}
		playTrack(playlistIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id carries the playlist row, which onContextItemSelected reads back.
	 * Nothing is added for an invalid row, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int playlistIndex) {
		if ((playlist != null) && playlist.isValidIndex(playlistIndex)) {
			final AudioItem audioItem = playlist.getItem(playlistIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, playlistIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, playlistIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, playlistIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Decodes the group as the action and the item id as the playlist row. Handled groups return
	 * true even when their guards skip the work; unknown groups and an item id of -1 go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int contextItem = item.getItemId();
		if (contextItem != -1) {
			final int menuGroup = item.getGroupId();
			switch (menuGroup) {
			// Groups 1 to 3 first need the write-settings grant; with it they go on to the storage
			// permission step.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						this.setRingtoneWithPermission(1, contextItem);
					} else {
						requestWriteSettingsPermission(1, contextItem);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						this.setRingtoneWithPermission(2, contextItem);
					} else {
						requestWriteSettingsPermission(2, contextItem);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						this.setRingtoneWithPermission(3, contextItem);
					} else {
						requestWriteSettingsPermission(3, contextItem);
					}
				}
				break;

			// Shares the item's now-playing line as plain text; an empty line falls back to
			// listening_to formatted with the accent color's name.
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(contextItem);
						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, new Object[] { ColorUtils.getColorName(this, accentColor) });
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			// Stores the track and opens progress dialog 3; onPrepareDialog(3) then starts the
			// fetch.
			case 6:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(contextItem);
					if (audioItem != null) {
						pendingTrack = audioItem;
						showDialog(3);
					}
				}
				break;

			// Downloads a non-live, downloadable item and plays it afterwards. The PLAY intent
			// carries the row, player type, playlist id, manager prefix, title and a nested
			// PendingIntent that reloads the saved JSON. IdGenerator gives each PendingIntent its
			// own request code, so it is not matched to an earlier one. A bound cache service
			// starts the download directly; otherwise a DOWNLOAD intent carries the same autoplay
			// intent.
			case 11:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(contextItem);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						Intent serviceIntent = null;
						final int requestCode = IdGenerator.next();
						final Playlist playbackList = playlist;
						final String title = audioItem.title;
						final Intent playbackIntent = new Intent("com.ixlevan.usakentucky.audio.action.PLAY", null, Radio100158.this, AudioService.class);
						playbackIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", contextItem);
						playbackIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
						if (playbackList != null) {
							playbackIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_ID", playbackList.id);
						}
						playbackIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX", Radio100158_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							playbackIntent.putExtra("com.ixlevan.usakentucky.extra.TITLE", title);
						}
						final Intent intent = Radio100158_PlaylistManager.createLoadIntent(Radio100158.this, "Radio100158_playlist.json");
						playbackIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), intent, 0));
						final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playbackIntent, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								serviceIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(serviceIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(Radio100158.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Downloads without playback, directly when the cache service is bound, or through a
			// DOWNLOAD intent with AUTOPLAY false.
			case 12:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(contextItem);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							final Intent serviceIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", false);
							startService(serviceIntent);
						} else {
							audioCacheService.download(audioItem.uri);
						}
					}
				}
				break;

			// Cancelling needs a bound cache service; without one nothing happens.
			case 13:
				if ((playlist != null) && (audioCacheService != null)) {
					final AudioItem audioItem = playlist.getItem(contextItem);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Deletes the cached copy, directly or through a DELETE intent when the cache service
			// is not bound.
			case 19:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(contextItem);
					if (audioItem != null) {
						Intent serviceIntent = null;
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.uri);
						} else {
							serviceIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			// Both groups play the row through playTrack.
			case 14:
			case 15:
				playTrack(contextItem);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the current one of the list the service
			// holds.
			case 16:
				if ((audioService != null) && (playlist != null)) {
					final boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItem);
					if (isPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Radio100158.this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;

			case 17:
				if ((audioService != null) && (playlist != null)) {
					final boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItem);
					if (isPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio100158.this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;

			// Stops playback when the row is current, and in either case resets the row's cached
			// progress bytes when the cache service is bound; the list redraws only if something
			// was done.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItem);
					if (isPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgressBytes(playlist.getUri(contextItem), 0);
						}
						isPlaying = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgressBytes(playlist.getUri(contextItem), 0);
						isPlaying = true;
					}
					if (isPlaying) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
	 * and layout manager exist before refreshPlaylistView may run, and saved state is restored
	 * before the autoplay and playlist source decisions that read it.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio100158_activity_title);
		final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			musicControls.setInflatedId(View.NO_ID);
			final View inflatedView = musicControls.inflate();
			if (inflatedView == null) {
				musicControls.setVisibility(View.GONE);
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
		if (accentColor == -1) {
			accentColor = ColorUtils.getAccentColor(this);
		}
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// An open info dialog or a pending fetch marks track info in progress, which below
			// loads the saved playlist with a max age of 0 instead of a day.
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				gettingTrackInfo = true;
			}
			Radio100158.this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			Radio100158.this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			Radio100158.this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			Radio100158.this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean isFromNotification = false;
		final Intent intent = this.getIntent();
		if (intent != null) {
			// Autoplay extras are read only without saved state, so a rotation does not start
			// playback again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			isFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = ((savedInstanceState == null) && !isFromNotification);
		// While the manager is already loading or expanding, no new request is sent; the answer
		// arrives through the receiver registered in onStart, and only an expansion shows the
		// spinner.
		if (Radio100158_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio100158_track_types, R.array.Radio100158_track_files);
			}
			if (Radio100158_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio100158_track_types, R.array.Radio100158_track_files);
			if (this.playlistExpandable) {
				needRefresh = true;
				final boolean showingData = showingTrackInfo || gettingTrackInfo;
				// 86,400,000 ms is 24 hours; a track info fetch in progress passes 0 instead.
				final long maxAgeMillisecs = showingData ? 0L : 86400000L;
				loadPlaylist(maxAgeMillisecs);

			} else {
				// A list that needs no expanding is built directly from the four resource arrays
				// and shown at once.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio100158/radio_playlist_28";
				final Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Radio100158_track_files, R.array.Radio100158_track_titles,
						R.array.Radio100158_track_descriptions, R.array.Radio100158_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.id = this.getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// -1 selects the toolbar theme's color until onToolbarSwatchReady supplies a swatch.
		this.applyToolbarColors(-1);
	}

	/**
	 * Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while info is
	 * fetched. Each is built here once and refreshed in onPrepareDialog every time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {

		case 2:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
						@Override
						final public void onClick(final android.content.DialogInterface dialog, final int id) {
							Radio100158.this.showingTrackInfo = false;
						}
					}).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
						@Override
						final public void onCancel(final android.content.DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;

		case 3:
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
				@Override
				final public void onCancel(final android.content.DialogInterface dialog) {
					// Cancelling the progress dialog cancels the fetch, forgets the track and
					// removes dialog 3, so the next request builds it again.
					if (Radio100158.this.infoTask != null) {
						Radio100158.this.infoTask.cancel(true);
						Radio100158.this.infoTask = null;
						Radio100158.this.pendingTrack = null;
						Radio100158.this.removeDialog(3);
					}
				}
			});
			dialog = progress;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * When enabled, the share item is forced into the toolbar with its icon. The refresh item
	 * stays only while needRefresh is set, and a spinner requested before the menu existed starts
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		MenuItem actionItem;
		if (shareMenuEnabled) {
			actionItem = menu.findItem(R.id.share);
			if (actionItem != null) {
				actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (actionItem != null) {
					actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					actionItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The fetch is cancelled and the service reference dropped before the base class tears
		// down.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll row and re-expands. Shuffle items leave handled false, so super
	 * also receives them. Share builds its text from the service's current track, else the list's
	 * current item, else the accent color name.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		final int itemId = item.getItemId();
		if (itemId == R.id.refresh) {
			savePlaybackPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
		} else if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(com.ixlevan.usakentucky.Playlist.ShuffleMode.SHUFFLE, null);
		} else if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(com.ixlevan.usakentucky.Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (itemId == R.id.share) {
			String text = "";
			if ((audioService != null) && audioService.hasCurrentTrack()) {
				final String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, new Object[] { title });
				}
				final AudioItem audioItem = audioService.getCurrentItem();
				if ((audioItem != null) && audioItem.hasShareableUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + audioItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				// Without a track in the service, the list's current item is shared through
				// buildNowPlayingText.
				final AudioItem audioItem = playlist.getCurrentItem();
				text = buildNowPlayingText(audioItem);
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, new Object[] { ColorUtils.getColorName(this, accentColor) });
			}
			final Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", text);
			startActivity(intent);
			handled = true;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		savePlaybackPosition();
		// retainingInstance is reset on every pause.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section (artist, album, year, stream info, description) shows its heading, rule and
		// text only for non-empty text; the title falls back to track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo && Radio100158.this.trackInfoView != null) {
				TextView view = (TextView) Radio100158.this.trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					final String title = (Radio100158.this.trackInfoTitle != null) && (Radio100158.this.trackInfoTitle.length() > 0) ? Radio100158.this.trackInfoTitle : getString(R.string.track_has_no_title);
							view.setText(title);
				}
				View viewSeparator = Radio100158.this.trackInfoView.findViewById(R.id.artist_heading);
				View paragraphSeparator = Radio100158.this.trackInfoView.findViewById(R.id.artist_line);
				view = (TextView) Radio100158.this.trackInfoView.findViewById(R.id.artist_text);
				if ((Radio100158.this.trackInfoArtist != null) && (Radio100158.this.trackInfoArtist.length() > 0)) {
					if (viewSeparator != null) {
						viewSeparator.setVisibility(View.VISIBLE);
					}
					if (paragraphSeparator != null) {
						paragraphSeparator.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(Radio100158.this.trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewSeparator != null) {
						viewSeparator.setVisibility(View.GONE);
					}
					if (paragraphSeparator != null) {
						paragraphSeparator.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				viewSeparator = Radio100158.this.trackInfoView.findViewById(R.id.album_heading);
				paragraphSeparator = trackInfoView.findViewById(R.id.album_line);
				view = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((Radio100158.this.trackInfoAlbum != null) && (Radio100158.this.trackInfoAlbum.length() > 0)) {
					if (viewSeparator != null) {
						viewSeparator.setVisibility(View.VISIBLE);
					}
					if (paragraphSeparator != null) {
						paragraphSeparator.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(Radio100158.this.trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewSeparator != null) {
						viewSeparator.setVisibility(View.GONE);
					}
					if (paragraphSeparator != null) {
						paragraphSeparator.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				viewSeparator = Radio100158.this.trackInfoView.findViewById(R.id.year_heading);
				paragraphSeparator = trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((Radio100158.this.trackInfoYear != null) && (Radio100158.this.trackInfoYear.length() > 0)) {
					if (viewSeparator != null) {
						viewSeparator.setVisibility(View.VISIBLE);
					}
					if (paragraphSeparator != null) {
						paragraphSeparator.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(Radio100158.this.trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewSeparator != null) {
						viewSeparator.setVisibility(View.GONE);
					}
					if (paragraphSeparator != null) {
						paragraphSeparator.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				viewSeparator = trackInfoView.findViewById(R.id.shoutcast_heading);
				paragraphSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (viewSeparator != null) {
						viewSeparator.setVisibility(View.VISIBLE);
					}
					if (paragraphSeparator != null) {
						paragraphSeparator.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewSeparator != null) {
						viewSeparator.setVisibility(View.GONE);
					}
					if (paragraphSeparator != null) {
						paragraphSeparator.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				viewSeparator = trackInfoView.findViewById(R.id.description_heading);
				paragraphSeparator = trackInfoView.findViewById(R.id.description_line);
				view = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (viewSeparator != null) {
						viewSeparator.setVisibility(View.VISIBLE);
					}
					if (paragraphSeparator != null) {
						paragraphSeparator.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) Radio100158.this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out the
							// description.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (viewSeparator != null) {
						viewSeparator.setVisibility(View.GONE);
					}
					if (paragraphSeparator != null) {
						paragraphSeparator.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Starts the fetch that fits the track: live streams through StreamInfoTask, assets
			// through a file descriptor, other tracks through RemoteInfoTask with the URI. Without
			// a pending track, for example after the fetch was cancelled, the progress dialog is
			// removed.
			final AudioItem track = pendingTrack;
			if (track != null) {
				// Live streams run StreamInfoTask only when isNewBadHtml is true for the stream
				// URI; otherwise the dialog opens with empty info.
				if (track.type.isLiveStream()) {
					if (isNewBadHtml(track.uri)) {
						pendingTrack = track;
						final StreamInfoTask.Listener resultListener = new StreamInfoTask.Listener() {
							@Override
							public void onResolved(final TrackInfo2 trackInfo) {
								showTrackInfoDialog(track, trackInfo);
							}
						};
						final StreamInfoTask resolver = new StreamInfoTask(resultListener);
						infoTask = resolver;
						resolver.execute(new String[] { track.uri });
					} else {
						showTrackInfoDialog(track, TrackInfo2.empty());
					}
				} else {
					pendingTrack = track;
					final TrackInfoCallback listener = new Radio100158$16(this, track);
					if (track.isAsset()) {
						final AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;
						try {
							final String assetFile = track.uri;
							final String assetDir = (playlist != null) ? playlist.folder : null;
							// Folder audio and file a.mp3 give audio/a.mp3; a null or empty folder
							// leaves a.mp3.
							final String assetPath = ((assetDir != null) && !"".equals(assetDir)) ? (assetDir + "/" + assetFile)
									: assetFile;
									final AssetFileDescriptor fd = this.getAssets().openFd(assetPath);
									assetTask.execute(new AssetFileDescriptor[] { fd });
						} catch (final IOException e) {
							// An unreadable asset still opens the info dialog, with empty info,
							// after clearing the fetch state.
							e.printStackTrace();
							infoTask = null;
							pendingTrack = null;
							if (handler == null) {
								return;
							}
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									final TrackInfo2 emptyInfo = TrackInfo2.empty();
									showTrackInfoDialog(track, emptyInfo);
								}
							});
						}
					} else {
						final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						infoTask = remoteTask;
						remoteTask.execute(new String[] { track.uri });
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from setRingtoneWithPermission and map to ringtone, notification and
	 * alarm. An empty result array, as on an interrupted request, starts nothing. The pending
	 * values are cleared whatever the code.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case 1: {
			if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
				startSetRingtone(pendingPermIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
				startSetRingtone(pendingPermIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
				startSetRingtone(pendingPermIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermRequest = -1;
		pendingPermIndex = -1;
	}
	/**
	 * For an expandable list, the manager's saved status picks the action: EXPANDED re-expands,
	 * SAVED reloads a list up to a day old, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Radio100158_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys here mirror those onCreate reads. The dialog's scroll offset is captured only while
	 * it is open.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			final View descriptionView = trackInfoView.findViewById(R.id.scrollview);
			if (descriptionView != null) {
				trackInfoScrollY = descriptionView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);

	}

	/**
	 * Binds AudioService with the START action unless a bind exists or is pending, registers the
	 * three receivers with the local broadcast manager, and syncs the controls. The null checks
	 * keep a receiver from being registered twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);

		if (!audioBound && !bindingPending) {
			bindingPending = true;
			final Intent audioIntent = new Intent("com.ixlevan.usakentucky.audio.action.START", null, Radio100158.this, AudioService.class);
			audioIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioReceiver == null) {
			final IntentFilter audioFilter = new IntentFilter("com.ixlevan.usakentucky.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.ixlevan.usakentucky.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new Radio100158.AudioServiceReceiver();
			if (this.audioReceiver != null) {
				broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter setRingtoneFilter = new IntentFilter("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.ixlevan.usakentucky.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.ixlevan.usakentucky.Radio100158.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.ixlevan.usakentucky.Radio100158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.ixlevan.usakentucky.Radio100158.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.ixlevan.usakentucky.Radio100158.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.ixlevan.usakentucky.Radio100158.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		syncPlaybackUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds and clears both bind flags if bound, unregisters the receivers, and
	 * drops the cached views so they are found again after a restart.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio100158_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			bindingPending = false;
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
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * -1 means no status bar swatch; the title swatch always goes through applyToolbarColors,
	 * where -1 selects the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(final int statusBarSwatch, final int titleTextSwatch) {
		if (statusBarSwatch != -1) {
			toolbarSwatch = statusBarSwatch;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatch);
			}
		}
		applyToolbarColors(titleTextSwatch);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixlevan.usakentucky.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

}
