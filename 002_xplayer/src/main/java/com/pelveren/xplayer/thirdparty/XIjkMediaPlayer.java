/*
 * Adapts an IjkMediaPlayer to the XMediaPlayer base class. init sets the native player's options,
 * choosing low-latency ones for live streams, and registers this object as the listener for each
 * native event. Every native callback is handed on to the matching notify method of the base
 * class. A prepared flag gates playback: play() does nothing until onPrepared sets the flag, and
 * reset and release clear it. Native IllegalStateExceptions are logged instead of thrown, and
 * data-source failures are reported through notifyOnError.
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

public class XIjkMediaPlayer extends XMediaPlayer
        implements IjkMediaPlayer.OnPreparedListener,
        IjkMediaPlayer.OnCompletionListener,
        IjkMediaPlayer.OnInfoListener,
        IjkMediaPlayer.OnErrorListener,
        IjkMediaPlayer.OnBufferingUpdateListener,
        IjkMediaPlayer.OnVideoSizeChangedListener,
        IjkMediaPlayer.OnSeekCompleteListener {

    private final String TAG = XIjkMediaPlayer.class.getSimpleName();
    /**
     * Null only after release(); init runs only from the constructors, so a released instance
     * cannot be brought back.
     */
    private IjkMediaPlayer mPlayer = null;
    /**
     * True from onPrepared until the next reset or release; play() checks it.
     */
    private boolean mPrepared = false;

    public XIjkMediaPlayer(Context context) {
        init(context, true);
    }

    public XIjkMediaPlayer(Context context, boolean bIsLive) {
        init(context, bIsLive);
    }

    private void init(Context context, boolean bIsLive) {
        mPlayer = new IjkMediaPlayer();

        // This is a static call, so silencing native logging affects every IjkMediaPlayer in the
        // process, not just this one.
        IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_SILENT);

        // option_category_codec
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 0);
        // skip frame
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_frame", 5);

        // option_category_format
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "udp");
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1);
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1);

        // option_category_player
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1);
        // Native auto-start is off. Starting after preparation happens in onPrepared, driven by
        // mStartOnPrepared, and only after mPrepared is set, so the guard in play() passes.
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);

        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);

        // The live branch favours latency: frames may be dropped, input is read with no buffer,
        // and playback does not wait on packet buffering. The other branch keeps packet buffering
        // on.
        if(bIsLive) {
            // option_category_player
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0);
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
            // drop frames when cpu is too slow , only for IjkMediaPlayer
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 2);

            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "fast", 1);
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer");
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        } else {
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0);
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 1);
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 1);

            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 1);
        }

        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setScreenOnWhilePlaying(true);

        // These registrations are what route native events to the on-callbacks below, and from
        // there to the base class.
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnInfoListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnBufferingUpdateListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);
        mPlayer.setOnSeekCompleteListener(this);
    }

    @Override
    public void prepare() {
        // prepare() is asynchronous as well: it returns before the stream is ready, and readiness
        // is signalled only through onPrepared.
        prepareAsync();
    }

    @Override
    public void prepareAsync() {
        if(null != mPlayer) {
            try {
                mPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Exception on prepareAsync : " + e.getMessage());
            }
        }
    }

    @Override
    public void play() {
        // A call made before onPrepared is dropped, not queued; to start as soon as the stream is
        // ready, set start-on-prepared instead.
        if(null != mPlayer && mPrepared) {
            try {
                mPlayer.start();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Exception on play : " + e.getMessage());
            }
        }
    }

    @Override
    public void pause() {
        if(null != mPlayer) {
            try {
                mPlayer.pause();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Exception on pause : " + e.getMessage());
            }
        }
    }

    @Override
    public void stop() {
        if(null != mPlayer) {
            try {
                mPlayer.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Exception on stop : " + e.getMessage());
            }
        }
    }

    @Override
    public void reset() {
        if(null != mPlayer) {
            mPlayer.reset();
            // Reset returns the native player to idle, so play() must again wait for a new
            // onPrepared.
            mPrepared = false;
        }
    }

    @Override
    public void release() {
        if (null != mPlayer) {
            mPlayer.release();
        }
        // release() can be called more than once, because each step here tolerates a null mPlayer.
        mPlayer = null;
        resetListeners();
        mPrepared = false;
    }

    @Override
    public void seekTo(long msec) {
        if(null != mPlayer) {
            try {
                mPlayer.seekTo(msec);
            } catch (IllegalStateException e) {
                Log.e(TAG, "Exception on seekTo : " + e.getMessage());
            }
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
        try {
            if(null != mPlayer) {
                mPlayer.setDataSource(context, uri);
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException on setDataSource : " + e.getMessage());
            // An I/O failure is reported as MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_IO as the extra,
            // while a wrong-state call uses extra 0, so a listener can tell the two apart; neither
            // exception reaches the caller.
            notifyOnError(IMediaPlayer.MEDIA_ERROR_UNKNOWN, IMediaPlayer.MEDIA_ERROR_IO);
        } catch (IllegalStateException ie) {
            Log.e(TAG, "IllegalStateException on setDataSource : " + ie.getMessage());
            notifyOnError(IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void setDataSource(String path) {
        try {
            if(null != mPlayer) {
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
        if(null != mPlayer) {
            mPlayer.setDisplay(sh);
        }
    }

    @Override
    public void setSurface(Surface surface) {
        if (null != mPlayer){
            mPlayer.setSurface(surface);
        }
    }

    @Override
    public boolean isPlaying() {
        return (null != mPlayer && mPlayer.isPlaying());
    }

    @Override
    public int getVideoWidth() {
        // -1 marks a released player and is not a real size or time.
        return (null == mPlayer) ? -1 : mPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return (null == mPlayer) ? -1 : mPlayer.getVideoHeight();
    }

    @Override
    public long getDuration() {
        return (null == mPlayer) ? -1 : mPlayer.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        return (null == mPlayer) ? -1 : mPlayer.getCurrentPosition();
    }

    @Override
    public void onPrepared(IMediaPlayer mediaPlayer) {
        // The flag is set first so that play(), whether it is called from a prepared listener or
        // below, passes its guard.
        mPrepared = true;
        notifyOnPrepared();
        if(mStartOnPrepared) {
            play();
        }
    }

    @Override
    public void onCompletion(IMediaPlayer mediaPlayer) {
        notifyOnCompletion();
    }

    @Override
    public boolean onInfo(IMediaPlayer mediaPlayer, int what, int extra) {
        // The base class's answer is returned to the native player as whether the event was
        // handled; onError does the same.
        return notifyOnInfo(what, extra);
    }

    @Override
    public boolean onError(IMediaPlayer mediaPlayer, int what, int extra) {
        Log.e(TAG, "On XIjkMediaPlayer Error : what = " + what + ", extra = " + extra);
        return notifyOnError(what, extra);
    }

    @Override
    public void onBufferingUpdate(IMediaPlayer mediaPlayer, int percentage) {
        notifyOnBufferingUpdate(percentage);
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer mediaPlayer, int width, int height, int sar_num, int sar_den) {
        notifyOnVideoSizeChanged(width, height, sar_num, sar_den);
    }

    @Override
    public void onSeekComplete(IMediaPlayer mediaPlayer) {
        notifyOnSeekComplete();
    }

}
