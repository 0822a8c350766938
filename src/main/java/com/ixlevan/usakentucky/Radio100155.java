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
import android.text.format.DateUtils;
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
 * Acts as the click, item-click and context-menu listener that refreshTrackList passes to the
 * PlaylistAdapter, so taps on the control bar and on list rows both end up in this class.
 */
public class Radio100155 extends AndromoActivity 
      implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                 PlaylistAdapter.ContextMenuListener {
   
   //
   // Constants
   //
   private static final int DIALOG_CUSTOM_A = 2;
   /**
    * DIALOG_CUSTOM_A above is the track information dialog and DIALOG_CUSTOM_B the indeterminate
    * progress dialog; onPrepareDialog fills the first and, for the second, starts the metadata
    * fetch whose result then opens the first.
    */
   private static final int DIALOG_CUSTOM_B = 3;
   
   // colour of the controls until a toolbar theme or swatch provides one
   private static final int DEFAULT_TOOLBAR_TEXT_COLOR = 0xDFFFFFFF;
   
   // ringtone types sent to the SetRingtoneService
   private static final int RINGTONE_TYPE_RINGTONE = 1;
   /**
    * These are not the PERM_REQUEST codes (alarm is 4 here but PERM_REQUEST_ALARM is 3), so
    * setTrackAsSound and onRequestPermissionsResult map one onto the other explicitly;
    * getRingtoneTypeName turns them into display names.
    */
   private static final int RINGTONE_TYPE_NOTIFICATION = 2;
   private static final int RINGTONE_TYPE_ALARM = 4;
   
   
   //
   // Static data
   //
   /** Used to check whether the parent activity is reachable or not. */
   private static AndromoActivity.ParentReachability parentChecker = 
      new AndromoActivity.ParentReachability();
   
   
   //
   // Member variables
   //
   private boolean serviceBound = false;
   /**
    * Set before bindService is called and tested together with serviceBound in onStart, so a start
    * while a bind is still in flight does not request a second binding; onStop clears it together
    * with serviceBound.
    */
   private boolean serviceBindPending = false;
   /**
    * Null until onServiceConnected runs; onStop leaves it set and onDestroy releases it. Callers
    * test it before building action intents from its getPlayAction, getPauseAction and similar
    * methods.
    */
   private AudioService audioService;
   /**
    * Used by onStart and playTrack to bind. On connect it reconciles the service's playlist with
    * the local one and runs any pending autoplay, a check refreshTrackList also makes, so
    * whichever of the two first has both the playlist and the service does the autoplay.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         // The binder is cast to ServiceBinder and the service taken from its serviceReference;
         // get() can yield null, which is why the steps below test audioService again.
         audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
         serviceBound = true;
         // AudioServiceReceiver drops broadcasts until isPlayingThisPlaylist can succeed, which
         // needs the service, so the controls are synced here once the service is known.
         updatePlaybackUi();
         // blink the elapsed time if playback is paused
         if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
               if (blinkHelper != null) {
                  blinkHelper.start();
               }
            }
         }
         
         // sync the service's playlist with the locally loaded playlist
         if (playlist != null && audioService != null) {
            // Three outcomes: a service with no playlist adopts the local one; a service already
            // holding the same playlist makes the activity switch to the service's instance, so
            // both share the current index and playback state; a service holding some other
            // playlist keeps it untouched.
            Playlist svc = audioService.getPlaylist();
            if (svc == null || svc.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }
            else if (playlist.isSameAs(svc)) {
               // After this assignment the activity and the service mutate the same Playlist
               // object, so index changes made by either side show up in the list.
               playlist = svc;
               
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               
               // The adapter is pointed at the service's instance too, so the rows render the
               // object that is now shared.
               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(svc);
               }
            }
            
            // Computed after the sync above, so sameList is true whenever the service adopted or
            // shares the local playlist.
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            // An explicit AutoPlayTrack index from the launch intent takes priority over plain
            // autoplay, which starts track 0. Playback starts when the service is stopped, or
            // paused on a different playlist; a paused session of this same playlist is left to be
            // resumed. Example: launched with AutoPlayTrack 2 while the service is stopped,
            // playTrack(2) runs and both flags are cleared.
            if (autoPlayTrack >= 0) {
               if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                  playTrack(autoPlayTrack);
               }
               // Cleared whether or not playback started, so a later reconnect or refreshTrackList
               // does not try again.
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            // reset play-on-start status flag because the intent either played
            // or didn't autoplay.
            else if (autoPlayPending) {
               if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                  playTrack(0);
               }
               autoPlayPending = false;
            }
         }
      }
      
      
      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Only the bound flag changes here, so onStop later skips unbindService for this
         // connection.
         serviceBound = false;
         
         // NOTE: the audioService reference is released in onDestroy().
      }
   };
   
   private CacheBinding pendingCacheTask;
   /**
    * Set when cacheConnection connects. While it is null the cache actions in
    * onContextItemSelected start AudioCacheService with intents instead of calling it, and
    * CacheSyncTask makes no changes.
    */
   private AudioCacheService audioCacheService;
   private boolean cacheServiceBound = false;
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
         cacheServiceBound = true;
         
         // Selects audio_cache.dat as the cache, then preloads Radio100155_cache.dat, in that
         // order.
         audioCacheService.selectCache("audio_cache.dat");
         audioCacheService.preloadCache("Radio100155_cache.dat");
      }
      
      
      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheServiceBound = false;
         // The pending cache binding is dropped together with the connection.
         pendingCacheTask = null;
      }
   };
   
   /**
    * True when the track resources need expanding by the playlist manager; it routes the playlist
    * through Radio100155_playlist.json in onCreate, onRestart and onStop instead of building it in
    * place, and it is saved across recreation.
    */
   private boolean playlistExpandable;
   /**
    * True for a fresh launch that did not come from a notification; consumed and cleared by
    * onServiceConnected or refreshTrackList.
    */
   private boolean autoPlayPending;
   
   /**
    * The playlist the list shows; null until built or loaded, and replaced by the service's
    * matching instance in onServiceConnected or by a newly loaded one in PlaylistManagerReceiver.
    */
   private Playlist playlist;
   
   // create a blink controller for the track elapsed time
   private BlinkController blinkHelper = new BlinkController(new Runnable() {
      @Override
      public void run() {
         // Each tick flips the elapsed-time view between visible and invisible; the Preparing,
         // Stopped and Playing states stop the controller and set the view visible again.
         if (timeCurrentView != null) {
            timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            // blinkVisible starts false, so the first tick hides the view and the second shows it.
            blinkVisible = !blinkVisible;
         }
      }
   });
  
   
   // UI components
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   private SeekBar     seekBar;
   private TextView    timeCurrentView;
   private TextView    trackTitleView;
   /**
    * Created in onCreate; several handlers call getAdapter on it directly to redraw rows or to
    * look up items.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   
   // keep track of the refresh action item state
   private boolean refreshSpinnerActive;
   /**
    * needsRefresh keeps the refresh action in the options menu; it is set when the playlist is
    * expandable and saved across recreation.
    */
   private boolean needsRefresh;
   /**
    * Set by onCreateOptionsMenu; while it is null, startRefreshSpinner records the request in
    * refreshSpinnerActive and onCreateOptionsMenu replays it once the item exists.
    */
   private MenuItem refreshMenuItem;
   
   
   // UI data
   int stationLabelRes = -1;
   /**
    * Last text given to setTrackTitle; saved across recreation and compared with R.string.no_track
    * to decide whether a stop should blank the title.
    */
   private String statusText;
   /**
    * Toggled by the blink runnable; false makes the next tick hide the view.
    */
   private boolean blinkVisible = false;
   
   // maintain the track information dialog's state
   boolean showingTrackInfo;
   /**
    * Inflated in onCreateDialog whenever DIALOG_CUSTOM_A is created and filled in onPrepareDialog;
    * its scroll view supplies the offset saved in onSaveInstanceState.
    */
   private View trackInfoView;
   /**
    * Restored from state, reset to 0 when new info is shown, and applied to the dialog's scroll
    * view after layout.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched; a non-null value means a fetch is outstanding, so it is
    * saved as GettingTrackInfo, and a restored value makes onCreate load an expandable playlist
    * with a zero max age.
    */
   AudioItem pendingTrack;
   /**
    * Running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it;
    * showTrackInfo clears it when a result arrives.
    */
   TrackInfoTask metadataTask;
   /**
    * Stream uri compared by isNewTrackHtml to decide whether stream info must be fetched again;
    * persisted under the LastBad7Html key.
    */
   volatile String lastTrackHtml;
   
   /**
    * Obtained in onCreate; the three receivers are registered with it in onStart and unregistered
    * in onStop.
    */
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Each receiver field is null while unregistered: onStart creates and registers one when its
    * field is null, and onStop nulls it after unregistering, so a start/stop pair registers it
    * exactly once.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;

   
   // set when the activity is retained across a configuration change
   private boolean retainedInstance;
   
   // context menu and action bar features
   private boolean ringtoneAllowed = true;
   /**
    * Together with ringtoneAllowed above, each flag decides both whether onCreateItemContextMenu
    * adds the entry and whether onContextItemSelected acts on it.
    */
   private boolean notificationAllowed = true;
   private boolean alarmAllowed = true;
   private boolean shareAllowed = true;
   /**
    * Controls the toolbar share action; when false, onCreateOptionsMenu removes R.id.share from
    * the menu.
    */
   private boolean showShareAction = true;
   
   // permission request and result constants
   static final int PERM_REQUEST_RINGTONE = 1;
   /**
    * The values 1 to 3 serve as request codes for requestPermissions and are matched again in
    * setTrackAsSound and onRequestPermissionsResult.
    */
   static final int PERM_REQUEST_NOTIFICATION = 2;
   static final int PERM_REQUEST_ALARM = 3;
   /**
    * Request code for the system write-settings screen started in requestWriteSettingsPermission;
    * onActivityResult resumes the pending sound request when that screen returns.
    */
   static final int PERM_REQUEST_WRITE_SETTINGS = 50;
   
   // store some user choices here, if permissions are needed
   private int pendingPermissionRequest = -1;
   /**
    * With pendingPermissionRequest, carries the chosen sound kind and track index across the
    * asynchronous dialog, permission and settings round trips; -1 means nothing is pending.
    */
   private int pendingPermissionItem = -1;

   // indicates the current player instance, starting with STREAM
   private PlayerType playerType = PlayerType.STREAM;
   
   // reused toast for status messages
   private Toast toast = null;
   
   // indicates the colors to use for menu items and button images
   private int toolbarTextColor = DEFAULT_TOOLBAR_TEXT_COLOR;
   /**
    * Background colour from the toolbar swatch, applied to the controls layout in
    * onToolbarSwatchReady.
    */
   private int toolbarColor;
   /**
    * Derived in applyToolbarTheme from toolbarTextColor, replaced by the toolbar theme's accent
    * when that theme attribute is set.
    */
   private int toolbarAccentColor = DEFAULT_TOOLBAR_TEXT_COLOR;

   
   // runnable to update progress bar during playback in 1-second intervals
   private Runnable progressUpdater = new Runnable() {
      // Reschedules itself 1000 ms later only while the service reports playing, so a pause or
      // stop ends the loop without removing the callback.
      @Override
      public void run() {
         // if we're still playing and we have a seek bar, update it
         if (audioService == null) { return; }

         if (seekBar != null) {
            int pos = audioService.getPosition();
            // A position of -1 means no position is known; the time text falls back to 0:00 while
            // the bar receives -1 as progress.
            if (pos != -1) {
               seekBar.setProgress(pos);
               setTimeText(TimeFormatter.format(pos));
            }
            else {
               seekBar.setProgress(pos);
               setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressUpdater, 1000); // send another update in 1 second
            }
         }
         // we don't have a seek bar, so simply show the elapsed time
         else {
            // Without a seek bar the same loop is posted on timeCurrentView instead of the bar.
            int pos = audioService.getPosition();
            if (pos != -1) {
               setTimeText(TimeFormatter.format(pos));
            }
            else {
               setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
               timeCurrentView.postDelayed(progressUpdater, 1000); // send another update in 1 second
            }
         }
      }
   };

   
   /**
    * Created with the constructing thread's looper, so runnables posted from metadata callbacks
    * run on the UI thread where dialogs and toasts are shown.
    */
   private final Handler handler = new Handler();
   /**
    * Read from the default display in onCreate; -1 until then.
    */
   private int displayRotation = -1;
   
   /**
    * AutoPlayTrack extra from a fresh launch; -1 means none, and it is reset to -1 once the
    * autoplay check has run.
    */
   private int autoPlayTrack = -1;
   
   /**
    * Cancelled and cleared in onStop so a background cache sync does not continue after the screen
    * stops.
    */
   private CacheSyncTask cacheSyncTask;
   
   
   /**
    * Builds the share text through R.string.listening_to. Example: title "Song", album "A", year
    * "1999" and no artist give "Song (A, 1999)", then a space and the url when it is shareable.
    * Without a title only the url is used; a null item formats an empty string.
    */
   private String buildListeningText(AudioItem item) {
      String text = "";
      // set the name and description of the current track
      if (item != null) {
         if (item.title != null && item.title.length() > 0) {
            text = item.title;
            // Missing and empty strings count alike; a field contributes text only when it has at
            // least one character.
            boolean hasAlbum = (item.album != null && item.album.length() > 0);
            boolean hasArtist = (item.artist != null && item.artist.length() > 0);
            // hasGenre tests item.year; the parts join with ", " in the fixed order album, artist,
            // year, so artist "B" and year "1999" without album give "Song (B, 1999)".
            boolean hasGenre = (item.year != null && item.year.length() > 0);
            if (hasAlbum || hasArtist || hasGenre) {
               String album = item.album;
               String artist = item.artist;
               String genre = item.year;
               text += " (";
               if (hasAlbum) {
                  text += album;
                  if (hasArtist) {
                     text += ", " + artist;
                  }
                  if (hasGenre) {
                     text += ", " + genre;
                  }
               }
               else if (hasArtist) {
                  text += artist;
                  if (hasGenre) {
                     text += ", " + genre;
                  }
               }
               else if (hasGenre) {
                  text += genre;
               }
               text += ")";
            }
            // The uri is appended after the title only when hasShareableUri is true; without a
            // title the raw uri is used as it is, with no shareable check.
            if (item.hasShareableUri()) {
               if (text.length() > 0) {
                  text += " ";
               }
               text += item.uri;
            }
         }
         else if (item.uri != null && item.uri.length() > 0) {
            text = item.uri;
         }
      }
      
      // Whatever text results, including an empty one, is passed through the listening_to format.
      return getString(R.string.listening_to, text);
   }
 
   
   /**
    * Sets the track at the given index to be used as a ringtone, notification
    * sound or alarm sound, asking for the storage permission first if needed.
    * 
    * @param resultCode the permission request code for the kind of sound
    * @param trackIndex the current track index
    */
   private void setTrackAsSound(int resultCode, int trackIndex) {
      // Stored first because the rationale dialog and the permission callback finish later and
      // read these fields instead of the arguments.
      pendingPermissionRequest = resultCode;
      pendingPermissionItem = trackIndex;
      if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // check if we should provide a permission request rationale--dialog
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The rationale dialog's OK asks for the permission; the negative button, another
            // button or a dismissal clear the pending fields so a later result is not acted on.
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // pendingPermissionRequest still equals resultCode here, so
                        // onRequestPermissionsResult receives the same code.
                        ActivityCompat.requestPermissions(Radio100155.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingPermissionRequest = -1;
                  pendingPermissionItem = -1;
               }
            });
         }
         else {
            // No rationale is needed, so the permission is requested directly and
            // onRequestPermissionsResult finishes the job.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, resultCode);
         }
      }
      else {
         // Storage access is already granted, so the sound is set at once. Codes map to ringtone
         // types: PERM_REQUEST_RINGTONE 1 to type 1, PERM_REQUEST_NOTIFICATION 2 to type 2,
         // PERM_REQUEST_ALARM 3 to type 4; any other code does nothing.
         switch (resultCode) {
            case PERM_REQUEST_RINGTONE:
               setTrackAsRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
               break;
            case PERM_REQUEST_NOTIFICATION:
               setTrackAsRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
               break;
            case PERM_REQUEST_ALARM:
               setTrackAsRingtone(trackIndex, RINGTONE_TYPE_ALARM);
               break;
            default:
               break;
         }
         // Reset here because no asynchronous step remains.
         pendingPermissionRequest = -1;
         pendingPermissionItem = -1;
      }
   }
   
   
   /**
    * Starts Radio100155_PlaylistManager with the LOAD action for Radio100155_playlist.json and the
    * given max age; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
    * to PlaylistManagerReceiver. onCreate passes 0 while track info is shown or pending and one
    * day otherwise; onRestart passes one day.
    */
   private void loadPlaylistFile(long maxAgeMillisecs) {
      // request loading the playlist from file
      Intent svcIntent = new Intent("com.ixlevan.usakentucky.Radio100155.PlaylistManager.action.LOAD",
                                    null, this,
                                    Radio100155_PlaylistManager.class);
      svcIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100155_playlist.json");
      svcIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
      startService(svcIntent);
   }
   
   
   /**
    * Receives a metadata result, clears the task and the pending item at once so the progress
    * dialog's cancel and onDestroy no longer touch a finished task, then posts the dialog swap
    * onto handler, whose thread owns the dialogs.
    */
   void showTrackInfo(AudioItem item, TrackInfo2 info) {
      metadataTask = null;
      pendingTrack = null;
      final TrackInfo2 trackInfo = info;
      final AudioItem track = item;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_CUSTOM_B);
               // Compared by reference with TrackInfo2.empty(), so only null or that exact
               // instance counts as no info; the live-stream path passes it when the uri was
               // already seen.
               if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                  String eol = System.getProperty("line.separator");
                  // A non-empty song title is added under the track title after a blank line, e.g.
                  // "Station" and "Song" give "Station", an empty line, then "Song".
                  trackInfoTitle = (trackInfo.getSongTitle().length() > 0 ? 
                        track.title + eol + eol + trackInfo.getSongTitle() 
                        : track.title);
                  // Five lines: online or offline from a non-zero status, current and unique
                  // listeners, peak, maximum, and bitrate, joined by the platform line separator.
                  trackInfoShoutcast = 
                        getString(trackInfo.status != 0 ? 
                        R.string.metadata_status_online : 
                        R.string.metadata_status_offline) + eol +
                        getString(R.string.metadata_current_listeners, 
                                  trackInfo.currentListeners, 
                                  trackInfo.uniqueListeners) + eol +
                        getString(R.string.metadata_peak_listeners, 
                                  trackInfo.peakListeners) + eol +
                        getString(R.string.metadata_max_listeners, 
                                  trackInfo.maxListeners) + eol +
                        getString(R.string.metadata_bitrate, 
                                  trackInfo.bitrate);
               }
               else {
                  trackInfoTitle = track.title;
                  trackInfoShoutcast = "";
               }
               // This path sets artist, album and year to empty strings, so onPrepareDialog hides
               // those three sections.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = track.description;
               // A new result starts at the top rather than at the offset left by an earlier
               // dialog.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               // showDialog creates the dialog through onCreateDialog on first use and calls
               // onPrepareDialog on each show, which copies these fields into the view.
               showDialog(DIALOG_CUSTOM_A);
               
               isNewTrackHtml(track.uri);
            }
         });
      }
   }
   
   
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // The settings screen returns no permission result, so the grant is checked again here; on
      // success the stored request is retried through setTrackAsSound, which can still ask for the
      // storage permission.
      if (requestCode == PERM_REQUEST_WRITE_SETTINGS) {
         // check if the write settings permission was granted, and if so, do
         // whatever it was that previously requested it
         if (canWriteSettings()) {
            if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
               setTrackAsSound(pendingPermissionRequest, pendingPermissionItem);
            }
         }
         else {
            // reset the pending permission variables
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
         }
      }
      
      super.onActivityResult(requestCode, resultCode, data);
   }
   
   
   // called when the back button is pressed
   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }
   
   
   @Override
   public void onClick(View view) {
      if (view == null) { return; }
      int vid = view.getId();

      // The local playlist is handed to the service before the play action, so TRACK_INDEX refers
      // to it; without a playlist the index sent is 0, and while the service is unbound nothing is
      // sent.
      if (vid == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            // Player type 3 is set on the service and sent as PLAYER_TYPE, the same value
            // playTrack and onStart use.
            audioService.playerType = 3;
            Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, 
                                          audioService.getClass());
            svcIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            svcIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
            startService(svcIntent);
            
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if (vid == R.id.pause) {
         // Pause and stop only send an action intent; the buttons and title change later when the
         // STATE_CHANGED broadcast arrives.
         if (audioService != null) {
            Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, 
                                          audioService.getClass());
            startService(svcIntent);
         }
      }
      else if (vid == R.id.stop) {
         if (audioService != null) {
            Intent svcIntent = new Intent(audioService.getStopAction(), null, this, 
                                          audioService.getClass());
            startService(svcIntent);
         }
      }
      else if (vid == R.id.prev) {
         // When the service holds this playlist it moves between tracks itself; otherwise only the
         // local current index moves and the rows redraw, with no playback started.
         if (isPlayingThisPlaylist()) {
            Intent svcIntent = new Intent(audioService.getPreviousAction(), null, this, 
                                          audioService.getClass());
            startService(svcIntent);
         }
         else if (playlist != null) {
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
      else if (vid == R.id.next) {
         if (isPlayingThisPlaylist()) {
            Intent svcIntent = new Intent(audioService.getNextAction(), null, this, 
                                          audioService.getClass());
            startService(svcIntent);
         }
         else if (playlist != null) {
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
      else if (vid == R.id.indicator_shuffle) {
         // Any mode other than SEQUENTIAL, including SHUFFLE, switches back to SEQUENTIAL; the
         // current mode comes from preferences first, see getPlaylistMode.
         Playlist.ShuffleMode mode = getPlaylistMode();
         if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         }
         else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      }
      else if (vid == R.id.indicator_repeat) {
         // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; with no playlist the current mode counts as
         // OFF, so the first tap selects ONE_TRACK and shows its toast.
         Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
         Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
         switch (mode) {
            case OFF:
               newMode = Playlist.RepeatMode.ONE_TRACK;
               String msg = getString(R.string.repeating_current_song);
               setRepeatMode(newMode, msg);
               break;
            case ONE_TRACK:
               newMode = Playlist.RepeatMode.ALL_TRACKS;
               msg = getString(R.string.repeating_all_songs);
               setRepeatMode(newMode, msg);
               break;
            case ALL_TRACKS:
               newMode = Playlist.RepeatMode.OFF;
               msg = getString(R.string.repeat_is_off);
               setRepeatMode(newMode, msg);
               break;
            default:
               break;
         }
      }
   }
   
   
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      // Track menu items carry the track position as item id and the action as group id; see
      // onCreateItemContextMenu. -1 means no track.
      int trackIndex = menuItem.getItemId();
      if (trackIndex != -1) {
         int groupId = menuItem.getGroupId();
         switch (groupId) {
            case 1: // ringtone
               if (ringtoneAllowed) {
                  // On Android M and later, setting a system sound needs the
                  // modify-system-settings grant, asked through the settings screen first; on
                  // older versions canWriteSettings returns true and the storage check follows
                  // directly.
                  if (canWriteSettings()) {
                     setTrackAsSound(PERM_REQUEST_RINGTONE, trackIndex);
                  } else {
                     requestWriteSettingsPermission(PERM_REQUEST_RINGTONE, trackIndex);
                  }
               }
               break;
            case 2: // notification sound
               if (notificationAllowed) {
                  if (canWriteSettings()) {
                     setTrackAsSound(PERM_REQUEST_NOTIFICATION, trackIndex);
                  } else {
                     requestWriteSettingsPermission(PERM_REQUEST_NOTIFICATION, trackIndex);
                  }
               }
               break;
            case 3: // alarm sound
               if (alarmAllowed) {
                  if (canWriteSettings()) {
                     setTrackAsSound(PERM_REQUEST_ALARM, trackIndex);
                  } else {
                     requestWriteSettingsPermission(PERM_REQUEST_ALARM, trackIndex);
                  }
               }
               break;
            case 4: // share
               if (shareAllowed) {
                  // The share text is built from the tapped row, not from the playing track; a
                  // null item shows an error toast and starts no chooser.
                  Intent intent = null;
                  if (playlist != null) {
                     AudioItem item = playlist.getItem(trackIndex);
                     if (item != null) {
                        String shareString = buildListeningText(item);
                        // If the built text is empty, the share falls back to listening_to with
                        // the name ColorUtils gives for stationLabelRes.
                        if (shareString.length() == 0) {
                           shareString = getString(R.string.listening_to, ColorUtils.getColorName(this, stationLabelRes));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareString);
                     }
                     else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (intent != null) {
                     startActivity(intent);
                  }
               }
               break;
            case 6: // track info
               if (playlist != null) {
                  AudioItem item = playlist.getItem(trackIndex);
                  if (item != null) {
                     // pendingTrack has to be set before showDialog: onPrepareDialog reads it to
                     // pick the fetch, and a null value dismisses the progress dialog with an
                     // invalid-track toast.
                     pendingTrack = item;
                     showDialog(DIALOG_CUSTOM_B);
                  }
               }
               break;
            case 11: // cache track
               if (playlist != null) {
                  final AudioItem trackItem = playlist.getItem(trackIndex);
                  if (trackItem != null) {
                     // Live streams and items that are not downloadable are ignored.
                     if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // generate a unique request code for the PendingIntent
                        // that plays this track
                        int requestCode = IdGenerator.next();
                        
                        // Local copy of the playlist field used to fill the play intent below.
                        Playlist playlist = this.playlist;
                        
                        // create an intent to play the selected track
                        Intent cachePlayIntent = new Intent("com.ixlevan.usakentucky.audio.action.PLAY", null, this, AudioService.class);
                        // The play intent carries the track index, player type, playlist id, the
                        // playlist manager's preference prefix, the title when non-empty, and a
                        // PendingIntent that loads Radio100155_playlist.json; it is handed to the
                        // cache service as the autoplay intent.
                        cachePlayIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", trackIndex);
                        cachePlayIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                           cachePlayIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_ID", playlist.id);
                        }
                        cachePlayIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_MANAGER_PREFIX", Radio100155_PlaylistManager.getPreferencesName());
                        String cacheTitle = trackItem.title;
                        if (cacheTitle != null && !cacheTitle.isEmpty()) {
                           cachePlayIntent.putExtra("com.ixlevan.usakentucky.extra.TITLE", cacheTitle);
                        }
                        // create an intent to load the audio playlist
                        Intent plmIntent = Radio100155_PlaylistManager.createLoadIntent(this, "Radio100155_playlist.json");
                        // A fresh request code keeps this PendingIntent apart from earlier ones,
                        // since getService with flag 0 returns an existing matching PendingIntent
                        // with its old extras.
                        PendingIntent loadPlaylistPending = PendingIntent.getService(this, IdGenerator.next(), plmIntent, 0);
                        cachePlayIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPending);
                        
                        // Built with the requestCode taken from IdGenerator.next() above, for the
                        // same reason.
                        PendingIntent pendingService = PendingIntent.getService(this, requestCode, cachePlayIntent, 0);
                        // With the cache service bound the download starts directly; otherwise
                        // AudioCacheService is started with a DOWNLOAD intent carrying the uri,
                        // AUTOPLAY true and the play PendingIntent.
                        if (pendingService != null) {
                           // if the audio cache service is bound, we can cache directly
                           if (audioCacheService != null) {
                              audioCacheService.startDownload(trackItem.uri, false, true, pendingService);
                           }
                           // otherwise, start the cache service
                           else {
                              Intent intent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", 
                                                         null, getApplicationContext(), 
                                                         AudioCacheService.class);
                              intent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", trackItem.uri);
                              intent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", true);
                              intent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY_INTENT", pendingService);
                              startService(intent);
                           }
                           getAnalyticsEventName();
                           getActivityTitleForAnalytics();
                        }
                        else {
                           Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                     }
                  }
               }
               break;
            case 12: // store track
               if (playlist != null) {
                  final AudioItem item = playlist.getItem(trackIndex);
                  if (item != null) {
                     // Storing downloads with AUTOPLAY false and no play intent; the same
                     // downloadable and non-live checks apply as for caching.
                     if (item.isDownloadable() && !item.type.isLiveStream()) {
                        // start the audio cache service if necessary
                        if (audioCacheService != null) {
                           audioCacheService.download(item.uri);
                        }
                        else {
                           Intent intent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DOWNLOAD", 
                                                            null, getApplicationContext(), 
                                                            AudioCacheService.class);
                           intent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", item.uri);
                           intent.putExtra("com.ixlevan.usakentucky.extra.AUTOPLAY", false);
                           startService(intent);
                        }
                     }
                  }
               }
               break;
            case 13: // cancel store track
               // Cancelling needs the bound cache service; without it the request is dropped.
               if (playlist != null && audioCacheService != null) {
                  final AudioItem trackItem = playlist.getItem(trackIndex);
                  if (trackItem != null) {
                     audioCacheService.cancelDownload(trackItem.uri);
                  }
               }
               break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15: // play track
               playTrack(trackIndex);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               break;
            case 16: // pause track
               // Acts only when the row is the current track of the playlist the service holds;
               // for any other row nothing is sent.
               if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  Intent trackIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(trackIntent);
               }
               break;
            case 17: // stop track
               if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  Intent trackIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(trackIntent);
               }
               break;
            case 18: // reset track
               // When the row is the service's current track, playback is stopped and, if the
               // cache service is bound, the stored progress for the track's uri reset to 0 bytes;
               // otherwise only the progress is reset. updated turns true after a stop even
               // without the cache service, and the rows redraw when it is true.
               if (audioService != null && playlist != null) {
                  boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                  boolean updated = false;
                  if (playing) {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     audioService.stopPlayback();
                     if (audioCacheService != null) {
                        audioCacheService.setProgressBytes(playlist.getUri(trackIndex), 0);
                     }
                     updated = true;
                  }
                  else if (audioCacheService != null) {
                     audioCacheService.setProgressBytes(playlist.getUri(trackIndex), 0);
                     updated = true;
                  }
                  
                  if (updated) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            case 19: // delete cache
               if (playlist != null) {
                  final AudioItem item = playlist.getItem(trackIndex);
                  if (item != null) {
                     // start the audio cache service if necessary
                     if (audioCacheService != null) {
                        // Deletes directly when the cache service is bound, otherwise asks
                        // AudioCacheService through a DELETE intent carrying the uri.
                        audioCacheService.deleteCached(item.uri);
                     }
                     else {
                        Intent intent = new Intent("com.ixlevan.usakentucky.AudioCache.action.DELETE", 
                                                   null, getApplicationContext(), 
                                                   AudioCacheService.class);
                        intent.putExtra("com.ixlevan.usakentucky.extra.FROM_URI", item.uri);
                        startService(intent);
                     }
                  }
               }
               break;
            default:
               // Group ids not handled above are passed to the superclass.
               return super.onContextItemSelected(menuItem);
         }
         return true;
      }
      // An item id of -1 carries no track, so the superclass handles it.
      return super.onContextItemSelected(menuItem);
   }
   
   
   @Override
   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      // get local broadcast manager here
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      
      // set the activity title
      setToolbarTitle(R.string.Radio100155_activity_title);

      // The control bar is a ViewStub replaced by R.layout.radio_controls; View.NO_ID keeps the
      // inflated root's own id, and a failed inflation hides the stub.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.radio_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }
      // get the button references
      if (playButton == null) {
         // The buttons live in the inflated controls, so these lookups must follow the inflation
         // above.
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

      // get the recycler view
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so it
      // can skip a full relayout on updates.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      
      // get the station label
      if (stationLabelRes == -1) {
         // Filled once; share actions use it when no track text is available.
         stationLabelRes = ColorUtils.getAccentColor(this);
      }
      
      // check if track information needs to be refreshed
      boolean refreshTrackInfo = false;
      
      // restore the saved state
      if (savedInstanceState != null) {
         // Restores the dialog state, title text and refresh flags that onSaveInstanceState wrote
         // under the same keys.
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastTrackHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrack != null) {
            // A fetch that was running before recreation is started again; this flag makes an
            // expandable playlist load with a zero max age.
            refreshTrackInfo = true;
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
            // The restored title is shown before the service reconnects.
            setTrackTitle(statusText);
         }

         // restore the refresh menu action state
         refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         // needsRefresh and playlistExpandable are restored so the menu and the save in onStop
         // behave as before recreation.
         needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      
      // check the intent for optional parameters
      Intent intent = getIntent();
      boolean fromNotification = false;
      if (intent != null) {
         // the "AutoPlayTrack" intent parameter tells the activity to play the
         // specified track after the playlist is initialized
         autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
         
         // fromNotification suppresses the plain autoplay below.
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }
      // Plain autoplay applies to a fresh launch that did not come from a notification; reopening
      // from a notification or rotating the screen starts nothing.
      boolean autoPlay = savedInstanceState == null && !fromNotification;
      autoPlayPending = autoPlay;

      // When the playlist manager is idle, an expandable playlist is loaded from file and arrives
      // later by broadcast; otherwise the playlist is built at once from the four resource arrays.
      if (!Radio100155_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio100155_track_types, R.array.Radio100155_track_files);
         if (playlistExpandable) {
            // refresh the cached playlist, if necessary
            needsRefresh = true;
            // Max age 0 while track info is shown or pending, otherwise one day.
            loadPlaylistFile(showingTrackInfo || refreshTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
         }
         else {
            // build the playlist directly from the resources
            Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
            playlistExpander.name = "Radio100155/radio_playlist_25";
            Playlist.PlaylistExpander tracks = playlistExpander.addTracks(this, R.array.Radio100155_track_files, R.array.Radio100155_track_titles, R.array.Radio100155_track_descriptions, R.array.Radio100155_track_types);
            // Repeat starts OFF and shuffle follows getPlaylistMode; the playlist id is this
            // class's name.
            tracks.source = Playlist.PlaylistSource.AUTOMATIC;
            tracks.shuffleMode = getPlaylistMode();
            tracks.repeatMode = Playlist.RepeatMode.OFF;
            tracks.id = this.getClass().getName();
            this.playlist = tracks.build();
            // Sets the adapter, restores the list position and tries autoplay; if the service is
            // not bound yet, onServiceConnected does the autoplay instead.
            refreshTrackList();
         }
      }
      // the playlist manager is busy loading or expanding the playlist
      else {
         // While the manager is busy, a fresh start computes the flags itself and a recreated
         // activity keeps the restored ones; the playlist arrives through PlaylistManagerReceiver.
         if (savedInstanceState == null) {
            playlistExpandable = needsRefresh = Playlist.isExpandable(this, R.array.Radio100155_track_types, R.array.Radio100155_track_files);
         }
         if (Radio100155_PlaylistManager.isExpanding(this)) {
            // An expansion is already running, so the refresh spinner is requested; it is
            // remembered until the menu exists.
            startRefreshSpinner();
         }
      }
      
      // set stream volume to audio
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      
      // add ad, if this is appropriate
      LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      // onDelayedAdLoad repeats this load into the same layout.
      AdManager.loadAd(this, adLayout);
      
      // cache the display rotation
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         // Cached once here.
         displayRotation = display.getRotation();
      }
      
      // apply the toolbar colours to the controls
      applyToolbarTheme(-1);
   }
   
   
   @Override
   protected Dialog onCreateDialog(int dialogId) {
      Dialog dialog = null;
      switch (dialogId) {
         case DIALOG_CUSTOM_A:
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated without a parent because the AlertDialog supplies the container; a new view
            // replaces trackInfoView whenever the dialog is created.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInt, int which) {
                     // OK and cancel both clear showingTrackInfo, which onPrepareDialog and
                     // onSaveInstanceState read.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialogInt) {
                     showingTrackInfo = false;
                  }
               })
               .create();
            break;
         case DIALOG_CUSTOM_B:
            // Shown while the metadata task started in onPrepareDialog runs; showTrackInfo or the
            // error paths remove it.
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialogInt) {
                  // Cancelling the dialog cancels the running task and clears its references;
                  // removeDialog drops the managed instance so the next showDialog creates a fresh
                  // one. With no task running these fields are left as they are.
                  if (metadataTask != null) {
                     metadataTask.cancel(true);
                     metadataTask = null;
                     pendingTrack = null;
                     
                     // remove the progress dialog
                     removeDialog(DIALOG_CUSTOM_B);
                  }
               }
            });
            break;
         default:
            dialog = super.onCreateDialog(dialogId);
            break;
      }
      return dialog;
   }
   
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      MenuItem shareItem = null;
      // When showShareAction is set, the share item is forced into the toolbar with its icon;
      // otherwise it is removed from the menu.
      if (showShareAction) {
         shareItem = menu.findItem(R.id.share);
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
      // The refresh item is kept only when needsRefresh is set; a spinner requested before the
      // menu existed is started now that the item exists.
      if (needsRefresh) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshSpinnerActive) {
            startRefreshSpinner();
         }
      }
      else {
         // Cleared so later start and stop calls do not touch a removed item.
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      
      return super.onCreateOptionsMenu(inflater, menu, false);
   }
   
   
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
    
      // load the ad
      LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.loadAd(this, adLayout);
   }

   
   @Override
   public void onDestroy() {
      // reset reference to pending metadata task and the task itself
      if (metadataTask != null) {
         // A running metadata fetch is cancelled and the pending item forgotten as the activity
         // goes away.
         metadataTask.cancel(true);
         metadataTask = null;
      }
      pendingTrack = null;
      
      // release the audio service reference
      audioService = null;
      
      super.onDestroy();
   }
   
   
   // called when an options menu item is selected
   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean consumed = false;
      int itemId = menuItem.getItemId();
      switch (itemId) {
         // Stop counts as handled even when the service is not bound.
         case R.id.stop:
            consumed = true;
            if (audioService != null) {
               Intent svcIntent = new Intent(audioService.getStopAction(), null, this, 
                                             audioService.getClass());
               startService(svcIntent);
            }
            break;
         case R.id.share:
            // share the current track name
            String shareString = "";
            // With a current track in the service, the share text is its now-playing text unless
            // that equals R.string.no_track, followed by the current item's shareable uri.
            // Example: text "Song" and shareable uri U give listening_to("Song"), a space, then U.
            if (audioService != null && audioService.hasCurrentTrack()) {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  shareString = getString(R.string.listening_to, title);
               }
               AudioItem item = audioService.getCurrentItem();
               if (item != null && item.hasShareableUri()) {
                  if (shareString.length() > 0) {
                     shareString += " ";
                  }
                  shareString += item.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               AudioItem item = playlist.getCurrentItem();
               // Without a service track, the local playlist's current item is formatted through
               // buildListeningText.
               shareString = buildListeningText(item);
            }
            if (shareString.length() == 0) {
               // Fallback when nothing above produced text.
               shareString = getString(R.string.listening_to, ColorUtils.getColorName(Radio100155.this, stationLabelRes));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareString);
            startActivity(intent);
            consumed = true;
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               // Menu choices pass null text, so no toast appears.
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               consumed = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               consumed = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               consumed = true;
            }
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // consumed stays false, so the superclass also receives the shuffle items.
            consumed = false;
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            consumed = false;
            break;
         case R.id.refresh:
            // The list position is saved before expanding, so refreshTrackList can restore it when
            // the new playlist arrives.
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            consumed = true;
            break;
         case R.id.goto_current_track:
            // This action only reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;
         default:
            break;
      }
      if (!consumed) {
         consumed = super.onOptionsItemSelected(menuItem);
      }
      return consumed;
   }
   
   
   @Override
   public void onPause() {
      super.onPause();
      // Saves the first fully visible row, the playback state and the current track whenever the
      // screen pauses.
      saveListPosition();
      // Cleared here; onRetainCustomNonConfigurationInstance sets it again when the activity is
      // being kept across a configuration change.
      retainedInstance = false;
   }
   
   
   /**
    * Fills in the track info dialog, or starts fetching the track info while
    * the progress dialog is shown.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // Filling needs the view and showingTrackInfo; each of the five sections below shows its
      // heading, divider and text together only when its text is non-empty, and hides all three
      // otherwise.
      if (id == DIALOG_CUSTOM_A && showingTrackInfo && trackInfoView != null) {
         // set track title
         TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
         if (tv != null) {
            // A missing or empty title shows R.string.track_has_no_title instead.
            String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
            tv.setText(title);
         }

         // show/hide artist
         View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
         View artistLine    = trackInfoView.findViewById(R.id.artist_line);
         TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
         if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
            if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
            if (artistText != null) { 
               artistText.setText(trackInfoArtist);
               artistText.setVisibility(View.VISIBLE);
            }
         }
         else {
            if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
            if (artistLine != null) { artistLine.setVisibility(View.GONE); }
            if (artistText != null) { artistText.setVisibility(View.GONE); }
         }

         // show/hide album
         View albumHeading = trackInfoView.findViewById(R.id.album_heading);
         View albumLine    = trackInfoView.findViewById(R.id.album_line);
         TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
         if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
            if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
            if (albumText != null) { 
               albumText.setText(trackInfoAlbum);
               albumText.setVisibility(View.VISIBLE);
            }
         }
         else {
            if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
            if (albumLine != null) { albumLine.setVisibility(View.GONE); }
            if (albumText != null) { albumText.setVisibility(View.GONE); }
         }

         // show/hide year
         View yearHeading = trackInfoView.findViewById(R.id.year_heading);
         View yearLine    = trackInfoView.findViewById(R.id.year_line);
         TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
         if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
            if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
            if (yearText != null) { 
               yearText.setText(trackInfoYear);
               yearText.setVisibility(View.VISIBLE);
            }
         }
         else {
            if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
            if (yearLine != null) { yearLine.setVisibility(View.GONE); }
            if (yearText != null) { yearText.setVisibility(View.GONE); }
         }

         // show/hide shoutcast
         View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
         View shoutcastLine    = trackInfoView.findViewById(R.id.shoutcast_line);
         TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
         if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
            if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
            if (shoutcastText != null) { 
               shoutcastText.setText(trackInfoShoutcast);
               shoutcastText.setVisibility(View.VISIBLE);
            }
         }
         else {
            if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
            if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
            if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
         }
         
         // show/hide description
         View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
         View descriptionLine    = trackInfoView.findViewById(R.id.description_line);
         TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
         if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
            if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
            if (descriptionText != null) { 
               descriptionText.setText(trackInfoDescription);
               descriptionText.setVisibility(View.VISIBLE);
               // set scroll position of the dialog
               final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
               if (scrollView != null) {
                  // Posted so the scroll runs after the new text is laid out; scrolling earlier
                  // would be limited by the old content height.
                  scrollView.post(new Runnable() { 
                     @Override
                     public void run() { 
                        scrollView.scrollTo(0, trackInfoScrollY);
                     } 
                  });
               }
            }
         }
         else {
            if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
            if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
            if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
         }
      }
      else if (id == DIALOG_CUSTOM_B) {
         // fill in track info
         if (pendingTrack != null) {
            final AudioItem item = pendingTrack;
            // For a live stream, stream info is fetched only when the uri differs from
            // lastTrackHtml; a repeated uri shows the dialog with TrackInfo2.empty(), meaning
            // title and description only.
            if (item.type.isLiveStream()) {
               String html = item.uri;
               boolean isNew = isNewTrackHtml(html);
               if (isNew) {
                  // get info
                  pendingTrack = item;
                  StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener() { 
                     @Override
                     public void onResolved(final TrackInfo2 trackInfo) {
                        showTrackInfo(item, trackInfo);
                     }
                  });
                  // Stored so the progress dialog's cancel and onDestroy can cancel it; its
                  // listener calls showTrackInfo with the result.
                  metadataTask = streamTask;
                  streamTask.execute(new String[]{html});
               }
               else {
                  showTrackInfo(item, TrackInfo2.empty());
               }
            }
            else {
               // get track info
               pendingTrack = item;
               TrackInfoCallback listener = new Radio100155$16(this, item);
               // Asset tracks are opened from the app's assets, prefixed with the playlist folder
               // when it is set: folder "music" and uri "a.mp3" open "music/a.mp3". Other tracks
               // go to RemoteInfoTask with the uri.
               if (item.isAsset()) {
                  AssetInfoTask assetTask = new AssetInfoTask(listener);
                  metadataTask = assetTask;
                  try {
                     String filePath = item.uri;
                     String folderPath = playlist != null ? playlist.folder : null;
                     if (folderPath != null && !"".equals(folderPath)) {
                        filePath = folderPath + "/" + filePath;
                     }
                     AssetFileDescriptor afd = getAssets().openFd(filePath);
                     assetTask.execute(new AssetFileDescriptor[]{afd});
                  }
                  catch (IOException e) {
                     // A missing asset clears the fetch state and posts the dialog removal and an
                     // error toast naming the track.
                     e.printStackTrace();
                     metadataTask = null;
                     pendingTrack = null;
                     if (handler != null) {
                        handler.post(new Runnable() {
                           @Override
                           public void run() {
                              removeDialog(DIALOG_CUSTOM_B);
                              String msg = getString(R.string.error_cant_find_metadata_for_track_x, item.title);
                              Toast.makeText(Radio100155.this, msg, Toast.LENGTH_LONG).show();
                           }
                        });
                     }
                  }
               }
               else {
                  RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                  metadataTask = remoteTask;
                  remoteTask.execute(new String[]{item.uri});
               }
            }
         }
         else {
            // Reached when the progress dialog is prepared without a pending track; it is
            // dismissed with an invalid-track toast.
            if (handler != null) {
               handler.post(new Runnable() {
                  @Override
                  public void run() {
                     removeDialog(DIALOG_CUSTOM_B);
                     String msg = getString(R.string.error_invalid_track);
                     Toast.makeText(Radio100155.this, msg, Toast.LENGTH_LONG).show();
                  }
               });
            }
         }
      }
   }
   
   
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   
   // after permissions request is complete, receive the result here
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case PERM_REQUEST_RINGTONE:
            // On a grant, the track index stored by setTrackAsSound is used; a denial or an empty
            // result does nothing beyond the reset below.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setTrackAsRingtone(pendingPermissionItem, RINGTONE_TYPE_RINGTONE);
            }
            break;
         case PERM_REQUEST_NOTIFICATION:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setTrackAsRingtone(pendingPermissionItem, RINGTONE_TYPE_NOTIFICATION);
            }
            break;
         case PERM_REQUEST_ALARM:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setTrackAsRingtone(pendingPermissionItem, RINGTONE_TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      
      // reset both pending permission variables so they don't interfere with
      // subsequent requests
      pendingPermissionRequest = -1;
      pendingPermissionItem = -1;
   }
   
   
   @Override
   protected void onRestart() {
      super.onRestart();

      // refresh the cached playlist, if necessary
      if (playlistExpandable) {
         // refresh ads
         AdManager.refresh();

         // check the playlist manager status
         PlaylistStatus status = Radio100155_PlaylistManager.readStatus(this);
         // For an expandable playlist, an EXPANDED manager status starts a new expansion, a SAVED
         // status reloads the file with a one-day max age, and other statuses do nothing.
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
            loadPlaylistFile(maxAgeMillisecs);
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
      // Marks that the activity is being kept across a configuration change; onPause clears it.
      retainedInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }


   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);

      if (pendingTrack != null) {
         // Saved only while a fetch is outstanding; finding it on restore starts the fetch again.
         savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
      }
      savedInstanceState.putString("LastBad7Html", lastTrackHtml);
      
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live dialog view here, since the field is otherwise
      // only reset or restored.
      if (showingTrackInfo && trackInfoView != null) {
         View sv = trackInfoView.findViewById(R.id.scrollview);
         if (sv != null) {
            trackInfoScrollY = sv.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
      // These keys are the ones onCreate reads back.
      savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinnerActive);
      savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
   }

   
   @Override
   public void onStart() {
      super.onStart();
      
      // read the preferences for the player type
      playerType = PodcastPreferences.getPlayerType(this);
      
      // bind to the audio service
      if (!serviceBound && !serviceBindPending) {
         // Binds with a START intent and BIND_AUTO_CREATE, so the service is created if needed;
         // the rest of the setup happens in onServiceConnected.
         serviceBindPending = true;
         Intent svcIntent = new Intent("com.ixlevan.usakentucky.audio.action.START", null, this, 
                                       AudioService.class);
         svcIntent.putExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 3);
         bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      
      // register audio service local broadcast receiver
      if (audioServiceReceiver == null) {
         // Covers the state, now-playing text, position, track and error broadcasts from
         // AudioService.
         IntentFilter filter = new IntentFilter("com.ixlevan.usakentucky.broadcast.STATE_CHANGED");
         filter.addAction("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED");
         filter.addAction("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED");
         filter.addAction("com.ixlevan.usakentucky.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }
      
      // register for ringtone service results
      if (setRingtoneReceiver == null) {
         // Ringtone results are received, but SetRingtoneReceiver takes no action on them.
         IntentFilter ringtoneFilter = new IntentFilter("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.ixlevan.usakentucky.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
         }
      }
      
      // register for playlist manager state changes
      if (playlistManagerReceiver == null) {
         // Covers the loaded, not loaded, saved, expanded and error broadcasts from the playlist
         // manager.
         IntentFilter playlistFilter = new IntentFilter("com.ixlevan.usakentucky.Radio100155.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.ixlevan.usakentucky.Radio100155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.ixlevan.usakentucky.Radio100155.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.ixlevan.usakentucky.Radio100155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.ixlevan.usakentucky.Radio100155.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
         }
      }
      
      // sync the playback controls with the service
      updatePlaybackUi();
   }
   
   
   @Override
   public void onStop() {
      super.onStop();
      
      // save the playlist
      if (playlistExpandable && !Radio100155_PlaylistManager.isSavingOrExpanding(this)) {
         // An expandable playlist is saved unless the manager is already saving or expanding.
         savePlaylistFile();
      }
      
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (serviceBound) {
         // Unbinds when bound; audioService itself is kept until onDestroy.
         unbindService(audioConnection);
         serviceBound = false;
         serviceBindPending = false;
      }
      
      // clear service-related objects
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
      
      // Cached views are dropped so setTrackTitle and the Stopped handler look them up again.
      trackTitleView = null;
      seekBar = null;

      // Collapses the refresh action and clears any remembered spinner request.
      stopRefreshSpinner();
   }
   
   
   @Override
   protected void onToolbarSwatchReady(int color, int accentColor) {
      // A colour of -1 means no swatch colour, so the background stays as it is; the accent still
      // goes to applyToolbarTheme, where -1 means the toolbar theme colour is used.
      if (color != -1) {
         toolbarColor = color;
         LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(toolbarColor);
         }
      }
      applyToolbarTheme(accentColor);
   }
   
   
   @Override
   protected void onUserLeaveHint() {
   }
   
   
   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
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
      return parentChecker.isReachable(this, "material");
   }
   
   
   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }
   
   
   // returns true if the app may modify system settings (always true below API 23)
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      // Entries use the action as group id and the row position as item id, which
      // onContextItemSelected decodes; an invalid position gets no entries.
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the item exists; the sound and share entries are
            // added either way.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneAllowed) {
            // The ringtone entry also requires a phone radio, see hasPhoneService.
            if (hasPhoneService()) {
               menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
         }
         if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }
   
   
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio100155_activity_title);
   }
   

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }
   
   
   @Override
   public final void onItemClick(int position) {
      // Negative positions are ignored.
      if (position < 0) {
         return;
      }
      
      playTrack(position);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
   }
   
   
   private void requestWriteSettingsPermission(int resultCode, int trackIndex) {
      // ask the user to allow this app to modify system settings
      pendingPermissionRequest = resultCode;
      pendingPermissionItem = trackIndex;
      
      // OK opens the system settings screen for this package with request code
      // PERM_REQUEST_WRITE_SETTINGS; the negative button, another button or a dismissal clear the
      // pending request.
      showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.ixlevan.usakentucky"));
                  startActivityForResult(intent, PERM_REQUEST_WRITE_SETTINGS);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingPermissionRequest = -1;
                  pendingPermissionItem = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
         }
      });
   }
   
   
   private void showToast(String msg) {
      if (msg == null || msg.length() == 0) {
         return;
      }
      // One Toast is reused and its text replaced, so quick successive mode changes update a
      // single message instead of queuing several.
      if (toast == null) {
         toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
         toast.setText(msg);
         toast.show();
      }
   }
   
   
   private void applyToolbarTheme(int accentColor) {
      // take the text color from the toolbar theme if no accent color is passed
      if (accentColor == -1) {
         // check if there is a toolbar_theme attribute
         int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         // A theme id of 0 means no toolbar_theme attribute, so toolbarTextColor keeps its
         // previous value, DEFAULT_TOOLBAR_TEXT_COLOR on the first call.
         if (theme != 0) {
            Context wrapped = ThemeUtils.getThemedContext(this, theme);
            toolbarTextColor = ThemeUtils.getPrimaryColor(wrapped);
         }
      }
      else {
         // A swatch accent overrides the theme colour for the controls.
         toolbarTextColor = accentColor;
      }
      // the accent color defaults to the toolbar text color unless a
      // toolbar_theme attribute is defined in the theme
      toolbarAccentColor = toolbarTextColor;
      // The accent defaults to the text colour and is replaced by the toolbar theme's accent, with
      // the text colour as fallback, when the theme attribute exists.
      int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (theme != 0) {
         Context wrapped = ThemeUtils.getThemedContext(this, theme);
         toolbarAccentColor = ThemeUtils.getAccentColor(wrapped, toolbarTextColor);
      }
      
      // update media button color filters
      ImageView play = (ImageView)findViewById(R.id.play);
      if (play != null) {
         // SRC_IN paints the icon's opaque shape in the colour and leaves its transparent pixels
         // clear.
         play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pause = (ImageView)findViewById(R.id.pause);
      if (pause != null) {
         pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
      }
      TextView trackTitle = (TextView)findViewById(R.id.track_title);
      if (trackTitle != null) {
         trackTitle.setTextColor(toolbarTextColor);
      }
      TextView trackTime = (TextView)findViewById(R.id.time_current);
      if (trackTime != null) {
         trackTime.setTextColor(toolbarTextColor);
      }

      ImageView stop = (ImageView)findViewById(R.id.stop);
      if (stop != null) {
         stop.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
      }
   }
   
   
   private void setTrackAsRingtone(int trackIndex, int ringtoneType) {
      // Checks run in order: external storage mounted, playlist present, valid index and item, not
      // a live stream, and a phone radio for the ringtone type; a failure shows a toast and stops.
      if (isExternalStorageMounted()) {
         if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
               item = playlist.getItem(trackIndex);
            }
            if (item != null) {
               // a live stream can't be used as a sound
               if (item.type.isLiveStream()) {
                  Toast.makeText(this,  
                                 getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), 
                                 Toast.LENGTH_LONG).show();
                  return;
               }
               // a ringtone needs a phone service
               if (!hasPhoneService() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                  Toast.makeText(this,  R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }
               
               // request the service to set the sound
               Intent intent = new Intent(this, SetRingtoneService.class);
               // The item goes as a parcelable extra together with the playlist folder and the
               // ringtone type; results come back as broadcasts to SetRingtoneReceiver.
               intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               startService(intent);
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this,  R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this,
                        getString(R.string.unable_to_set_no_external_storage, 
                                  getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
      }
   }
   
   
   private void setTimeText(String text) {
      // The view is looked up lazily and cached in timeCurrentView, which the blink runnable and
      // the progress updater also use.
      if (timeCurrentView == null) {
         timeCurrentView = (TextView)findViewById(R.id.time_current);
      }
      if (timeCurrentView != null) {
         timeCurrentView.setText(text);
      }
   }
   
   
   private void playTrack(int trackIndex) {
      // update playlist index
      if (playlist != null) {
         // The local index moves even when the service is not bound or the adapter has no item.
         playlist.setCurrentIndex(trackIndex);
      }
      
      // send the play intent to the service
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      // The item comes from the adapter, so nothing is sent before refreshTrackList has set one.
      AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
      if (item != null && audioService != null) {
         // Hands over the local playlist and turns off service autoplay before sending TRACK_INDEX
         // with the play action.
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);
         Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         svcIntent.putExtra("com.ixlevan.usakentucky.extra.TRACK_INDEX", trackIndex);
         startService(svcIntent);
         
         // Clearing the cached title view makes updatePlaybackUi take the title from the service
         // again.
         trackTitleView = null;
         
         // if the service is not yet bound, request binding
         if (!serviceBound) {
            // When not bound, the play intent itself is used to bind, and onServiceConnected
            // refreshes the controls.
            serviceBindPending = true;
            bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
         }
         else {
            updatePlaybackUi();
         }
      }
   }
   
   
   private void setTrackTitle(String text) {
      // statusText is recorded even when the view is missing, so saved state keeps the text.
      statusText = text;
      
      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }
   
   
   private String getRingtoneTypeName(int ringtoneType) {
      int msgId = -1;
      switch (ringtoneType) {
         case RINGTONE_TYPE_RINGTONE:
            msgId = R.string.ringtone;
            break;
         case RINGTONE_TYPE_NOTIFICATION:
            msgId = R.string.notification_sound;
            break;
         case RINGTONE_TYPE_ALARM:
            msgId = R.string.alarm_sound;
            break;
         default:
            // Types other than 1, 2 and 4 throw IllegalArgumentException.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return getString(msgId);
   }
   
   /**
    *  Returns the event name used for analytics
    */
   private static String getAnalyticsEventName() {
      // Produces "radio_event".
      return "Radio".toLowerCase() + "_event";
   }

   
   private void expandPlaylist() {
      // create a playlist manager intent to rebuild the playlist
      Intent svcIntent = new Intent("com.ixlevan.usakentucky.Radio100155.PlaylistManager.action.EXPAND",
                                    null, getApplicationContext(),
                                    Radio100155_PlaylistManager.class);
      // The expander carries only name, source, modes and id; the track data reaches the manager
      // as resource-array ids in the intent.
      Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
      pe.name = "Radio100155/radio_playlist_25";
      pe.source = Playlist.PlaylistSource.AUTOMATIC;
      pe.shuffleMode = getPlaylistMode();
      pe.repeatMode = Playlist.RepeatMode.OFF;
      pe.id = this.getClass().getName();
      // hand the new playlist to the playlist manager, which expands and saves it
      Radio100155_PlaylistManager.setLoadedPlaylist(pe.build());
      
      // set up the rest of the parameters and send to service
      svcIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100155_track_files);
      svcIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100155_track_titles);
      svcIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100155_track_descriptions);
      svcIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100155_track_types);
      svcIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100155_playlist.json");
      // Asks the manager to save to Radio100155_playlist.json after expanding; the
      // PLAYLIST_EXPANDED handler does not call savePlaylistFile itself.
      svcIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(svcIntent);
      
      // start refresh menu animation
      startRefreshSpinner();
   }
   
   
   private void refreshTrackList() {
      if (recyclerView == null) {
         return;
      }
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      // The adapter is created with this activity as its three listeners when none is set; later
      // calls swap the playlist into the existing one.
      if (adapter == null) {
         PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, 
                                                               playlist, 
                                                               R.layout.audio_list_row_radio100155);
         recyclerView.setAdapter(playlistAdapter);
      } else {
         PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(playlist);
         }
      }
      
      // restore list position
      restoreListPosition();

      // handle auto-start playback actions
      if (playlist == null || audioService == null) {
         // Autoplay waits until both the playlist and the service are present; onServiceConnected
         // runs the same check.
         return;
      }
      if (autoPlayTrack >= 0) {
         boolean sameList = playlist.isSameAs(audioService.getPlaylist());
         // Same rule as in onServiceConnected: start when the service is stopped, or paused on
         // another playlist. Example: autoPlayPending with the service stopped plays track 0 and
         // clears the flag.
         if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
            playTrack(autoPlayTrack);
         }
         autoPlayTrack = -1;
         autoPlayPending = false;
      }
      // check for autoplay alone
      else if (autoPlayPending) {
         boolean sameList = playlist.isSameAs(audioService.getPlaylist());
         if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
            playTrack(0);
         }
         autoPlayPending = false;
      }
   }


   // return the shared preferences file for the audio settings
   private SharedPreferences getAudioPreferences() {
      // This file holds REPEAT_MODE and PLAYLIST_MODE.
      return this.getSharedPreferences("com.ixlevan.usakentucky.AudioActivity", Context.MODE_PRIVATE);
   }
   
   
   // returns the playlist mode (shuffle or sequential)
   private Playlist.ShuffleMode getPlaylistMode() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getAudioPreferences();
      // A stored PLAYLIST_MODE wins; without one the local playlist's mode is used, then the
      // service's, then SEQUENTIAL.
      String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
      if (storedMode != null) {
         // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
         // constant.
         shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
      }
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
   
   
   private boolean isNewTrackHtml(String html) {
      // A null uri is not new; a uri equal to lastTrackHtml gives false and any other gives true.
      if (html != null && !html.equals(lastTrackHtml)) {
         return true;
      }
      return false;
   }
   
   
   private boolean hasPhoneService() {
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // Without a TelephonyManager the device counts as having a phone, so the ringtone entry
      // stays available.
      if (tm == null) {
         return true;
      }
      
      return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }
   
   
   private static boolean isExternalStorageMounted() {
      // Only the MEDIA_MOUNTED state counts; a read-only mount has a different state and fails
      // this test.
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }
   
   
   // returns true if the cached file for the given cache path exists
   private boolean isCachedFilePresent(String cachePath) {
      // Needs the bound cache service to turn the cache name into a path; a null or empty name
      // counts as absent.
      return audioCacheService != null && cachePath != null && cachePath.length() > 0
            && new File(audioCacheService.getCachedFilePath(cachePath)).exists();
   }
   
   
   private void restoreListPosition() {
      // restore list position
      SharedPreferences uiPrefs = getPreferences(Context.MODE_PRIVATE);
      if (uiPrefs != null) {
         // Uses the activity's own preferences; 0 when nothing was saved.
         int index = uiPrefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }
   }
   
   
   private void saveListPosition() {
      if (layoutManager != null) {
         // Returns -1 when no row is completely visible, which is stored as 0.
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         // no item is completely visible
         if (index == -1) {
            index = 0;
         }
         SharedPreferences uiPrefs = getPreferences(Context.MODE_PRIVATE);
         if (uiPrefs != null) {
            SharedPreferences.Editor editor = uiPrefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", index);

               if (playlist != null) {
                  // Also records the playback state name and the current index.
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", 
                                playlist.getCurrentIndex());
               }

               // apply immediately
               editor.commit();
            }
         }
      }
   }
   
   
   private boolean isPlayingThisPlaylist() {
      // True when the service holds a playlist the same as the local one, whether or not audio is
      // playing.
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }
   
   
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
      if (audioService != null) {
         // The mode goes to the service, the local playlist and the REPEAT_MODE preference; a
         // toast appears when text is non-empty.
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      SharedPreferences prefs = getAudioPreferences();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if (text != null && text.length() > 0) {
         showToast(text);
      }
   }
   
   
   private void savePlaylistFile() {
      // create playlist manager intent
      Intent svcIntent = new Intent("com.ixlevan.usakentucky.Radio100155.PlaylistManager.action.SAVE",
                                    null, this,
                                    Radio100155_PlaylistManager.class);
      // The playlist is handed over through the manager's static setLoadedPlaylist before the SAVE
      // intent starts.
      svcIntent.putExtra("com.ixlevan.usakentucky.PlaylistManager.extra.FILENAME", "Radio100155_playlist.json");

      // set the playlist to be saved
      Radio100155_PlaylistManager.setLoadedPlaylist(this.playlist);
      
      // send the intent
      startService(svcIntent);
   }
   
   
   // hands a newly loaded playlist to the audio service, keeping the current
   // track and the player state of the service's playlist
   private void syncServicePlaylist(Playlist newList) {
      if (audioService != null && newList != null) {
         // With no playlist in the service, newList is handed over directly with no index or state
         // changes.
         Playlist oldList = audioService.getPlaylist();
         if (oldList != null) {
            Playlist.prepare();
            // Callers have already stored newList in the playlist field. When the service's
            // playlist differs from it, the two must be the same list or nothing is handed over,
            // and the service's current track is carried onto newList.
            if (!oldList.equals(playlist)) {
               if (!oldList.isSameAs(newList)) {
                  return;
               }
               int newIndex = oldList.getCurrentIndex();
               // The old index is kept when it still points at the item the service is playing;
               // otherwise that item is searched in newList, first as an item and then by uri.
               // Example: old index 3 now holds another track and the playing item sits at 5 in
               // newList, so index 5 is chosen; no match leaves newList's index alone.
               if (newIndex == -1 || !AudioItem.areSame(oldList.getItem(newIndex), audioService.getCurrentItem())) {
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null) {
                     newIndex = newList.indexOf(item);
                     if (newIndex == -1) {
                        newIndex = newList.indexOfUri(item.uri);
                     }
                  }
                  else {
                     newIndex = -1;
                  }
               }
               if (newList.isValidIndex(newIndex)) {
                  newList.setCurrentIndex(newIndex);
               }
            }
            // The new list takes over the service's playback state before it is installed.
            newList.playbackState = audioService.getState();
         }
         audioService.setPlaylist(newList);
         audioService.playerType = 3;
      }
   }
   
   
   private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
      // Applied to the local playlist, the service's playlist and the PLAYLIST_MODE preference,
      // which getPlaylistMode reads first, so the choice carries into playlists built or loaded
      // later.
      if (playlist != null) {
         playlist.shuffleMode = mode;
      }
      Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (svcPlaylist != null) {
         svcPlaylist.shuffleMode = mode;
      }
      SharedPreferences prefs = getAudioPreferences();
      SharedPreferences.Editor prefsEditor;
      if (prefs != null) {
         prefsEditor = prefs.edit();
         if (prefsEditor != null) {
            prefsEditor.putString("PLAYLIST_MODE", mode.name());
            prefsEditor.commit();
         }
      }
      if (text != null && text.length() > 0) {
         showToast(text);
      }
   }
   
   
   private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      // Both buttons share one listener, which tells them apart by its which argument.
      new AlertDialog.Builder(this)
         .setMessage(msg)
         // Add action buttons
         .setPositiveButton(android.R.string.ok, clickListener)
         .setNegativeButton(android.R.string.cancel, clickListener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }
   
   
   private void startRefreshSpinner() {
      // With the menu item present the action view expands now; otherwise the request is
      // remembered for onCreateOptionsMenu.
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         refreshSpinnerActive = false;
      }
      else {
         refreshSpinnerActive = true;
      }
   }
   
   
   private void stopRefreshSpinner() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      // Clearing the flag also cancels a request remembered before the menu existed.
      refreshSpinnerActive = false;
   }
   
   
   /**
    * Updates the player's play/pause button image, depending on the state.
    * This is used indirectly via state change intent broadcasts from the
    * audio service.
    * 
    * @param active whether playback is active
    */
   private void updateControlButtons(boolean active) {
      // Pause appears only when playback is active on this playlist; play and pause visibility are
      // always set as opposites.
      boolean showPause = active && isPlayingThisPlaylist();
      
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (showPause) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (showPause) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }
   
   
   /**
    * Synchronizes the audio service state with the local screen UI.
    */
   private void updatePlaybackUi() {
      // Nothing changes while the service holds another playlist or none.
      if (audioService == null || !isPlayingThisPlaylist()) {
         return;
      }
      
      // update the status/track title and time elapsed
      if (audioService.hasCurrentTrack()) {
         // The title is taken from the service only when no title view is cached, which playTrack
         // forces by clearing it; other title changes arrive through broadcasts.
         if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
         }
         
         int pos = audioService.getPosition();
         String time = pos != -1 ? TimeFormatter.format(pos) : "0:00";
         setTimeText(time);
         // While playing, the progress updater is started one second out and then reschedules
         // itself.
         if (audioService.isPlaying()) {
            if (timeCurrentView != null) {
               timeCurrentView.postDelayed(progressUpdater, 1000);
            }
         }
      }
      else {
         setTimeText("0:00");
      }
      
      // update the control buttons
      updateControlButtons(audioService.isPlaying());
   }
   
   
   /**
    * Syncs the cache states of the playlist's tracks with the audio cache
    * service and the audio service.
    */
   final class CacheSyncTask extends AsyncTask {
      /**
       * The activity whose playlist and services are read from the background thread.
       */
      Radio100155 activity;
      
      @Override
      protected void onCancelled() {
      }
      
      
      @Override
      protected Object doInBackground(Object[] taskStarts) {
         boolean updateList = false;

         if (activity.playlist == null || activity.audioCacheService == null) {
            if (activity.playlist != null) {
               AudioCacheService cache = activity.audioCacheService;
            }
         }
         else {
            // wifi holds NetworkState.isStorageAvailable(); a cached file counts as present only
            // when it is true and the file exists.
            boolean wifi = NetworkState.isStorageAvailable();
            boolean connected = NetworkState.isAvailable();
            if (activity.audioService != null) {
               boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // The comparison item is AudioItem.empty() when the service plays another playlist.
               AudioItem affectedItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               // update cache entry for each track in the playlist
               int size = activity.playlist.size();
               for (int item = 0; item < size; ++item) {
                  // check if the cache sync task has been canceled
                  if (isCancelled()) {
                     // Cancellation is checked before each track, so the cancel in onStop ends the
                     // loop early.
                     break;
                  }
                  AudioItem audioItem = activity.playlist.getItem(item);
                  if (audioItem == null) { continue; }

                  String filePath = audioItem.uri;
                  boolean isSameTrack = audioItem.isSameAs(affectedItem);
                  if (activity.audioCacheService.hasEntry(filePath)) {
                     CacheItem si = activity.audioCacheService.getCacheItem(filePath);
                     // check that the cached file still exists
                     if (si.downloaded) {
                        // A keep-cached entry stays downloaded only while storage is available with its file
                        // present; otherwise it is marked not downloaded.
                        if (!(wifi && activity.isCachedFilePresent(si.fileName))) {
                           activity.audioCacheService.setDownloaded(filePath, false);
                           updateList = true;
                        }
                     }
                     else if (si.state == CacheItem.CacheState.DOWNLOADED) {
                        // A DOWNLOADED state without the flag regains the flag when storage and
                        // file are present, and is reset to NONE otherwise.
                        if (wifi && activity.isCachedFilePresent(si.fileName)) {
                           activity.audioCacheService.setDownloaded(filePath, true);
                        }
                        else {
                           activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                        }
                        updateList = true;
                     }

                     // check the cached item's state
                     CacheItem.CacheState state = si.state;
                     // Queued downloads are restarted while the network is available, for
                     // downloadable non-live items.
                     if (connected && (state == CacheItem.CacheState.QUEUED)) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                           activity.audioCacheService.download(audioItem.uri);
                        }
                     }
                     else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                        // A PLAYING or STREAMING mark on a track other than the service's current
                        // one is changed to STOPPED.
                        if (!samePlaylist || !isSameTrack) {
                           activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
                           updateList = true;
                        }
                     }
                  }
                  // The service's current track gets STREAMING or PLAYING while playing, PAUSED
                  // while paused, and is left as it is when stopped.
                  if (samePlaylist && isSameTrack) {
                     if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                           activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.STREAMING);
                        }
                        else {
                           activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.PLAYING);
                        }
                        updateList = true;
                     }
                     else if (activity.audioService.isPaused()) {
                        activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
                        updateList = true;
                     }
                  }
               } // end for(itemIndex:size)
            } // end if(audioService != null)
            else {
               // update cache entry for each track in the playlist
               int size = activity.playlist.size();
               // Without the audio service only file presence is rechecked; playback marks are not
               // touched.
               for (int item = 0; item < size; ++item) {
                  // check if the cache sync task has been canceled
                  if (isCancelled()) {
                     break;
                  }
                  AudioItem audioItem = activity.playlist.getItem(item);
                  if (audioItem == null) { continue; }

                  String filePath = audioItem.uri;
                  if (activity.audioCacheService.hasEntry(filePath)) {
                     CacheItem si = activity.audioCacheService.getCacheItem(filePath);
                     // check that the cached file still exists
                     if (si.downloaded) {
                        if (wifi && activity.isCachedFilePresent(si.fileName)) {
                           // The file is still present, so nothing changes for this track.
                           continue;
                        }
                        activity.audioCacheService.setDownloaded(filePath, false);
                        updateList = true;
                     }
                     else if (si.state == CacheItem.CacheState.DOWNLOADED) {
                        if (wifi && activity.isCachedFilePresent(si.fileName)) {
                           activity.audioCacheService.setDownloaded(filePath, true);
                        }
                        else {
                           activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                        }
                        updateList = true;
                     }
                  } // end if(audioCacheService.hasEntry())
               } // end for(itemIndex:size)
            }
         }
         // True when a cache entry changed, which makes onPostExecute redraw the list.
         return Boolean.valueOf(updateList);
      }
      
      
      @Override
      protected void onPostExecute(Object value) {
         Boolean update = (Boolean)value;
         // A cancelled task redraws nothing.
         if (isCancelled()) {
            return;
         }
         if (update && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
   
   
   // listens for broadcasts from the audio cache service
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }
   
   
   // listens for the results of the SetRingtoneService
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // no-op
         }
         else if ("com.ixlevan.usakentucky.SetRingtoneService.ERROR".equals(action)) {
            // no-op
         }
      }
   }
   
   
   // listens for intents from the audio service
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Broadcasts are ignored while the service holds another playlist or none.
         if (!isPlayingThisPlaylist()) {
            return;
         }
         
         if ("com.ixlevan.usakentucky.broadcast.STATE_CHANGED".equals(action)) {
            String stateStr = intent.getStringExtra("com.ixlevan.usakentucky.extra.STATE");
            intent.getIntExtra("com.ixlevan.usakentucky.extra.PLAYER_TYPE", 0);
            // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
            // otherwise.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
            switch (state) {
               // Preparing shows the new title and the pause button, stops the blink and resets
               // the time to 0:00.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updateControlButtons(true);
                  if (blinkHelper != null && timeCurrentView != null) {
                     blinkHelper.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  break;
               case Stopped:
                  // The seek bar is looked up here when it is not cached.
                  if (seekBar == null) {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  updateControlButtons(false);
                  if (blinkHelper != null && timeCurrentView != null) {
                     blinkHelper.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  // A stop blanks the title unless it already shows R.string.no_track.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               case Paused:
                  updateControlButtons(false);
                  // A pause hides pause, shows play and starts the elapsed-time blink.
                  if (blinkHelper != null) {
                     blinkHelper.start();
                  }
                  break;
               case Playing:
                  // updatePlaybackUi restarts the progress updater for the new playback.
                  updatePlaybackUi();
                  updateControlButtons(true);
                  if (blinkHelper != null && timeCurrentView != null) {
                     blinkHelper.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  break;
               default:
                  break;
            }
            // update the track list
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // Rows redraw after a state change so the list reflects the new state.
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } 
         else if ("com.ixlevan.usakentucky.broadcast.POSITION_CHANGED".equals(action)) {
            // set the seekbar position and current time text view
            if (seekBar != null) {
               // SEEK_POSITION defaults to 0 when missing and is shown as formatted time.
               int pos = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
               seekBar.setProgress(pos);
               setTimeText(TimeFormatter.format(pos));
            }
            else {
               int pos = intent.getIntExtra("com.ixlevan.usakentucky.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(pos));
            }
         }
         else if ("com.ixlevan.usakentucky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String trackText = intent.getStringExtra("com.ixlevan.usakentucky.extra.NOW_PLAYING_TEXT");
            // Empty text becomes R.string.no_track; while stopped, new text is replaced by an
            // empty title unless the title already shows no_track. Example: stopped with title
            // "Song", new text "Other" sets an empty title.
            if (trackText == null || trackText.length() == 0) {
                trackText = getString(R.string.no_track);
            }
            else if (audioService != null && 
                     audioService.getState() == AudioService.PlaybackState.Stopped) {
               if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  trackText = "";
               }
            }
            setTrackTitle(trackText);
         }
         else if ("com.ixlevan.usakentucky.broadcast.TRACK_CHANGED".equals(action)) {
            
         }
         else if ("com.ixlevan.usakentucky.broadcast.ERROR".equals(action)) {
            // An error message is shown in place of the track title; a missing message changes
            // nothing.
            String msg = intent.getStringExtra("com.ixlevan.usakentucky.extra.ERROR_MESSAGE");
            if (msg != null) {
               setTrackTitle(msg);
            }
         }
      }
   }
   
   
   // listens for playlist status messages from the playlist manager
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.ixlevan.usakentucky.Radio100155.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // the service takes the new playlist unless it uses another playlist
            boolean playing = true;
            // playing is true when the service has no playlist or holds one the same as the
            // current local playlist, decided before the local field is replaced; a service on
            // another playlist keeps its own.
            if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
               playing = false;
            }
            
            // settings applied to the new playlist
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            // Loaded playlists restart with repeat OFF and the stored or current shuffle mode.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            
            // get the loaded playlist
            Playlist newList = Radio100155_PlaylistManager.getLoadedPlaylist();
            if (newList != null) {
               playlist = newList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Order matters: the service's current track and state move onto the new list
               // first, then the adapter shows it, then it is saved and handed to the service.
               syncServicePlaylist(playlist);
               
               // make sure the adapter is ready with accurate playlist data
               refreshTrackList();

               // write the playlist to file
               savePlaylistFile();
               
               // hand the playlist to the service
               if (playing) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               // Also restarts the elapsed-time blink when the service is paused on this playlist.
               updatePlaybackUi();
               // blink the elapsed time if playback is paused
               if (audioService != null && isPlayingThisPlaylist()) {
                  if (audioService.getState() == AudioService.PlaybackState.Paused) {
                     if (blinkHelper != null) {
                        blinkHelper.start();
                     }
                  }
               }
            }
         }
         else if ("com.ixlevan.usakentucky.Radio100155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable file was loaded, so the playlist is rebuilt from the resources.
            expandPlaylist();
         }
         else if ("com.ixlevan.usakentucky.Radio100155.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // the service takes the new playlist unless it uses another playlist
            boolean playing = true;
            // Handled like a load, except that the file is not saved here.
            if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
               playing = false;
            }
            
            // settings applied to the new playlist
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            
            // get the expanded playlist
            Playlist newList = Radio100155_PlaylistManager.getLoadedPlaylist();
            if (newList != null) {
               playlist = newList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);
               
               // make sure the adapter is ready with accurate playlist data
               refreshTrackList();

               // hand the playlist to the service
               if (playing) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            // The spinner stops even when no playlist came back.
            stopRefreshSpinner();
         }
         else if ("com.ixlevan.usakentucky.Radio100155.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         }
         else if ("com.ixlevan.usakentucky.Radio100155.PlaylistManager.broadcast.ERROR".equals(action)) {
            // stop the refresh spinner if expanding failed
            String status = intent.getStringExtra("com.ixlevan.usakentucky.PlaylistManager.extra.STATUS");
            // Only ERROR_EXPANDING stops the spinner; valueOf throws for a status name that is not
            // a PlaylistStatus constant.
            if (status != null) {
               PlaylistStatus state = PlaylistStatus.valueOf(status);
               switch (state) {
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
}
