/*
 * Adapts android.media.MediaPlayer to the XMediaPlayer base: it creates one MediaPlayer, registers
 * itself as every platform listener, and relays each event through the base class's notify
 * helpers. The mPrepared flag is set only in onPrepared and cleared by stop, reset and release,
 * and it gates play so that start is never attempted before preparation has finished. When
 * mStartOnPrepared is set, onPrepared starts playback itself right after notifying listeners. I/O
 * failures while setting a source or preparing become error notifications instead of exceptions.
 */
package com.pelveren.xplayer.thirdparty;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.pelveren.xplayer.XMediaPlayer;

import java.io.IOException;

public class XAndroidMediaPlayer extends XMediaPlayer implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnSeekCompleteListener {

    private final String TAG = XAndroidMediaPlayer.class.getSimpleName();

    private MediaPlayer mPlayer = null;
    /**
     * True from onPrepared until the next stop, reset or release.
     */
    private boolean mPrepared = false;

    public XAndroidMediaPlayer(Context context) {
        init(context);
    }

    private void init(Context context) {
        // The MediaPlayer is built once per instance; nothing builds another after release, so a
        // new wrapper is needed to play again.
        mPlayer = new MediaPlayer();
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
        try {
            if (null != mPlayer) {
                // Synchronous prepare blocks the calling thread; an IOException reaches the caller
                // as an error callback, as the platform reports it after prepareAsync.
                mPlayer.prepare();
            }
        } catch (IOException e) {
            e.printStackTrace();
            notifyOnError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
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
        // Before onPrepared this does nothing, so start is never called on an unprepared
        // MediaPlayer.
        if (null != mPlayer && mPrepared) {
            mPlayer.start();
        }
    }

    @Override
    public void pause() {
        if (null != mPlayer) {
            mPlayer.pause();
        }
    }

    @Override
    public void stop() {
        if (null != mPlayer) {
            // stop is followed by reset, so the MediaPlayer returns to idle and needs
            // setDataSource and prepare again before it can play.
            mPlayer.stop();
            mPlayer.reset();
            mPrepared = false;
        }
    }

    @Override
    public void reset() {
        if (null != mPlayer) {
            mPlayer.reset();
            mPrepared = false;
        }
    }

    @Override
    public void release() {
        if (null != mPlayer) {
            mPlayer.release();
        }
        // Clearing the field makes every later call take the null branch, and the listener
        // references are dropped too.
        mPlayer = null;
        resetListeners();
        mPrepared = false;
    }

    @Override
    public void seekTo(long msec) {
        if (null != mPlayer) {
            // MediaPlayer.seekTo takes an int, so the position is narrowed; values up to
            // Integer.MAX_VALUE ms pass unchanged.
            mPlayer.seekTo((int) msec);
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
        try {
            if (null != mPlayer) {
                mPlayer.setDataSource(context, uri);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Reported with the same what/extra pair the platform uses for I/O errors, so
            // listeners can handle both alike.
            notifyOnError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void setDataSource(String path) {
        try {
            if (null != mPlayer) {
                mPlayer.setDataSource(path);
            }
        } catch (IOException e) {
            e.printStackTrace();
            notifyOnError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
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
        // -1 marks a released player; otherwise the platform's value is returned.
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
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        notifyOnPrepared();
        if (mStartOnPrepared) {
            play();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        notifyOnCompletion();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return notifyOnInfo(what, extra);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "On XAndroidMediaPlayer Error : what = " + what + ", extra = " + extra);
        // The returned value serves as the platform's handled flag; for MediaPlayer, false makes
        // it call OnCompletionListener as well.
        return notifyOnError(what, extra);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        notifyOnBufferingUpdate(percent);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // The platform reports no sample aspect ratio, so 0 is sent for both parts.
        notifyOnVideoSizeChanged(width, height, 0,0);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        notifyOnSeekComplete();
    }
}
