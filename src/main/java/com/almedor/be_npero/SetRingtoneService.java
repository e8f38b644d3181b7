/*
 * Copies one track into shared storage as a ringtone, notification sound or alarm and makes it the
 * default for that sound type. The track's title and file name come from the AudioItem extra, and
 * the playlist folder from the folder extra. A MediaStore row is inserted first, then the audio is
 * streamed into that row's output stream, and only then is the default changed. Every outcome ends
 * in exactly one local broadcast, either RINGTONE_SET with the type and new URI or ERROR with a
 * message.
 */
package com.almedor.be_npero;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.FileInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset, a download in the cache, or a remote file) into the shared folder for its sound
 * type, adds it to the MediaStore and makes it the default ringtone, notification sound or alarm.
 * Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of every action and extra name this service reads or broadcasts, so senders and
     * receivers must build names with the same string.
     */
    private static final String PREFIX = "com.almedor.be_npero.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // An intent without a type is treated as a ringtone request.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // Any type other than notification or alarm falls to the Ringtones folder; TYPE_ALL,
            // for example, is stored as a ringtone.
            String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The file name is the text after the last slash, so ".../tones/bell.ogg" gives
            // "bell.ogg". A URI without a slash gives the whole string, because lastIndexOf
            // returns -1 and the substring starts at 0.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // At most one of the three flags is true, the one matching the requested type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // the copy goes into the shared folder of its sound type
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android Q the MediaStore places the file by its relative path. Earlier
                // releases need an absolute DATA path instead.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            }
            else {
                // The public folder is created when missing, so that the DATA path below points
                // into an existing directory.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A row that could not be inserted is routed to the ERROR broadcast, with the file
            // name as the exception message.
            if (uri == null) {
                throw new IOException(name);
            }
            // Both streams are closed by try-with-resources, even when a read or write throws
            // midway.
            try (InputStream in = open(item, folder); OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            // The default is changed only after the whole copy has been written, so a failed copy
            // never becomes the default.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type)
                    .putExtra(PREFIX + "RINGTONE_URI", uri.toString());
        }
        catch (IOException | RuntimeException e) {
            // When the AudioItem extra is missing, item.uri above throws a NullPointerException;
            // the message then uses an empty title.
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE",
                    getString(R.string.unable_to_copy_track, item != null ? item.title : ""));
        }
        // A filter matches only when it lists every category the intent carries, so local
        // receivers must include CATEGORY_DEFAULT.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * The track's audio: an asset from its playlist's folder, its download in the cache, or else its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are looked up under the playlist's folder from the intent.
        if (item.isAsset()) {
            return getAssets().open(item.getAssetPath(folder));
        }
        // A download already in the cache is read from disk; otherwise the track is fetched again
        // from its URL.
        String path = AudioService.getCachedPath(item.uri);
        return (path != null) ? new FileInputStream(path) : new URL(item.uri).openStream();
    }
}
