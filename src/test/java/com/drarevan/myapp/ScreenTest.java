/*
 * Launches the app's start activity through ServiceHost without writing a playlist, then checks
 * that the screen, as Launcher.describe renders it, lists three tracks above an empty player line
 * and that the playlist file now exists.
 */
package com.drarevan.myapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void opensWithTheBundledTracksAndTheExpandedPlaylistSaved() {
        Audio538447 activity = new ServiceHost(RuntimeEnvironment.getApplication()).launch().get();

        assertEquals("== Audio ==\n"
                + "  Morning Theme - A calm opening track\n"
                + "  Evening Theme - A quiet closing track\n"
                + "  Night Theme - From the bundled playlist\n"
                + "[No track selected]  0:00 / 0:00  (play)", Launcher.describe(activity));
        assertTrue(activity.getFileStreamPath("Audio538447_playlist.json").exists());
    }
}
