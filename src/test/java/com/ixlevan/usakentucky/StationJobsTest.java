/*
 * Each test opens the station through LauncherActivity's list, as a tap would, then drives the
 * real views, menus, context menus and dialogs. AppServices handles the app's background work, and
 * the tests read its actions() list to see which playlist manager actions ran. setUp starts the
 * shared radio server and registers the station's two streams before anything opens. Some tests
 * save a playlist first, with a file or an unreachable stream in place of the server's second
 * stream. The parameter is the station's class simple name, from which the number, asset folder,
 * title resource and action prefix are all derived.
 */
package com.ixlevan.usakentucky;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every job of a station screen, run as a user runs it: from the launcher, on the local radio
 * server, with the app's services run as the system would run them. A station joins by being
 * listed in {@link #stations()}.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationJobsTest {

    /**
     * The name pattern labels each run with its station, so a failure reports e.g. Radio100145.
     * Every entry must be the simple name of an Activity in this package with a matching title
     * string, or stationClass and titleId fail.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        return Arrays.asList(new Object[][] {
                {"Radio100130"},
                {"Radio100131"},
                {"Radio100132"},
                {"Radio100133"},
                {"Radio100134"},
                {"Radio100135"},
                {"Radio100136"},
                {"Radio100137"},
                {"Radio100138"},
                {"Radio100139"},
                {"Radio100140"},
                {"Radio100141"},
                {"Radio100142"},
                {"Radio100143"},
                {"Radio100144"},
                {"Radio100145"},
                {"Radio100146"},
                {"Radio100147"},
                {"Radio100148"},
                {"Radio100149"},
                {"Radio100150"},
                {"Radio100151"},
                {"Radio100152"},
                {"Radio100153"},
                {"Radio100154"},
                {"Radio100155"},
                {"Radio100156"},
                {"Radio100157"},
                {"Radio100158"},
                {"Radio100159"},
                {"Radio100160"},
                {"Radio100161"},
                {"Radio100162"},
                {"Radio100163"},
                {"Radio100164"},
        });
    }

    /** Long enough for the media player to prepare a stream and start it. */
    private static final long PREPARED = RadioTestSupport.PREPARATION_DELAY_MILLIS + 100;

    private final String station;
    private final int number;
    private Application app;
    private AppServices services;
    private ActivityController<? extends Activity> screen;

    public StationJobsTest(String station) {
        this.station = station;
        // The digits after "Radio", e.g. 100137 for "Radio100137". They select the server port and
        // stream URLs, the stream titles and the asset folder index.
        this.number = Integer.parseInt(station.substring("Radio".length()));
    }

    @Before
    public void setUp() throws Exception {
        RadioTestSupport.startRadioServer();
        // Done before open, because a fresh station screen starts playing its first stream and the
        // player must already know it.
        RadioTestSupport.registerStreams(number);
        app = RuntimeEnvironment.getApplication();
        services = new AppServices(app);
        // The device's storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void firstStartExpandsThePlaylistFromTheServer() {
        Activity activity = open();

        assertEquals(Arrays.asList(streamTitle(1), streamTitle(2)), rowTitles());
        // EXPAND rather than LOAD marks a first start with no saved playlist, and the json file
        // shows the expanded list was written for the next start.
        assertTrue(services.actions().contains(prefix() + "action.EXPAND"));
        assertTrue(app.getFileStreamPath(station + "_playlist.json").exists());
        assertEquals(activity.getString(titleId()),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());

        // android.R.id.home is the toolbar's up button, which is expected to start the launcher.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nextStartLoadsTheSavedPlaylist() {
        open();
        // close takes the screen through pause, stop and destroy and runs pending work, so the
        // second open starts from whatever the first one saved.
        close();
        // Cleared so the list holds only what the second open triggered.
        services.actions().clear();

        // The second open is expected to use LOAD and must not use EXPAND.
        open();

        assertEquals(Arrays.asList(streamTitle(1), streamTitle(2)), rowTitles());
        assertTrue(services.actions().contains(prefix() + "action.LOAD"));
        assertEquals(false, services.actions().contains(prefix() + "action.EXPAND"));
    }

    @Test
    public void theControlsPlayPauseStepAndStopAndTheScreenFollows() {
        Activity activity = open();
        // Waits long enough for the first stream to be prepared and started.
        services.pass(PREPARED);
        // A fresh start plays the first track.
        assertEquals(streamTitle(1), text(R.id.track_title));
        assertShowing(R.id.pause, R.id.play);

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, services.audioService().getState());
        assertShowing(R.id.play, R.id.pause);
        services.pass(PREPARED);
        // While paused, the current-time label is expected to be hidden, even after another
        // preparation period.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        // After 2500 ms of play the position is non-zero, and the label must show that position as
        // TimeFormatter formats it.
        services.pass(2500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        assertShowing(R.id.pause, R.id.play);
        assertTrue(services.audioService().getPosition() > 0);
        assertEquals(TimeFormatter.format(services.audioService().getPosition()),
                text(R.id.time_current));

        // next and prev step through the two-row playlist: stream 2, then back to stream 1.
        click(R.id.next);
        services.pass(PREPARED);
        assertEquals(streamTitle(2), text(R.id.track_title));
        click(R.id.prev);
        services.pass(PREPARED);
        assertEquals(streamTitle(1), text(R.id.track_title));

        // Unlike pause, stop clears the title and resets the clock to "0:00".
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, services.audioService().getState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertShowing(R.id.play, R.id.pause);
    }

    @Test
    public void aRowPlaysItsTrackAndTheMenuStopsIt() {
        open();
        services.pass(PREPARED);

        // Adapter positions are zero-based, so row 1 is the second stream.
        row(1).performClick();
        services.pass(PREPARED);

        assertEquals(RadioTestSupport.stationUrl(number) + "/stream2",
                services.audioService().getCurrentItem().uri);
        assertEquals(streamTitle(2), text(R.id.track_title));
        // A non-null drawable in the row's state icon marks the playing row; the other row must
        // show none.
        assertNotNull(rowMark(1));
        assertEquals(null, rowMark(0));

        shadowOf(screen.get()).clickMenuItem(R.id.stop);
        services.pass(100);

        assertEquals(AudioService.PlaybackState.Stopped, services.audioService().getState());
        // After stop, the mark must be gone from the row that had it.
        assertEquals(null, rowMark(1));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersStatus() {
        open();

        // Row 0 is stream 1, a live stream on the local server, so the dialog is expected to show
        // that server's status rather than file tags.
        chooseFromContextMenu(0, R.string.audio_context_menu_track_info);
        Dialog info = waitForTrackInfo();

        String title = text(info, R.id.title_text);
        // The title text must be the stream title, a blank line, then further text; the second
        // check rules out an empty remainder.
        assertTrue(title, title.startsWith(streamTitle(1) + "\n\n"));
        assertTrue(title.length() > (streamTitle(1) + "\n\n").length());
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status,
                status.startsWith(app.getString(R.string.metadata_status_online) + "\n"));
        // The listener limit 100 and bitrate 128 are the values expected for the station's
        // stream1; 128 also appears in streamTitle(1).
        assertTrue(status, status.contains(app.getString(R.string.metadata_max_listeners, 100)));
        assertTrue(status, status.endsWith(app.getString(R.string.metadata_bitrate, 128)));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        String file = RadioTestSupport.stationUrl(number) + "/files/track1.mp3";
        // The saved playlist puts this file at row 1, and open loads it instead of expanding from
        // the server.
        saveStationPlaylist(file, "REMOTE_FILE");
        // The tags, as the device's decoder reads them from the file.
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_TITLE, "Morning Song");
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_ARTIST, "Sadie Lane");
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_ALBUM, "Cumberland");
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_YEAR, "1999");
        open();

        chooseFromContextMenu(1, R.string.audio_context_menu_track_info);
        Dialog info = waitForTrackInfo();

        // Where the first commit's tag helper ($16 role) shows the tags, the dialog keeps the
        // track's own title: those helpers take title and description from the item.
        assertEquals("Sadie Lane", text(info, R.id.artist_text));
        assertEquals("Cumberland", text(info, R.id.album_text));
        if (station.equals("Radio100163")) {
            // This station's track info has no year.
            assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        } else {
            assertEquals("1999", text(info, R.id.year_text));
        }
        // "A file" is the description saveStationPlaylist gives the second item.
        assertEquals("A file", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void shareFromTheMenuNamesWhatIsPlaying() {
        open();
        services.pass(PREPARED);

        shadowOf(screen.get()).clickMenuItem(R.id.share);

        // Sharing from the menu formats listening_to with the playing title only, then appends a
        // space and the stream URL outside the format.
        assertEquals(app.getString(R.string.listening_to, streamTitle(1)) + " "
                + RadioTestSupport.stationUrl(number) + "/stream1", sharedText());
    }

    @Test
    public void shareFromARowNamesThatRow() {
        open();

        chooseFromContextMenu(1, R.string.audio_context_menu_share);

        // Sharing from a row passes title, space and URL together as the single format argument,
        // which differs from the menu share.
        assertEquals(app.getString(R.string.listening_to, streamTitle(2) + " "
                + RadioTestSupport.stationUrl(number) + "/stream2"), sharedText());
    }

    @Test
    public void aLiveStreamIsRefusedAsRingtoneAfterThePermissionSteps() {
        // Changing settings is denied from the start, so choosing the ringtone first asks, through
        // a dialog, to open the system settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        Activity activity = open();

        chooseFromContextMenu(0, R.string.audio_context_menu_ringtone);
        // The system settings screen lets the app change the ringtone.
        clickOk(app.getString(R.string.write_settings_permission_request));
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The mode is switched to allowed before the result arrives, as if the user had granted it
        // on that screen; RESULT_OK then moves on to the storage request.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(asked));
        // The request code is taken from the recorded request so that the result matches the
        // request the activity made.
        grantStorage(activity, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The refusal comes only after both permission steps, and the toast names the ringtone
        // type.
        assertEquals(app.getString(R.string.unable_to_set_live_stream,
                app.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
        // Pending work is run afterwards so that anything queued late would still show up as a set
        // ringtone.
        services.run();
        assertEquals(null,
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aFileBecomesTheAlarmSound() throws Exception {
        saveStationPlaylist(RadioTestSupport.stationUrl(number) + "/files/track1.mp3",
                "REMOTE_FILE");
        // Storage is granted up front, so no storage prompt has to be answered in this test.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The media store files its first sound as number 1.
        Uri sound = ContentUris.withAppendedId(
                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 1);
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // The service's media-store insert is expected to get id 1, so bytes it writes there are
        // captured in stored.
        shadowOf(app.getContentResolver()).registerOutputStream(sound, stored);
        open();

        chooseFromContextMenu(1, R.string.audio_context_menu_alarm_sound);
        services.run();

        assertEquals(sound,
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // A non-empty capture shows content was written to the new entry, not just a default set.
        assertTrue(stored.size() > 0);
        // "Track one" is the title saveStationPlaylist gives row 1.
        assertEquals(app.getString(R.string.ringtone_service_alarm_set, "Track one"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatFollowTheMenuAndTheIndicatorsAndAreKept() {
        open();
        services.pass(PREPARED);
        // The modes are asserted both on this live Playlist object and in the preferences read by
        // modes().
        Playlist playing = services.audioService().getPlaylist();

        shadowOf(screen.get()).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen.get()).clickMenuItem(R.id.repeat_mode_all);

        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        // Modes are kept as enum names, so renaming an enum constant changes what is stored.
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));

        // The repeat indicator turns repeat off from ALL_TRACKS and says so in a toast.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, playing.repeatMode);
        assertEquals("OFF", modes().getString("REPEAT_MODE", null));
        assertEquals(app.getString(R.string.repeat_is_off),
                ShadowToast.getTextOfLatestToast());

        shadowOf(screen.get()).clickMenuItem(R.id.shuffle_mode_off);
        // After the menu sets SEQUENTIAL, the shuffle indicator toggles: the first tap gives
        // SHUFFLE, the second SEQUENTIAL.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        assertEquals(app.getString(R.string.audio_shuffle_is_on),
                ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playing.shuffleMode);
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithASpinner() {
        open();
        services.actions().clear();
        MenuItem refresh = ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.refresh);

        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        // The refresh item's action view is expanded, showing the spinner, while the expansion is
        // pending, and is collapsed once the service work has run.
        assertEquals(true, refresh.isActionViewExpanded());
        services.run();

        // Only the first recorded action is checked, so further actions may follow EXPAND.
        assertEquals(Arrays.asList(prefix() + "action.EXPAND"), services.actions().subList(0, 1));
        assertEquals(false, refresh.isActionViewExpanded());
        assertEquals(Arrays.asList(streamTitle(1), streamTitle(2)), rowTitles());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        open();

        // Unlike the playback tests, no preparation wait follows open here.
        shadowOf(screen.get()).clickMenuItem(R.id.goto_current_track);

        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStreamThatCannotBeReachedShowsItsTitleAsInfoAndTheErrorAsTitle() throws Exception {
        // Port 1 on localhost is not expected to answer, so row 1 becomes a live stream that
        // cannot be reached.
        saveStationPlaylist("http://127.0.0.1:1/live", "LIVE_STREAM");
        open();

        chooseFromContextMenu(1, R.string.audio_context_menu_track_info);
        Dialog info = waitForTrackInfo();
        // When the stream cannot be reached, the dialog shows only the saved title and hides the
        // status line.
        assertEquals("Track one", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();

        row(1).performClick();
        services.run();
        // The error text takes the place of the track title, and play stays showing because
        // nothing started.
        assertEquals(app.getString(R.string.audio_service_cannot_play, "Track one"),
                text(R.id.track_title));
        assertShowing(R.id.play, R.id.pause);
    }

    @Test
    public void noSoundIsSetWhenTheUserDeclinesOrStorageIsMissing() throws Exception {
        saveStationPlaylist(RadioTestSupport.stationUrl(number) + "/files/track1.mp3",
                "REMOTE_FILE");
        writeSettings(AppOpsManager.MODE_ERRORED);
        Activity activity = open();

        chooseFromContextMenu(1, R.string.audio_context_menu_notification_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        services.run();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Second attempt: both permissions allowed, but storage removed, so the refusal must come
        // before any service work.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        services.actions().clear();
        chooseFromContextMenu(1, R.string.audio_context_menu_notification_sound);

        assertEquals(app.getString(R.string.unable_to_set_no_external_storage,
                app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        // An empty list shows that no playlist manager action was recorded for this attempt.
        assertEquals(new ArrayList<String>(), services.actions());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app,
                RingtoneManager.TYPE_NOTIFICATION));
    }

    // ---------------------------------------------------------------------------------------

    private Activity open() {
        // An explicit launcher intent, as the system sends when the app icon is tapped.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, LauncherActivity.class.getName());
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, main).setup().get();
        ListView list = launcher.findViewById(R.id.station_list);
        List<String> stations = Arrays.asList(
                launcher.getResources().getStringArray(R.array.launcher_station_classes));
        // The click position is this station's index in launcher_station_classes; indexOf gives -1
        // when the class is missing from that array.
        shadowOf(list).performItemClick(stations.indexOf(stationClass().getName()));
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        // Kept in screen for the helpers below; setup takes the station activity through create,
        // start and resume.
        screen = Robolectric.buildActivity(stationClass(), opened).setup();
        services.pass(100);
        // The playlist's rows are drawn once the manager's answer arrives.
        RecyclerView recycler = screen.get().findViewById(R.id.recycler);
        // Waits until the recycler actually has child views, since the row helpers read laid-out
        // views.
        services.waitUntil(() -> recycler.getChildCount() > 0);
        return screen.get();
    }

    private void close() {
        // Lifecycle calls in the system's order, then pending work is run so anything triggered by
        // destroy completes before the next step.
        screen.pause().stop().destroy();
        services.run();
    }

    /** Saves the station's playlist as an earlier run would have: its first stream and a track. */
    private void saveStationPlaylist(String uri, String type) throws Exception {
        String id = stationClass().getName();
        // The asset folder index is the number minus 100130, e.g. radio_playlist_5 for
        // Radio100135. Row 0 is always the station's stream1 live stream. Row 1 is the given uri
        // and type, titled "Track one" and described "A file".
        Playlist playlist = new Playlist.PlaylistExpander(id, station + "/radio_playlist_"
                + (number - 100130))
                .expand(new String[] {RadioTestSupport.stationUrl(number) + "/stream1", uri},
                        new String[] {streamTitle(1), "Track one"},
                        new String[] {"Live", "A file"},
                        new String[] {"LIVE_STREAM", type})
                .build();
        // Written under the same file name the first-start test checks, so the next open finds it
        // and sends LOAD.
        new Playlist.PlaylistLoader(playlist).save(app, station + "_playlist.json");
    }

    private View row(int position) {
        RecyclerView recycler = screen.get().findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for rows not laid out, so only rows
        // currently on screen can be used.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private Drawable rowMark(int position) {
        // A null drawable means the row carries no state mark.
        return ((ImageView) row(position).findViewById(R.id.list_row_state)).getDrawable();
    }

    /** Long-presses the row and picks the entry with this title from its context menu. */
    private void chooseFromContextMenu(int position, int titleId) {
        row(position).performLongClick();
        // The long press shows the context menu as an AlertDialog. Entries are matched by their
        // title text, so their order does not matter.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            MenuItem entry = (MenuItem) entries.getAdapter().getItem(i);
            if (app.getString(titleId).equals(entry.getTitle().toString())) {
                shadowOf(entries).performItemClick(i);
                // Pending work is run right after the choice, so callers see its effects.
                services.run();
                return;
            }
        }
        // Fails with the missing entry's text rather than silently doing nothing.
        throw new AssertionError("no " + app.getString(titleId) + " in the context menu");
    }

    private Dialog waitForTrackInfo() {
        // title_text is checked as well, because the context menu dialog may still be the latest
        // one until the track info dialog appears.
        services.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Presses OK on the confirmation dialog showing this message. */
    private void clickOk(String message) {
        android.support.v7.app.AlertDialog dialog =
                (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The message is checked first, so OK is pressed on the expected dialog and not another.
        assertEquals(message, text(dialog, android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        services.run();
    }

    /** Whether the system lets the app change its settings, such as the ringtone. */
    private void writeSettings(int mode) {
        // Sets the write-settings app-op for this process's uid and package; MODE_ERRORED denies
        // it and MODE_ALLOWED grants it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** The user grants the storage permission in the system's prompt. */
    private void grantStorage(Activity activity, int requestCode) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is recorded before the callback, so any permission check the activity makes in
        // response agrees with the result passed in.
        activity.onRequestPermissionsResult(requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        services.run();
    }

    private String sharedText() {
        // getNextStartedActivity consumes the recorded intent, so each share can be read only
        // once.
        Intent chooser = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, chooser.getAction());
        return chooser.getStringExtra(Intent.EXTRA_TEXT);
    }

    private SharedPreferences modes() {
        // Modes are kept in preferences named after AudioActivity, not after the station class.
        return app.getSharedPreferences("com.ixlevan.usakentucky.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void click(int id) {
        screen.get().findViewById(id).performClick();
        services.run();
    }

    private void assertShowing(int shown, int hidden) {
        assertEquals(View.VISIBLE, screen.get().findViewById(shown).getVisibility());
        // The hidden control must be GONE, not merely INVISIBLE.
        assertEquals(View.GONE, screen.get().findViewById(hidden).getVisibility());
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private List<String> rowTitles() {
        RecyclerView recycler = screen.get().findViewById(R.id.recycler);
        List<String> titles = new ArrayList<String>();
        // Titles are read from the row views, so every row must be laid out; a row that is not
        // laid out throws NullPointerException.
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            View row = recycler.findViewHolderForAdapterPosition(i).itemView;
            titles.add(((TextView) row.findViewById(R.id.list_row_title)).getText().toString());
        }
        return titles;
    }

    private Class<? extends Activity> stationClass() {
        try {
            // asSubclass throws ClassCastException when the class exists but is not an Activity.
            return Class.forName(getClass().getPackage().getName() + "." + station)
                    .asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private int titleId() {
        // getIdentifier returns 0 when no such string exists, and getString(0) then throws.
        return app.getResources().getIdentifier(station + "_activity_title", "string",
                app.getPackageName());
    }

    private String prefix() {
        // e.g. "com.ixlevan.usakentucky.Radio100130.PlaylistManager." so that appending
        // "action.EXPAND" gives the full action name.
        return "com.ixlevan.usakentucky." + station + ".PlaylistManager.";
    }

    private String streamTitle(int stream) {
        // e.g. for 100130, stream 1 gives "Radio 100130 stream 1 (128 kbps)"; every other stream
        // number gets 64 kbps.
        return "Radio " + number + " stream " + stream + " (" + (stream == 1 ? 128 : 64) + " kbps)";
    }
}
