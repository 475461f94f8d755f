/*
 * Drives XVideoView through the harness and checks the visible result of each step. It covers the
 * backend init chooses, the controls after preparing, the play button with the play and stop
 * listeners, seeking from the seek bar, the title, player events relayed to the app, and the time
 * format. Every test starts from a fresh view and the 60 s source. The assertions read the view's
 * texts, icons and visibility, and the shadow player's position and state.
 */
package com.pelveren.xplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Build;
import android.widget.SeekBar;

import com.pelveren.xplayer.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** XVideoView: set up, play, play/pause, seek, title and events. */
@RunWith(RobolectricTestRunner.class)
public class XVideoViewPlaybackTest extends ViewHarness {

    @Test
    public void initPicksThePlatformPlayerOnlyForANonLiveVideoOffTheModelList() {
        // Only init(false, true) is expected to log the platform player. A live video, or
        // useAndroid set to false, logs the ijk choice.
        view.init(false, true);
        assertEquals("use android mediaplayer!", backendLogged());
        view.init(true, true);
        assertEquals("use xijk mediaplayer!", backendLogged());
        view.init(false, false);
        assertEquals("use xijk mediaplayer!", backendLogged());

        // Putting this device's model on the list turns the same non-live request back to ijk. The
        // list is static, so finally clears it to keep it from reaching other tests.
        Util.getModelList().add(Build.MODEL);
        try {
            view.init(false, true);
            assertEquals("use xijk mediaplayer!", backendLogged());
        } finally {
            Util.getModelList().clear();
        }
    }

    @Test
    public void preparedVideoShowsItsTimesAndPlaysWithProgress() {
        startPlaying(false, true);
        assertEquals(List.of("prepared"), events);
        assertFalse(visible(R.id.video_ctrl_display_tips_tv));
        assertTrue(visible(R.id.view_player_ctrl));
        // 60000 ms shows as 01:00, and the seek bar's maximum is in whole seconds, 60.
        assertEquals("01:00", text(R.id.video_ctrl_total));
        assertEquals(60, seekBar().getMax());
        assertEquals(R.drawable.ic_pause, icon(R.id.video_ctrl_play));
        assertTrue(view.isPlaying());

        // After 5200 ms the controls have hidden by themselves, and progress has reached 5 s,
        // shown as 00:05.
        advance(5200);
        assertFalse(visible(R.id.view_player_ctrl));
        assertEquals(5, seekBar().getProgress());
        assertEquals("00:05", text(R.id.video_ctrl_current));
    }

    @Test
    public void playButtonTogglesPlaybackOnlyOncePrepared() {
        view.setOnPlayListener(() -> events.add("play"));
        view.setOnStopListener(() -> events.add("stop"));
        view.init(false, true);
        view.setDataSource(URL);
        // Before preparing, both the button and play() are expected to do nothing: the player is
        // not playing and the play icon stays.
        find(R.id.video_ctrl_play).performClick();
        view.play();
        assertFalse(view.isPlaying());
        assertEquals(R.drawable.ic_play, icon(R.id.video_ctrl_play));

        view.prepareAsync();
        idle();
        // Clearing removes the entries from preparation, so the list checked below holds only the
        // toggles that follow.
        events.clear();
        // With start-on-prepared the video is already playing, so the first click pauses it and
        // the second click plays it.
        find(R.id.video_ctrl_play).performClick();
        assertFalse(view.isPlaying());
        assertEquals(R.drawable.ic_play, icon(R.id.video_ctrl_play));
        find(R.id.video_ctrl_play).performClick();
        assertTrue(view.isPlaying());
        assertEquals(R.drawable.ic_pause, icon(R.id.video_ctrl_play));
        view.pause();
        view.play();
        view.stop();
        assertFalse(view.isPlaying());
        // Each pause or stop reports "stop" and each play reports "play". The sequence is click
        // (pause), click (play), pause, play, stop.
        assertEquals(List.of("stop", "play", "stop", "play", "stop"), events);

        // After reset, a new source and prepare start playback again. release then leaves the
        // shadow player in its END state.
        view.reset();
        view.setDataSource(URL);
        view.prepareAsync();
        idle();
        assertTrue(view.isPlaying());
        view.release();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(lastPlayer()).getState());
    }

    @Test
    public void draggingTheSeekBarSeeksToItsSecondsExceptWhenLive() {
        view.setOnSeekCompleteListener(mp -> events.add("seeked"));
        startPlaying(false, true);
        // Takes the listener the view installed on the seek bar, so the test can act out a user's
        // drag: start, move to 30, stop.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar()).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar());
        seekBar().setProgress(30);
        drag.onStopTrackingTouch(seekBar());
        idle();
        // Dropping the thumb at 30 means 30000 ms, and the current-time text follows it.
        assertEquals(30000, view.getCurrentPosition());
        assertEquals("00:30", text(R.id.video_ctrl_current));
        view.seekTo(10000);
        idle();
        assertEquals(10000, view.getCurrentPosition());
        // Both the drag and seekTo reach the app's seek-complete listener, each once.
        assertEquals(List.of("prepared", "seeked", "seeked"), events);

        // In live mode the same drag is expected not to seek, so the position stays under a
        // second.
        view.init(true, true);
        view.setDataSource(URL);
        view.prepareAsync();
        idle();
        drag.onStartTrackingTouch(seekBar());
        seekBar().setProgress(30);
        drag.onStopTrackingTouch(seekBar());
        idle();
        assertTrue(view.getCurrentPosition() < 1000);
    }

    @Test
    public void titleAndPlayerEventsReachTheAppUntilListenersAreReset() {
        view.setTitle("Trailer");
        assertEquals("Trailer", text(R.id.video_ctrl_title));
        view.setOnBufferingUpdateListener((mp, percent) -> events.add("buffered " + percent));
        view.setOnVideoSizeChangedListener((mp, w, h, num, den) -> events.add(w + "x" + h));
        view.setOnCompletionListener(mp -> events.add("completed"));
        startPlaying(false, true);
        // The platform player's own callbacks, called as its native side would call them.
        MediaPlayer platform = lastPlayer();
        // Reads the listeners the backend installed on the platform player, so they can be called
        // directly with chosen values.
        MediaPlayer.OnBufferingUpdateListener buffering =
                ReflectionHelpers.getField(platform, "mOnBufferingUpdateListener");
        MediaPlayer.OnVideoSizeChangedListener size =
                ReflectionHelpers.getField(platform, "mOnVideoSizeChangedListener");
        buffering.onBufferingUpdate(platform, 40);
        // Width and height come through as 640x360. The sample aspect values passed on are not
        // checked here.
        size.onVideoSizeChanged(platform, 640, 360);
        shadowOf(platform).invokeCompletionListener();
        assertEquals(List.of("prepared", "buffered 40", "640x360", "completed"), events);

        // After resetListeners the same three callbacks still reach the backend but no longer
        // reach the app, so the list stays at its four earlier entries.
        view.resetListeners();
        buffering.onBufferingUpdate(platform, 80);
        size.onVideoSizeChanged(platform, 640, 360);
        shadowOf(platform).invokeCompletionListener();
        assertEquals(4, events.size());
    }

    @Test
    public void timeTextsAreMinutesAndSecondsWithHoursPastAnHour() {
        // Replaces the 60 s entry with a two-hour entry before preparing.
        addSource(URL, 2 * 3600 * 1000);
        startPlaying(false, true);
        // Past an hour the text gains an hours field, so 7200 s shows as 02:00:00.
        assertEquals("02:00:00", text(R.id.video_ctrl_total));
        // Setting the progress directly updates the current-time text. 65 s shows as 01:05, and
        // 3725 s, which is 1 h 2 min 5 s, shows as 01:02:05.
        seekBar().setProgress(65);
        assertEquals("01:05", text(R.id.video_ctrl_current));
        seekBar().setProgress(3725);
        assertEquals("01:02:05", text(R.id.video_ctrl_current));
    }
}
