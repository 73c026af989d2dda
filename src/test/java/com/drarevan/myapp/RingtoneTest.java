package com.drarevan.myapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String SERVICE = "com.drarevan.myapp.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * FOLDERS, SETTINGS and KINDS are parallel arrays in ringtone, notification, alarm order, all
     * indexed by kind.
     */
    private static final String[] FOLDERS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    private static final String[] SETTINGS = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
    private static final String[] KINDS = {AudioColumns.IS_RINGTONE, AudioColumns.IS_NOTIFICATION, AudioColumns.IS_ALARM};

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost(app);
    private final List<String> broadcasts = new ArrayList<>();
    private Media media;
    private Audio538447 activity;

    // The device's MediaStore (the host's part).
    public static class Media extends ContentProvider {
        final HashMap<Long, ContentValues> rows = new HashMap<>();
        private long next;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // The pre-increment makes the first id 1, which is why tests expect the first sound
            // set to be row 1.
            rows.put(++next, values);
            return ContentUris.withAppendedId(uri, next);
        }
        @Override public String getType(Uri uri) { return rows.get(ContentUris.parseId(uri)).getAsString(AudioColumns.MIME_TYPE); }
        @Override public int delete(Uri uri, String s, String[] a) { rows.remove(ContentUris.parseId(uri)); return 1; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is granted by default; the storage test denies it on purpose.
        shadowOf(app).grantPermissions(STORAGE);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the part after SERVICE is recorded, such as "RINGTONE_SET" or "ERROR".
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
    }

    @Test
    public void eachSoundIsCopiedRegisteredAndMadeTheDefault() throws Exception {
        launch(null);
        long length;
        // Records the asset's length to check that the copy is complete.
        try (AssetFileDescriptor track = app.getAssets().openFd("Audio538447/track2.wav")) {
            length = track.getLength();
        }
        for (int kind = 0; kind < 3; kind++) {
            // Row 1 is track2.wav, and each pass inserts one row. Pass kind therefore reads row
            // kind + 1, with only its own IS_ flag true, and expects that id as the new default.
            choose(kind + 1, 1);
            File file = new File(folder(kind), "track2.wav");
            assertEquals(length, file.length());
            ContentValues row = media.rows.get(kind + 1L);
            assertEquals(file.getAbsolutePath(), row.getAsString(AudioColumns.DATA));
            for (int k = 0; k < 3; k++) {
                assertEquals(k == kind, row.getAsBoolean(KINDS[k]));
            }
            assertEquals(kind + 1, setting(kind));
        }
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void writeSettingsIsAskedForThroughTheSystemScreen() throws Exception {
        launch(null);
        // With the write-settings op set to errored, choosing a sound first asks through a dialog.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(2, 0);
        click(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The result is a cancel, but the op now allows writing, so the notification sound is
        // still set, to row 1.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        host.settle();
        assertEquals(1, setting(1));

        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(3, 0);
        // Declining opens no settings screen, and the alarm default stays unset.
        click(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(-1, setting(2));
    }

    @Test
    public void storageIsAskedForAndOnlyAGrantSetsTheSound() throws Exception {
        launch(null);
        shadowOf(app).denyPermissions(STORAGE);
        // With a rationale to show, a dialog explains the request before the system screen. A
        // denial there sets nothing.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(3, 0);
        click(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        answer(PackageManager.PERMISSION_DENIED);
        assertNothingSet();

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        choose(3, 0);
        // Without a rationale, no new dialog is shown and the request goes straight to the system
        // screen, where a grant sets the alarm sound.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(app).grantPermissions(STORAGE);
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(1, setting(2));
    }

    @Test
    public void liveStreamsNoStorageAndNoPhoneAreTurnedAway() throws Exception {
        launch(playlist(track("http://127.0.0.1:9/live", "LIVE_STREAM")));
        choose(2, 0);
        // A LIVE_STREAM track is refused with a toast naming the kind.
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(3, 0);
        assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());

        // On a device without a phone, row 0's menu has no ringtone item (group 1), while the
        // notification item (group 2) remains.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(item(1, 0));
        assertTrue(item(2, 0) != null);
    }

    @Test
    public void unreadableTracksSetNothingRemoteOnesAreFetched() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /chime.mp3 is served, with 5 zero bytes; every other path gets the server's 404.
        server.createContext("/chime.mp3", exchange -> {   // other paths: 404
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write(new byte[5]);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            launch(playlist(track("missing.wav", "FILE") + "," + track(url + "/chime.mp3", "FILE") + "," + track(url + "/gone.mp3", "FILE")));
            // The missing asset is tried as the ringtone: nothing is copied, registered or set,
            // and an ERROR is broadcast.
            choose(1, 0);
            assertNothingSet();
            choose(2, 1);
            // gone.mp3 gets a 404, so it is neither set nor saved. Only chime.mp3 stays in the
            // notification folder.
            choose(2, 2);
        } finally {
            server.stop(0);
        }
        assertEquals(Arrays.asList("ERROR", "RINGTONE_SET", "ERROR"), broadcasts);
        assertArrayEquals(new String[]{"chime.mp3"}, folder(1).list());
        assertEquals(5, new File(folder(1), "chime.mp3").length());
        assertEquals(1, setting(1));
    }

    // The app's playlist file, as Playlist.Loader writes it, for the manager's LOAD.
    private void launch(String playlist) throws Exception {
        // The playlist file is written before launch so that the manager's load picks it up. With
        // null, the bundled playlist is used.
        if (playlist != null) {
            Files.write(app.getFileStreamPath("Audio538447_playlist.json").toPath(), playlist.getBytes("UTF-8"));
        }
        media = Robolectric.setupContentProvider(Media.class, "media");
        activity = host.launch().get();
    }

    private static String playlist(String item) {
        return "{\"folder\":\"Audio538447\",\"items\":[" + item + "]}";
    }

    private static String track(String url, String type) {
        return "{\"url\":\"" + url + "\",\"type\":\"" + type + "\"}";
    }

    // Long-presses the row: the item of that group in the menu it builds, or null.
    private MenuItem item(int group, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ServiceHost.row(activity, row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(int group, int row) {
        // Asserts that the activity handled the item, then settles so that the service's work and
        // broadcasts have finished.
        assertTrue(activity.onContextItemSelected(item(group, row)));
        host.settle();
    }

    private void click(int message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Checks that the latest dialog is showing the expected message before pressing the
        // button.
        assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        host.settle();
    }

    // The system's screen, asked for storage, answers.
    private void answer(int result) {
        // Takes the pending permission request, checks that it asks only for storage, and replies
        // with the given result.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[]{STORAGE}, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        host.settle();
    }

    private void writeSettings(int mode) {
        // Sets the write-settings op for this app's uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    // The row Settings.System names as the default of that kind, -1 if none.
    private long setting(int kind) {
        // Takes the row id from the last segment of the stored URI, or -1 if that setting is
        // unset.
        String uri = Settings.System.getString(app.getContentResolver(), SETTINGS[kind]);
        return uri == null ? -1 : ContentUris.parseId(Uri.parse(uri));
    }

    private static File folder(int kind) {
        return Environment.getExternalStoragePublicDirectory(FOLDERS[kind]);
    }

    /**
     * Checks that no row was inserted, no default was set, and every sound folder is empty or
     * missing.
     */
    private void assertNothingSet() {
        assertTrue(media.rows.isEmpty());
        for (int kind = 0; kind < 3; kind++) {
            assertEquals(-1, setting(kind));
            assertTrue(folder(kind).list() == null || folder(kind).list().length == 0);
        }
    }
}
