/*
 * Stand-in for the ijk player library, which no registry here serves and whose native decoder
 * cannot load on a JVM (see README).
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the options it is given and hands the playing on to android.media.MediaPlayer, relaying
 * that player's callbacks with itself as the player. Of the options, only "start-on-prepared" (on
 * unless set to 0) acts.
 */
public class IjkMediaPlayer implements IMediaPlayer {

    public static final int IJK_LOG_SILENT = 8;

    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    /** The RV32 overlay format as its four-character code. */
    public static final int SDL_FCC_RV32 = 'R' | ('V' << 8) | ('3' << 16) | ('2' << 24);

    private final MediaPlayer mPlayer = new MediaPlayer();
    private final Map<String, Object> mOptions = new HashMap<>();

    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;

    public IjkMediaPlayer() {
        mPlayer.setOnPreparedListener(mp -> {
            if (null != mOnPreparedListener) {
                mOnPreparedListener.onPrepared(this);
            }
            if (!Long.valueOf(0).equals(mOptions.get(OPT_CATEGORY_PLAYER + ":start-on-prepared"))) {
                start();
            }
        });
        mPlayer.setOnCompletionListener(mp -> {
            if (null != mOnCompletionListener) {
                mOnCompletionListener.onCompletion(this);
            }
        });
        mPlayer.setOnBufferingUpdateListener((mp, percent) -> {
            if (null != mOnBufferingUpdateListener) {
                mOnBufferingUpdateListener.onBufferingUpdate(this, percent);
            }
        });
        mPlayer.setOnSeekCompleteListener(mp -> {
            if (null != mOnSeekCompleteListener) {
                mOnSeekCompleteListener.onSeekComplete(this);
            }
        });
        // The platform reports no sample aspect ratio; its frames count as square (1:1).
        mPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            if (null != mOnVideoSizeChangedListener) {
                mOnVideoSizeChangedListener.onVideoSizeChanged(this, width, height, 1, 1);
            }
        });
        mPlayer.setOnErrorListener((mp, what, extra) ->
                null != mOnErrorListener && mOnErrorListener.onError(this, what, extra));
        mPlayer.setOnInfoListener((mp, what, extra) ->
                null != mOnInfoListener && mOnInfoListener.onInfo(this, what, extra));
    }

    /** The stand-in writes no log of its own, so there is no level to set. */
    public static void native_setLogLevel(int level) {
    }

    public void setOption(int category, String name, long value) {
        mOptions.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, String value) {
        mOptions.put(category + ":" + name, value);
    }

    public void setAudioStreamType(int streamType) {
        mPlayer.setAudioStreamType(streamType);
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        mPlayer.setScreenOnWhilePlaying(screenOn);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        mPlayer.setDataSource(context, uri);
    }

    public void setDataSource(String path) throws IOException {
        mPlayer.setDataSource(path);
    }

    public void setDisplay(SurfaceHolder sh) {
        mPlayer.setDisplay(sh);
    }

    public void setSurface(Surface surface) {
        mPlayer.setSurface(surface);
    }

    public void prepareAsync() {
        mPlayer.prepareAsync();
    }

    public void start() {
        mPlayer.start();
    }

    public void pause() {
        mPlayer.pause();
    }

    public void stop() {
        mPlayer.stop();
    }

    /** Back to the idle state; every option set so far is discarded. */
    public void reset() {
        mPlayer.reset();
        mOptions.clear();
    }

    public void release() {
        // Listeners stay registered on this object after release, whereas the library's release
        // also clears them.
        mPlayer.release();
    }

    public void seekTo(long msec) {
        // The position is narrowed to int for the platform seek, so targets beyond
        // Integer.MAX_VALUE ms wrap, unlike the library, whose seekTo keeps the long.
        mPlayer.seekTo((int) msec);
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    public int getVideoWidth() {
        return mPlayer.getVideoWidth();
    }

    public int getVideoHeight() {
        return mPlayer.getVideoHeight();
    }

    public long getDuration() {
        return mPlayer.getDuration();
    }

    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }
}
