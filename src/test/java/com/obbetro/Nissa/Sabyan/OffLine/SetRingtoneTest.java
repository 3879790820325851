/*
 * Drives the Audio286060 screen's row context menu against a content provider registered under the
 * media store authority. It then checks the copied file in the public folder, the row inserted for
 * it, the default URI RingtoneManager returns and the toast. setUp shapes the device through
 * Robolectric shadows before the screen starts. Each choice calls onContextItemSelected and then
 * runs the started services, so the outcome is in place before the asserts. The denial test also
 * answers the permission request and the settings screen by hand.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * "Set as ringtone / notification sound / alarm sound" from a player screen's row context
 * menu, through the permission steps and SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    /** The context menu groups CTX_MENU_RINGTONE, _NOTIFICATION_SOUND and _ALARM_SOUND. */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;

    private Application app;
    /**
     * Registered in setUp; its rows map is read to see what the service inserted.
     */
    private MediaStoreStandIn mediaStore;
    private Audio286060 screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // As a phone has them: storage mounted, both permissions granted, telephony, a media store.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Writing settings is governed by an app op rather than a runtime permission, so it is set
        // through AppOpsManager.
        setCanWriteSettings(true);
        // A GSM phone type means the device has telephony; the live-stream test switches it to
        // NONE.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // The media store authority now resolves to MediaStoreStandIn, so inserts land in its rows
        // map.
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // RingtoneManager asks for the type of the URI with the user id added ("0@media").
        ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, mediaStore);
        AppDriver.bindServices();
        screen = Robolectric.buildActivity(Audio286060.class).setup().get();
        AppDriver.runStartedServices();
    }

    @Test
    public void eachContextItemMakesTheTrackTheDefaultOfItsType() throws IOException {
        // The asset's length is what each public copy must have, showing the whole file was
        // copied.
        AssetFileDescriptor asset = app.getAssets().openFd("Audio286060/playlist_772022_633959_286060/track1.mp3");
        long size = asset.getLength();
        asset.close();
        // All three use row 0, each copying into a different public folder and setting a different
        // default.
        check(RINGTONE, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, "ringtone", size);
        check(NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "notification sound", size);
        check(ALARM, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.AudioColumns.IS_ALARM, "alarm sound", size);
    }

    private void check(int group, int type, String folder, String flag, String label, long size) {
        // Row 0 is Track 1, whose file is track1.mp3.
        choose(group, 0);
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), "track1.mp3");
        assertEquals(size, copy.length());
        // The default URI for the type must be the key of a row the service inserted; if no
        // default were set, the lookup would give null and row.getAsString would throw.
        ContentValues row = mediaStore.rows.get(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Track 1", row.getAsString(MediaStore.MediaColumns.TITLE));
        // The flag column for this type, such as IS_ALARM, must be true on the inserted row.
        assertTrue(row.getAsBoolean(flag));
        assertEquals("Track 1 is now the " + label + ".", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamAndRingtoneWithoutTelephonyAreRefused() {
        // Reads the screen's private playlist field so its first item can be turned into a live
        // stream.
        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        playlist.itemAt(0).source = AudioItem.Source.LIVE;
        choose(ALARM, 0);
        assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        // A refused live stream leaves no alarm default set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Row 1 is used so the notification check below can tell Track 2 from any earlier Track 1.
        choose(RINGTONE, 1);
        assertEquals("This device has no telephony, so it has no ringtone to set.",
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        choose(NOTIFICATION, 1);
        // Without telephony only the ringtone is refused; a notification sound is still set.
        assertEquals("Track 2", title(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aDeniedPermissionDoesNothing() {
        // Storage: the screen asks for it and the user denies it.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(NOTIFICATION, 0);
        // The storage request the screen just made, answered below as denied.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        AppDriver.runStartedServices();
        // Drops activities started so far, so the next one read is the settings screen.
        shadowOf(screen).clearNextStartedActivities();

        // Writing settings: the settings screen is asked for first, and comes back without it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is granted now but writing settings is refused, which brings up a dialog before
        // the settings screen.
        setCanWriteSettings(false);
        choose(NOTIFICATION, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings screen returns RESULT_CANCELED with the op still refused.
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
        AppDriver.runStartedServices();

        // Neither path set a default, inserted a row or copied the file.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(mediaStore.rows.isEmpty());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_NOTIFICATIONS), "track1.mp3").exists());
    }

    /** Chooses a row's context item as the user would, and runs the services the screen starts. */
    private void choose(int group, int row) {
        // The item id is the row index and the group id picks ringtone, notification or alarm.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        AppDriver.runStartedServices();
    }

    private String title(int type) {
        return mediaStore.rows.get(RingtoneManager.getActualDefaultRingtoneUri(app, type))
                .getAsString(MediaStore.MediaColumns.TITLE);
    }

    private void setCanWriteSettings(boolean allowed) {
        // MODE_ALLOWED or MODE_ERRORED for this app's uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Stand-in for the device's media store: keeps the rows inserted into it and answers their
     * MIME type, as RingtoneManager asks.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Keyed by each inserted row's full URI, the same URI RingtoneManager later returns as a
         * default.
         */
        final Map<Uri, ContentValues> rows = new HashMap<>();
        private long lastId;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The pre-increment makes the first id 1, so each insert returns a new URI under the
            // table it was inserted into.
            Uri row = ContentUris.withAppendedId(uri, ++lastId);
            rows.put(row, values);
            return row;
        }

        @Override
        public String getType(Uri uri) {
            ContentValues row = rows.get(Uri.parse(uri.toString().replace("://0@", "://")));
            return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            int count = 0;
            // Iterates a copy so rows can be removed from the live map without a
            // ConcurrentModificationException; rows match when DATA equals the first selection
            // argument, whatever the selection text says.
            for (Map.Entry<Uri, ContentValues> row : new HashMap<>(rows).entrySet()) {
                if (row.getValue().getAsString(MediaStore.MediaColumns.DATA).equals(selectionArgs[0])) {
                    rows.remove(row.getKey());
                    count++;
                }
            }
            return count;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
