package com.torletro.remotecontrol_free;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Turns raw touches into listener callbacks: a tap, a 500 ms long press, one-finger drag deltas
 * and two-finger zoom and rotate steps.
 */
public class GestureView extends View {
    class Point{
    	public Point(float x, float y){
    		mX = x;
    		mY = y;
    	}
    	public float mX;
    	public float mY;
    }
    
    private static final int MODE_NONE = 0;
    private static final int MODE_PLACE = 1;
    private static final int MODE_DRAG = 2;
    private static final int MODE_ZOOM = 3;
    
    private float newX;
    private float newY;
    
    private float startX;
    private float startY;
    
    float mDistance = 0;
    float mDegree = 0;

    Timer mTimer = new Timer();

    /**
     * The first finger down sets PLACE. Leaving the click box moves PLACE to DRAG, and a second
     * pointer switches to ZOOM. The long press, pointer up, finger up and cancel all reset to NONE.
     */
    private int mMode = MODE_NONE;
    /**
     * Define the threshold to issue DRAG listener update
     */
    private float mThreshold = 4.0f;
    private float mSensitive = 1.0f;
    /**
     * Define the threshold for click action
     */
    private int mClickThreshold = 3;

    private int mRotateThreshold = 80;
    
    private int mZoomThreshold = 30;


    private GestureViewListener mListener;
    public void setGestureListener(GestureViewListener listener) {
        mListener = listener;
    }
    
    public void setThreshold(int t){
    	mThreshold = t;
    }
    public void setSensitive(int t){
    	mSensitive = t;
    }
    
	public GestureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no listener set, touches are not consumed.
		if (mListener == null) {
		    return false;
		}

        // No action for more than 2 points
        if (event.getPointerCount() > 2) {
            return true;
        }
		
		newX = event.getX();
		newY = event.getY();
		Boolean moved = false;
		
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
	        case MotionEvent.ACTION_DOWN:
	        	mListener.onActionDown();
	        	startLongClickTimer();
	            startX = newX;
	            startY = newY;
	            mMode = MODE_PLACE;
	            break;
	        case MotionEvent.ACTION_POINTER_DOWN:
				cancelLongClickTimer();
	        	mMode = MODE_ZOOM;
	        	mDistance = distanceOf2Point(event);
	        	Point point = midOf2Point(event);
	        	mDegree = degreeOf2Point(event, point);
	        	break;
	        case MotionEvent.ACTION_POINTER_UP:
	        	mMode = MODE_NONE;
	        	break;

	        case MotionEvent.ACTION_MOVE:
	        	// A move only counts once it exceeds mClickThreshold (3 px) on either axis,
	        	// measured from the current reference point.
	        	moved = Math.abs(startX - newX)>mClickThreshold || Math.abs(startY - newY)>mClickThreshold;
	        	if(mMode==MODE_PLACE && moved){
	        		mMode = MODE_DRAG;
	        	} if(moved) {
	        	    cancelLongClickTimer();
	        	}
	        	if(mMode == MODE_DRAG) {
		            float x = newX - startX;
		            float y = newY - startY;
	            	// Deltas are only reported once they reach mThreshold. The reference point
	            	// then jumps to the current position, so each update is relative to the last
	            	// one reported. For example, start 100 and now 106 with sensitivity 1 gives x
	            	// = 6, and start becomes 106.
	            	if (Math.abs(x)>=mThreshold || Math.abs(y)>=mThreshold){
	    	            mListener.onGestureUpdate(x*mSensitive, y*mSensitive);
	    	            startX = newX;
	    	            startY = newY;
	            	}
	            }
	        	else if(event.getPointerCount() == 2){
	        		float distance = distanceOf2Point(event);
	        		// Fires one zoom step per change of more than 30 px in finger spacing.
	        		// Resetting mDistance makes the next step measure from here.
	        		if(Math.abs(distance - mDistance) > mZoomThreshold){
		            	if(distance-mDistance < 0){
		            		// zoom out
		            		mListener.onZoom(0);
    	    			}
		            	else{
		            		// zoom in
		            		mListener.onZoom(1);
    	    			}
		            	mDistance = distance;
	        		}
	        		// Likewise one rotate step per turn of more than 80 degrees, the turn taken in
	        		// -180..180: counter-clockwise on screen (positive) rotates left (0), else right (1).
	        		float degree = degreeOf2Point(event, midOf2Point(event));
	        		float turn = (degree - mDegree + 540) % 360 - 180;
	        		if(Math.abs(turn) > mRotateThreshold){
	        			mListener.onRotate(turn > 0 ? 0 : 1);
	        			mDegree = degree;
	        		}
	            }
	            break;
	        case MotionEvent.ACTION_UP:
	        	mListener.onActionUp();
	        	cancelLongClickTimer();
	            // A click needs the mode still to be PLACE, meaning no drag, no second pointer and
	            // no fired long press, and the finger must lift inside the click box.
	            if (mMode == MODE_PLACE
	            && Math.abs(startX - newX)<mClickThreshold
	            && Math.abs(startY - newY)<mClickThreshold ) {
	            	mListener.onClick();
	            }
	            mMode = MODE_NONE;
                break;
	        case MotionEvent.ACTION_CANCEL:
	        	cancelLongClickTimer();
	        	mMode = MODE_NONE;
	        	break;
        }
        
        
        
        return true; // indicate event was handled
	}

    public void startLongClickTimer() {
        // A new Timer is created on every press because a cancelled Timer cannot schedule again.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Handed to the UI thread, where touches are handled. A press that ended or moved
                // meanwhile left PLACE and gets no long click; else clearing the mode keeps the
                // following finger up from also reporting a click.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mMode == MODE_PLACE) {
                            mMode=MODE_NONE;
                            mListener.onLongClick();
                        }
                    }
                });
            }
        }, 500);
    }

    public void cancelLongClickTimer() {
        mTimer.cancel();
    }

    public Point midOf2Point(float x1, float y1, float x2, float y2){
    	return new Point((x1+x2)/2, (y1+y2)/2);
    }
    
    public Point midOf2Point(MotionEvent event){
    	return new Point((event.getX(0)+event.getX(1))/2, (event.getY(0)+event.getY(1))/2);
    }
    
    public float degreeOf2Point(float x1, float y1, float x2, float y2){
    	// atan2 takes the x difference first, so the angle is measured from the y axis. For
    	// example, points that differ only in x give ±90.
    	Double degree = Math.toDegrees(Math.atan2(x1-x2, y1-y2));
    	return degree.floatValue();
    }
    
    public float degreeOf2Point(MotionEvent event, Point p){
    	Double degree = Math.toDegrees(Math.atan2(event.getX(0) - p.mX, event.getY(0) - p.mY));
    	return degree.floatValue();
    }
    
    /**
     * Requires at least two pointers, since it reads indexes 0 and 1.
     */
    public float distanceOf2Point(MotionEvent event){
    	float x = event.getX(0) - event.getX(1);
    	float y = event.getY(0) - event.getY(1);
    	return (float) Math.sqrt(x*x + y*y);
    }
}
