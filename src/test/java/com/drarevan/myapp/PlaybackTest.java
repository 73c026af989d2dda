/*
 * Robolectric tests that drive the audio screen and its playback service through the helper host:
 * they tap rows and buttons, advance the main looper's clock, and read back the service state and
 * the screen's text description. Every test calls launch first, which fills host, activity and
 * service; play then moves simulated time forward and settles the host before the asserts. The
 * tests expect each bundled track to report five seconds ("0:05"), so 5000 ms of play crosses a
 * track's end. Rows 0, 1 and 2 hold Morning, Evening and Night Theme.
 */
package com.drarevan.myapp;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private Audio538447 activity;
    private AudioService service;

    /**
     * The service is looked up only after the activity has launched. The three fields stay null
     * until this runs, so each test must call it before anything else.
     */
    private void launch() {
        host = new ServiceHost(app);
        activity = host.launch().get();
        service = host.service(AudioService.class.getName());
    }

    /**
     * Advances the main looper's fake clock by ms, running whatever falls due in that window, such
     * as the blink timer or a track completing. It then settles the host so that the work this
     * triggered has finished before the test asserts.
     */
    private void play(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        host.settle();
    }

    // The player line of the screen: [title]  current / total  (play|pause)
    private String controls() {
        String screen = Launcher.describe(activity);
        // Keeps the text after the last newline. If the description had no newline, lastIndexOf
        // returns -1 and the +1 makes the start 0, so the whole string is returned.
        return screen.substring(screen.lastIndexOf('\n') + 1);
    }

    private String title() {
        // Returns null rather than throwing when the service has no current item.
        return service.getCurrentItem() == null ? null : service.getCurrentItem().title;
    }

    @Test
    public void tappingARowPlaysThatTrackAndMarksIt() {
        launch();
        host.tapRow(activity, 1);

        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Evening Theme", title());
        // In the description, "> " marks the selected row and two spaces mark the other rows.
        assertTrue(Launcher.describe(activity).contains("\n> Evening Theme - "));
        assertEquals("[Evening Theme]  0:00 / 0:05  (pause)", controls());
    }

    @Test
    public void pauseKeepsThePositionAndBlinksAndPlayResumesFromThere() {
        launch();
        host.tapRow(activity, 0);
        play(2000);
        host.click(activity, R.id.pause);
        // The position is captured right after pausing so that the later checks can show it has
        // not moved.
        int paused = service.getPosition();

        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals("[Morning Theme]  0:02 / 0:05  (play)", controls());
        View time = activity.findViewById(R.id.time_current);
        // While paused, the current time blinks: it is hidden 500 ms after the pause and shown
        // again at 1000 ms.
        play(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        play(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(paused, service.getPosition(), 50);

        host.click(activity, R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Morning Theme", title());
        assertEquals(paused, service.getPosition(), 50);
        play(1000);
        // After 1000 ms more of play the position must have advanced by that much, within the same
        // 50 ms delta.
        assertEquals(paused + 1000, service.getPosition(), 50);
        assertTrue(controls().endsWith("(pause)"));
    }

    @Test
    public void nextAndPreviousMoveTheRowWhenStoppedAndPlayWhilePlaying() {
        launch();
        // No row is marked at start, so the first next marks Morning. The four moves then run 0,
        // 1, 0, 1 and end on Evening Theme, without loading a track.
        host.click(activity, R.id.next);
        host.click(activity, R.id.next);
        host.click(activity, R.id.prev);
        host.click(activity, R.id.next);

        assertTrue(Launcher.describe(activity).contains("\n> Evening Theme - "));
        assertEquals(AudioService.State.Stopped, service.getState());
        assertFalse(service.hasTrack());
        assertTrue(controls().endsWith("(play)"));

        // Play starts the marked row. After that, next and prev switch tracks and keep playing
        // instead of only moving the mark.
        host.click(activity, R.id.play);
        assertEquals("Evening Theme", title());
        host.click(activity, R.id.next);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("[Night Theme]  0:00 / 0:05  (pause)", controls());
        host.click(activity, R.id.prev);
        // Going back twice from Night (row 2) reaches Morning (row 0).
        host.click(activity, R.id.prev);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Morning Theme", title());
        assertTrue(Launcher.describe(activity).contains("\n> Morning Theme - "));
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayingTrack() {
        launch();
        host.tapRow(activity, 0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // The x position is 60% of the way along the bar's track between its paddings. For a 5000
        // ms track the expected progress is 0.6 × 5000 = 3000.
        float x = bar.getPaddingLeft() + 0.6f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Down, move and up share one event time, so the gesture is a single instantaneous
            // drag to x.
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, bar.getHeight() / 2f, 0));
        }
        host.settle();

        // The delta allows for rounding when a pixel position is turned into progress. The service
        // position must then equal the bar's progress exactly.
        assertEquals(3000, bar.getProgress(), 50);
        assertEquals(bar.getProgress(), service.getPosition());
        assertEquals("[Morning Theme]  0:03 / 0:05  (pause)", controls());
    }

    @Test
    public void stopFromTheMenuStopsAndResetsTheTime() {
        launch();
        host.tapRow(activity, 0);
        play(2000);
        // Calls the menu handler directly, using the stop item from the activity's shadow options
        // menu.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.stop));
        host.settle();

        assertEquals(AudioService.State.Stopped, service.getState());
        // After a stop the service reports position -1, while the player line shows 0:00.
        assertEquals(-1, service.getPosition());
        assertTrue(controls().endsWith("0:00 / 0:05  (play)"));
    }

    @Test
    public void atATracksEndTheNextPlaysAndTheLastStopsWithRepeatOff() {
        launch();
        host.tapRow(activity, 1);
        // Evening Theme lasts 5000 ms, so by now Night Theme has started at 0:00 and its row is
        // marked.
        play(5000);

        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("[Night Theme]  0:00 / 0:05  (pause)", controls());
        assertTrue(Launcher.describe(activity).contains("\n> Night Theme - "));

        play(5000);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(controls().endsWith("(play)"));
        // Night is the last row. With repeat off, its end stops playback and clears every "> "
        // mark.
        assertFalse(Launcher.describe(activity).contains("> "));
    }

    @Test
    public void aBundledTrackWhoseFileIsMissingShowsTheErrorAndStops() throws Exception {
        // The playlist file is written before launch, so the screen shows these two rows. Row 0
        // names missing.wav, which the test treats as absent.
        try (OutputStream out = app.openFileOutput("Audio538447_playlist.json", Context.MODE_PRIVATE)) {
            out.write(("{\"id\":\"Audio538447/playlist_979781_647135_538447\",\"folder\":\"Audio538447\",\"items\":["
                    + "{\"url\":\"missing.wav\",\"title\":\"Lost Theme\",\"type\":\"FILE\"},"
                    + "{\"url\":\"track1.wav\",\"title\":\"Morning Theme\",\"type\":\"FILE\"}]}").getBytes("UTF-8"));
        }
        // A one-element array lets the anonymous receiver hand the message back to the test.
        final String[] error = new String[1];
        // The receiver is registered before launch so that no error broadcast is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                error[0] = intent.getStringExtra("com.drarevan.myapp.extra.ERROR_MESSAGE");
            }
        }, error());
        launch();
        host.tapRow(activity, 0);

        // The error message takes the title's place in the player line, and the total time is
        // 0:00.
        assertEquals("[" + error[0] + "]  0:00 / 0:00  (play)", controls());
        assertTrue(error[0], error[0].contains("Lost Theme"));
        assertEquals(AudioService.State.Stopped, service.getState());

        // A valid row still plays after the failure.
        host.tapRow(activity, 1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("[Morning Theme]  0:00 / 0:05  (pause)", controls());
    }

    private static IntentFilter error() {
        IntentFilter filter = new IntentFilter("com.drarevan.myapp.broadcast.ERROR");
        // An intent filter matches only if every category the intent carries is in the filter.
        // Adding CATEGORY_DEFAULT lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    // Rules the jobs rest on

    @Test
    public void previousAtTheFirstAndNextAtTheLastKeepPlayingWithRepeatOff() {
        launch();
        host.tapRow(activity, 0);
        play(1000);
        // Prev on the first row keeps the same track playing at about 1000 ms rather than
        // restarting or stopping it.
        host.click(activity, R.id.prev);
        assertEquals("Morning Theme", title());
        assertEquals(1000, service.getPosition(), 50);

        host.tapRow(activity, 2);
        // Next on the last row keeps Night Theme playing and marked.
        host.click(activity, R.id.next);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Night Theme", title());
        assertTrue(Launcher.describe(activity).contains("\n> Night Theme - "));
    }

    @Test
    public void tappingAnotherRowWhilePausedPlaysItFromTheStart() {
        launch();
        host.tapRow(activity, 0);
        play(2000);
        host.click(activity, R.id.pause);
        // Tapping a different row while paused starts that track at position 0; it does not resume
        // the old position.
        host.tapRow(activity, 1);

        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Evening Theme", title());
        assertEquals(0, service.getPosition(), 50);
        assertEquals("[Evening Theme]  0:00 / 0:05  (pause)", controls());
    }

    @Test
    public void aPlayerErrorMidTrackStopsAndShowsItsMessage() {
        launch();
        // From here on, every data source reports 5000 ms and schedules a player error 1000 ms in.
        // After 1500 ms of play, the error has fired.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 0);
            info.scheduleErrorAtOffset(1000, 1, -1004);
            return info;
        });
        host.tapRow(activity, 0);
        play(1500);

        assertEquals(AudioService.State.Stopped, service.getState());
        String shown = ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
        assertTrue(shown, shown.startsWith("Unable to play Morning Theme"));
        assertTrue(controls().endsWith("(play)"));
    }

    @Test
    public void aTrackPastAnHourShowsHoursInItsTotalTime() {
        launch();
        // 3725000 ms is 1 h, 2 min and 5 s, so the total must read "1:02:05" rather than a
        // minutes-only form.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3725000, 0));
        host.tapRow(activity, 0);

        assertEquals("[Morning Theme]  0:00 / 1:02:05  (pause)", controls());
    }
}
