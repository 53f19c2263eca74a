/*
 * Turns a stream of Android MotionEvents into remote-control callbacks: one finger drives a
 * pointer or produces a tap, and two fingers produce a zoom or a rotation. updateMotion is the
 * single entry point and needs every event of a touch stream in order, since ACTION_DOWN and
 * ACTION_POINTER_DOWN record the pointer ids and start positions that the later move and up events
 * read. Each finger keeps an original point, where the current measurement began, and a previous
 * point, its last stored position. Two-finger moves only update the stored positions, and the zoom
 * or rotation is decided once, when one of the fingers lifts.
 */
package com.torletro.remotecontrol_free;

import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;

public class GestureDetectorUserDefine {
	
	/**
	 * Matches the -1 that MotionEvent.findPointerIndex returns for an absent id, so one constant
	 * marks both an untracked finger and a missing index.
	 */
	private static final int INVALID_POINTER_ID = -1;
	
	/**
	 * Thresholds are in the event's coordinate units. A lift counts as a tap only if it is less
	 * than 1 away on each axis from both the landing point and the last stored point.
	 */
	public static final int TAP_DETECT_UPPERBOUND = 1;
	/**
	 * A single finger must move more than 5 on either axis from its last stored point before a
	 * move is reported.
	 */
	public static final int MOVEMENT_DETECT_LOWERBOUND = 5;
	public static final int ZOOM_DETECT_LOWERBOUND = 50;
	/**
	 * Rotation beats zoom when the finger pair has turned more than 30 degrees either way at the
	 * moment one finger lifts.
	 */
	public static final float ROTATION_DETECT_LOWERBOUND = 30.0f;
	
	/**
	 * Absolute mode sends the finger's raw coordinates to detectMove, while relative mode sends
	 * the distance since the last reported position.
	 */
	public static final int MOUSE_MODE_ABSOLUTE = 0;
	public static final int MOUSE_MODE_RELATIVE = 1;
	
	public static final int ROTATE_CLOCKWISE = 0;
	public static final int ROTATE_COUNTER_CLOCKWISE = 1;
	public static final int ROTATE_UNKNOWN = -1;
	
	public static final int ZOOM_OUT = 0;
	public static final int ZOOM_IN = 1;
	
	/**
	 * Mouse mode follows one finger. Gesture mode is entered when a second finger lands and left
	 * when either of the two lifts.
	 */
	public static final int TOUCH_MODE_MOUSE = 0;
	public static final int TOUCH_MODE_GESTURE = 1;
	
	public static final int GESTURE_START = 0;
	public static final int GESTURE_CHANGE = 1;
	public static final int GESTURE_END = 2;

	protected int mMouseMode = MOUSE_MODE_RELATIVE;
	
	protected int mTouchMode = TOUCH_MODE_MOUSE;
	
	protected IGestureCallback mGestureCallback;
	
	/**
	 * Ids of the tracked fingers, or INVALID_POINTER_ID when none is tracked. Ids stay the same
	 * across events while indexes can shift, so each event looks up the index again.
	 */
	protected int mFirstPointerId = INVALID_POINTER_ID;
	protected int mSecondPointerId = INVALID_POINTER_ID;
	
	/**
	 * Last stored positions. In mouse mode they change only when a move is reported, and in
	 * gesture mode on every move event that has both fingers.
	 */
	protected float mFirstPreviousX = 0.0f;
	protected float mFirstPreviousY = 0.0f;
	protected float mSecondPreviousX = 0.0f;
	protected float mSecondPreviousY = 0.0f;
	
	/**
	 * Where the current measurement began. Scale and rotation compare the previous points against
	 * these, and the tap test compares the lift point against the first finger's origin.
	 */
	protected float mFirstOriginalX = 0.0f;
	protected float mFirstOriginalY = 0.0f;
	protected float mSecondOriginalX = 0.0f;
	protected float mSecondOriginalY = 0.0f;
	
	//distance
	protected float calculateDistance(float x1, float x2, float y1, float y2){
		// Euclidean distance. Note the argument order: both x values first, then both y values.
		return FloatMath.sqrt((float) (Math.pow((x1 - x2), 2) + Math.pow((y1 - y2), 2)));
	}
	
	//scale
	protected float calculateScaleChange(float originalFirstX, float originalFirstY, float originalSecondX, float originalSecondY, 
			float previousFirstX, float previousFirstY, float previousSecondX, float previousSecondY){
		// Ratio of current to starting finger spacing: fingers 100 apart that end 150 apart give
		// 1.5, and ending 50 apart gives 0.5. A starting spacing of zero divides by zero.
		float originalDistance = this.calculateDistance(originalFirstX, originalSecondX, originalFirstY, originalSecondY);
		float previousDistance = this.calculateDistance(previousFirstX, previousSecondX, previousFirstY, previousSecondY);
		return previousDistance / originalDistance;
	}
	
	//rotate
	protected boolean isTheSameDimension(float originalAcos, float currentAcos){
		// True only when both angles lie in the same quarter turn of 0 to 2π, each quarter open at
		// its low end, so an angle of exactly 0 is in none. For example, 0.5 and 1.2 match, but
		// 1.5 and 1.6 do not because they fall on either side of π/2.
		boolean sameDimension=false;
		
		if(((originalAcos>0) && (Math.PI/2>=originalAcos)) && ((currentAcos>0) && (Math.PI/2>=currentAcos))){
			sameDimension = true;
		}else if(((originalAcos>(Math.PI/2)) && (Math.PI>=originalAcos)) && ((currentAcos>(Math.PI/2)) && (Math.PI>=currentAcos))){
			sameDimension = true;
		}else if(((originalAcos>(Math.PI)) && ((3*Math.PI/2)>=originalAcos)) && ((currentAcos>(Math.PI)) && ((3*Math.PI/2)>=currentAcos))){
			sameDimension = true;
		}else if(((originalAcos>(3*Math.PI/2)) && (2*Math.PI)>=originalAcos)  && ((currentAcos>(3*Math.PI/2)) && (2*Math.PI)>=currentAcos)){
			sameDimension = true;
		}
		
		if(sameDimension){
			Log.d("ROTATE","SAME DIMENTION");
		}
		
		return sameDimension;
	}
	
	protected float calculateRotationDegree(float originalFirstX, float originalFirstY, float originalSecondX, float originalSecondY, 
			float previousFirstX, float previousFirstY, float previousSecondX, float previousSecondY){
		
		float returnDegree=0.0f;
		// The vector runs from the first finger to the second, with y flipped so that up on screen
		// is positive.
		float fOriginalDifferenceX = -(originalFirstX - originalSecondX);
		float fOriginalDifferenceY = originalFirstY - originalSecondY;
		
		float fCurrentDifferenceX = -(previousFirstX - previousSecondX);
		float fCurrentDifferenceY = previousFirstY - previousSecondY;
		
		float fOriginalDistance = this.calculateDistance(originalFirstX, originalSecondX, originalFirstY, originalSecondY);
		float fCurrentDistance = this.calculateDistance(previousFirstX, previousSecondX, previousFirstY, previousSecondY);
		
		// acos alone gives 0 to π and cannot tell above the axis from below it. So the sign of the
		// y difference is applied next, and negative results are moved into 0 to 2π.
		float fOriginalValue = (float) Math.acos(fOriginalDifferenceX/fOriginalDistance);
		float fCurrentValue = (float) Math.acos(fCurrentDifferenceX/fCurrentDistance);
		
		Log.d("ROTATE", "original acos: " + fOriginalValue + " current degree:" + fCurrentValue);
		
		//angles below the horizontal axis are negative
		if(fOriginalDifferenceY<0){
			fOriginalValue *= -1;
		}
		
		if(fCurrentDifferenceY<0){
			fCurrentValue *= -1;
		}
		
		//calculate value fall on the same range
		if(fOriginalValue<0){
			fOriginalValue = (float) (2*Math.PI + fOriginalValue);
		}
		
		if(fCurrentValue<0){
			fCurrentValue = (float) (2*Math.PI + fCurrentValue);
		}
		
		// Starting angle minus current angle, in degrees. Take a pair that starts level with the
		// second finger on the right and ends with it straight above: the angle goes from 0 to 90,
		// and this yields -90.
		returnDegree=(float)((180.0f*(fOriginalValue-fCurrentValue))/Math.PI);
		
		// Wraps into -180 to 180 so a turn across the zero angle stays small: going from 350 to 10
		// degrees first gives 340, which then becomes -20.
		if(returnDegree>180.0f){
			returnDegree=-(360.0f-returnDegree);
		}else if(returnDegree<-180.0f){
			returnDegree=returnDegree+360.0f;
		}
		
		return returnDegree;
	}
	
	/**
	 * Forgets the first finger. With its id set to INVALID_POINTER_ID, later lookups of it fail,
	 * so its moves and lift are ignored.
	 */
	protected void resetFirstPoint()
	{
		mFirstPreviousX = 0.0f;
		mFirstOriginalX = 0.0f;
		mFirstPreviousY = 0.0f;
		mFirstOriginalY = 0.0f;
		mFirstPointerId = INVALID_POINTER_ID;
	}
	
	protected void resetSecondPoint()
	{
		mSecondPreviousX = 0.0f;
		mSecondOriginalX = 0.0f;
		mSecondPreviousY = 0.0f;
		mSecondOriginalY = 0.0f;
		mSecondPointerId = INVALID_POINTER_ID;
	}
	
	protected void setTouchMode(int value)
	{
		mTouchMode = value;
		if (mTouchMode == TOUCH_MODE_MOUSE)
			Log.d("onTouch", "Mouse mode start");
		else
			Log.d("onTouch", "Gesture mode start");	
	}
	
	protected void setFirstPoint(float pointX, float pointY)
	{
		// Original and previous start equal, so a fresh measurement begins with no movement, a
		// scale of 1 and no rotation.
		mFirstPreviousX = pointX;
		mFirstOriginalX = pointX;
		mFirstPreviousY = pointY;
		mFirstOriginalY = pointY;
	}
	
	protected void setSecondPoint(float pointX, float pointY)
	{
		mSecondPreviousX = pointX;
		mSecondOriginalX = pointX;
		mSecondPreviousY = pointY;
		mSecondOriginalY = pointY;
	}
	
	protected void enterMouseMode(float x, float y, int firstPointerId)
	{
		// Makes the given finger the only tracked one and clears the second, so move events from
		// any other finger are ignored.
		setTouchMode(TOUCH_MODE_MOUSE);
		mFirstPointerId = firstPointerId;
		setFirstPoint(x, y);
		resetSecondPoint();
	}
	
	/**
	 * Keeps the first pointer; the caller has already moved the first finger's original point to
	 * where that finger was when the second landed.
	 */
	protected void enterGestureMode(float x, float y, int secondPointerId)
	{
		setTouchMode(TOUCH_MODE_GESTURE);
		mSecondPointerId = secondPointerId;
		setSecondPoint(x, y);
	}
	
	public GestureDetectorUserDefine(IGestureCallback callback)
	{
		// Every tap, move, zoom, rotation and gesture boundary is reported through this callback.
		mGestureCallback = callback;
	}

	public void updateMotion(MotionEvent ev) {
		final int action = ev.getAction();
		// Masking removes the pointer-index bits that ACTION_POINTER_DOWN and ACTION_POINTER_UP
		// carry, so those cases match in the switch.
		final int actionCode = action & MotionEvent.ACTION_MASK;
		
		// Filled in only by the pointer-up and gesture-move branches.
		float scale = 0.0f;
		float degree = 0.0f;
		
		switch (actionCode) {
        case MotionEvent.ACTION_DOWN: {
        	float x = ev.getX() ;
            float y = ev.getY() ;

            // On ACTION_DOWN the landing finger is the only pointer, at index 0. Entering mouse
            // mode also drops any second finger left over from an earlier stream.
            int pointerId = ev.getPointerId(0);
            enterMouseMode(x, y, pointerId);
            Log.v("PDVDRemote", "[PDVDRemote] MotionEvent.ACTION_DOWN pointX = " + x + ", pointY = " + y + ", pointID = " + pointerId);
            break;
        }
        case MotionEvent.ACTION_POINTER_DOWN: {
        	Log.v("PDVDRemote", "[PDVDRemote] MotionEvent.ACTION_POINTER_DOWN");
        	// Index of the finger that just landed, taken from the action's high bits.
        	int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        	int pointerId = ev.getPointerId(pointerIndex);
        	float x = ev.getX(pointerIndex);
        	float y = ev.getY(pointerIndex);
        	// The gesture measures the first finger from where it is now, not where it landed.
        	int firstPointerIndex = ev.findPointerIndex(mFirstPointerId);
        	// If the first finger is no longer in the event, its points stay where they were last
        	// stored.
        	if (INVALID_POINTER_ID != firstPointerIndex)
        		setFirstPoint(ev.getX(firstPointerIndex), ev.getY(firstPointerIndex));

        	enterGestureMode(x, y, pointerId);
        	
        	Log.d("onTouch", "ACTION_POINTER_DOWN, id:" + pointerId + " index:" + pointerIndex);
        	
        	// Scale and degree are 0 here; GESTURE_END carries the measured values.
        	this.mGestureCallback.detectGesture(GESTURE_START, 0, 0);
        	break;
        }

        case MotionEvent.ACTION_UP: {
        	Log.v("PDVDRemote", "[PDVDRemote] MotionEvent.ACTION_UP");
        	// Only the first finger's lift is judged. After a two-finger gesture, this is
        	// whichever finger stayed down.
        	int pointerIndex = ev.findPointerIndex(mFirstPointerId);
        	if (INVALID_POINTER_ID != pointerIndex) {
        		float x = ev.getX(pointerIndex) ;
        		float y = ev.getY(pointerIndex) ;
        		
        		Log.d("onTouch", "ACTION_UP, id: " + mFirstPointerId + " index:" + pointerIndex);
        		
        		// single tap check
        		if (Math.abs(mFirstPreviousX - x) < TAP_DETECT_UPPERBOUND 
        			&& Math.abs(mFirstPreviousY - y) < TAP_DETECT_UPPERBOUND
        			&& Math.abs(mFirstOriginalX - x) < TAP_DETECT_UPPERBOUND
        			&& Math.abs(mFirstOriginalY - y) < TAP_DETECT_UPPERBOUND)
        		{
        			// A tap is sent as a down followed at once by an up at the lift point. For
        			// example, landing at (100, 100) and lifting at (100.5, 100.2) with no
        			// reported move in between passes the test.
        			this.mGestureCallback.detectFingerDown(x, y) ;
                	this.mGestureCallback.detectFingerUp(x, y) ;
                	
        		}
        		else 
        		{
        			Log.d("onTouch", "ACTION_UPnot tap");
        		}
            		
        		// Clearing the id means a later lift without a new ACTION_DOWN is ignored.
        		resetFirstPoint();
        	}	
            break;
        }

        case MotionEvent.ACTION_POINTER_UP: {
        	Log.v("PDVDRemote", "[PDVDRemote] MotionEvent.ACTION_POINTER_UP");
        	
        	// Uses the positions stored by the last gesture move, not the lifting event's own
        	// coordinates, so movement after that move event is not counted.
        	scale = calculateScaleChange(mFirstOriginalX, mFirstOriginalY, mSecondOriginalX, mSecondOriginalY, mFirstPreviousX, mFirstPreviousY, mSecondPreviousX, mSecondPreviousY);
			degree = calculateRotationDegree(mFirstOriginalX, mFirstOriginalY, mSecondOriginalX, mSecondOriginalY, mFirstPreviousX, mFirstPreviousY, mSecondPreviousX, mSecondPreviousY);
			
			Log.v("PDVDRemote", "[PDVDRemote] MotionEvent.ACTION_POINTER_UP mFirstOriginalX = " + mFirstOriginalX + ", mFirstOriginalY = " + mFirstOriginalY + ", mSecondOriginalX = " + mSecondOriginalX + ", mSecondOriginalY = " + mSecondOriginalY);
			Log.v("PDVDRemote", "[PDVDRemote] MotionEvent.ACTION_POINTER_UP mFirstPreviousX = " + mFirstPreviousX + ", mFirstPreviousY = " + mFirstPreviousY + ", mSecondPreviousX = " + mSecondPreviousX + ", mSecondPreviousY = " + mSecondPreviousY);
        	
			// Rotation wins when it exceeds 30 degrees either way. Degree 45 sends clockwise 45,
			// degree -40 sends counter-clockwise 40, and degree 10 with scale 1.4 sends ZOOM_IN
			// with 1.4. A NaN degree fails both tests and falls to the zoom branch.
			if((degree>ROTATION_DETECT_LOWERBOUND) || (degree<-ROTATION_DETECT_LOWERBOUND)){
    			//rotate
        		if (degree > 0)
        			this.mGestureCallback.detectRotate(ROTATE_CLOCKWISE, degree);
        		else
        			this.mGestureCallback.detectRotate(ROTATE_COUNTER_CLOCKWISE, -degree);
    		}else{
    			//zoom
    			
    			if(scale>1)
    				this.mGestureCallback.detectZoom(ZOOM_IN, scale);
    			else
    				this.mGestureCallback.detectZoom(ZOOM_OUT, scale);
    		}
			
			Log.v("PDVDRemote", "[PDVDRemote] MotionEvent.ACTION_POINTER_UP GESTURE_END scale = " + scale + ", degree = " + degree);
    		this.mGestureCallback.detectGesture(GESTURE_END, scale, degree);
    		
        	// The lifted finger's id decides which of the two stays on as the mouse finger.
        	int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        	int pointerId = ev.getPointerId(pointerIndex);
        	
        	Log.d("onTouch", "ACTION_POINTER_UP, id:" + pointerId + " index:" + pointerIndex);
        	
        	// The finger still down becomes the mouse finger from its last stored position. It took
        	// part in the gesture, so it gets no origin and its lift is no tap.
        	if(pointerId == mFirstPointerId)
        	{
        		enterMouseMode(mSecondPreviousX, mSecondPreviousY, mSecondPointerId);
        	}
        	else
        	{
        		enterMouseMode(mFirstPreviousX, mFirstPreviousY, mFirstPointerId);
        	}
        	// A NaN x makes every comparison in the ACTION_UP tap test false.
        	mFirstOriginalX = Float.NaN;
            break;
        }
        case MotionEvent.ACTION_MOVE: {
        	Log.v("PDVDRemote", "[PDVDRemote] ACTION_MOVE");

            // In gesture mode, moves only refresh both previous points; the zoom or rotation is
            // sent when a finger lifts.
            if (mTouchMode == TOUCH_MODE_GESTURE) {
            	int firstPointerIndex = ev.findPointerIndex(mFirstPointerId);
            	int secondPointerIndex = ev.findPointerIndex(mSecondPointerId);
        		
            	// Both fingers must still be present. Otherwise the event is skipped and the
            	// stored points keep their older values.
            	if (INVALID_POINTER_ID != firstPointerIndex && INVALID_POINTER_ID != secondPointerIndex) {
            		float firstX = ev.getX(firstPointerIndex);
            		float firstY = ev.getY(firstPointerIndex);
            		
            		float secondX = ev.getX(secondPointerIndex);
            		float secondY = ev.getY(secondPointerIndex);
            		
            		float oldMinFirstX = mFirstOriginalX - MOVEMENT_DETECT_LOWERBOUND;
            		float oldMaxFirstX = mFirstOriginalX + MOVEMENT_DETECT_LOWERBOUND;
            		float oldMinFirstY = mFirstOriginalY - MOVEMENT_DETECT_LOWERBOUND;
            		float oldMaxFirstY = mFirstOriginalY + MOVEMENT_DETECT_LOWERBOUND;
            		
					mFirstPreviousX = firstX;
					mFirstPreviousY = firstY;
					mSecondPreviousX = secondX;
					mSecondPreviousY = secondY;
					
					scale = calculateScaleChange(mFirstOriginalX, mFirstOriginalY, mSecondOriginalX, mSecondOriginalY, mFirstPreviousX, mFirstPreviousY, mSecondPreviousX, mSecondPreviousY);
					
					degree = calculateRotationDegree(mFirstOriginalX, mFirstOriginalY, mSecondOriginalX, mSecondOriginalY, mFirstPreviousX, mFirstPreviousY, mSecondPreviousX, mSecondPreviousY);
					
					Log.v("PDVDRemote", "[PDVDRemote] MotionEvent.ACTION_MOVE TOUCH_MODE_GESTURE firstX = " + firstX + ", firstY = " + firstY + ", secondX = " + secondX + ", secondY = " + secondY);
					Log.v("PDVDRemote", "[PDVDRemote] ACTION_MOVE scale = " + scale + ", degree = " + degree);
    			}
            } 
            else {
            	int pointerIndex = ev.findPointerIndex(mFirstPointerId);
            	
            	if (INVALID_POINTER_ID != pointerIndex) {
            		float x = ev.getX(pointerIndex) ;
                    float y = ev.getY(pointerIndex) ;
                    // Small moves are not reported and do not update the previous point, so they
                    // add up. Starting from 100, a move to 103 is held back, and a later move to
                    // 106 reports a step of 6.
                    if (Math.abs(x - mFirstPreviousX) > MOVEMENT_DETECT_LOWERBOUND
                            || Math.abs(y - mFirstPreviousY) > MOVEMENT_DETECT_LOWERBOUND) {
                    	
                    	Log.d("onTouch", "MOUSE_MOVE, id: " + mFirstPointerId + " index:" + pointerIndex);
                    	
                    	if (mMouseMode == MOUSE_MODE_RELATIVE) { 
                    		this.mGestureCallback.detectMove(x - mFirstPreviousX, y - mFirstPreviousY);
                    	}
                        else {
                        	this.mGestureCallback.detectMove(x, y) ;
                        }
                        
                        mFirstPreviousX = x ;
                        mFirstPreviousY = y ;
                    }
            	}
            }
            break;
		}
        
        case MotionEvent.ACTION_CANCEL: {
        	Log.v("PDVDRemote", "[PDVDRemote] MotionEvent.ACTION_CANCEL");
        	
        	// Both fingers are forgotten, but the touch mode is left as it was; the next
        	// ACTION_DOWN sets mouse mode again.
        	resetFirstPoint();
        	resetSecondPoint();
        	break;
        }
        
		}
	}
	
	//do both fingers move the same way without staying close together?
	private boolean moveTheSameDirection(float firstX, float firstY, float secondX, float secondY){
		// False outside gesture mode.
		boolean result = false;

		if (TOUCH_MODE_GESTURE != mTouchMode) {
			result = false;
		}
		else {
			float fFirstFingerMoveX = firstX - mFirstOriginalX;
			float fFirstFingerMoveY = firstY - mFirstOriginalY;
			
			float fSecondFingerMoveX = secondX - mSecondOriginalX;
			float fSecondFingerMoveY = secondY - mSecondOriginalY;
			
			boolean bMoveTheSameDirection = false;
			
			// Movement is measured from each finger's original point. Same direction needs both
			// axis movements to agree in sign, so zero movement on an axis never counts.
			if ((fFirstFingerMoveX * fSecondFingerMoveX) > 0 && (fFirstFingerMoveY * fSecondFingerMoveY) > 0){
				bMoveTheSameDirection = true;
			}
			
			boolean bMovementNear = false;
			
			// Example: the first finger moved (20, 15) and the second (25, 18). The signs agree,
			// but the differences 5 and 3 are both under 10, so the result is false.
			if (Math.abs(fFirstFingerMoveX - fSecondFingerMoveX) < 10 && Math.abs(fFirstFingerMoveY - fSecondFingerMoveY) < 10){
				bMovementNear = true;
			}
			
			result = bMoveTheSameDirection && !bMovementNear;
		}
		return result;
	}
}
