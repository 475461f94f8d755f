/*
 * A RelativeLayout that fills itself with a SurfaceView and plays a stream onto it through a
 * wrapped XMediaPlayer. In the shown code that player is always an XIjkMediaPlayer built with its
 * live settings. The SurfaceHolder callbacks attach the player when the surface is created and
 * detach it when the surface is destroyed, so rendering follows the surface's life. The player
 * methods forward to mVideoPlayer and do nothing, or return 0 or false, once release() has cleared
 * it; recreatePlayer is the only way back to a working player. The orientation callbacks resize
 * the view itself: full size in landscape, and full width with a cached third of the screen height
 * in portrait.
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

public class XLiveVideoView extends RelativeLayout implements SurfaceHolder.Callback, IXMediaPlayer, IOrientationChanged {
    private final String TAG = XLiveVideoView.class.getSimpleName();

    /**
     * Null after release(); every forwarding method checks it, so calls made after release are
     * ignored until recreatePlayer builds a new instance.
     */
    private XMediaPlayer mVideoPlayer;
    private SurfaceView mSurfaceView;
    private Context mContext;
    /**
     * Portrait height in pixels, 0 until onPortraitOrientation first computes it; from then on the
     * cached value is reused, even if the display changes.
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

        // The SurfaceView is registered for holder callbacks before it is added, so surfaceCreated
        // reaches this view and hands the holder to whichever player exists at that moment.
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(this);
        addView(mSurfaceView);
        // addView gave the child RelativeLayout's default params (wrap content), which this cast
        // relies on; they are then widened to fill this view.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSurfaceView.getLayoutParams();
        layoutParams.width = LayoutParams.MATCH_PARENT;
        layoutParams.height = LayoutParams.MATCH_PARENT;
        mSurfaceView.setLayoutParams(layoutParams);

        // 创建播放器
        mVideoPlayer = new XIjkMediaPlayer(context, true);
    }

    /**
     * Stops and releases the current player, then builds a fresh one for strPlayUrl. It sets the
     * data source but does not prepare, so the caller must still call prepareAsync; with
     * bStartOnPrepared true, playback then starts from onPrepared without any play() call.
     */
    public void recreatePlayer(String strPlayUrl, boolean bStartOnPrepared) {
        if(null != mVideoPlayer) {
            mVideoPlayer.stop();
            mVideoPlayer.release();
        }
        mVideoPlayer = null;

        // The one-argument constructor also selects the live settings, the same as the player
        // built in initView.
        mVideoPlayer = new XIjkMediaPlayer(getContext());

        mVideoPlayer.setStartOnPrepared(bStartOnPrepared);
        // The holder is attached here because surfaceCreated does not fire again for a surface
        // that already exists.
        mVideoPlayer.setDisplay(mSurfaceView.getHolder());
        mVideoPlayer.setDataSource(strPlayUrl);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if(null != mVideoPlayer) {
            mVideoPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Detaching keeps the player from drawing to a surface that is going away; the next
        // surfaceCreated attaches the new one.
        if(null != mVideoPlayer) {
            mVideoPlayer.setDisplay(null);
        }
    }

    public void setStartOnPrepared(boolean bStartOnPrepared) {
        if(null != mVideoPlayer) {
            mVideoPlayer.setStartOnPrepared(bStartOnPrepared);
        }
    }

    @Override
    public void prepare() {
        if(null != mVideoPlayer) {
            mVideoPlayer.prepare();
        }
    }

    @Override
    public void prepareAsync() {
        if(null != mVideoPlayer) {
            mVideoPlayer.prepareAsync();
        }
    }

    @Override
    public void play() {
        if(null != mVideoPlayer) {
            mVideoPlayer.play();
        }
    }

    @Override
    public void pause() {
        if(null != mVideoPlayer) {
            mVideoPlayer.pause();
        }
    }

    @Override
    public void stop() {
        if(null != mVideoPlayer) {
            mVideoPlayer.stop();
        }
    }

    @Override
    public void reset() {
        if(null != mVideoPlayer) {
            mVideoPlayer.reset();
            // The holder is attached again after reset, so the next stream set on this player
            // draws here without waiting for a new surfaceCreated.
            mVideoPlayer.setDisplay(mSurfaceView.getHolder());
        }
    }

    @Override
    public void release() {
        if(null != mVideoPlayer) {
            mVideoPlayer.release();
            mVideoPlayer = null;
            // recreatePlayer and onPortraitOrientation take the view's own context, so clearing
            // this one breaks neither.
            mContext = null;
        }
    }

    @Override
    public void seekTo(long msec) {
        if(null != mVideoPlayer) {
            mVideoPlayer.seekTo(msec);
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
        if(null != mVideoPlayer) {
            mVideoPlayer.setDataSource(context, uri);
        }
    }

    @Override
    public void setDataSource(String path) {
        try {
            if(null != mVideoPlayer) {
                mVideoPlayer.setDataSource(path);
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "error state to set datasource");
        }
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        if(null != mVideoPlayer) {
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
        return null != mVideoPlayer && mVideoPlayer.isPlaying();
    }

    @Override
    public int getVideoWidth() {
        // Returns 0 without a player, whereas XIjkMediaPlayer itself reports -1 once its own
        // native player is released.
        return null != mVideoPlayer ? mVideoPlayer.getVideoWidth() : 0;
    }

    @Override
    public int getVideoHeight() {
        return null != mVideoPlayer ? mVideoPlayer.getVideoHeight() : 0;
    }

    @Override
    public long getDuration() {
        return null != mVideoPlayer ? mVideoPlayer.getDuration() : 0;
    }

    @Override
    public long getCurrentPosition() {
        return null != mVideoPlayer ? mVideoPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        if(null != mVideoPlayer) {
            mVideoPlayer.setOnPreparedListener(listener);
        }
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        if(null != mVideoPlayer) {
            mVideoPlayer.setOnCompletionListener(listener);
        }
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        if(null != mVideoPlayer) {
            mVideoPlayer.setOnBufferingUpdateListener(listener);
        }
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        if(null != mVideoPlayer) {
            mVideoPlayer.setOnSeekCompleteListener(listener);
        }
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        if(null != mVideoPlayer){
            mVideoPlayer.setOnVideoSizeChangedListener(listener);
        }
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        if(null != mVideoPlayer) {
            mVideoPlayer.setOnErrorListener(listener);
        }
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        if(null != mVideoPlayer) {
            mVideoPlayer.setOnInfoListener(listener);
        }
    }

    public void resetListeners() {
        if(null != mVideoPlayer) {
            mVideoPlayer.resetListeners();
        }
    }

    @Override
    public void onLandscapeOrientation() {
        // getLayoutParams() is null until the view has a parent or has been given params, so both
        // orientation callbacks need an attached view.
        getLayoutParams().width = LayoutParams.MATCH_PARENT;
        getLayoutParams().height = LayoutParams.MATCH_PARENT;
        setLayoutParams(getLayoutParams());
    }

    @Override
    public void onPortraitOrientation() {
        getLayoutParams().width = LayoutParams.MATCH_PARENT;
        // The third of the screen height is computed once, from the display height at that moment.
        // For example, 1920 px gives 1920/3 = 640 px, and integer division drops any remainder, so
        // 1000 px gives 333.
        if (mHeightOnPortrait == 0) {
            int screenH = getContext().getResources().getDisplayMetrics().heightPixels;
            mHeightOnPortrait = screenH/3;
        }
        getLayoutParams().height = mHeightOnPortrait;
        // Passing the same params object back through setLayoutParams is what requests a new
        // layout with the changed size.
        setLayoutParams(getLayoutParams());
    }

}
