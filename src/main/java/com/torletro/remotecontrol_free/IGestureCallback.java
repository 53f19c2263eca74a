/*
 * Receiving end of the detector's output: single-finger moves and taps, gesture start and end, and
 * the zoom or rotation measured between them.
 */
package com.torletro.remotecontrol_free;

public interface IGestureCallback {
	
	 void detectMove(float x, float y) ;
	 
	 void detectZoom(int mode, float scale) ;
	 void detectRotate(int mode, float degree) ;
	 void detectGesture(int mode, float scale, float degree);
	 void detectFingerDown(float x, float y) ;
     void detectFingerUp(float x, float y) ;
     void fingerTrace(float fromX, float fromY, float toX, float toY);
}
