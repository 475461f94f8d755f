/*
 * Player contract shared by the video view and both engine wrappers: lifecycle calls, setters for
 * the data source and output surface, state getters, and one nested listener type per event.
 * Callers set a source, prepare, then play, and learn the outcome through the registered listeners
 * rather than through return values.
 */
package com.pelveren.xplayer;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

public interface IXMediaPlayer {
    void prepare();
    void prepareAsync();
    void play();
    void pause();
    void stop();
    void reset();
    void release();
    void seekTo(long msec);
    void setDataSource(Context context, Uri uri);
    void setDataSource(String path);
    void setDisplay(SurfaceHolder sh);
    void setSurface(Surface surface);
    boolean isPlaying();
    int getVideoWidth();
    int getVideoHeight();
    long getDuration();
    long getCurrentPosition();

    void setOnPreparedListener(OnPreparedListener listener);
    void setOnCompletionListener(OnCompletionListener listener);
    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);
    void setOnSeekCompleteListener(OnSeekCompleteListener listener);
    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);
    void setOnErrorListener(OnErrorListener listener);
    void setOnInfoListener(OnInfoListener listener);

    interface OnPreparedListener {
        void onPrepared(IXMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IXMediaPlayer mp);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IXMediaPlayer mp, int percent);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IXMediaPlayer mp);
    }

    interface OnVideoSizeChangedListener {
        /**
         * sar_num and sar_den carry the sample aspect ratio as a fraction; the platform-backed
         * wrapper sends 0 for both.
         */
        void onVideoSizeChanged(IXMediaPlayer mp, int width, int height,
                                int sar_num, int sar_den);
    }

    interface OnErrorListener {
        /**
         * Both wrappers hand the boolean from onError and onInfo back to their engine as their own
         * listener result.
         */
        boolean onError(IXMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IXMediaPlayer mp, int what, int extra);
    }
}
