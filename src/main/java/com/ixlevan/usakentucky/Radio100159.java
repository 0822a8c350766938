/*
 * Shows a fixed radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * sending it start-service intents whose actions the service itself supplies. onStart binds the
 * service and registers three local broadcast receivers, and onStop saves the playlist when it is
 * expandable, unbinds and unregisters them. The playlist is built either straight from resource
 * arrays or, when expandable, by a playlist manager service that loads or expands it and answers
 * with broadcasts. The receiver then syncs that result into the audio service and refreshes the
 * list. Context-menu actions set ringtones through a permission flow, share tracks, fetch track
 * info with async tasks shown in dialogs, and manage cached downloads. Auto-play of a requested or
 * first track runs at most once, from refreshList or onServiceConnected, whichever first finds
 * both a playlist and a service.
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
import android.content.res.Resources;
import android.graphics.Color;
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
 * Acts as its own click, item-click and context-menu listener: onCreate sets it on the play, pause
 * and stop buttons, and refreshList passes it three times to the PlaylistAdapter it creates.
 */
public class Radio100159 extends AndromoActivity
	implements View.OnClickListener,
                PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ContextMenuListener {

    /**
     * Listens for the ringtone service's RINGTONE_SET and ERROR results; it is registered in
     * onStart and removed in onStop, and it only tells the two actions apart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getAction();
            if ("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET".equals(name)) {

            } else if ("com.ixlevan.usakentucky.SetRingtoneService.ERROR".equals(name)) {

            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the title, time text, seek bar, play/pause
     * buttons and list rows; registered for the five actions in the onStart filter.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts arrive for whatever playlist the shared service is playing, so anything
            // not about this activity's playlist is dropped before any UI is touched.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlevan.usakentucky.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlevan.usakentucky.extra.STATE");
                intent.getIntExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or is not the name of a
                // PlaybackState constant, so the service must always send a valid name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the pause button early, takes the title from the service,
                    // and resets the seek bar and time to 0:00 before the first position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // The blinker may have left the time text INVISIBLE mid-cycle, so after
                        // stopping it the view is forced visible again.
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here; the layout may
                        // still lack it, hence the second null check.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it is not already the no-track
                        // placeholder, so a stopped player keeps that placeholder text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // While paused the blinker keeps toggling the elapsed-time text; Preparing,
                    // Stopped and Playing all stop it again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // After any state change every row is redrawn so the adapter can show the current
                // item's new state; recyclerView is set in onCreate and assumed non-null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches format the same position for the time text; the seek bar only
                // receives it when the view was found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT");
                // A non-empty text is blanked when the service is stopped and a real title is
                // showing; a missing or empty text becomes the no-track placeholder.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usakentucky.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.ixlevan.usakentucky.extra.ERROR_MESSAGE");
                // An error message replaces the title; a broadcast without the message extra
                // leaves the title unchanged.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Handles the results of LOAD and EXPAND requests sent to the playlist manager service by
     * loadPlaylist and expandPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usakentucky.Radio100159.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist yet or is holding the one this screen showed, so only then is the new
                // list handed to it below.
                boolean playIfLoaded = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));

                // Every load resets repeat to OFF, while shuffle comes from getPlaylistMode, which
                // prefers the saved preference.
                Playlist.RepeatMode oldRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffle = getPlaylistMode();

                // The manager passes its result through this static current playlist rather than
                // in the broadcast intent; null means nothing usable and leaves the screen as it
                // was.
                Playlist current = Radio100159_PlaylistManager.getCurrentPlaylist();

                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    // Runs before refreshList so the service's current track index is already
                    // copied into the new list when the adapter draws it.
                    syncServicePlaylist(playlist);

                    refreshList();

                    // Writes the list with its reset modes and carried-over index back through the
                    // manager right after loading.
                    savePlaylist();

                    if (playIfLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // A reload while the service is paused on this list restarts the blinking time
                    // text, which the now-playing refresh does not do.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.ixlevan.usakentucky.Radio100159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // When no stored playlist could be loaded, the list is rebuilt from the resource
                // arrays through the manager.
                expandPlaylist();

            } else if ("com.ixlevan.usakentucky.Radio100159.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, but without an explicit save, since
                // expandPlaylist already requested saving after expansion, and without the
                // now-playing refresh.
                boolean playIfLoaded = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode oldRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffle = getPlaylistMode();

                Playlist current = Radio100159_PlaylistManager.getCurrentPlaylist();

                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playIfLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh spinner is collapsed even when the manager published no playlist, so
                // a failed expansion does not leave it spinning.
                hideRefreshAction();

            } else if ("com.ixlevan.usakentucky.Radio100159.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usakentucky.Radio100159.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING acts, by collapsing the refresh action; valueOf throws
                    // for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
	 * Background pass that reconciles each playlist item's cache entry with the files on disk and
	 * with the audio service's playback state. doInBackground returns a Boolean telling whether
	 * any entry changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Not set by any constructor, so it must be assigned before execute or doInBackground
		 * fails on the first access.
		 */
		Radio100159 owner;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean changed = false;
			// Without a playlist or a bound cache service there is nothing to check, and the pass
			// returns false.
			if (owner.playlist == null || owner.audioCacheService == null) {
				if (owner.playlist != null) {
					AudioCacheService svc = owner.audioCacheService;
				}
				// nothing to do
			} else {
				// Storage and network availability are read once per pass; a change during the
				// loop is not seen until the next run.
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean networkAvailable = NetworkState.isAvailable();
				if (owner.audioService != null) {
					// When the service plays another list, curItem is the empty item, so sameTrack
					// stays false for every entry and any PLAYING or STREAMING mark is reset
					// below.
					boolean sameList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem curItem = sameList
							? owner.audioService.getCurrentItem()
							: AudioItem.empty();
					int n = owner.playlist.size();

					// isCancelled is checked for each item, so onStop's cancel(true) ends a long
					// pass early.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean sameTrack = item.isSameAs(curItem);
							// Only entries the cache already knows are reconciled here; items
							// without an entry are touched only by the current-track block below.
							if (owner.audioCacheService.hasEntry(uri)) {
								// update the status of items we have cached
								CacheItem ci = owner.audioCacheService.getCacheItem(uri);
								// A downloaded entry is only ever downgraded. If its file is gone or
								// storage is unavailable, it is marked not downloaded.
								if (ci.downloaded) {
									// A file counts as present only when storage is available, the
									// entry has a non-empty file name and the cache service's path
									// for it exists.
									boolean stillThere = (storageAvailable
											&& owner.audioCacheService != null
											&& ci.fileName != null
											&& ci.fileName.length() > 0
											&& new File(owner.audioCacheService.getCachedFilePath(ci.fileName)).exists());
									if (!stillThere) {
										owner.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean stillThere = (storageAvailable
											&& owner.audioCacheService != null
											&& ci.fileName != null
											&& ci.fileName.length() > 0
											&& new File(owner.audioCacheService.getCachedFilePath(ci.fileName)).exists());
									if (stillThere) {
										owner.audioCacheService.setDownloaded(uri, true);
									} else {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState oldState = ci.state;
								// With the network up, a QUEUED downloadable, non-live item is
								// handed to the cache service; this does not count as a change.
								if (networkAvailable && oldState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.download(item.uri);
									}
								} else {
									// A PLAYING or STREAMING mark left on anything other than the
									// service's current track of this list becomes STOPPED.
									if (oldState == CacheItem.CacheState.PLAYING
										|| oldState == CacheItem.CacheState.STREAMING) {
										if (!sameList || !sameTrack) {
											owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}
							// The current track's state is recomputed even without a cache entry,
							// so the row reflects playback while streaming uncached audio.
							if (sameList) {
								// update the status of the current item,
								// even if it's not cached
								if (sameTrack) {
									// STREAMING or PLAYING while playing, PAUSED while paused;
									// when neither holds, continue skips the write and leaves
									// changed as it was.
									CacheItem.CacheState newState = CacheItem.CacheState.NONE;
									if (owner.audioService.isPlaying()) {
										if (owner.audioService.isStreaming()) {
											newState = CacheItem.CacheState.STREAMING;
										} else {
											newState = CacheItem.CacheState.PLAYING;
										}
									} else if (owner.audioService.isPaused()) {
										newState = CacheItem.CacheState.PAUSED;
									} else {
										// not playing or paused...
										continue;
									}
									owner.audioCacheService.setStatus(uri, newState);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only file presence is checked; no playback state
					// is written.
					int n = owner.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.audioCacheService.hasEntry(uri)) {
								// update the status of items we have cached
								CacheItem ci = owner.audioCacheService.getCacheItem(uri);
								// A still-present downloaded file and a non-DOWNLOADED entry both
								// continue past the changed flag; every other cached-entry path
								// sets it.
								if (ci.downloaded) {
									boolean stillThere = (storageAvailable
											&& owner.audioCacheService != null
											&& ci.fileName != null
											&& ci.fileName.length() > 0
											&& new File(owner.audioCacheService.getCachedFilePath(ci.fileName)).exists());
									if (!stillThere) {
										owner.audioCacheService.setDownloaded(uri, false);
									} else {
										continue;
									}
								} else {
									if (ci.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean stillThere = (storageAvailable
											&& owner.audioCacheService != null
											&& ci.fileName != null
											&& ci.fileName.length() > 0
											&& new File(owner.audioCacheService.getCachedFilePath(ci.fileName)).exists());
									if (stillThere) {
										owner.audioCacheService.setDownloaded(uri, true);
									} else {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object arg)
		{
			// The Boolean comes back autoboxed from doInBackground; a cancelled task's result is
			// ignored.
			Boolean changed = (Boolean)arg;
			if (isCancelled()) {
				// forget it
			} else
			if (changed) {
				// One change anywhere redraws the whole list rather than single rows.
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	/**
	 * Starts at -1 and is filled once in onCreate from ColorUtils.getAccentColor; it is later
	 * passed to ColorUtils.getColorName to build the fallback share text.
	 */
	int appNameResId = -1;
	/**
	 * Holds only a non-white solid swatch color, which is applied to the music-controls bar.
	 */
	private int toolbarColor;
	/**
	 * Type and track of a ringtone request are kept while a permission dialog or the settings
	 * screen is showing; -1 means no request is pending, and each flow clears both when it ends.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			// Returning from the write-settings screen: if access is now granted and a request is
			// pending it is retried, which may still need storage permission; otherwise the
			// pending request is dropped.
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1
							&& pendingPermissionTrack != -1) {
						setRingtoneOrSound(pendingPermissionType, pendingPermissionTrack);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
		// The request code equals a READ_STORAGE_TYPE constant because setRingtoneOrSound passes
		// the type as the code; when the permission is granted the saved track is set for that
		// type, otherwise nothing happens.
		switch (requestCode) {
			case READ_STORAGE_TYPE_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case READ_STORAGE_TYPE_NOTI_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case READ_STORAGE_TYPE_ALARM_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every request code, including ones forwarded to super.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * White means no usable swatch: the toolbar theme's primary color is used instead, and
	 * themeColor keeps its previous value when that theme attribute resolves to 0.
	 */
	private void applyThemeColor(int swatchSolidColor)
	{
		if (swatchSolidColor == Color.WHITE) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			themeColor = swatchSolidColor;
		}

		// The toolbar background starts as themeColor and is replaced by the themed accent color,
		// computed with themeColor passed in, whenever a toolbar theme exists.
		toolbarBackgroundColor = themeColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarBackgroundColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
		}

		// The play, pause and stop icons and the title and time text all share themeColor; views
		// missing from the inflated controls are skipped.
		ImageView menuItem;
		menuItem = (ImageView) findViewById(R.id.play);
		if (menuItem != null) {
			menuItem.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		menuItem = (ImageView) findViewById(R.id.pause);
		if (menuItem != null) {
			menuItem.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(themeColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(themeColor);
		}

		menuItem = (ImageView) findViewById(R.id.stop);
		if (menuItem != null) {
			menuItem.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchSolidColor, int swatchBodyColor)
	{
		// Only a non-white solid color repaints the controls bar, while the body color always goes
		// through applyThemeColor, which handles white itself.
		if (swatchSolidColor != Color.WHITE) {
			toolbarColor = swatchSolidColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(swatchBodyColor);
	}

	private static boolean analyticsEnabled = true;

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	private static String getAnalyticsEventName()
	{
		// Lower-cases the activity type and appends _event, giving radio_event.
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Publishes an empty expander skeleton with this list's name, id and modes as the manager's
	 * current playlist, then asks the manager service to EXPAND it from the track resource arrays.
	 * The answer comes back as PLAYLIST_EXPANDED or ERROR, and the refresh action shows progress
	 * until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.ixlevan.usakentucky.Radio100159.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio100159_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.name = "Radio100159/radio_playlist_29";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getPlaylistMode();
		pe.repeatMode = Playlist.RepeatMode.OFF;

		// The id is the activity's class name, the same value the non-expandable path in onCreate
		// uses, so both paths produce lists with the same id.
		pe.id = getClass().getName();
		Radio100159_PlaylistManager.setCurrentPlaylist(pe.build());
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100159_track_files);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100159_track_titles);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100159_track_descriptions);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100159_track_types);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100159_playlist.json");

		// The receiver's EXPANDED branch does not call savePlaylist itself; saving is requested
		// here through this flag instead.
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio100159_activity_title);

		// The controls stub is inflated with the radio controls layout; with NO_ID as the inflated
		// id, the inflated root keeps the id from its own layout.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			View view = musicControls.inflate();
			if (view == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if still null and may stay null when the controls layout
		// lacks it, so listeners are set conditionally.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Later code dereferences recyclerView without checks, so the audio_main layout must
		// contain R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = ColorUtils.getAccentColor(this);
		}

		// fetching becomes true when the restored state shows the track-info dialog or a pending
		// info request, which changes the load's max age below.
		boolean fetching = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			fetching = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// The item whose info was being fetched survives recreation as a Parcelable;
			// onSaveInstanceState writes it under the same key.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				fetching = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The last title is restored before the service connects, so the title area is not
			// blank while binding.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is honored only on a fresh start; after recreation it is -1, so
			// rotating the screen does not start the track again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// On a fresh launch not opened from the notification, the first track auto-plays once the
		// list and the service are both ready.
		autoPlayPending = (savedInstanceState == null
				&& !fromNotification);

		// When the manager is already loading or expanding, its broadcast will deliver the list,
		// so only the expandable flags and the spinner are set up here.
		if (!Radio100159_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Radio100159_track_types, R.array.Radio100159_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age is 86400000 ms (24 hours) normally, and 0 when the track-info dialog was
				// showing or its info was being fetched.
				loadPlaylist((!showingTrackInfo && !fetching) ? 86400000L : 0L);
			} else {
				// A non-expandable list is built synchronously from the resource arrays and shown
				// at once, without the manager.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.name = "Radio100159/radio_playlist_29";
				pe = pe.addTracks(this, R.array.Radio100159_track_files, R.array.Radio100159_track_titles, R.array.Radio100159_track_descriptions, R.array.Radio100159_track_types);
				pe.source = Playlist.PlaylistSource.AUTOMATIC;
				pe.shuffleMode = getPlaylistMode();
				pe.repeatMode = Playlist.RepeatMode.OFF;
				pe.id = getClass().getName();
				playlist = pe.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start while the manager is busy the flags have no saved values, so
				// they are computed from the arrays here.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio100159_track_types, R.array.Radio100159_track_files);
			}
			if (Radio100159_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Applies the toolbar theme's colors until onToolbarSwatchReady supplies real swatch
		// colors.
		applyThemeColor(Color.WHITE);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is pinned as an always-shown action with the share icon when visible, and removed
		// from the menu otherwise.
		if (shareVisible) {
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

		// The refresh item exists only for expandable lists; a showRefreshAction call made before
		// the menu existed left refreshPending set and is replayed now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean processed = false;

		int itemId = menuItem.getItemId();
		switch (itemId) {
			case R.id.goto_current_track:
				// There is no jump to the current track; the item only shows a toast and counts as
				// handled.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			// The shuffle items leave processed false, so after the mode change the selection is
			// also passed to super.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// The repeat items are handled only with a playlist loaded; otherwise they fall
				// through to super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			case R.id.stop:
				// Stop is sent using the service's own stop action and class; processed is set
				// even when no service is bound.
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				}
				processed = true;
				break;
			case R.id.share:


				// Share text prefers the service's now-playing text (unless it is the no-track
				// placeholder) followed by the current item's shareable uri, then the local
				// playlist's current item, then the app-name fallback. For example, text T and
				// shareable uri U give the listening_to string for T, a space, then U.
				String mediaTitle = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						mediaTitle = getString(R.string.listening_to, title);
					}
					AudioItem ai = audioService.getCurrentItem();
					if (ai != null && ai.hasShareableUri()) {
						if (mediaTitle.length() > 0) {
							mediaTitle += " ";
						}
						mediaTitle += ai.uri;
					}
				} else if (playlist != null) {
					int currentItem = playlist.getCurrentIndex();
					if (currentItem != -1) {
						AudioItem item = playlist.getCurrentItem();
						mediaTitle = getListeningToText(item);
					}
				}


				// Nothing found in any source yields the listening_to text with the name from
				// ColorUtils.getColorName.
				if (mediaTitle.length() == 0) {
					mediaTitle = getString(R.string.listening_to, ColorUtils.getColorName(this, appNameResId));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, mediaTitle);
				startActivity(share);

				processed = true;
				break;
			case R.id.refresh:


				// The scroll position is saved first so that refreshList, run when expansion
				// finishes, can restore it.
				saveListPosition();
				expandPlaylist();

				processed = true;

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				break;
		}

		if (processed) {
			return true;
		} else {
			return super.onOptionsItemSelected(menuItem);
		}
	}

	@Override
	public void onDestroy()
	{
		// Cancels an in-flight track-info task and drops the pending item and service reference as
		// the activity is destroyed.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return to an expandable list the ad is refreshed and the list resynced: an EXPANDED
		// status expands again, and a SAVED one reloads with the 24-hour max age.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio100159_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saved on every pause so restoreListPosition can scroll back after a reload or restart.
		saveListPosition();

		// retainingInstance is set true in onRetainCustomNonConfigurationInstance and reset here
		// on each pause.
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

	}

	@Override
	public void onResume()
	{
		super.onResume();

	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The pending item and the track-info fields use the same keys onCreate reads, so a
		// rotation during a fetch or while the dialog is showing restores both.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the info dialog's scroll view only while it is showing;
		// otherwise the saved key is absent and onCreate falls back to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View sv = trackInfoView.findViewById(R.id.scrollview);
				if (sv != null) {
					trackInfoScrollY = sv.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private void updateNowPlayingUi()
	{
		// Acts only when the service is playing this playlist. The title is refreshed only when
		// trackTitleView is null, which happens after onStop or playTrack. A position of -1 shows
		// 0:00, and while playing a progress tick is scheduled one second later; that tick
		// reschedules itself.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String timeText = (position != -1)
						? TimeFormatter.format(position)
						: "0:00";
				setTimeText(timeText);
				boolean isPlaying = audioService.isPlaying();
				if (isPlaying && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player type is re-read from preferences on each start.
		playlistMode = PodcastPreferences.getPlayerType(this);

		// serviceBindRequested stops a second bindService call while the first connection is still
		// pending; onStop clears both flags after unbinding.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.ixlevan.usakentucky.audio.action.START", null, this, AudioService.class);
			// The bind intent carries the START action and player type 3, and BIND_AUTO_CREATE
			// creates the service if it is not running.
			intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, so start/stop cycles register
		// each exactly once; all three use LocalBroadcastManager, not the system.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usakentucky.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlevan.usakentucky.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixlevan.usakentucky.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usakentucky.Radio100159.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixlevan.usakentucky.Radio100159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixlevan.usakentucky.Radio100159.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixlevan.usakentucky.Radio100159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixlevan.usakentucky.Radio100159.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Runs before the connection completes, so it does nothing until onServiceConnected calls
		// it again, unless audioService was left set by an earlier binding.
		updateNowPlayingUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable) {
			// Skips saving while the manager is already saving or expanding.
			if (!Radio100159_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Only the bound flag is cleared here; audioService keeps its reference until onDestroy.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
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

		// These views are dropped so setTrackTitle, the Stopped handler and updateNowPlayingUi
		// look them up again after a restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();

	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		Intent serviceIntent;

		// onCreateItemContextMenu puts the track position in the item id and the action in the
		// group id; an id of -1 is not a track and goes to super.
		int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int id = menuItem.getGroupId();
		switch (id) {
			// Groups 1 to 3 match the READ_STORAGE_TYPE constants. Write-settings access is
			// checked first, and when it is missing the settings screen is requested, with
			// onActivityResult resuming the request.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneOrSound(READ_STORAGE_TYPE_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(READ_STORAGE_TYPE_RINGTONE, index);
					}
				}
				break;
			case 2:
				if (notificationSoundAllowed) {
					if (canWriteSettings()) {
						setRingtoneOrSound(READ_STORAGE_TYPE_NOTI_SOUND, index);
					} else {
						requestWriteSettingsPermission(READ_STORAGE_TYPE_NOTI_SOUND, index);
					}
				}
				break;
			case 3:
				if (alarmSoundAllowed) {
					if (canWriteSettings()) {
						setRingtoneOrSound(READ_STORAGE_TYPE_ALARM_SOUND, index);
					} else {
						requestWriteSettingsPermission(READ_STORAGE_TYPE_ALARM_SOUND, index);
					}
				}
				break;
			case 4:
				// Shares the chosen track's listening-to text; a missing playlist or item gives a
				// toast instead.
				if (shareAllowed) {
					Intent share = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String mediaTitle = getListeningToText(item);
							if (mediaTitle.length() == 0) {
								mediaTitle = getString(R.string.listening_to, ColorUtils.getColorName(this, appNameResId));
							}
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, mediaTitle);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (share != null) {
						startActivity(share);
					}
				}
				break;
			// Only records the item and shows the progress dialog; onPrepareDialog for that dialog
			// starts the actual fetch.
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						pendingItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Builds a PLAY intent for the service with track index, player type, playlist id,
			// manager prefix and title, plus a PendingIntent that loads the saved list. The play
			// intent is wrapped in a PendingIntent that the cache service receives with the
			// download request.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator.next.
						// With flags 0, an existing PendingIntent with a matching intent and code
						// would be reused with its old extras.
						int requestCode = IdGenerator.next();
						Playlist pl = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.ixlevan.usakentucky.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
						if (pl != null) {
							playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_ID", pl.id);
						}
						playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX",
								Radio100159_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.ixlevan.usakentucky.extra.TITLE", title);
						}
						Intent loadIntent = Radio100159_PlaylistManager.createLoadIntent(this, "Radio100159_playlist.json");
						// The load PendingIntent gets its own IdGenerator code, so it cannot match
						// and overwrite the play PendingIntent built with flags 0.
						playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// Without a bound cache service the same request is sent as a DOWNLOAD
							// intent with autoplay true and the PendingIntent as extras.
							if (audioCacheService != null) {
								audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
							} else {
								serviceIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", item.uri);
								serviceIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(serviceIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download of a downloadable, non-live item; sent by intent when the cache
			// service is not bound.
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (item.isDownloadable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri);
							} else {
								serviceIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", item.uri);
								serviceIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			// Groups 14 and 15 both start the chosen track.
			case 14:
                playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
                playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the chosen index is the current track of the playlist
			// the service is playing, and they turn off the service's auto-play first.
			case 16:
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							serviceIntent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
				}
				break;
			case 17:
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							serviceIntent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
				}
				break;
			// Resets the item's saved progress bytes to 0, stopping playback first when the item
			// is the service's current track here. When it is not, and no cache service is bound,
			// nothing changes and the list is not redrawn.
			case 18:
				boolean refreshList = false;
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setProgressBytes(playlist.getUri(index), 0);
							}
							refreshList = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgressBytes(playlist.getUri(index), 0);
								refreshList = true;
							}
						}
						if (refreshList) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			// Deletes the cached file directly or, without a bound cache service, through a DELETE
			// intent.
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(item.uri);
						} else {
							serviceIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", item.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		// Every handled group consumes the selection, even when its conditions blocked the action.
		return true;

	}

	private SharedPreferences getAudioPreferences()
	{
		// Shared file for the shuffle and repeat modes, separate from getPreferences, which holds
		// the list position.
		return getSharedPreferences("com.ixlevan.usakentucky.AudioActivity", MODE_PRIVATE);
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null) {
			// Updates both the local list and the service's list, since they can be different
			// objects, then commits the mode name so getPlaylistMode prefers it.
			playlist.shuffleMode = mode;
		}
		Playlist pl = (audioService != null) ? audioService.getPlaylist() : null;
		if (pl != null) {
			pl.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null) {
			// Repeat goes to the service through its setter but straight into the local playlist;
			// the name is committed synchronously.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the saved first-visible index, 0 when nothing was saved.
			int first = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(first);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null) {
			// -1 (no fully visible row) is stored as 0. The playlist's playback state name and
			// current index are saved alongside the position.
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == -1) {
				first = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", first);
					if (playlist != null) {
						String playbackState = playlist.playbackState.name();
						edit.putString("playerState", playbackState);
						int trackIndex = playlist.getCurrentIndex();
						edit.putInt("currentTrack", trackIndex);
					}
					edit.commit();
				}
			}
		}
	}

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView's NO_POSITION are ignored.
        if (position < 0) {
            return;
        }

		playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();

    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu is built only for a valid index; a null item still gets the generic title and
        // the share and sound actions.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group ids encode the action and item ids the position, as onContextItemSelected
            // reads them back; track info is offered only for a non-null item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone action also needs telephony, checked through isPhoneAvailable.
        if (ringtoneAllowed && isPhoneAvailable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                Intent serviceIntent;
                if (audioService != null) {
                    // Play hands the local playlist to the service and starts its current index;
                    // with no playlist the index is 0 and the service receives null.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    serviceIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int index = (playlist != null)
                            ? playlist.getCurrentIndex()
                            : 0;
                    serviceIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list it moves to the previous or next track;
                // otherwise only the local index moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles the shuffle mode with a toast; getPlaylistMode supplies the current
                // value.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast naming each
                // new mode.
                Playlist.RepeatMode repeatMode = (playlist != null)
                        ? playlist.repeatMode
                        : Playlist.RepeatMode.OFF;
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
	 * URI of the last live stream whose info came back empty, so a repeat request shows empty info
	 * without a new fetch; volatile makes the listener's writes visible across threads.
	 */
	volatile String lastBadHtml;

	private boolean retainingInstance;

	private String getListeningToText(AudioItem item)
	{
		// Builds "title (album, artist, year)" with only the parts present, then appends a
		// shareable uri. For example, title A with album B and year 1999 gives "A (B, 1999)".
		// Without a title the uri alone is used, and a null item gives empty text; the result is
		// always wrapped in the listening_to string.
		String title = (item != null) ? item.title : null;
		String trackInfo = "";
		if (item != null && title != null && title.length() > 0) {
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean haveAlbum = (album != null && album.length() > 0);
			boolean haveArtist = (artist != null && artist.length() > 0);
			boolean haveYear = (year != null && year.length() > 0);
			trackInfo = title;
			if (haveAlbum || haveArtist || haveYear) {
				trackInfo = title + " (";
				if (haveAlbum) {
					trackInfo += album;
					if (haveArtist) {
						trackInfo += ", " + artist;
					}
					if (haveYear) {
						trackInfo += ", " + year;
					}
				} else if (haveArtist) {
					trackInfo += artist;
					if (haveYear) {
						trackInfo += ", " + year;
					}
				} else if (haveYear) {
					trackInfo += year;
				}
				trackInfo += ")";
			}
			if (item.hasShareableUri()) {
				if (trackInfo.length() > 0) {
					trackInfo += " ";
				}
				trackInfo += item.uri;
			}
		} else {
			if (item != null) {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackInfo = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackInfo);
	}

	private void setRingtoneOrSound(int id, int index)
    {
        // The type and track are stored before any prompt so onRequestPermissionsResult can finish
        // the request.
        pendingPermissionType = id;
        pendingPermissionTrack = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // With a rationale due, a confirm dialog comes first; OK requests the permission with
            // pendingPermissionType as the request code, while cancel or back clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio100159.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(prompt, buttonListener, cancelListener);
                return;
            }
            // The type doubles as the request code, so onRequestPermissionsResult can map it back
            // to a RingtoneManager type.
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    id);
            return;
        }
        // With storage permission already granted, the request runs at once and the pending fields
        // are cleared.
        switch (id) {
            case READ_STORAGE_TYPE_RINGTONE:
                setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case READ_STORAGE_TYPE_NOTI_SOUND:
                setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case READ_STORAGE_TYPE_ALARM_SOUND:
                setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    private void requestWriteSettingsPermission(final int type, final int index)
    {
        // On API 23 and above, OK opens the system write-settings screen for this app's package
        // via startActivityForResult, and onActivityResult resumes with the stored type and track.
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = index;

        String prompt = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usakentucky"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(prompt, buttonListener, cancelListener);
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

	private void loadPlaylist(long maxAgeMillis)
	{
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the max age goes
		// through unchanged in the extra.
		Intent intent = new Intent("com.ixlevan.usakentucky.Radio100159.PlaylistManager.action.LOAD", null, this,
				Radio100159_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100159_playlist.json");
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.ixlevan.usakentucky.Radio100159.PlaylistManager.action.SAVE", null, this,
				Radio100159_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100159_playlist.json");
		// The list is published as the manager's static current playlist before SAVE is sent, the
		// same channel the receiver reads loaded lists from.
		Radio100159_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands a freshly loaded playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// With no service or no new list nothing happens. When the service holds a different,
		// non-equal list that isSameAs rejects, it returns without handing over. Otherwise the
		// service's current index is kept if it still points at the service's current item; if
		// not, the item is searched in the new list, first by item and then by uri. For example, a
		// service at index 2 whose current item now sits at 5 in the new list leaves the new list
		// at 5. The service's playback state is copied and the new list handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist pl = audioService.getPlaylist();
			if (pl != null) {
				Playlist.prepare();
				if (!pl.equals(playlist)) {
					if (!pl.isSameAs(newPlaylist)) {
						return;
					}
					int j = pl.getCurrentIndex();
					if (j == -1 || !AudioItem.areSame(pl.getItem(j), audioService.getCurrentItem())) {
						AudioItem ai = audioService.getCurrentItem();
						if (ai != null) {
							j = newPlaylist.indexOf(ai);
							if (j == -1) {
								j = newPlaylist.indexOfUri(ai.uri);
							}
						} else {
							j = -1;
						}
					}
					if (newPlaylist.isValidIndex(j)) {
						newPlaylist.setCurrentIndex(j);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

    private SetRingtoneReceiver setRingtoneReceiver;

    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument; cancel
        // uses the separate listener.
        AlertDialog dlg = new AlertDialog.Builder(this)
            .setMessage(prompt)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
        dlg.show();
    }

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Playing counts only for this playlist, so another activity's playback shows the play
		// button here; exactly one of play and pause is visible.
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

    private boolean isNewHtml(String html)
    {
        // True for any non-null uri other than the last failed one; null is never new.
        boolean isNew = (html != null && !html.equals(lastBadHtml));
        return isNew;
    }

    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // Called by StreamInfoTask's listener; the dialog and field updates are posted to the
        // handler so they run on its looper thread.
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String title = "";
                    String lineSeparator = System.getProperty("line.separator");
                    // The title gains the stream's song title, after two line separators, only
                    // when real info arrived.
                    if (info == null || info == TrackInfo2.empty()) {
                        title = item.title;
                    } else {
                        title = item.title;
                        String description = info.getSongTitle();
                        if (description.length() > 0) {
                            title += lineSeparator + lineSeparator + description;
                        }
                    }
                    trackInfoTitle = title;
                    title = "";
                    // With info, the stream section lists online or offline status, then current
                    // and unique listeners, peak, max and bitrate, one per line.
                    if (info != null && info != TrackInfo2.empty()) {
                        title =  getString(info.status != 0 ?
                                R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineSeparator;
                        title += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
                        title += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
                        title += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
                        title += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = title;

                    // Stream info has no artist, album or year, so those sections are hidden by
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void showItemInfo(AudioItem info)
    {
        // Fallback used when an asset cannot be opened: the item's own metadata fills the dialog,
        // with no stream section.
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        trackInfoTitle = info.title;
        trackInfoArtist = info.artist;
        trackInfoAlbum = info.album;
        trackInfoYear = info.year;
        trackInfoShoutcast = "";
        trackInfoDescription = info.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_SHOW_TRACK_INFO);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dlg;
        ProgressDialog progress;
        AlertDialog.Builder builder;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView for onPrepareDialog to fill and for
                // onSaveInstanceState to read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so a later save no longer restores
                // the dialog.
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        });

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        showingTrackInfo = false;
                    }
                };
                builder.setOnCancelListener(cancelListener);

                dlg = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d)
                            {
                                // Cancelling the progress dialog cancels the running fetch and
                                // forgets the item; with no task running the dialog is left to
                                // close on its own.
                                if (currentTask != null) {
                                    currentTask.cancel(true);
                                    currentTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                dlg = progress;
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        super.onPrepareDialog(id, dlg);

        if (id == DIALOG_SHOW_TRACK_INFO) {
            // Each optional section's heading, divider and value are shown only for a non-empty
            // value, so reused dialogs hide stale sections.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String text = (trackInfoTitle == null || trackInfoTitle.length() == 0)
                            ? getString(R.string.track_has_no_title)
                            : trackInfoTitle;
                    tv.setText(text);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                TextView valueView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);

                valueView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);

                valueView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);

                valueView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);

                valueView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout; trackInfoScrollY is 0
							// for fresh info and the saved offset after recreation.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }

            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem ai = pendingItem;
            if (ai != null) {
                // Live items go to StreamInfoTask unless their URI failed last time. A failed URI
                // shows empty info straight away without a new request.
                if (ai.type.isLiveStream()) {
                    // Live items go to StreamInfoTask unless their uri failed last time.
                    boolean isNew = isNewHtml(ai.uri);
                    if (isNew) {
                        pendingItem = ai;
                        StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                            @Override
                            public void onResolved(TrackInfo2 info) {
                                if (info == null || info == TrackInfo2.empty()) {
                                    lastBadHtml = ai.uri;
                                }
                                showTrackInfo(ai, info);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        currentTask = task;
                        task.execute(new String[] {ai.uri});
                    } else {
                        showTrackInfo(ai, TrackInfo2.empty());
                    }
                    return;
                }
                pendingItem = ai;

                TrackInfoCallback listener = new Radio100159$16(this, ai);
                // Assets are opened from the playlist folder when one is set: folder radio and uri
                // intro.mp3 give radio/intro.mp3; other items go to RemoteInfoTask.
                if (ai.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
					currentTask = task;

					try {
						String uri = ai.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							uri = folder + "/" + uri;
						}
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
					} catch (IOException e) {
						e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showItemInfo(ai);
                                }
                            });
                        }
					}
				} else {
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    currentTask = task;
                    String[] uris = {ai.uri};
                    task.execute(uris);
                }
                return;
            }
            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // from a posted runnable.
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

    /**
     * Bound to the looper of the thread that constructs the activity; showTrackInfo and the asset
     * fallback post to it.
     */
    private final Handler handler = new Handler();
	private int toolbarBackgroundColor = -536870913;

	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res = getResources();
		// Reads the parent class names from the activity_000_classes string array.
		String[] parentClasses = res.getStringArray(R.array.activity_000_classes);
		return parentClasses;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentReachability parentChecker =
			new AndromoActivity.ParentReachability();

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio100159_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	private AudioServiceReceiver audioServiceReceiver;

	private LocalBroadcastManager localBroadcastManager;

	private Toast toast = null;

	/**
	 * Dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	final static int DIALOG_GETTING_TRACK_INFO = 3;

	final static int DIALOG_SHOW_TRACK_INFO = 2;

	/**
	 * Item whose info is being fetched; set by context group 6, cleared when a fetch ends or is
	 * cancelled, and parcelled across recreation.
	 */
	AudioItem pendingItem;

	// Toggles the elapsed-time text on and off while playback is paused
	private BlinkController timeBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Applies the flag and then flips it, so starting from false the first tick hides the
			// text and the next shows it.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * The running info task, cancelled from the progress dialog and in onDestroy.
	 */
	TrackInfoTask currentTask;

	/**
	 * The dialog's text fields are set by showTrackInfo and showItemInfo, saved in the bundle and
	 * rendered by onPrepareDialog.
	 */
	String trackInfoTitle;

	String trackInfoArtist;

	String trackInfoAlbum;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	int trackInfoScrollY;

	boolean showingTrackInfo;

	private void showToast(String message)
	{
		// One Toast is reused, so rapid mode toggles replace its text instead of queuing several
		// toasts.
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

	private Playlist.ShuffleMode getPlaylistMode()
	{
        // The saved preference wins; valueOf throws if a stored name is not a ShuffleMode
        // constant. Without one it falls back to the local list, then the service, then
        // SEQUENTIAL.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playlistMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
	}

	/**
	 * May be swapped for the service's own instance in onServiceConnected, after which index
	 * changes made by the service show in this list.
	 */
	private Playlist playlist;

	private PlayerType playlistMode = PlayerType.STREAM;

	private int themeColor = -536870913;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// Takes the service from the binder's reference and refreshes the UI, restarting the
			// blinker if it is paused on this list.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			serviceBound = true;

			updateNowPlayingUi();

			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (timeBlinker != null) {
					timeBlinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist pl = audioService.getPlaylist();
				// A service without a playlist, or with an empty one, receives this list; one
				// holding the same list is adopted instead, so the activity and service share one
				// object.
				if (pl == null || pl.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(pl)) {
						playlist = pl;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(pl);
						}
					}
				}

				// As in refreshList, a track starts only when the service is stopped, or
				// paused on another playlist.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Example: with the service paused on this same list, no track starts, but both
				// auto-play flags are still cleared so the check never repeats.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && !samePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only the bound flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};

	private void playTrack(int position)
	{

		if (playlist != null) {
			// The local index is set even if no adapter item or service exists to play it.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The track must exist in the adapter at that position, and a service must be present,
		// before the playlist is handed over and PLAY is sent.
		AudioItem ai = (adapter != null)
				? adapter.getItem(position)
				: null;
		if (ai != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", position);
			startService(intent);
			// Nulling the view makes updateNowPlayingUi write the new title.
			trackTitleView = null;

			// When not bound, the same PLAY intent is used to bind again, and onServiceConnected
			// refreshes the UI.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * Set in onCreate for a fresh launch not opened from the notification; the first track plays
	 * once, then it is cleared.
	 */
	private boolean autoPlayPending;

	/**
	 * Track index from the launch intent, -1 for none; it takes precedence over autoPlayPending.
	 */
	private int autoPlayTrack = -1;

	private String statusText;

	private void setTrackTitle(String title)
	{
		// Stored even when the view is missing, so it can be saved and restored.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private View trackInfoView;

	/**
	 * True when the resource arrays need expansion by the manager; it decides whether the list is
	 * loaded, saved and refreshed through the manager.
	 */
	private boolean playlistExpandable;

	private boolean needRefreshAction;

	/**
	 * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu can expand
	 * the refresh action later.
	 */
	private boolean refreshPending;

	private MenuItem refreshMenuItem;

	private void refreshList()
	{
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter;
		// The adapter is created once with this activity as all three listeners; later refreshes
		// only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio100159);

			recyclerView.setAdapter(adapter);
		} else {
			adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter)adapter).setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist == null || audioService == null) {
			return;
		}
		// Same auto-play rule as onServiceConnected: a track starts only when the service is
		// stopped or paused on another playlist, and the flags are cleared either way.
		if (autoPlayTrack >= 0) {
			Playlist pl = audioService.getPlaylist();
			boolean samePlaylist = playlist.isSameAs(pl);
			if (audioService.isStopped()
					|| (audioService.isPaused() && !samePlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlayPending = false;
		} else
		if (autoPlayPending) {
			Playlist pl = audioService.getPlaylist();
			boolean samePlaylist = playlist.isSameAs(pl);
			if (audioService.isStopped()
					|| (audioService.isPaused() && !samePlaylist)) {
				playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	private void showRefreshAction()
	{
		// Expands the refresh action now if the menu item exists; otherwise it records the request
		// for onCreateOptionsMenu.
		boolean refreshPending = true;
		if (refreshMenuItem != null) {
			refreshPending = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		this.refreshPending = refreshPending;
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	private AudioCacheService audioCacheService;

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// On connect the cache service selects audio_cache.dat and preloads this activity's
			// own cache file.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.preloadCache("Radio100159_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// Disconnect clears the bound flag and the helper but keeps the audioCacheService
			// reference.
			cacheHelper = null;
		}
	};

	private boolean cacheServiceBound;

	private CacheBinding cacheHelper;

	private CacheSyncTask cacheTask;

	private TextView trackTitleView;

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * True from bindService until onStop unbinds, blocking duplicate bind calls in onStart.
	 */
	private boolean serviceBindRequested = false;

	private boolean serviceBound = false;

	/**
	 * Gate the context-menu actions and share button; each is checked again when its action runs.
	 */
	private boolean ringtoneAllowed = true;

	private boolean notificationSoundAllowed = true;

	private boolean alarmSoundAllowed = true;

	private boolean shareAllowed = true;

	private boolean shareVisible = true;

	private AudioService audioService;

	private TextView timeCurrentView;

	private boolean timeBlinkVisible = false;

	private int displayRotation = -1;

	/**
	 * Polls the service position once a second and reschedules itself only while playing. A
	 * position of -1 shows 0:00, and SeekBar clamps a negative progress to its minimum.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {

					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				boolean isPlaying = audioService.isPlaying();
				if (isPlaying) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			} else {
				int position = audioService.getPosition();
				if (position != -1) {
					String text = TimeFormatter.format(position);
					setTimeText(text);
				} else {
					setTimeText("0:00");
				}
				boolean isPlaying = audioService.isPlaying();
				if (isPlaying) {
					// Without a seek bar the tick is posted on the time view.
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	private void setTimeText(String text)
	{
		// The time view is looked up lazily and may stay null, in which case the text is dropped.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private boolean isPhoneAvailable()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE blocks ringtones.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean canWriteSettings()
	{
		boolean result;
		// Before API 23 no runtime check exists, so writing system settings is treated as allowed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			result = true;
		} else {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		boolean result = Environment.MEDIA_MOUNTED.equals(state);
		return result;

	}

	private void setRingtoneForItem(int index, int type)
	{
		// The checks run in order: mounted storage, playlist, valid item, not a live stream, and
		// for ringtones a phone. Each failure shows a toast naming the problem.
		if (!isExternalStorageMounted()) {
			String error = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		} else
		if (playlist == null) {
			int resId = R.string.error_no_playlist;
			Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
		} else {
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (item == null) {
				int resId = R.string.error_could_not_get_selected_item;
				Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
			} else
			if (item.type.isLiveStream()) {
				String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			} else
			if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
				int resId = R.string.unable_to_set_ringtone_on_wifi;
				Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
			} else {
				// SetRingtoneService receives the item, its playlist folder and the
				// RingtoneManager type, and reports back through SetRingtoneReceiver's actions.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
		}
	}

	private String getRingtoneTypeName(int type)
	{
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
				// Only the three RingtoneManager types used in this class have names; any other
				// value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Request code for the write-settings screen, distinct from the storage codes 1 to 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * The values 1 to 3 also match the context-menu group ids for ringtone, notification and
	 * alarm.
	 */
	private static final int READ_STORAGE_TYPE_RINGTONE = 1;

	private static final int READ_STORAGE_TYPE_NOTI_SOUND = 2;

	private static final int READ_STORAGE_TYPE_ALARM_SOUND = 3;

	/**
	 * Nulled in onStop and found again in the Stopped handler; while null, progress shows only as
	 * text.
	 */
	private SeekBar seekBar;

}
