/*
 * Fragment shown while scanning: it inflates the scanning layout, starts a frame animation on its
 * image and sets size and line limits on two auto-resizing labels. The setup runs in
 * onActivityCreated, and only if setHost has already given it a host activity; back presses are
 * never consumed.
 */
package com.torletro.remotecontrol_free;

import android.app.Fragment;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torletro.customwidget.AutoResizeTextView;

public class ScanningView extends Fragment implements FragmentControl{
	
	private MainActivity mHostActivity;
	
	public void setHost(MainActivity host){
		mHostActivity = host;
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.scanning_view, container, false);
	}
	
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a host the view stays as inflated, so no animation runs and the labels keep
        // their layout defaults.
        if(mHostActivity==null){
        	return;
        }
        initUI();
    }


	private void initUI(){		
		final ImageView scanningImg = (ImageView) getView().findViewById(R.id.scanningImg);
		// load the animation as a background of img view
		scanningImg.setBackgroundResource(R.drawable.scanning_anim);
		
		// get the background, which has been compiled to an AnimationDrawable object
		final AnimationDrawable frameAnimation =	(AnimationDrawable) scanningImg.getBackground();
		
		// start the animation
		scanningImg.post(new Runnable() {
			public void run() {
				// Posting defers start until the view's message queue runs it, after the view is
				// attached; starting the animation directly during setup may leave it on its first
				// frame.
				frameAnimation.start();
			}
		});
				
		
		AutoResizeTextView lookingText = (AutoResizeTextView) getView().findViewById(R.id.lookingText);
		// Both labels start from size 70; the looking text is held to one line while the guide
		// text may wrap to two.
		lookingText.setTextSize(70);
		lookingText.setMaxLines(1);
		
		AutoResizeTextView guideText = (AutoResizeTextView) getView().findViewById(R.id.guideText);
		guideText.setTextSize(70);
		guideText.setMaxLines(2);
		
	}


	/**
	 * @return True if perform BACK action otherwise False.
	 */
	@Override
	public boolean onBackPressed() {
		return false;
	}



}
