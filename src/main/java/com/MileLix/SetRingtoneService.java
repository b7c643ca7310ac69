/*
 * Handles each request intent on the IntentService worker thread: onHandleIntent reads the extras
 * and calls setSound. setSound picks the folder and file name, then has copy write the audio
 * there, and only after that registers the file with the media store and sets it as the default
 * sound. Any exception along the way only changes which single broadcast is sent at the end.
 */
package com.MileLix;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the device's ringtone, notification sound or alarm: copies its audio (an asset
 * or a remote file) into the shared folder for that sound type, adds the copy to the media store
 * and sets it as the default of that type. Broadcasts RINGTONE_SET, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The first three are the keys of the extras that onHandleIntent reads; the last two are the
     * broadcast actions it sends.
     */
    private static final String AUDIO_ITEM = "com.MileLix.SetRingtoneService.AUDIO_ITEM";
    private static final String AUDIO_FOLDER = "com.MileLix.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = "com.MileLix.SetRingtoneService.RINGTONE_TYPE";
    private static final String RINGTONE_SET = "com.MileLix.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.MileLix.SetRingtoneService.ERROR";

    /**
     * Applied to both the connect and the read of a remote file, so each may wait up to 15
     * seconds.
     */
    private static final int TIMEOUT_MILLISECS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The result starts as success and is switched to ERROR only by the catch, so each intent
        // ends in exactly one broadcast.
        String action = RINGTONE_SET;
        try {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            // Without a RINGTONE_TYPE extra the sound becomes the ringtone; without AUDIO_ITEM the
            // null item fails in setSound and ends as ERROR.
            setSound(item, intent.getStringExtra(AUDIO_FOLDER),
                    intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
        } catch (Exception e) {
            e.printStackTrace();
            action = ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, including the ringtone default, uses the
        // ringtones folder.
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Can't create " + dir);
        }
        String extension = getExtension(item.url);
        // Characters outside the allowed set become underscores, so the title "Hey/You!" with URL
        // ".../Song.MP3" gives the file "Hey_You_.mp3"; a later track with the same name
        // overwrites it.
        String name = (item.title != null) ? item.title.replaceAll("[^A-Za-z0-9 ._-]", "_").trim() : "";
        if (name.length() == 0) {
            name = "sound";
        }
        File file = new File(dir, (extension.length() > 0) ? name + "." + extension : name);
        copy(item, folder, file);

        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            mimeType = "audio/" + ((extension.length() > 0) ? extension : "*");
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Only the flag matching the requested type is true, so the entry lists under just that
        // sound type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A file path may be in the media store only once, so an entry from an earlier copy goes.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getAbsolutePath()});
        // Done only after the file is fully written; a null result means the store refused it,
        // which is reported as ERROR.
        Uri newUri = getContentResolver().insert(contentUri, values);
        if (newUri == null) {
            throw new IOException("The media store did not add " + file);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
    }

    /** Copies an asset (under the playlist folder when one is set) or a remote file to the file. */
    private void copy(AudioItem item, String folder, File file) throws IOException {
        InputStream in;
        HttpURLConnection connection = null;
        if (item.isAsset()) {
            in = getAssets().open(item.getAssetPath(folder));
        } else {
            connection = (HttpURLConnection) new URL(item.url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // Reading the response code opens the connection, and anything but 200 fails; the
            // disconnect comes first because the finally below is not reached yet.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " from " + item.url);
            }
            in = connection.getInputStream();
        }
        // The nested finally blocks close the output, then the input, and disconnect, even when
        // the copy fails partway.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The lower-case extension of the URL's last path segment, or "" when it has none. */
    private static String getExtension(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        // A URL with no path, or a last segment without a dot, gives ""; "track.v2.OGG" gives
        // "ogg" because only the last dot counts.
        int dot = (name != null) ? name.lastIndexOf('.') : -1;
        return (dot >= 0) ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }
}
