/*
 * Tests for the playlist manager service. They check the first start expanding the bundled
 * playlist, reloading a saved file, expanding again on stale, unreadable, refreshed or failing
 * input, fetching remote m3u, pls and asx lists, cancelling, and keeping playback state across a
 * reload. The tracer receiver turns each manager broadcast into one trace string: the action name,
 * an optional status, and the simple class name of the refresh item's action view when one is set.
 * For example, "PLAYLIST_NOT_LOADED NOT_FOUND ProgressBar" means that status arrived while the
 * spinner was showing. start sets hold during launch so that the host's settle does nothing until
 * the tracer is registered.
 */
package com.drarevan.myapp;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * PM plus "broadcast." is 10 characters longer than PM. substring(PM.length() + 10) therefore
     * leaves only the action name, such as "PLAYLIST_SAVED".
     */
    private static final String PM = "com.drarevan.myapp.Audio538447.PlaylistManager.";
    /**
     * The description expected once the bundled three-row playlist is shown with no row marked;
     * its last line is the player line.
     */
    private static final String SCREEN = "== Audio ==\n"
            + "  Morning Theme - A calm opening track\n"
            + "  Evening Theme - A quiet closing track\n"
            + "  Night Theme - From the bundled playlist\n"
            + "[No track selected]  0:00 / 0:00  (play)";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> trace = new ArrayList<>();
    private Audio538447 activity;
    private boolean hold;
    /**
     * While hold is true, settle does nothing, so launch cannot run queued manager work before the
     * tracer is listening.
     */
    private final ServiceHost host = new ServiceHost(app) {
        @Override
        void settle() {
            if (!hold) {
                super.settle();
            }
        }
    };
    // Runs after the activity's own receiver: what the manager broadcast and whether the refresh item spins.
    private final BroadcastReceiver tracer = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("com.drarevan.myapp.PlaylistManager.extra.STATUS");
            // The refresh item is read when the broadcast arrives. The suffix therefore shows
            // whether the progress view was showing at that moment.
            trace.add(intent.getAction().substring(PM.length() + 10) + (status == null ? "" : " " + status)
                    + (menu(R.id.refresh).getActionView() == null ? "" : " " + menu(R.id.refresh).getActionView().getClass().getSimpleName()));
        }
    };

    @Test
    public void firstStartExpandsTheBundledPlaylistWithProgressAndSavesIt() throws Exception {
        start();
        assertTrace("PLAYLIST_NOT_LOADED NOT_FOUND ProgressBar", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(SCREEN, Launcher.describe(activity));
        // The saved file must hold the expanded third track, both its file name and its title.
        assertTrue(saved().contains("track3.wav") && saved().contains("Night Theme"));
    }

    @Test
    public void aStartWithinADayLoadsTheSavedFileAndAStaleOneIsExpandedAgain() throws Exception {
        ActivityController<? extends Audio538447> first = start();
        // The first activity is torn down and settled before the saved file is edited.
        first.pause().stop().destroy();
        host.settle();
        File file = app.getFileStreamPath("Audio538447_playlist.json");
        // Renaming Night Theme in the saved file makes a load visible on screen: a fresh expansion
        // would bring back the original title.
        Files.write(file.toPath(), saved().replace("Night Theme", "Saved Theme").getBytes("UTF-8"));
        trace.clear();

        ActivityController<? extends Audio538447> second = start();
        // A fresh file is loaded without any progress view and is then saved again.
        assertTrace("PLAYLIST_LOADED", "PLAYLIST_SAVED");
        assertEquals(SCREEN.replace("Night Theme", "Saved Theme"), Launcher.describe(activity));

        second.pause().stop().destroy();
        host.settle();
        // Backdates the file by 25 h (90,000,000 ms). Being older than a day, it is reported STALE
        // and expanded again.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        trace.clear();
        ActivityController<? extends Audio538447> third = start();
        assertTrace("PLAYLIST_NOT_LOADED STALE ProgressBar", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(SCREEN, Launcher.describe(activity));

        third.pause().stop().destroy();   // an unreadable file is expanded again too
        host.settle();
        // The truncated JSON cannot be parsed, so loading reports ERROR_LOADING and the playlist
        // is expanded again.
        Files.write(file.toPath(), "{\"items\":[".getBytes("UTF-8"));
        trace.clear();
        start();
        assertTrace("PLAYLIST_NOT_LOADED ERROR_LOADING ProgressBar", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(SCREEN, Launcher.describe(activity));
    }

    @Test
    public void refreshExpandsAgain() {
        start();
        trace.clear();
        activity.onOptionsItemSelected(menu(R.id.refresh));
        // The progress view appears as soon as refresh is chosen, before any settle runs the
        // expansion.
        assertTrue(menu(R.id.refresh).getActionView() instanceof ProgressBar);
        host.settle();
        assertTrace("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(SCREEN, Launcher.describe(activity));
    }

    @Test
    public void remotePlaylistsAreFetchedAndExpandedAndOneThatCantBeFetchedFails() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The #EXTINF line gives the next entry the title One. The relative one.mp3 is resolved
        // against the list's folder /m/, the absolute URL is kept as it is, and the blank line
        // adds nothing.
        serve(server, "/m/list.m3u", "#EXTM3U\n#EXTINF:5,One\none.mp3\n\nhttp://127.0.0.1:9/two.mp3\n");
        // Entries follow their File numbers, not line order, so three.mp3 comes before four.mp3.
        // Title1 names only File1.
        serve(server, "/list.pls", "[playlist]\nFile2=four.mp3\nTitle1=Three\nFile1=three.mp3\nNumberOfEntries=2\n");
        // The entity in the asx title is decoded, giving "Five & Six".
        serve(server, "/list.asx", "<asx version=\"3.0\"><entry><title>Five &amp; Six</title><ref href=\"five.mp3\"/></entry></asx>");
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            // Entries without a list title keep the "t" passed by expand. The plain "song.mp3" is
            // left as it is.
            assertEquals(Arrays.asList(base + "m/one.mp3 One", "http://127.0.0.1:9/two.mp3 t", base + "three.mp3 Three",
                    base + "four.mp3 t", base + "five.mp3 Five & Six", "song.mp3 t"),
                    tracks(expand(new Playlist.Expander("id", "name"), base + "m/list.m3u", base + "list.pls", base + "list.asx", "song.mp3")));
            // missing.m3u gets the server's 404, and that single failed fetch makes the whole
            // expansion return null.
            assertNull(expand(new Playlist.Expander("id", "name"), "song.mp3", base + "missing.m3u"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancelStopsARunningRemoteExpansion() throws Exception {
        // asked tells the test that the request has reached the server. answer holds back the
        // response until after cancel.
        CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow.m3u", exchange -> {
            asked.countDown();
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            reply(exchange, "one.mp3\n");
        });
        server.start();
        Playlist.Expander expander = new Playlist.Expander("id", "name");
        // The "not done" sentinel separates an expansion that never finished from one that
        // returned null.
        Object[] expanded = {"not done"};
        Thread worker = new Thread(() -> expanded[0] = expand(expander, "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.m3u", "song.mp3"));
        try {
            worker.start();
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            // Cancels while the fetch is blocked inside the server, then releases the response.
            // The expansion must still return null.
            expander.cancel();
            answer.countDown();
            worker.join();
        } finally {
            server.stop(0);
        }
        assertNull(expanded[0]);
    }

    @Test
    public void failedExpansionsReportErrorExpandingAndHideTheProgress() {
        start();
        trace.clear();
        // The bundled playlist file is missing.
        activity.onOptionsItemSelected(menu(R.id.refresh));
        // The folder is changed after refresh is chosen but before settle runs the expansion, so
        // the bundled file cannot be found.
        Audio538447_PlaylistManager.getPlaylist().folder = "gone";
        host.settle();
        assertTrace("ERROR ERROR_EXPANDING");
        // No playlist handed to the manager.
        activity.onOptionsItemSelected(menu(R.id.refresh));
        // Likewise, the playlist is cleared after refresh is chosen and before the expansion runs.
        Audio538447_PlaylistManager.setPlaylist(null);
        host.settle();
        assertTrace("ERROR ERROR_EXPANDING");
        // After both failures, the screen still shows the earlier playlist.
        assertEquals(SCREEN, Launcher.describe(activity));
    }

    @Test
    public void cancelStopsAnExpansion() {
        start();
        trace.clear();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().contains("Audio538447_PlaylistManager")) {
                // Pausing the looper of the manager's worker thread keeps the refresh request
                // queued, so CANCEL arrives before the expansion has run.
                shadowOf(looper).pause();   // the expansion is queued, not yet done, when CANCEL comes
            }
        }
        activity.onOptionsItemSelected(menu(R.id.refresh));
        // CANCEL is sent straight to the service as an explicit intent, not through the screen.
        app.startService(new Intent(PM + "action.CANCEL", null, app, Audio538447_PlaylistManager.class));
        host.settle();
        // Only one broadcast may appear, the cancelled error: no EXPANDED or SAVED follows it.
        assertEquals(trace.toString(), 1, trace.size());
        assertTrue(trace.get(0), trace.get(0).startsWith("ERROR CANCELLED_EXPANDING"));
    }

    @Test
    public void currentTrackAndModesSurviveALoadWhileATrackPlays() {
        ActivityController<? extends Audio538447> controller = start();
        activity.onOptionsItemSelected(menu(R.id.shuffle_mode_on));
        activity.onOptionsItemSelected(menu(R.id.repeat_mode_all));
        // Turns shuffle and repeat-all on, then plays Night Theme (row 2) before the activity
        // leaves the screen.
        ServiceHost.row(activity, 2).performClick();
        host.settle();
        controller.pause().stop();
        host.settle();
        // 5500 ms is past Night Theme's five seconds. With shuffle and repeat-all on, another
        // track starts, either Morning or Evening.
        ShadowLooper.idleMainLooper(5500, TimeUnit.MILLISECONDS);   // Night Theme ends: another track plays
        host.settle();
        String playing = ((AudioService) host.service(AudioService.class.getName())).getNowPlayingText();
        assertTrue(playing, playing.equals("Morning Theme") || playing.equals("Evening Theme"));
        trace.clear();
        controller.restart().resume();   // back to the screen: the saved playlist is loaded
        // listen unregisters the tracer before registering it again, so it is never registered
        // twice and stays behind any receiver registered on restart.
        listen();
        host.settle();
        assertTrace("PLAYLIST_LOADED", "PLAYLIST_SAVED");
        // Expected screen: the playing row is marked and the player line shows that track at 0:00
        // / 0:05 with pause.
        assertEquals(SCREEN.replace("  " + playing, "> " + playing).replace("[No track selected]  0:00 / 0:00  (play)",
                "[" + playing + "]  0:00 / 0:05  (pause)"), Launcher.describe(activity));
        // onPrepareOptionsMenu is called first so that the check marks reflect the modes before
        // they are read.
        activity.onPrepareOptionsMenu(shadowOf(activity).getOptionsMenu());
        assertTrue(menu(R.id.shuffle_mode_on).isChecked() && menu(R.id.repeat_mode_all).isChecked());
    }

    /**
     * Launches with settle held off, registers the tracer, then settles once, so the trace holds
     * every broadcast this start produces.
     */
    private ActivityController<? extends Audio538447> start() {
        hold = true;
        ActivityController<? extends Audio538447> controller = host.launch();
        hold = false;
        activity = controller.get();
        listen();
        host.settle();
        return controller;
    }

    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(tracer);
        LocalBroadcastManager.getInstance(app).registerReceiver(tracer, filter);
    }

    /**
     * Clears the trace after a match, so the next assertTrace sees only later broadcasts.
     */
    private void assertTrace(String... expected) {
        assertEquals(Arrays.asList(expected), trace);
        trace.clear();
    }

    private MenuItem menu(int id) {
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    private String saved() throws Exception {
        return new String(Files.readAllBytes(app.getFileStreamPath("Audio538447_playlist.json").toPath()), "UTF-8");
    }

    // Expands the entries as the manager does, each entry titled and described "t".
    private static Playlist expand(Playlist.Expander expander, String... files) {
        String[] texts = new String[files.length];
        String[] types = new String[files.length];
        Arrays.fill(texts, "t");
        Arrays.fill(types, "FILE");
        expander.folder = "Audio538447";
        return expander.fill(files, texts, texts, types).build();
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            tracks.add(item.url + " " + item.title);
        }
        return tracks;
    }

    private static void serve(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> reply(exchange, body));
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        // The exact body length is sent as the content length, so the client reads a fixed-length
        // body.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
