/*
 * Shows a playback control panel that sends commands to the current remote player service and
 * picks one of two layouts by the player's version. setHost must be called before onCreate,
 * because onCreate and onActivityCreated return early without a host. When the version is 16 or
 * above, a gesture pad and four buttons are shown. A touch is locked into seeking or volume after
 * three matching moves, and is closed by seekEnd and a possible swipe seek on release. Below 16,
 * eleven buttons are shown, and a layout listener on the host's bottom bar spreads the media
 * buttons apart once.
 */
package com.torletro.remotecontrol_free;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;

import com.torletro.customwidget.AutoResizeTextView;
import com.torletro.customwidget.AutoSizeRelativeLayout;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackControlView extends Fragment {

    private static final String TAG = PlaybackControlView.class.getSimpleName();

    private MainActivity mHostActivity;
    private ControlPanelView mParentView;
    /**
     * mPDVD16orLater is true when the player reports an app version of 16.0 or higher, and it
     * selects the layout in initUI.
     */
    private Boolean mHasAdjustUI, mPDVD16orLater;
    /**
     * The chained assignment sets both flags to false. The layout listener treats each flag as
     * "done", so each adjustment runs until it succeeds once.
     */
    private Boolean mHasAdjustUIText = mHasAdjustUI = false;
    private MainUtilCore mMainUtilCore;
    /**
     * The layout listener this fragment put on the activity's bottom bar, taken off in onDestroy.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

    //drag variable
    long mOldTimeStamp = 0;
    /**
     * mOldTimeStamp holds the touch-down time or the previous seek step, and mCurTimeStamp holds
     * the current step. Their gap gives the seek speed in onSeekGesture.
     */
    long mCurTimeStamp = 0;
    /**
     * The Move pair is the offset of the latest move event in dp. The Last pair is the running
     * total before that event.
     */
    private float mTouchMoveNewX = 0;
    private float mTouchMoveNewY = 0;
    private float mTouchLastMoveNewX = 0;
    private float mTouchLastMoveNewY = 0;
    /**
     * Running totals in dp since touch-down. Seek and volume steps drain whole units from them,
     * and ACTION_UP clears them.
     */
    private float mTouchAccMoveNewX = 0;
    private float mTouchAccMoveNewY = 0;
    /**
     * These lock the current touch into one mode until ACTION_UP; while one is set, the other
     * cannot start.
     */
    private boolean mIsGestureSeek;
    private boolean mIsGestureVolume;

    /**
     * A move counts toward volume when dy/dx is at least 2.0, and toward seeking when it is above
     * 0 and at most 0.5.
     */
    private final float ADJUST_VOLUME_SLOPE = 2.0f;
    private final float SEEK_SLOPE = 0.5f;
    /**
     * Counts qualifying moves, which must reach mMeetConditionTimes (3) before a mode locks.
     */
    int mMeetSeekTimes = 0;
    int mMeetVolumeTimes = 0;
    private final int mMeetConditionTimes = 3;

    /**
     * mSeekSpeed is 0 when idle, 1 for normal and 2 for high. mMoveHighSpeed, set in initUI, is
     * the dp-per-second limit above which a step counts as fast.
     */
    private int mSeekSpeed = 0;
    private int mMoveHighSpeed = 0;
    /**
     * Time and direction of the last seek step: 0 means the step was not fast, 1 means fast
     * backward and 2 means fast forward. ACTION_UP reads them to detect a swipe.
     */
    private long mLastFastSeekTimeStamp = 0;
    private int mLastFastSeekDirection = 0;
    /**
     * A lift within 15 ms of a fast seek step counts as a swipe.
     */
    private final long SWIPE_THRESHOLD_TIME = 15;
    private final int SEEK_TIME_NORMAL_SPEED = 1;
    private final int SEEK_TIME_HIGH_SPEED = 2;
    /**
     * When one axis delta is zero, the other must exceed 5 dp for the move to count toward a mode.
     */
    private final int VER_HORI_SLOPE_LIMIT = 5;

    /**
     * One seek unit per 2 dp of horizontal travel, and one volume step per 10 dp of vertical
     * travel.
     */
    private float mToSeekOffset = 2;
    private float mToVolumeOffset = 10;
    private float mToSeekOffsetAmp = 1.0f;
    private float mToVolumeOffsetAmp = 2.0f;
    private float mWidthPixel = 0;
    private float mHeightPixel = 0;

    /**
     * Set to false on touch-down and to true on release.
     */
    boolean mIsGestureSeekFinish;

    /**
     * Must run before the fragment is created, because onCreate and onActivityCreated bail out
     * while mHostActivity is null.
     */
    public void setHost(MainActivity hostActivity, ControlPanelView parentView) {
        mHostActivity = hostActivity;
        mParentView = parentView;
        mMainUtilCore = mHostActivity.getMainUtilCore();
        mWidthPixel = mHostActivity.getMainUtilCore().getWidth();
        mHeightPixel = mHostActivity.getMainUtilCore().getHeight();
    }

    /**
     * Looked up on every call, so each command goes to whichever service is current at that
     * moment.
     */
    public ServiceRemoteControl getServiceRemoteCtrl() {
        return mHostActivity.getUPnPServiceHelper().getCurrentServiceRemoteControl();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Resetting the flags makes a re-attached fragment redo the one-time old-style
        // adjustments.
        mHasAdjustUI = mHasAdjustUIText = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(mHostActivity == null) {
            return;
        }

        PlayerInfo pli = mHostActivity.getUPnPServiceHelper().getCurrentServicePlayerInfo();
        // For example, 15.5 gives false (old style) and 16.0 gives true.
        mPDVD16orLater = !(pli.mAppVersion < 16.0);

        // Only the old-style panel needs the button repositioning.
        if(!mPDVD16orLater) {
            AutoSizeRelativeLayout playbackControlView = (AutoSizeRelativeLayout) mHostActivity.findViewById(R.id.bottomBar);
            // The listener is kept in mLayoutListener so onDestroy can remove it, and it runs on
            // every layout pass of the bar.
            playbackControlView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if(!mHasAdjustUIText) {
                        int strID[] = {R.id.toggleAudioText, R.id.toggleSubtitleText};
                        // Retried on each pass until Utility.BalanceTextSize returns true.
                        mHasAdjustUIText = Utility.BalanceTextSize(getView(), strID);
                    }

                    if(!mHasAdjustUI) {
                        View oldstyleControl;

                        // getView() can be null before the view exists. Returning here leaves
                        // mHasAdjustUI false, so the next layout pass tries again.
                        try {
                            oldstyleControl = getView().findViewById(R.id.oldStyleControlBG);
                            if(oldstyleControl == null)
                                return;
                        } catch (NullPointerException e) {
                            return;
                        }

                        int bgHeight = oldstyleControl.getHeight();
                        int bgWidth = oldstyleControl.getWidth();
                        float boundSize;

                        // The shorter side sets the move distance. For a 400x300 background,
                        // boundSize is 300, moveLenSlope is about 85.7 and moveLen is about 66.7.
                        if(bgHeight > bgWidth)
                            boundSize = bgWidth;
                        else
                            boundSize = bgHeight;

                        float factor = 3.5f;
                        float moveLenSlope = boundSize / factor;
                        factor = 4.5f;
                        float moveLen = boundSize / factor;
                        View leftBtn;

                        // The positions come from getLeft/getTop, so each button ends up offset
                        // from its laid-out spot. Previous moves up-left, next up-right, rewind
                        // down-left and fast forward down-right; stop moves up by moveLenSlope.
                        leftBtn = getView().findViewById(R.id.prevMediaBtn);
                        leftBtn.setX(leftBtn.getLeft() - moveLen);
                        leftBtn.setY(leftBtn.getTop() - moveLen);

                        leftBtn = getView().findViewById(R.id.nextMediaBtn);
                        leftBtn.setX(leftBtn.getLeft() + moveLen);
                        leftBtn.setY(leftBtn.getTop() - moveLen);

                        leftBtn = getView().findViewById(R.id.rewindBtn);
                        leftBtn.setX(leftBtn.getLeft() - moveLen);
                        leftBtn.setY(leftBtn.getTop() + moveLen);

                        leftBtn = getView().findViewById(R.id.fastforawdBtn);
                        leftBtn.setX(leftBtn.getLeft() + moveLen);
                        leftBtn.setY(leftBtn.getTop() + moveLen);

                        leftBtn = getView().findViewById(R.id.stopBtn);
                        leftBtn.setY(leftBtn.getTop() - moveLenSlope);

                        // Set only after all five buttons have moved, so the shift is never
                        // applied twice.
                        mHasAdjustUI = true;
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The bar outlives this fragment, so the listener must not stay on it.
        if(mLayoutListener != null) {
            // mLayoutListener is only set after setHost, so mHostActivity is non-null here
            // whenever this runs.
            mHostActivity.findViewById(R.id.bottomBar).getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout holds both panels, and initUI makes one of them visible.
        return inflater.inflate(R.layout.playback_control_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(mHostActivity == null) {
            return;
        }

        PlayerInfo pli = mHostActivity.getUPnPServiceHelper().getCurrentServicePlayerInfo();
        // Computed again here because initUI depends on it.
        mPDVD16orLater = !(pli.mAppVersion < 16.0);

        // initUI calls getView(), which exists by this point in the lifecycle.
        initUI();
    }

    private void initUI() {
        if(mPDVD16orLater) {
            View playbackNewStyle = getView().findViewById(R.id.newStyleControlPanel);
            playbackNewStyle.setVisibility(View.VISIBLE);

            GestureView gesturePanel = (GestureView) getView().findViewById(R.id.playbackGestureView);
            gesturePanel.setThreshold(0);
            gesturePanel.setGestureListener(new GestureListener());

            // The fast-seek limit is half of MainUtilCore's width, and onSeekGesture compares it
            // with a speed in dp per second.
            mMoveHighSpeed = (int)(mMainUtilCore.getWidth() * 0.5);

            // A single listener serves all four buttons and dispatches on the view id, so a new
            // button needs both a case and an entry in imgBtnID.
            View.OnClickListener onClickExchangePlayingListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.backBtn:
                            getServiceRemoteCtrl().back();
                            break;

                        case R.id.audioSubBtn:
                            // The reply arrives in RemoteCmdListener, which opens the
                            // audio/subtitle dialog.
                            getServiceRemoteCtrl().AudioSubInfo(new RemoteCmdListener());
                            break;

                        case R.id.back8Btn:
                            getServiceRemoteCtrl().skipBackward(8);
                            break;

                        case R.id.forward30Btn:
                            getServiceRemoteCtrl().skipForward(30);
                            break;
                    }
                }
            };

            int imgBtnID[] = { R.id.backBtn, R.id.audioSubBtn, R.id.back8Btn, R.id.forward30Btn };
            for (int i = 0; i < imgBtnID.length; ++i) {
                ImageButton imgBtn = (ImageButton) getView().findViewById(imgBtnID[i]);
                imgBtn.setOnClickListener(onClickExchangePlayingListener);
            }

            // Both labels start at size 80 on one line.
            int strID[] = {R.id.toggleAudioText, R.id.toggleSubtitleText};
            for (int i = 0; i < strID.length; ++i) {
                AutoResizeTextView strItem = (AutoResizeTextView) getView().findViewById(strID[i]);
                strItem.setTextSize(80);
                strItem.setMaxLines(1);
            }
        } else {
            View playbackOldStyle = getView().findViewById(R.id.oldStyleControlPanel);
            playbackOldStyle.setVisibility(View.VISIBLE);

            View.OnClickListener onClickExchangePlayingListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.volumeUpBtn:
                            getServiceRemoteCtrl().volumeUp();
                            break;

                        case R.id.volumeDownBtn:
                            getServiceRemoteCtrl().volumeDown();
                            break;

                        case R.id.volumeBtn:
                            getServiceRemoteCtrl().mute();
                            break;

                        case R.id.toggleAudioBtn:
                            getServiceRemoteCtrl().language();
                            break;

                        case R.id.toggleSubtitleBtn:
                            getServiceRemoteCtrl().subtitle();
                            break;

                        case R.id.playPauseBtn:
                            getServiceRemoteCtrl().playPause();
                            break;

                        case R.id.stopBtn:
                            getServiceRemoteCtrl().stop();
                            break;

                        case R.id.prevMediaBtn:
                            getServiceRemoteCtrl().previous();
                            break;

                        case R.id.nextMediaBtn:
                            getServiceRemoteCtrl().next();
                            break;

                        case R.id.rewindBtn:
                            getServiceRemoteCtrl().backward();
                            break;

                        case R.id.fastforawdBtn:
                            getServiceRemoteCtrl().fastForward();
                            break;

                    }

                }
            };

            // Each id here must have a matching case in the listener above, or its click does
            // nothing.
            int imgBtnID[] = { R.id.volumeUpBtn, R.id.volumeDownBtn, R.id.volumeBtn, R.id.toggleAudioBtn, R.id.toggleSubtitleBtn,
                    R.id.playPauseBtn, R.id.stopBtn, R.id.prevMediaBtn, R.id.nextMediaBtn, R.id.rewindBtn, R.id.fastforawdBtn };

            for (int i = 0; i < imgBtnID.length; ++i) {
                ImageButton imgBtn = (ImageButton) getView().findViewById(imgBtnID[i]);
                imgBtn.setOnClickListener(onClickExchangePlayingListener);
            }
        }
    }

    /**
     * Parses the audio/subtitle reply into an AudioSubInfo and opens the dialog. A missing index
     * keeps its default, audio 0 or subtitle -1, with an empty list. For example,
     * {"audioIdx":"1","audioList":["a","b"]} gives audio 1 with two entries and subtitle -1 with
     * none.
     */
    class RemoteCmdListener extends RemoteCmdResponseHandler {
        @Override
        public void onRemoteCmdResponse(String cmd, String tag, String responseString) {
            JSONObject json = null;
            try {
                json = new JSONObject(responseString);
            }
            catch(JSONException e) {
                // Unparseable JSON is logged and no dialog is shown.
                Log.e(TAG, e.getMessage());
                return;
            }

            String audioIdxString = "0";
            ArrayList<String> audioList = new ArrayList<String>();
            String subtitleIdxString = "-1";
            ArrayList<String> subtitleList = new ArrayList<String>();

            String argString = null;

            argString = Utility.getJsonString(json, "audioIdx");
            if(argString!=null) {
                audioIdxString = argString;
                // A list is read only when its index key is present.
                audioList = Utility.getStringListFromJsonArray(Utility.getJsonArray(json, "audioList"));
            }

            argString = Utility.getJsonString(json, "subtitleIdx");
            if(argString!=null) {
                subtitleIdxString = argString;
                subtitleList = Utility.getStringListFromJsonArray(Utility.getJsonArray(json, "subtitleList"));
            }

            AudioSubInfo audioSubInfo = new AudioSubInfo();
            audioSubInfo.mAudioIdx = Integer.valueOf(audioIdxString);
            audioSubInfo.mSubtitleIdx = Integer.valueOf(subtitleIdxString);
            audioSubInfo.mAudioList = audioList;
            audioSubInfo.mSubtitleList = subtitleList;

            onSubAudio(audioSubInfo);
        }
    }

    /**
     * Places the dialog over the audioSubPlace placeholder, with its height extended by the parent
     * panel's audioSubBottomPlace. This needs mParentView from setHost.
     */
    public void onSubAudio(AudioSubInfo subAudioInfo) {
        AudioSubtitleDialog dlg = new AudioSubtitleDialog();

        dlg.setHost(mHostActivity);
        dlg.setSubAudioInfo(subAudioInfo);
        View AudioSubPlaceholder = getView().findViewById(R.id.audioSubPlace);
        View AudioSubBottomPlaceholder = mParentView.getView().findViewById(R.id.audioSubBottomPlace);
        dlg.setPosition((int) AudioSubPlaceholder.getX(),
                (int) AudioSubPlaceholder.getY(),
                AudioSubPlaceholder.getWidth(),
                AudioSubPlaceholder.getHeight() +
                AudioSubBottomPlaceholder.getHeight());
        dlg.show(getFragmentManager(), "Audio Sub Dlg");
    }

    /**
     * Maps gesture-pad events onto onGesture: a tap toggles play/pause and a long press does
     * nothing.
     */
    class GestureListener extends GestureViewListener {
        @Override
        public void onClick() {
            onPlayPause();
        }

        @Override
        public void onGestureUpdate(float tx, float ty) {
            onGesture(MotionEvent.ACTION_MOVE, tx, ty);
        }

        @Override
        public void onLongClick() {
        }

        @Override
        public void onActionDown() {
            // Down and up carry no offset, so the accumulators start from zero.
            onGesture(MotionEvent.ACTION_DOWN, 0, 0);
        }

        @Override
        public void onActionUp() {
            onGesture(MotionEvent.ACTION_UP, 0, 0);
        }
    }

    /**
     * Offsets are converted to dp first, so all thresholds below are in dp.
     */
    public void onGesture(int ActionType, float offsetX, float offsetY) {
        float horiDpOffset = mMainUtilCore.convertPixelToDp(offsetX);
        float vertDpOffset = mMainUtilCore.convertPixelToDp(offsetY);
        switch (ActionType) {
            case MotionEvent.ACTION_DOWN:
                // The baseline for the speed of the first seek step.
                mOldTimeStamp = System.currentTimeMillis();
                mIsGestureSeek = false;
                mIsGestureVolume = false;
                mMeetSeekTimes = 0;
                mMeetVolumeTimes = 0;
                mIsGestureSeekFinish = false;
                mTouchAccMoveNewX = horiDpOffset;
                mTouchAccMoveNewY = vertDpOffset;
                break;
            case MotionEvent.ACTION_MOVE: {
                // The deltas below compare this event's offset with the running total before it.
                // Here slope stays -1 when deltaX is 0, so only the deltaX == 0 branch can count
                // such a move.
                mTouchLastMoveNewX = mTouchAccMoveNewX;
                mTouchLastMoveNewY = mTouchAccMoveNewY;
                mTouchAccMoveNewX += horiDpOffset;
                mTouchAccMoveNewY += vertDpOffset;
                mTouchMoveNewX = horiDpOffset;
                mTouchMoveNewY = vertDpOffset;

                // For example, deltaX 8 and deltaY 2 give slope 0.25, a seek candidate, while
                // deltaX 1 and deltaY 4 give slope 4, a volume candidate.
                float deltaX = Math.abs(mTouchMoveNewX - mTouchLastMoveNewX);
                float deltaY = Math.abs(mTouchMoveNewY - mTouchLastMoveNewY);
                float slope = -1;

                if(deltaX > 0) {
                    slope = deltaY / deltaX;
                }

                // a mostly horizontal move must repeat a few times before seeking starts
                if (((slope > 0 && slope <= SEEK_SLOPE)) || deltaY == 0 && deltaX > VER_HORI_SLOPE_LIMIT) {
                    // The return skips this move, but its offset is already in the totals, so it
                    // still counts toward the first seek step.
                    if (mMeetSeekTimes < mMeetConditionTimes && !mIsGestureSeek) {
                        ++mMeetSeekTimes;
                        return;
                    }
                }

                // Seeking locks when the count reaches exactly 3 and volume is not locked.
                // seekBegin is sent only on the first locked move.
                if((mMeetSeekTimes == mMeetConditionTimes && !mIsGestureVolume) || mIsGestureSeek) {
                    if(!mIsGestureSeek)
                        getServiceRemoteCtrl().seekBegin();

                    mIsGestureSeek = true;
                    // The counters are cleared so they cannot trigger again during this touch.
                    mMeetSeekTimes = 0;
                    mMeetVolumeTimes = 0;
                    onSeekGesture(horiDpOffset);
                    break;
                }
                //to volume
                if (slope >= ADJUST_VOLUME_SLOPE || deltaX == 0 && deltaY > VER_HORI_SLOPE_LIMIT) {
                    // This counts like the seek case, needing three volume-shaped moves before
                    // locking.
                    if (mMeetVolumeTimes < mMeetConditionTimes && !mIsGestureVolume) {
                        ++mMeetVolumeTimes;
                        return;
                    }
                }

                // Volume locks only if seeking has not.
                if((mMeetVolumeTimes == mMeetConditionTimes && !mIsGestureSeek) || mIsGestureVolume) {
                    mIsGestureVolume = true;
                    mMeetSeekTimes = 0;
                    mMeetVolumeTimes = 0;
                    onVolumeGesture();
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                mIsGestureSeekFinish = true;

                // seekEnd pairs with the seekBegin sent when seeking locked.
                if (mIsGestureSeek) {
                    Log.e(TAG, "Seek End");
                    getServiceRemoteCtrl().seekEnd();
                }

                // Clears the per-touch state so the next touch starts fresh.
                mTouchAccMoveNewX = mTouchAccMoveNewY = 0;
                mIsGestureSeek = false;
                mIsGestureVolume = false;
                mSeekSpeed = 0;

                // A lift less than 15 ms after a fast seek step adds one seek of 70 in that step's
                // direction. After a normal step the direction is 0, so nothing is added.
                long timeDelta = System.currentTimeMillis() - mLastFastSeekTimeStamp;
                if (timeDelta < SWIPE_THRESHOLD_TIME) {
                    if (mLastFastSeekDirection > 0) {
                        if (mLastFastSeekDirection == 2) {
                            Log.e(TAG, "Swipe ----------->");
                            getServiceRemoteCtrl().seekForward(70);
                        }
                        else {
                            getServiceRemoteCtrl().seekBackward(70);
                            Log.e(TAG, "Swipe <--------------");
                        }
                    }
                }
                break;
        }
    }

    private void onVolumeGesture() {
        // One volume command is sent per call, but every whole 10 dp unit is drained. For example,
        // a Y total of 25 sends one volumeDown and leaves 5; a positive, downward total lowers
        // volume.
        int cnt = (int) (Math.abs(mTouchAccMoveNewY) / mToVolumeOffset);

        if (cnt >= 1) {
            if (mTouchAccMoveNewY > 0) {
                getServiceRemoteCtrl().volumeDown();
                mTouchAccMoveNewY -= cnt * mToVolumeOffset;
            } else {
                getServiceRemoteCtrl().volumeUp();
                mTouchAccMoveNewY += cnt * mToVolumeOffset;
            }
        }
    }

    /**
     * Speed is this event's dp divided by the seconds since the previous step; for example, 30 dp
     * in 0.05 s gives 600 dp/s. A fast step doubles the seek amount and records itself for swipe
     * detection.
     */
    private void onSeekGesture(float horiDpOffset) {
        mCurTimeStamp = System.currentTimeMillis();
        float timeElapsed = (mCurTimeStamp - mOldTimeStamp) / 1000f;
        double speed = Math.abs(horiDpOffset) / timeElapsed;
        mOldTimeStamp = mCurTimeStamp;

        if (speed > mMoveHighSpeed) {
            mSeekSpeed = SEEK_TIME_HIGH_SPEED;
        } else {
            mSeekSpeed = SEEK_TIME_NORMAL_SPEED;
        }

        // For example, an X total of 7 gives cnt 3. A normal step sends seekForward(3) and a fast
        // step sends seekForward(6); either way 6 dp is drained, leaving 1.
        int cnt = (int) (Math.abs(mTouchAccMoveNewX) / mToSeekOffset);

        if (cnt >= 1) {
            if (mTouchAccMoveNewX > 0) {
                if (mSeekSpeed == SEEK_TIME_HIGH_SPEED) {
                    getServiceRemoteCtrl().seekForward((int) ((cnt * mToSeekOffsetAmp) * 2.f));
                    // Recorded for the swipe check on ACTION_UP.
                    mLastFastSeekTimeStamp = System.currentTimeMillis();
                    mLastFastSeekDirection = 2;
                }
                else {
                    getServiceRemoteCtrl().seekForward((int) (cnt * mToSeekOffsetAmp));
                    mLastFastSeekDirection = 0;
                }

                // Only whole units are removed, so the leftover carries into the next move.
                mTouchAccMoveNewX -= cnt * mToSeekOffset;
            } else {
                if (mSeekSpeed == SEEK_TIME_HIGH_SPEED) {
                    getServiceRemoteCtrl().seekBackward((int) ((cnt * mToSeekOffsetAmp) * 2.f));
                    mLastFastSeekTimeStamp = System.currentTimeMillis();
                    mLastFastSeekDirection = 1;
                }
                else {
                    getServiceRemoteCtrl().seekBackward((int) (cnt * mToSeekOffsetAmp));
                    mLastFastSeekDirection = 0;
                }

                mTouchAccMoveNewX += cnt * mToSeekOffset;
            }
        }
    }

    /**
     * Called by a tap on the gesture pad.
     */
    public void onPlayPause() {
        getServiceRemoteCtrl().playPause();
    }
}
