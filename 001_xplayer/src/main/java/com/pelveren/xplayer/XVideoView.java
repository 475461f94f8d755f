/*
 * Shows a video with its own control overlays and exposes the IXMediaPlayer calls by delegating
 * each one to a wrapped playback engine, either XAndroidMediaPlayer or XIjkMediaPlayer. The
 * constructors inflate the layout and wire touch, buttons and the orientation sensor, but the
 * engine only exists after init(), so calls such as seekTo, isPlaying or getDuration need init()
 * first. Engine callbacks arrive at this view, which updates its widgets and then forwards them to
 * the listeners the caller registered. A handler on the main looper polls progress every 100 ms
 * while playing and hides overlays after a delay. In landscape, swipes adjust brightness, volume
 * or a pending seek target, and that seek is applied when the finger lifts.
 */
package com.pelveren.xplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelveren.xplayer.thirdparty.XAndroidMediaPlayer;
import com.pelveren.xplayer.thirdparty.XIjkMediaPlayer;
import com.pelveren.xplayer.util.Util;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Registers itself as every callback of its own engine, so it can react to each engine event
 * before the caller's listener sees it; the SeekBar and SurfaceHolder callbacks are handled here
 * too.
 */
public class XVideoView extends RelativeLayout implements IOrientationChanged, SurfaceHolder.Callback, IXMediaPlayer, IXMediaPlayer.OnPreparedListener,
        IXMediaPlayer.OnCompletionListener, IXMediaPlayer.OnInfoListener, IXMediaPlayer.OnErrorListener, IXMediaPlayer.OnBufferingUpdateListener,
        IXMediaPlayer.OnVideoSizeChangedListener, IXMediaPlayer.OnSeekCompleteListener, SeekBar.OnSeekBarChangeListener {

    private final String TAG = XVideoView.class.getSimpleName();

    //============提示视图===========//
    private final String VIEW_TAG_CTRL = "CTRL";    //控制条
    /**
     * These tags, with the CTRL tag above, are used as the obj of hide messages;
     * removeMessages(what, obj) matches on that object, so cancelHideView can cancel one overlay's
     * pending hide without touching the others.
     */
    private final String VIEW_TAG_BRIGHTNESS = "BRIGHTNESS";
    private final String VIEW_TAG_VOLUME = "VOLUME";
    private final String VIEW_TAG_SEEK = "SEEK";

    //============Msg===========//
    private static final long DEFAULT_DELAY_TIME = 3000;
    /**
     * EVENT_HIDE_VIEW carries the view id in arg1; EVENT_UPDATE_PROGRESS reposts itself every 100
     * ms until doNoPlay removes it.
     */
    private static final int EVENT_HIDE_VIEW = 1;
    private static final int EVENT_UPDATE_PROGRESS = 2;

    //============基本参数===========//
    private Context mContext = null;
    /**
     * The constructor context cast to Activity; used for window brightness, requested orientation
     * and finish(). It is cleared in release().
     */
    private Activity mRef = null;
    /**
     * Can be switched to false by init() when the device model is listed, and by recreatePlayer(),
     * so after a rebuild the Ijk engine is used.
     */
    private boolean mUseAndroidPlayer = false;
    private boolean mIsLive = false;
    /**
     * Null before init() and after release(); most delegating methods dereference it without a
     * check.
     */
    private XMediaPlayer mVideoPlayer = null;
    private AudioManager mAudioManager;
    private View mContentView;
    private SurfaceView mSurfaceView;
    private SeekBar mSeekBar;
    /**
     * One shared helper whose selection is replaced by each id() call, so every chain must finish
     * before the next id().
     */
    private Query mQuery;

    //============事件监听器===========//
    private OnPreparedListener mUserOnPreparedListener;
    private OnCompletionListener mUserOnCompletionListener;
    private OnBufferingUpdateListener mUserOnBufferingUpdateListener;
    private OnSeekCompleteListener mUserOnSeekCompleteListener;
    private OnVideoSizeChangedListener mUserOnVideoSizeChangedListener;
    private OnErrorListener mUserOnErrorListener;
    private OnInfoListener mUserOnInfoListener;
    private OnStopListener mOnStopListener;
    private OnPlayListener mOnPlayListener;

    //============屏幕相关===========//
    private int mScreenWidth = 0;
    /**
     * Height of this view in portrait, captured before switching to full screen and restored on
     * return; 0 means not captured yet.
     */
    private int mHeightOnPortrait = 0;
    /**
     * Tracks the layout this view last applied in onLandscapeOrientation/onPortraitOrientation,
     * not the orientation requested from the activity.
     */
    private boolean mPortrait = true;
    private OrientationEventListener mOrientationEventListener = null;

    /**
     * Last sensor angle bucketed to 0, 90, 180 or 270, or ORIENTATION_UNKNOWN; starts at 0.
     */
    private int mCurrentOrientation;

    //============播放相关===========//
    private long mMediaDuration;
    /**
     * Set in onPrepared and cleared when the engine is rebuilt; play, the play button, seeks and
     * taps are ignored while it is false.
     */
    private boolean mHasPrepared = false;
    /**
     * True while the user drags the seek bar; it stops polled progress from overwriting the thumb
     * and blocks seek().
     */
    private boolean mIsDragging = false;
    private EventHandler mEventHandler;
    private GestureMode mGestureMode = GestureMode.NONE;     //手势模式

    //亮度调整相关
    private float mCurrentBrightness = -1f;
    //进度调整相关
    private long mNewPosition = -1;
    //音量调整相关
    private int mMaxVolume;
    /**
     * Like mCurrentBrightness and mNewPosition, -1 means no value captured for the current
     * gesture; endGesture resets it so the next swipe starts from the live value.
     */
    private int mCurrentVolume = -1;

    /**
     * Remembered so recreatePlayer can load the same source into a new engine.
     */
    private Uri mUri = null;
    /**
     * Remembered so a rebuilt engine gets the same start-on-prepared setting.
     */
    private boolean mStartOnPrepared = true;

    /**
     * Every constructor ends in initViews, which needs an Activity as its context.
     */
    public XVideoView(Context context) {
        super(context);
        initViews(context);
    }

    public XVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public XVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /** 初始化视图 */
    private void initViews(Context context) {

        // A non-Activity context makes this cast throw. Engines receive the application context,
        // while window, orientation and finish calls go through the Activity.
        mRef = (Activity) context;
        mContext = context.getApplicationContext();
        mContentView = View.inflate(context, R.layout.view_x_player, this);
        mSurfaceView = mContentView.findViewById(R.id.video_surface);
        mScreenWidth = mRef.getResources().getDisplayMetrics().widthPixels;
        /**使用长的像素点来作为屏幕宽度,*/
        int screenW = mRef.getResources().getDisplayMetrics().widthPixels;
        int screenH = mRef.getResources().getDisplayMetrics().heightPixels;
        // The longer display side is used, so the left/right split at half width in onScroll
        // measures landscape width even when built in portrait; on a 1080x2340 display the split
        // is at x = 1170.
        mScreenWidth = Math.max(screenW, screenH);

        mQuery = new Query();

        //声音调节参数
        mAudioManager = (AudioManager) mRef.getSystemService(Context.AUDIO_SERVICE);
        // Swipe fractions are scaled by this maximum in onVolumeChanged.
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Bound to the main looper so delayed hides and progress updates touch views on the UI
        // thread.
        mEventHandler = new EventHandler(this, mRef.getMainLooper());
        final GestureDetector gestureDetector = new GestureDetector(mRef, new XPlayerGestureListener());
        View playerView = mContentView.findViewById(R.id.view_x_video_player);
        playerView.setClickable(true);
        playerView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector sees every event first. onDown returns true, so DOWN is consumed
                // and later events keep arriving; onSingleTapUp and the unimplemented onFling give
                // the base false, so an UP usually falls through to endGesture.
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }

                // 处理手势结束
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        endGesture();
                        break;
                }
                // Returning false lets the view's own clickable touch handling run.
                return false;
            }
        });

        mSeekBar = mContentView.findViewById(R.id.video_ctrl_progress);
        mSeekBar.setOnSeekBarChangeListener(this);

        // All three buttons share one listener that dispatches on the view id.
        mQuery.id(R.id.video_ctrl_back).clicked(onClickListener);
        mQuery.id(R.id.video_ctrl_size).clicked(onClickListener);
        mQuery.id(R.id.video_ctrl_play).clicked(onClickListener);

        /** X视频屏幕展开监听 */
        mOrientationEventListener = new OrientationEventListener(mRef, SensorManager.SENSOR_DELAY_FASTEST) {
            @Override
            public void onOrientationChanged(int rotation) {
                if (null == mRef || mRef.isFinishing()) {
                    return;
                }
                //保存上一次屏幕状态，用于对比
                int mLastOrientation = mCurrentOrientation;
                // An unknown angle (for example the device lying flat) is recorded and returns, so
                // the next known angle always counts as a change.
                if (rotation == ORIENTATION_UNKNOWN) {
                    mCurrentOrientation = ORIENTATION_UNKNOWN;
                    return;
                }
                // 将传感器角度归为 0/90/180/270 度，其他角度保持原状态
                if (rotation <= 350 && rotation >= 10) {
                    if (rotation > 80 && rotation < 100) {
                        mCurrentOrientation = 90;
                    } else if (rotation > 170 && rotation < 190) {
                        mCurrentOrientation = 180;
                    } else if (rotation > 260 && rotation < 280) {
                        mCurrentOrientation = 270;
                    }
                } else {
                    mCurrentOrientation = 0;     //常规竖屏
                }
                //若未设置屏幕自动旋转，则直接返回
                try {
                    // With auto-rotate off the forced orientation is kept; if the setting is
                    // missing, the exception is logged and the check below still runs.
                    if (Settings.System.getInt(mRef.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 0) {
                        return;
                    }
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
                //若屏幕方向改变，则取消强制的屏幕方向
                if (mLastOrientation != mCurrentOrientation) {
                    // A button locks the activity to a sensor portrait or landscape mode; turning
                    // the device into a new bucket unlocks it so the system follows the sensor
                    // again.
                    mRef.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            }
        };
        mOrientationEventListener.enable();
    }

    /** 初始化播放器 */
    private void initPlayer() {

        // 直播流使用IJK播放器
        if (mUseAndroidPlayer && !mIsLive) {
            Log.i(TAG, "use android mediaplayer!");
            mVideoPlayer = new XAndroidMediaPlayer(mContext);
        } else {
            Log.i(TAG, "use xijk mediaplayer!");
            mVideoPlayer = new XIjkMediaPlayer(mContext, false);
        }

        // All seven engine callbacks point back to this view; recreatePlayer relies on this to
        // rewire each new engine.
        mVideoPlayer.setOnPreparedListener(this);
        mVideoPlayer.setOnCompletionListener(this);
        mVideoPlayer.setOnInfoListener(this);
        mVideoPlayer.setOnErrorListener(this);
        mVideoPlayer.setOnBufferingUpdateListener(this);
        mVideoPlayer.setOnVideoSizeChangedListener(this);
        mVideoPlayer.setOnSeekCompleteListener(this);
    }

    /** 初始化视频播放器 */
    public void init(boolean isLive, boolean useAndroid) {
        mIsLive = isLive;
        mUseAndroidPlayer = useAndroid;

        // 查询不兼容本地播放器的机型，若在黑名单中则重新开启IJK播放器
        if (mUseAndroidPlayer) {
            List<String> modelList = Util.getModelList();
            int modelListSize = modelList.size();
            for (int i = 0; i < modelListSize; i++) {
                if (modelList.get(i).equals(Util.getSystemModel())) {
                    mUseAndroidPlayer = false;
                }
            }
        }

        initPlayer();
        // The surface callback is added after the engine exists, because surfaceCreated
        // dereferences mVideoPlayer.
        mSurfaceView.getHolder().addCallback(this);
    }

    /** 销毁播放器并重建 */
    private void recreatePlayer() {

        // The old engine is stopped and released before being dropped, so only one engine is alive
        // at a time.
        if (null != mVideoPlayer) {
            mVideoPlayer.stop();
            mVideoPlayer.release();
        }
        mVideoPlayer = null;
        // The new player is not prepared until its own onPrepared.
        mHasPrepared = false;
        // A rebuild always moves to the Ijk engine, so initPlayer below cannot choose the Android
        // engine again.
        if (mUseAndroidPlayer) {
            mUseAndroidPlayer = false;
        }
        initPlayer();
        // Steps run in this order: start flag, display, saved mUri, then asynchronous prepare,
        // which ends in onPrepared setting mHasPrepared again.
        mVideoPlayer.setStartOnPrepared(mStartOnPrepared);
        mVideoPlayer.setDisplay(mSurfaceView.getHolder());
        mVideoPlayer.setDataSource(mContext, mUri);
        mVideoPlayer.prepareAsync();
    }

    /** 根据View的ID来判断View是否可见 */
    private boolean isViewVisible(int vId) {
        return (mContentView.findViewById(vId).getVisibility() == View.VISIBLE) ? true : false;
    }

    /** 设置视图显隐 */
    private void setViewVisibility(int vId, boolean visible) {
        // INVISIBLE rather than GONE keeps the view's layout space.
        if (visible) {
            mQuery.id(vId).visible();
        } else {
            mQuery.id(vId).invisible();
        }
    }

    /** 播放按钮点击后应进行的操作 */
    private void doPlay() {
        // Shows the pause icon and starts the self-reposting progress loop in EventHandler.
        mQuery.id(R.id.video_ctrl_play).image(R.drawable.ic_pause);
        mEventHandler.sendEmptyMessage(EVENT_UPDATE_PROGRESS);
        if (null != mOnPlayListener) {
            mOnPlayListener.onPlay();
        }
    }

    /** 暂停播放按钮后应进行的操作 */
    private void doNoPlay() {
        mQuery.id(R.id.video_ctrl_play).image(R.drawable.ic_play);
        // Removing the pending message ends the progress loop, because each run only reposts from
        // inside handleMessage.
        mEventHandler.removeMessages(EVENT_UPDATE_PROGRESS);
        if (null != mOnStopListener) {
            mOnStopListener.onStop();
        }
    }

    // 部分点击监听Click事件
    private final OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int i = v.getId();
            // In landscape back returns to portrait; in portrait it finishes the activity.
            if (i == R.id.video_ctrl_back) {
                if (!mPortrait) {
                    forceSetPortraitOrientation();
                } else {
                    mRef.finish();
                }
            } else if (i == R.id.video_ctrl_play) {
                if (!mHasPrepared) {
                    return;
                }
                // The UI state changes before the engine call, so the icon follows the engine's
                // state as it was at the moment of the click.
                if (mVideoPlayer.isPlaying()) {
                    doNoPlay();
                    mVideoPlayer.pause();
                } else {
                    doPlay();
                    mVideoPlayer.play();
                }

            } else if (i == R.id.video_ctrl_size) {
                // Toggles full screen; onLandscapeOrientation and onPortraitOrientation set the
                // same icons once the layout changes.
                if (mPortrait) {
                    forceSetLandscapeOrientation();
                    mQuery.id(R.id.video_ctrl_size).image(R.drawable.ic_narrow);
                } else {
                    forceSetPortraitOrientation();
                    mQuery.id(R.id.video_ctrl_size).image(R.drawable.ic_enlarge);
                }
            }
        }
    };

    // 控制条的进度变化
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is in whole seconds; for example 75 becomes 75000 ms and shows as "01:15".
        mQuery.id(R.id.video_ctrl_current).text(formatTime(progress * 1000L));
    }

    // 控制条开始调整进度
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Cancels the control bar's pending hide so it stays up for the whole drag.
        mIsDragging = true;
        cancelHideView(R.id.view_player_ctrl);
    }

    // 控制条停止调整进度
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mIsDragging = false;
        // Live streams never seek. mIsDragging is already false here, so seek() is not blocked by
        // its own drag.
        if (!mIsLive) {
            seek(seekBar.getProgress());
        }
        hideViewDelayed(R.id.view_player_ctrl, DEFAULT_DELAY_TIME);
    }

    /** 跳转播放时间 */
    private void seek(long position) {
        // Takes seconds and passes milliseconds, so 42 becomes seekTo(42000).
        if (!mIsDragging && mHasPrepared) {
            mVideoPlayer.seekTo(position * 1000);
        } else {
            return;
        }
    }

    /** 更新视频播放进度 */
    private void updatePlayProgress() {
        // The seek bar holds whole seconds, so 83500 ms gives progress 83; nothing is set while
        // duration is 0 or less.
        long current = getCurrentPosition();
        long duration = getDuration();
        if (duration > 0) {
            long progress = current / 1000;
            mSeekBar.setProgress((int) progress);
        }
    }

    /** 强制屏幕为横屏模式 */
    @SuppressLint("SourceLockedOrientationActivity")
    private void forceSetLandscapeOrientation() {
        mRef.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /** 强制屏幕为竖屏模式 */
    @SuppressLint("SourceLockedOrientationActivity")
    private void forceSetPortraitOrientation() {
        mRef.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

// =========================================   OrientationListener   ======================================================>

    @Override
    public void onLandscapeOrientation() {
        // Only acts when coming from portrait, so repeated callbacks do not overwrite the saved
        // height with the full-screen height.
        if (!mPortrait) {
            return;
        }
        // A height of 0 (not yet laid out) keeps the previously saved value.
        if (getHeight() != 0) {
            mHeightOnPortrait = getHeight();
        }

        Log.e(TAG, "mHeightOnPortrait = " + mHeightOnPortrait);
        // The existing params are changed in place and set again so the parent lays this view out
        // anew.
        getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        setLayoutParams(getLayoutParams());
        mPortrait = false;
        mQuery.id(R.id.video_ctrl_size).image(R.drawable.ic_narrow);
    }

    @Override
    public void onPortraitOrientation() {
        if (mPortrait) {
            return;
        }
        getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Without a saved height, one third of the screen height is used, for example 2340 gives
        // 780.
        if (mHeightOnPortrait == 0) {
            int screenH = mContext.getResources().getDisplayMetrics().heightPixels;
            mHeightOnPortrait = screenH / 3;
        }
        getLayoutParams().height = mHeightOnPortrait;
        setLayoutParams(getLayoutParams());
        mPortrait = true;
        mQuery.id(R.id.video_ctrl_size).image(R.drawable.ic_enlarge);
    }

    /**
     * Returns true when the press was used to leave landscape, so the caller should not handle it
     * further.
     */
    public boolean onBackPressed() {
        if (!mPortrait) {
            forceSetPortraitOrientation();
            return true;
        }
        return false;
    }

// =========================================   SurfaceHolder.Callback   ======================================================>

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // 播放到最后一帧时销毁播放器并重建
        if (mSeekBar.getMax() - mSeekBar.getProgress() < 4) {
            recreatePlayer();
        } else {
            mVideoPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The engine drops the display with the surface; surfaceCreated attaches the new holder.
        mVideoPlayer.setDisplay(null);
    }

// =========================================   IXMediaPlayer   ======================================================>

    public void setTitle(String title) {
        mQuery.id(R.id.video_ctrl_title).text(title);
    }

    @Override
    public void prepare() {
        mVideoPlayer.prepare();
    }

    @Override
    public void prepareAsync() {
        mVideoPlayer.prepareAsync();
    }

    /**
     * Stored as well as passed on, so recreatePlayer can apply it to a new engine.
     */
    public void setStartOnPrepared(boolean flag) {
        mStartOnPrepared = flag;
        mVideoPlayer.setStartOnPrepared(flag);
    }

    @Override
    public void play() {
        // Play is ignored until prepared, while pause, stop and reset only need an engine.
        if (null == mVideoPlayer || !mHasPrepared) {
            return;
        }
        doPlay();
        mVideoPlayer.play();
    }

    @Override
    public void pause() {
        if (null == mVideoPlayer) {
            return;
        }
        doNoPlay();
        mVideoPlayer.pause();
    }

    @Override
    public void stop() {
        if (null == mVideoPlayer) {
            return;
        }
        doNoPlay();
        mVideoPlayer.stop();
    }

    @Override
    public void reset() {
        if (null == mVideoPlayer) {
            return;
        }
        doNoPlay();
        mVideoPlayer.reset();
        // The SurfaceView's holder is set again after reset so the next source renders into it.
        mVideoPlayer.setDisplay(mSurfaceView.getHolder());
    }

    @Override
    public void release() {
        // doNoPlay runs first because it uses mEventHandler, which is cleared just below.
        doNoPlay();
        if (null != mEventHandler) {
            mEventHandler.removeCallbacksAndMessages(null);
            mEventHandler = null;
        }
        if (null != mVideoPlayer) {
            mVideoPlayer.release();
            mVideoPlayer = null;
        }
        // Stops sensor callbacks before mRef is cleared.
        mOrientationEventListener.disable();
        mContext = null;
        mRef = null;
    }

    @Override
    public void seekTo(long msec) {
        mVideoPlayer.seekTo(msec);
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
        // The uri is kept for recreatePlayer; the context argument is ignored in favour of the
        // application context.
        mUri = uri;
        mVideoPlayer.setDataSource(mContext, uri);
    }

    @Override
    public void setDataSource(String path) {
        // The null context is harmless because the two-argument form ignores it.
        setDataSource(null, Uri.parse(path));
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {

    }

    @Override
    public void setSurface(Surface surface) {

    }

    @Override
    public boolean isPlaying() {
        return mVideoPlayer.isPlaying();
    }

    @Override
    public int getVideoWidth() {
        return mVideoPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mVideoPlayer.getVideoHeight();
    }

    @Override
    public long getDuration() {
        // Milliseconds, as onPrepared and updatePlayProgress expect.
        return mVideoPlayer.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        return mVideoPlayer.getCurrentPosition();
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        // Caller listeners run after this view's own handling of the same event.
        mUserOnPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mUserOnCompletionListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mUserOnBufferingUpdateListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mUserOnSeekCompleteListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mUserOnVideoSizeChangedListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mUserOnErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mUserOnInfoListener = listener;
    }

    /**
     * Called from doNoPlay, so it fires for pause, stop, reset, release, completion and errors.
     */
    public void setOnStopListener(OnStopListener listener) {
        mOnStopListener = listener;
    }

    /**
     * Called from doPlay, so it fires for play requests and an automatic start on prepare.
     */
    public void setOnPlayListener(OnPlayListener listener) {
        mOnPlayListener = listener;
    }

// =========================================   OnPreparedListener   ======================================================>

    @Override
    public void onPrepared(IXMediaPlayer mp) {

        // The tip view is hidden and, for non-live sources, the control bar is shown with a 3
        // second auto-hide.
        setViewVisibility(R.id.video_ctrl_display_tips_tv, false);
        mHasPrepared = true;
        if (!mIsLive) {
            setViewVisibility(R.id.view_player_ctrl, true);
            hideViewDelayed(R.id.view_player_ctrl, DEFAULT_DELAY_TIME);
        }
        mMediaDuration = getDuration();
        Log.e(TAG, "onPrepared: mMediaDuration = " + mMediaDuration);
        mQuery.id(R.id.video_ctrl_current).text(formatTime(0));
        mQuery.id(R.id.video_ctrl_total).text(formatTime(mMediaDuration));
        // The seek bar max is in seconds; 3725000 ms gives 3725 and the total reads "01:02:05".
        // With no duration the max stays unchanged.
        if (mMediaDuration > 0) {
            mSeekBar.setMax((int) (mMediaDuration / 1000));
        }
        // The UI enters the playing state only when the engine's start-on-prepared flag is set.
        if (mVideoPlayer.isStartOnPrepared()) {
            doPlay();
        }
        if (null != mUserOnPreparedListener) {
            mUserOnPreparedListener.onPrepared(mp);
        }
    }

    @Override
    public void onCompletion(IXMediaPlayer mp) {
        doNoPlay();
        // Pinning progress to max also makes the next surfaceCreated rebuild the engine.
        mSeekBar.setProgress(mSeekBar.getMax());
        if (null != mUserOnCompletionListener) {
            mUserOnCompletionListener.onCompletion(mp);
        }
    }

    @Override
    public boolean onInfo(IXMediaPlayer mp, int what, int extra) {
        // Buffering start and end toggle the loading spinner; the caller's result is returned when
        // a listener is set, otherwise true.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                setViewVisibility(R.id.video_ctrl_loading, true);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                setViewVisibility(R.id.video_ctrl_loading, false);
                break;
        }
        if (null != mUserOnInfoListener) {
            return mUserOnInfoListener.onInfo(mp, what, extra);
        }
        return true;
    }

    @Override
    public boolean onError(IXMediaPlayer mp, int what, int extra) {
        Log.e(TAG, "Error info : what = " + what + ", extra = " + extra);
        // The UI always goes to the stopped state before the error is classified.
        doNoPlay();
        switch (what) {
            // An unknown error from the Android engine shows a retry tip and rebuilds with Ijk; a
            // later unknown error then takes the Ijk branch, so at most one such rebuild follows
            // from this path.
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                if (mUseAndroidPlayer) {
                    Log.w(TAG, "播放失败(Android),正在重试...");
                    mQuery.id(R.id.video_ctrl_display_tips_tv).text(getResources().getText(R.string.tips_retry_play)).visible();
                    recreatePlayer();
                } else {
                    // 开始播放后不执行
                    if (!isPlaying()) {
                        Log.w(TAG, "播放失败(IJKPlayer)");
                        mQuery.id(R.id.video_ctrl_display_tips_tv).text(getResources().getText(R.string.tips_unsupport_video)).visible();
                        setViewVisibility(R.id.view_player_ctrl, true);
                    }
                }
                break;
            default:
                // 开始播放后不执行
                if (!isPlaying()) {
                    mQuery.id(R.id.video_ctrl_display_tips_tv).text(getResources().getText(R.string.tips_unsupport_video)).visible();
                    setViewVisibility(R.id.view_player_ctrl, true);
                }
                break;
        }

        if (null != mUserOnErrorListener) {
            mUserOnErrorListener.onError(mp, what, extra);
        }
        // Always reports the error as handled, whatever the caller's listener does.
        return true;
    }

    @Override
    public void onBufferingUpdate(IXMediaPlayer mp, int percent) {

        // The remaining engine callbacks are only forwarded.
        if (null != mUserOnBufferingUpdateListener) {
            mUserOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
        }
    }

    @Override
    public void onVideoSizeChanged(IXMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
        if (null != mUserOnVideoSizeChangedListener) {
            mUserOnVideoSizeChangedListener.onVideoSizeChanged(mp, width, height, sar_num, sar_den);
        }
    }

    @Override
    public void onSeekComplete(IXMediaPlayer mp) {
        if (null != mUserOnSeekCompleteListener) {
            mUserOnSeekCompleteListener.onSeekComplete(mp);
        }
    }

    /**
     * Invoked from doNoPlay and from onStop().
     */
    public static interface OnStopListener {
        void onStop();
    }

    public static interface OnPlayListener {
        void onPlay();
    }

    /**
     * Notifies the listener without changing engine or UI state.
     */
    public void onStop() {
        if (null != mOnStopListener) {
            mOnStopListener.onStop();
        }
    }

    /**
     * Notifies the listener without changing engine or UI state.
     */
    public void onPlay() {
        if (null != mOnPlayListener) {
            mOnPlayListener.onPlay();
        }
    }

    /** 移除所有状态监听器 */
    public void resetListeners() {
        // Clears the seven engine-event listeners; the stop and play listeners stay set.
        mUserOnSeekCompleteListener = null;
        mUserOnVideoSizeChangedListener = null;
        mUserOnBufferingUpdateListener = null;
        mUserOnCompletionListener = null;
        mUserOnErrorListener = null;
        mUserOnInfoListener = null;
        mUserOnPreparedListener = null;
    }

// =========================================   UTIL FUNCTIONS   ======================================================>

    /** 格式化时间 */
    private String formatTime(long time) {
        // Milliseconds are truncated to whole seconds; hours appear only from one hour up. For
        // example 3725000 gives "01:02:05" and 59999 gives "00:59".
        int totalSeconds = (int) (time / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes, seconds) : String.format("%02d:%02d", minutes,
                seconds);
    }

    /** 依据View的ID获取View对应的Tag */
    private String getViewTagById(int vId) {
        // Ids without a tag return null, which makes hideViewDelayed and cancelHideView do
        // nothing.
        String tag = null;
        if (vId == R.id.view_player_ctrl) {
            tag = VIEW_TAG_CTRL;
        } else if (vId == R.id.video_ctrl_display_brightness) {
            tag = VIEW_TAG_BRIGHTNESS;
        } else if (vId == R.id.video_ctrl_display_seek) {
            tag = VIEW_TAG_SEEK;
        } else if (vId == R.id.video_ctrl_display_volume) {
            tag = VIEW_TAG_VOLUME;
        }
        return tag;
    }

    /** 延时隐藏视图 */
    private void hideViewDelayed(int vId, long msec) {
        String tag = getViewTagById(vId);
        if (null == tag) {
            return;
        }
        // arg1 carries the view id to hide and obj carries the tag that cancelHideView matches.
        Message msg = mEventHandler.obtainMessage(EVENT_HIDE_VIEW, vId, 0, tag);
        mEventHandler.sendMessageDelayed(msg, msec);
    }

    /** 依据View的ID取消隐藏View的消息 */
    private void cancelHideView(int vId) {
        String tag = getViewTagById(vId);
        if (null == tag) {
            return;
        }
        // Only hide messages for this tag are removed; the progress loop is untouched.
        mEventHandler.removeMessages(EVENT_HIDE_VIEW, tag);
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep the view strongly
     * reachable.
     */
    static class EventHandler extends Handler {

        private WeakReference<XVideoView> mParentRef;

        public EventHandler(XVideoView parent, Looper looper) {
            super(looper);
            mParentRef = new WeakReference<>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_HIDE_VIEW:
                    if (null != mParentRef.get()) {
                        mParentRef.get().setViewVisibility(msg.arg1, false);
                    }
                    break;
                case EVENT_UPDATE_PROGRESS:
                    // The update is skipped during a seek bar drag, but the next run is still
                    // scheduled.
                    if (null != mParentRef.get() && !mParentRef.get().mIsDragging) {
                        mParentRef.get().updatePlayProgress();
                    }
                    sendEmptyMessageDelayed(EVENT_UPDATE_PROGRESS, 100);
                    break;
            }
        }
    }

// =========================================   QUERY基类   ======================================================>

    class Query {

        /**
         * Current selection, replaced by each id() call; every later call in the chain acts on it
         * and is skipped when it is null.
         */
        private View view;

        public Query id(int id) {
            view = mContentView.findViewById(id);
            return this;
        }

        public Query image(int resId) {
            // Image and text calls act only when the selected view has the matching type.
            if (null != view && view instanceof ImageView) {
                ((ImageView) view).setImageResource(resId);
            }
            return this;
        }

        public Query visible() {
            if (null != view) {
                view.setVisibility(View.VISIBLE);
            }
            return this;
        }

        public Query invisible() {
            if (null != view) {
                view.setVisibility(View.INVISIBLE);
            }
            return this;
        }

        public Query gone() {
            if (null != view) {
                view.setVisibility(View.GONE);
            }
            return this;
        }

        public Query clicked(OnClickListener listener) {
            if (null != view && null != listener) {
                view.setOnClickListener(listener);
            }
            return this;
        }

        public Query text(CharSequence text) {
            if (null != view && view instanceof TextView) {
                ((TextView) view).setText(text);
            }
            return this;
        }

        public Query visibility(int visible) {
            if (null != view) {
                view.setVisibility(visible);
            }
            return this;
        }
    }

// =========================================   手势动作   ======================================================>

    private enum GestureMode {

        /**
         * Chosen once per touch sequence on the first scroll event and reset on each DOWN.
         */
        NONE, BRIGHTNESS, VOLUME, SEEK
    }

    // 亮度调节
    private void onBrightnessChanged(float percent) {

        // The base brightness is read once per gesture. A window value of 0 or below, including
        // the system-default marker, starts at 0.5 and tiny positive values at 0.01.
        if (mCurrentBrightness < 0) {
            mCurrentBrightness = mRef.getWindow().getAttributes().screenBrightness;
            if (mCurrentBrightness <= 0.00f) {
                mCurrentBrightness = 0.50f;
            } else if (mCurrentBrightness < 0.01f) {
                mCurrentBrightness = 0.01f;
            }
        }

        WindowManager.LayoutParams lpa = mRef.getWindow().getAttributes();
        // percent is the total drag since the gesture began, so it is added to the fixed base: a
        // base of 0.5 and a swipe up 30% of the height gives 0.8, shown as "80%".
        lpa.screenBrightness = mCurrentBrightness + percent;
        if (lpa.screenBrightness > 1.0f) {
            lpa.screenBrightness = 1.0f;
        } else if (lpa.screenBrightness < 0.01f) {
            lpa.screenBrightness = 0.01f;
        }

        // Other overlays are hidden and this one's pending hide is cancelled so it stays up while
        // the finger moves.
        setViewVisibility(R.id.video_ctrl_display_seek, false);
        setViewVisibility(R.id.video_ctrl_display_volume, false);
        cancelHideView(R.id.video_ctrl_display_brightness);
        setViewVisibility(R.id.video_ctrl_display_brightness, true);
        mQuery.id(R.id.video_ctrl_brightness_tv).text((int) (lpa.screenBrightness * 100) + "%");
        mRef.getWindow().setAttributes(lpa);
    }

    // 进度调节
    private void onSeek(float percent) {

        // Works in whole seconds and re-reads the playback position on every scroll event; only
        // mNewPosition is stored, and endGesture applies it.
        long position = getCurrentPosition() / 1000;
        long duration = getDuration() / 1000;
        // A full-width swipe moves at most 100 seconds, and forward travel is further limited by
        // the time remaining. For example, at 30 s of 60 s, deltaMax is 30, so half a width
        // forward gives +15; backward travel stops at 0 below.
        long deltaMax = (percent > 0) ? Math.min(100, (duration - position)) : 100;
        long delta = (long) (deltaMax * percent);
        mNewPosition = delta + position;
        // On clamping at 0, delta is recomputed so the label shows the real jump: at 10 s, half a
        // width back gives -50, the target becomes 0 and the label "-10s".
        if (mNewPosition > (duration)) {
            mNewPosition = duration;
        } else if (mNewPosition < 0) {
            mNewPosition = 0;
            delta = -position;
        }
        // A zero delta leaves the overlay as it was.
        if (delta != 0) {
            setViewVisibility(R.id.video_ctrl_display_brightness, false);
            setViewVisibility(R.id.video_ctrl_display_volume, false);
            cancelHideView(R.id.video_ctrl_display_seek);
            setViewVisibility(R.id.video_ctrl_display_seek, true);
            String text = (delta > 0) ? ("+" + delta) : ("" + delta);
            mQuery.id(R.id.app_video_fastForward).text(text + "s");
            mQuery.id(R.id.video_ctrl_fastForward_target).text(formatTime(mNewPosition * 1000) + "/");
            mQuery.id(R.id.video_ctrl_fastForward_all).text(formatTime(duration * 1000));
        }
    }

    // 声音调节
    private void onVolumeChanged(float percent) {

        // The base volume is read once per gesture, floored at 0.
        if (mCurrentVolume == -1) {
            mCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (mCurrentVolume < 0) {
                mCurrentVolume = 0;
            }
        }

        // With max 15 and base 6, a swipe up 40% of the height gives 6 + 6 = 12, clamped to
        // 0..max.
        int index = (int) (percent * mMaxVolume) + mCurrentVolume;
        if (index > mMaxVolume) {
            index = mMaxVolume;
        } else if (index < 0) {
            index = 0;
        }
        // 变更声音
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
        // 变更进度条
        int i = (int) (index * 1.0 / mMaxVolume * 100);
        String s = i + "%";
        if (i == 0) {
            s = "off";
        }
        setViewVisibility(R.id.video_ctrl_display_seek, false);
        setViewVisibility(R.id.video_ctrl_display_brightness, false);
        cancelHideView(R.id.video_ctrl_display_volume);
        setViewVisibility(R.id.video_ctrl_display_volume, true);
        mQuery.id(R.id.video_ctrl_volume_icon).image((i == 0) ? R.drawable.ic_volume_off : R.drawable.ic_volume_up);
        mQuery.id(R.id.video_ctrl_volume_tv).text(s);
    }

    private void endGesture() {

        // Each branch clears its gesture's captured value and hides its overlay after 300 ms.
        if (mGestureMode == GestureMode.BRIGHTNESS) {
            mCurrentBrightness = -1f;
            /** 延迟隐藏显示 */
            hideViewDelayed(R.id.video_ctrl_display_brightness, 300);
        }
        if (mGestureMode == GestureMode.SEEK) {
            hideViewDelayed(R.id.video_ctrl_display_seek, 300);
            // Compares whole seconds and seeks only when a target was chosen (-1 means none), it
            // differs and the duration is known. mNewPosition is then cleared for the next gesture.
            if (mNewPosition >= 0 && mNewPosition != getCurrentPosition() / 1000) {
                if (mMediaDuration > 0) {
                    // The thumb moves to the target before seek() converts it to milliseconds;
                    // seek() still requires a prepared engine.
                    mSeekBar.setProgress((int) mNewPosition);
                    seek(mNewPosition);
                }
            }
            mNewPosition = -1;

        }
        if (mGestureMode == GestureMode.VOLUME) {
            mCurrentVolume = -1;

            /** 延迟隐藏显示 */
            hideViewDelayed(R.id.video_ctrl_display_volume, 300);
        }
    }

    public class XPlayerGestureListener extends GestureDetector.SimpleOnGestureListener {

        private int mTouchSlop;

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Taps do nothing before prepare or on live streams.
            if (!mHasPrepared || mIsLive) {
                return false;
            }
            /** 控制条可见时立即隐藏，否则显示并延时隐藏 */
            if (isViewVisible(R.id.view_player_ctrl)) {
                /** 取消隐藏并立即隐藏 */
                cancelHideView(R.id.view_player_ctrl);
                // The pending hide is cancelled first, so a stale hide message cannot act on a
                // later showing.
                setViewVisibility(R.id.view_player_ctrl, false);
            } else {
                setViewVisibility(R.id.view_player_ctrl, true);
                hideViewDelayed(R.id.view_player_ctrl, DEFAULT_DELAY_TIME);
            }
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {

            // Returning true also makes the touch listener report DOWN as consumed, so the rest of
            // the sequence reaches it.
            mGestureMode = GestureMode.NONE;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // In portrait no swipe gesture is started.
            if (mPortrait) {    //防止小屏拖动
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
            float oldX = e1.getX();
            float oldY = e1.getY();

            /** 计算出手指滑动的距离 */
            float deltaX = e2.getX() - oldX;
            // Deltas are measured from the gesture's first DOWN, so each handler gets the total
            // drag, not the step since the last event.
            float deltaY = e2.getY() - oldY;

            // The first scroll event only chooses the mode from its own step distances; nothing is
            // adjusted on that event.
            if (mGestureMode == GestureMode.NONE) {
                /** 判断是X方向还是Y方向的滑动 */
                if (Math.abs(distanceX) >= Math.abs(distanceY)) {
                    mGestureMode = GestureMode.SEEK;
                } else {
                    /** Y方向的滑动，判断是左边还是右边 */
                    if (oldX < mScreenWidth * 0.5f) {
                        mGestureMode = GestureMode.BRIGHTNESS;
                    } else {
                        mGestureMode = GestureMode.VOLUME;
                    }
                }

            } else {

                if (mGestureMode == GestureMode.BRIGHTNESS) {
                    // Dragging up gives a negative deltaY and so a positive fraction of this
                    // view's height.
                    float percent = -deltaY / getHeight();
                    onBrightnessChanged(percent);
                } else if (mGestureMode == GestureMode.SEEK) {
                    if (!mIsLive) {
                        // A drag across the full width gives 1.0, which onSeek scales to at most
                        // 100 seconds.
                        float percent = deltaX / getWidth();
                        onSeek(percent);
                    }
                } else if (mGestureMode == GestureMode.VOLUME) {
                    float percent = -deltaY / getHeight();
                    onVolumeChanged(percent);
                }
            }
            return true;
        }
    }
}
