/*
 * Tests the Track info dialog that a row's context menu opens. Each test may write a playlist
 * file, then launches the activity through ServiceHost, picks the menu item, and checks first the
 * progress dialog and then the info dialog's fields. A local HttpServer answers remote file and
 * stream status requests with whatever page holds, and hold can delay that answer so a test can
 * act while a request is pending. ManagedDialogs sends showDialog and removeDialog to Android's
 * own Activity code, and the rotation and cancel tests rely on that dialog handling.
 */
package com.drarevan.myapp;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
    // Robolectric's ShadowActivity keeps its own dialog map: its removeDialog leaves the dialog on screen,
    // a second showDialog skips onPrepareDialog and nothing is saved for a rotation. Android's own code does.
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The reflector call with @Direct runs Activity's own method rather than this shadow,
            // so Android's managed-dialog bookkeeping takes place.
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Real.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface Real {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }

    /**
     * Expected figures for the status page 12,1,40,100,9,128: 12 listeners, status 1 shown as
     * Online, peak 40, max 100, 9 unique, bitrate 128.
     */
    private static final String FIGURES = "Online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
            + "Max listeners: 100\nBitrate: 128 kbps";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The server's handler thread appends to this list while the test thread reads it, hence a
     * copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;
    private volatile String page;
    /**
     * A count of 0 lets every request answer at once. A test that sets a count of 1 holds each
     * response until it counts down.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private ServiceHost host;
    private ActivityController<? extends Audio538447> controller;

    @After
    public void stop() {
        // Only tests that called serve have a server to stop.
        if (server != null) {
            server.stop(0);
        }
    }

    // A server on 127.0.0.1: every path answers `page` (404 when null) and is logged with its method.
    private void serve() throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            try {
                // Blocks the server's thread, not the app's task, so the request stays pending
                // while the test acts.
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
            // A length of -1 means no body, so a null page gives an empty 404 and an empty page
            // gives an empty 200.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void launch(String... items) throws Exception {
        // With no items the file is left unwritten, and row 0 is then a bundled track, as the
        // first test shows.
        if (items.length > 0) {
            try (OutputStream out = app.openFileOutput("Audio538447_playlist.json", Context.MODE_PRIVATE)) {
                // Values are joined without escaping, so callers pass no quotes. A backslash-n in
                // a value stays a JSON escape that the app decodes to a newline.
                out.write(("{\"id\":\"Audio538447/playlist_979781_647135_538447\",\"folder\":\"Audio538447\",\"items\":["
                        + String.join(",", items) + "]}").getBytes("UTF-8"));
            }
        }
        // Each launch makes a new ServiceHost, which re-registers the binders and the media
        // duration for this test's application.
        host = new ServiceHost(app);
        controller = host.launch();
    }

    private static String item(String url, String title, String description, String type) {
        return "{\"url\":\"" + url + "\",\"title\":\"" + title + "\",\"description\":\"" + description
                + "\",\"type\":\"" + type + "\"}";
    }

    // Long-press row `row`, choose Track info: the progress dialog shows until the task has answered.
    private Dialog trackInfo(int row) {
        // The item id carries the row index and group 6 picks Track info. onContextItemSelected
        // must return true for this pair.
        RoboMenuItem choice = new RoboMenuItem(row);
        choice.setGroupId(6);
        assertTrue(controller.get().onContextItemSelected(choice));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals("Getting track info…", shadowOf((ProgressDialog) progress).getMessage().toString());
        return progress;
    }

    private Dialog shown(int row) {
        Dialog progress = trackInfo(row);
        // settle lets the task answer and runs its result on the main thread, which closes the
        // progress dialog and shows the info dialog.
        host.settle();
        assertFalse(progress.isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info != progress && info.isShowing());
        assertEquals("Track info", shadowOf((android.app.AlertDialog) info).getTitle().toString());
        return info;
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Gives null for a view that is not visible, so one assertEquals checks both visibility
        // and text.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private static void assertHidden(Dialog dialog, String... fields) {
        for (String field : fields) {
            for (String part : new String[]{"_heading", "_line", "_text"}) {
                // Builds ids such as artist_heading. A name with no such id gives 0, and
                // findViewById then returns null, which fails with NullPointerException.
                int id = dialog.getContext().getResources().getIdentifier(field + part, "id", "com.drarevan.myapp");
                assertEquals(field + part, View.GONE, dialog.findViewById(id).getVisibility());
            }
        }
    }

    @Test
    public void aBundledTracksInfoShowsItsTitleAndDescriptionAndOkClosesIt() throws Exception {
        launch();
        Dialog info = shown(0);

        assertEquals("Morning Theme", text(info, R.id.title_text));
        assertEquals("A calm opening track", text(info, R.id.description_text));
        assertHidden(info, "artist", "album", "year", "shoutcast");
        ((android.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertFalse(info.isShowing());
    }

    @Test
    public void aRemoteFilesInfoShowsOnceTheUrlHasAnswered() throws Exception {
        serve();
        page = "audio";
        launch(item(base + "/songs/remote.mp3", "Remote Song", "Served here", "FILE"));
        Dialog info = shown(0);

        // The app checks a remote file with a HEAD request on its own path before showing its
        // info.
        assertTrue(requests.toString(), requests.contains("HEAD /songs/remote.mp3"));
        assertEquals("Remote Song", text(info, R.id.title_text));
        assertEquals("Served here", text(info, R.id.description_text));
        assertHidden(info, "artist", "album", "year", "shoutcast");
    }

    @Test
    public void aLiveStreamShowsItsStreamTitleAndFiguresOrTheTitleAloneWhenThePageCantBeRead() throws Exception {
        serve();
        page = "12,1,40,100,9,128,Some Song";
        launch(item(base + "/live/stream", "Radio One", "", "LIVE_STREAM"));
        Dialog info = shown(0);

        // The status page is read from the stream's host at /7.html, whatever path the stream url
        // has.
        assertTrue(requests.toString(), requests.contains("GET /7.html"));
        assertEquals("Radio One\n\nSome Song", text(info, R.id.title_text));
        assertEquals(FIGURES, text(info, R.id.shoutcast_text));
        assertHidden(info, "artist", "album", "year", "description");

        // With page null the server answers 404, so the dialog falls back to the plain title with
        // the figures hidden.
        page = null;
        info.dismiss();
        info = shown(0);
        assertEquals("Radio One", text(info, R.id.title_text));
        assertHidden(info, "shoutcast", "description");
    }

    @Test
    public void aBundledTrackWhoseFileIsMissingOnlyClosesTheProgressDialog() throws Exception {
        // No bundled file is named missing.wav, so the task gets no info: the progress dialog
        // closes, no second dialog appears and the activity stays open.
        launch(item("missing.wav", "Lost Theme", "Gone", "FILE"));
        Dialog progress = trackInfo(0);
        host.settle();

        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void theDialogKeepsItsFieldsAndScrollPositionThroughARotation() throws Exception {
        serve();
        page = "12,1,40,100,9,128,Some Song";
        // Sixty copies of a 24-character line, each followed by a backslash-n escape, give 1560
        // characters, enough for the ScrollView to scroll.
        String longText = new String(new char[60]).replace("\0", "A long description line.\\n");
        launch(item(base + "/live", "Radio One", longText, "LIVE_STREAM"));
        Dialog info = shown(0);
        ScrollView scroll = info.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 300);
        // scrollTo is clamped to the content height, so the position is read back rather than
        // assumed to be 300.
        int scrollY = scroll.getScrollY();
        assertTrue(scrollY > 0);

        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        Audio538447 before = controller.get();
        // The assertion below checks that the change made a new activity rather than only
        // reconfiguring the old one.
        controller.configurationChange(landscape);
        host.settle();

        assertTrue(controller.get() != before);
        // The dialog found here is the one Android's Activity code restored after the new activity
        // was made, through ManagedDialogs.
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Radio One\n\nSome Song", text(info, R.id.title_text));
        assertEquals(FIGURES, text(info, R.id.shoutcast_text));
        assertEquals(longText.replace("\\n", "\n"), text(info, R.id.description_text));
        assertEquals(scrollY, ((ScrollView) info.findViewById(R.id.scrollview)).getScrollY());
    }

    // Rules the jobs rest on

    @Test
    public void theStatusPageMayBeWrappedInHtmlAndItsSongTitleMayHoldCommas() throws Exception {
        serve();
        // The 0 in the second field should read as Offline, and everything after the sixth comma,
        // commas included, is the song title.
        page = "<html><body>12,0,40,100,9,128,Song, With, Commas</body></html>";
        launch(item(base + "/live", "Radio One", "", "LIVE_STREAM"));
        Dialog info = shown(0);

        assertEquals("Radio One\n\nSong, With, Commas", text(info, R.id.title_text));
        assertEquals(FIGURES.replace("Online", "Offline"), text(info, R.id.shoutcast_text));
    }

    @Test
    public void aStatusPageThatCantBeParsedShowsTheTitleAlone() throws Exception {
        serve();
        launch(item(base + "/live", "Radio One", "", "LIVE_STREAM"));
        // One page has no comma list and the other has fields that are not numbers, and both must
        // fall back to the title alone.
        for (String bad : new String[]{"<html><body>Server down</body></html>", "a,b,c,d,e,f,Some Song"}) {
            page = bad;
            Dialog info = shown(0);
            assertEquals("Radio One", text(info, R.id.title_text));
            assertHidden(info, "shoutcast");
            // Dismissing the dialog lets the next shown call find a new dialog rather than this
            // one.
            info.dismiss();
        }
    }

    @Test
    public void cancellingTheProgressDialogDropsTheAnswerThatComesLater() throws Exception {
        serve();
        page = "12,1,40,100,9,128,Some Song";
        hold = new CountDownLatch(1);
        launch(item(base + "/live", "Radio One", "", "LIVE_STREAM"));
        Dialog progress = trackInfo(0);
        // Cancels while the server still holds the answer. countDown then releases it, and settle
        // runs the task to its end, yet no info dialog may appear.
        progress.cancel();
        hold.countDown();
        host.settle();

        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }
}
