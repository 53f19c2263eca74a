/*
 * Turns Android touch events into remote-control callbacks on an IGestureCallback. One finger acts
 * as a mouse that reports moves and taps. A second finger starts a two-finger gesture, which is
 * reported as a rotate or a zoom when a finger lifts. updateMotion is the single entry point and
 * must receive every MotionEvent of a touch in order, because each action reads the pointer IDs
 * and positions that earlier actions stored in the fields. A down starts mouse mode, a pointer
 * down switches to gesture mode and records start positions, moves update the latest positions,
 * and a pointer up compares latest with start, reports the result and hands the remaining finger
 * back to mouse mode.
 */
package com.torletro.remotecontrol_free;

import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;

public class GestureDetector {

	/**
	 * Matches the -1 that MotionEvent.findPointerIndex returns for an ID not in the event, so one
	 * constant marks both an empty slot and a missing pointer.
	 */
	private static final int INVALID_POINTER_ID = -1;
	
	public static final int MOUSE_MODE_ABSOLUTE = 0;
	public static final int MOUSE_MODE_RELATIVE = 1;
	
	public static final int TOUCH_MODE_MOUSE = 0;
	public static final int TOUCH_MODE_GESTURE = 1;
	
	/**
	 * A lift counts as a tap only if, on each axis, it is under this many pixels from both the
	 * landing point and the last accepted position, so with 1 the finger must effectively stay
	 * still.
	 */
	public static final int TAP_DETECT_UPPERBOUND = 1;
	/**
	 * In mouse mode a move is reported only once either axis has changed by more than this many
	 * pixels since the last reported position.
	 */
	public static final int MOVEMENT_DETECT_LOWERBOUND = 5;
	public static final int ZOOM_DETECT_LOWERBOUND = 50;
	/**
	 * At pointer up, a turn whose absolute angle exceeds this many degrees is reported as a
	 * rotate, and anything smaller is reported as a zoom.
	 */
	public static final float ROTATION_DETECT_LOWERBOUND = 30;
	
	/**
	 * Phase values passed as the first argument of detectGesture.
	 */
	public static final int GESTURE_START = 0;
	public static final int GESTURE_CHANGE = 1;
	public static final int GESTURE_END = 2;
	
	public static final int ZOOM_OUT = 0;
	public static final int ZOOM_IN = 1;
	
	public static final int ROTATE_CLOCKWISE = 0;
	public static final int ROTATE_COUNTER_CLOCKWISE = 1;
	public static final int ROTATE_UNKNOWN = -1;
	
	
	
	/**
	 * Receives the detected moves, taps, zooms, rotates and gesture phases, called synchronously
	 * from within updateMotion.
	 */
	protected IGestureCallback mGestureCallback;
	/**
	 * MOUSE_MODE_RELATIVE sends detectMove the change since the last reported position, while
	 * MOUSE_MODE_ABSOLUTE sends the raw coordinates; in this class only the constructor sets it.
	 */
	protected int mMouseMode;
	/**
	 * Selects how ACTION_MOVE is handled, and is set only through setTouchMode.
	 */
	protected int mTouchMode;
	/**
	 * These hold pointer IDs, not indexes: a finger keeps its ID while its index may differ
	 * between events, so every use looks the index up again with findPointerIndex.
	 */
	protected int mFirstPointerId;
	protected int mSecondPointerId;
	protected float mFirstPreviousX;
	protected float mFirstPreviousY;
	protected float mSecondPreviousX;
	protected float mSecondPreviousY;
	/**
	 * Original* hold where a finger landed, or for the first finger where it was when the second
	 * landed; X is NaN for a finger left over from a gesture. Previous* hold its latest accepted
	 * position. Scale and rotation always compare the two.
	 */
	protected float mFirstOriginalX;
	protected float mFirstOriginalY;
	protected float mSecondOriginalX;
	protected float mSecondOriginalY;
	
	public GestureDetector(IGestureCallback gestureCallback) {
		
		mMouseMode = MOUSE_MODE_RELATIVE;
		mTouchMode = TOUCH_MODE_MOUSE;
		
		mFirstPointerId = INVALID_POINTER_ID;
		mSecondPointerId = INVALID_POINTER_ID;
		
		mFirstPreviousX = 0;
		mFirstPreviousY = 0;
		mSecondPreviousX = 0;
		mSecondPreviousY = 0;
		
		mFirstOriginalX = 0;
		mFirstOriginalY = 0;
		mSecondOriginalX = 0;
		mSecondOriginalY = 0;
		

		mGestureCallback = gestureCallback;
		
	}
	
	/**
	 * Both X values come first, then both Y values; for example (0, 3, 0, 4) gives 5.
	 */
	protected float calculateDistance(float x1, float x2, float y1, float y2) {
		return FloatMath.sqrt((float) (Math.pow((x1 - x2), 2) + Math.pow((y1 - y2), 2)));
	}
	
	/**
	 * Returns the ratio of the current finger spacing to the starting spacing, so above 1 means
	 * the fingers spread apart; fingers 100 px apart at the start and 150 px now give 1.5.
	 */
	protected float calculateScaleChange(float fOriginalFirstPointX, float fOriginalFirstPointY, float fOriginalSecondPointX, float fOriginalSecondPointY,
							   float fPreviousFirstPointX, float fPreviousFirstPointY, float fPreviousSecondPointX, float fPreviousSecondPointY)
	{
		float fOriginalDist = calculateDistance(fOriginalFirstPointX, fOriginalSecondPointX, fOriginalFirstPointY, fOriginalSecondPointY);
		float fPreviousDist = calculateDistance(fPreviousFirstPointX, fPreviousSecondPointX, fPreviousFirstPointY, fPreviousSecondPointY);
		
		return fPreviousDist / fOriginalDist;
	}
	
	/**
	 * True when both angles, in radians, fall in the same quarter turn, each quarter open at its
	 * lower end and closed at its upper end, so an angle of exactly 0 belongs to none.
	 */
	protected boolean isTheSameDimension(float fOriginalDegree, float fCurrentDegree)
	{
		if((fOriginalDegree > 0 && Math.PI / 2 >= fOriginalDegree &&
			fCurrentDegree > 0 && Math.PI / 2 >= fCurrentDegree) ||
			(fOriginalDegree > Math.PI / 2 && Math.PI >= fOriginalDegree && 
			fCurrentDegree > Math.PI / 2 && Math.PI >= fCurrentDegree) ||
			(fOriginalDegree > Math.PI && Math.PI * 3 / 2 >= fOriginalDegree &&
			fCurrentDegree > Math.PI && Math.PI * 3 / 2 >= fCurrentDegree) ||
			(fOriginalDegree > Math.PI * 3 / 2 && Math.PI * 2 >= fOriginalDegree && 
			fCurrentDegree > Math.PI * 3 / 2 && Math.PI * 2 >= fCurrentDegree))
		{
			Log.d("ROTATE", "SAME DIMENTION");
			return true;
		}	
		else
			return false;
	}
	
	//Degree == 0 --> 360
	protected float calculateRotationDegree(float fOriginalFirstPointX, float fOriginalFirstPointY, float fOriginalSecondPointX, float fOriginalSecondPointY,
											float fPreviousFirstPointX, float fPreviousFirstPointY, float fPreviousSecondPointX, float fPreviousSecondPointY)
	{
		// Builds the vector from the first finger to the second, with Y flipped so that up is
		// positive as in ordinary math angles.
		float fOriginalDiffX = -(fOriginalFirstPointX - fOriginalSecondPointX);
		float fOriginalDiffY = fOriginalFirstPointY - fOriginalSecondPointY;
		float fCurrentDiffX = -(fPreviousFirstPointX - fPreviousSecondPointX);
		float fCurrentDiffY = fPreviousFirstPointY - fPreviousSecondPointY;
		float fOriginalDegree, fCurrentDegree, fDiffDegree;
		
		// acos of X over length gives 0 to pi; the sign of Y below then selects the lower half,
		// and adding 2*pi maps every angle into 0 to 2*pi.
		fOriginalDegree = (float)Math.acos(fOriginalDiffX / calculateDistance(fOriginalFirstPointX, fOriginalSecondPointX, fOriginalFirstPointY, fOriginalSecondPointY));
		fCurrentDegree = (float)Math.acos(fCurrentDiffX / calculateDistance(fPreviousFirstPointX, fPreviousSecondPointX, fPreviousFirstPointY, fPreviousSecondPointY));
		Log.d("ROTATE", "original acos: " + fOriginalDegree + " current degree:" + fCurrentDegree);
		
		if(fOriginalDiffY < 0)
			fOriginalDegree = fOriginalDegree * -1;
		
		if(fCurrentDiffY < 0)
			fCurrentDegree = fCurrentDegree * -1;
		
		if(fOriginalDegree < 0)
			fOriginalDegree = (float)(fOriginalDegree + Math.PI * 2);
		
		if(fCurrentDegree < 0)
			fCurrentDegree = (float)(fCurrentDegree + Math.PI * 2);
		
		// Start minus current, so a falling angle, which is a clockwise turn on the Y-down screen,
		// comes out positive. Example: the second finger starts right of the first (angle 0) and
		// ends directly below it (3*pi/2); the difference is -270, which the wrap below turns into
		// 90, a clockwise quarter turn.
		fDiffDegree = (float)((fOriginalDegree - fCurrentDegree) * 180 / Math.PI);
		
		// Wraps the result into -180..180 so the shorter way round is reported; a turn from 350 to
		// 10 degrees gives 340 and becomes -20.
		if(fDiffDegree > 180)
			fDiffDegree -= 360;
		else if(fDiffDegree < -180)
			fDiffDegree += 360;
		
		return fDiffDegree;
	}
	
	/**
	 * Clears the first finger's positions and ID, so later lookups of the ID find no pointer and
	 * moves and ups are ignored until the next ACTION_DOWN.
	 */
	protected void resetFirstPoint(){
		mFirstPreviousX = 0;
		mFirstOriginalX = 0;
		mFirstPreviousY = 0;
		mFirstOriginalY = 0;
		mFirstPointerId = INVALID_POINTER_ID;
	}
	
	protected void resetSecondPoint(){
		mSecondPreviousX = 0;
		mSecondOriginalX = 0;
		mSecondPreviousY = 0;
		mSecondOriginalY = 0;
		mSecondPointerId = INVALID_POINTER_ID;
	}
	
	protected void setTouchMode(int mode){
		mTouchMode = mode;
		if(mode == TOUCH_MODE_MOUSE)
			Log.d("onTouch", "Mouse mode start");
		else
			Log.d("onTouch", "Gesture mode start"); 
	} 
	
	/**
	 * Sets the start and latest positions together, so the next comparison starts from zero
	 * movement.
	 */
	protected void setFirstPoint(float x, float y){
		mFirstPreviousX = x;
		mFirstOriginalX = x;
		mFirstPreviousY = y;
		mFirstOriginalY = y;
	}
	
	protected void setSecondPoint(float x , float y){
		mSecondPreviousX = x;
		mSecondOriginalX = x;
		mSecondPreviousY = y;
		mSecondOriginalY = y;
	}

	/**
	 * Makes the given pointer the only tracked finger: its ID goes in the first slot and the
	 * second slot is cleared.
	 */
	protected void enterMouseMode(float x, float y, int firstPointId){
		setTouchMode(TOUCH_MODE_MOUSE);
		mFirstPointerId = firstPointId;
		setFirstPoint(x, y);
		resetSecondPoint(); 
	}
	
	/**
	 * Leaves the first finger's data alone, so the caller must set that beforehand.
	 */
	protected void enterGestureMode(float x, float y, int secondPointId){
		setTouchMode(TOUCH_MODE_GESTURE);
		mSecondPointerId = secondPointId;
		setSecondPoint(x, y);
	}
	 
	public void updateMotion(MotionEvent ev){
		
		//get the finger state.
		final int action = ev.getAction();
		// Masking strips the pointer index bits so that POINTER_DOWN and POINTER_UP match
		// whichever finger caused them.
		final int action_code = action & MotionEvent.ACTION_MASK;
		switch(action_code){
			case MotionEvent.ACTION_DOWN:{
				final float pointX = ev.getX();
				final float pointY = ev.getY();
				final int pointID= ev.getPointerId(0);
				//Mouse mode detected.
				enterMouseMode(pointX, pointY, pointID);
						
				Log.v("PDVDRemote", "[PDVDRemote] MotionEvent.ACTION_DOWN " + "pointX = " + pointX + ", pointY = " + pointY + ", pointID = " + pointID);
				break;
			}
			
			case MotionEvent.ACTION_POINTER_DOWN:{
				Log.v("PDVDRemote", "[PDVDRemote] MotionEvent.ACTION_POINTER_DOWN");
				
				// The index of the finger that went down is carried in the action bits. A third
				// finger takes over the second slot the same way, restarting the gesture from
				// current positions and sending GESTURE_START again.
				final int idxDownPointer = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				final int idPointDownPointer = ev.getPointerId(idxDownPointer);
				
				final float xDownPointer = ev.getX(idxDownPointer);
				final float yDownPointer = ev.getY(idxDownPointer);
				// The gesture measures the first finger from where it is now, not where it landed.
				final int idxFirstPointer = ev.findPointerIndex(mFirstPointerId);
				if(INVALID_POINTER_ID != idxFirstPointer)
					setFirstPoint(ev.getX(idxFirstPointer), ev.getY(idxFirstPointer));
				//Gesture mode detected.
				enterGestureMode(xDownPointer, yDownPointer, idPointDownPointer);
				
				Log.d("onTouch", "ACTION_POINTER_DOWN, id:" + idPointDownPointer
						+ " index:" + idxDownPointer);
				
				//init gesture real time mode
				mGestureCallback.detectGesture(GESTURE_START, 0, 0);
				
				break;
			}
			
			case MotionEvent.ACTION_MOVE:{
				Log.v("PDVDRemote", "[PDVDRemote] ACTION_MOVE");
				if(TOUCH_MODE_GESTURE == mTouchMode){   //Gesture Mode
					int idxFirstPointer = ev.findPointerIndex(mFirstPointerId);
					int idxSecondPointer = ev.findPointerIndex(mSecondPointerId);
					// Both fingers must still be in the event; otherwise the move is dropped and
					// the stored positions stay as they were.
					if (INVALID_POINTER_ID != idxFirstPointer && INVALID_POINTER_ID != idxSecondPointer) { //handle gesture move
						float fCurrentFirstX = ev.getX(idxFirstPointer);
						float fCurrentFirstY = ev.getY(idxFirstPointer);
						float fCurrentSecondX = ev.getX(idxSecondPointer);
						float fCurrentSecondY = ev.getY(idxSecondPointer);

						float fFirstMinOriginalX = mFirstOriginalX - MOVEMENT_DETECT_LOWERBOUND;
						float fFirstMaxOriginalX = mFirstOriginalX + MOVEMENT_DETECT_LOWERBOUND;
						float fFirstMinOriginalY = mFirstOriginalY - MOVEMENT_DETECT_LOWERBOUND;
						float fFirstMaxOriginalY = mFirstOriginalY + MOVEMENT_DETECT_LOWERBOUND;
						
						// Latest positions are stored on every move with no threshold, and
						// ACTION_POINTER_UP later decides from these stored values rather than
						// from the positions in the lifting event.
						mFirstPreviousX = fCurrentFirstX;
						mFirstPreviousY = fCurrentFirstY;
						mSecondPreviousX = fCurrentSecondX;
						mSecondPreviousY = fCurrentSecondY;
						
						//Handle zoom
						float fScale = calculateScaleChange(mFirstOriginalX, mFirstOriginalY, mSecondOriginalX, mSecondOriginalY, 
								 									mFirstPreviousX, mFirstPreviousY, mSecondPreviousX, mSecondPreviousY); 
						//Handle rotation
						float fDegree = calculateRotationDegree(mFirstOriginalX, mFirstOriginalY, mSecondOriginalX, mSecondOriginalY,
																mFirstPreviousX, mFirstPreviousY, mSecondPreviousX, mSecondPreviousY);
						
						// The scale and angle computed above only go to the log here; the callback
						// receives them at pointer up.
						Log.v("PDVDRemote", "[PDVDRemote] MotionEvent.ACTION_MOVE " + "TOUCH_MODE_GESTURE firstX = " + fCurrentFirstX + ", firstY = " + fCurrentFirstY 
								+", secondX = " + fCurrentSecondX + ", secondY = " + fCurrentSecondY);
						
						Log.v("PDVDRemote", "[PDVDRemote] ACTION_MOVE " + "scale = " + fScale + ", degree = " + fDegree);
						
					}
				}		
				else{  //Mouse Mode
					int idxFirstPointer = ev.findPointerIndex(mFirstPointerId);
					if(INVALID_POINTER_ID != idxFirstPointer){
						final float curX = ev.getX(idxFirstPointer);
						final float curY = ev.getY(idxFirstPointer);
						//Check the movement is bigger than lower bound. Or it could be mistaken to tap.
						if(Math.abs(curX - mFirstPreviousX) > MOVEMENT_DETECT_LOWERBOUND || Math.abs(curY - mFirstPreviousY) > MOVEMENT_DETECT_LOWERBOUND){
		
							Log.d("onTouch", "MOUSE_MOVE, id: " + mFirstPointerId + " index:" + idxFirstPointer);			
							
							//handle move
							if(mMouseMode == MOUSE_MODE_RELATIVE)
								mGestureCallback.detectMove(curX - mFirstPreviousX, curY - mFirstPreviousY);
							else
								mGestureCallback.detectMove(curX, curY);
							// The reference point moves only when a move is reported, so small
							// steps add up: steps of 3 px report nothing at 3 and a change of 6 at
							// 6.
							mFirstPreviousX = curX;
							mFirstPreviousY = curY;
						}
					}
				}
				break;
			}
			
			case MotionEvent.ACTION_POINTER_UP:{//add new gesture
				Log.v("PDVDRemote", "[PDVDRemote] MotionEvent.ACTION_POINTER_UP");
				
				//Handle zoom
				float fScale = calculateScaleChange(mFirstOriginalX, mFirstOriginalY, mSecondOriginalX, mSecondOriginalY, 
										 									mFirstPreviousX, mFirstPreviousY, mSecondPreviousX, mSecondPreviousY); 
				//Handle rotation
				float fDegree = calculateRotationDegree(mFirstOriginalX, mFirstOriginalY, mSecondOriginalX, mSecondOriginalY,
														mFirstPreviousX, mFirstPreviousY, mSecondPreviousX, mSecondPreviousY);
				
				Log.v("PDVDRemote", "[PDVDRemote] MotionEvent.ACTION_POINTER_UP" + " mFirstOriginalX = " + mFirstOriginalX + ", mFirstOriginalY = " + mFirstOriginalY 
						+", mSecondOriginalX = " + mSecondOriginalX + ", mSecondOriginalY = " + mSecondOriginalY);
				
				Log.v("PDVDRemote", "[PDVDRemote] MotionEvent.ACTION_POINTER_UP" + " mFirstPreviousX = " + mFirstPreviousX + ", mFirstPreviousY = " + mFirstPreviousY 
						+", mSecondPreviousX = " + mSecondPreviousX + ", mSecondPreviousY = " + mSecondPreviousY);
				
				// Rotation takes priority, so a turn above 30 degrees is never reported as a zoom
				// even if the spacing changed. A turn of 90 gives ROTATE_CLOCKWISE with 90, -45
				// gives counter-clockwise with 45, and 10 with scale 1.5 gives ZOOM_IN.
				if(fDegree > ROTATION_DETECT_LOWERBOUND || fDegree < -ROTATION_DETECT_LOWERBOUND){
					if(fDegree > 0)
						mGestureCallback.detectRotate(ROTATE_CLOCKWISE, fDegree);
					else
						mGestureCallback.detectRotate(ROTATE_COUNTER_CLOCKWISE, -fDegree);
				}	
				else{
					// A scale of exactly 1 falls through to ZOOM_OUT.
					if(fScale > 1)
						mGestureCallback.detectZoom(ZOOM_IN, fScale);
					else
						mGestureCallback.detectZoom(ZOOM_OUT, fScale);
				}
					
					
				Log.v("PDVDRemote", "[PDVDRemote] MotionEvent.ACTION_POINTER_UP" + " GESTURE_END scale = " + fScale + ", degree = " + fDegree);		
				
				//gesture real time mode
				mGestureCallback.detectGesture(GESTURE_END, fScale, fDegree);
				
				// The lifted finger's index comes from the action bits, as on pointer down.
				final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				final int pointerId = ev.getPointerId(pointerIndex);

				
				
				Log.d("onTouch", "ACTION_POINTER_UP, id:" + pointerId + " index:" + pointerIndex);
				
				// The remaining finger becomes the mouse pointer, starting from its last stored
				// position. Lifting any pointer other than the first keeps the first. It took part in
				// the gesture, so it gets no origin and its lift is no tap.
				if(pointerId == mFirstPointerId)  //Release first point then use second pointer as main pointer.			
					
					enterMouseMode(mSecondPreviousX, mSecondPreviousY, mSecondPointerId);
				else
					enterMouseMode(mFirstPreviousX, mFirstPreviousY, mFirstPointerId);
				// NaN makes every comparison with it false, so the ACTION_UP tap test always fails
				// for this finger until a new ACTION_DOWN replaces it.
				mFirstOriginalX = Float.NaN;
				break;
			}
				
			
			case MotionEvent.ACTION_UP:{
				Log.v("PDVDRemote", "[PDVDRemote] MotionEvent.ACTION_UP");		
				
				// If the tracked ID is absent from the event, nothing is reported or reset.
				final int idxPointer = ev.findPointerIndex(mFirstPointerId);
				if(INVALID_POINTER_ID != idxPointer){
					final float curX = ev.getX(idxPointer);
					final float curY = ev.getY(idxPointer);
					
					// Previous equals Original unless a move was reported, so a drift of 3 px that
					// never passed the move threshold still rules out a tap.
					Log.d("onTouch", "ACTION_UP, id: " + mFirstPointerId + " index:" + idxPointer);

					//Check distance between current position and previous/origin position.
					if(   Math.abs(mFirstPreviousX - curX) < TAP_DETECT_UPPERBOUND 
					   && Math.abs(mFirstPreviousY - curY) < TAP_DETECT_UPPERBOUND  
					   && Math.abs(mFirstOriginalX - curX) < TAP_DETECT_UPPERBOUND 
					   && Math.abs(mFirstOriginalY - curY) < TAP_DETECT_UPPERBOUND){  //handle tap					

						// A tap is reported as a down immediately followed by an up at the lift
						// position.
						mGestureCallback.detectFingerDown(curX, curY);
						mGestureCallback.detectFingerUp(curX, curY);
					}
					else
						Log.d("onTouch", "ACTION_UPnot tap");
					
					// Clears the tracked finger so that any further moves find no pointer.
					resetFirstPoint();
				}
				break;
			}
			
			// Clears both slots without calling back; the touch mode stays as it was until the
			// next ACTION_DOWN sets it.
			case MotionEvent.ACTION_CANCEL:{
				Log.v("PDVDRemote", "[PDVDRemote] MotionEvent.ACTION_CANCEL");
				resetFirstPoint();
				resetSecondPoint();
				break;
			}
		}
	}
 
	/**
	 * True only in gesture mode, when both fingers have moved from their start points with the
	 * same sign on both axes and their displacements differ by at least 10 px on some axis; zero
	 * movement on any axis makes a product zero and the result false.
	 */
	private boolean moveTheSameDirection(float fCurrentFirstX, float fCurrentFirstY, float fCurrentSecondX, float fCurrentSecondY)
	{
		if(TOUCH_MODE_GESTURE != mTouchMode)
			return false;
		
		float fFirstFingerMoveX, fFirstFingerMoveY, fSecondFingerMoveX, fSecondFingerMoveY;
		
		fFirstFingerMoveX = fCurrentFirstX - mFirstOriginalX;
		fFirstFingerMoveY = fCurrentFirstY - mFirstOriginalY;
		fSecondFingerMoveX = fCurrentSecondX - mSecondOriginalX;
		fSecondFingerMoveY = fCurrentSecondY - mSecondOriginalY;
		
		boolean bMoveTheSameDirection;
		boolean bMovementNear;
		
		// Example: the first finger moved (5, 5) and the second (20, 8); the signs agree and the X
		// gap of 15 is not near, so the result is true. With (5, 5) and (8, 8) the moves are near
		// and the result is false.
		if((fFirstFingerMoveX * fSecondFingerMoveX > 0) && (fFirstFingerMoveY * fSecondFingerMoveY > 0) )
			bMoveTheSameDirection = true;
		else
			bMoveTheSameDirection = false;

		if(Math.abs(fFirstFingerMoveX - fSecondFingerMoveX) < 10 && Math.abs(fFirstFingerMoveY - fSecondFingerMoveY) < 10)
			bMovementNear = true;
		else
			bMovementNear = false;
		
		return bMoveTheSameDirection && !bMovementNear;
	}

}
