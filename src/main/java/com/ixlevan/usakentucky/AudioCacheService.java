/*
 * Runs an Android service that keeps an AudioCacheMap of audio downloads for the currently
 * selected cache file, and hands the actual work to other services by intent: FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Their results come back as local
 * broadcasts, which four inner receivers registered in onCreate turn into map updates and
 * re-broadcast under this service's own actions. A count of pending downloads keeps one foreground
 * notification alive, and when that count falls to zero or the service is destroyed, the map is
 * saved if lastChangeTime is later than lastSaveTime.
 */
package com.ixlevan.usakentucky;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheBinding {

	/**
	 * Set in onCreate. Every broadcast this class sends or receives goes through it, so none of
	 * the receivers or broadcast helpers work before onCreate has run.
	 */
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	/**
	 * Created lazily by getNotificationBuilder and reused afterwards. Each setContentText or
	 * setProgress call changes this shared builder, not a copy.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of showForegroundNotification calls not yet matched by releaseForeground. Every path
	 * that raises it must lower it once, or the notification never goes away.
	 */
	private int foregroundCount;

	/**
	 * The same value is passed to every AudioCacheMap this class constructs.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}
	/**
	 * Each call raises the count, but reposts under the same notification id, so several downloads
	 * share one notification rather than stacking.
	 */
	private void showForegroundNotification(Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}
	/**
	 * The count is clamped at zero so that an extra release cannot make it negative. For example,
	 * two downloads give a count of 2; the first completion drops it to 1 and the notification
	 * stays; the second drops it to 0, starts a save if needed, and only then removes the
	 * notification.
	 */
	private void releaseForeground() {
		foregroundCount--;
		if (foregroundCount <= 0) {
			foregroundCount = 0;
			saveCacheIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Static registry of maps keyed by cache filename, created on first registration and shared
	 * with anything that calls getCacheMap. ConcurrentHashMap rejects null values, which is why
	 * registerCacheMap turns a null map into a removal.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * A null or empty filename is ignored. A null map removes the entry for that name instead of
	 * storing it.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(filename, cacheMap);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}
	/**
	 * Returns null for a null or empty name, for an unknown name, and before anything has been
	 * registered.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
	}

	/**
	 * Stores a per-file "notfound_" flag in the private preferences named AudioCacheService, which
	 * preloadCache checks so it does not request that file again. apply() writes in the
	 * background, so the flag is visible in memory at once but reaches disk later.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putBoolean("notfound_" + filename, true);
					prefsEditor.apply();
				}
			}
		}
	}
	/**
	 * Does nothing when the same filename is already being saved. The map is registered first
	 * because the saver intent carries only the filename. saveStartTime, not the finish time,
	 * becomes lastSaveTime on success, so changes made while the save runs still count as unsaved.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(filename, cacheMap);
			saverIntent.putExtra(EXTRA_FILENAME, filename);
			savingFilename = filename;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}
	/**
	 * With no registered map for the name, a new empty map is created, registered and filled by an
	 * asynchronous load, and the old map is dropped without merging. With a registered map, the
	 * listeners are reattached to it, and when overwrite is set the current entries are merged
	 * into it before it becomes the current map.
	 */
	private void setCurrentFile(final String filename, boolean overwrite) {
		AudioCacheMap newMap = getCacheMap(filename);
		if (newMap == null) {
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			if (cacheMap != null) {
				cacheMap.statusListener = broadcastListener;
			}
			registerCacheMap(filename, cacheMap);
			loadCache(filename);
		} else {
			newMap.deleteListener = this.deleteListener;
			newMap.statusListener = this.broadcastListener;
			if (overwrite && cacheMap != null) {
				if (newMap != cacheMap) {
					newMap.mergeFrom(cacheMap);
				}
			}
			cacheMap = newMap;
		}
		currentFilename = filename;
	}
	/**
	 * Saves under currentFilename, and only when isSaveNeeded reports unsaved changes.
	 */
	private void saveCacheIfChanged() {
		if (isSaveNeeded()) {
			long now = System.currentTimeMillis();
			startSaver(currentFilename, cacheMap);
		}
	}
	/**
	 * lastChangeTime moves on status changes and loads, while lastSaveTime moves only on a
	 * confirmed save. Both start at 0, so nothing is saved until something changes.
	 */
	private boolean isSaveNeeded() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Handles FileDownloader broadcasts. curFile is true when the broadcast names currentFilename
	 * as its cache file; otherwise a branch acts only if the current map already holds the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			boolean curFile = false;
			String filepath;
			String fileUri;

			String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			if (audioCacheFilename != null && audioCacheFilename.equals(currentFilename)) {
				curFile = true;
			}

			// A download that has started is marked DOWNLOADING, recorded as pending, and
			// re-announced under this service's own DOWNLOADING action with the same URI and path.
			if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {

				fileUri = intent.getStringExtra(EXTRA_FROM_URI);

				if (fileUri != null && fileUri.length() > 0) {

					if (curFile || cacheMap.contains(fileUri)) {

						filepath = intent.getStringExtra(EXTRA_TO_PATH);

						cacheMap.updateState(fileUri, CacheItem.CacheState.DOWNLOADING);
						// pendingDownloads is a set, so re-adding a URI the service already queued
						// has no effect.
						addPendingDownload(fileUri);

						Intent requeueIntent = new Intent();
						if (requeueIntent != null) {
							requeueIntent.setAction(BROADCAST_DOWNLOADING);
							requeueIntent.addCategory(Intent.CATEGORY_DEFAULT);
							requeueIntent.putExtra(EXTRA_FROM_URI, fileUri);
							requeueIntent.putExtra(EXTRA_TO_PATH, filepath);
							broadcastManager.sendBroadcast(requeueIntent);
						}
					}
				}
			}
			// A finished download is marked as downloaded in the map, fires the optional autoplay
			// PendingIntent, and is announced under this service's own DOWNLOADED action.
			if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {

				fileUri = intent.getStringExtra(EXTRA_FROM_URI);

				if (fileUri != null && fileUri.length() > 0) {

					if (curFile || cacheMap.contains(fileUri)) {

						filepath = intent.getStringExtra(EXTRA_TO_PATH);

						cacheMap.markDownloaded(fileUri, true);
						cacheMap.updateState(fileUri, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoPlayIntent != null) {
								try {
									// A cancelled PendingIntent throws here, and that is caught so
									// that the rest of the completion handling still runs.
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException ex) {
									// the autoplay target is gone, nothing to start
								}
							}
						}

						// Whether the download was pending must be read before the URI is removed
						// below; afterwards isPending would always be false.
						boolean pending = (curFile || isPending(fileUri));

						if (pendingDownloads != null) {
							pendingDownloads.remove(fileUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fileUri, filepath);

						// Releases only downloads that were counted, which pairs this release with
						// the showForegroundNotification in startDownload.
						if (pending) {
							releaseForeground();
						}
					}

					// The download belongs to a different cache file, so AudioCacheUpdater is
					// asked to mark it downloaded in that file. All incoming extras are copied
					// first, then the filename, key and path are set explicitly. The updater
					// replies through AudioCacheUpdaterReceiver.
					if (!curFile) {
						filepath = intent.getStringExtra(EXTRA_TO_PATH);
						if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
								fileUri != null && !fileUri.isEmpty() &&
								filepath != null && !filepath.isEmpty()) {
							Intent serviceIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								serviceIntent.putExtras(intent.getExtras());
							}
							serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
							serviceIntent.putExtra(EXTRA_KEY, fileUri);
							serviceIntent.putExtra(EXTRA_PATH, filepath);
							ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
						}
					}
				}
			} else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {

				fileUri = intent.getStringExtra(EXTRA_FROM_URI);

				if (fileUri != null && fileUri.length() > 0) {

					if (curFile || cacheMap.contains(fileUri)) {

						// Both values default to 0 when the extras are absent. The int casts keep
						// only the low 32 bits, so the bar is exact only for sizes up to
						// Integer.MAX_VALUE bytes.
						long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

						String filePath = intent.getStringExtra(EXTRA_TO_PATH);
						String fileName;
						// Shows only the last path segment. For example, "/data/cache/a.mp3"
						// becomes "a.mp3". A backslash is tried only when there is no slash at
						// all; with neither, the whole path is shown, and a missing path shows as
						// empty text.
						if (filePath != null) {
							fileName = filePath;
							int delimiter = fileName.lastIndexOf('/');
							if (delimiter < 0) {
								delimiter = fileName.lastIndexOf('\\');
							}
							if (delimiter >= 0) {
								fileName = fileName.substring(delimiter + 1);
							}
						} else {
							fileName = "";
						}

						Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int)total, (int)progress, false)
								.build();

						// Uses the same id as startForeground, so progress updates the existing
						// foreground notification in place.
						notificationManager.notify(R.id.audio_download_notification, notification);

					}
				}

			} else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {

				fileUri = intent.getStringExtra(EXTRA_FROM_URI);

				if (fileUri != null && fileUri.length() > 0) {

					// Only pending downloads release the foreground count; a cancel for an
					// uncounted URI just updates the state.
					if (curFile || cacheMap.contains(fileUri)) {

						cacheMap.updateState(fileUri, CacheItem.CacheState.CANCELLED);

						boolean pending = (curFile || isPending(fileUri));

						if (pending) {

							if (pendingDownloads != null) {
								pendingDownloads.remove(fileUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							releaseForeground();
						}
					}
				}
			} else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {

				fileUri = intent.getStringExtra(EXTRA_FROM_URI);

				if (fileUri != null && fileUri.length() > 0) {

					if (curFile || cacheMap.contains(fileUri)) {

						cacheMap.updateState(fileUri, CacheItem.CacheState.ERROR);

						// The downloader's error message is forwarded in EXTRA_FILE. Without one,
						// broadcastError sends an empty EXTRA_FILE.
						String errorFilename = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if (errorFilename != null && errorFilename.length() > 0) {
							Intent errorIntent = new Intent();
							if (errorIntent != null) {
								errorIntent.setAction(BROADCAST_ERROR);
								errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
								errorIntent.putExtra(EXTRA_FILE, errorFilename);
								broadcastManager.sendBroadcast(errorIntent);
							}
						} else {
							broadcastError();
						}

						// Like cancellation, an error releases the foreground count only for a URI
						// that was pending.
						boolean pending = (curFile || isPending(fileUri));

						if (pending) {

							if (pendingDownloads != null) {
								pendingDownloads.remove(fileUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							releaseForeground();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles results of the AudioCacheUpdater jobs started for downloads that belong to other
	 * cache files. A URI still in pendingDownloads is removed and its foreground count released; a
	 * SAVED result is announced as downloaded in either case.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public AudioCacheUpdaterReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (UPDATER_BROADCAST_SAVED.equals(action)) {

				String fileUri = intent.getStringExtra(UPDATER_EXTRA_KEY);

				if (fileUri != null && fileUri.length() > 0) {

					String filepath = intent.getStringExtra(UPDATER_EXTRA_PATH);
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException ex) {
								// the autoplay target is gone, nothing to start
							}
						}
					}

					if (isPending(fileUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fileUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fileUri, filepath);
						releaseForeground();
					} else {
						broadcastDownloaded(fileUri, filepath);
					}
				}
			} else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
				String fileUri = intent.getStringExtra(UPDATER_EXTRA_KEY);
				if (fileUri != null && fileUri.length() > 0) {
					if (isPending(fileUri)) {

						if (pendingDownloads != null) {
							pendingDownloads.remove(fileUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						releaseForeground();
					}
				}
			} else if (UPDATER_BROADCAST_ERROR.equals(action)) {
				String fileUri = intent.getStringExtra(UPDATER_EXTRA_KEY);
				if (fileUri != null && fileUri.length() > 0) {
					if (isPending(fileUri)) {

						if (pendingDownloads != null) {
							pendingDownloads.remove(fileUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						releaseForeground();
					}
				}
			}
		}
	}

	/**
	 * Reacts only to broadcasts for the file named in savingFilename, so results for any other
	 * filename are ignored. Every outcome clears savingFilename, which lets the next save start,
	 * and then loads pendingFilename if it names a file.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		public AudioCacheSaverReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if (SAVER_BROADCAST_SAVED.equals(action)) {

				String filename = intent.getStringExtra(SAVER_EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {

					// Example: a save starts at t=100, a status change happens at t=150 and SAVED
					// arrives at t=200. lastSaveTime becomes 100, which is below 150, so
					// isSaveNeeded stays true and the later change is not lost.
					lastSaveTime = saveStartTime;

					Intent saverIntent = new Intent();
					if (saverIntent != null) {
						saverIntent.setAction(AudioCacheService.BROADCAST_SAVED);
						saverIntent.addCategory(Intent.CATEGORY_DEFAULT);
						saverIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(saverIntent);
					}

					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if (SAVER_BROADCAST_CANCELLED.equals(action)) {

				String filename = intent.getStringExtra(SAVER_EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);

					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if (SAVER_BROADCAST_ERROR.equals(action)) {

				String filename = intent.getStringExtra(SAVER_EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();

					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles two kinds of load. Loads started by preloadCache carry the merge-and-delete flag;
	 * loads started by loadCache do not.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		public AudioCacheLoaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			String filename;

			if (LOADER_BROADCAST_LOADED.equals(action)) {

				filename = intent.getStringExtra(LOADER_EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					boolean handled = false;
					// The merge path applies only to a file other than the current one, and only
					// when a map is registered under that name. The current entries are merged
					// into the loaded map, which then becomes the current map under
					// currentFilename. The old file is then deleted, flagged as not found so it is
					// never preloaded again, and dropped from the registry.
					if (intent.getBooleanExtra(LOADER_EXTRA_MERGE_AND_DELETE, false)) {
						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
							AudioCacheMap loadedCacheMap = AudioCacheService.getCacheMap(filename);
							if (loadedCacheMap != null) {
								if (loadedCacheMap != null) {
									loadedCacheMap.deleteListener = deleteListener;
									loadedCacheMap.statusListener = broadcastListener;
									if (loadedCacheMap != cacheMap && cacheMap != null) {
										loadedCacheMap.mergeFrom(cacheMap);
									}
									cacheMap = loadedCacheMap;
									registerCacheMap(currentFilename, cacheMap);
								}

								// getFileStreamPath resolves the name inside the app's private
								// files directory. The delete result is ignored.
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onResult(boolean ok) {
											// the merged cache file is no longer needed either way
										}
									}).execute(path);
								}
								markNotFound(AudioCacheService.this, filename);

								if (filename != null && filename.length() > 0) {
									if (cacheMaps != null) {
										cacheMaps.remove(filename);
									}
								}

								handled = true;
							}
						}
						if (handled) {

							// Bumping lastChangeTime makes the merged contents count as unsaved,
							// so a later saveCacheIfChanged writes them.
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);
						}
					} else {
						// A plain load is applied only if its file is still the current one.
						// setCurrentFile with overwrite true adopts the registered map and merges
						// the in-memory map into it when the two differ.
						if (filename.equals(currentFilename)) {

							setCurrentFile(filename, true);

							if (filename.equals(pendingFilename)) {
								pendingFilename = "";
							}


							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);

							// Clearing this lets loadCache accept the same filename again; until
							// then, repeat requests for it are refused.
							loadingFilename = "";
						}
					}
				}
			} else if (LOADER_BROADCAST_CANCELLED.equals(action)) {

				filename = intent.getStringExtra(LOADER_EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFilename)) {

					broadcastCancelled(filename);

					loadingFilename = "";
				}
			} else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
				// For a merge load, a missing file is only flagged so preloadCache skips it later.
				// For a plain load, an error is reported, and only for the file currently loading.
				filename = intent.getStringExtra(LOADER_EXTRA_FILENAME);
				if (intent.getBooleanExtra(LOADER_EXTRA_MERGE_AND_DELETE, false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if (LOADER_BROADCAST_ERROR.equals(action)) {
				filename = intent.getStringExtra(LOADER_EXTRA_FILENAME);
				// Errors from merge loads are dropped without any broadcast.
				if (!intent.getBooleanExtra(LOADER_EXTRA_MERGE_AND_DELETE, false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Refuses a second request for the file already loading. The result arrives in
	 * AudioCacheLoaderReceiver.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra(LOADER_EXTRA_FILENAME, filename);
			loadingFilename = filename;
			startService(loadIntent);
			if (filename.equals(pendingFilename)) {
				pendingFilename =  "";
			}
		}
	}

	/**
	 * This and the following setters forward to the current map and do nothing once onDestroy has
	 * cleared it.
	 */
	public final void setProgressBytes(String filePath, int pos) {
		if (cacheMap != null) {
			cacheMap.updateProgress(filePath, pos);
		}
	}

	public final void setProgressWithStatus(String from, int progress, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.updateProgressAndState(from, progress, status);
		}
	}

	public final void setStatus(String from, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.updateState(from, status);
		}
	}

	public final void setDownloaded(String fileUrl, boolean downloaded) {
		if (cacheMap != null) {
			cacheMap.markDownloaded(fileUrl, downloaded);
		}
	}

	final void broadcastLoaded(String filename) {
		Intent loaderIntent = new Intent();
		if (loaderIntent != null) {
			loaderIntent.setAction(BROADCAST_LOADED);
			loaderIntent.addCategory(Intent.CATEGORY_DEFAULT);
			loaderIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(loaderIntent);
		}
	}

	/**
	 * filename must not be null, since length() is called on it. The current file and files
	 * flagged by markNotFound are skipped. The result comes back as a LOADED broadcast with the
	 * merge-and-delete flag set.
	 */
	public final void preloadCache(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			if (!notFound && !filename.equals(currentFilename)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra(LOADER_EXTRA_FILENAME, filename);
				loadIntent.putExtra(LOADER_EXTRA_MERGE_AND_DELETE, true);
				startService(loadIntent);
			}
		}
	}

	/**
	 * An empty name is ignored, and so is the current name. With no current file yet, the new file
	 * is adopted with overwrite, so the in-memory entries merge into it. Otherwise the current map
	 * is registered and saved under its old name before the switch, which does not merge. With no
	 * map, the switch happens directly.
	 */
	public final void selectCache(String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFilename)) {
					return;
				}
				if (currentFilename == null || currentFilename.length() <= 0) {
					setCurrentFile(filename, true);
					return;
				}
				registerCacheMap(currentFilename, cacheMap);
				saveCache(currentFilename);
			}
			setCurrentFile(filename, false);
		}
	}

	/**
	 * Returns false for a null URI and whenever the set is null, which is how an empty set is
	 * represented.
	 */
	final boolean isPending(String fileUri) {
		return pendingDownloads != null && fileUri != null && pendingDownloads.contains(fileUri);
	}

	public final boolean download(String fileUri) {
		return startDownload(fileUri, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending (without touching the count again), when the
	 * file is already cached on disk, or when the downloader was started. Returns false when there
	 * is no map, the URI is empty or no network is available.
	 */
	public final boolean startDownload(String fileUri, boolean overwrite, boolean autoPlayTrack, PendingIntent autoPlayIntent) {
		if (isPending(fileUri)) {
			return true;
		}

		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		// The foreground notification and its count are raised before any check. The
		// already-cached and no-network outcomes below give the count back.
		showForegroundNotification(notification);

		boolean rc = false;
		if (cacheMap != null && fileUri != null && fileUri.length() > 0) {
			// The map's downloaded flag alone is not enough. If the recorded file no longer exists
			// on disk, the code falls through and downloads it again.
			if (!overwrite && cacheMap.isItemDownloaded(fileUri)) {
				String filepath = cacheMap.getFilePath(fileUri);
				if (new File(filepath).exists()) {
					cacheMap.updateState(fileUri, CacheItem.CacheState.READY);

					broadcastAlreadyInCache(fileUri, filepath);

					releaseForeground();
					return true;
				}
			}
			if (NetworkState.isAvailable()) {
				cacheMap.updateState(fileUri, CacheItem.CacheState.QUEUED);

				// The result of mkdirs is ignored, so a directory that already exists does not
				// stop the download.
				File directoryFile = new File(cacheMap.getDirectory());
				directoryFile.mkdirs();

				// The path is built and stored in the map first, then read back for the intent, so
				// the map and the downloader agree on the target path.
				String filepath = cacheMap.buildFilePath(fileUri);
				cacheMap.putFilePath(fileUri, filepath);


				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra(EXTRA_FROM_URI, fileUri);
				downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fileUri));
				downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				downloadIntent.putExtra(EXTRA_AUTOPLAY, autoPlayTrack);
				downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
				downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

				if (autoPlayIntent != null) {
					downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
				}
				downloadIntent.putExtra(EXTRA_OVERWRITE, false);

				ArrayList<String> unacceptable = new ArrayList<>();
				unacceptable.add("text/html");

				downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);

				startService(downloadIntent);

				// Added only after the downloader has started, so the DOWNLOADED, CANCELLED or
				// ERROR broadcast for this URI will find it pending and release the count.
				addPendingDownload(fileUri);

				rc = true;
			}
		}

		// Every false outcome releases here, balancing the earlier showForegroundNotification.
		if (!rc) {
			releaseForeground();
		}
		return rc;
	}

	/**
	 * Returns an empty string when no map is present.
	 */
	public final String getCachePath() {
		if (cacheMap != null) {
			return cacheMap.getDirectory();
		} else {
			return "";
		}
	}
	/**
	 * Only QUEUED or DOWNLOADING items are sent a cancel. The downloader's CANCELLED broadcast
	 * then updates the state and releases the foreground count in FileDownloaderReceiver.
	 */
	public final void cancelDownload(String fileUri) {
		if (cacheMap != null && fileUri != null && fileUri.length() > 0) {
			CacheItem.CacheState status = cacheMap.getState(fileUri);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {

				Intent cancelIntent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra(EXTRA_FROM_URI, fileUri);
				cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
				startService(cancelIntent);
			}
		}
	}
	/**
	 * Returns true when network is available and the map marks the item as downloaded. A file
	 * already gone from disk is reset to READY at once; an existing file is deleted
	 * asynchronously, and the callback updates deleteMap, the map current at call time, even if
	 * cacheMap has changed since.
	 */
	public final boolean deleteCached(final String fileUri) {
		boolean ok = false;
		if (cacheMap != null && fileUri != null && fileUri.length() > 0) {
			if (NetworkState.isAvailable()) {
				if (cacheMap.isItemDownloaded(fileUri)) {
					final String filepath = cacheMap.getFilePath(fileUri);
					if (filepath != null && filepath.length() > 0) {
						File file = new File(filepath);
						if (file.exists()) {
							final AudioCacheMap deleteMap = cacheMap;
							new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onResult(boolean ok) {
									if (ok) {
										deleteMap.markDownloaded(fileUri, false);
										deleteMap.updateState(fileUri, CacheItem.CacheState.READY);
										broadcastDeleted(fileUri, filepath);
									} else {
										broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file, filepath));
									}
								}
							}).execute(filepath);
						} else {
							cacheMap.markDownloaded(fileUri, false);
							cacheMap.updateState(fileUri, CacheItem.CacheState.READY);
						}
					}

					ok = true;
				}
			}
		}
		return ok;
	}

	final void broadcastDeleted(String fileUri, String filepath) {
		Intent downloaderIntent = new Intent();
		if (downloaderIntent != null) {
			downloaderIntent.setAction(BROADCAST_DELETED);
			downloaderIntent.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderIntent.putExtra(EXTRA_FROM_URI, fileUri);
			downloaderIntent.putExtra(EXTRA_TO_PATH, filepath);
			broadcastManager.sendBroadcast(downloaderIntent);
		}
	}
	final void broadcastDownloaded(String fromUri, String filepath) {
		Intent downloaderIntent = new Intent();
		if (downloaderIntent != null) {
			downloaderIntent.setAction(BROADCAST_DOWNLOADED);
			downloaderIntent.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderIntent.putExtra(EXTRA_FROM_URI, fromUri);
			downloaderIntent.putExtra(EXTRA_TO_PATH, filepath);
			broadcastManager.sendBroadcast(downloaderIntent);
		}
	}
	/**
	 * Sends an ERROR broadcast with an empty EXTRA_FILE and no message.
	 */
	final void broadcastError() {
		Intent errorIntent = new Intent();
		if (errorIntent != null) {
			errorIntent.setAction(BROADCAST_ERROR);
			errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
			errorIntent.putExtra(EXTRA_FILE, "");
			broadcastManager.sendBroadcast(errorIntent);
		}
	}
	/**
	 * Unlike broadcastError, this puts the item URI in EXTRA_FILE and the text in
	 * EXTRA_ERROR_MESSAGE.
	 */
	final void broadcastErrorMessage(String fromUri, String errorMessage) {
		Intent errorIntent = new Intent();
		if (errorIntent != null) {
			errorIntent.setAction(BROADCAST_ERROR);
			errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
			errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
			errorIntent.putExtra(EXTRA_FILE, fromUri);
			broadcastManager.sendBroadcast(errorIntent);
		}
	}
	final void broadcastCancelled(String filename) {
		Intent cancelIntent = new Intent();
		if (cancelIntent != null) {
			cancelIntent.setAction(BROADCAST_CANCELLED);
			cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
			cancelIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(cancelIntent);
		}
	}
	/**
	 * Sent instead of DOWNLOADED when startDownload finds the file already on disk.
	 */
	private void broadcastAlreadyInCache(String fromUri, String filepath) {
		Intent requeueIntent = new Intent();
		if (requeueIntent != null) {
			requeueIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
			requeueIntent.addCategory(Intent.CATEGORY_DEFAULT);
			requeueIntent.putExtra(EXTRA_FROM_URI, fromUri);
			requeueIntent.putExtra(EXTRA_TO_PATH, filepath);
			broadcastManager.sendBroadcast(requeueIntent);
		}
	}

	/**
	 * Kept null when empty. Every removal path above nulls it once it empties, and
	 * addPendingDownload recreates it.
	 */
	private Set<String> pendingDownloads;
	/**
	 * The channel id must match the channel created in onCreate. On Android O and later, a
	 * notification posted to a channel that was never created is not shown.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			Context context = getApplicationContext();
			notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void addPendingDownload(String fileUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(fileUri);
	}

	private static final String BROADCAST_LOADED = "com.ixlevan.usakentucky.AudioCache.broadcast.LOADED";
	private static final String BROADCAST_SAVED = "com.ixlevan.usakentucky.AudioCache.broadcast.SAVED";
	private static final String BROADCAST_ERROR = "com.ixlevan.usakentucky.AudioCache.broadcast.ERROR";
	private static final String BROADCAST_CANCELLED = "com.ixlevan.usakentucky.AudioCache.broadcast.CANCELLED";
	private static final String BROADCAST_DOWNLOADING = "com.ixlevan.usakentucky.AudioCache.broadcast.DOWNLOADING";
	private static final String BROADCAST_DOWNLOADED = "com.ixlevan.usakentucky.AudioCache.broadcast.DOWNLOADED";
	private static final String BROADCAST_ALREADY_IN_CACHE = "com.ixlevan.usakentucky.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String BROADCAST_STATUS_CHANGE = "com.ixlevan.usakentucky.AudioCache.broadcast.STATUS_CHANGE";
	private static final String BROADCAST_DELETED = "com.ixlevan.usakentucky.AudioCache.broadcast.DELETED";
	private static final String EXTRA_STATUS = "com.ixlevan.usakentucky.extra.STATUS";
	private static final String EXTRA_FILE = "com.ixlevan.usakentucky.extra.FILE";
	private static final String EXTRA_FILENAME = "com.ixlevan.usakentucky.extra.FILENAME";
	private static final String EXTRA_KEY = "com.ixlevan.usakentucky.extra.KEY";
	private static final String EXTRA_PATH = "com.ixlevan.usakentucky.extra.PATH";
	private static final String EXTRA_FROM_URI = "com.ixlevan.usakentucky.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.ixlevan.usakentucky.extra.TO_PATH";
	private static final String EXTRA_AUTOPLAY = "com.ixlevan.usakentucky.extra.AUTOPLAY";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixlevan.usakentucky.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_ERROR_MESSAGE = "com.ixlevan.usakentucky.extra.ERROR_MESSAGE";
	private static final String EXTRA_OVERWRITE = "com.ixlevan.usakentucky.extra.OVERWRITE";
	private static final String EXTRA_ONLY_IF_CHANGED = "com.ixlevan.usakentucky.extra.ONLY_IF_CHANGED";
	private static final String EXTRA_ACCEPT_HEADER = "com.ixlevan.usakentucky.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlevan.usakentucky.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_PROGRESS_BYTES = "com.ixlevan.usakentucky.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.ixlevan.usakentucky.extra.TOTAL_BYTES";

	private static final String EXTRA_TIMESTAMP = "com.ixlevan.usakentucky.extra.TIMESTAMP";

	private static final String AUDIO_CACHE_ACTION_START = "com.ixlevan.usakentucky.AudioCache.action.START";
	private static final String AUDIO_CACHE_ACTION_SAVE_CACHE = "com.ixlevan.usakentucky.AudioCache.action.SAVE_CACHE";
	private static final String AUDIO_CACHE_ACTION_LOAD_CACHE = "com.ixlevan.usakentucky.AudioCache.action.LOAD_CACHE";
	private static final String AUDIO_CACHE_ACTION_SET_ITEM = "com.ixlevan.usakentucky.AudioCache.action.SET_ITEM";
	private static final String AUDIO_CACHE_ACTION_DOWNLOAD = "com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD";
	private static final String AUDIO_CACHE_ACTION_DELETE = "com.ixlevan.usakentucky.AudioCache.action.DELETE";

	private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.ixlevan.usakentucky.FileDownloader.broadcast.DOWNLOADED";
	private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.ixlevan.usakentucky.FileDownloader.broadcast.DOWNLOADING";
	private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.ixlevan.usakentucky.FileDownloader.broadcast.PROGRESS";
	private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.ixlevan.usakentucky.FileDownloader.broadcast.CANCELLED";
	private static final String DOWNLOADER_BROADCAST_ERROR = "com.ixlevan.usakentucky.FileDownloader.broadcast.ERROR";
	private static final String DOWNLOADER_ACTION_CANCEL = "com.ixlevan.usakentucky.FileDownloader.action.CANCEL";

	private static final String SAVER_BROADCAST_SAVED = "com.ixlevan.usakentucky.AudioCacheSaver.broadcast.SAVED";
	private static final String SAVER_BROADCAST_CANCELLED = "com.ixlevan.usakentucky.AudioCacheSaver.broadcast.CANCELLED";
	private static final String SAVER_BROADCAST_ERROR = "com.ixlevan.usakentucky.AudioCacheSaver.broadcast.ERROR";
	/**
	 * Several extra keys share the same string: SAVER_EXTRA_FILENAME and LOADER_EXTRA_FILENAME
	 * equal EXTRA_FILENAME, and UPDATER_EXTRA_KEY and UPDATER_EXTRA_PATH equal EXTRA_KEY and
	 * EXTRA_PATH. The names are therefore interchangeable in intents.
	 */
	private static final String SAVER_EXTRA_FILENAME = "com.ixlevan.usakentucky.extra.FILENAME";
	private static final String LOADER_BROADCAST_LOADED = "com.ixlevan.usakentucky.AudioCacheLoader.broadcast.LOADED";
	private static final String LOADER_BROADCAST_CANCELLED = "com.ixlevan.usakentucky.AudioCacheLoader.broadcast.CANCELLED";
	private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.ixlevan.usakentucky.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String LOADER_BROADCAST_ERROR = "com.ixlevan.usakentucky.AudioCacheLoader.broadcast.ERROR";

	private static final String LOADER_EXTRA_FILENAME = "com.ixlevan.usakentucky.extra.FILENAME";
	private static final String LOADER_EXTRA_MERGE_AND_DELETE = "com.ixlevan.usakentucky.extra.MERGE_AND_DELETE";

	private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.ixlevan.usakentucky.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String UPDATER_EXTRA_PATH = "com.ixlevan.usakentucky.extra.PATH";
	private static final String UPDATER_EXTRA_KEY = "com.ixlevan.usakentucky.extra.KEY";
	private static final String UPDATER_BROADCAST_SAVED = "com.ixlevan.usakentucky.AudioCacheUpdater.broadcast.SAVED";
	private static final String UPDATER_BROADCAST_CANCELLED = "com.ixlevan.usakentucky.AudioCacheUpdater.broadcast.CANCELLED";
	private static final String UPDATER_BROADCAST_ERROR = "com.ixlevan.usakentucky.AudioCacheUpdater.broadcast.ERROR";

	/**
	 * Binds clients to this service through the CacheBinding interface.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<CacheBinding>(this);
	}

	/**
	 * Sets up the broadcast manager, the low-importance silent notification channel and a map with
	 * listeners. It then registers the four receivers, each guarded by a null check so a receiver
	 * is never registered twice. savingFilename and loadingFilename become empty here, so the
	 * equals checks in the receivers never meet null.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String name = getString(R.string.audio_manager_notification_channel);
			String channelId = "audio_cache";
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(channelId, name, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A missing map, or the shared EMPTY placeholder, is replaced by a fresh map, so the
		// listener below is never attached to EMPTY.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		if (cacheMap != null) {
			cacheMap.statusListener = broadcastListener;
		}

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
			filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
			filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
			filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
			filter.addAction(DOWNLOADER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
			filter.addAction(SAVER_BROADCAST_CANCELLED);
			filter.addAction(SAVER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
			filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
			filter.addAction(LOADER_BROADCAST_CANCELLED);
			filter.addAction(LOADER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
			filter.addAction(UPDATER_BROADCAST_CANCELLED);
			filter.addAction(UPDATER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Expects a non-null intent with an action. START_NOT_STICKY means the system does not restart
	 * the service after killing it, so a null intent is never redelivered. Save and load fall back
	 * to currentFilename when no filename extra is given.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = intent.getAction();

		if (action.equals(AUDIO_CACHE_ACTION_START)) {
			// starting the service is all that is asked for
		} else if (action.equals(AUDIO_CACHE_ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length()==0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED set, the save is skipped unless isSaveNeeded; without it, the
			// save always runs.
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isSaveNeeded()) {
				saveCache(filename);
			}
		} else if (action.equals(AUDIO_CACHE_ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length()==0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			loadCache(filename);
		} else if (action.equals(AUDIO_CACHE_ACTION_SET_ITEM)) {
			// items are not set through this action
		} else if (action.equals(AUDIO_CACHE_ACTION_DOWNLOAD)) {
			String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoPlayTrack = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			startDownload(fileUri, overwrite, autoPlayTrack, autoPlayIntent);
		} else if (action.equals(AUDIO_CACHE_ACTION_DELETE)) {
			String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCached(fileUri);
		}

		return START_NOT_STICKY;

	}

	/**
	 * Receivers are unregistered first, so no broadcast arrives during teardown; as a result, the
	 * saver's reply to the save started below is not seen by this instance. The listeners are
	 * detached because the map can stay in the static registry after the service is gone.
	 */
	@Override
	public void onDestroy() {

		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveCacheIfChanged();

		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;


		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again.
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Turns delete results reported by the map into DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

		@Override
		public final void onDeleteResult(String from, String path, boolean ok) {
			if (ok) {
				broadcastDeleted(from, path);
			} else {
				broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
			}

		}
	};

	/**
	 * Field initializers run in textual order, so deleteListener is already assigned when this map
	 * is constructed.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

	private void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * These lookups return false, an empty string or CacheItem.empty() when there is no map, so
	 * callers never get null from a missing map.
	 */
	@Override
	public final boolean hasEntry(final String from) {
        return cacheMap != null ? cacheMap.contains(from) : false;
    }

	@Override
	public final boolean isDownloaded(String from) {
		return cacheMap != null ? cacheMap.isItemDownloaded(from) : false;
	}

	@Override
	public final String getCachedFilePath(String from) {
		return cacheMap != null ? cacheMap.getFilePath(from) : "";
	}

	@Override
	public final String getCacheFilePath(String filename) {
		return cacheMap != null ? cacheMap.resolveCacheFilePath(filename) : "";
	}

	@Override
	public final CacheItem getCacheItem(String from) {
		return cacheMap != null ? cacheMap.getItem(from) : CacheItem.empty();
	}

	/**
	 * Every status change marks the cache as changed, which makes isSaveNeeded true. It also
	 * broadcasts STATUS_CHANGE with the state name and forwards the change to callback when one is
	 * set.
	 */
	private CacheBinding.StatusListener broadcastListener = new CacheBinding.StatusListener() {

		@Override
		public final void onStatusChanged(String from, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			if (intent != null) {
				intent.setAction(BROADCAST_STATUS_CHANGE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_STATUS, status.name());
				intent.putExtra(EXTRA_FILE, from);
				broadcastManager.sendBroadcast(intent);
			}

			if (callback != null) {
				callback.onStatusChanged(from, status);
			}
		}
	};
	/**
	 * An empty currentFilename means no cache file has been selected yet. selectCache uses that
	 * case to adopt the first file with a merge.
	 */
	private String currentFilename = "";
	private String savingFilename;
	private String loadingFilename;
	private String pendingFilename = "";

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	private CacheBinding.StatusListener callback;
	/**
	 * Milliseconds from System.currentTimeMillis. lastChangeTime is compared with lastSaveTime,
	 * and saveStartTime holds the start of the save in progress until it succeeds.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;



}
