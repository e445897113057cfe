/*
 * Each request is handled alone on the IntentService worker. onHandleIntent reads the item, folder
 * and type extras and calls setSound. setSound picks the folder and the MediaStore flag column,
 * opens the source with openSource and hands it to store. store writes the audio through copy and
 * returns the entry's uri, which setSound makes the default. Every failure in these steps ends as
 * a false result, so each intent gets exactly one reply broadcast.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. On a worker thread it
 * copies the track to the shared ringtones, notifications or alarms folder, registers the copy
 * with the MediaStore and sets it as the default, then replies with RINGTONE_SET or ERROR.
 * Before Android 10 the file is written there directly; from Android 10 on, through the
 * MediaStore.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Namespace for the extras and reply actions, so their names stay this service's own.
     */
    private static final String PREFIX =
      "com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab.SetRingtoneService.";

    private static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false on every path that does not reach a successful setSound, so the reply
        // defaults to ERROR.
        boolean done = false;
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // A null item or a live stream is never copied and gets ERROR.
        if(item != null && !item.stream.isLive()) {
            String folder = intent.getStringExtra(AUDIO_FOLDER);
            // An intent without a type is treated as a ringtone request.
            int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            try {
                done = setSound(item, folder, type);
            }
            catch(IOException | IllegalArgumentException | SecurityException e) {
                // IllegalArgumentException and SecurityException can come from the MediaStore and
                // settings calls. All three end in an ERROR reply instead of stopping the service.
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(done ? RINGTONE_SET : ERROR);
        // An intent's categories must all appear in a receiver's filter, so receivers of this
        // reply must list CATEGORY_DEFAULT.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent only inside the app, through the local broadcast manager.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    // Copies, registers and sets the sound; false when the MediaStore refuses the entry.
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // Ringtone is the default: any type other than notification or alarm keeps the ringtones
        // folder and IS_RINGTONE.
        String directory = Environment.DIRECTORY_RINGTONES;
        String typeColumn = MediaStore.Audio.Media.IS_RINGTONE;
        if(type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            typeColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
        }
        else if(type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            typeColumn = MediaStore.Audio.Media.IS_ALARM;
        }
        // The last path segment of the url, for example song.mp3 for a url ending in
        // /tracks/song.mp3. It names the copy and is the fallback title.
        String name = new File(item.url).getName();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
          MimeTypeMap.getFileExtensionFromUrl(name));
        if(mimeType == null) {
            mimeType = "audio/mpeg";
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE,
          item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Marks the entry as a sound of the chosen kind.
        values.put(typeColumn, true);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        // The source is closed here once store returns or throws; store closes only its own
        // output.
        try(InputStream in = openSource(item, folder)) {
            uri = store(in, resolver, values, directory, name);
        }
        // null means the MediaStore did not take the entry, and the current default is left
        // unchanged.
        if(uri == null) {
            return false;
        }
        // Needs permission to write system settings; without it the SecurityException is caught in
        // onHandleIntent.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    // Writes the audio to the shared folder and returns its new MediaStore entry (null if none).
    private static Uri store(InputStream in, ContentResolver resolver, ContentValues values,
      String directory, String name) throws IOException {
        Uri uri;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: the MediaStore makes the file in the shared folder and the copy is
            // written through its uri.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // directory is a shared folder name such as Ringtones, taken as a path relative to
            // shared storage.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // The audio is written only when insert succeeds; a null uri is returned as it is.
            if(uri != null) {
                copy(in, resolver.openOutputStream(uri));
            }
        }
        else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // An existing folder is used as it is. Otherwise the folder is created with its
            // parents, and a failure becomes an IOException.
            if(!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            // A file of the same name already there is overwritten.
            File target = new File(dir, name);
            copy(in, new FileOutputStream(target));
            String path = target.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            // The path decides whether the internal or the external table is used.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            // An entry left by an earlier copy of the same file is replaced.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            uri = resolver.insert(table, values);
        }
        return uri;
    }

    // The track's audio: an asset of the playlist's folder, else what a GET of its url answers.
    private InputStream openSource(AudioItem item, String folder) throws IOException {
        // Assets are located from the playlist folder and the item's url together.
        if(item.isAsset()) {
            return getAssets().open(AudioService.assetPath(folder, item.url));
        }
        // Anything that is not an asset is read from the network, and failures surface as
        // IOException.
        return new URL(item.url).openStream();
    }

    private static void copy(InputStream in, OutputStream target) throws IOException {
        // The output is closed even when a read or write fails. The input is left to the caller.
        try(OutputStream out = target) {
            // Copies in 8 KiB chunks until read returns -1.
            byte[] buffer = new byte[8192];
            int count;
            while((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
