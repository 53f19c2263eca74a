/*
 * Shows a screen telling the user Wi-Fi is needed, with a retry button and a button that opens
 * Wi-Fi settings. setHost and setScanningParentView must be called before the fragment's activity
 * is created, because onActivityCreated skips all UI setup when no host is set. Retry goes to the
 * scanning view's retryWifi, and the settings button goes to the host's util core. Back presses
 * are not consumed here.
 */
package com.torletro.remotecontrol_free;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.torletro.customwidget.AutoResizeTextView;

public class NoWifiView extends Fragment implements FragmentControl {
    private MainActivity    mHostActivity;
    private ScanningDeviceView mScanningDeviceView;

    public void setHost(MainActivity activity){
        mHostActivity = activity;
    }
    public void setScanningParentView(ScanningDeviceView scanningView){
        mScanningDeviceView = scanningView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.need_wifi_view, container, false);
        return rootView;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // Without a host the text sizes and button listeners stay unset; the host is also what the
        // settings button calls into.
        if(mHostActivity == null) return ;
        
        initUI();
    }
    private void initUI() {
        // Runs after onCreateView, so getView() returns the inflated need_wifi_view layout; the
        // casts require these ids to be AutoResizeTextView and Button views in that layout.
        AutoResizeTextView titleText = (AutoResizeTextView) getView().findViewById(R.id.wifiHintTitleText);
        titleText.setTextSize(70);//FIXME: should not use fixed font size
        titleText.setMaxLines(1);
        AutoResizeTextView descText = (AutoResizeTextView) getView().findViewById(R.id.wifiHintDescText);
        descText.setTextSize(60);//FIXME: same as above
        descText.setMaxLines(1);
    	AutoResizeTextView retryText = (AutoResizeTextView) getView().findViewById(R.id.retryBtnText);
    	retryText.setTextSize(100);//FIXME: same as above
    	retryText.setMaxLines(1);
    	   
    	OnClickListener buttonOnClick = new OnClickListener(){

            @Override
            public void onClick(View v) {
                // Both buttons share one listener, so it picks the action by view id. Retry also
                // needs setScanningParentView to have been called, since only mHostActivity is
                // checked before the listeners are wired.
                switch(v.getId()) 
                {
                case R.id.retryBtn:
                    mScanningDeviceView.retryWifi();
                	break;
                case R.id.WifiSetting:
                	mHostActivity.getMainUtilCore().openWifiSetting();
                	break;
            }
        }

        };

        int idResArr[] = {R.id.retryBtn, R.id.WifiSetting};
        for(int res: idResArr){
            Button btn = (Button) getView().findViewById(res);
            btn.setOnClickListener(buttonOnClick);
        }
    	  
    }

    //FragmentControl
    @Override
    public boolean onBackPressed() {
        // Returning false leaves handling of the back press to the host.
        return false;
    }

}
