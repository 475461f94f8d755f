/*
 * Adapts ijkplayer's IjkMediaPlayer to the XMediaPlayer base the same way the platform wrapper
 * does, with its own option set. init creates the engine, silences native logging and calls
 * config, which picks a low-latency profile for real-time streams or a buffered, hardware-decoding
 * profile otherwise; reset calls config again. Preparation is asynchronous: prepare only forwards
 * to prepareAsync, and onPrepared sets mPrepared, notifies listeners and, if mStartOnPrepared is
 * set, calls play. Engine calls that throw IllegalStateException are logged, and failures while
 * setting a source become error notifications.
 */
package com.pelveren.xplayer.thirdparty;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.pelveren.xplayer.XMediaPlayer;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class XIjkMediaPlayer extends XMediaPlayer implements
        IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnInfoListener,
        IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnBufferingUpdateListener,
        IMediaPlayer.OnVideoSizeChangedListener,
        IMediaPlayer.OnSeekCompleteListener {

    private final String TAG = XIjkMediaPlayer.class.getSimpleName();

    private IjkMediaPlayer mPlayer = null;
    /**
     * True from onPrepared until reset or release; play is ignored while it is false.
     */
    private boolean mPrepared = false;
    /**
     * Selects the option profile in config, which reads it, so it must be set before config runs.
     */
    private boolean mRealTime = false;

    public XIjkMediaPlayer(Context context) {
        // The one-argument form uses the real-time profile.
        init(context, true);
    }

    public XIjkMediaPlayer(Context context, boolean realTime) {
        init(context, realTime);
    }

    private void init(Context context, boolean realTime) {
        // Assigned first because config reads it.
        mRealTime = realTime;
        mPlayer = new IjkMediaPlayer();

        // Being a static call, this log level is not tied to this instance.
        IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_SILENT);

        // Options must be in place before the engine is prepared, so config runs during
        // construction.
        config();

        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setScreenOnWhilePlaying(true);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnInfoListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnBufferingUpdateListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);
        mPlayer.setOnSeekCompleteListener(this);
    }

    private void config() {
        // 0 : turn on pre-processing of frame；48 : turn off pre-processing of frame；
        //      higher value means less accuracy but more efficiency and from 0 to 48；
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 0);

        // discard_arg, used for fast speed, default none；
        // AVDISCARD_NONE           =-16,///< discard nothing
        // AVDISCARD_DEFAULT        =  0,///< discard useless packets like 0 size packets in avi
        // AVDISCARD_NONREF         =  8,///< discard all non reference
        // AVDISCARD_BIDIR          = 16,///< discard all bidirectional frames
        // AVDISCARD_NONKEY         = 32,///< discard all frames except keyframes
        // AVDISCARD_ALL            = 48,///< discard all
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_frame", 5);

        // RTSP sources are pulled over UDP in both profiles, and the DNS cache clearing and
        // reconnect options below also apply to both.
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "udp");

        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1);
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1);

        // 1: auto start when prepared
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
        // With native auto-start off, starting is left to onPrepared and mStartOnPrepared, which
        // keeps start behind the mPrepared check.
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format",
                IjkMediaPlayer.SDL_FCC_RV32);

        // Real-time profile: software decoding (mediacodec 0), minimal buffering and frame
        // dropping to keep latency low.
        if (mRealTime) {
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0);
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
            // 0：关闭framedrop；大于0: framedrop, 数值代表了：最大容忍的掉帧数目
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 2); // 设置拉流的最小帧数
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "fast", 1);
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1); // 不限制拉流缓存大小
            // 无缓冲读取数据，建议和infbuf标志一起使用
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer");
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        } else {
            // Buffered profile: hardware decoding for every video with auto-rotation and
            // resolution-change handling, more dropped frames tolerated and packet buffering on;
            // OpenSL ES stays off in both profiles.
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 5);
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-all-videos", 1);
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 1);
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 1);
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 1);
        }
    }

    @Override
    public void prepare() {
        // Unlike the platform wrapper, this never blocks; the result arrives later through
        // onPrepared or onError.
        prepareAsync();
    }

    @Override
    public void prepareAsync() {
        if (null != mPlayer) {
            try {
                mPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Exception on prepareAsync : " + e.getMessage());
            }
        }
    }

    @Override
    public void play() {
        // Calls before onPrepared are ignored, and an IllegalStateException from start is logged
        // rather than rethrown.
        if (null != mPlayer && mPrepared) {
            try {
                mPlayer.start();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Exception on play : " + e.getMessage());
            }
        }
    }

    @Override
    public void pause() {
        if (null != mPlayer) {
            try {
                mPlayer.pause();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Exception on pause : " + e.getMessage());
            }
        }
    }

    @Override
    public void stop() {
        if (null != mPlayer) {
            try {
                // Only stops the engine: unlike the platform wrapper, no reset follows and
                // mPrepared keeps its value.
                mPlayer.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Exception on stop : " + e.getMessage());
            }
        }
    }

    @Override
    public void reset() {
        if (null != mPlayer) {
            // reset returns the engine to idle, and config applies the chosen profile's options
            // again so the next prepare uses them.
            mPlayer.reset();
            config();
            mPrepared = false;
        }
    }

    @Override
    public void release() {
        if (null != mPlayer) {
            mPlayer.release();
        }
        // After release every method takes the null branch, so only a new instance can play again.
        mPlayer = null;
        resetListeners();
        mPrepared = false;
    }

    @Override
    public void seekTo(long msec) {
        if (null != mPlayer) {
            try {
                // IjkMediaPlayer takes the position as a long, so no narrowing happens here.
                mPlayer.seekTo(msec);
            } catch (IllegalStateException e) {
                Log.e(TAG, "Exception on seekTo : " + e.getMessage());
            }
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
        try {
            if (null != mPlayer) {
                mPlayer.setDataSource(context, uri);
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException on setDataSource : " + e.getMessage());
            notifyOnError(IMediaPlayer.MEDIA_ERROR_UNKNOWN, IMediaPlayer.MEDIA_ERROR_IO);
        } catch (IllegalStateException ie) {
            Log.e(TAG, "IllegalStateException on setDataSource : " + ie.getMessage());
            // An IllegalStateException, thrown when the engine is in the wrong state for a source,
            // is reported with extra 0, while I/O failures carry MEDIA_ERROR_IO.
            notifyOnError(IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void setDataSource(String path) {
        try {
            if (null != mPlayer) {
                mPlayer.setDataSource(path);
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException on setDataSource : " + e.getMessage());
            notifyOnError(IMediaPlayer.MEDIA_ERROR_UNKNOWN, IMediaPlayer.MEDIA_ERROR_IO);
        } catch (IllegalStateException ie) {
            Log.e(TAG, "IllegalStateException on setDataSource : " + ie.getMessage());
            notifyOnError(IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        if (null != mPlayer) {
            mPlayer.setDisplay(sh);
        }
    }

    @Override
    public void setSurface(Surface surface) {
        if (null != mPlayer) {
            mPlayer.setSurface(surface);
        }
    }

    @Override
    public boolean isPlaying() {
        return (null != mPlayer && mPlayer.isPlaying());
    }

    @Override
    public int getVideoWidth() {
        // -1 marks a released engine, as in the platform wrapper.
        return (null == mPlayer ? -1 : mPlayer.getVideoWidth());
    }

    @Override
    public int getVideoHeight() {
        return (null == mPlayer ? -1 : mPlayer.getVideoHeight());
    }

    @Override
    public long getDuration() {
        return (null == mPlayer ? -1 : mPlayer.getDuration());
    }

    @Override
    public long getCurrentPosition() {
        return (null == mPlayer ? -1 : mPlayer.getCurrentPosition());
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        mPrepared = true;
        notifyOnPrepared();
        if (mStartOnPrepared) {
            play();
        }
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        notifyOnCompletion();
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        return notifyOnInfo(what, extra);
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        Log.e(TAG, "On XIjkMediaPlayer Error : what = " + what + ", extra = " + extra);
        // The listeners' result goes back to the engine as its handled flag.
        return notifyOnError(what, extra);
    }

    @Override
    public void onBufferingUpdate(IMediaPlayer mp, int percent) {
        notifyOnBufferingUpdate(percent);
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer mp, int width, int height,
                                   int sar_num, int sar_den) {
        // Unlike the platform wrapper, this passes on the engine's sample aspect ratio unchanged.
        notifyOnVideoSizeChanged(width, height, sar_num, sar_den);
    }

    @Override
    public void onSeekComplete(IMediaPlayer mp) {
        notifyOnSeekComplete();
    }
}
