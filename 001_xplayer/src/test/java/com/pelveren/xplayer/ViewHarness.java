/*
 * Builds the shared fixture for the XVideoView tests. Before each test it registers a 60-second
 * media entry for the test URL with Robolectric's ShadowMediaPlayer, records every platform
 * MediaPlayer that gets created, starts an Activity with an accelerometer sensor, and adds the
 * view at a height of 150 px. Subclasses drive the view through startPlaying, run or advance the
 * main looper with idle and advance, and read back visibility, text and icons through find and its
 * helpers. The players and events lists are per-test state that the assertions read, and
 * lastPlayer relies on the create listener having recorded each player.
 */
package com.pelveren.xplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Puts an XVideoView in an Activity as an app does, with a registered 60 s source. */
public abstract class ViewHarness {

    protected static final String URL = "http://media.test/movie.mp4";
    /**
     * Height the view is laid out with. The screen tests expect the view to return to this height
     * when it leaves full screen.
     */
    protected static final int PORTRAIT_HEIGHT = 150;

    /**
     * Every platform MediaPlayer created during the test, in creation order, filled by the create
     * listener set in createView.
     */
    protected final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Names that the tests' listeners append, so a test can compare the whole sequence of
     * callbacks in one assertion.
     */
    protected final List<String> events = new ArrayList<>();
    protected Activity activity;
    protected XVideoView view;

    @Before
    public void createView() {
        addSource(URL, 60000);
        // Registered before the view exists, so any player the backend creates is recorded,
        // including ones made by a later init or a retry.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric's SensorManager starts with no accelerometer. Adding one lets the view
        // register for readings and lets tests send them.
        shadowOf(activity.getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        view = new XVideoView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, PORTRAIT_HEIGHT));
        // Runs the queued main-thread work, such as layout after setContentView, so each test
        // starts with a measured view.
        idle();
    }

    protected static void addSource(String url, int durationMs) {
        // The MediaInfo takes a duration and a preparation delay. A zero delay makes prepareAsync
        // finish on the next looper idle. Registering the same URL again gives it the new
        // duration, which the hours test relies on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** init, source, prepared: the steps of the README's example. */
    protected void startPlaying(boolean isLive, boolean useAndroid) {
        view.init(isLive, useAndroid);
        view.setOnPreparedListener(mp -> events.add("prepared"));
        view.setDataSource(URL);
        view.prepareAsync();
        // prepareAsync only queues preparation in the shadow. Running it here means onPrepared,
        // and the start it triggers, have happened by the time this returns.
        idle();
    }

    /** The platform player that the backend made last. */
    protected MediaPlayer lastPlayer() {
        // Throws if no player was made yet. After a retry or a rebuild this is the newest player,
        // not the first.
        return players.get(players.size() - 1);
    }

    protected static void idle() {
        // Runs only the tasks that are already due. Delayed posts, such as the controls hiding,
        // wait for advance.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void advance(long ms) {
        // Moves the paused looper clock forward, which runs delayed posts and advances the shadow
        // player's playback. For example, advance(5200) moves a started video to 5.2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected <T extends View> T find(int id) {
        return view.findViewById(id);
    }

    protected boolean visible(int id) {
        return find(id).getVisibility() == View.VISIBLE;
    }

    protected String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    protected int icon(int id) {
        // Gives the resource id the drawable was created from, so tests can compare the shown icon
        // against R.drawable ids.
        return shadowOf(((ImageView) find(id)).getDrawable()).getCreatedFromResId();
    }

    protected SeekBar seekBar() {
        return find(R.id.video_ctrl_progress);
    }

    /** Which backend init chose, from what the view logs. */
    protected String backendLogged() {
        // Keeps the last "use ..." message logged under the XVideoView tag. After several init
        // calls it gives the most recent choice, and null if none was logged.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("XVideoView");
        String chosen = null;
        for (ShadowLog.LogItem item : logs) {
            if (item.msg.startsWith("use ")) {
                chosen = item.msg;
            }
        }
        return chosen;
    }

    protected void surfaceCreated() {
        SurfaceView surface = find(R.id.video_surface);
        // The fake holder does not call back by itself. Calling surfaceCreated on every registered
        // callback imitates the system handing the view a new surface.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    /** A finger down at the first point, moved through the others and lifted at the last. */
    protected void touch(float... xy) {
        View area = find(R.id.view_x_video_player);
        long down = SystemClock.uptimeMillis();
        // Steps through the coordinates in pairs and runs one step past the end. Step 0 sends
        // DOWN, the step equal to xy.length sends UP, and the steps in between send MOVE.
        // touch(a,b,c,d) therefore sends DOWN at (a,b), MOVE at (c,d) and UP at (c,d).
        for (int i = 0; i <= xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xy.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // The UP step has no pair of its own, so it reuses the last point. This needs at least
            // one pair of coordinates.
            int at = Math.min(i, xy.length - 2);
            // Event times are 10 ms apart, measured from the shared down time, so gesture
            // detectors see an ordered sequence.
            MotionEvent event = MotionEvent.obtain(down, down + i * 10L, action, xy[at], xy[at + 1], 0);
            area.dispatchTouchEvent(event);
            // MotionEvent.obtain takes from a pool, and recycle returns the event once it has been
            // dispatched.
            event.recycle();
        }
    }
}
