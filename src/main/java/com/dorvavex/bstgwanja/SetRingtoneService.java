/*
 * Runs each request on the IntentService worker thread. It reads the track, asset folder and sound
 * type from PREFIX-named extras, streams the audio from an asset, a cached file or the URL into a
 * new media store entry, then makes that entry the device default for the type. The outcome goes
 * out as a local broadcast with the default category: RINGTONE_SET with the entry's URI, or ERROR
 * with a message.
 */
package com.dorvavex.bstgwanja;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the external Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the device's sound of that type.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.dorvavex.bstgwanja.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the type is a ringtone; a type other than alarm or notification is
        // filed under Ringtones.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply;
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The name is what AudioCacheService.fileNameOf returns, cut at the first ? or #, so
            // "a.mp3?x=1" gives "a.mp3"; an empty result becomes "sound". A missing item fails
            // here with a NullPointerException, which the catch below turns into an ERROR
            // broadcast.
            String name = AudioCacheService.fileNameOf(item.url).replaceAll("[?#].*", "");
            if (name.length() == 0) {
                name = "sound";
            }
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // guessContentTypeFromName goes by the extension; when it knows none, audio/mpeg is
            // assumed.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // From Android Q on, the media store places the file in the folder and hands out its stream.
            boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            // On Q and later the media store places the file from DISPLAY_NAME and RELATIVE_PATH;
            // before Q the service creates the folder, records the absolute path in DATA and
            // writes the file itself.
            if (scoped) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                //noinspection ResultOfMethodCallIgnored
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            Uri uri;
            // The source is opened before the insert, so a track that cannot be read fails before
            // any media store entry exists.
            try (InputStream in = open(item, folder)) {
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException(getString(R.string.unable_to_add_to_media_store));
                }
                try (OutputStream out = scoped ? getContentResolver().openOutputStream(uri) : new FileOutputStream(file)) {
                    StorageUtils.copy(in, out);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            reply = new Intent(PREFIX + "RINGTONE_SET");
            reply.putExtra(PREFIX + "URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            reply = new Intent(PREFIX + "ERROR");
            reply.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
        }
        // Only receiver filters that include the default category match this broadcast.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** The track's audio: an asset, a file the audio cache holds, or the URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Checked in order: an asset track through assetPath(folder), then a path the audio
        // service reports as cached, then the URL itself.
        if (item.isAssetTrack()) {
            return getAssets().open(item.assetPath(folder));
        }
        String cached = AudioService.cachedPath(item.url);
        if (cached != null) {
            return new FileInputStream(cached);
        }
        return new URL(item.url).openStream();
    }
}
