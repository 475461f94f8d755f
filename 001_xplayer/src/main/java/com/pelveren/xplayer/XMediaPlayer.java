package com.pelveren.xplayer;

/**
 * Base of the player backends: holds the listeners set through IXMediaPlayer and the
 * start-on-prepared flag; the backends report their player's events through the notify methods.
 */
public abstract class XMediaPlayer implements IXMediaPlayer {

    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;

    /** Read by the backends' onPrepared: when set, playback starts as soon as it is prepared. */
    protected boolean mStartOnPrepared = true;

    /**
     * Read by the backend at its next prepared event only, so set it before prepareAsync; a player
     * that is already prepared is neither started nor stopped by it.
     */
    public void setStartOnPrepared(boolean flag) {
        mStartOnPrepared = flag;
    }

    public boolean isStartOnPrepared() {
        return mStartOnPrepared;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    /** Drops all seven listeners. */
    public void resetListeners() {
        // Events that arrive later still reach the notify methods, which skip a null listener, so
        // they are dropped without failing.
        mOnPreparedListener = null;
        mOnCompletionListener = null;
        mOnBufferingUpdateListener = null;
        mOnSeekCompleteListener = null;
        mOnVideoSizeChangedListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
    }

    /**
     * Every notify method hands listeners this wrapper rather than the backend's own player, so a
     * listener sees the same object whichever backend is in use.
     */
    protected void notifyOnPrepared() {
        if (null != mOnPreparedListener) {
            mOnPreparedListener.onPrepared(this);
        }
    }

    protected void notifyOnCompletion() {
        if (null != mOnCompletionListener) {
            mOnCompletionListener.onCompletion(this);
        }
    }

    protected void notifyOnBufferingUpdate(int percent) {
        if (null != mOnBufferingUpdateListener) {
            mOnBufferingUpdateListener.onBufferingUpdate(this, percent);
        }
    }

    protected void notifyOnSeekComplete() {
        if (null != mOnSeekCompleteListener) {
            mOnSeekCompleteListener.onSeekComplete(this);
        }
    }

    protected void notifyOnVideoSizeChanged(int width, int height, int sar_num, int sar_den) {
        if (null != mOnVideoSizeChangedListener) {
            mOnVideoSizeChangedListener.onVideoSizeChanged(this, width, height, sar_num, sar_den);
        }
    }

    /** Gives back the listener's answer, which the backend passes on as "handled"; false without one. */
    protected boolean notifyOnInfo(int what, int extra) {
        return null != mOnInfoListener && mOnInfoListener.onInfo(this, what, extra);
    }

    /** Gives back the listener's answer, which the backend passes on as "handled"; false without one. */
    protected boolean notifyOnError(int what, int extra) {
        // With no listener the answer is false, so the event counts as unhandled. On the platform
        // backend an unhandled error is then followed by a completion event.
        return null != mOnErrorListener && mOnErrorListener.onError(this, what, extra);
    }
}
