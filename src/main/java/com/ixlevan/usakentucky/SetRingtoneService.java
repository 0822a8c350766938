/*
 * Each intent is handled on the IntentService worker thread, one at a time: storeSound gets the
 * bytes from openTrack and writes them with copy into the folder that directory picks, and then
 * report announces the outcome. One type value sets the media-store flags, the folder, the
 * RingtoneManager slot and the message, so the three kinds stay in step. Any IOException or
 * RuntimeException along the way ends the intent with ERROR instead of RINGTONE_SET.
 */
package com.ixlevan.usakentucky;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification or alarm sound: it copies the track (an asset
 * of the playlist's folder, or a remote file it downloads) into the media store as that kind of
 * sound, sets it with RingtoneManager, tells the user and sends RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.ixlevan.usakentucky.SetRingtoneService.AUDIO_ITEM";
    /**
     * The assets folder of the playlist; null or empty means the asset uri is opened from the
     * assets root.
     */
    public static final String EXTRA_AUDIO_FOLDER = "com.ixlevan.usakentucky.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    public static final String EXTRA_RINGTONE_TYPE = "com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Both actions are sent as local broadcasts with no extras, so a receiver learns the outcome
     * but not which track it was.
     */
    public static final String BROADCAST_RINGTONE_SET = "com.ixlevan.usakentucky.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.ixlevan.usakentucky.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            Uri sound = storeSound(item, folder, type);
            // Writing the system setting without WRITE_SETTINGS access throws SecurityException, a
            // RuntimeException, so that case is also reported as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            report(BROADCAST_RINGTONE_SET, getString(setMessage(type), item.title));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            report(BROADCAST_ERROR, getString(R.string.ringtone_service_error, item.title));
        }
    }

    /** Copies the track into the media store as a sound of this type and returns its uri. */
    private Uri storeSound(AudioItem item, String folder, int type) throws IOException {
        // The stored file keeps the track's own file name: for a uri ending in /songs/tune.mp3 the
        // name is tune.mp3 and the extension is mp3.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // The track is opened before any row or file is made, so a failed download or a missing
        // asset leaves nothing behind.
        InputStream in = openTrack(item, folder);
        try {
            // From Android 10 the row is inserted first, with a relative path and IS_PENDING set
            // to 1 so that other apps skip it while it is being written. The bytes then go through
            // the resolver's output stream.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory(type));
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri sound = resolver.insert(MediaStore.Audio.Media.getContentUri(
                        MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                // insert returns null when the provider refuses the row; throwing IOException
                // turns that into an ERROR broadcast.
                if (sound == null) {
                    throw new IOException("The media store took no " + name);
                }
                OutputStream out = resolver.openOutputStream(sound);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
                // Clearing IS_PENDING after the copy makes the finished file visible to other
                // apps.
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(sound, done, null, null);
                return sound;
            }
            // Before Android 10 the file is written into the public folder first, then registered
            // by its absolute path in the DATA column.
            File directory = Environment.getExternalStoragePublicDirectory(directory(type));
            // The result of mkdirs is ignored; if the folder cannot be made, FileOutputStream
            // throws and the intent ends in ERROR.
            directory.mkdirs();
            File file = new File(directory, name);
            OutputStream out = new FileOutputStream(file);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            Uri sound = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(
                    file.getAbsolutePath()), values);
            if (sound == null) {
                throw new IOException("The media store took no " + file);
            }
            return sound;
        } finally {
            in.close();
        }
    }

    /** An asset is opened at folder + "/" + uri; any other track is downloaded. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // Example: folder rock and uri a.mp3 open rock/a.mp3; a null or empty folder opens a.mp3.
        if (item.isAsset()) {
            String path = (folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
            return getAssets().open(path);
        }
        // A remote track must answer 200, and any other code throws. On success the connection is
        // not disconnected here; the caller closes the returned stream.
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /**
     * TYPE_NOTIFICATION maps to Notifications and TYPE_ALARM to Alarms; any other value,
     * TYPE_RINGTONE included, maps to Ringtones.
     */
    private static String directory(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return Environment.DIRECTORY_NOTIFICATIONS;
        }
        return (type == RingtoneManager.TYPE_ALARM)
                ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
    }

    /**
     * Uses the same mapping as directory, so an unknown type gets the ringtone message.
     */
    private static int setMessage(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return R.string.ringtone_service_notification_set;
        }
        return (type == RingtoneManager.TYPE_ALARM)
                ? R.string.ringtone_service_alarm_set : R.string.ringtone_service_ringtone_set;
    }

    /**
     * Copies in 8 KB chunks until read returns -1; neither stream is closed here, because the
     * callers close them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
    }

    /** Sends the local broadcast and shows the message, which only this service can show. */
    private void report(String action, final String message) {
        Intent intent = new Intent(action);
        // With this category, the intent only matches receiver filters that also list
        // CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // onHandleIntent runs on a worker thread, so the toast is posted to the main looper, with
        // the application context because the service may already be gone when it runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
