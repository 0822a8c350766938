/*
 * An Android screen that lists one radio playlist and controls playback through a bound
 * AudioService. Button taps and menu choices become start-service intents, and local broadcasts
 * from the service update the title, time, seek bar, play/pause buttons and list rows. The
 * playlist is built from resource arrays in one of two ways: directly in onCreate, or, when it is
 * expandable, by Radio100162_PlaylistManager through LOAD, EXPAND and SAVE requests that answer
 * with broadcasts. Each answer replaces the playlist, syncs it into the service, redraws the list
 * and may start auto-play once. Receivers and the service binding are set up in onStart and torn
 * down in onStop, so they live only while the screen is visible. Row context menus open a
 * track-info dialog filled by background tasks, and setting a track as ringtone, alarm or
 * notification sound goes through a permission chain that keeps its pending request in fields.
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
 * Serves as the click listener for the transport buttons and, through PlaylistAdapter, for row
 * clicks and row context menus.
 */
public class Radio100162 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
/**
 * Last text put in the track title. It is kept even when the view is missing, saved under
 * "StatusText" and shown again by onCreate after recreation.
 */
String statusText;
private int toolbarColor;
/**
 * True only from onServiceConnected until onStop unbinds or the service disconnects. onStop calls
 * unbindService only while this is set.
 */
private boolean audioServiceBound;
protected  LinearLayoutManager layoutManager;
protected  RecyclerView recyclerView;
private Playlist playlist;
private LocalBroadcastManager broadcastManager;
private AudioServiceReceiver audioReceiver;
private SetRingtoneReceiver ringtoneReceiver;
private PlaylistManagerReceiver playlistReceiver;
private TextView currentTimeView;
private SeekBar seekBar;
private TextView trackTitleView;
private ImageButton playButton;
private ImageButton pauseButton;
private ImageButton stopButton;
private AudioService audioService;
/**
 * Decides whether the playlist goes through the playlist manager. When true, onStop saves it,
 * onRestart may reload it and the refresh menu item is offered.
 */
private boolean playlistExpandable;
/**
 * Set only on a fresh launch that did not come from a notification. The first place that sees a
 * ready service and playlist consumes it to play track 0.
 */
private boolean autoPlayPending;
private CacheBinding cacheHelper;
@Override
protected boolean isParentReachable()
{
final String KEY = "material";

	// The result comes from the shared static checker, keyed by the string "material".
	return reachabilityChecker.isReachable(this, KEY);
}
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
/**
 * Static, so every instance of this activity shares one reachability checker.
 */
private static AndromoActivity.ParentReachability reachabilityChecker = new AndromoActivity.ParentReachability();
@Override
public String[] getParentClassNamesArray()
{
	// Class names from a string-array resource, handed to the base activity.
	return getResources().getStringArray(R.array.activity_000_classes);
}
/**
 * A value of -1 means it has not been computed yet. onCreate fills it from
 * ColorUtils.getAccentColor, and the share fallback passes it to ColorUtils.getColorName.
 */
int appTitleIndex = -1;
@Override
protected void setContentView()
{
	setContentView(R.layout.audio_main);
}
/**
 * Ringtone request code waiting on a permission round trip: 1 ringtone, 2 notification, 3 alarm,
 * or -1 for none. Every permission outcome sets it back to -1.
 */
private int pendingRequestCode = -1;
/**
 * Playlist row that the pending ringtone request applies to, or -1 for none. It is set and cleared
 * together with pendingRequestCode.
 */
private int pendingItemIndex = -1;
/**
 * Refreshed from PodcastPreferences on every onStart.
 */
private PlayerType playbackSource = PlayerType.STREAM;
@Override public boolean onOptionsItemSelected(MenuItem item)
{
// Starts true, and each branch that leaves the item to the base class clears it. The method
// returns true if either this code or super handled the item.
boolean handled = true;
Playlist.RepeatMode repeatMode;
Playlist.ShuffleMode shuffleMode;
	switch (item.getItemId())
	{
		case R.id.refresh:
			// The list position is saved before the refresh, so restoreListPosition can scroll
			// back once the expanded playlist replaces the adapter's contents.
			saveListState();
			refreshPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.goto_current_track:
			// This choice always shows the "no current track" toast and does nothing else.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			// The shuffle mode is applied with no toast, and handled is cleared so
			// super.onOptionsItemSelected also receives the item.
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			handled = false;
			break;

		case R.id.repeat_mode_off:
			// Repeat choices take effect only when a playlist exists. Without one, the item goes
			// to super.
			if (playlist != null)
			{
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			}
			else
			{
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.share:
			// Share text is built from the first source that yields something: the service's
			// current track, then the playlist's current item, then a generic title. For example,
			// a now-playing text of "Song X" and a shareable uri give the listening_to string for
			// "Song X", a space, then the uri. A title equal to the no_track string is skipped,
			// leaving only the uri.
			String listeningToText = "";
			if (audioService != null && audioService.hasCurrentTrack())
			{
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					listeningToText = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri())
				{
					if (listeningToText.length() > 0)
					{
						listeningToText += " ";
					}
					listeningToText += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem currentItem = playlist.getCurrentItem();
				String itemTitle = describeItem(currentItem);
				listeningToText = itemTitle;
			}
			// Empty text means neither the service nor the playlist gave anything. The
			// listening_to string is then filled with the color name looked up from appTitleIndex.
			if (listeningToText.length() == 0)
			{
				String title = ColorUtils.getColorName(this, appTitleIndex);
				listeningToText = getString(R.string.listening_to, title);
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
			startActivity(sendIntent);
			break;
		case R.id.stop:
			if (audioService != null)
			{
				// Stop is sent as a service intent with the service's own stop action, not as a
				// direct method call.
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		default:
			handled = false;
			break;
	}
	return handled || super.onOptionsItemSelected(item);
}
@Override
protected void onToolbarSwatchReady(final int swatchColor, int controlColor)
{
	// A swatch of -1 means no swatch color. The music controls keep their background and
	// toolbarColor keeps its old value, but the control color below is still applied.
	if (swatchColor != -1)
	{
		toolbarColor = swatchColor;
		LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setBackgroundColor(toolbarColor);
		}
	}
	applyColorTheme(controlColor);
}
@Override
protected boolean getHandleCustomWindowColor()
{
	return false;
}
@Override
public void onCreate(Bundle savedInstanceState)
{
	// Order matters here: the controls stub must be inflated before the play, pause and stop
	// buttons are looked up, or those lookups return null.
	super.onCreate(savedInstanceState);
	broadcastManager = LocalBroadcastManager.getInstance(this);
	setToolbarTitle(R.string.Radio100162_activity_title);
	ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
	if (viewStub != null)
	{
	viewStub.setLayoutResource(R.layout.radio_controls);
	// Because the inflated id is NO_ID, the inflated layout keeps whatever id radio_controls gives
	// its root instead of taking a new one.
	viewStub.setInflatedId(View.NO_ID);

		View view = viewStub.inflate();
		if (view == null)
		{
			// Hides the stub when inflation gives back no view.
			viewStub.setVisibility(View.GONE);
		}
	}
	playButton = (ImageButton)findViewById(R.id.play);
	if (playButton != null)
	{
		playButton.setOnClickListener(this);
	}
	pauseButton = (ImageButton)findViewById(R.id.pause);
	if (pauseButton != null)
	{
		pauseButton.setOnClickListener(this);
	}
	stopButton = (ImageButton)findViewById(R.id.stop);
	if (stopButton != null)
	{
		stopButton.setOnClickListener(this);
	}
	recyclerView = (RecyclerView)findViewById(R.id.recycler);
	recyclerView.setHasFixedSize(true);
	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);
	if (appTitleIndex == -1)
	{
		appTitleIndex = ColorUtils.getAccentColor(this);
	}
	boolean restoringTrackInfo = false;
	if (savedInstanceState != null)
	{
		// restoringTrackInfo becomes true when the dialog was open or a lookup was in progress.
		// Later it forces the playlist load to ignore any cached copy.
		this.showingTrackInfo = restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		lastBadHtml = savedInstanceState.getString("LastBad7Html");
		pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
		// A restored pendingItem means a track-info lookup was interrupted. It counts as restoring
		// track info.
		restoringTrackInfo |= pendingItem != null;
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
			setTrackTitle(statusText);
		}
		progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		// Flags for the refresh menu item are restored, so onCreateOptionsMenu can rebuild it and
		// restart its spinner.
		refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	}
	Intent intent = getIntent();
	boolean fromNotification = false;
	if (intent != null)
	{
		// The AutoPlayTrack extra is read only on first creation. A recreated activity gets -1, so
		// a rotation does not start the track again.
		autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
		fromNotification = intent.getBooleanExtra("fromNotification", false);
	}
	// A launch from a notification, or a recreation, never auto-plays. Only a fresh normal launch
	// sets autoPlayPending.
	autoPlayPending = savedInstanceState == null && !fromNotification;
	// If the manager is already loading, this code only recomputes the flags and shows the spinner
	// while it expands. The playlist then arrives through PlaylistManagerReceiver.
	if (!Radio100162_PlaylistManager.isLoading(this))
	{
		playlistExpandable = Playlist.isExpandable(this, R.array.Radio100162_track_types, R.array.Radio100162_track_files);
		if (playlistExpandable)
		{
			refreshNeeded = true;
			// Reload right away when track info is being shown or restored, otherwise accept a playlist up to a day old.
			long maxAgeMillis = showingTrackInfo || restoringTrackInfo ? 0L : 86400000L;
			loadPlaylist(maxAgeMillis);
		}
		else
		{
			// A non-expandable playlist is built at once from the four resource arrays. Repeat is
			// OFF and shuffle comes from getShuffleMode. Its id is the class name, the same id
			// refreshPlaylist gives, so playlists built either way carry one id.
			Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
			playlistExpander.name = "Radio100162/radio_playlist_32";
			Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this, R.array.Radio100162_track_files, R.array.Radio100162_track_titles, R.array.Radio100162_track_descriptions, R.array.Radio100162_track_types);
			trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
			trackExpander.shuffleMode = getShuffleMode();
			trackExpander.repeatMode = Playlist.RepeatMode.OFF;
			trackExpander.id = getClass().getName();
			playlist = trackExpander.build();
			updateRecyclerView();
		}
	}
	else
	{
		if (savedInstanceState == null)
		{
			// Only a fresh creation recomputes these. A restored instance keeps the values it read
			// from the bundle above.
			refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio100162_track_types, R.array.Radio100162_track_files);
		}
		if (Radio100162_PlaylistManager.isExpanding(this))
		{
			startRefreshProgress();
		}
	}
	// The volume keys on this screen adjust the music stream.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	Display display = windowManager.getDefaultDisplay();
	if (display != null)
	{
		// The display rotation is stored in displayRotation, which starts at -1 and stays there
		// when there is no default display.
		displayRotation = display.getRotation();
	}
	// Passing -1 makes applyColorTheme take the control color from the toolbar theme.
	applyColorTheme(-1);
}
@Override
protected void onRestoreInstanceState(Bundle savedInstanceState)
{
	super.onRestoreInstanceState(savedInstanceState);
}
@Override
public void onBackPressed()
{
	super.onBackPressed();
}
@Override
public void onStart()
{
	super.onStart();
	playbackSource = PodcastPreferences.getPlayerType(this);
	Intent intent;
	// audioBindRequested blocks a second bind while the first is still in flight. Both flags are
	// cleared only when onStop unbinds.
	if (!audioServiceBound && !audioBindRequested)
	{
		audioBindRequested = true;
		intent = new Intent("com.ixlevan.usakentucky.audio.action.START", null, this, AudioService.class);
		// The player type 3 passed here is the same value this class writes into
		// audioService.playerType everywhere.
		intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	}
	// Each receiver is registered only while its field is null. onStop unregisters it and nulls
	// the field, so every start/stop cycle registers each receiver once.
	if (audioReceiver == null)
	{
		IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.broadcast.STATE_CHANGED");
		filter.addAction("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED");
		filter.addAction("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED");
		filter.addAction("com.ixlevan.usakentucky.broadcast.ERROR");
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
		IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.Radio100162.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("com.ixlevan.usakentucky.Radio100162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction("com.ixlevan.usakentucky.Radio100162.PlaylistManager.broadcast.PLAYLIST_SAVED");
		filter.addAction("com.ixlevan.usakentucky.Radio100162.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addAction("com.ixlevan.usakentucky.Radio100162.PlaylistManager.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistReceiver = new PlaylistManagerReceiver();
		if (playlistReceiver != null)
		{
			broadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}
	// Does nothing until the service is connected and playing this playlist. onServiceConnected
	// calls it again.
	updateNowPlayingUi();
}
@Override
public void onStop()
{
	super.onStop();
	// The playlist is saved only when the manager is neither saving nor expanding, so no save is
	// queued while it is busy.
	if (playlistExpandable && !Radio100162_PlaylistManager.isSavingOrExpanding(this))
	{
		savePlaylist();
	}
	if (cacheSyncTask != null)
	{
		// A cache sync still running in the background is cancelled, and the next start needs a
		// new task.
		cacheSyncTask.cancel(true);
		cacheSyncTask = null;
	}
	if (audioServiceBound)
	{
		unbindService(audioConnection);
		audioServiceBound = false;
		audioBindRequested = false;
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
	// The cached views are dropped so setTrackTitle and resetProgress look them up again later.
	trackTitleView = null;
	seekBar = null;
	// Collapses the refresh spinner and clears progressStartPending.
	stopRefreshProgress();
}
@Override
public boolean onCreateOptionsMenu(Menu menu)
{
MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.radio_list_options_menu, menu);
	// When share is enabled it is shown as an action if there is room, with the share icon.
	// Otherwise it is removed from the menu.
	if (showShareAction)
	{
		MenuItem shareMenuItem = menu.findItem(R.id.share);
		if (shareMenuItem != null)
		{
			shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
	}
	else
	{
		menu.removeItem(R.id.share);
	}
	// The refresh item stays only when the playlist needs refreshing. If startRefreshProgress was
	// called before the menu existed, progressStartPending makes the spinner start now.
	if (refreshNeeded)
	{
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (progressStartPending)
		{
			startRefreshProgress();
		}
	}
	else
	{
		refreshMenuItem = null;
		menu.removeItem(R.id.refresh);
	}
	// The base class's three-argument overload finishes building the menu.
	return super.onCreateOptionsMenu(inflater, menu, false);
}
@Override
public boolean onPrepareOptionsMenu(Menu menu)
{
	return super.onPrepareOptionsMenu(menu);
}
@Override
public void onDelayedAdLoad()
{
	super.onDelayedAdLoad();
	// The delayed ad is loaded into the same layout onCreate used.
	AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
}
@Override
public void onDestroy()
{
	if (currentTask != null)
	{
		// A running track-info lookup is cancelled so its callback does not show a dialog after
		// the screen is destroyed.
		currentTask.cancel(true);
		currentTask = null;
	}
	pendingItem = null;
	audioService = null;
	super.onDestroy();
}

private static String getEventName()
{
	// Returns "radio_event": "Radio" in lower case followed by "_event".
	return "Radio".toLowerCase() + "_event";
}
@Override
protected String getActivityTypeForAnalytics()
{
	return "Radio";
}
@Override
protected String getActivityTitleForAnalytics()
{
	return getString(R.string.Radio100162_activity_title);
}
@Override
public void onResume()
{
	super.onResume();
}
@Override
public void onPause()
{
	super.onPause();
	// The list position and playback state are saved on every pause, so restoreListPosition can
	// scroll back when the list is rebuilt.
	saveListState();
	// Set by onRetainCustomNonConfigurationInstance and cleared on every pause.
	retainingConfig = false;
}
@Override
protected void onRestart()
{
	super.onRestart();
	// Only an expandable playlist checks the manager on restart. EXPANDED sends a new expand
	// request and shows the spinner. Other statuses besides SAVED change nothing.
	if (playlistExpandable)
	{
		AdManager.refresh();
		PlaylistStatus status = Radio100162_PlaylistManager.getStatus(this);
		if (status == PlaylistStatus.EXPANDED)
		{
			refreshPlaylist();
		}
		else if (status == PlaylistStatus.SAVED)
		{
			// The playlist was saved while we were away; load the saved playlist.
			loadPlaylist(86400000L);
		}
	}
}
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data)
{
	// This is the return from the system write-settings screen. If the permission is now granted
	// and a request is pending, the storage permission step follows. If it is still denied, the
	// pending request is dropped.
	if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
	{
		if (canWriteSettings())
		{
			if (pendingRequestCode != -1 && pendingItemIndex != -1)
			{
				handleStoragePermission(pendingRequestCode, pendingItemIndex);
			}
		}
		else
		{
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}
	super.onActivityResult(requestCode, resultCode, data);
}
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
{
	// Request codes 1, 2 and 3 are the ones handleStoragePermission uses, and each maps to one
	// RingtoneManager type. Any other code goes to super.
	switch (requestCode)
	{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
	}
	// The pending request is cleared whatever the outcome, so an old row index is never reused by
	// a later grant.
	pendingRequestCode = -1;
	pendingItemIndex = -1;
}
/**
 * Each time BlinkController runs it, the time view's visibility flips, which makes it blink while
 * playback is paused. stopBlinking stops it and leaves the view visible.
 */
private BlinkController blinker = new BlinkController(new Runnable()
{
@Override
public void run()
{
	if (currentTimeView != null)
	{
		currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
		blinkVisible = !blinkVisible;
	}
}});
private void startRefreshProgress()
{
	// Without a refresh menu item yet, the wish is kept in progressStartPending and
	// onCreateOptionsMenu starts the spinner later. Otherwise the item's action view is expanded
	// at once.
	if (refreshMenuItem != null)
	{
		MenuItemCompat.expandActionView(refreshMenuItem);
		progressStartPending = false;
	}
	else
	{
		progressStartPending = true;
	}
}
private void stopRefreshProgress()
{
	if (refreshMenuItem != null)
	{
		MenuItemCompat.collapseActionView(refreshMenuItem);
	}
	progressStartPending = false;
}
/**
 * True while the track-info dialog is on screen. onPrepareDialog fills the dialog only when it is
 * set.
 */
boolean showingTrackInfo;
/**
 * A uri that differsFromLastBad compares against. It is restored from and saved to the bundle
 * under "LastBad7Html".
 */
volatile String lastBadHtml;
private View trackInfoView;
/**
 * Vertical scroll of the dialog's description, saved across recreation and applied after layout in
 * onPrepareDialog.
 */
int trackInfoScrollY;
String trackInfoTitle;
String trackInfoAlbum;
String trackInfoArtist;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;
private static boolean enabled = true;
/**
 * The running track-info task, kept so the progress dialog's cancel and onDestroy can stop it.
 */
TrackInfoTask currentTask;
/**
 * The item whose info is being fetched. It is parcelled as "GettingTrackInfo", so onPrepareDialog
 * can start the lookup again when the progress dialog is shown after recreation.
 */
AudioItem pendingItem;

private boolean differsFromLastBad(String html)
{
	// False for null or for the uri saved in lastBadHtml. The progress dialog then skips the
	// network lookup for that live stream and shows empty info.
	return html != null && !html.equals(lastBadHtml);
}
void showTrackInfo(final AudioItem item, final TrackInfo2 info)
{
	// Task state is cleared at once, but the dialog work is posted to the handler. This method can
	// be reached from task callbacks, and the posted work runs on the handler's thread.
	currentTask = null;
	pendingItem = null;
	if (handler != null)
	{
		handler.post(new Runnable()
		{
		@Override
		public void run()
		{
			// Order matters: the progress dialog is removed and the fields are filled before
			// TRACK_INFO_DIALOG is shown, because onPrepareDialog reads those fields.
			removeDialog(TRACK_INFO_PROGRESS_DIALOG);
			setTrackInfo(item, info);
			trackInfoScrollY = 0;
			showingTrackInfo = true;
			showDialog(TRACK_INFO_DIALOG);
			differsFromLastBad(item.uri);
		}});
	}
}
private void setTrackInfo(AudioItem item, TrackInfo2 info)
{
String status;
	// TrackInfo2.empty() is compared by reference, so only that exact object counts as "no info".
	if (info != null && info != TrackInfo2.empty())
	{
		String endl = System.getProperty("line.separator");
		if (info.getSongTitle().length() > 0)
		{
			// For item "Station" and song "Live Set", the title becomes "Station", two line
			// breaks, then "Live Set".
			trackInfoTitle = item.title + endl + endl + info.getSongTitle();
		}
		else
		{
			trackInfoTitle = item.title;
		}
		// A status of 0 selects the offline string and any other value the online one. Listener
		// counts and bitrate follow, one per line.
		status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl +
			getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endl +
			getString(R.string.metadata_peak_listeners, info.peakListeners) + endl +
			getString(R.string.metadata_max_listeners, info.maxListeners) + endl +
			getString(R.string.metadata_bitrate, info.bitrate);
	}
	else
	{
		trackInfoTitle = item.title;
		status = "";
	}
	trackInfoShoutcast = status;
	// Artist, album and year are always emptied, so onPrepareDialog hides those three sections for
	// this dialog.
	trackInfoArtist = "";
	trackInfoAlbum = "";
	trackInfoYear = "";
	trackInfoDescription = item.description;
}
/**
 * Managed-dialog ids. showDialog and removeDialog use them, and onCreateDialog and onPrepareDialog
 * switch on them.
 */
final static private int TRACK_INFO_DIALOG = 2;
final static private int TRACK_INFO_PROGRESS_DIALOG = 3;
@Override protected Dialog onCreateDialog(int id)
{
	Dialog dialog = null;
	switch (id)
	{
		case TRACK_INFO_DIALOG:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Both OK and cancel clear showingTrackInfo, so the dialog is not restored
					// after recreation.
					showingTrackInfo = false;
				}})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}});
			dialog = builder.create();
			break;
		case TRACK_INFO_PROGRESS_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener()
				{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancel only has an effect while a task is running. It stops the task,
					// forgets the item and removes the progress dialog, so no later callback opens
					// the info dialog.
					if (currentTask != null)
					{
						currentTask.cancel(true);
						currentTask = null;
						pendingItem = null;
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
	}
	return dialog;
}


@Override
protected void onPrepareDialog(int id, Dialog dialog)
{
	super.onPrepareDialog(id, dialog);
	// This runs on every showDialog. The info dialog is refilled from the trackInfo fields each
	// time, and the progress dialog starts a new lookup each time.
	if (id == TRACK_INFO_DIALOG)
	{
		if (showingTrackInfo && trackInfoView != null)
		{
			TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null)
			{
				String s = trackInfoTitle;
				// A null or empty title falls back to the "track has no title" string.
				if (s == null || s.length() == 0)
				{
					s = getString(R.string.track_has_no_title);
				}
				titleTextView.setText(s);
			}
			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// Each of the five sections follows the same rule. Its heading, divider and text are
			// shown with the value when it is non-empty, and all three are hidden otherwise.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription  != null && trackInfoDescription .length() > 0)
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Restore the scroll position once the scroll view has been laid out.
						scrollView.post(new Runnable()
						{
						@Override
						public void run()
						{
							scrollView.scrollTo(0, trackInfoScrollY);
						}});
					}
				}
			}
			else
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
		}
	}
	else if (id == TRACK_INFO_PROGRESS_DIALOG)
	{
	// The lookup source depends on the item. Live streams use StreamInfoTask, bundled assets use
	// AssetInfoTask, and anything else uses RemoteInfoTask. Each reports back through
	// showTrackInfo.
	final AudioItem item = pendingItem;
		if (item != null)
		{
			if (item.type.isLiveStream())
			{
				if (differsFromLastBad(item.uri))
				{
					pendingItem = item;
					StreamInfoTask.Listener caller = new StreamInfoTask.Listener()
					{
					@Override
					public void onResolved(TrackInfo2 info)
					{
						showTrackInfo(item, info);
					}};
					StreamInfoTask task = new StreamInfoTask(caller);
					currentTask = task;
					// The task receives the stream uri. onResolved hands the result to
					// showTrackInfo, which closes the progress dialog and opens the info dialog.
					task.execute(new String[] { item.uri });
				}
				else
				{
					showTrackInfo(item, TrackInfo2.empty());
				}
			}
			else
			{
				pendingItem = item;
				// The callback is built from this activity and the item.
				TrackInfoCallback caller = new Radio100162$16(this, item);
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(caller);
					currentTask = task;
					try
					{
						String s = item.uri;
						// Asset paths are relative to the playlist folder when it is set. For
						// example, folder "Radio100162" and uri "a.mp3" open "Radio100162/a.mp3".
						if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
						{
							s = playlist.folder + "/" + s;
						}
						AssetFileDescriptor afd = getAssets().openFd(s);
						task.execute(new AssetFileDescriptor[] { afd });
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
						currentTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
							@Override
							public void run()
							{
								showTrackInfo(item, TrackInfo2.empty());
							}});
						}
					}
				}
				else
				{
					RemoteInfoTask task = new RemoteInfoTask(caller);
					currentTask = task;
					task.execute(new String[] { item.uri });
				}
			}
		}
		else
		{
			// With no pending item there is nothing to look up, and the progress dialog removes
			// itself through a posted call.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
				@Override
				public void run()
				{
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
				}});
			}
		}
	}
}
private void applyColorTheme(int color)
{
	// -1 means: take the control color from the toolbar theme.
	if (color == -1)
	{
		// With no toolbar theme, controlColor keeps its earlier value. On the first call that is
		// the field's starting value.
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
			this.controlColor = color;
		}
	}
	else
	{
		this.controlColor = color;
	}
	// The accent color defaults to the control color, and the theme's accent replaces it only when
	// a toolbar theme exists.
	this.controlColorAccent = this.controlColor;
	int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
	if (themeResId != 0)
	{
		this.controlColorAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.controlColor);
	}
	ImageView play = (ImageView)findViewById(R.id.play);
	if (play != null)
	{
		// SRC_IN tints only the drawn pixels of each button icon with the control color.
		play.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
	}
	ImageView pause = (ImageView)findViewById(R.id.pause);
	if (pause != null)
	{
		pause.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
	}
	TextView t = (TextView)findViewById(R.id.track_title);
	if (t != null)
	{
		t.setTextColor(this.controlColor);
	}
	t = (TextView)findViewById(R.id.time_current);
	if (t != null)
	{
		t.setTextColor(this.controlColor);
	}
	ImageView stop = (ImageView)findViewById(R.id.stop);
	if (stop != null)
	{
		stop.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
	}
}
/**
 * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
 */
private boolean retainingConfig;
@Override
public Object onRetainCustomNonConfigurationInstance()
{
	retainingConfig = true;
	return super.onRetainCustomNonConfigurationInstance();
}
@Override
public void onSaveInstanceState(Bundle savedInstanceState)
{
	super.onSaveInstanceState(savedInstanceState);
	// The keys written here must match the ones onCreate reads. The scroll position is read from
	// the live dialog view only while the dialog is showing.
	if (pendingItem != null)
	{
		savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
	}
	savedInstanceState.putString("LastBad7Html", lastBadHtml);
	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	if (showingTrackInfo && trackInfoView != null)
	{
		View view = trackInfoView.findViewById(R.id.scrollview);
		if (view != null)
		{
			trackInfoScrollY = view.getScrollY();
			savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
		}
	}
	savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
	savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
	savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
	savedInstanceState.putString("TrackInfoYear", trackInfoYear);
	savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
	savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
	savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
	savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	savedInstanceState.putString("StatusText", statusText);
}
@Override
protected void onUserLeaveHint()
{
}
private void setTrackTitle(String title)
{
	// statusText is updated even when no title view exists, so the text survives into the saved
	// state.
	statusText = title;
	if (trackTitleView == null)
	{
		trackTitleView = (TextView)findViewById(R.id.track_title);
	}
	if (trackTitleView != null)
	{
		trackTitleView.setText(title);
	}
}
public class AudioServiceReceiver extends BroadcastReceiver
{
@Override
public void onReceive(Context context, Intent intent)
{
final String action = intent.getAction();
	// Broadcasts are ignored unless the service's playlist is this screen's playlist, so another
	// playlist's playback never changes these controls.
	if (!isPlayingOurPlaylist())
	{
		return;
	}
	if ("com.ixlevan.usakentucky.broadcast.STATE_CHANGED".equals(action))
	{
		String stateString = intent.getStringExtra("com.ixlevan.usakentucky.extra.STATE");
		// valueOf throws if the state extra is missing or is not a PlaybackState name.
		AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
		switch (state)
		{
			case Stopped:
				resetProgress();
				updatePlayPauseButtons(false);
				stopBlinking();
				{
				// On stop the title is cleared unless it already shows the no_track text. If it
				// shows a song name, it becomes "".
				boolean hasNoTrackText = statusText != null && statusText.equals(getString(R.string.no_track));
					if (statusText != null && !hasNoTrackText)
					{
						setTrackTitle("");
					}
				}
				break;
			case Paused:
				updatePlayPauseButtons(false);
				// While paused, the time display blinks and the play button shows.
				startBlinking();
				break;
			case Preparing:
				if (audioService != null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				updatePlayPauseButtons(true);
				stopBlinking();
				// Preparing resets the bar and the time to the start before the new track plays.
				if (seekBar != null)
				{
					seekBar.setProgress(0);
				}
				setTimeText("0:00");
				break;
			case Playing:
				updateNowPlayingUi();
				updatePlayPauseButtons(true);
				stopBlinking();
				break;
			default:
				break;
		}
		// Every state change redraws all rows, so per-row play state stays current.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}
	else if ("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED".equals(action))
	{
		if (seekBar != null)
		{
			// The position defaults to 0 when the extra is missing. It updates the bar when one is
			// known and always updates the time text.
			int position = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
			seekBar.setProgress(position);
			setTimeText(TimeFormatter.format(position));
		}
		else
		{
			int position = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
			setTimeText(TimeFormatter.format(position));
		}
	}
	else if ("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	{
		String nowPlayingText = intent.getStringExtra("com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT");
		String text = nowPlayingText;
		// An empty now-playing text shows the no_track string. A real text that arrives while the
		// service is stopped clears the title instead, unless the title already reads no_track.
		if (text == null || text.length() == 0)
		{
			text = getString(R.string.no_track);
		}
		else
		{
			if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
			{
				boolean hasNoTrackText = statusText != null && statusText.equals(getString(R.string.no_track));
				if (statusText != null && !hasNoTrackText)
				{
					text = "";
				}
			}
		}
		setTrackTitle(text);
	}
	else if ("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED".equals(action))
	{
	}
	else if ("com.ixlevan.usakentucky.broadcast.ERROR".equals(action))
	{
		String error = intent.getStringExtra("com.ixlevan.usakentucky.extra.ERROR_MESSAGE");
		if (error != null)
		{
			// Errors take over the title line. A missing message leaves the title as it was.
			setTrackTitle(error);
		}
	}
}
}
final class  CacheSyncTask extends AsyncTask<Void, Boolean, Boolean>
{
Radio100162 activity;
@Override
protected Boolean doInBackground(Void... params)
{
boolean touched = false;
	if (activity.playlist != null && activity.audioCacheService != null)
	{
		// online comes from NetworkState.isStorageAvailable(). When it is false, every downloaded
		// entry counts as missing below.
		boolean online = NetworkState.isStorageAvailable();
		boolean useWifi = NetworkState.isAvailable();
		if (activity.audioService != null)
		{
			boolean playlistIsLoaded = activity.playlist.isSameAs(activity.audioService.getPlaylist());
			// When the service holds another playlist, AudioItem.empty() stands in for the current
			// item, so currentMatches is false for every row.
			AudioItem currentItem = playlistIsLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
			int count = activity.playlist.size();
			for (int i = 0; i < count && !isCancelled(); ++i)
			{
				AudioItem item = activity.playlist.getItem(i);
				if (item == null)
				{
					continue;
				}
				String fromUri = item.uri;
				boolean currentMatches = item.isSameAs(currentItem);
				if (activity.audioCacheService.hasEntry(fromUri))
				{
					CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
					if (cacheItem.downloaded)
					{
						// user file
						boolean exists = online && activity.cachedFileExists(cacheItem.fileName);
						// A user download whose file is gone is marked as not downloaded.
						if (!exists)
						{
							activity.audioCacheService.setDownloaded(fromUri, false);
							touched = true;
						}
					}
					else
					{
						// system file
						CacheItem.CacheState state = cacheItem.state;
						// An entry in DOWNLOADED state is promoted to downloaded when its file
						// exists, and reset to NONE otherwise. Either way the list needs a redraw.
						if (state == CacheItem.CacheState.DOWNLOADED)
						{
							boolean exists = online && activity.cachedFileExists(cacheItem.fileName);
							if (exists)
							{
								activity.audioCacheService.setDownloaded(fromUri, true);
							}
							else
							{
								activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
							}
							touched = true;
						}
					}
					CacheItem.CacheState state = cacheItem.state;
					// Queued downloads are retried only when NetworkState.isAvailable() is true,
					// and only for downloadable items that are not live streams.
					if (useWifi && state == CacheItem.CacheState.QUEUED)
					{
						// Retry a queued download.
						if (item.isDownloadable() && !item.type.isLiveStream())
						{
							activity.audioCacheService.download(item.uri);
						}
					}
					else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
					{
						// An entry still marked as playing or streaming is set to STOPPED unless
						// it is the service's current track on this playlist.
						if (!playlistIsLoaded || !currentMatches)
						{
							activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
							touched = true;
						}
					}
				}
				// Mirror the player state of the current track in the cache.
				if (playlistIsLoaded)
				{
					// The current track's cache state copies the player: STREAMING or PLAYING
					// while playing, PAUSED while paused.
					if (currentMatches)
					{
						if (activity.audioService.isPlaying())
						{
							if (activity.audioService.isStreaming())
							{
								activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
							}
							else
							{
								activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
							}
							touched = true;
						}
						else if (activity.audioService.isPaused())
						{
							activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
							touched = true;
						}
					}
				}
			}
		}
		else
		{
			int count = activity.playlist.size();
			for (int i = 0; i < count && !isCancelled(); ++i)
			{
				AudioItem item = activity.playlist.getItem(i);
				if (item == null)
				{
					continue;
				}
				String fromUri = item.uri;
				if (activity.audioCacheService.hasEntry(fromUri))
				{
					CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
					if (cacheItem.downloaded)
					{
						// user file
						boolean exists = online && activity.cachedFileExists(cacheItem.fileName);
						if (!exists)
						{
							activity.audioCacheService.setDownloaded(fromUri, false);
							touched = true;
						}
					}
					else
					{
						// system file
						CacheItem.CacheState state = cacheItem.state;
						if (state == CacheItem.CacheState.DOWNLOADED)
						{
							boolean exists = online && activity.cachedFileExists(cacheItem.fileName);
							if (exists)
							{
								activity.audioCacheService.setDownloaded(fromUri, true);
							}
							else
							{
								activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
							}
							touched = true;
						}
					}
				}
			}
		}
	}
	return touched;
}
@Override
protected final void onPostExecute(Boolean touched)
{
	// The list is redrawn only when the pass finished and changed something.
	if (!isCancelled() && touched)
	{
		if (activity.recyclerView != null)
		{
			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}
}
@Override
protected final void onCancelled()
{
}
}
private boolean audioBindRequested = false;
private boolean cacheServiceBound = false;
private ServiceConnection audioConnection = new ServiceConnection()
{
@Override
public void onServiceConnected(ComponentName className, IBinder iBinder)
{
	// The service is reached through the binder's reference. audioServiceBound is set before the
	// UI update, which then shows the current state.
	ServiceBinder binder = (ServiceBinder) iBinder;
	audioService = (AudioService) binder.serviceReference.get();
	audioServiceBound = true;
	updateNowPlayingUi();
	if (audioService != null && isPlayingOurPlaylist())
	{
		if (audioService.getState() == AudioService.PlaybackState.Paused)
		{
			startBlinking();
		}
	}
	if (playlist != null && audioService != null)
	{
	Playlist servicePlaylist = audioService.getPlaylist();
		// A service with no playlist, or an empty one, takes this screen's playlist with auto-play
		// off.
		if (servicePlaylist == null || servicePlaylist.size() == 0)
		{
			// The audio service doesn't have a playlist yet; set it.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
		}
		else
		{
			final boolean isOurPlaylist = playlist.isSameAs(servicePlaylist);
			if (isOurPlaylist)
			{
				// When the service already holds this playlist, the service's instance is adopted
				// here and in the adapter, so both share one current index and state.
				playlist = servicePlaylist;
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(servicePlaylist);
				}
			}
		}

		// An explicit track index takes priority over autoPlayPending. Playback starts only if the
		// service is stopped, or paused on another playlist: "||" binds weaker than "&&". For
		// example, a service paused on this playlist does not restart. Both flags are cleared
		// afterwards, so this happens once.
		if (autoPlayTrack >= 0)
		{
			if (audioService.isStopped() || audioService.isPaused() && !isPlayingOurPlaylist())
			{
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlayPending = false;
		}
		else if (autoPlayPending)
		{
			if (audioService.isStopped() || audioService.isPaused() && !isPlayingOurPlaylist())
			{
				playTrack(0);
			}
			autoPlayPending = false;
		}
	}
}
@Override
public void onServiceDisconnected(ComponentName className)
{
	audioServiceBound = false;
}
};
public class AudioCacheServiceReceiver extends BroadcastReceiver
{
@Override
public void onReceive(Context context, Intent intent)
{
}
}
private ServiceConnection cacheConnection = new ServiceConnection()
{
@Override
public void onServiceConnected(ComponentName className, IBinder iBinder)
{
	// On connect, "audio_cache.dat" is selected as the cache, then "Radio100162_cache.dat" is
	// preloaded.
	ServiceBinder binder = (ServiceBinder) iBinder;
	audioCacheService = (AudioCacheService) binder.serviceReference.get();
	cacheServiceBound = true;
	audioCacheService.selectCache("audio_cache.dat");
	audioCacheService.preloadCache("Radio100162_cache.dat");
}
@Override
public void onServiceDisconnected(ComponentName className)
{
	cacheServiceBound = false;
	cacheHelper = null;
}
};
@Override
public boolean onContextItemSelected(MenuItem item)
{
	boolean handled = false;
	// Context items carry the playlist row as their item id and the action as their group id, as
	// onCreateItemContextMenu adds them.
	int listIndex = item.getItemId();
	if (listIndex != RecyclerView.NO_POSITION)
	{
		handled = true;
		int groupId = item.getGroupId();
		Intent intent = null;
		switch (groupId)
		{
			case CONTEXT_GROUP_PLAY:
			case CONTEXT_GROUP_PLAY_IN_STREAMING_MODE:
				{
					playTrack(listIndex);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			// Queues a download that starts playback when done. The service is handed a
			// PendingIntent for the PLAY action, plus a nested PendingIntent that asks the
			// playlist manager to load "Radio100162_playlist.json". Each gets a fresh
			// IdGenerator.next() request code, which keeps it distinct from earlier PendingIntents
			// with equal intents.
			case CONTEXT_GROUP_QUEUE_DOWNLOAD_IN_STREAMING_MODE:
				if (playlist != null)
				{
					final AudioItem selectedItem = playlist.getItem(listIndex);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						Intent playIntent = null;
						int requestCode = -1;
						requestCode = IdGenerator.next();
						Playlist playlist = this.playlist;
						String title = selectedItem.title;
						playIntent = new Intent("com.ixlevan.usakentucky.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", listIndex);
						playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
						if (playlist != null)
						{
							playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX", Radio100162_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.ixlevan.usakentucky.extra.TITLE", title);
						}
						Intent loadIntent = Radio100162_PlaylistManager.createLoadIntent(this, "Radio100162_playlist.json");
						playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case CONTEXT_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem selectedItem = playlist.getItem(listIndex);
					if (selectedItem != null)
					{
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			case CONTEXT_GROUP_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(listIndex);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						if (audioCacheService == null)
						{
							intent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
						{
							audioCacheService.download(selectedItem.uri);
						}
					}
				}
				break;
			case CONTEXT_GROUP_CLEAR_PROGRESS:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					// Clearing the progress of the track the service is playing stops playback
					// first, then zeroes its saved byte progress. For other rows only the bytes
					// are zeroed, and only when the cache service is bound.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.setProgressBytes(playlist.getUri(listIndex), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgressBytes(playlist.getUri(listIndex), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_GROUP_DELETE:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(listIndex);
					if (selectedItem != null)
					{
						if (audioCacheService == null)
						{
							intent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
						else
						{
							audioCacheService.deleteCached(selectedItem.uri);
						}
					}
				}
				break;
			case CONTEXT_GROUP_PAUSE:
				// Pause and stop apply only to the service's current track on this playlist. Other
				// rows are ignored.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case CONTEXT_GROUP_STOP:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case CONTEXT_GROUP_RINGTONE:
				// The two permission steps run in order: write-settings first, then storage. The
				// codes are 1 for ringtone, 3 for alarm and 2 for notification, as
				// onRequestPermissionsResult expects.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						handleStoragePermission(1, listIndex);
					}
					else
					{
						requestWriteSettingsPermission(1, listIndex);
					}
				}
				break;
			case CONTEXT_GROUP_ALARM:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						handleStoragePermission(3, listIndex);
					}
					else
					{
						requestWriteSettingsPermission(3, listIndex);
					}
				}
				break;
			case CONTEXT_GROUP_NOTIFICATION:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						handleStoragePermission(2, listIndex);
					}
					else
					{
						requestWriteSettingsPermission(2, listIndex);
					}
				}
				break;
			case CONTEXT_GROUP_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(listIndex);
					if (selectedItem != null)
					{
						// Showing the progress dialog starts the lookup: onPrepareDialog reads
						// pendingItem and launches the task.
						pendingItem = selectedItem;
						showDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
				break;
			case CONTEXT_GROUP_SHARE:
				if (shareEnabled)
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(listIndex);
						if (selectedItem != null)
						{
							String listeningToText = describeItem(selectedItem);
							if (listeningToText.length() == 0)
							{
								String title = ColorUtils.getColorName(this, appTitleIndex);
								listeningToText = getString(R.string.listening_to, title);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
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
						startActivity(intent);
					}
				}
				break;
			default:
				handled = false;
				break;
		}
	}
	return handled || super.onContextItemSelected(item);
}
@Override
public void onCreateItemContextMenu(ContextMenu menu, int listIndex)
{
	// Only rows with a valid index get a menu. Track info needs a non-null item, and the ringtone
	// entry also needs telephony.
	if (playlist != null && playlist.isValidIndex(listIndex))
	{
		AudioItem item = playlist.getItem(listIndex);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_GROUP_TRACK_INFO, listIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony())
		{
			menu.add(CONTEXT_GROUP_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(CONTEXT_GROUP_NOTIFICATION, listIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(CONTEXT_GROUP_ALARM, listIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(CONTEXT_GROUP_SHARE, listIndex, 0, R.string.audio_context_menu_share);
		}
	}
}
private String describeItem(AudioItem item)
{
String text = "";
	if (item != null)
	{
		String title = item.title;
		if (title != null && title.length() > 0)
		{
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			// Details go in parentheses after the title, comma-separated, and missing parts are
			// skipped. For example, title "Song" with artist "A" and year "1999" gives "Song (A,
			// 1999)". Album "B" with year "1999" gives "Song (B, 1999)", and year alone gives
			// "Song (1999)".
			if (hasArtist || hasAlbum || hasYear)
			{
				String details = title + " (";
				if (hasArtist)
				{
					details += artist;
					if (hasAlbum)
					{
						details += ", " + album;
					}
					if (hasYear)
					{
						details += ", " + year;
					}
				}
				else if (!hasAlbum)
				{
					if (hasYear)
					{
						details += year;
					}
				}
				else
				{
					details += album;
					if (hasYear)
					{
						details += ", " + year;
					}
				}
				title = details + ")";
			}
			// A shareable uri is added after one space. With no title the bare uri is used, and
			// the result is always wrapped in the listening_to string, even when the text is
			// empty.
			text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
		}
		else
		{
			if (item.uri != null && item.uri.length() > 0)
			{
				text = item.uri;
			}
		}
	}
	return getString(R.string.listening_to, text);
}
private SharedPreferences getPrefs()
{
	// One named preferences file holds shuffle and repeat modes. The list position and player
	// state use the activity's own getPreferences file instead.
	return getSharedPreferences("com.ixlevan.usakentucky.AudioActivity", MODE_PRIVATE);
}
private boolean isPlayingOurPlaylist()
{
	// False when the service, the playlist or the match is missing. isSameAs decides the match,
	// not object identity.
	boolean isPlayingOurPlaylist = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	return isPlayingOurPlaylist;
}
private static boolean isExternalStorageMounted()
{
	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
}
private boolean canWriteSettings()
{
	boolean canWriteSettings = true;
	// Before Android M, writing system settings needs no runtime grant, so this is true.
	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	{
		canWriteSettings = Settings.System.canWrite(this);
	}
	return canWriteSettings;
}
private boolean hasTelephony()
{
boolean hasTelephony = false;
TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
	if (manager == null)
	{
		// A missing TelephonyManager is treated as having telephony.
		hasTelephony = true;
	}
	else
	{
		hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	return hasTelephony;
}
private boolean cachedFileExists(String fileName)
{
	// False unless the cache service is bound and the file name is non-empty. Only then is the
	// cached path checked on disk.
	return audioCacheService != null && fileName != null && fileName.length() > 0
		&& new File(audioCacheService.getCachedFilePath(fileName)).exists();
}
/**
 * Whether the refresh menu item is kept. It is set for expandable playlists and saved across
 * recreation.
 */
private boolean refreshNeeded;
private boolean progressStartPending;
/**
 * Null whenever the menu has no refresh item. startRefreshProgress then defers the spinner.
 */
private MenuItem refreshMenuItem;
private int displayRotation = -1;

private int controlColor = -536870913;
private int controlColorAccent = -536870913;
/**
 * These flags control which row context-menu entries appear and which actions run, and whether
 * share is shown in the options menu.
 */
private boolean ringtoneEnabled = true;
private boolean notificationEnabled = true;
private boolean alarmEnabled = true;
private boolean shareEnabled = true;
private boolean showShareAction = true;
private void restoreListPosition()
{
	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	if (prefs != null)
	{
		// Defaults to the top row when nothing was saved.
		int listIndex = prefs.getInt(ListViewPositionKey, 0);
		if (layoutManager != null)
		{
			layoutManager.scrollToPosition(listIndex);
		}
	}
}
private void saveListState()
{
	if (layoutManager != null)
	{
		// The first fully visible row is saved. NO_POSITION, which happens when no row is fully
		// visible, is saved as row 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION)
		{
			listIndex = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt(ListViewPositionKey, listIndex);
				if (playlist != null)
				{
					editor.putString(PlayerStateKey, playlist.playbackState.name());
					editor.putInt(CurrentTrackKey, playlist.getCurrentIndex());
				}
				// commit writes synchronously before the method returns.
				editor.commit();
			}
		}
	}
}
/**
 * Context-menu group ids. onContextItemSelected dispatches on them, so they must stay distinct.
 */
static final int CONTEXT_GROUP_RINGTONE = 1;
static final int CONTEXT_GROUP_NOTIFICATION = 2;
static final int CONTEXT_GROUP_ALARM = 3;
static final int CONTEXT_GROUP_SHARE = 4;
static final int CONTEXT_GROUP_TRACK_INFO = 6;
static final int CONTEXT_GROUP_QUEUE_DOWNLOAD_IN_STREAMING_MODE = 11;
static final int CONTEXT_GROUP_DOWNLOAD = 12;
static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
static final int CONTEXT_GROUP_PLAY = 14;
static final int CONTEXT_GROUP_PLAY_IN_STREAMING_MODE = 15;
static final int CONTEXT_GROUP_PAUSE = 16;
static final int CONTEXT_GROUP_STOP = 17;
static final int CONTEXT_GROUP_CLEAR_PROGRESS = 18;
static final int CONTEXT_GROUP_DELETE = 19;
private void updatePlayPauseButtons(boolean playing)
{
// Pause shows only while playing this screen's playlist. Otherwise play shows, even when another
// playlist is playing.
boolean ourPlaylist = playing && isPlayingOurPlaylist();
	if (playButton == null)
	{
		playButton = (ImageButton)findViewById(R.id.play);
	}
	if (playButton != null)
	{
		if (ourPlaylist)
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
		pauseButton = (ImageButton)findViewById(R.id.pause);
	}
	if (pauseButton != null)
	{
		if (ourPlaylist)
		{
			pauseButton.setVisibility(View.VISIBLE);
		}
		else
		{
			pauseButton.setVisibility(View.GONE);
		}
	}
}
private void setShuffleMode(Playlist.ShuffleMode mode, String message)
{

	if (playlist != null)
	{
		// The mode is written to both the activity's and the service's playlist objects, which may
		// be the same instance, and then persisted so getShuffleMode returns it.
		playlist.shuffleMode = mode;
	}
Playlist audioServicePlaylist = null;
	if (audioService != null)
	{
		audioServicePlaylist = audioService.getPlaylist();
	}
	if (audioServicePlaylist != null)
	{
		audioServicePlaylist.shuffleMode = mode;
	}
	SharedPreferences prefs = getPrefs();
	if (prefs != null)
	{
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null)
		{
			editor.putString(ShuffleModeKey, mode.name());
			editor.commit();
		}
	}
	// Menu choices pass null and change quietly. The shuffle button passes a message.
	if (message != null && message.length() > 0)
	{
		showToast(message);
	}
}
private void showToast(String message)
{
	if (message != null && message.length() > 0)
	{
		if (toast == null)
		{
			// One Toast is reused, so quick successive changes replace its text instead of
			// stacking toasts.
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}
}
private void setRepeatMode(Playlist.RepeatMode mode, String message)
{
	if (audioService != null)
	{
		// The service applies the repeat mode through its own method, while the local playlist
		// field is set directly. The persisted name is read back under RepeatModeKey.
		audioService.setRepeatMode(mode);
	}
	if (playlist != null)
	{
		playlist.repeatMode = mode;
	}
	SharedPreferences prefs = getPrefs();
	if (prefs != null)
	{
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null)
		{
			editor.putString(RepeatModeKey, mode.name());
			editor.commit();
		}
	}
	if (message != null && message.length() > 0)
	{
		showToast(message);
	}
}
private Playlist.ShuffleMode getShuffleMode()
{
Playlist.ShuffleMode result = null;
SharedPreferences prefs = getPrefs();
String savedMode = prefs != null ? prefs.getString(ShuffleModeKey, null) : null;
	if (savedMode != null)
	{
		// valueOf throws if the stored name is not a ShuffleMode constant.
		result = Playlist.ShuffleMode.valueOf(savedMode);
	}
	// Without a saved choice, the mode comes from the playlist, then the service, then SEQUENTIAL.
	if (result == null)
	{
		if (playlist != null)
		{
			result = playlist.shuffleMode;
		}
		else if (audioService != null)
		{
			result = audioService.getShuffleMode();
		}
		else
		{
			result = Playlist.ShuffleMode.SEQUENTIAL;
		}
	}
	return result;
}
@Override
public void onClick(View view)
{
	if (view != null)
	{
		int viewId = view.getId();
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				// Play sends the service this playlist and its current index, or 0 without a
				// playlist.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// While the service plays this playlist, it moves the track. Otherwise only the local
			// playlist cursor moves and the rows redraw.
			if (isPlayingOurPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingOurPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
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
		else if (viewId == R.id.indicator_shuffle)
		{
			// The shuffle button toggles the saved mode and shows a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist it starts from
// OFF, so the first tap gives ONE_TRACK.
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
		}
	}
}
// Save and restore key
private static final String PlayerStateKey = "playerState";
/**
 * CurrentTrackKey and ListViewPositionKey go to getPreferences. ShuffleModeKey and RepeatModeKey
 * go to the getPrefs file.
 */
private static final String CurrentTrackKey = "currentTrack";
private static final String ShuffleModeKey = "PLAYLIST_MODE";
private static final String RepeatModeKey = "REPEAT_MODE";
private static final String ListViewPositionKey = "listIndex";
private void setTimeText(String text)
{
	// The time view is looked up lazily and cached. Nothing is shown if the layout lacks it.
	if (currentTimeView == null)
	{
		currentTimeView = (TextView)findViewById(R.id.time_current);
	}
	if (currentTimeView != null)
	{
		currentTimeView.setText(text);
	}
}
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
	setTimeText("0:00");
}
private void stopBlinking()
{
	// Acts only when the time view is known. It leaves the view visible so blinking never stops on
	// the hidden phase.
	if (blinker != null && currentTimeView != null)
	{
		blinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}
}
private void startBlinking()
{
	if (blinker != null)
	{
		blinker.start();
	}
}

/**
 * Repeats every 1000 ms while the service plays and stops once it is no longer playing. A position
 * of -1 shows "0:00", and the bar is given -1.
 */
private Runnable progressUpdater = new Runnable()
{
@Override
public void run()
{
	if (audioService == null)
	{
		return;
	}
	if (seekBar != null)
	{
		final int position = audioService.getPosition();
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
		if (audioService.isPlaying())
		{
			seekBar.postDelayed(progressUpdater, 1000);
		}
	}
	else
	{
		final int position = audioService.getPosition();
		if (position != -1)
		{
			setTimeText(TimeFormatter.format(position));
		}
		else
		{
			setTimeText("0:00");
		}
		if (audioService.isPlaying())
		{
			currentTimeView.postDelayed(progressUpdater, 1000);
		}
	}
}};
private void updateNowPlayingUi()
{
	// Only this screen's playlist updates the display. The title is read only when the title view
	// is not cached, which is the case after onStop or playTrack.
	if (audioService != null && isPlayingOurPlaylist())
	{
		boolean mediaIsReady = audioService.hasCurrentTrack();
		if (mediaIsReady)
		{
			if (trackTitleView == null)
			{
				setTrackTitle(audioService.getNowPlayingText());
			}

			int position = audioService.getPosition();
			String text = ((position != -1) ? TimeFormatter.format(position) : "0:00");
			setTimeText(text);

			boolean isPlaying = audioService.isPlaying();
			if (isPlaying && currentTimeView != null)
			{
				// Starts the progressUpdater loop, which keeps itself going while playback
				// continues.
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			setTimeText("0:00");
		}
		boolean mediaIsPlaying = audioService.isPlaying();
		updatePlayPauseButtons(mediaIsPlaying);
	}
}
private int autoPlayTrack = -1;
/**
 * Created during field initialisation, so posted runnables run on the thread that built the
 * activity.
 */
private final Handler handler = new Handler();
private Toast toast = null;
private void loadPlaylist(long maxAgeMilliseconds)
{
	// Asks the manager to load the saved playlist file if it is younger than the given age.
	// Success and failure arrive as LOADED or NOT_LOADED broadcasts, and failure leads to an
	// expand.
	Intent intent = new Intent("com.ixlevan.usakentucky.Radio100162.PlaylistManager.action.LOAD", null, this, Radio100162_PlaylistManager.class);
	intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100162_playlist.json");
	intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
	startService(intent);
}
private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
{
	AlertDialog dialog = new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create();
	dialog.show();
}
private void handleStoragePermission(final int requestCode, int listIndex)
{
	// The request is stored first because the answer arrives later, in onRequestPermissionsResult
	// or in a dialog listener.
	pendingRequestCode = requestCode;
	pendingItemIndex = listIndex;
	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
	{
		// When Android asks for a rationale, an explanation dialog comes first. OK requests the
		// permission with the stored code, and cancel drops the request.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						String[] array = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
						ActivityCompat.requestPermissions(Radio100162.this, array, pendingRequestCode);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}};
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}};
			String message = getString(R.string.file_save_permission_request);
			showPermissionDialog(message, listener, cancelListener);
		}
		else
		{
			String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
			ActivityCompat.requestPermissions(this, permissions, requestCode);
		}
	}
	else
	{
		// With storage already granted, the ringtone service starts at once and the pending
		// request is cleared.
		int ringtoneType;
		switch (requestCode)
		{
			case 1:
				ringtoneType = RingtoneManager.TYPE_RINGTONE;
				startRingtoneService(pendingItemIndex, ringtoneType);
				break;

			case 2:
				ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
				startRingtoneService(pendingItemIndex, ringtoneType);
				break;

			case 3:
				ringtoneType = RingtoneManager.TYPE_ALARM;
				startRingtoneService(pendingItemIndex, ringtoneType);
				break;

			default:
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
}
/**
 * Matched in onActivityResult. It is distinct from the permission request codes 1, 2 and 3.
 */
private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
private void requestWriteSettingsPermission(int requestCode, int listIndex)
{
	pendingRequestCode = requestCode;
	pendingItemIndex = listIndex;
	final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
	{
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch (which)
		{
			case DialogInterface.BUTTON_POSITIVE:
				Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				// Opens this package's write-settings page. The result comes back through
				// onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
				writeSettingsIntent.setData(Uri.parse("package:com.ixlevan.usakentucky"));
				startActivityForResult(writeSettingsIntent, REQUEST_CODE_WRITE_SETTINGS);
				break;

			case DialogInterface.BUTTON_NEGATIVE:
			default:
				pendingRequestCode = -1;
				pendingItemIndex = -1;
				break;
		}
	}};
	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
	{
	@Override
	public void onCancel(DialogInterface dialog)
	{
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}};
	String message = getString(R.string.write_settings_permission_request);
	showPermissionDialog(message, listener, cancelListener);
}
public class SetRingtoneReceiver extends BroadcastReceiver
{
@Override
public void onReceive(Context context, Intent intent)
{
final String action = intent.getAction();
	if ("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET".equals(action))
	{
	}
	else if ("com.ixlevan.usakentucky.SetRingtoneService.ERROR".equals(action))
	{
	}
}
}
private String getRingtoneTypeName(int ringtoneType)
{
String result = "";
	// Throws for any type other than ringtone, notification or alarm. The callers in this class
	// pass only those three.
	switch (ringtoneType)
	{
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
	}
	return result;
}
/**
 *
 * @param pendingItemIndex Index of the item from which to get the ringtone
 */
private void startRingtoneService(int pendingItemIndex, int ringtoneType)
{
	// Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
	// for a ringtone, telephony. The item, folder and type then go to SetRingtoneService.
	if (Radio100162.isExternalStorageMounted())
	{
		if (playlist != null)
		{
			final AudioItem selectedItem = (playlist.isValidIndex(pendingItemIndex) ? playlist.getItem(pendingItemIndex) : null);
			if (selectedItem != null)
			{
				if (selectedItem.type.isLiveStream())
				{
					String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
				else
				{
					if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
		String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
}
public class PlaylistManagerReceiver extends BroadcastReceiver
{
@Override
public void onReceive(Context context, Intent intent)
{
final String action = intent.getAction();
	if ("com.ixlevan.usakentucky.Radio100162.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
	{
		// Whether the service held this playlist, or none, is decided before the playlist field is
		// replaced, because the check compares against the old playlist.
		boolean updateService = true;
		if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
		{
			updateService = false;
		}
		Playlist.RepeatMode existingRepeatMode = Playlist.RepeatMode.OFF;
		Playlist.ShuffleMode existingShuffleMode = getShuffleMode();
		Playlist loadedPlaylist = Radio100162_PlaylistManager.getCurrentPlaylist();
		if (loadedPlaylist != null)
		{
			playlist = loadedPlaylist;
			// Repeat is reset to OFF and shuffle is taken from the saved preference.
			playlist.repeatMode = existingRepeatMode;
			playlist.shuffleMode = existingShuffleMode;
			syncServicePlaylist(playlist);
			updateRecyclerView();
			// After a load the playlist is saved back through the manager.
			savePlaylist();
			if (updateService)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
			}

			updateNowPlayingUi();
			if (audioService != null && isPlayingOurPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					startBlinking();
				}
			}
		}
	}
	else if ("com.ixlevan.usakentucky.Radio100162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
	{
		// A playlist that could not be loaded is rebuilt by expansion.
		refreshPlaylist();
	}
	else if ("com.ixlevan.usakentucky.Radio100162.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
	{
		boolean updateService = true;
		if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
		{
			updateService = false;
		}
		Playlist.RepeatMode existingRepeatMode = Playlist.RepeatMode.OFF;
		Playlist.ShuffleMode existingShuffleMode = getShuffleMode();
		// Same steps as a load, but with no save here, since the expand request asked the manager
		// to save. The spinner always stops.
		Playlist expandedPlaylist = Radio100162_PlaylistManager.getCurrentPlaylist();
		if (expandedPlaylist != null)
		{
			playlist = expandedPlaylist;
			playlist.repeatMode = existingRepeatMode;
			playlist.shuffleMode = existingShuffleMode;
			syncServicePlaylist(playlist);
			updateRecyclerView();
			if (updateService)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
			}
		}
		stopRefreshProgress();
	}
	else if ("com.ixlevan.usakentucky.Radio100162.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
	{
	}
	else if ("com.ixlevan.usakentucky.Radio100162.PlaylistManager.broadcast.ERROR".equals(action))
	{
		String saveOrExpandStatusString = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS");
		if (saveOrExpandStatusString != null)
		{
			// The status extra has to be a PlaylistStatus name. Only an expansion error
			// stops the refresh spinner.
			PlaylistStatus status = PlaylistStatus.valueOf(saveOrExpandStatusString);
			switch (status)
			{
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
private void syncServicePlaylist(Playlist newPlaylist)
{
	if (audioService != null && newPlaylist != null)
	{
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.prepare();
			// The check compares with the playlist field, which both callers have just set to
			// newPlaylist. The index carry-over runs only when the service holds a different
			// instance.
			if (!servicePlaylist.equals(playlist))
			{
				// A different instance of the same playlist: carry over the current track.
				if (!servicePlaylist.isSameAs(newPlaylist))
				{
					return;
				}
				int currentTrack = servicePlaylist.getCurrentIndex();
				// If the service's index does not point at its current item, the item is searched
				// for in the new playlist, first as an item and then by uri. For example, a
				// current item at index 4 of the new list makes 4 the current index.
				if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						currentTrack = newPlaylist.indexOf(currentItem);
						if (currentTrack == -1)
						{
							currentTrack = newPlaylist.indexOfUri(currentItem.uri);
						}
					}
					else
					{
						currentTrack = -1;
					}
				}
				if (newPlaylist.isValidIndex(currentTrack))
				{
					newPlaylist.setCurrentIndex(currentTrack);
				}
			}
			// The new playlist takes the service's playback state before it is handed to the
			// service.
			newPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}
}
private CacheSyncTask cacheSyncTask;
private void updateRecyclerView()
{
	if (recyclerView == null)
	{
		return;
	}
	if (recyclerView.getAdapter() == null)
	{
		// The adapter is created on the first call, with this activity as both listeners. Later
		// calls only swap its playlist.
		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100162));
	}
	else
	{
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setPlaylist(playlist);
		}
	}
	restoreListPosition();
	if (playlist != null && audioService != null)
	{
		boolean isPlayingOurPlaylist;
		// Auto-play here follows the same rule as onServiceConnected: a requested track first,
		// otherwise row 0 when autoPlayPending is set. With neither, the method returns and the
		// flags stay as they are.
		if (autoPlayTrack >= 0)
		{
			isPlayingOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (autoPlayTrack >= 0)
			{
				// Auto-play only if the service is stopped, or paused on another playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isPlayingOurPlaylist)
				{
					playTrack(autoPlayTrack);
				}
			}
			autoPlayTrack = -1;
		}
		else if (!autoPlayPending)
		{
			return;
		}
		else
		{
			isPlayingOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !isPlayingOurPlaylist)
			{
				playTrack(0);
			}
		}
		autoPlayPending = false;
	}
}
private void savePlaylist()
{
	Intent intent = new Intent("com.ixlevan.usakentucky.Radio100162.PlaylistManager.action.SAVE", null, this, Radio100162_PlaylistManager.class);
	intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100162_playlist.json");
	// The playlist is handed to the manager before the SAVE request is sent.
	Radio100162_PlaylistManager.setCurrentPlaylist(playlist);
	startService(intent);
}
private void refreshPlaylist()
{
	Intent intent = new Intent("com.ixlevan.usakentucky.Radio100162.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100162_PlaylistManager.class);
	// The expander gets no tracks here. The resource array ids in the intent let the manager fill
	// and then save it.
	Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
	playlistExpander.name = "Radio100162/radio_playlist_32";
	playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
	playlistExpander.shuffleMode = getShuffleMode();
	playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
	playlistExpander.id = getClass().getName();
	Radio100162_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
	intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100162_track_files);
	intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100162_track_titles);
	intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100162_track_descriptions);
	intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100162_track_types);
	intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100162_playlist.json");
	intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService(intent);
	startRefreshProgress();
}
@Override
public void onItemClick(int listIndex)
{
	// Negative rows, such as NO_POSITION, are ignored.
	if (listIndex < 0)
	{
		return;
	}
	playTrack(listIndex);
	getEventName();
	getActivityTitleForAnalytics();
}
private void playTrack(int listIndex)
{
	if (playlist != null)
	{
		// The current index is set even when playback cannot start, so a later play button press
		// uses this row.
		playlist.setCurrentIndex(listIndex);
	}
AudioItem item = null;
PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	if (adapter != null)
	{
		item = adapter.getItem(listIndex);
	}
	if (item == null || audioService == null)
	{
		return;
	}
	audioService.setPlaylist(playlist);
	audioService.playerType = 3;
	audioService.setAutoPlay(false);
	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", listIndex);
	startService(intent);
	// The title view is dropped so updateNowPlayingUi reads the new track's title.
	trackTitleView = null;
	// If the service is not bound yet, it is bound with the same play intent, and the UI refresh
	// waits for onServiceConnected.
	if (!audioServiceBound)
	{
		audioBindRequested = true;
		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		return;
	}
	updateNowPlayingUi();
}
/**
 * Flipped on each blinker run and decides the time view's next visibility.
 */
private boolean blinkVisible = false;
private AudioCacheService audioCacheService;
}
