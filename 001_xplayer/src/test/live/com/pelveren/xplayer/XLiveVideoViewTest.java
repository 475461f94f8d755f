/*
 * Tests XLiveVideoView under Robolectric, with ShadowMediaPlayer doing the playback: each test
 * registers a fake stream, mounts the view 100 px tall in a bare Activity, then checks playback
 * state, listener events and layout height. Prepare and seek callbacks arrive only when the main
 * looper is idled, so each prepareAsync or seekTo is followed by idle() before any assert.
 */
package com.pelveren.xplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The live view in an Activity. Both parts compile and run this same file against
 * their own XLiveVideoView and XIjkMediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class XLiveVideoViewTest {

    private static final String URL = "rtmp://media.test/channel";

    /**
     * Runs every task queued on the main looper, where the shadow player posts its prepared and
     * seek-complete callbacks; without it those events never reach the listeners.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveViewPlaysRecreatesResizesAndGoesQuietAfterRelease() {
        // MediaInfo takes the duration (60000 ms) and the preparation delay (0), so preparing
        // completes on the next idle().
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        XLiveVideoView live = new XLiveVideoView(activity);
        activity.setContentView(live, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        List<String> events = new ArrayList<>();
        live.setOnPreparedListener(mp -> events.add("prepared"));
        live.setOnSeekCompleteListener(mp -> events.add("seeked"));
        live.setDataSource(URL);
        live.prepareAsync();
        idle();
        // No play() call was made, so this shows that preparing alone starts playback.
        assertTrue(live.isPlaying());
        assertEquals(60000, live.getDuration());
        live.seekTo(2000);
        idle();
        assertEquals(List.of("prepared", "seeked"), events);
        live.pause();
        assertFalse(live.isPlaying());

        // Passing false leaves the new player paused once prepared, unlike the true passed in the
        // second test.
        live.recreatePlayer(URL, false);
        // The event list already holds "prepared" and "seeked", so this listener's entry is
        // checked at index 2.
        live.setOnPreparedListener(mp -> events.add("prepared again"));
        live.prepareAsync();
        idle();
        assertFalse(live.isPlaying());
        live.play();
        assertTrue(live.isPlaying());
        assertEquals("prepared again", events.get(2));

        live.onPortraitOrientation();
        // Portrait sets the height to a third of the display height, so a 1920 px high display
        // gives 640.
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels / 3,
                live.getLayoutParams().height);
        live.onLandscapeOrientation();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, live.getLayoutParams().height);

        live.release();
        // After release, play() has no effect and every getter below reports 0.
        live.play();
        assertFalse(live.isPlaying());
        assertEquals(0, live.getVideoWidth());
        assertEquals(0, live.getVideoHeight());
        assertEquals(0, live.getDuration());
        assertEquals(0, live.getCurrentPosition());
    }

    @Test
    public void releasedViewStillResizesAndRecreatesAPlayerAndBadSourcesAreReported() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Uri missing = Uri.parse("rtmp://media.test/gone");
        // The key built here must match the one that setDataSource(Context, Uri) looks up, or the
        // IOException is never raised.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, missing), new IOException("gone"));
        XLiveVideoView live = new XLiveVideoView(activity);
        activity.setContentView(live, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        List<String> events = new ArrayList<>();
        live.setOnErrorListener((mp, what, extra) -> events.add("error " + what + "/" + extra));
        live.setDataSource(activity, missing);
        // The error arrives without idle(), as what 1 (MediaPlayer.MEDIA_ERROR_UNKNOWN) and extra
        // -1004 (MediaPlayer.MEDIA_ERROR_IO).
        assertEquals(List.of("error 1/-1004"), events);

        live.release();
        live.onPortraitOrientation();
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels / 3,
                live.getLayoutParams().height);
        // The earlier release does not stop this recreation: with true, the new player is playing
        // after prepare and idle().
        live.recreatePlayer(URL, true);
        live.prepareAsync();
        idle();
        assertTrue(live.isPlaying());
    }
}
