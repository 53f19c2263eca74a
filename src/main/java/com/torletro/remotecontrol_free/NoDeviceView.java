/*
 * Shows the no-device-found hint, with a Retry button and a link to the tutorial. setHost must run
 * before onActivityCreated, or no text is sized and no clicks are wired. Retry calls back into the
 * parent ScanningDeviceView set by setScanningParentView. The link flags the tutorial to skip its
 * welcome, then switches the activity to the tutorial view.
 */
package com.torletro.remotecontrol_free;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.torletro.customwidget.AutoResizeTextView;

public class NoDeviceView extends Fragment implements FragmentControl {
	
    ///////////////////////////////////////////////////////////////////////////
	
	private MainActivity mHostActivity;
	/**
	 * Parent scanning view that Retry refreshes; it must be set before Retry is tapped.
	 */
	private ScanningDeviceView mScanningDeviceView;

	///////////////////////////////////////////////////////////////////////////
	
	public void setHost(MainActivity host) {
		mHostActivity = host; 
	}
	
	public void setScanningParentView(ScanningDeviceView ScanDeviceView){
	    mScanningDeviceView = ScanDeviceView;
	}

	///////////////////////////////////////////////////////////////////////////
    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.no_device_view, container, false);       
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

	@Override
    public boolean onBackPressed() {
        return false;
    }

	///////////////////////////////////////////////////////////////////////////
	
	private void initUI() {
		
		AutoResizeTextView titleTV;
		
		// Screen title
		titleTV = (AutoResizeTextView)getView().findViewById(R.id.noDeviceHintTitleText);
		// Each AutoResizeTextView gets a starting size and a line limit: titles and button labels
		// use one line, and the description may wrap to two.
		titleTV.setTextSize(70.f);
		titleTV.setMaxLines(1);
		
		titleTV = (AutoResizeTextView)getView().findViewById(R.id.noDeviceHintDescText);
		titleTV.setTextSize(60.f);
		titleTV.setMaxLines(2);
		
		// RetryButton
		titleTV = (AutoResizeTextView)getView().findViewById(R.id.retryBtnText);
		titleTV.setTextSize(100.f);
		titleTV.setMaxLines(1);
		
		// link to Tutorial Page
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.learnMoreLink:
                    // The flag is set before changeView so the tutorial view can read it when it
                    // is created.
                    mHostActivity.getViewConfigHelper().tutorialPageHideWelcome = true;
                    mHostActivity.changeView(ViewIDConstant.VIEWID_TUTORIAL);
                    break;
                case R.id.retryBtn:
                    mScanningDeviceView.refresh();
                    break;
                }
            }
        };
        
        AutoResizeTextView learnMoreLink = (AutoResizeTextView) getView().findViewById(R.id.learnMoreLink);
        learnMoreLink.setTextSize(100f);
        learnMoreLink.setMaxLines(1);
        learnMoreLink.setOnClickListener(listener);
        
        Button retryBtn = (Button) getView().findViewById(R.id.retryBtn);
        retryBtn.setOnClickListener(listener);
	}
	
	///////////////////////////////////////////////////////////////////////////
}
