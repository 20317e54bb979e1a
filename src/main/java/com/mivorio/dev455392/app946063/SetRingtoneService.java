/*
 * Runs each request on the IntentService worker, one intent at a time. onHandleIntent reads the
 * track, its asset folder and the sound type. copy opens the source through open, writes it into
 * the public folder for that type and registers it through insert. The resulting media store URI
 * becomes the system default. Any IOException or RuntimeException along the way, including one
 * from a null item, becomes an ERROR broadcast that carries the exception's text instead of
 * RINGTONE_SET.
 */
package com.mivorio.dev455392.app946063;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset in the
 * playlist's folder, a file, or a remote file) into the public folder for that sound type as a
 * MediaStore entry and sets that through RingtoneManager. Tells the outcome by a local
 * broadcast: RINGTONE_SET, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and broadcast action below starts with this class-qualified prefix.
     */
    private static final String PREFIX = "com.mivorio.dev455392.app946063.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_REASON = PREFIX + "REASON";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means the ringtone; the same value also picks the public folder and the
        // IS_ flags in copy.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent broadcast;
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, copy(item, folder, type));
            broadcast = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            broadcast = new Intent(BROADCAST_ERROR).putExtra(EXTRA_REASON, e.toString());
        }
        // Every category on an intent must appear in a receiver's filter for the receiver to
        // match, so receivers of these broadcasts must list CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Maps the notification and alarm types to their public folders; the ringtone type and any
     * other value fall to the ringtones folder.
     */
    private static String folderFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A non-empty folder goes in front of the asset name, so folder "songs" and uri
            // "a.mp3" open "songs/a.mp3"; a null or empty folder opens the name at the root of the
            // assets.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        if (URLUtil.isNetworkUrl(item.uri)) {
            // The returned stream belongs to the caller, which closes it; only a non-200 answer
            // disconnects here, before throwing.
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + status + " for " + item.uri);
            }
            return connection.getInputStream();
        }
        return new FileInputStream(item.uri);
    }

    /**
     * Copies the track under its own file name into the public folder for the type and returns
     * its media store entry, marked as a sound of that type.
     */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        String name = Uri.parse(item.uri).getLastPathSegment();
        String publicFolder = folderFor(type);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // Exactly one of these flags is true for each of the three known types, and none is true
        // for any other type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The source is opened before the try, so a failure to open throws with nothing to close;
        // once it is open, the finally closes it whatever happens next.
        InputStream in = open(item, folder);
        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the public folder and hands it out to be written.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, publicFolder);
                uri = insert(resolver, table, values);
                // The entry is inserted before the bytes are written, because the output stream
                // comes from the entry's URI.
                write(in, resolver.openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(publicFolder);
                dir.mkdirs();
                File file = new File(dir, name);
                write(in, new FileOutputStream(file));
                // The entry records the file's absolute path, which the delete below also matches
                // on.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // An older entry for the same path gives way to the new one.
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                uri = insert(resolver, table, values);
            }
            return uri;
        } finally {
            in.close();
        }
    }

    private static Uri insert(ContentResolver resolver, Uri table, ContentValues values) throws IOException {
        // A null URI means the provider refused the row; turning it into an IOException sends it
        // down the ERROR broadcast path.
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + values.getAsString(MediaStore.MediaColumns.TITLE));
        }
        return uri;
    }

    /**
     * Copies until the end of the stream and closes only the output; copy closes the input.
     */
    private static void write(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
