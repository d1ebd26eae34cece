/*
 * Makes a playlist item the device's default ringtone, notification or alarm sound. onHandleIntent
 * runs on the service's worker thread, unpacks the item, folder and type from the intent and hands
 * them to setSound. setSound picks the public directory, opens the source as a bundled asset, an
 * HTTP download or a content uri, copies it with copy into a file named by fileName, registers
 * that file in the MediaStore and sets the resulting uri as the default. Every failure, including
 * a missing item or an unknown type, ends in the one ERROR broadcast instead of RINGTONE_SET.
 */
package com.selberia.radioBanten;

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
 * Copies a playlist item's file into the public Ringtones, Notifications or Alarms directory,
 * enters it in the MediaStore with the matching flag and makes it the default sound of that
 * RingtoneManager type. Broadcasts RINGTONE_SET when done, ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.selberia.radioBanten.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.selberia.radioBanten.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.selberia.radioBanten.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.selberia.radioBanten.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.selberia.radioBanten.SetRingtoneService.ERROR";

    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean done = false;
        try {
            if (intent != null) {
                // The AudioItem parcelable is unmarshalled with this class loader; without it,
                // reading the extra may fail to find the class.
                intent.setExtrasClassLoader(AudioItem.class.getClassLoader());
                AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
                String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
                // A missing type defaults to -1, which setSound rejects by returning false, so the
                // caller gets ERROR.
                int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
                if (item != null && item.uri != null)
                    done = setSound(item, folder, type);
            }
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
            done = false;
        }
        // Exactly one broadcast is sent for each intent, whatever happened above.
        Intent result = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // A local receiver's filter must list this category too, or the intent doesn't match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directoryName;
        if (type == RingtoneManager.TYPE_RINGTONE)
            directoryName = Environment.DIRECTORY_RINGTONES;
        else if (type == RingtoneManager.TYPE_NOTIFICATION)
            directoryName = Environment.DIRECTORY_NOTIFICATIONS;
        else if (type == RingtoneManager.TYPE_ALARM)
            directoryName = Environment.DIRECTORY_ALARMS;
        else
            return false;

        File directory = Environment.getExternalStoragePublicDirectory(directoryName);
        // A path that exists but is not a directory, or that cannot be created, also counts as a
        // failure.
        if (directory == null || (!directory.isDirectory() && !directory.mkdirs()))
            throw new IOException("No directory " + directoryName);
        // An earlier file with the same name in that directory is overwritten by the copy.
        File file = new File(directory, fileName(item.uri));

        // Stays null for assets and content uris; only the HTTP branch fills it from the response
        // header.
        String mimeType = null;
        HttpURLConnection connection = null;
        InputStream in;
        if (item.isLocalAsset()) {
            // Folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder uses the uri.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            in = getAssets().open(path);
        }
        else if (item.isDownloadable()) {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // The finally block below is not reached yet, so the connection is released here
                // before throwing.
                connection.disconnect();
                throw new IOException("HTTP " + code + " from " + item.uri);
            }
            mimeType = connection.getContentType();
            in = connection.getInputStream();
        }
        else {
            in = getContentResolver().openInputStream(Uri.parse(item.uri));
            if (in == null)
                throw new IOException("Cannot open " + item.uri);
        }

        try {
            copy(in, file);
        }
        catch (IOException e) {
            // A partly written file is removed, so no truncated sound stays in the public
            // directory.
            file.delete();
            throw e;
        }
        finally {
            // The source stream and the connection are released on success and on failure; copy
            // closes only its output.
            in.close();
            if (connection != null)
                connection.disconnect();
        }

        // The extension wins over the server's header. "Song.MP3" gives "mp3" and whatever type
        // MimeTypeMap maps it to. A name without a known extension falls back to a header such as
        // "audio/mpeg; charset=x", which is cut to "audio/mpeg".
        int dot = file.getName().lastIndexOf('.');
        String byExtension = dot >= 0 ? MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(file.getName().substring(dot + 1).toLowerCase(Locale.US)) : null;
        if (byExtension != null)
            mimeType = byExtension;
        else if (mimeType != null)
            mimeType = mimeType.split(";")[0].trim();
        if (mimeType == null || !mimeType.startsWith("audio/"))
            mimeType = "audio/*";

        String path = file.getAbsolutePath();
        // Chooses the internal or external audio table from the file's path.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // A file set before is entered again rather than twice.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // An empty or missing title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        if (item.artist != null)
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Only the flag of the chosen type is true, so the file appears in that one sound picker.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null)
            throw new IOException("MediaStore did not take " + path);

        // type is one of the three checked at the top, so it is always a valid RingtoneManager
        // type here.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * The caller owns and closes in; this method owns out and closes it even when a read or a
     * write fails.
     */
    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        }
        finally {
            out.close();
        }
    }

    /** The last path segment of the uri, without query, made safe as a file name. */
    private static String fileName(String uri) {
        String name = uri;
        int cut = name.indexOf('?');
        if (cut >= 0)
            name = name.substring(0, cut);
        cut = name.indexOf('#');
        if (cut >= 0)
            name = name.substring(0, cut);
        name = Uri.decode(name.substring(name.lastIndexOf('/') + 1));
        // A decoded "%2F" becomes "_" here, so the name cannot point outside the directory.
        name = name.replaceAll("[^A-Za-z0-9._ -]", "_").trim();
        if (name.length() == 0 || name.startsWith("."))
            name = "sound" + name;
        return name;
    }
}
