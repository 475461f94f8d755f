/*
 * Checks the screen side of XVideoView. It covers the size and back buttons that request landscape
 * or portrait, the layout height in each orientation, auto-rotate from accelerometer readings, and
 * touch gestures on the landscape view that show the controls, seek, and set brightness and
 * volume. It also covers error tips with the switch to ijk, the buffering indicator, and
 * rebuilding after the video ends. Orientation is read from what the view requested of the
 * Activity, and the land qualifier gives the gesture tests a landscape display.
 */
package com.pelveren.xplayer;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/** XVideoView: full screen, auto-rotate, gestures, errors and replay. */
@RunWith(RobolectricTestRunner.class)
public class XVideoViewScreenTest extends ViewHarness {

    private int requested() {
        return activity.getRequestedOrientation();
    }

    @Test
    public void sizeAndBackButtonsSwitchFullScreenAndBack() {
        view.init(false, true);
        find(R.id.video_ctrl_size).performClick();
        // Enlarging requests sensor landscape and swaps in the narrow icon. Calling
        // onLandscapeOrientation in place of a configuration change makes the view fill the
        // height.
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, requested());
        assertEquals(R.drawable.ic_narrow, icon(R.id.video_ctrl_size));
        view.onLandscapeOrientation();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);

        // A second click requests portrait again. The request is cleared to UNSPECIFIED between
        // checks, so each check shows that its own control made the request.
        find(R.id.video_ctrl_size).performClick();
        assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, requested());
        assertEquals(R.drawable.ic_enlarge, icon(R.id.video_ctrl_size));
        activity.setRequestedOrientation(SCREEN_ORIENTATION_UNSPECIFIED);
        find(R.id.video_ctrl_back).performClick();
        assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, requested());
        activity.setRequestedOrientation(SCREEN_ORIENTATION_UNSPECIFIED);
        // While in full screen, back is consumed and returns to portrait. Once in portrait it is
        // not consumed, and the back button finishes the Activity.
        assertTrue(view.onBackPressed());
        assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, requested());

        view.onPortraitOrientation();
        // Leaving full screen restores the 150 px height the view had before.
        assertEquals(PORTRAIT_HEIGHT, view.getLayoutParams().height);
        assertFalse(view.onBackPressed());
        find(R.id.video_ctrl_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void portraitHeightIsAThirdOfTheScreenWhenNoneWasLaidOut() {
        // This view was never laid out, so it has no measured height to remember. Returning to
        // portrait is expected to use a third of the display height rather than the 10 px in its
        // params.
        XVideoView unlaid = new XVideoView(activity);
        unlaid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
        unlaid.onLandscapeOrientation();
        unlaid.onPortraitOrientation();
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        assertEquals(screenHeight / 3, unlaid.getLayoutParams().height);
    }

    /**
     * Sends one accelerometer reading to every registered listener. Gravity along x, as in (9.8,
     * 0), is a device on its side; gravity along y, as in (0, 9.8), is a device held upright.
     */
    private void turnDevice(float x, float y) {
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {x, y, 0f}).build());
    }

    @Test
    public void turningTheDeviceReleasesAForcedOrientationOnlyWithAutoRotate() {
        view.init(false, true);
        // Auto-rotate is off, so a reading taken after entering full screen leaves the forced
        // landscape in place.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        find(R.id.video_ctrl_size).performClick();
        turnDevice(9.8f, 0f);
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, requested());

        // With auto-rotate on, turning the device upright is expected to hand orientation back to
        // the system as UNSPECIFIED.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        turnDevice(0f, 9.8f);
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, requested());

        view.release();
        // release is expected to unregister the view's sensor listener.
        assertTrue(shadowOf(activity.getSystemService(SensorManager.class)).getListeners().isEmpty());
    }

    /** Playing paused at 0 s of 60 s, full screen on a landscape display. */
    private void pausedInLandscape() {
        // The click pauses the video that started by itself. Waiting 3 s lets the controls hide,
        // so the first tap in a test shows them.
        startPlaying(false, true);
        find(R.id.video_ctrl_play).performClick();
        view.onLandscapeOrientation();
        advance(3000);
    }

    private void swipeUp(float x, float fraction) {
        // The swipe starts at 90% of the height and moves 20 px up to begin the scroll. It ends
        // the given fraction of the height above the start, so a negative fraction swipes down.
        float y = view.getHeight() * 0.9f;
        touch(x, y, x, y - 20, x, y - view.getHeight() * fraction);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeGesturesTapSeekAndSetBrightnessAndVolume() {
        pausedInLandscape();
        int width = view.getWidth();
        // A tap without movement shows the controls, and a second tap 500 ms later hides them.
        touch(200, 100, 200, 100);
        assertTrue(visible(R.id.view_player_ctrl));
        advance(500);
        touch(200, 100, 200, 100);
        assertFalse(visible(R.id.view_player_ctrl));

        // Dragging right by half the width seeks forward by half of the 60 s duration: from 0 to
        // 30 s, shown as +30s, 00:30/ and 01:00. Lifting the finger performs the seek.
        touch(100, 100, 150, 100, 100 + width / 2f, 100);
        assertTrue(visible(R.id.video_ctrl_display_seek));
        assertEquals("+30s", text(R.id.app_video_fastForward));
        assertEquals("00:30/", text(R.id.video_ctrl_fastForward_target));
        assertEquals("01:00", text(R.id.video_ctrl_fastForward_all));
        idle();
        assertEquals(30000, view.getCurrentPosition());

        // Swiping up by a quarter of the height on the left half is expected to leave the window
        // brightness at 0.75, shown as 75%.
        swipeUp(width * 0.25f, 0.25f);
        assertEquals(0.75f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals("75%", text(R.id.video_ctrl_brightness_tv));

        AudioManager audio = activity.getSystemService(AudioManager.class);
        // Volume starts at 5. Swiping down by 0.4 of the height on the right half takes it to 0,
        // shown as off with the muted icon.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        swipeUp(width * 0.75f, -0.4f);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("off", text(R.id.video_ctrl_volume_tv));
        assertEquals(R.drawable.ic_volume_off, icon(R.id.video_ctrl_volume_icon));
    }

    @Test
    @Config(qualifiers = "land")
    public void gesturesAreClampedToTheirRanges() {
        pausedInLandscape();
        int width = view.getWidth();
        // These swipes go far past either end. Brightness stops at 1.0 at the top and at 0.01
        // rather than 0 at the bottom, shown as 1%.
        swipeUp(width * 0.25f, 0.9f);
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        swipeUp(width * 0.25f, -1.5f);
        assertEquals(0.01f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals("1%", text(R.id.video_ctrl_brightness_tv));

        AudioManager audio = activity.getSystemService(AudioManager.class);
        // Volume stops at the stream's maximum, shown as 100%.
        swipeUp(width * 0.75f, 1.5f);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("100%", text(R.id.video_ctrl_volume_tv));

        view.seekTo(30000);
        idle();
        // A swipe that ends on its first scroll has chosen no target: nothing is sought.
        touch(300, 100, 350, 100, 350, 100);
        idle();
        assertEquals(30000, view.getCurrentPosition());
        // Dragging left by twice the width would go far below zero. The target stops at 00:00, and
        // the offset label shows -30s, the distance from 30 s back to 0.
        touch(300, 100, 250, 100, 300 - 2f * width, 100);
        assertEquals("-30s", text(R.id.app_video_fastForward));
        assertEquals("00:00/", text(R.id.video_ctrl_fastForward_target));
        // Dragging right past the end stops the target at 01:00, and the seek lands at 60000 ms.
        touch(100, 100, 150, 100, 100 + 2f * width, 100);
        assertEquals("01:00/", text(R.id.video_ctrl_fastForward_target));
        idle();
        assertEquals(60000, view.getCurrentPosition());
    }

    @Test
    public void errorsShowTipsAndRetryOnIjkAndBufferingShowsLoading() {
        view.setOnErrorListener((mp, what, extra) -> events.add("error " + what));
        view.setOnInfoListener((mp, what, extra) -> events.add("info " + what));
        startPlaying(false, true);
        // An unknown error (1) while playing on the platform backend shows the retry tip. The view
        // then switches to ijk, and a new player is made with the same source.
        shadowOf(lastPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(activity.getString(R.string.tips_retry_play), text(R.id.video_ctrl_display_tips_tv));
        assertTrue(visible(R.id.video_ctrl_display_tips_tv));
        assertEquals("use xijk mediaplayer!", backendLogged());
        assertEquals(DataSource.toDataSource(URL), shadowOf(lastPlayer()).getDataSource());
        // The new player prepares on idle and starts playing, the tip hides again, and a second
        // "prepared" is recorded.
        idle();
        assertTrue(view.isPlaying());
        assertFalse(visible(R.id.video_ctrl_display_tips_tv));

        // Buffering start (701) shows the loading indicator and buffering end (702) hides it. Both
        // also reach the app's info listener.
        shadowOf(lastPlayer()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertTrue(visible(R.id.video_ctrl_loading));
        shadowOf(lastPlayer()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertFalse(visible(R.id.video_ctrl_loading));

        // An error while paused, after the controls have hidden, gives the unsupported-video tip
        // with the controls shown.
        view.pause();
        advance(3000);
        shadowOf(lastPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(activity.getString(R.string.tips_unsupport_video), text(R.id.video_ctrl_display_tips_tv));
        assertTrue(visible(R.id.view_player_ctrl));
        assertEquals(List.of("prepared", "error 1", "prepared", "info 701", "info 702", "error 1"), events);
    }

    @Test
    public void playingToTheEndThenANewSurfaceRebuildsAndPreparesAgain() {
        startPlaying(false, true);
        // 61 s runs past the 60 s end: playback stops, the play icon returns and the bar is full.
        advance(61000);
        assertFalse(view.isPlaying());
        assertEquals(R.drawable.ic_play, icon(R.id.video_ctrl_play));
        assertEquals(seekBar().getMax(), seekBar().getProgress());

        // A new surface after completion is expected to make one more player for the same source,
        // prepare it and play again.
        int made = players.size();
        surfaceCreated();
        idle();
        assertEquals(made + 1, players.size());
        assertEquals(DataSource.toDataSource(URL), shadowOf(lastPlayer()).getDataSource());
        assertEquals(List.of("prepared", "prepared"), events);
        assertTrue(view.isPlaying());
    }
}
