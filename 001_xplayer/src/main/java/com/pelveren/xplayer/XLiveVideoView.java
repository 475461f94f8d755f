/*
 * Embeds live video in a layout: a SurfaceView stretched over the whole view shows the output of
 * an owned XMediaPlayer, created as an XIjkMediaPlayer in real-time mode. Every IXMediaPlayer call
 * is forwarded to that player behind a null check, so after release the calls do nothing and the
 * getters return 0 until recreatePlayer builds a new player. The surface callbacks attach the
 * player to the SurfaceHolder when the surface exists and detach it when the surface goes away.
 * The orientation callbacks resize the view itself: full size in landscape, and in portrait full
 * width with a third of the screen height.
 */
package com.pelveren.xplayer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.pelveren.xplayer.thirdparty.XIjkMediaPlayer;

public class XLiveVideoView extends RelativeLayout
        implements SurfaceHolder.Callback, IXMediaPlayer, IOrientationChanged {

    private final String TAG = XLiveVideoView.class.getSimpleName();

    private Context mContext = null;
    private SurfaceView mSurfaceView = null;
    /**
     * Owned player; it is null only between release and the next recreatePlayer, and every
     * forwarding method checks for that.
     */
    private XMediaPlayer mVideoPlayer = null;
    /**
     * Cached portrait height in pixels; 0 means it has not been computed yet.
     */
    private int mHeightOnPortrait = 0;

    public XLiveVideoView(Context context) {
        super(context);
        initView(context);
    }

    public XLiveVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public XLiveVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        // The Surface behind this view exists only once surfaceCreated fires, and that callback is
        // where the display is handed to the player.
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(this);
        addView(mSurfaceView);
        // addView gave the child default RelativeLayout params, so the cast holds; they are
        // widened to fill this view.
        RelativeLayout.LayoutParams lp =
                (RelativeLayout.LayoutParams)mSurfaceView.getLayoutParams();
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.MATCH_PARENT;
        mSurfaceView.setLayoutParams(lp);

        // Passing true selects the real-time option profile of XIjkMediaPlayer.
        mVideoPlayer = new XIjkMediaPlayer(context, true);
    }

    /**
     * Replaces the player with a fresh XIjkMediaPlayer, whose one-argument constructor also
     * selects real-time mode, and loads dataSource into it without preparing, so call prepare or
     * prepareAsync afterwards. Listeners registered on the old player are not carried over, so
     * register them again after this call.
     */
    public void recreatePlayer(String dataSource, boolean startOnPrepared) {
        if (null != mVideoPlayer) {
            // The old player is stopped and released before the field is overwritten, so its
            // engine is freed.
            mVideoPlayer.stop();
            mVideoPlayer.release();
        }
        mVideoPlayer = null;
        mVideoPlayer = new XIjkMediaPlayer(getContext());
        mVideoPlayer.setStartOnPrepared(startOnPrepared);
        // The holder is attached right away because, if the surface already exists, surfaceCreated
        // will not fire again to do it.
        mVideoPlayer.setDisplay(mSurfaceView.getHolder());
        mVideoPlayer.setDataSource(dataSource);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (null != mVideoPlayer) {
            mVideoPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // A null display makes the player let go of the Surface that is being destroyed.
        if (null != mVideoPlayer) {
            mVideoPlayer.setDisplay(null);
        }
    }

    public void setStartOnPrepared(boolean flag) {
        if (null != mVideoPlayer) {
            mVideoPlayer.setStartOnPrepared(flag);
        }
    }

    @Override
    public void prepare() {
        if (null != mVideoPlayer) {
            mVideoPlayer.prepare();
        }
    }

    @Override
    public void prepareAsync() {
        if (null != mVideoPlayer) {
            mVideoPlayer.prepareAsync();
        }
    }

    @Override
    public void play() {
        if (null != mVideoPlayer) {
            mVideoPlayer.play();
        }
    }

    @Override
    public void pause() {
        if (null != mVideoPlayer) {
            mVideoPlayer.pause();
        }
    }

    @Override
    public void stop() {
        if (null != mVideoPlayer) {
            mVideoPlayer.stop();
        }
    }

    @Override
    public void reset() {
        if (null != mVideoPlayer) {
            // After the player goes back to idle, the view's holder is attached again so that a
            // new data source renders here.
            mVideoPlayer.reset();
            mVideoPlayer.setDisplay(mSurfaceView.getHolder());
        }
    }

    @Override
    public void release() {
        if (null != mVideoPlayer) {
            mVideoPlayer.release();
            mVideoPlayer = null;
            // The context field is cleared as well; recreatePlayer and onPortraitOrientation take
            // the view's own context, so both still work after release.
            mContext = null;
        }
    }

    @Override
    public void seekTo(long msec) {
        if (null != mVideoPlayer) {
            mVideoPlayer.seekTo(msec);
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
        if (null != mVideoPlayer) {
            mVideoPlayer.setDataSource(context, uri);
        }
    }

    @Override
    public void setDataSource(String path) {
        // An IllegalStateException from the wrapped player is logged and swallowed, so the call
        // has no other visible effect.
        try {
            if (null != mVideoPlayer) {
                mVideoPlayer.setDataSource(path);
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "error state to set datasource");
        }
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        if (null != mVideoPlayer) {
            mVideoPlayer.setDisplay(sh);
        }
    }

    @Override
    public void setSurface(Surface surface) {
        if (null != mVideoPlayer) {
            mVideoPlayer.setSurface(surface);
        }
    }

    @Override
    public boolean isPlaying() {
        return (null != mVideoPlayer && mVideoPlayer.isPlaying());
    }

    @Override
    public int getVideoWidth() {
        // With no player these getters report 0, while the wrappers themselves report -1 once
        // their engine is released.
        return (null != mVideoPlayer ? mVideoPlayer.getVideoWidth() : 0);
    }

    @Override
    public int getVideoHeight() {
        return (null != mVideoPlayer ? mVideoPlayer.getVideoHeight() : 0);
    }

    @Override
    public long getDuration() {
        return (null != mVideoPlayer ? mVideoPlayer.getDuration() : 0);
    }

    @Override
    public long getCurrentPosition() {
        return (null != mVideoPlayer ? mVideoPlayer.getCurrentPosition() : 0);
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        if (null != mVideoPlayer) {
            mVideoPlayer.setOnPreparedListener(listener);
        }
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        if (null != mVideoPlayer) {
            mVideoPlayer.setOnCompletionListener(listener);
        }
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        if (null != mVideoPlayer) {
            mVideoPlayer.setOnBufferingUpdateListener(listener);
        }
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        if (null != mVideoPlayer) {
            mVideoPlayer.setOnSeekCompleteListener(listener);
        }
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        if (null != mVideoPlayer) {
            mVideoPlayer.setOnVideoSizeChangedListener(listener);
        }
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        if (null != mVideoPlayer) {
            mVideoPlayer.setOnErrorListener(listener);
        }
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        if (null != mVideoPlayer) {
            mVideoPlayer.setOnInfoListener(listener);
        }
    }

    /**
     * Drops the listeners held by the current player; listeners set through this view live on that
     * player, not on the view.
     */
    public void resetListeners() {
        if (null != mVideoPlayer) {
            mVideoPlayer.resetListeners();
        }
    }

    @Override
    public void onLandscapeOrientation() {
        // The existing LayoutParams object is changed in place and set again so the parent lays
        // the view out anew; getLayoutParams() must not be null, so the view has to be in a parent
        // first.
        getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
        getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
        setLayoutParams(getLayoutParams());
    }

    @Override
    public void onPortraitOrientation() {
        getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
        // Computed only once: a screen 1920 pixels high gives 1920 / 3 = 640, and that height is
        // reused on every later portrait switch even if the display metrics change.
        if (mHeightOnPortrait == 0) {
            int screenH = getContext().getResources().getDisplayMetrics().heightPixels;
            mHeightOnPortrait = screenH / 3;
        }
        getLayoutParams().height = mHeightOnPortrait;
        setLayoutParams(getLayoutParams());
    }
}
