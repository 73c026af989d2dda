package com.drarevan.myapp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost(app);
    private final AudioService service = host.service(AudioService.class.getName());
    private ActivityController<? extends Audio538447> controller;
    private Audio538447 activity;

    private void launch() {
        controller = host.launch();
        activity = controller.get();
    }

    // Closes the screen and opens it anew, as a user leaving and coming back does
    private void restart() {
        activity.finish();
        controller.pause().stop().destroy();
        host.settle();
        launch();
    }

    private void choose(int id) {
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
        host.settle();
    }

    // Whether the options menu, as it opens, shows the item checked
    private boolean checked(int id) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    private void trackEnds() {
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        host.settle();
    }

    private int current() {
        return service.isStopped() ? -1 : service.getPlaylist().getCurrentIndex();
    }

    private int repeatIcon() {
        return shadowOf(((ImageButton) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    private String shared() {
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shuffleButtonShufflesThePlayingRoundAndTheModeIsKept() {
        launch();
        host.tapRow(activity, 1);
        host.click(activity, R.id.indicator_shuffle);

        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertTrue(checked(R.id.shuffle_mode_on));
        List<Integer> played = new ArrayList<>();
        for (; current() != -1; trackEnds()) {
            played.add(current());
        }
        assertEquals(service.getPlaylist().shuffleOrder, played);
        assertEquals(1, (int) played.get(0));
        assertEquals(Arrays.asList(0, 1, 2), new ArrayList<>(new TreeSet<>(played)));

        restart();
        assertTrue(checked(R.id.shuffle_mode_on));
        choose(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
        assertTrue(checked(R.id.shuffle_mode_off));
        host.click(activity, R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatButtonCyclesTheModesThatRuleATracksEnd() {
        launch();
        host.click(activity, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        host.tapRow(activity, 0);
        trackEnds();
        assertEquals(0, current());
        assertEquals(0, service.getPosition(), 50);

        host.click(activity, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        assertTrue(checked(R.id.repeat_mode_all));
        host.tapRow(activity, 2);
        trackEnds();
        assertEquals(0, current());

        host.click(activity, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        host.tapRow(activity, 2);
        trackEnds();
        assertEquals(-1, current());
    }

    @Test
    public void repeatFromTheMenuIsKeptAcrossARestart() {
        launch();
        choose(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertTrue(checked(R.id.repeat_mode_single));

        restart();
        assertTrue(checked(R.id.repeat_mode_single));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        host.tapRow(activity, 1);
        trackEnds();
        assertEquals(1, current());
        host.click(activity, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheChosenTrackOrTheScreensTitle() throws Exception {
        String url = "http://127.0.0.1:9/radio.mp3"; // never fetched: the host's player answers every source
        try (OutputStream out = app.openFileOutput("Audio538447_playlist.json", Context.MODE_PRIVATE)) {
            out.write(("{\"id\":\"Audio538447/playlist_979781_647135_538447\",\"folder\":\"Audio538447\",\"items\":["
                    + "{\"url\":\"track1.wav\",\"title\":\"Morning Theme\",\"type\":\"FILE\"},"
                    + "{\"url\":\"" + url + "\",\"title\":\"Radio\",\"type\":\"FILE\"}]}").getBytes("UTF-8"));
        }
        launch();
        choose(R.id.share);
        assertEquals("Listening to " + ActivityNames.getTitle(activity, 0), shared());

        RoboMenuItem rowShare = new RoboMenuItem(1);
        rowShare.setGroupId(4);
        activity.onContextItemSelected(rowShare);
        assertEquals("Listening to Radio " + url, shared());

        host.tapRow(activity, 0);
        choose(R.id.share);
        assertEquals("Listening to Morning Theme", shared());
        host.tapRow(activity, 1);
        choose(R.id.share);
        assertEquals("Listening to Radio " + url, shared());
    }

    @Test
    public void goToCurrentTrackToastsThatNoneIsPlaying() {
        launch();
        choose(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    // Rules the modes rest on

    @Test
    public void oneTrackRepeatsOnlyAtTheEndAndAllTracksWrapsBothWays() {
        launch();
        choose(R.id.repeat_mode_single);
        host.tapRow(activity, 1);
        host.click(activity, R.id.next);
        assertEquals(2, current());

        choose(R.id.repeat_mode_all);
        host.click(activity, R.id.next);
        assertEquals(0, current());
        host.click(activity, R.id.prev);
        assertEquals(2, current());
    }

    @Test
    public void playInShuffleStartsTheRoundAndWrapsToItWithRepeatAll() {
        launch();
        choose(R.id.shuffle_mode_on);
        choose(R.id.repeat_mode_all);
        host.click(activity, R.id.play);
        List<Integer> order = service.getPlaylist().shuffleOrder;
        assertEquals((int) order.get(0), current());
        host.click(activity, R.id.next);
        host.click(activity, R.id.next);
        assertEquals((int) order.get(2), current());
        host.click(activity, R.id.next);
        assertEquals((int) order.get(0), current());
        host.click(activity, R.id.prev);
        host.click(activity, R.id.prev);
        assertEquals((int) order.get(1), current());
    }
}
