/*
 * Turns touch gestures on two GestureViews into remote mouse commands. One surface sends pointer
 * moves, clicks, zoom and rotate; the other sends wheel steps. Each callback fetches the current
 * remote-control service from the host's UPnP helper at call time, so commands go to whichever
 * device is current.
 */
package com.torletro.remotecontrol_free;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MouseControlView extends Fragment {

	private static final String TAG = "MouseControlView";
	
	private MainActivity mHostActivity;
	/**
	 * Fixed wheel amount sent with every scroll update; only its sign changes.
	 */
	private int mScrollOffset = 120;

	public void setHost(MainActivity host) {
		mHostActivity = host;
    }

    public ServiceRemoteControl getServiceRemoteCtrl() {
       return mHostActivity.getUPnPServiceHelper().getCurrentServiceRemoteControl();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mouse_control_view, container, false);
        return v;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if(mHostActivity == null) { // host not set yet
            return;
        }

		initUI();
	}
	
	private void initUI() {
		((GestureView)getView().findViewById(R.id.gestureView)).setGestureListener(new GestureListener());
		((GestureView)getView().findViewById(R.id.scrollGestureView)).setGestureListener(new ScrollGestureListener());
    }


    class ScrollGestureListener extends GestureViewListener {
		@Override
		public void onGestureUpdate(float offsetX, float offsetY){
            int repeat = mScrollOffset;
            // Upward scroll amounts are negated. For example, offsetY 5 sends -120, while offsetY
            // -3 or 0 sends +120, so a zero offset still scrolls.
            if(offsetY > 0) repeat *= -1;
            getServiceRemoteCtrl().sendMouseWheel(repeat);
		}
    }


	class GestureListener extends GestureViewListener {
		@Override
		public void onGestureUpdate(float offsetX, float offsetY){
			// The casts truncate toward zero, so 3.8 becomes 3 and -2.6 becomes -2, and movement
			// smaller than one unit sends (0, 0).
			getServiceRemoteCtrl().sendMouseMove((int)offsetX, (int)offsetY);
		}

		@Override
		public void onClick(){
			getServiceRemoteCtrl().sendMouseLClick();
		}

        @Override
		public void onLongClick(){
			getServiceRemoteCtrl().sendMouseRClick();
		}

		@Override
        public void onZoom(int distance){
            // Zooms out only when distance is exactly 0; every other value zooms in.
            if(distance == 0) getServiceRemoteCtrl().zoomOut();
            else  getServiceRemoteCtrl().zoomIn();
        }

        @Override
        public void onRotate(int angle){
            // Rotates left only when angle is exactly 0; every other value rotates right.
            if(angle == 0) getServiceRemoteCtrl().rotateLeft();
            else  getServiceRemoteCtrl().rotateRight();
        }
	}
}
