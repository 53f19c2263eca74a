/*
 * Turns touch drags on a GestureView into discrete Up, Down, Left and Right commands for the
 * current remote-control service, and wires the color, info and back buttons and a tap (Ok) to the
 * same service. setHost must be called before the activity is created; otherwise initUI is skipped
 * and nothing is wired. onGesture converts each pixel delta to dp, adds it to a per-axis total and
 * sends steps once a threshold is crossed. Fast drags send several steps at once, while slow drags
 * are spaced in time and need a longer distance after their first step. onGestureFinish, called
 * when the finger lifts, clears the per-drag state.
 */
package com.torletro.remotecontrol_free;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class MenuNavigationView extends Fragment {

    private static final String TAG = MenuNavigationView.class.getSimpleName();
    /**
     * One step per 31 dp on X, but a drag with no current direction needs only half, 15.5 dp, to
     * fire its first step. The Y values mirror this with 28 and 14 dp.
     */
    private static final float  X_MOVE_DP_THRESHOLD            = 31f;   // single item move needs about the thresold moving distance
    private static final float  Y_MOVE_DP_THRESHOLD            = 28f;
    /**
     * After the first slow step of a drag, each further slow step needs more than 150 dp (140 on
     * Y) gathered on that axis.
     */
    private static final float  X_KEEP_MOVE_DP_THRESHOLD       = 150f;  // if keeping to move, send moving command every distance
    private static final float  Y_KEEP_MOVE_DP_THRESHOLD       = 140f;
    /**
     * Slow steps are sent only when more than 350 ms have passed since the last command.
     */
    private static final long   GESTURE_INTERVAL_TIME          = 350l;  // two command's min interval time
    /**
     * Speed is measured in dp per millisecond; above 6, the fast path sends every whole step at
     * once.
     */
    private static final float  MOVE_SPEED_THRESHOLD           = 6f;
    /**
     * As a multiplier, 1.0 leaves the fast step count unchanged; it also serves as the 1 dp
     * minimum for treating a delta as a reversal.
     */
    private static final float  MOVE_FAST_OFFSET               = 1.0f;

    private MainUtilCore mMainUtilCore;
    private MainActivity mHostActivity;
    /**
     * Distance in dp gathered on each axis since the last step; its sign gives the direction.
     */
    private float        mTouchAccDpMoveX;
    private float        mTouchAccDpMoveY;
    /**
     * Dead zone left after a drag's first slow step: negative after Right or Down, positive after
     * Left or Up. Later deltas on that axis drain it before they count.
     */
    private float        mTouchAccDpMoveX_overFlow;
    private float        mTouchAccDpMoveY_overFlow;
    private long         mLastTimeStamp;
    private long         mNewTimeStamp;
    /**
     * Time of the last command. onGestureFinish does not clear it, so the 350 ms gap also applies
     * across separate drags.
     */
    private long         lastSendCmdTimeStamp;
    /**
     * Set by the first slow step of a drag; while it is set, slow steps need the keep-move
     * distance.
     */
    private boolean      mHasSendGesture;
    private float        mSpeedX;
    private float        mSpeedY;      
    /**
     * 0 means none, 1 up, 2 down, 3 left and 4 right, as set by the branches of onGesture.
     */
    private int          mLastDragDirection;

    public MenuNavigationView() {
        mTouchAccDpMoveX = 0f;
        mTouchAccDpMoveY = 0f;
        mTouchAccDpMoveX_overFlow = 0f;
        mTouchAccDpMoveY_overFlow = 0f;
        mLastTimeStamp = 0l;
        mNewTimeStamp = 0l;
        lastSendCmdTimeStamp = 0l;
        mHasSendGesture = false;
        mSpeedX = 0f;
        mSpeedY = 0f;
        mLastDragDirection = 0;
    }

    public void setHost(final MainActivity host) {
        mHostActivity = host;
        mMainUtilCore = mHostActivity.getMainUtilCore();
    }
    
    /**
     * Looked up on every call, so each command goes to whichever service the helper holds as
     * current at that moment.
     */
    public ServiceRemoteControl getServiceRemoteCtrl() {
       return mHostActivity.getUPnPServiceHelper().getCurrentServiceRemoteControl();
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,  final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.menu_navigation_view, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a host there is no service helper to read, so the views are left without
        // listeners.
        if (mHostActivity == null) {
            return;
        }

        initUI();
    }

    private void initUI() {
        GestureView gestureView = (GestureView) this.getView().findViewById(R.id.menuNavigateGestureView);
        gestureView.setGestureListener(new GestureListener());
        gestureView.setThreshold(0);
        // defined click listener
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                switch (v.getId()) {
                case R.id.colorRed:
                    getServiceRemoteCtrl().red();
                    break;

                case R.id.colorGreen:
                    getServiceRemoteCtrl().green();
                    break;

                case R.id.colorBlue:
                    getServiceRemoteCtrl().blue();
                    break;

                case R.id.colorYellow:
                    getServiceRemoteCtrl().yellow();
                    break;

                // Players whose mAppVersion is below 16.0 receive menu() from this button; newer
                // ones receive info().
                case R.id.infoBtn:
                    PlayerInfo info = mHostActivity.getUPnPServiceHelper().getCurrentServicePlayerInfo();
                    if (info.mAppVersion < 16.0 ){
                        getServiceRemoteCtrl().menu();
                    }else{
                        getServiceRemoteCtrl().info();
                    }
                    break;
                    
                case R.id.backBtn:
                    getServiceRemoteCtrl().back();
                    break;

                default:
                    break;
                }
            }
        };
        // Each id must exist in the layout as an ImageButton; the same listener serves all six and
        // dispatches on the view id.
        int btnIds[] = { 
                R.id.backBtn, R.id.infoBtn, R.id.colorRed, R.id.colorGreen, R.id.colorBlue, R.id.colorYellow };
        for (int i = 0; i < btnIds.length; i++) {
            ImageButton btn = (ImageButton) this.getView().findViewById(btnIds[i]);
            btn.setOnClickListener(clickListener);
        }
        
        PlayerInfo info = mHostActivity.getUPnPServiceHelper().getCurrentServicePlayerInfo();
        View backButtontmp = getView().findViewById(R.id.backBtn); 
        // The back button is hidden for players below 16.0, and INVISIBLE keeps its layout space.
        // The version is read only once, when the view is set up.
        backButtontmp.setVisibility((info.mAppVersion < 16.0) ? View.INVISIBLE : View.VISIBLE); 
    }

    public void onGesture(final float deltaX, final float deltaY) {
        // Deltas arrive in pixels and are turned into dp, so the thresholds mean the same physical
        // distance on every screen density.
        float dpMoveX = mMainUtilCore.convertPixelToDp(deltaX);
        float dpMoveY = mMainUtilCore.convertPixelToDp(deltaY);
        
        // A drag of more than MOVE_FAST_OFFSET dp against the last direction on the same axis
        // drops that axis's accumulated distance, its dead zone and the direction. The reverse
        // step then counts from here and, as a further step of this drag, needs the keep-move
        // distance.
        if((Math.abs(dpMoveY) > MOVE_FAST_OFFSET)&&( (mLastDragDirection == 1 && dpMoveY > 0 ) || (mLastDragDirection == 2 && dpMoveY < 0) )){
            mTouchAccDpMoveY  = 0f;
            mLastDragDirection    = 0;
            mTouchAccDpMoveY_overFlow  = 0f;
        }else if((Math.abs(dpMoveX) > MOVE_FAST_OFFSET)&&( (mLastDragDirection == 3 && dpMoveX > 0 ) || (mLastDragDirection == 4 && dpMoveX < 0) )){
            mTouchAccDpMoveX  = 0f;
            mTouchAccDpMoveX_overFlow  = 0f;
            mLastDragDirection    = 0;
        }
        
        
        // Only one axis drains per call, chosen by the last direction. Example: a first Right step
        // at 20 dp leaves an overflow of -130. A next delta of 100 dp leaves -30 and passes on 0;
        // a delta of 50 after that passes on 20 and clears the overflow.
        if(mLastDragDirection == 4 && mTouchAccDpMoveX_overFlow < 0){
            if(mTouchAccDpMoveX_overFlow + dpMoveX > 0){
                dpMoveX = dpMoveX + mTouchAccDpMoveX_overFlow ;
                mTouchAccDpMoveX_overFlow = 0f;
            }else{
                mTouchAccDpMoveX_overFlow = mTouchAccDpMoveX_overFlow + dpMoveX;
                dpMoveX = 0f;
            }
        }else if(mLastDragDirection == 3 && mTouchAccDpMoveX_overFlow > 0){
            if(mTouchAccDpMoveX_overFlow + dpMoveX < 0){
                dpMoveX = dpMoveX + mTouchAccDpMoveX_overFlow ;
                mTouchAccDpMoveX_overFlow = 0f;
            }else{
                mTouchAccDpMoveX_overFlow = mTouchAccDpMoveX_overFlow + dpMoveX;
                dpMoveX= 0f;
            }
        }else if(mLastDragDirection == 2 && mTouchAccDpMoveY_overFlow < 0){
            if(mTouchAccDpMoveY_overFlow + dpMoveY > 0){
                dpMoveY = dpMoveY + mTouchAccDpMoveY_overFlow ;
                mTouchAccDpMoveY_overFlow = 0f;
            }else{
                mTouchAccDpMoveY_overFlow = mTouchAccDpMoveY_overFlow + dpMoveY;
                dpMoveY = 0f;
            }
        }else if(mLastDragDirection == 1 && mTouchAccDpMoveY_overFlow > 0){
            if(mTouchAccDpMoveY_overFlow + dpMoveY < 0){
                dpMoveY = dpMoveY + mTouchAccDpMoveY_overFlow ;
                mTouchAccDpMoveY_overFlow = 0f;
            }else{
                mTouchAccDpMoveY_overFlow = mTouchAccDpMoveY_overFlow + dpMoveY;
                dpMoveY = 0f;
            }
        }
        
        Long currentTimestamp = System.currentTimeMillis();
        // The first call after a reset only records mLastTimeStamp and leaves mNewTimeStamp at 0,
        // so no speed is computed and that call takes the slow path.
        if (mLastTimeStamp == 0l) {
            mLastTimeStamp = System.currentTimeMillis();
        } else {
            mLastTimeStamp = mNewTimeStamp;
            mNewTimeStamp = System.currentTimeMillis();
        }

        if (mNewTimeStamp > 0) {
            // Speed is the absolute dp change on each axis divided by the milliseconds between
            // mLastTimeStamp and mNewTimeStamp.
            mSpeedX = Math.abs(dpMoveX) / (float) (mNewTimeStamp - mLastTimeStamp);
            mSpeedY = Math.abs(dpMoveY) / (float) (mNewTimeStamp - mLastTimeStamp);
        }
         
        mTouchAccDpMoveX = mTouchAccDpMoveX + dpMoveX;
        mTouchAccDpMoveY = mTouchAccDpMoveY + dpMoveY;
        
        // Entering this branch zeroes the Y total, so one call sends steps on one axis only.
        // Because X is tested first, a diagonal drag that crosses both thresholds moves
        // horizontally.
        if(((mLastDragDirection == 0)&&(Math.abs(mTouchAccDpMoveX) > 0.5f * X_MOVE_DP_THRESHOLD)) ||
           (Math.abs(mTouchAccDpMoveX) > X_MOVE_DP_THRESHOLD)) {
            mTouchAccDpMoveY = 0f;
            // Counts the whole steps in the total, rounded down: 100 dp gives 3 steps.
            int moveStep = (int) (Math.abs((mTouchAccDpMoveX) / X_MOVE_DP_THRESHOLD));
            // The fast path skips the time gap, the keep-move distance and the dead zone. With a
            // half-threshold total such as 20 dp, moveStep is 0, so it only sets the direction and
            // the timestamp.
            if(mSpeedX > MOVE_SPEED_THRESHOLD) {
                // quick move
                moveStep = (int) (moveStep*MOVE_FAST_OFFSET);
                if(mTouchAccDpMoveX > 0) {
                    // move right
                    mLastDragDirection = 4;
                    // Only the consumed distance is removed: 100 - 3 × 31 leaves 7 dp for the next
                    // call.
                    mTouchAccDpMoveX = mTouchAccDpMoveX - (moveStep* X_MOVE_DP_THRESHOLD);
                    while (moveStep > 0) {
                        getServiceRemoteCtrl().Right();
                        --moveStep;
                    }
                    lastSendCmdTimeStamp = currentTimestamp;
                } else {
                    // move left
                    mLastDragDirection = 3;
                    mTouchAccDpMoveX = mTouchAccDpMoveX + (moveStep* X_MOVE_DP_THRESHOLD);
                    while (moveStep > 0) {
                        getServiceRemoteCtrl().Left();
                        --moveStep;
                    }
                    lastSendCmdTimeStamp = currentTimestamp;
                }
            }else{
                // slow move
                if(lastSendCmdTimeStamp == 0l || (mNewTimeStamp - lastSendCmdTimeStamp > GESTURE_INTERVAL_TIME)){
                    if(mTouchAccDpMoveX > 0) {
                        // move right
                        mLastDragDirection = 4;
                        // The first slow step of a drag fires at the branch threshold; later ones
                        // wait for more than 150 dp.
                        if (!mHasSendGesture || (mHasSendGesture && (Math.abs(mTouchAccDpMoveX) > X_KEEP_MOVE_DP_THRESHOLD))) {
                            getServiceRemoteCtrl().Right();
                            if (mHasSendGesture) {
                                // if keeping to move, only record the distance over the threshold
                                if (Math.abs(mTouchAccDpMoveX) < X_KEEP_MOVE_DP_THRESHOLD) {
                                    mTouchAccDpMoveX = 0f;
                                } else {
                                    // Keeps the surplus over 150 dp: a 170 dp total sends one step
                                    // and leaves 20.
                                    mTouchAccDpMoveX = mTouchAccDpMoveX - X_KEEP_MOVE_DP_THRESHOLD;
                                }
                            } else {
                                // A first step taken short of 150 dp stores the shortfall as a
                                // negative overflow. At 20 dp this is -130, which onGesture later
                                // drains before new movement on this axis counts.
                                if(X_KEEP_MOVE_DP_THRESHOLD > Math.abs(mTouchAccDpMoveX)){
                                    mTouchAccDpMoveX_overFlow = mTouchAccDpMoveX - X_KEEP_MOVE_DP_THRESHOLD;
                                }
                              mTouchAccDpMoveX = 0f;
                                mHasSendGesture = true;
                            }
                            lastSendCmdTimeStamp = currentTimestamp;
                        }
                    } else {
                        // move left
                        mLastDragDirection = 3;
                        if (!mHasSendGesture || (mHasSendGesture && (Math.abs(mTouchAccDpMoveX) > X_KEEP_MOVE_DP_THRESHOLD))) {
                            getServiceRemoteCtrl().Left();
                            if (mHasSendGesture) {
                                // if keeping to move, only record the distance over the threshold
                                if (Math.abs(mTouchAccDpMoveX) < X_KEEP_MOVE_DP_THRESHOLD) {
                                    mTouchAccDpMoveX = 0f;
                                } else {
                                    mTouchAccDpMoveX = mTouchAccDpMoveX + X_KEEP_MOVE_DP_THRESHOLD;
                                }
                            } else {
                                // Mirror of the Right case with a positive overflow: a total of
                                // -20 dp stores +130.
                                if(X_KEEP_MOVE_DP_THRESHOLD > Math.abs(mTouchAccDpMoveX)) {
                                    mTouchAccDpMoveX_overFlow = mTouchAccDpMoveX + X_KEEP_MOVE_DP_THRESHOLD;
                                }
                                mTouchAccDpMoveX = 0f;
                                mHasSendGesture = true;
                            }
                            lastSendCmdTimeStamp = currentTimestamp;
                        }
                    }
                }
            }
        }

        // Same scheme on Y, with 28 dp steps, 14 dp for a first step and a 140 dp keep-move
        // distance; it zeroes the X total when it runs.
        if(((mLastDragDirection == 0)&&(Math.abs(mTouchAccDpMoveY) > 0.5f * Y_MOVE_DP_THRESHOLD)) ||
                (Math.abs(mTouchAccDpMoveY) > Y_MOVE_DP_THRESHOLD)) {
            mTouchAccDpMoveX = 0f;
            int moveStep = (int) (Math.abs((mTouchAccDpMoveY) / Y_MOVE_DP_THRESHOLD));
            if(mSpeedY > MOVE_SPEED_THRESHOLD) {
                // quick move
                moveStep = (int) (moveStep*MOVE_FAST_OFFSET);
                if(mTouchAccDpMoveY > 0) {
                    // move down
                    mLastDragDirection = 2;
                    // A fast 60 dp downward total sends 2 Down commands and keeps 4 dp.
                    mTouchAccDpMoveY = mTouchAccDpMoveY - (moveStep* Y_MOVE_DP_THRESHOLD);
                    while (moveStep > 0) {
                        getServiceRemoteCtrl().Down();
                        --moveStep;
                    }
                    lastSendCmdTimeStamp = currentTimestamp;
                } else {
                    // move up
                    mLastDragDirection = 1;
                    mTouchAccDpMoveY = mTouchAccDpMoveY + (moveStep* Y_MOVE_DP_THRESHOLD);
                    while (moveStep > 0) {
                        getServiceRemoteCtrl().Up();
                        --moveStep;
                    }
                    lastSendCmdTimeStamp = currentTimestamp;
                }
            }else{
                // slow move
                if(lastSendCmdTimeStamp == 0l || (mNewTimeStamp - lastSendCmdTimeStamp > GESTURE_INTERVAL_TIME)) {
                    if (mTouchAccDpMoveY > 0) {
                        // move down
                        mLastDragDirection = 2;
                        if (!mHasSendGesture || (mHasSendGesture && (Math.abs(mTouchAccDpMoveY) > Y_KEEP_MOVE_DP_THRESHOLD))) {
                            getServiceRemoteCtrl().Down();
                            if (mHasSendGesture) {
                                // if keeping to move, only record the distance over the threshold
                                if (Math.abs(mTouchAccDpMoveY) < Y_KEEP_MOVE_DP_THRESHOLD) {
                                    mTouchAccDpMoveY = 0f;
                                } else {
                                    mTouchAccDpMoveY = mTouchAccDpMoveY - Y_KEEP_MOVE_DP_THRESHOLD;
                                }
                            } else {
                                if (Y_KEEP_MOVE_DP_THRESHOLD > Math.abs(mTouchAccDpMoveY)) {
                                    // At 20 dp down, this stores -120, the rest of the 140 dp
                                    // keep-move distance.
                                    mTouchAccDpMoveY_overFlow = mTouchAccDpMoveY - Y_KEEP_MOVE_DP_THRESHOLD;
                                }
                                mTouchAccDpMoveY = 0f;
                                mHasSendGesture = true;
                            }
                            lastSendCmdTimeStamp = currentTimestamp;
                        }
                    } else {
                        // move up
                        mLastDragDirection = 1;
                        if (!mHasSendGesture || (mHasSendGesture && (Math.abs(mTouchAccDpMoveY) > Y_KEEP_MOVE_DP_THRESHOLD))) {
                            getServiceRemoteCtrl().Up();
                            if (mHasSendGesture) {
                                if (Math.abs(mTouchAccDpMoveY) < Y_KEEP_MOVE_DP_THRESHOLD) {
                                    mTouchAccDpMoveY = 0f;
                                } else {
                                    mTouchAccDpMoveY = mTouchAccDpMoveY + Y_KEEP_MOVE_DP_THRESHOLD;
                                }
                            } else {
                                if (Y_KEEP_MOVE_DP_THRESHOLD > Math.abs(mTouchAccDpMoveY)) {
                                    mTouchAccDpMoveY_overFlow = mTouchAccDpMoveY + Y_KEEP_MOVE_DP_THRESHOLD;
                                }
                                mTouchAccDpMoveY = 0f;
                                mHasSendGesture = true;
                            }
                            lastSendCmdTimeStamp = currentTimestamp;
                        }
                    }
                }
            }
        }
    }

    /**
     * A tap on the gesture area sends Ok.
     */
    public void onPlayPause() {
        getServiceRemoteCtrl().Ok();
    }

    /**
     * Clears all per-drag state, so the next drag starts with no direction, dead zone or speed;
     * the last-command time is kept.
     */
    public void onGestureFinish() {
        mHasSendGesture = false;
        mLastDragDirection = 0;
        mTouchAccDpMoveX = 0f;
        mTouchAccDpMoveY = 0f;
        mTouchAccDpMoveX_overFlow  = 0f;
        mTouchAccDpMoveY_overFlow  = 0f;
        mLastTimeStamp = 0l;
        mNewTimeStamp = 0l;
        mSpeedX = 0f;
        mSpeedY = 0f;
    }

    /**
     * Forwards GestureView callbacks to the fragment; long clicks do nothing.
     */
    class GestureListener extends GestureViewListener {
        @Override
        public void onLongClick() {
        }

        @Override
        public void onClick() {
            MenuNavigationView.this.onPlayPause();
        }

        @Override
        public void onGestureUpdate(final float deltaX, final float deltaY) {
            onGesture(deltaX, deltaY);
        }
        
        @Override
        public void onActionUp() {
            MenuNavigationView.this.onGestureFinish();
        }
    }
    
}
