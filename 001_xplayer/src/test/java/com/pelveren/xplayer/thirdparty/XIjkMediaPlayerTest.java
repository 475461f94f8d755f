/*
 * Tests XIjkMediaPlayer on its own, in live mode, in file mode and with a failing source. Its
 * player is driven here through the same ShadowMediaPlayer media entries, scheduled errors and
 * open exceptions as the platform backend. The first test repeats one sequence in both modes:
 * start on prepared, reset, prepare and wait for play, then a scheduled error.
 */
package com.pelveren.xplayer.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Part 1's ijk backend used directly, in live and in file mode. */
@RunWith(RobolectricTestRunner.class)
public class XIjkMediaPlayerTest {

    private static final String URL = "rtmp://media.test/live";

    @Test
    public void preparesPlaysAfterResetAndRelaysErrorsInBothModes() {
        ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // The clip fails 5 s into playback with server-died (100) and extra 7, for every player
        // that opens it.
        media.scheduleErrorAtOffset(5000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 7);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), media);
        // The same steps run in both modes, each with its own player and events list.
        for (boolean live : new boolean[] {true, false}) {
            List<String> events = new ArrayList<>();
            XIjkMediaPlayer player = new XIjkMediaPlayer(RuntimeEnvironment.getApplication(), live);
            player.setOnPreparedListener(mp -> events.add("prepared"));
            player.setOnErrorListener((mp, what, extra) -> events.add("error " + what + "/" + extra));
            player.setDataSource(URL);
            player.prepareAsync();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(player.isPlaying());

            // After reset the options are in force again: the player waits for play().
            player.reset();
            // Set after reset, so this preparation waits for play().
            player.setStartOnPrepared(false);
            player.setDataSource(URL);
            player.prepareAsync();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(player.isPlaying());
            player.play();
            assertTrue(player.isPlaying());

            // Five seconds of playing reaches the scheduled error, which arrives with its extra of
            // 7 unchanged.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
            assertEquals(List.of("prepared", "prepared", "error 100/7"), events);
            // Released at the end of each pass, so the next mode starts with a player of its own.
            player.release();
        }
    }

    @Test
    public void sourcesThatCannotBeOpenedOrComeInTheWrongStateAreReportedAsErrors() {
        String missing = "rtmp://media.test/gone";
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("gone"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // As on a device, a call in the wrong state throws.
        ShadowMediaPlayer.setCreateListener((mp, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        List<String> events = new ArrayList<>();
        // Uses the one-argument constructor; which mode it gives is not checked here.
        XIjkMediaPlayer player = new XIjkMediaPlayer(RuntimeEnvironment.getApplication());
        player.setOnErrorListener((mp, what, extra) -> events.add("error " + what + "/" + extra));
        // The missing source throws IOException when opened and is reported as 1/-1004.
        player.setDataSource(missing);
        player.setDataSource(URL);
        // Setting the same source a second time is a call in the wrong state. With EMULATE the
        // shadow throws, and the failure is reported as 1/0.
        player.setDataSource(URL);
        assertEquals(List.of("error 1/-1004", "error 1/0"), events);
    }
}
