/*
 * Checks that SetRingtoneService copies a track from the app's assets into the media store and
 * makes it the default sound of the requested type. It also checks that when the asset is absent,
 * the service reports an error and leaves the default unset. Each test runs the intent service
 * directly, then idles the main looper. That lets the service's local broadcasts reach the
 * receiver registered in setUp, which records their actions in answers.
 */
package com.ixlevan.usakentucky;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Asset folder the service is told to read tracks from; the first test also opens beep.wav
     * under it to compare the copied bytes.
     */
    private static final String FOLDER = "Radio100130/radio_playlist_0";

    private Application app;
    /**
     * Actions of every ringtone-set or error broadcast received, in arrival order; each test gets
     * a fresh instance, so it starts empty.
     */
    private final List<String> answers = new ArrayList<String>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addAction(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void anAssetTrackBecomesTheNotificationSound() throws Exception {
        ShadowContentResolver media = shadowOf(app.getContentResolver());
        // Robolectric's media store numbers its first track 1.
        Uri expected = ContentUris.withAppendedId(
                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 1);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Bytes the service writes to the new media entry land in written instead of a file, so
        // they can be compared with the asset.
        media.registerOutputStream(expected, written);

        setSound(new AudioItem("beep.wav", "Beep", "", AudioItem.Type.ASSET),
                RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(List.of(SetRingtoneService.BROADCAST_RINGTONE_SET), answers);
        assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app,
                RingtoneManager.TYPE_NOTIFICATION));
        // The first insert statement is the row the service added, and its IS_NOTIFICATION flag
        // must match the TYPE_NOTIFICATION requested.
        assertEquals(true, media.getInsertStatements().get(0).getContentValues()
                .getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        InputStream asset = app.getAssets().open(FOLDER + "/beep.wav");
        // Byte-for-byte equality shows the whole asset was copied, not just that a media entry was
        // created.
        assertArrayEquals(asset.readAllBytes(), written.toByteArray());
    }

    @Test
    public void aMissingTrackIsAnErrorAndSetsNothing() {
        setSound(new AudioItem("gone.wav", "Gone", "", AudioItem.Type.ASSET),
                RingtoneManager.TYPE_ALARM);

        assertEquals(List.of(SetRingtoneService.BROADCAST_ERROR), answers);
        // With no asset the alarm default stays null: an error answer must not leave a half-set
        // sound behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // handleIntent runs the service's work on the test thread, so it is finished on return;
        // the local broadcasts it sent are delivered later on the main looper.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Without this idle the receiver would not have run yet and answers would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
