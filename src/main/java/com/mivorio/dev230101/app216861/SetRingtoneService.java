/*
 * Handles one request per intent on the IntentService worker thread. It reads the sound, its asset
 * folder and the ringtone type from extras, then opens the sound from the app's assets or over the
 * network. It inserts a media store row flagged for that type and streams the bytes into the row's
 * file. Last, it points the system default for the type at the new row. Success sends a
 * RINGTONE_SET local broadcast carrying the type, and an IOException sends an ERROR broadcast
 * instead.
 */
package com.mivorio.dev230101.app216861;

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

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a sound into shared storage and makes it the default ringtone, notification or alarm
 * sound.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra("com.mivorio.dev230101.app216861.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.mivorio.dev230101.app216861.SetRingtoneService.AUDIO_FOLDER");
        final int type = intent.getIntExtra("com.mivorio.dev230101.app216861.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        try {
            // Any type other than notification or alarm, including a missing extra, goes to the
            // ringtones folder.
            final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            final String fileName = new File(item.url).getName();
            // An asset URL is relative to the folder extra: folder a with URL b.ogg opens a/b.ogg,
            // while an empty or absent folder opens the URL as given.
            final InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
                    : new URL(item.url).openStream();
            final Uri uri;
            try {
                final ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                // The MIME type comes from the URL's extension, and an extension MimeTypeMap does
                // not know stores null.
                values.put(MediaStore.MediaColumns.MIME_TYPE,
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.url)));
                // For each of the three known types, exactly one of these three flags is true.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Since Android 10 the media store picks the file in the shared folder itself
                    // and refuses a path.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                } else {
                    // Before Android 10 the row names an absolute path, so the public folder is
                    // created first; mkdirs leaves an existing folder as it is.
                    final File dir = Environment.getExternalStoragePublicDirectory(directory);
                    dir.mkdirs();
                    values.put(MediaStore.MediaColumns.DATA, new File(dir, fileName).getAbsolutePath());
                }
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // Without a media entry the default would be cleared instead of set.
                if (uri == null) {
                    throw new IOException("Unable to add " + fileName + " to the media store");
                }
                final OutputStream out = getContentResolver().openOutputStream(uri);
                try {
                    final byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // The output is closed inside the input's try block, so both streams get
                    // closed even when the copy fails partway.
                    out.close();
                }
            } finally {
                in.close();
            }
            // The default changes only after the whole copy succeeded; an exception above leaves
            // the previous default in place.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcastManager.sendBroadcast(new Intent("com.mivorio.dev230101.app216861.SetRingtoneService.RINGTONE_SET")
                    .putExtra("com.mivorio.dev230101.app216861.SetRingtoneService.RINGTONE_TYPE", type));
        } catch (IOException e) {
            // The exception's message travels in the ERROR broadcast. For a remote file the server
            // does not have, HttpURLConnection's FileNotFoundException carries the file's URL.
            e.printStackTrace();
            final Intent error = new Intent("com.mivorio.dev230101.app216861.SetRingtoneService.ERROR");
            error.putExtra("com.mivorio.dev230101.app216861.extra.ERROR_MESSAGE", e.getMessage());
            broadcastManager.sendBroadcast(error);
        }
    }
}
