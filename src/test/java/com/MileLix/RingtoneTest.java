/*
 * Tests setting a row's track as ringtone, notification or alarm sound from context menu groups 1,
 * 2 and 3. Media, built as the provider for the "media" authority, records each inserted row and
 * serves its file back, so tests can read the flag set and compare bytes. canWrite switches the
 * app-op for writing system settings. The tests walk the write-settings dialog and the return from
 * settings under request code 50, then the storage permission requests under codes 1 and 2, and
 * the toasts for each refusal. setUp builds the provider before launching the screen.
 */
package com.MileLix;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The storage permission requested before a sound file is written.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private AppHost host;
    private Audio74327 a;
    private ShadowActivity screen;
    private Media media;

    /** The device's media store: keeps each entry's values and opens its file. */
    public static class Media extends ContentProvider {
        /**
         * Inserted values in order. Row ids are 1-based, since insert returns rows.size() after
         * adding: the first insert gets id 1 and row subtracts 1.
         */
        final List<ContentValues> rows = new ArrayList<>();
        ContentValues row(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1); }
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        /**
         * The type comes from the MIME type stored with the row.
         */
        @Override public String getType(Uri uri) { return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the path stored under DATA read-only. This lets the test read the bytes behind
            // a default sound URI.
            return ParcelFileDescriptor.open(new File(row(uri).getAsString(MediaStore.MediaColumns.DATA)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * The other operations change nothing and return nothing.
         */
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // Built before the screen, so the provider exists when the screen inserts its first row.
        media = Robolectric.buildContentProvider(Media.class).create("media").get();
        host = new AppHost();
        a = host.launch(Audio74327.class, new Intent()).get();
        screen = shadowOf(a);
    }

    private void canWrite(boolean allowed) {
        // ALLOWED lets the app write system settings, and ERRORED refuses it, both for this app's
        // uid and package.
        shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), a.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void menu(int group, int row) {
        // The group picks the sound type and the item id picks the row.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        a.onContextItemSelected(item);
        host.settle();
    }

    private Uri sound(int type) {
        // The current default sound of the type, or null until one is set.
        return RingtoneManager.getActualDefaultRingtoneUri(a, type);
    }

    /** Asserts the latest dialog's message and presses its button (or cancels it with 0). */
    private void answer(int message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(message), shadowOf(dialog).getMessage().toString());
        // 0 stands for cancelling the dialog, not a button.
        if (button == 0) {
            dialog.cancel();
        } else {
            dialog.getButton(button).performClick();
        }
        // Runs the main looper so the dialog's callbacks take effect before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void comeBackFromSettings() {
        // Returns from the settings screen under request code 50 with result 0. The tests set
        // canWrite before this call, so the outcome depends on the permission and not the result
        // code.
        a.onActivityResult(50, 0, null);
        host.settle();
    }

    /** Answers the system's storage permission screen as the user would. */
    private void storageResult(int result) {
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // On a grant the permission is also given for real, so the screen's own check passes as
        // well as the result data.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        // Answers the request the screen started for a result, which is the storage permission
        // request.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        host.settle();
    }

    @Test
    public void assetRowBecomesRingtoneNotificationAndAlarm() throws Exception {
        canWrite(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        // The shipped asset's bytes. Each default sound must read back as an identical copy.
        byte[] tone = a.getAssets().open("tone.wav").readAllBytes();
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        // Groups 1 to 3 map to ringtone, notification and alarm and to the matching flag. Each one
        // uses row 0.
        for (int group = 1; group <= 3; group++) {
            int type = types[group - 1];
            menu(group, 0);
            host.waitFor(() -> sound(type) != null);
            assertArrayEquals(tone, a.getContentResolver().openInputStream(sound(type)).readAllBytes());
            assertTrue(media.row(sound(type)).getAsBoolean(flags[group - 1]));
        }
        // One inserted row per sound type, three in all.
        assertEquals(3, media.rows.size());
    }

    @Test
    public void writeSettingsDialogThenStoragePermission() {
        // The negative button, a cancel and a refusal on the settings screen clear the pending request.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, 0, DialogInterface.BUTTON_POSITIVE}) {
            canWrite(false);
            menu(1, 0);
            answer(R.string.write_settings_permission_request, button);
            // Only the positive button opens the write-settings screen for this package. The
            // return then comes with writing still refused.
            if (button == DialogInterface.BUTTON_POSITIVE) {
                Intent settings = screen.getNextStartedActivityForResult().intent;
                assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
                assertEquals("package:com.MileLix", settings.getDataString());
                comeBackFromSettings();
            }
            // Writing is allowed now, but the request was cleared, so coming back asks for no
            // storage permission.
            canWrite(true);
            comeBackFromSettings();
            assertNull(screen.getLastRequestedPermission());
        }
        // Coming back with the grant asks for storage: a refusal sets nothing, a grant sets the sound.
        for (int result : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            canWrite(false);
            menu(1, 0);
            answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
            screen.getNextStartedActivityForResult();
            canWrite(true);
            comeBackFromSettings();
            ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
            // Request code 1 belongs to the ringtone request from group 1.
            assertEquals(1, request.requestCode);
            assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
            storageResult(result);
            comeBackFromSettings();
            // Returning again after the storage answer does not ask a second time: the last
            // request is still the same object.
            assertSame(request, screen.getLastRequestedPermission());
        }
        // The refusal set nothing and the grant set the ringtone, so only one row was inserted.
        host.waitFor(() -> sound(TYPE_RINGTONE) != null);
        assertEquals(1, media.rows.size());
    }

    @Test
    public void rationaleDialogComesBeforeTheRequest() {
        canWrite(true);
        // With a rationale due, the menu shows an explanation dialog first and makes no request
        // yet.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        menu(2, 0);
        assertNull(screen.getLastRequestedPermission());
        answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        // The notification request from group 2 uses request code 2.
        assertEquals(2, screen.getLastRequestedPermission().requestCode);
        storageResult(PackageManager.PERMISSION_GRANTED);
        host.waitFor(() -> sound(TYPE_NOTIFICATION) != null);
    }

    @Test
    public void refusalsShowTheirToasts() {
        canWrite(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        // With external storage unmounted, the refusal toast names the notification sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        menu(2, 0);
        assertEquals(a.getString(R.string.unable_to_set_no_external_storage, a.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 2 is a live stream, which cannot become the alarm sound.
        menu(3, 2);
        assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // A row index with no item gives its own toast.
        menu(1, 99);
        assertEquals(a.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        // A device with no phone type refuses the ringtone only. The notification below still gets
        // set, and it is the only row inserted in this test.
        shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        menu(1, 0);
        assertEquals(a.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        menu(2, 0);
        host.waitFor(() -> sound(TYPE_NOTIFICATION) != null);
        assertEquals(1, media.rows.size());
    }
}
