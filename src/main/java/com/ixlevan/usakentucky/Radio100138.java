/*
 * Shows a radio playlist in a scrolling list with play, pause and stop controls, and drives a
 * bound AudioService by sending it action intents while mirroring its state in the track title,
 * elapsed time and buttons. The playlist is either built inline from resource arrays or, when
 * expandable, loaded, expanded and saved by Radio100138_PlaylistManager, whose local broadcasts
 * hand it back through PlaylistManagerReceiver. onStart binds the player service and registers the
 * receivers, and onStop saves, unbinds and unregisters, so service and broadcast callbacks only
 * arrive between those two calls. Row context menus share tracks, set ringtones after a
 * write-settings then storage permission chain, show a track info dialog filled by background
 * tasks, and control the audio cache.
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

/**
 * The activity is its own listener for control button clicks, row clicks and row context menus, so
 * every user action funnels into onClick, onItemClick or onCreateItemContextMenu and
 * onContextItemSelected.
 */
public class Radio100138
	extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent activity can be
	 * reached under the "material" theme.
	 */
	private static AndromoActivity.ParentReachability themeHelper = new AndromoActivity.ParentReachability();

	/**
	 * -1 means not yet set; onCreate fills it from ColorUtils.getAccentColor, and the share paths
	 * pass it to ColorUtils.getColorName to build fallback share text.
	 */
	int defaultStationIndex = -1;

	private boolean alarmAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Obtained in onCreate and used by onStart and onStop, so onCreate must run before any
	 * receiver is registered or unregistered.
	 */
	private LocalBroadcastManager localBroadcastManager;

	private int toolbarColor;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheBinding cacheHandle;
	private AudioCacheService audioCacheService;
	/**
	 * Cancelled and dropped in onStop so no sync result reaches the list after the activity stops.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description inside the track info dialog, saved under
	 * "TrackInfoScrollY" and reapplied after the dialog lays out.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the contents of the track info dialog; they are written before
	 * showDialog(2) and survive recreation through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; set before showDialog(3) so onPrepareDialog knows what to
	 * fetch, cleared when the fetch ends or is cancelled, and saved as "GettingTrackInfo" so a
	 * recreated activity resumes the request.
	 */
	AudioItem pendingTrackItem;

	/**
	 * The running info task, kept so the progress dialog's cancel handler and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * Compared against a live stream URL by hasNewHtml; when they match no stream info task is
	 * started and empty info is shown at once. Written from more than one thread, hence volatile,
	 * and saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	private Playlist playlist;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and restored and compared against the no-track string.
	 */
	private String statusText;
	/**
	 * serviceBound and serviceBinding together stop onStart from binding twice while a bind is
	 * still in flight; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Both auto-play requests are consumed once, by whichever of onServiceConnected or
	 * refreshPlaylistView first sees both a playlist and a service.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it takes
	 * priority over autoPlayOnStart.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True when the refresh spinner was requested before the menu item existed;
	 * onCreateOptionsMenu then starts it, and it is saved under "StartProgressWhenActionReady".
	 */
	private boolean refreshSpinning;
	private boolean retainingInstance;

	/**
	 * The menu's refresh item, or null when the menu is not built yet or refresh is not offered.
	 */
	private MenuItem refreshItem;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private PlayerType playerType = PlayerType.STREAM;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * Created once and reused by showToast, so a new message replaces the text of the previous
	 * toast instead of stacking another one.
	 */
	private Toast toast = null;
	/**
	 * Action kind (1 ringtone, 2 notification, 3 alarm) and row position waiting on a permission;
	 * -1 in either means nothing is pending, and onActivityResult only resumes when both are set.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestExtra = -1;
	private int displayRotation = -1;

	/**
	 * Colours for the control icons and texts; applyThemeColors overwrites them from onCreate and
	 * onToolbarSwatchReady.
	 */
	private int textColor = -536870913;
	private int secondaryTextColor = -536870913;

	/**
	 * Receives the bound AudioService, then reconciles its playlist with this activity's playlist
	 * and runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference whose get() may yield null, which is why every later
			// step checks audioService before use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Refreshes title, time and buttons first, so the UI reflects the service before any
			// auto-play changes it.
			updatePlaybackState();
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist service_playlist = audioService.getPlaylist();
				// An empty or missing service playlist is treated the same, so a freshly started
				// service is always given this activity's list.
				if (service_playlist == null || service_playlist.size() == 0) {
					/* The service has no playlist yet, so hand it this activity's playlist. */
					audioService.setPlaylist(playlist);
					// Every path that hands a playlist to the service sets playerType to 3 and
					// turns the service's own auto-play off, so playback only starts from explicit
					// play intents.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else {
					/* If the service holds the same playlist, use the service's copy, which carries
					 * the service's current playback status.
					 */
					if (playlist.isSameAs(service_playlist)) {
						// Swapping to the service's instance keeps the current index and playback
						// state the service already tracks, and the adapter is pointed at the same
						// object so the rows show it.
						playlist = service_playlist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(service_playlist);
						}
					}
				}

				/* Auto-play depending on how the activity was started. */
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Playback starts only if the service is stopped, or paused on a different
				// playlist; for example, a service paused on this same playlist is left alone, yet
				// the flags are still cleared, so auto-play is attempted at most once.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart) {
					if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * When connected, selects "audio_cache.dat" as the cache and preloads this activity's cache
	 * file through the service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.preloadCache("Radio100138_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Dropping cacheHandle with the flag leaves no handle pointing at a disconnected
			// service.
			cacheHandle = null;
		}
	};

	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread; background task callbacks post dialog work
	 * through it so it runs on the UI thread after the current callback returns.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each run flips the elapsed-time view between visible and invisible; started while the player
	 * is paused and stopped, with the view forced visible, when playback resumes, prepares or
	 * stops.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Updates the seek bar and elapsed time from the service, then reposts itself after 1000 ms
	 * only while the service is still playing, so the loop ends by itself on pause or stop; a
	 * position of -1 is shown as "0:00".
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					/* While the player is still playing, keep updating the playback progress. */
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000L);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressTicker, 1000L);
					}
				}
			}
		}
	};

	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					// Track info is offered only for rows that have an item.
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry needs both the flag and a device with telephony;
				// notification, alarm and share only need their flags.
				if (ringtoneAllowed && hasTelephony()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Builds the share text for an item: title, then artist, album and year in brackets joined by
	 * ", ", then the URI if it is shareable, all wrapped in the listening_to string. For example,
	 * title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)" before the URI is
	 * added.
	 */
	private String describeTrack(AudioItem audioItem) {
		String description = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The bracket is only opened when at least one of artist, album or year is
				// present, and the first present one starts it without a leading comma.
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

				if (audioItem.hasShareableUri()) {
					String url = audioItem.uri;

					// The space separates the URI from a non-empty title.
					if (title.length() > 0) {
						title += " ";
					}
					title += url;
				}

				description = title;
			}
			else {
				// With no title, the URI alone becomes the description; with neither, the empty
				// string is passed into listening_to.
				String fileName = audioItem.uri;
				if (fileName != null && fileName.length() > 0) {
					description = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {
			// Ringtone, notification and alarm first need permission to write system settings;
			// without it requestWriteSettings asks the user and stores the kind and position for
			// onActivityResult to resume.
			case 1: { /* ringtone */
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						applyRingtoneWithPermission(1, position);
					}
					else {
						requestWriteSettings(1, position);
					}
				}
				break;
			}
			case 2: { /* notification */
				if (notificationAllowed) {
					if (canWriteSettings()) {
						applyRingtoneWithPermission(2, position);
					}
					else {
						requestWriteSettings(2, position);
					}
				}
				break;
			}
			case 3: { /* alarm */
				if (alarmAllowed) {
					if (canWriteSettings()) {
						applyRingtoneWithPermission(3, position);
					}
					else {
						requestWriteSettings(3, position);
					}
				}
				break;
			}
			case 4: { /* share */
				if (shareAllowed) {
					// The share intent is only started once an item was found; otherwise an error
					// toast explains why nothing happened.
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String subject = describeTrack(audioItem);
							// Falls back to a station-based text if the built subject is empty.
							if (subject.length() == 0) {
								subject = getString(R.string.listening_to, ColorUtils.getColorName(this, defaultStationIndex));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			// pendingTrackItem must be set before showDialog(3), because onPrepareDialog reads it
			// to start the fetch.
			case 6: { /* view track info */
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			// Queues a download and, through a PendingIntent, a play request that the cache
			// service fires when the file is ready; live streams and non-downloadable items are
			// skipped.
			case 11: { /* play this offline */
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isDownloadable()) {
							if (!audioItem.type.isLiveStream()) {
								// A fresh request code keeps this PendingIntent distinct from
								// earlier ones, so one with equal intent data is not reused with
								// stale extras.
								int requestCode = IdGenerator.next();
								Playlist currentPlaylist = playlist;
								String title = audioItem.title;

								Intent audioService = new Intent("com.ixlevan.usakentucky.audio.action.PLAY", null, this, AudioService.class);
								audioService.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", position);
								audioService.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
								if (currentPlaylist != null) {
									audioService.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								audioService.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX", Radio100138_PlaylistManager.getActionPrefix());
								if (title != null && ! title.isEmpty()) {
									audioService.putExtra("com.ixlevan.usakentucky.extra.TITLE", title);
								}
								// A second PendingIntent lets the player reload this playlist from
								// its saved file when it acts on the play request.
								Intent playlistManager = Radio100138_PlaylistManager.createLoadIntent(this,
										"Radio100138_playlist.json");
								audioService.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), playlistManager, 0));
								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioService, 0);
								if (pendingIntent != null) {
									// With the cache service bound the download goes through it
									// directly; otherwise a DOWNLOAD intent starts the service
									// with the same URI, auto-play flag and play intent.
									if (audioCacheService != null) {
										audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
									}
									else {
										Intent audioCacheService = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										audioCacheService.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
										audioCacheService.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", true);
										audioCacheService.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(audioCacheService);
									}

									analyticsEventName();
									getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;
			}
			// Adds the item to the cache without playing it; the bound service is used if present,
			// otherwise a DOWNLOAD intent with auto-play off.
			case 12: { /* cache it */
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isDownloadable()) {
							if (!audioItem.type.isLiveStream()) {
								if (audioCacheService == null) {
									Intent audioCacheService = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									audioCacheService.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
									audioCacheService.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", false);
									startService(audioCacheService);
								}
								else {
									audioCacheService.download(audioItem.uri);
								}
							}
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it nothing is done.
			case 13: { /* stop caching it */
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			}
			// Group ids 14 and 15 both just play the chosen row.
			case 14:
			case 15: { /* play this track */
				playTrack(position);

				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the row is the service's current track of this same
			// playlist, so choosing another row never interrupts what is playing.
			case 16: { /* pause the audio service */
				if (audioService != null && playlist != null) {
					boolean playingThis = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (playingThis) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(audioServiceIntent);
					}
				}
				break;
			}
			case 17: { /* stop the audio service */
				if (audioService != null && playlist != null) {
					boolean playingThis = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (playingThis) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(audioServiceIntent);
					}
				}
				break;
			}
			// Resets the cached progress of the row to zero; if the row is playing, playback is
			// stopped first. The list is redrawn only when something was reset.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean playingThis = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					boolean removed = false;
					if (playingThis) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						if (audioCacheService != null) {
							String fromUri = playlist.getUri(position);
							audioCacheService.setProgressBytes(fromUri, 0);
						}

						removed = true;
					}
					else {
						if (audioCacheService != null) {
							String fromUri = playlist.getUri(position);
							audioCacheService.setProgressBytes(fromUri, 0);
							removed = true;
						}
					}
					if (removed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached file through the bound cache service, or through a DELETE intent
			// when it is not bound.
			case 19: { /* delete this file from the cache */
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent audioCacheService = new Intent("com.ixlevan.usakentucky.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							audioCacheService.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", audioItem.uri);
							startService(audioCacheService);
						}
						else {
							audioCacheService.deleteCached(audioItem.uri);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(menuItem);
			}
		}

		// Every handled group reaches here, so the menu event is consumed even when a guard
		// skipped the action.
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio100138_activity_title);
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

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestExtra != -1) {
						applyRingtoneWithPermission(pendingRequestCode, pendingRequestExtra);
					}
				}
				else {
					pendingRequestCode = pendingRequestExtra = -1;
				}
				break;
			}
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
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play first gives the service this playlist, then asks it to start at the
					// playlist's current index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					int track = playlist != null ? playlist.getCurrentIndex() : 0;

					Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					audioServiceIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", track);
					audioServiceIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
					startService(audioServiceIntent);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(audioServiceIntent);
				}
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(audioServiceIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this playlist, the move goes to the service;
                // otherwise only the local current index moves and the list is redrawn.
                if (isPlayingPlaylist()) {
                    Intent audioServiceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                }
                else if (playlist != null) {
		            /* The service is not playing this playlist, so move back within the local playlist. */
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
            else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
	                Intent audioServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	                startService(audioServiceIntent);
                }
                else if (playlist != null) {
		            /* The service is not playing this playlist, so move forward within the local playlist. */
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
	                    adapter.notifyDataSetChanged();
                    }
                }
	            else {
		            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle and shows the new state in a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF; with no playlist the mode
                // counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio100138_activity_title);

		// The controls are inflated into the stub; NO_ID lets the inflated root keep the id its
		// own layout gives it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up lazily here and in updateControls, so either may run first.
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

		// The list is required; later code uses recyclerView without null checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultStationIndex == -1) {
			defaultStationIndex = ColorUtils.getAccentColor(this);
		}

		/* Set when the track info dialog was open or still being fetched. */
		boolean trackInfoPending;
		// Restores the track info dialog fields, status text and refresh flags written by
		// onSaveInstanceState under the same keys.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item means a fetch was running, so it counts as pending even if the dialog
			// was not showing.
			if (pendingTrackItem != null) {
				trackInfoPending = true;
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

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		boolean launchedFromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The auto-play track is only honoured on a fresh launch; a recreated activity must
			// not restart playback.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Launches from a notification, and recreations, do not auto-play the first track.
		autoPlayOnStart = savedInstanceState == null  &&  ! launchedFromNotification;

		// If the manager is already busy its broadcast will deliver the playlist, so no second
		// load is started.
		boolean loadOrExpanding = Radio100138_PlaylistManager.isLoadingOrExpanding(this);

		if (! loadOrExpanding) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio100138_track_types, R.array.Radio100138_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist up to 24 hours old, 86,400,000 ms, may be reused; when track
				// info is showing or pending the age passed is 0 instead.
				long maxAgeMillis = ! showingTrackInfo && ! trackInfoPending ? 24 * 60 * 60 * 1000 : 0;
				loadPlaylist(maxAgeMillis);
			}
			else {
				/* Static (non-expandable) playlist: build it inline from the resources. */
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio100138/radio_playlist_8";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio100138_track_files, R.array.Radio100138_track_titles,
						R.array.Radio100138_track_descriptions, R.array.Radio100138_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();

				refreshPlaylistView();
			}
		}
		else {
			/* The playlist manager is already loading or expanding; its broadcast will deliver the playlist. */
			if (savedInstanceState == null) {
				// Only on a fresh launch is expandability computed here; otherwise the restored
				// values stand.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio100138_track_types, R.array.Radio100138_track_files);
			}
			// Expanding in the background takes time, so the refresh spinner is shown until the
			// expanded broadcast or an expand error stops it.
			if (Radio100138_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to read the text colour from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2: {
				// The inflated view is kept so onPrepareDialog can fill it each time the dialog is
				// shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int button) {
								// Both dismissal paths clear the flag so a later save does not
								// reopen the dialog on recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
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
				// Cancelling the wait cancels the task, forgets the item and removes the dialog,
				// so no late result opens the info dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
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
		// The refresh item is only kept for expandable playlists; a spinner requested earlier
		// starts now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int itemId = item.getItemId();
		if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (itemId == R.id.refresh) {
			// The list position is saved before expanding so the refreshed list can scroll back to
			// it.
			saveListPosition();
			expandPlaylist();

			analyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}
		else if (itemId == R.id.share) {
			// Share text comes from the service's now-playing text and current item when it has a
			// track, otherwise from the local playlist's current item, and finally from the
			// station fallback.
			String subject = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				// The no-track placeholder is never shared as a title.
				if (trackTitle != null  &&  (trackTitle.length() > 0  &&  ! trackTitle.equals(getString(R.string.no_track)))) {
					subject = getString(R.string.listening_to, trackTitle);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null  &&  audioItem.hasShareableUri()) {
					String url = audioItem.uri;

					if (subject.length() > 0) {
						subject += " ";
					}
					subject += url;
				}
			}
			else {
				if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						subject = describeTrack(audioItem);
					}
				}
			}

			if (subject.length() == 0) {
				subject = getString(R.string.listening_to, ColorUtils.getColorName(this, defaultStationIndex));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, subject);
			startActivity(intent);

			handled = true;
		}
		else if (itemId == R.id.shuffle_mode_off) {
			// Shuffle items change the mode but leave handled false, so the superclass also
			// receives the item.
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
		}
		else if (itemId == R.id.shuffle_mode_on) {
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		}
		else if (itemId == R.id.repeat_mode_off) {
			// Repeat items are only consumed when a playlist exists; otherwise they go to the
			// superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(audioServiceIntent);
			}
			handled = true;
		}

		return handled ? handled : super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				// Each optional field shows its heading, divider and text together, or hides all
				// three when the value is empty.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;
					View textHeadingView;
					View lineView;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty title shows the no-title string instead of a blank line.
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					textHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (textHeadingView != null) {
							textHeadingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (textHeadingView != null) {
							textHeadingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					textHeadingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (textHeadingView != null) {
							textHeadingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (textHeadingView != null) {
							textHeadingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					textHeadingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (textHeadingView != null) {
							textHeadingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (textHeadingView != null) {
							textHeadingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					textHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (textHeadingView != null) {
							textHeadingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (textHeadingView != null) {
							textHeadingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					textHeadingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (textHeadingView != null) {
							textHeadingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog has laid out the
							// new text; scrolling earlier would be clamped to the old height.
							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								final ScrollView scrollViewFinal = scrollView;
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollViewFinal.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (textHeadingView != null) {
							textHeadingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// Live streams use StreamInfoTask, assets use AssetInfoTask on a file descriptor, and
			// other items use RemoteInfoTask; each result ends in the dialog 2 being shown.
			case 3: {
				final AudioItem audioItem = pendingTrackItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// A live stream URL equal to lastBadHtml skips the task and shows empty
						// info at once.
						if (hasNewHtml(audioItem.uri)) {
							pendingTrackItem = audioItem;
							StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
								@Override
								public void onResolved(TrackInfo2 trackInfo) {
									showTrackInfo(audioItem, trackInfo);
								}
							};
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(audioItem.uri);
						}
						else {
							showTrackInfo(audioItem, TrackInfo2.empty());
						}
						// Live streams stop here and never reach the asset or remote branches.
						break;
					}

					pendingTrackItem = audioItem;
					TrackInfoCallback listener = new Radio100138$16(this, audioItem);

					// Asset names are prefixed with the playlist folder when it is set; for
					// example folder "audio" and URI "a.mp3" open "audio/a.mp3".
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String fileName = audioItem.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							if (audioFolder != null && ! "".equals(audioFolder)) {
								fileName = audioFolder + "/" + fileName;
							}
							task.execute(getAssets().openFd(fileName));
						} catch (IOException ioex) {
							ioex.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;

							// Posting defers removeDialog and showDialog until onPrepareDialog has
							// returned.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = audioItem.title;
										trackInfoShoutcast = "";
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					}
					else {
						// Remote items are fetched by URI in the background.
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(audioItem.uri);
					}
				}
				else {
					// With no item to fetch the progress dialog is removed, after the current
					// callback returns.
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
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
            }
		}
		pendingRequestCode = -1;
		pendingRequestExtra = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio100138_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMillis);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View wview = trackInfoView.findViewById(R.id.scrollview);
			if (wview != null) {
				trackInfoScrollY = wview.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

    @Override
    public void onStart() {
        super.onStart();

	    playerType = PodcastPreferences.getPlayerType(this);

        /* Bind to the audio service to update UI data. */
	    if (! serviceBound  &&  ! serviceBinding) {
		    serviceBinding = true;

		    Intent audioServiceIntent = new Intent("com.ixlevan.usakentucky.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
		    // BIND_AUTO_CREATE creates the service if needed; playerConnection then receives it.
		    bindService(audioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        /* Register for specific intent broadcasts. */
	    if (audioServiceReceiver == null) {
		    IntentFilter controlFilter = new IntentFilter("com.ixlevan.usakentucky.broadcast.STATE_CHANGED");
			controlFilter.addAction("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    controlFilter.addAction("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED");
		    controlFilter.addAction("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED");
		    controlFilter.addAction("com.ixlevan.usakentucky.broadcast.ERROR");
		    controlFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioServiceReceiver = new AudioServiceReceiver();
		    // All three receivers are registered with the local broadcast manager, so only
		    // broadcasts from inside the app reach them.
		    if (audioServiceReceiver != null) {
			    localBroadcastManager.registerReceiver(audioServiceReceiver, controlFilter);
            }
        }
	    if (setRingtoneReceiver == null) {
		    IntentFilter controlFilter = new IntentFilter("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET");
		    controlFilter.addAction("com.ixlevan.usakentucky.SetRingtoneService.ERROR");
		    controlFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    setRingtoneReceiver = new SetRingtoneReceiver();
		    if (setRingtoneReceiver != null) {
			    localBroadcastManager.registerReceiver(setRingtoneReceiver, controlFilter);
		    }
        }
	    if (playlistManagerReceiver == null) {
		    IntentFilter controlFilter = new IntentFilter("com.ixlevan.usakentucky.Radio100138.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    controlFilter.addAction("com.ixlevan.usakentucky.Radio100138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    controlFilter.addAction("com.ixlevan.usakentucky.Radio100138.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    controlFilter.addAction("com.ixlevan.usakentucky.Radio100138.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    controlFilter.addAction("com.ixlevan.usakentucky.Radio100138.PlaylistManager.broadcast.ERROR");
		    controlFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistManagerReceiver = new PlaylistManagerReceiver();
		    if (playlistManagerReceiver != null) {
			    localBroadcastManager.registerReceiver(playlistManagerReceiver, controlFilter);
            }
        }

	    // Brings the UI in line with the service immediately when already bound; otherwise
	    // onServiceConnected does it.
	    updatePlaybackState();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int primaryTextColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(primaryTextColor);
	}

	@Override
	public void onStop() {
		super.onStop();

	    if (playlistExpandable  &&  ! Radio100138_PlaylistManager.isSavingOrExpanding(this)) {
		    savePlaylist();
        }

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

	    if (serviceBound) {
		    unbindService(playerConnection);
		    serviceBound = false;
		    serviceBinding = false;
	    }

	    /* Unregister from intent broadcasts. */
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

	    // Cached views are dropped so the next use looks them up again.
	    trackTitleView = null;
	    seekBar = null;

		// The spinner cannot be updated while stopped, so it is stopped and its pending request
		// cleared.
		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (! "com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixlevan.usakentucky.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives playlist manager results: a loaded or expanded playlist replaces this one and is
	 * handed to the service, a failed load triggers an expand, and an expand error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String status;
			String action = intent.getAction();

			// attachToService is computed before the playlist is replaced, so it compares the
			// service against the old playlist.
			if ("com.ixlevan.usakentucky.Radio100138.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				/* The playlist is now loaded and held by the playlist manager. The service takes it
				 * over only when it has no playlist or the same one.
				 */
				boolean attachToService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Radio100138.this.playlist));

				// A loaded playlist always restarts with repeat off and takes the stored shuffle
				// mode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist playlist = Radio100138_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {

					Radio100138.this.playlist = playlist;
					Radio100138.this.playlist.repeatMode = repeatMode;
					Radio100138.this.playlist.shuffleMode = shuffleMode;

					// Lets the service keep its current track on the new playlist before the list
					// is redrawn.
					syncWithServicePlaylist(Radio100138.this.playlist);

					refreshPlaylistView();
					// Saving right after a load refreshes the saved file.
					savePlaylist();

					if (attachToService) {
						audioService.setPlaylist(Radio100138.this.playlist);
						audioService.playerType = 3;
					}

					updatePlaybackState();

					// A service paused on this playlist makes the elapsed time blink.
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.ixlevan.usakentucky.Radio100138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				/* The saved playlist could not be loaded, so expand it again. */
				expandPlaylist();
			}
			else if ("com.ixlevan.usakentucky.Radio100138.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				/* The playlist has been expanded and is held by the playlist manager. */
				boolean attachToService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Radio100138.this.playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist playlist = Radio100138_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {

					Radio100138.this.playlist = playlist;
					Radio100138.this.playlist.repeatMode = repeatMode;
					Radio100138.this.playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(Radio100138.this.playlist);

					refreshPlaylistView();

					if (attachToService) {
						audioService.setPlaylist(Radio100138.this.playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when the manager had no playlist to give.
				stopRefreshSpinner();
			}
			else if (! "com.ixlevan.usakentucky.Radio100138.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ixlevan.usakentucky.Radio100138.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING needs handling, since that is the case that leaves the
				// spinner running; valueOf needs the exact enum name.
				status = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							stopRefreshSpinner();
							break;
						}
						default: {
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
	 * Mirrors service broadcasts in the controls, title and list; all of them are ignored unless
	 * the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (! isPlayingPlaylist()) {
				return;
			}

			RecyclerView.Adapter adapter;

			if ("com.ixlevan.usakentucky.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.ixlevan.usakentucky.extra.STATE");
				intent.getIntExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					// While preparing, the title is taken from the service, pause is shown,
					// blinking stops and the time resets to 0:00.
					case Preparing: {

						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updateControls(true);

						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Playing: {
						// updatePlaybackState restarts the progress ticker, which ended when
						// playback paused or stopped.
						updatePlaybackState();
						updateControls(true);

						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					}
					// Paused shows play again and blinks the elapsed time.
					case Paused: {
						updateControls(false);

						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					// Stopped resets the seek bar and time, stops blinking and clears the title
					// unless it already shows the no-track text.
					case Stopped: {

						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updateControls(false);

						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default: {
						break;
					}
				}

				// Rows are redrawn after every state change so their playing marks follow the
				// service.
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
			else if ("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates move the seek bar when present and always update the elapsed
				// time.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty title becomes the no-track string; a stopped player blanks any other
				// text.
				String trackTitle = intent.getStringExtra("com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT");
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				}
				else {
					/* A stopped player clears the shown text unless it already says "no track". */
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					}
				}

				setTrackTitle(trackTitle);
			}
			else if (! "com.ixlevan.usakentucky.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ixlevan.usakentucky.broadcast.ERROR".equals(action)) {
				// Errors replace the title with the message when one is sent.
				String errorMessage = intent.getStringExtra("com.ixlevan.usakentucky.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}

		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file if it is no older than
	 * maxAgeMillis; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.ixlevan.usakentucky.Radio100138.PlaylistManager.action.LOAD", null, this, Radio100138_PlaylistManager.class);

		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100138_playlist.json");
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Pause replaces play only when playing is true and the service holds this playlist; otherwise
	 * play is shown and pause hidden.
	 */
	private void updateControls(boolean playing) {
		boolean buttonsMustSwap = playing  &&  isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (buttonsMustSwap) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (buttonsMustSwap) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the URL is non-null and differs from lastBadHtml.
	 */
	private boolean hasNewHtml(String url) {
		return url != null  &&  ! url.equals(lastBadHtml);
	}

	/**
	 * May be called from a task callback; it clears the fetch state at once and posts the dialog
	 * switch to the UI thread.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// TrackInfo2.empty() is compared by identity, so only that exact instance
					// counts as no info.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// A found song title is added under the item title after a blank line; for
						// example "Station", separator, separator, "Song".
						trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : audioItem.title;

						// Shoutcast text is five lines: online status, current and unique
						// listeners, peak, maximum and bitrate.
						trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Before the service receives a new playlist, carries over the service's current track if both
	 * describe the same list; a service holding a different list is left untouched.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist service_playlist = audioService.getPlaylist();
			if (service_playlist != null) {
				Playlist.prepare();
				// When the service's list differs from the activity's current list, the service's
				// current track is looked up in the new one.
				if (! service_playlist.equals(playlist)) {
					if (! service_playlist.isSameAs(newPlaylist)) {
						return;
					}
					/* Carry the service's current track over to the new playlist. */
					int track = service_playlist.getCurrentIndex();
					// If the service's index is -1 or no longer points at its current item, the
					// item is searched by identity, then by URI; -1 means not found.
					if (track == -1  ||  ! AudioItem.areSame(service_playlist.getItem(track), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							track = newPlaylist.indexOf(audioItem);
							if (track == -1) {
								track = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else {
							track = -1;
						}
					}
					if (newPlaylist.isValidIndex(track)) {
						newPlaylist.setCurrentIndex(track);
					}
				}
				// The new playlist takes the service's playback state so the rows show it.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * True only when the cache service is bound and the path it gives for the name exists on disk.
	 */
	private boolean isCachedFilePresent(String filePath) {
		return audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(audioCacheService.getCachedFilePath(filePath)).exists();
	}

	/**
	 * Empty messages are ignored; otherwise the shared toast's text is replaced and shown.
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
	 * Stores the kind and position, then sets the sound if storage permission is held; otherwise
	 * it asks, showing an explanation first when the system suggests one, and the grant arrives in
	 * onRequestPermissionsResult.
	 */
	private void applyRingtoneWithPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRequestExtra = position;

		boolean needPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
									!= PackageManager.PERMISSION_GRANTED;
		if (needPermission) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// The stored kind doubles as the request code, so the result handler
							// knows which sound to set.
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Radio100138.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = pendingRequestExtra = -1;
								break;
							}
							default: {
								pendingRequestCode = pendingRequestExtra = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = pendingRequestExtra = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else {
			// With permission already held the sound is set at once and nothing stays pending.
			switch (requestCode) {
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = pendingRequestExtra = -1;
		}

	}

	/**
	 * Before Android M no separate write-settings grant exists, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Explains the need, then opens the system screen for this package with request code 50;
	 * declining or cancelling clears the pending action.
	 */
	private void requestWriteSettings(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRequestExtra = position;

		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlevan.usakentucky"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = pendingRequestExtra = -1;
						break;
					}
					default: {
						pendingRequestCode = pendingRequestExtra = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = pendingRequestExtra = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
	}

	/**
	 * The same listener serves both buttons and tells them apart by its which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, dialogListener)
				.setNegativeButton(android.R.string.cancel, dialogListener)
				.setOnCancelListener(cancelListener);

		alertDialogBuilder.create().show();
	}

	/**
	 * A device counts as having telephony unless its phone type is PHONE_TYPE_NONE; a missing
	 * telephony service also counts as having it.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	/**
	 * Checks storage, playlist, a valid item, no live stream and, for ringtones, telephony, then
	 * hands the item, folder and type to SetRingtoneService; each failed check shows its own
	 * toast.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
								.show();
						return;
					}
					/* A ringtone cannot be set on a device without telephony. */
					if (! hasTelephony()) {
						if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}
					Intent intent = new Intent(Radio100138.this, SetRingtoneService.class);
					intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * statusText is updated even when the title view is missing.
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

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Moves the playlist's current index, then sends a play intent for that index; the service is
	 * bound again if it is not yet bound.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// The item is read from the adapter, so nothing plays before the adapter exists.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {

			AudioItem audioItem = adapter.getItem(position);
			if (audioItem != null) {

				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					audioServiceIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", position);
					startService(audioServiceIntent);

					// Clearing the cached view makes updatePlaybackState fetch the new now-playing
					// text, since it only sets the title when the view is null.
					trackTitleView = null;
					if (! serviceBound) {
						serviceBinding = true;
						bindService(audioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
					}
					else {
						updatePlaybackState();
					}
				}
			}
		}
	}

	/**
	 * Only acts when the service plays this playlist: refreshes title, time and buttons, and
	 * starts the progress ticker while playing.
	 */
	private void updatePlaybackState() {
		if (audioService != null && isPlayingPlaylist()) {

			if (audioService.hasCurrentTrack()) {

				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying()) {

					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressTicker, 1000L);
					}
				}
			}
			else {
				setTimeText("0:00");
			}

			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * Gives the manager an empty playlist shell with this screen's name, modes and id, then asks
	 * it to fill it from the resource arrays and save it; the spinner runs until the expanded
	 * broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixlevan.usakentucky.Radio100138.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100138_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio100138/radio_playlist_8";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio100138_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100138_track_files);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100138_track_titles);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100138_track_descriptions);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100138_track_types);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100138_playlist.json");
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use and afterwards swaps its playlist, restores the scroll
	 * position, and then runs any pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100138);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		/* Scroll back to the previously saved list position. */
		restoreListPosition();

		if (playlist != null && audioService != null) {
			// Same rule as onServiceConnected: play only when the service is stopped, or paused on
			// another playlist; the track request then counts as used.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without a pending request, autoPlayOnStart stays as is, so a later call with a
				// service can still act on it.
				if (! autoPlayOnStart) {
					return;
				}

				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * These preferences hold the shuffle and repeat modes under a fixed file name.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ixlevan.usakentucky.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A saved mode wins; otherwise the playlist's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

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

	/**
	 * Scrolls to the index stored by saveListPosition, or to the top when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
		if (sharedPrefs != null) {
			int index = sharedPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/* Save the list position as the first fully visible item. */
	private void saveListPosition() {
		// Stores the first fully visible row, with NO_POSITION stored as 0, plus the playlist's
		// playback state and current index.
		SharedPreferences.Editor editor;

		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
			if (sharedPrefs != null) {
				editor = sharedPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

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
	 * The manager reads the playlist set here, so it must be set before the SAVE intent is
	 * started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ixlevan.usakentucky.Radio100138.PlaylistManager.action.SAVE", null, this, Radio100138_PlaylistManager.class);

		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100138_playlist.json");
		Radio100138_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Updates the shuffle mode on both this playlist and the service's, persists it under
	 * "PLAYLIST_MODE", and shows the description if any.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String description) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist audioServicePlaylist;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		else {
			audioServicePlaylist = null;
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (description != null && description.length() > 0) {
			showToast(description);
		}
	}

	/**
	 * Applies the repeat mode to the service and the playlist, persists it under "REPEAT_MODE",
	 * and shows the description if any.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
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

		if (description != null && description.length() > 0) {
			showToast(description);
		}
	}

	/**
	 * True when a service is bound and its playlist is the same as this one.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Without a refresh item the request is remembered so onCreateOptionsMenu can start the
	 * spinner later; with one, the action view expands now and the request is cleared.
	 */
	private void startRefreshSpinner() {
		boolean spinning;

		spinning = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			spinning = false;
		}
		refreshSpinning = spinning;
	}

	/**
	 * Collapses the refresh action view if present and clears any pending spinner request.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Yields "radio_event".
	 */
	private static String analyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * A colour of -1 means the text colour comes from the toolbar theme's primary colour; the
	 * colour is then applied to the play, pause and stop icons and the title and time texts.
	 */
	private void applyThemeColors(int themeTextColor) {

		if (themeTextColor == -1) {
			int theme_id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme_id != 0) {
				themeTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme_id));
				textColor = themeTextColor;
			}
		}
		else {
			textColor = themeTextColor;
		}

		// The secondary colour starts as the text colour and is replaced by the theme's accent
		// when a toolbar theme exists.
		secondaryTextColor = textColor;
		int theme_id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme_id != 0) {
			secondaryTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme_id), textColor);
		}

		ImageView iv;

		iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(textColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(textColor);
		}
		iv = (ImageView) findViewById(R.id.stop);
		if (iv != null) {
			iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Any type other than ringtone, alarm or notification throws IllegalArgumentException.
	 */
	private String ringtoneTypeLabel(int ringtoneType) {
		int resId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION : {
				resId = R.string.notification_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(resId);
	}

	/* Syncs the cache state of the playlist's items with the cache service and the player. */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Activity whose playlist and services the task reads; it must be assigned before execute.
		 */
		Radio100138 owner;

		@Override
		protected Boolean doInBackground(Void... params) {
			Playlist playlist = owner.playlist;
			boolean stateChanged = false;

			if (playlist != null && owner.audioCacheService != null) {
				boolean canSyncFiles = NetworkState.isStorageAvailable();
				boolean canDownload = NetworkState.isAvailable();

				if (owner.audioService != null) {
					boolean playingThis = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in so no row
					// counts as current.
					AudioItem currentItem = playingThis ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = owner.playlist.size();
					for (int index = 0; index < trackCount && ! isCancelled(); ++index) {
						AudioItem audioItem = owner.playlist.getItem(index);
						if (audioItem == null) {
							continue;
						}

						String fromUri = audioItem.uri;
						boolean isCurrentItem = audioItem.isSameAs(currentItem);

						if (owner.audioCacheService.hasEntry(fromUri)) {
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(fromUri);

							// An entry marked downloaded whose file is missing, or storage that
							// cannot be checked, loses its downloaded flag.
							if (cacheItem.downloaded) {
								if (! (canSyncFiles && owner.isCachedFilePresent(cacheItem.fileName))) {
									owner.audioCacheService.setDownloaded(fromUri, false);
									stateChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (canSyncFiles && owner.isCachedFilePresent(cacheItem.fileName)) {
									owner.audioCacheService.setDownloaded(fromUri, true);
								}
								else {
									owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
								stateChanged = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Queued entries start downloading only with a network, and never for
							// live streams.
							if (canDownload  &&  state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
									owner.audioCacheService.download(audioItem.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING  ||  state == CacheItem.CacheState.STREAMING)
									&& (! playingThis  ||  ! isCurrentItem)) {
								owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
								stateChanged = true;
							}
						}

						/* The item being played takes the player's state. */
						if (playingThis  &&  isCurrentItem) {
							if (owner.audioService.isPlaying()) {
								owner.audioCacheService.setStatus(fromUri, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								stateChanged = true;
							}
							else if (owner.audioService.isPaused()) {
								owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
								stateChanged = true;
							}
						}
					}
				}
				else {
					// Without a player only the downloaded flags are reconciled with the files.
					int trackCount = owner.playlist.size();
					for (int index = 0; index < trackCount && ! isCancelled(); ++index) {
						AudioItem audioItem = owner.playlist.getItem(index);
						if (audioItem == null) {
							continue;
						}

						String fromUri = audioItem.uri;

						if (owner.audioCacheService.hasEntry(fromUri)) {
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(fromUri);

							if (cacheItem.downloaded) {
								if (canSyncFiles && owner.isCachedFilePresent(cacheItem.fileName)) {
									continue;
								}
								owner.audioCacheService.setDownloaded(fromUri, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (canSyncFiles && owner.isCachedFilePresent(cacheItem.fileName)) {
									owner.audioCacheService.setDownloaded(fromUri, true);
								}
								else {
									owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
							}
							stateChanged = true;
						}
					}
				}
			}
			else if (owner.playlist != null) {
				AudioCacheService audioCacheService = owner.audioCacheService;
			}

			return stateChanged;
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Boolean stateChanged) {

			if (! isCancelled() && stateChanged && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

}
