/*
 * Stand-in for the ijk player library, which no registry here serves (see README).
 */
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;

/**
 * The player contract: only the listener interfaces that the project's XIjkMediaPlayer implements
 * and the error codes that it reports.
 */
public interface IMediaPlayer {

    /** The platform player's codes, which the stand-in relays unchanged. */
    int MEDIA_ERROR_UNKNOWN = MediaPlayer.MEDIA_ERROR_UNKNOWN;
    int MEDIA_ERROR_IO = MediaPlayer.MEDIA_ERROR_IO;

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }
}
