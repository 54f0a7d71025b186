/*
 * Runs once per start intent on the IntentService worker thread. It reads the track, its asset
 * folder and the sound type from the extras, builds the media-store columns, copies the audio into
 * a new store entry and makes that entry the system default for the type. The copy path depends on
 * the API level: from Q the entry is inserted first and written through the content resolver;
 * before Q the file is written into the public directory and then registered by its absolute path.
 * Any failure ends in the ERROR reply.
 */
package com.mivorio.dev868107.app1064654;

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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public ringtones, notifications or alarms folder, registers it with the
 * media store and makes it the default sound of that type. Started with no action; replies with
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra("com.mivorio.dev868107.app1064654.SetRingtoneService.AUDIO_ITEM");
        final String audioFolder = intent.getStringExtra("com.mivorio.dev868107.app1064654.SetRingtoneService.AUDIO_FOLDER");
        // Without this extra the sound is set as the phone ringtone.
        final int ringtoneType = intent.getIntExtra("com.mivorio.dev868107.app1064654.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the error action and changes only after a default was set, so any exception or
        // a null insert result still sends ERROR.
        String result = "com.mivorio.dev868107.app1064654.SetRingtoneService.ERROR";
        try {
            // Any type other than notification or alarm, including an unknown value, goes to the
            // ringtones directory.
            final String directoryType = ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : ringtoneType == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;
            final String name = Uri.parse(item.uri).getLastPathSegment();
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // Each flag is true only for the requested type, so an unknown type leaves all three
            // false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            final Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 the media store creates the file and the copy is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(openAudio(item, audioFolder), getContentResolver().openOutputStream(uri));
            } else {
                final File directory = Environment.getExternalStoragePublicDirectory(directoryType);
                directory.mkdirs();
                final File file = new File(directory, name);
                // The file is written before the insert, so the DATA path registered next already
                // holds the audio.
                copy(openAudio(item, audioFolder), new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // insert returns null when the store refuses the row; the default sound is then left
            // unchanged.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
                result = "com.mivorio.dev868107.app1064654.SetRingtoneService.RINGTONE_SET";
            }
        } catch (final IOException | RuntimeException e) {
            e.printStackTrace();
        }
        final Intent reply = new Intent(result);
        // The reply carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
        // match.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * The same sources the audio service plays from: the asset in the playlist's audio folder,
     * the cached file, else a download of the URL.
     */
    private InputStream openAudio(final AudioItem item, final String audioFolder) throws IOException {
        // Assets are checked first and need no network; for folder "tracks" and uri "a.mp3" the
        // asset path is "tracks/a.mp3", and with a null or empty folder it is the uri alone.
        if (item.isAsset()) {
            return getAssets().open(audioFolder != null && audioFolder.length() > 0 ? audioFolder + "/" + item.uri : item.uri);
        }
        final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // The null check lets the copy fall through to the download when getCache has no map for
        // this name.
        if (cache != null && cache.isCached(item.uri)) {
            return new FileInputStream(cache.getEntryFilePath(item.uri));
        }
        return new URL(item.uri).openStream();
    }

    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        // The try-with-resources closes both streams, in reverse order, even when a read or write
        // fails, so callers pass freshly opened streams and never close them.
        try (InputStream input = in; OutputStream output = out) {
            final byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at the end of the stream; writing count bytes rather than the
            // whole buffer keeps the last partial block exact.
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
    }
}
