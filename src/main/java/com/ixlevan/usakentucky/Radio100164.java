/*
 * Shows a list of radio tracks and acts as a remote control for a bound audio service, with extra
 * actions for sharing, ringtones, track details and cached downloads. The playlist is either built
 * at once from resource arrays or, when expandable, requested from a playlist-manager service
 * whose local broadcasts later deliver it. onStart binds the audio service and registers three
 * receivers, and onStop undoes each, so UI updates flow only while the screen is started. Playback
 * commands go to the service as intents built from its own action strings. Shuffle and repeat
 * choices persist in shared preferences.
 */
package com.ixlevan.usakentucky;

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

public class Radio100164 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio100164_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray()
	{
		// The names come straight from the activity_000_classes string array resource, one class
		// name per element.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * with the "material" key on each call.
	 */
	private static ParentReachability parentChecker = new ParentReachability();

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Holds the last real toolbar background colour reported by onToolbarSwatchReady; it stays at
	 * its default until a colour other than -1 arrives.
	 */
	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor)
	{
		// A bgColor of -1 means no background colour was supplied, so the controls bar keeps its
		// current background. The text colour is still applied, and a textColor of -1 makes
		// applyThemeColors derive the colour from the toolbar theme instead.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout playerLayout = findViewById(R.id.music_controls);
			if (playerLayout != null) {
				playerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When sharing is offered the item is pinned to the action bar with its icon; otherwise it
		// is removed from the inflated menu so it appears nowhere, not even in the overflow.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. Its reference is kept so
		// showRefreshAction and hideRefreshAction can expand or collapse its action view later. If
		// a refresh began before this menu existed, refreshAnimating was left true and the
		// animation starts now. Clearing the field when the item is removed stops those methods
		// from touching an item that is not in the menu.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Starts as handled; any case that wants the base class to see the item sets it to false.
		// The shuffle cases act here and still set false, so the base class also receives them
		// through the final return.
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The scroll position is saved before the refresh, so restoreListPosition can
				// scroll back to the same row once the expanded playlist arrives by broadcast and
				// updatePlaylistView runs.
				savePlaylistPosition();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
				// The share text is chosen in priority order: the service's now-playing text plus
				// its current item's shareable URI; else describeNowPlaying of this playlist's
				// selected item; else a fallback naming the theme colour. For example, now-playing
				// "Song" with shareable uri "u" gives listening_to("Song") followed by " u".
				String message = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is skipped so a share never claims the user is
					// listening to "no track"; the URI may still be added alone.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeNowPlaying(playlist.getCurrentItem());
				}
				// Reached when neither the service nor the playlist produced any text, so the
				// shared message is never empty.
				if (message.length() == 0) {
					message = getString(R.string.listening_to, ColorUtils.getColorName(this, themeColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat changes are handled here only when a playlist exists; without one the
				// item falls through to the base class via handled = false.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					// The stop request is delivered as an intent to the service's own class using
					// the action string it reports, rather than as a direct call on the bound
					// object.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			default:
				handled = false;
				break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
			case DIALOG_TRACK_INFO_ID: {
				// Filled only when showingTrackInfo is set and onCreateDialog has already inflated
				// trackInfoView; otherwise the dialog is left as it was.
				if (showingTrackInfo && trackInfoView != null) {
					String title = trackInfoTitle;
					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty or missing title is replaced by the track_has_no_title
						// placeholder so the title line is never blank.
						if (title == null || title.length() == 0) {
							title = getString(R.string.track_has_no_title);
						}
						titleText.setText(title);
					}
					String artist = trackInfoArtist;
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					// Artist, album, year, the trackInfoShoutcast text and description all follow
					// one pattern: the heading, divider line and text become visible together when
					// the value is non-empty, and all three are set to GONE otherwise, so no empty
					// section with a heading remains. showTrackInfoDialog sets artist, album and
					// year to "", so those sections are hidden for dialogs it opens.
					if (artist != null && artist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(artist);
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
					String album = trackInfoAlbum;
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					if (album != null && album.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(album);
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
					String year = trackInfoYear;
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					if (year != null && year.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(year);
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
					String shoutcast = trackInfoShoutcast;
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if (shoutcast != null && shoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(shoutcast);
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
					String description = trackInfoDescription;
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					if (description != null && description.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(description);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new description text has
							// been laid out; trackInfoScrollY is 0 for a fresh dialog or the value
							// saved in the instance bundle after recreation.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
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
				break;
			}
			case DIALOG_TRACK_INFO_PENDING_ID: {
				// The fetch method depends on the item. Live streams whose URI differs from
				// lastBadHtml use StreamInfoTask; other live streams get empty info at once.
				// Non-live items use AssetInfoTask for bundled assets or RemoteInfoTask otherwise,
				// both reporting through TrackInfoDialogCallback. The running task is stored in
				// trackInfoTask so the cancel listener and onDestroy can stop it.
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							pendingTrackInfoItem = item;
							StreamInfoTask.Listener callback = new StreamInfoTask.Listener()
							{
								@Override
								public void onResolved(TrackInfo2 info)
								{
									showTrackInfoDialog(item, info);
								}
							};
							StreamInfoTask infoTask = new StreamInfoTask(callback);
							trackInfoTask = infoTask;
							// AsyncTask takes its arguments as varargs, so the single URI is
							// passed as a one-element array.
							String[] params = new String[1];
							params[0] = item.uri;
							infoTask.execute(params);
						} else {
							showTrackInfoDialog(item, TrackInfo2.empty());
						}
					} else {
						pendingTrackInfoItem = item;
						TrackInfoCallback callback = new TrackInfoDialogCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask infoTask = new AssetInfoTask(callback);
							trackInfoTask = infoTask;
							try {
								// The asset path is the playlist folder, a slash and the item URI
								// when the folder is non-empty, else the URI alone; for folder "a"
								// and uri "b.mp3" it opens "a/b.mp3".
								String title = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									title = folder + "/" + title;
								}
								// openFd throws IOException when the asset cannot be opened as a
								// file descriptor; the catch then clears the task and pending item
								// so nothing waits on a fetch that never started.
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(title);
								AssetFileDescriptor[] assetFileDescriptors = new AssetFileDescriptor[1];
								assetFileDescriptors[0] = assetFileDescriptor;
								infoTask.execute(assetFileDescriptors);
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								// The dialog removal and error toast are posted to the handler so
								// they run after the current showDialog call has finished, not in
								// the middle of preparing the dialog.
								if (handler != null) {
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_TRACK_INFO_PENDING_ID);
											Toast.makeText(Radio100164.this, R.string.metadata_error, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							RemoteInfoTask infoTask = new RemoteInfoTask(callback);
							trackInfoTask = infoTask;
							String[] params = new String[1];
							params[0] = item.uri;
							infoTask.execute(params);
						}
					}
				} else if (handler != null) {
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_TRACK_INFO_PENDING_ID);
							Toast.makeText(Radio100164.this, R.string.metadata_error, Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog;
		switch (dialogId) {
			case DIALOG_TRACK_INFO_PENDING_ID: {
				// An indeterminate spinner stays up until a callback or error removes it.
				// Cancelling it stops the running task with interruption allowed and clears the
				// pending item; removeDialog discards the instance so the next showDialog builds a
				// fresh one.
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PENDING_ID);
						}
					}
				});
				break;
			}
			case DIALOG_TRACK_INFO_ID: {
				// The view is inflated once per dialog creation and kept in trackInfoView so
				// onPrepareDialog can fill it and onSaveInstanceState can read its scroll
				// position. Both OK and cancel clear showingTrackInfo so a later save does not
				// restore a dismissed dialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int id)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface) { showingTrackInfo = false; }
						}).create();
				break;
			}
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	/**
	 * Managed dialog IDs; they must differ from each other and from any ID the base class handles,
	 * because unknown IDs fall through to super.onCreateDialog.
	 */
	protected static final int DIALOG_TRACK_INFO_PENDING_ID = 3;
	protected static final int DIALOG_TRACK_INFO_ID = 2;

	private static boolean defaultEnabled = true;

	/**
	 * Switches for the item context menu actions; each is checked when building the menu and again
	 * when an entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Replaced in onStart with the value read from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Together these remember a ringtone request across the permission dialog or settings screen,
	 * with -1 meaning none pending. pendingRequestCode holds RINGTONE_CODE,
	 * NOTIFICATION_SOUND_CODE or ALARM_SOUND_CODE, and pendingRequestType actually holds the
	 * playlist position of the chosen track.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	/**
	 * -1 until onCreate sets it to the accent colour; its colour name is used in the fallback
	 * share message.
	 */
	int themeColor = -1;
	/**
	 * True from a bindService call until onStop unbinds; together with serviceBound it keeps
	 * onStart from binding twice.
	 */
	private boolean serviceBinding = false;

	/**
	 * Toggles the time text between visible and invisible while playback is paused; started on
	 * Paused and stopped on Preparing, Stopped and Playing.
	 */
	private BlinkController blinkTimer;
	private SeekBar seekBar;

	/**
	 * One-shot autoplay requests. autoPlayTrack holds a track index from the launch intent or -1,
	 * and autoPlayOnLoad asks for track 0 on a fresh start. Whichever of updatePlaylistView or the
	 * service connection first has both a playlist and a service consumes them.
	 */
	private boolean autoPlayOnLoad;
	private int autoPlayTrack = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private boolean playlistExpandable;
	private boolean blinkVisible = false;

	/**
	 * Values shown by the track info dialog, filled by showTrackInfoDialog and carried through the
	 * instance bundle so the dialog reappears unchanged after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackInfoItem;
	/**
	 * A stream URI for which isNewHtml returns false, so its info is not fetched again and empty
	 * info is shown; it is saved and restored with the instance bundle.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	TrackInfoTask trackInfoTask;
	private View trackInfoView;

	private String statusText;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private AudioService audioService;
	private boolean serviceBound = false;

	private AudioCacheService audioCacheService;
	private CacheBinding cacheServiceHelper;
	private boolean cacheServiceBound;

	private CacheSyncTask cacheTask;

	/**
	 * Starting colours for the control icons and text; applyThemeColors replaces them when a theme
	 * or swatch colour is available.
	 */
	private int controlColor = 0xdfffffff;
	private int controlAccentColor = 0xdfffffff;

	/**
	 * needRefresh says whether the refresh menu item is offered; refreshAnimating records that a
	 * refresh animation was requested while the menu item did not yet exist, so
	 * onCreateOptionsMenu can start it.
	 */
	private boolean needRefresh;
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * One Toast is created lazily and reused by showToast, so a new message replaces the visible
	 * one instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Created with the activity on its main thread; used to post dialog changes and toasts from
	 * task callbacks back to that thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;

	private boolean configChangeRetained;

	public Radio100164()
	{
		// Each run applies blinkVisible and then flips it, so successive runs alternate the time
		// text between visible and invisible. Nothing happens until setTimeText has looked up
		// currentTimeView.
		blinkTimer = new BlinkController(new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system write-settings screen: if the permission is now granted, the
		// stored request continues into the storage permission step; otherwise it is dropped so a
		// later grant does not act on a stale choice.
		if (requestCode == USER_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingRequestType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request codes match those passed to requestPermissions in setRingtoneWithPermission,
		// and the stored position picks the track. The pending request is cleared afterwards in
		// every case, including denial and unknown codes.
		switch (requestCode) {
			case RINGTONE_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_SOUND_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_SOUND_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		// Play hands this playlist to the service with player type 3 and sends the play action
		// with the playlist's current index; the index is 0 only when there is no playlist, so the
		// service receives -1 if the playlist has no selection.
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", index);
					intent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service is playing this playlist the service moves to the previous or
				// next track. Otherwise only the local selection moves and the list is redrawn so
				// the highlight follows, without starting playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Only SEQUENTIAL counts as off, so any other mode, including SHUFFLE, switches
				// back to SEQUENTIAL on tap.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
				// the mode counts as OFF, so the first tap chooses ONE_TRACK.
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

	@Override
	public void onItemClick(int index)
	{
		// The adapter passes a negative index when the click does not map to a row, and such
		// clicks are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Group IDs say which action an entry performs, while the item ID carries the playlist
	 * position; onCreateItemContextMenu adds only groups 1 to 4 and 6, but every group here has a
	 * handler in onContextItemSelected.
	 */
	private static final int CTX_MENU_RINGTONE_GROUP = 1;
	private static final int CTX_MENU_NOTIFICATION_SOUND_GROUP = 2;
	private static final int CTX_MENU_ALARM_SOUND_GROUP = 3;
	private static final int CTX_MENU_SHARE_GROUP = 4;
	private static final int CTX_MENU_TRACK_INFO_GROUP = 6;
	private static final int CTX_MENU_CACHE_STREAM_GROUP = 11;
	private static final int CTX_MENU_CACHE_DOWNLOAD_GROUP = 12;
	private static final int CTX_MENU_CANCEL_DOWNLOAD_GROUP = 13;
	private static final int CTX_MENU_PLAY_GROUP = 14;
	private static final int CTX_MENU_PLAY_ITEM_GROUP = 15;
	private static final int CTX_MENU_PAUSE_GROUP = 16;
	private static final int CTX_MENU_STOP_GROUP = 17;
	private static final int CTX_MENU_CLEAR_CACHED_POSITION_GROUP = 18;
	private static final int CTX_MENU_DELETE_DOWNLOAD_GROUP = 19;

	/**
	 * Codes 1 to 3 identify the ringtone type in the permission flows and double as request codes
	 * for requestPermissions; 50 identifies the return from the write-settings screen in
	 * onActivityResult.
	 */
	private static final int RINGTONE_CODE = 1;
	private static final int NOTIFICATION_SOUND_CODE = 2;
	private static final int ALARM_SOUND_CODE = 3;
	private static final int USER_SETTINGS_REQUEST_CODE = 50;

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// An out-of-range position adds no entries at all. Track info appears only when the item
		// exists, and the ringtone entry also requires hasTelephony.
		if (playlist != null) {
			if (!playlist.isValidIndex(position)) {
				return;
			}
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CTX_MENU_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CTX_MENU_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(CTX_MENU_NOTIFICATION_SOUND_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(CTX_MENU_ALARM_SOUND_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CTX_MENU_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item ID holds the playlist position given when the entry was added; -1 means the
		// entry is not from this menu and goes to the base class.
		int position = menuItem.getItemId();
		if (position != -1) {
			int menuId = menuItem.getGroupId();
			if (menuId != CTX_MENU_TRACK_INFO_GROUP) {
				boolean stateChanged = false;
				switch (menuId) {
					case CTX_MENU_RINGTONE_GROUP:
						if (ringtoneEnabled) {
							// On M and later, changing system sounds needs the write-settings
							// grant first; without it the request is remembered and the user is
							// sent to the settings screen, and onActivityResult resumes it.
							if (canWriteSettings()) {
								setRingtoneWithPermission(RINGTONE_CODE, position);
							} else {
								requestWriteSettingsPermission(RINGTONE_CODE, position);
							}
						}
						break;
					case CTX_MENU_NOTIFICATION_SOUND_GROUP:
						if (notificationSoundEnabled) {
							if (canWriteSettings()) {
								setRingtoneWithPermission(NOTIFICATION_SOUND_CODE, position);
							} else {
								requestWriteSettingsPermission(NOTIFICATION_SOUND_CODE, position);
							}
						}
						break;
					case CTX_MENU_ALARM_SOUND_GROUP:
						if (alarmSoundEnabled) {
							if (canWriteSettings()) {
								setRingtoneWithPermission(ALARM_SOUND_CODE, position);
							} else {
								requestWriteSettingsPermission(ALARM_SOUND_CODE, position);
							}
						}
						break;
					case CTX_MENU_SHARE_GROUP:
						if (shareEnabled) {
							Intent intent = null;
							int messageId = 0;
							if (playlist != null) {
								AudioItem item = playlist.getItem(position);
								if (item != null) {
									String message = describeNowPlaying(item);
									if (message.length() == 0) {
										message = getString(R.string.listening_to, ColorUtils.getColorName(this, themeColor));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, message);
								} else {
									messageId = R.string.error_could_not_get_selected_item;
								}
							} else {
								messageId = R.string.error_no_playlist;
							}
							if (messageId != 0) {
								Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
							}
						}
						break;
					case CTX_MENU_CACHE_STREAM_GROUP:
						if (playlist != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								// Stream-and-cache applies only to downloadable, non-live tracks.
								// A play intent for the track, carrying index, player type,
								// playlist id, manager prefix and title plus a pending intent to
								// reload the saved playlist, is wrapped as a PendingIntent the
								// cache service fires once the download can play. Fresh request
								// codes from IdGenerator keep these PendingIntents from matching
								// and replacing earlier ones.
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									int startCode = IdGenerator.next();
									Playlist queued = playlist;
									String queuedTitle = item.title;
									Intent playIntent = new Intent("com.ixlevan.usakentucky.audio.action.PLAY", null, this, AudioService.class);
									playIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", position);
									playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
									if (queued != null) {
										playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_ID", queued.id);
									}
									playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX", Radio100164_PlaylistManager.getPrefix());
									if (!(queuedTitle == null || queuedTitle.isEmpty())) {
										playIntent.putExtra("com.ixlevan.usakentucky.extra.TITLE", queuedTitle);
									}
									Intent loadIntent = Radio100164_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME);
									playIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
									PendingIntent pendingIntent = PendingIntent.getService(this, startCode, playIntent, 0);
									if (pendingIntent != null) {
										// A bound cache service is called directly; otherwise the
										// cache service is started with a download intent that
										// carries the same URI and autoplay PendingIntent.
										if (audioCacheService != null) {
											audioCacheService.startDownload(item.uri, false, true, pendingIntent);
										} else {
											Intent downloadIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", item.uri);
											downloadIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT", pendingIntent);
											startService(downloadIntent);
										}
										getEventName();
										getActivityTitleForAnalytics();
									} else {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
						break;
					case CTX_MENU_CACHE_DOWNLOAD_GROUP:
						if (playlist != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									// A plain download with autoplay off, by direct call or by
									// intent in the same way as stream-and-cache.
									if (audioCacheService != null) {
										audioCacheService.download(item.uri);
									} else {
										Intent downloadIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", item.uri);
										downloadIntent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", false);
										startService(downloadIntent);
									}
								}
							}
						}
						break;
					case CTX_MENU_CANCEL_DOWNLOAD_GROUP:
						// Cancelling needs the bound cache service; there is no intent fallback,
						// so without a binding nothing happens.
						if (!(playlist == null || audioCacheService == null)) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								audioCacheService.cancelDownload(item.uri);
							}
						}
						break;
					case CTX_MENU_DELETE_DOWNLOAD_GROUP:
						if (playlist != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteCached(item.uri);
								} else {
									Intent deleteIntent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", item.uri);
									startService(deleteIntent);
								}
							}
						}
						break;
					case CTX_MENU_PLAY_GROUP:
					case CTX_MENU_PLAY_ITEM_GROUP:
						playTrack(position);
						getEventName();
						getActivityTitleForAnalytics();
						break;
					case CTX_MENU_PAUSE_GROUP:
						// Pause and stop apply only when the row is the current track of the
						// playlist the service holds; autoplay is turned off before the intent is
						// sent.
						if (audioService != null && playlist != null) {
							boolean same = playlist.isSameAs(audioService.getPlaylist());
							boolean playable = false;
							if (same) {
								playable = playlist.isCurrentIndex(position);
							}
							if (playable) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(pauseIntent);
							}
						}
						break;
					case CTX_MENU_STOP_GROUP:
						if (audioService != null && playlist != null) {
							boolean same = playlist.isSameAs(audioService.getPlaylist());
							boolean playable = false;
							if (same) {
								playable = playlist.isCurrentIndex(position);
							}
							if (playable) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
							}
						}
						break;
					case CTX_MENU_CLEAR_CACHED_POSITION_GROUP:
						// Resets the stored cache progress for the row's URI to 0. If that row is
						// the current track of the service's playlist, playback is stopped first
						// so it does not continue from the old position. The list is redrawn only
						// when something changed.
						if (!(playlist == null || audioService == null)) {
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.stopPlayback();
								if (audioCacheService != null) {
									audioCacheService.setProgressBytes(playlist.getUri(position), 0);
								}
								stateChanged = true;
							} else if (audioCacheService != null) {
								audioCacheService.setProgressBytes(playlist.getUri(position), 0);
								stateChanged = true;
							}
							if (stateChanged) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					default:
						return super.onContextItemSelected(menuItem);
				}
			} else if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					// The item is stored before showDialog so onPrepareDialog finds it and starts
					// the matching fetch task.
					pendingTrackInfoItem = item;
					showDialog(DIALOG_TRACK_INFO_PENDING_ID);
				}
			}
		} else {
			return super.onContextItemSelected(menuItem);
		}
		// Every path that does not return above has consumed the selection, so the menu reports it
		// as handled.
		return true;
	}

	/**
	 * Builds "title (artist, album, year)" with empty parts and their commas skipped, adds the URI
	 * after a space when shareable, and uses the URI alone when there is no title. For title
	 * "Song", no artist, album "Live", year "1999" and shareable uri "u" the text is "Song (Live,
	 * 1999) u", wrapped in listening_to.
	 */
	private String describeNowPlaying(AudioItem item)
	{
		String info = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The parentheses are added only when at least one of artist, album or year is
				// non-empty, so a bare title stays unchanged.
				if (hasArtist || hasAlbum || hasYear) {
					String extra = title + " (";
					if (hasArtist) {
						extra = extra + artist;
						if (hasAlbum) {
							extra = extra + ", " + album;
						}
						if (hasYear) {
							extra = extra + ", " + year;
						}
					} else if (hasAlbum) {
						extra = extra + album;
						if (hasYear) {
							extra = extra + ", " + year;
						}
					} else if (hasYear) {
						extra = extra + year;
					}
					title = extra + ")";
				}
				if (item.hasShareableUri()) {
					info = title;
					if (info.length() > 0) {
						info = info + " ";
					}
					info = info + item.uri;
				} else {
					info = title;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					info = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, info);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// The item is stored only while a fetch is pending; onCreate treats its presence as a
		// track info request still in progress.
		if (pendingTrackInfoItem != null) {
			bundle.putParcelable(BUNDLE_TRACK_INFO_ITEM, pendingTrackInfoItem);
		}

		bundle.putString(BUNDLE_TRACK_INFO_HTML, lastBadHtml);
		bundle.putBoolean(BUNDLE_TRACK_INFO_ACTIVE, showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog shows; otherwise no
		// offset is saved and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		bundle.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		bundle.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		bundle.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		bundle.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		bundle.putString(BUNDLE_TRACK_INFO_SHOUTCAST_INFO, trackInfoShoutcast);
		bundle.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// Saving these lets a refresh animation, the refresh menu item and expandability survive
		// recreation without asking the playlist manager again.
		bundle.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
		bundle.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefresh);
		bundle.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);

		bundle.putString(BUNDLE_STATUS_TEXT, statusText);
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
		// Leaving the screen saves the top row, playback state and current index to the activity's
		// own preferences.
		savePlaylistPosition();
		configChangeRetained = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For expandable playlists, an EXPANDED status triggers a new expand, while SAVED reloads
		// the saved file only when it is older than DEFAULT_REFRESH_INTERVAL, 86400000 ms or 24
		// hours.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio100164_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(DEFAULT_REFRESH_INTERVAL);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChangeRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy()
	{
		// A running fetch is cancelled and the pending item cleared so no dialog is requested for
		// a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only when neither bound nor binding. BIND_AUTO_CREATE creates the service if
		// needed, and the connection callback later sets serviceBound and audioService.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startServiceIntent = new Intent("com.ixlevan.usakentucky.audio.action.START", null, this, AudioService.class);
			startServiceIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
			bindService(startServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// Receivers go through LocalBroadcastManager, so only broadcasts from this process arrive.
		// The null checks pair with onStop clearing each field, so every start registers each
		// receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usakentucky.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlevan.usakentucky.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixlevan.usakentucky.SetRingtoneService.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usakentucky.Radio100164.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixlevan.usakentucky.Radio100164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixlevan.usakentucky.Radio100164.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixlevan.usakentucky.Radio100164.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixlevan.usakentucky.Radio100164.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Does nothing until the service is connected; onServiceConnected calls it again once
		// audioService is set.
		refreshPlaybackState();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// The current playlist is saved for the next load unless the manager is already saving.
		if (playlistExpandable && !Radio100164_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			// Unbinding resets both flags so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// Clearing the cached views makes setTitleText and the state-change handler look them up
		// again, and refreshPlaybackState then asks the service for the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set before onStart registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio100164_activity_title);

		// The stub in audio_main is replaced by the radio_controls layout; an inflated ID of -1
		// leaves the inflated root with the ID given in that layout. If inflation yields nothing,
		// the stub is hidden.
		ViewStub playerStub = findViewById(R.id.music_controls);
		if (playerStub != null) {
			playerStub.setLayoutResource(R.layout.radio_controls);
			playerStub.setInflatedId(-1);
			View playerView = playerStub.inflate();
			if (playerView == null) {
				playerStub.setVisibility(View.GONE);
			}
		}

		// The buttons exist only after the stub is inflated, so they are looked up here and all
		// route clicks to onClick.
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

		// The recycler must exist in audio_main; it is used without a null check here and later.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = ColorUtils.getAccentColor(this);
		}

		boolean restorePlaylistPosition = false;
		boolean trackInfoActive = false;
		// trackInfoActive becomes true when a dialog was showing or a fetch was pending, and
		// forces a fresh playlist load below.
		if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean(BUNDLE_TRACK_INFO_ACTIVE);
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString(BUNDLE_TRACK_INFO_HTML);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_TRACK_INFO_ITEM);
			if (pendingTrackInfoItem != null) {
				trackInfoActive = true;
			}
			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST_INFO);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			if (statusText != null) {
				setTitleText(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
		}
		Intent intent = getIntent();
		if (intent != null) {
			// An explicit track from the intent counts only on a fresh start. Opening from the
			// notification turns off autoplay-on-load so playback is not restarted; a fresh normal
			// launch sets autoPlayOnLoad true, a recreation sets it false.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra(EXTRA_TRACK, -1) : -1;
			restorePlaylistPosition = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		autoPlayOnLoad = (savedInstanceState == null && !restorePlaylistPosition);

		// If the manager is not already loading, an expandable playlist is requested, with max age
		// 0 when track info was involved and one day otherwise, while other playlists are built at
		// once from the arrays. If a load is in progress, the result will arrive by broadcast, and
		// the refresh animation starts if the manager is expanding.
		if (!Radio100164_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio100164_track_types, R.array.Radio100164_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylistWithMaxAge((showingTrackInfo | trackInfoActive) ? 0 : DEFAULT_REFRESH_INTERVAL);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = PLAYLIST_ASSET_PATH;
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Radio100164_track_files,
						R.array.Radio100164_track_titles, R.array.Radio100164_track_descriptions,
						R.array.Radio100164_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.id = getClass().getName();
				playlist = trackExpander.build();
				updatePlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio100164_track_types, R.array.Radio100164_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio100164_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the text colour from the toolbar theme until a swatch
		// colour arrives.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Applies the mode to the service and to the local playlist, stores its enum name under
	 * REPEAT_MODE, and shows the message only when non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				// commit writes synchronously, so the preference is stored before the toast
				// appears.
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The local and service playlists may be different objects, so the mode is set on both; the
	 * stored name is what getPlaylistMode reads for later playlists.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * A playlist built from the expander without adding tracks, carrying the current settings, is
	 * set as the manager's current playlist; the manager is then asked to expand the track arrays
	 * and save the result to PLAYLIST_FILENAME. The outcome arrives as PLAYLIST_EXPANDED or ERROR,
	 * which stop the refresh animation started here.
	 */
	private void refreshPlaylist()
	{
		Intent intent = new Intent("com.ixlevan.usakentucky.Radio100164.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100164_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = PLAYLIST_ASSET_PATH;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Radio100164_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100164_track_files);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100164_track_titles);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100164_track_descriptions);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100164_track_types);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshAction();
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds;
	 * the reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to refreshPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAge)
	{
		Intent intent = new Intent("com.ixlevan.usakentucky.Radio100164.PlaylistManager.action.LOAD", null, this, Radio100164_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void updatePlaylistView()
	{
		if (recyclerView == null) {
			return;
		}
		// The adapter is created on the first call and reused afterwards, with only its playlist
		// swapped, so the scroll position restore below applies to the same adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100164));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// Autoplay runs only with both playlist and service. An explicit track wins over track 0,
		// and a track starts only when the service is stopped, or paused on another playlist. For
		// example, launching with AutoPlayTrack 2 while paused on this same playlist plays
		// nothing, but both requests are still cleared.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = (playlist.isSameAs(audioService.getPlaylist()));
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayOnLoad) {
					return;
				}
				boolean sameList = (playlist.isSameAs(audioService.getPlaylist()));
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			}
			autoPlayOnLoad = false;
		}
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected in it.
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			// The service's current track is carried into the new playlist. Its stored index is
			// trusted when it points at the service's current item; otherwise the item is searched
			// for in the new playlist, first as an item and then by URI. If the service holds a
			// different playlist, the method returns early and hands nothing over.
			Playlist serviceQueue = audioService.getPlaylist();
			if (serviceQueue != null) {
				Playlist.prepare();
				if (!serviceQueue.equals(playlist)) {
					if (!serviceQueue.isSameAs(newPlaylist)) {
						return;
					}
					int serviceIndex = serviceQueue.getCurrentIndex();
					if (serviceIndex == -1 || !AudioItem.areSame(serviceQueue.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							serviceIndex = newPlaylist.indexOf(serviceTrack);
							if (serviceIndex == -1) {
								serviceIndex = newPlaylist.indexOfUri(serviceTrack.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				// The service's playback state is copied so the new playlist reports it correctly;
				// when the service has no playlist, the new one is handed over without this step.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.ixlevan.usakentucky.Radio100164.PlaylistManager.action.SAVE", null, this, Radio100164_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist is set on the manager before the save request is started, so it is in place
		// when the request is issued.
		Radio100164_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private SharedPreferences getAppPreferences()
	{
		// App-wide preferences shared under PREFERENCES_NAME hold shuffle and repeat modes; the
		// list position uses the activity's own getPreferences file instead.
		return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		String modeName = (prefs != null) ? prefs.getString(PREF_PLAYLIST_MODE, null) : null;
		// The stored enum name takes priority; valueOf throws IllegalArgumentException if it
		// matches no ShuffleMode constant. Without a stored name the mode comes from the playlist,
		// then the service, then SEQUENTIAL.
		if (modeName != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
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

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Without a saved index the list scrolls to row 0.
			int index = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void savePlaylistPosition()
	{
		if (layoutManager == null) {
			return;
		}
		// The first fully visible row is saved; NO_POSITION, as in an empty list, is stored as 0.
		int topVisibleRow = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (topVisibleRow == RecyclerView.NO_POSITION) {
			topVisibleRow = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(PREF_LIST_INDEX, topVisibleRow);
				if (playlist != null) {
					editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
					editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when both are present and the service holds a playlist that isSameAs this one;
		// most playback UI updates depend on this check.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean isNewHtml(String fromHtml)
	{
		// A null URI gives false; any other URI is new unless it equals lastBadHtml.
		return (fromHtml != null && !fromHtml.equals(lastBadHtml));
	}

	private boolean isCachedFilePresent(String path)
	{
		// False without a bound cache service or with an empty path; otherwise checks that the
		// file exists at the path the cache service gives for the name.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachedFilePath(path)).exists();
	}

	private boolean canWriteSettings()
	{
		boolean canWriteSettings;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// On Marshmallow and up, writing system settings must be
			// explicitly granted via ACTION_MANAGE_WRITE_SETTINGS
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			// Before M the write-settings grant is given at install time, so no check is needed.
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener click, DialogInterface.OnCancelListener cancel)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		// Both buttons share one listener, which tells them apart by its which argument.
		builder.setPositiveButton(android.R.string.ok, click);
		builder.setNegativeButton(android.R.string.cancel, click); // Yes, really add click
		builder.setOnCancelListener(cancel);
		builder.create().show();
	}

	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A phone type of NONE means the device has no telephony; a missing manager counts as
		// having telephony.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setTimeText(String timeText)
	{
		if (currentTimeView == null) {
			// The view is looked up lazily and cached, so the method works whether or not it ran
			// before onStop cleared other views.
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTitleText(String text)
	{
		// statusText is updated even when the view is missing, so the text is saved to the bundle
		// and restored in onCreate.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setPlayPauseVisible(boolean playing)
	{
		if (playing) {
			// A playing state is shown only when the service is playing this playlist; play and
			// pause are always shown with opposite visibility.
			playing = isPlayingThisPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	static private boolean isExternalStorageMounted()
	{
		final String storageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(storageState);
	}

	private void showToast(String message)
	{
		if (message == null || message.length() == 0) {
			return;
		}
		if (toast == null) {
			// An empty text toast is created once and then given each message.
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info)
	{
		// May be called from a task callback, so the task and pending item are cleared at once and
		// the view work is posted to the main thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO_PENDING_ID);
					String title;
					String shoutcastInfo;
					// TrackInfo2.empty() is compared by reference, so only that shared empty
					// instance, or null, skips the stream details.
					if (info == null || info == TrackInfo2.empty()) {
						title = item.title;
						shoutcastInfo = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						// With a stream song title, the track title is followed by a blank line
						// and the song title; the stats block lists status, current and unique
						// listeners, peak, max and bitrate, each on its own line.
						if (info.getSongTitle().length() > 0) {
							title = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							title = item.title;
						}
						// A non-zero status selects the online text, zero the offline text.
						shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastInfo = shoutcastInfo + lineSeparator;
						shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						shoutcastInfo = shoutcastInfo + lineSeparator;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcastInfo = shoutcastInfo + lineSeparator;
						shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcastInfo = shoutcastInfo + lineSeparator;
						shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcastInfo;
					// Blank artist, album and year make onPrepareDialog hide those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog triggers onPrepareDialog, which copies the fields set above into
					// the view.
					showDialog(DIALOG_TRACK_INFO_ID);
					isNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	private void showRefreshAction()
	{
		// Without a menu item yet, the request is remembered and onCreateOptionsMenu starts the
		// animation.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Updates the title, time and buttons only when the service is connected and playing this
	 * playlist.
	 */
	private void refreshPlaybackState()
	{
		if (audioService == null) {
			return;
		}
		if (!isPlayingThisPlaylist()) {
			return;
		}
		String playbackText;
		if (audioService.hasCurrentTrack()) {
			// The service's title is fetched only when trackTitleView was cleared, as after onStop
			// or playTrack.
			if (trackTitleView == null) {
				setTitleText(audioService.getNowPlayingText());
			}
			int currentPosition = audioService.getPosition();
			// A position of -1 means none is known and shows as 0:00.
			if (currentPosition != -1) {
				playbackText = TimeFormatter.format(currentPosition);
			} else {
				playbackText = "0:00";
			}
			setTimeText(playbackText);
			// While playing, progressUpdater is started one second later on the time view; it
			// keeps rescheduling itself while playback continues.
			if (audioService.isPlaying()) {
				if (currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		} else {
			setTimeText("0:00");
		}
		setPlayPauseVisible(audioService.isPlaying());
	}

	/**
	 * Lowercases the prefix and adds a suffix, giving "radio_event" for the prefix "Radio".
	 */
	private static String getEventName() { return EVENT_NAME_PREFIX.toLowerCase() + "_event"; }

	private void applyThemeColors(int textColor) {
		// -1 takes the primary colour of the toolbar theme. If the theme attribute is missing,
		// controlColor keeps its previous value.
		if (textColor == -1) {
			int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				Context toolbarStyle = ThemeUtils.getThemedContext(this, themeAttr);
				textColor = ThemeUtils.getPrimaryColor(toolbarStyle);
				controlColor = textColor;
			}
		} else {
			controlColor = textColor;
		}

		// The accent falls back to controlColor when no toolbar theme is set.
		controlAccentColor = controlColor;
		int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			Context toolbarStyle = ThemeUtils.getThemedContext(this, themeAttr);
			controlAccentColor = ThemeUtils.getAccentColor(toolbarStyle, controlColor);
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			int controlTextColor = controlColor;
			// SRC_IN keeps each icon's shape and alpha but replaces its colour with the control
			// colour.
			PorterDuff.Mode filterMode = PorterDuff.Mode.SRC_IN;
			playImage.setColorFilter(controlTextColor, filterMode);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			int controlTextColor = controlColor;
			PorterDuff.Mode filterMode = PorterDuff.Mode.SRC_IN;
			pauseImage.setColorFilter(controlTextColor, filterMode);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			int controlTextColor = controlColor;
			trackTitle.setTextColor(controlTextColor);
		}
		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null) {
			int controlTextColor = controlColor;
			time.setTextColor(controlTextColor);
		}

		ImageView stopImage = (ImageView)findViewById(R.id.stop);
		if (stopImage != null) {
			int controlTextColor = controlColor;
			PorterDuff.Mode filterMode = PorterDuff.Mode.SRC_IN;
			stopImage.setColorFilter(controlTextColor, filterMode);
		}
	}

	private void playTrack(int trackIndex)
	{
		if (playlist != null) {
			// The selection changes even if playback cannot start, so the list highlight follows
			// the chosen row.
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		// Playback starts only when the adapter has an item at that index and the service is
		// connected; autoplay is turned off before the play intent is sent.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null; // This will cause refreshPlaybackState to ask the service for the track title
			// If the binding was lost while audioService is still set, the play intent is also
			// used to bind again; otherwise the UI updates at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackState();
			}
		}
	}

	private void setRingtoneOfType(int position, int type)
	{
		// Checks run in order: external storage, playlist, item, live stream, then telephony for
		// the ringtone type only. Notification and alarm sounds are allowed on devices without
		// telephony.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony()) {
			if (type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
		}
		// SetRingtoneService receives the item, its playlist folder and the RingtoneManager type;
		// the outcome comes back as a local broadcast to SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	private void setRingtoneWithPermission(int requestCode, int position)
	{
		// The request is stored first so the asynchronous permission paths can resume it in
		// onRequestPermissionsResult.
		pendingRequestCode = requestCode;
		pendingRequestType = position;
		int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When a rationale should be shown, a confirmation appears first; OK requests the
			// permission with the stored code, while Cancel or dismissal drops the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio100164.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}
				},
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingRequestType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						requestCode);
			}
		} else {
			// With storage permission already held, the sound is set at once and the pending
			// request cleared.
			switch (requestCode) {
				case RINGTONE_CODE:
					setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_SOUND_CODE:
					setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_SOUND_CODE:
					setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Stores the request, then asks for confirmation before opening the system write-settings
	 * screen for this package; the return arrives in onActivityResult with
	 * USER_SETTINGS_REQUEST_CODE.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingRequestType = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						Uri uri = Uri.parse("package:com.ixlevan.usakentucky");
						intent.setData(uri);
						startActivityForResult(intent, USER_SETTINGS_REQUEST_CODE);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		});
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int nameResId = 0;
		// Maps the three RingtoneManager types to display names; any other value throws
		// IllegalArgumentException, so callers must pass only those three.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			default: {
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
			}
		}
		return getString(nameResId);
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist with repeat reset to OFF and
	 * shuffle from getPlaylistMode, sync it with the service and update the list. LOADED also
	 * saves it, refreshes playback state and restarts blinking when paused. NOT_LOADED falls back
	 * to expanding, and an ERROR carrying ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean samePlaylist;
			if ("com.ixlevan.usakentucky.Radio100164.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: false without a service or when the
				// service holds a different playlist, true when the service has none or the same
				// one.
				samePlaylist = true;
				if (audioService == null || (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist))) {
					samePlaylist = false;
				}
				// Repeat is always reset to OFF for a delivered playlist, while shuffle keeps the
				// stored preference.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylistPlaylist = Radio100164_PlaylistManager.getCurrentPlaylist();
				if (newPlaylistPlaylist != null) {
					playlist = newPlaylistPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					updatePlaylistView();
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackState();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.ixlevan.usakentucky.Radio100164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
			} else if ("com.ixlevan.usakentucky.Radio100164.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				samePlaylist = true;
				if (audioService == null || (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist))) {
					samePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylistPlaylist = Radio100164_PlaylistManager.getCurrentPlaylist();
				if (newPlaylistPlaylist != null) {
					playlist = newPlaylistPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					updatePlaylistView();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("com.ixlevan.usakentucky.Radio100164.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status name that matches no
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixlevan.usakentucky.SetRingtoneService.ERROR".equals(action);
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

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about another playlist are ignored, so the controls reflect only this
			// screen's playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.ixlevan.usakentucky.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.ixlevan.usakentucky.extra.STATE");
				intent.getIntExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or matches no PlaybackState
				// constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the pause button and a steady 0:00 with the seek bar at 0
					// while the track loads.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						setPlayPauseVisible(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						setPlayPauseVisible(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared when stopping unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					case Playing:
						refreshPlaybackState();
						setPlayPauseVisible(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						setPlayPauseVisible(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}

				// Every state change redraws the list so row indicators match the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position extra defaults to 0; the seek bar moves only if it was found,
				// while the time text always updates.
				int position;
				String playbackText;
				if (seekBar != null) {
					position = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					playbackText = TimeFormatter.format(position);
					setTimeText(playbackText);
				} else {
					position = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
					playbackText = TimeFormatter.format(position);
					setTimeText(playbackText);
				}
			} else if ("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder; a real title that arrives while
				// the service is stopped is blanked, unless no_track is showing.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
					nowPlaying = "";
				}
				setTitleText(nowPlaying);
			} else if ("com.ixlevan.usakentucky.broadcast.ERROR".equals(action)) {
				// The error text replaces the title so the user sees it in place of the track
				// name.
				String nowPlaying = intent.getStringExtra("com.ixlevan.usakentucky.extra.ERROR_MESSAGE");
				if (nowPlaying != null) {
					setTitleText(nowPlaying);
				}
			}
		}
	}

	/**
	 * Shows the current position and reposts itself every 1000 ms while the service plays; it
	 * stops by not reposting. It posts through the seek bar when present, otherwise through the
	 * time view, and shows -1 as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			int currentPosition;
			if (audioService != null) {
				if (seekBar != null) {
					currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder)
		{
			// Takes the service instance from the binder's reference; the null checks below cover
			// a reference that returns null.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
			serviceBound = true;
			refreshPlaybackState();
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			// An empty service gets this playlist without autoplay. When both hold the same
			// playlist, the activity adopts the service's object so both share one current index
			// and state.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Pending autoplay runs once the service exists. An explicit track takes
				// precedence over track 0. As in updatePlaylistView, a track starts only when the
				// service is stopped, or paused on another playlist.
				boolean sameList = (playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnLoad = false;
				} else if (autoPlayOnLoad) {
					if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
						playTrack(0);
					}
					autoPlayOnLoad = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag is cleared; audioService keeps its reference, and playTrack rebinds
			// when it sees serviceBound false.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder)
		{
			// Selects the default audio cache and preloads the playlist cache file once the cache
			// service is connected.
			audioCacheService = (AudioCacheService) ((ServiceBinder)serviceBinder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.selectCache(DEFAULT_AUDIO_CACHE);
			audioCacheService.preloadCache(PLAYLIST_CACHE);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clearing the flag and helper marks the cache service as lost.
			cacheServiceBound = false;
			cacheServiceHelper = null;
		}
	};

	/**
	 * Checks cache entries against files on storage and the service's current track off the main
	 * thread. It returns whether any entry changed, so onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * doInBackground reads this activity's playlist and services through this field, so it
		 * must be set before execute.
		 */
		Radio100164 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist list = activity.playlist;
			boolean changed = false;
			if (list != null && activity.audioCacheService != null) {
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean canDownload = NetworkState.isAvailable();
				if (activity.audioService != null) {
					boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on each pass so cancellation in onStop ends it
					// early.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem track = activity.playlist.getItem(index);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrent = track.isSameAs(current);
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									// A downloaded flag is cleared when storage is unavailable or
									// the file is missing; an entry marked DOWNLOADED without the
									// flag is marked downloaded if its file exists, or reset to
									// NONE.
									if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With network available a QUEUED entry is downloaded again;
								// PLAYING or STREAMING entries that are not the service's current
								// track become STOPPED.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.audioCacheService.download(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!sameList || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (sameList && isCurrent) {
								CacheItem.CacheState newState;
								// The current track of the service's playlist gets STREAMING,
								// PLAYING or PAUSED from the service; if it is neither playing nor
								// paused its status stays unchanged.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run; entries whose flag already
					// matches storage are skipped with continue, so only real changes set changed.
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem track = activity.playlist.getItem(index);
						if (track != null) {
							String uri = track.uri;
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The redraw happens only if the task was not cancelled, something changed and the
			// recycler still exists.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private static final String PLAYLIST_ASSET_PATH = "Radio100164/radio_playlist_34";

	private static final String EVENT_NAME_PREFIX = "Radio";

	/**
	 * 86400000 ms is 24 hours, the maximum age of a saved playlist before it is reloaded.
	 */
	private static final long DEFAULT_REFRESH_INTERVAL = 86400000L;

	/**
	 * Launch intent extras: an explicit autoplay track index, and a flag that turns off autoplay
	 * when opened from the notification.
	 */
	private static final String EXTRA_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Keys shared by onSaveInstanceState and onCreate; each saved value is read back under the
	 * same constant.
	 */
	private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String BUNDLE_TRACK_INFO_ACTIVE = "ShowingTrackInfo";
	private static final String BUNDLE_TRACK_INFO_ITEM = "GettingTrackInfo";
	private static final String BUNDLE_TRACK_INFO_HTML = "LastBad7Html";
	private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST_INFO = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_STATUS_TEXT = "StatusText";

	/**
	 * listIndex, playerState and currentTrack live in the activity's own preferences;
	 * PLAYLIST_MODE and REPEAT_MODE live in the PREFERENCES_NAME file.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * File names handed to the playlist manager and cache service; the same PLAYLIST_FILENAME is
	 * used for load, save, expand and the autoplay reload intent.
	 */
	private static final String PLAYLIST_FILENAME = "Radio100164_playlist.json";
	private static final String PLAYLIST_CACHE = "Radio100164_cache.dat";
	private static final String DEFAULT_AUDIO_CACHE = "audio_cache.dat";
	private static final String PREFERENCES_NAME = "com.ixlevan.usakentucky.AudioActivity";
}
