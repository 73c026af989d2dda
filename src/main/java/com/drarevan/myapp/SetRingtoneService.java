package com.drarevan.myapp;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/* Copies a track to the public Ringtones / Notifications / Alarms folder, adds it to MediaStore and
   makes it the default sound of that type; broadcasts RINGTONE_SET, or ERROR leaving nothing set. */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.drarevan.myapp.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        File file = null;
        Uri uri = null;
        boolean set = false;
        try {
            String name = Uri.parse(audioItem.url).getLastPathSegment();
            if (name == null) {
                throw new IOException("No file name in " + audioItem.url);
            }
            File directory = Environment.getExternalStoragePublicDirectory(getDirectory(type));
            directory.mkdirs();
            InputStream input = open(audioItem, folder);
            file = new File(directory, name);
            copy(input, file);

            String path = file.getAbsolutePath();
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType == null) ? "audio/*" : mimeType);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + path);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // it ignores, without throwing, a uri whose MIME type it can't read
            if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                throw new IOException("Not made the default: " + uri);
            }
            set = true;
        } catch (IOException | RuntimeException e) {
            if (uri != null) {
                getContentResolver().delete(uri, null, null);
            }
            if (file != null) {
                file.delete();
            }
        }

        Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private InputStream open(AudioItem audioItem, String folder) throws IOException {
        if (audioItem.isAsset()) {
            return getAssets().open((folder == null || folder.isEmpty()) ? audioItem.url : folder + "/" + audioItem.url);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(audioItem.url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + audioItem.url);
        }
        return connection.getInputStream();
    }

    private static void copy(InputStream input, File file) throws IOException {
        try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
