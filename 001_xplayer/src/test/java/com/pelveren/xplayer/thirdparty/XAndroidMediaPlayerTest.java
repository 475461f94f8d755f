/*
 * Exercises XAndroidMediaPlayer without the view. It covers start-on-prepared, play before and
 * after prepare, stop, the answers passed back for error and info callbacks, silence and -1
 * getters after release, and open failures reported as errors. Each test registers a 60 s clip,
 * keeps the shadow of the platform player the backend makes, and records the callbacks in events.
 */
package com.pelveren.xplayer.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.pelveren.xplayer.IXMediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The platform backend used directly. */
@RunWith(RobolectricTestRunner.class)
public class XAndroidMediaPlayerTest {

    private static final String URL = "http://media.test/clip.mp4";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private ShadowMediaPlayer shadow;
    private XAndroidMediaPlayer player;

    @Before
    public void setUp() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Captures the shadow of the player the backend makes, which the tests use to fire
        // platform callbacks.
        ShadowMediaPlayer.setCreateListener((mp, s) -> shadow = s);
        player = new XAndroidMediaPlayer(context);
        player.setOnPreparedListener(mp -> events.add("prepared"));
        // The listeners answer "handled" for positive codes only.
        player.setOnErrorListener((mp, what, extra) -> events.add("error " + what) && what > 0);
        player.setOnInfoListener((mp, what, extra) -> events.add("info " + what) && what > 0);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void preparedPlayerStartsByItselfAndStopHoldsUntilPreparedAgain() {
        player.setDataSource(URL);
        // play before prepare is expected to do nothing.
        player.play();
        assertFalse(player.isPlaying());

        player.prepareAsync();
        idle();
        assertEquals(List.of("prepared"), events);
        assertTrue(player.isPlaying());
        // The duration comes from the registered 60000 ms clip.
        assertEquals(60000, player.getDuration());

        // After stop, play is held until a new prepare.
        player.stop();
        player.play();
        assertFalse(player.isPlaying());

        // With the flag off, preparing leaves the player waiting for play.
        player.setStartOnPrepared(false);
        player.setDataSource(URL);
        player.prepareAsync();
        idle();
        assertFalse(player.isPlaying());
        player.play();
        assertTrue(player.isPlaying());
    }

    @Test
    public void errorAndInfoAnswersComeFromTheListenerOrAreFalse() {
        player.setOnCompletionListener(mp -> events.add("completion"));
        player.setDataSource(URL);
        // The platform reports completion after an error that was not handled.
        shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        // The -1004 error is answered as not handled, and the platform then reports completion.
        // The 100 error was answered as handled, so no completion follows it.
        shadow.invokeErrorListener(-1004, 0);
        shadow.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(List.of("error 100", "error -1004", "completion", "info 701"), events);

        events.clear();
        // Without an error listener the answer is false, so completion follows.
        player.setOnErrorListener(null);
        shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(List.of("completion"), events);
    }

    @Test
    public void releasedPlayerIsSilentAndGettersGiveMinusOne() {
        player.setDataSource(URL);
        player.prepareAsync();
        // Released before the queued preparation ran. Idle delivers no callback, and every getter
        // answers -1.
        player.release();
        idle();
        assertTrue(events.isEmpty());
        assertEquals(-1, player.getVideoWidth());
        assertEquals(-1, player.getVideoHeight());
        assertEquals(-1, player.getDuration());
        assertEquals(-1, player.getCurrentPosition());
        assertFalse(player.isPlaying());
    }

    @Test
    public void sourcesThatCannotBeOpenedAreReportedAsIoErrors() {
        String missing = "/sdcard/missing.mp4";
        // Both the string form and the Uri form of the source are made to throw IOException when
        // opened.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("no file"));
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, Uri.parse(missing)),
                new IOException("no file"));
        player.setOnErrorListener((mp, what, extra) -> events.add("error " + what + "/" + extra));
        player.setDataSource(missing);
        player.setDataSource(context, Uri.parse(missing));
        // Each failure reaches the error listener as what 1 and extra -1004, MediaPlayer's
        // unknown-error and I/O-error codes.
        assertEquals(List.of("error 1/-1004", "error 1/-1004"), events);
    }
}
