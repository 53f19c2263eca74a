/*
 * Collects a four-digit passcode from an on-screen keypad and passes it to the scanning view to
 * reconnect to the remote server. Keypad taps add digits through onUpdatePass and delete steps
 * mInputCount back. Every change redraws the four dots from mInputCount. The host and scanning
 * view must be set before onActivityCreated, or the keypad is never wired. Cancel and back both
 * return to the scanning view.
 */
package com.torletro.remotecontrol_free;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.torletro.customwidget.AutoResizeTextView;

import java.util.Arrays;

public class PasswordView extends Fragment implements FragmentControl {
    private MainActivity    mHostActivity;
    private ScanningDeviceView mScanningDeviceView;

    //Updated passcode
    private int mInputCount = 0;
    /**
     * Holds digits by position, and only the first mInputCount entries count as entered. Stale
     * entries past that count are not cleared; the next tap at that position overwrites them.
     */
    private int[] mPasscode = new int[4];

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
        View rootView = inflater.inflate(R.layout.password_view, container, false);
        return rootView;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        if(mHostActivity == null) return ;

        initUI();
        // Draws the dots for the current mInputCount, all empty when nothing has been entered yet.
        updatePasscodeDot();//init..
    }

	private void initUI() {
        OnClickListener buttonOnClick = new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The twelve clickable views (cancel, delete and ten digit buttons) share this
				// listener, so it maps each id to its action or digit; any other id is ignored.
				switch (v.getId()) {
				case R.id.cancelText:
					mHostActivity.changeView(ViewIDConstant.VIEWID_SCANNING);
					break;
				case R.id.deleteText:
					onDelete();
					break;
				case R.id.passImgBtn0:
					onUpdatePass(0);
					break;
				case R.id.passImgBtn1:
					onUpdatePass(1);
					break;
				case R.id.passImgBtn2:
					onUpdatePass(2);
					break;
				case R.id.passImgBtn3:
					onUpdatePass(3);
					break;
				case R.id.passImgBtn4:
					onUpdatePass(4);
					break;
				case R.id.passImgBtn5:
					onUpdatePass(5);
					break;
				case R.id.passImgBtn6:
					onUpdatePass(6);
					break;
				case R.id.passImgBtn7:
					onUpdatePass(7);
					break;
				case R.id.passImgBtn8:
					onUpdatePass(8);
					break;
				case R.id.passImgBtn9:
					onUpdatePass(9);
					break;
				}
			}
        };

        AutoResizeTextView titleText = (AutoResizeTextView) getView().findViewById(R.id.titleText);
        titleText.setTextSize(70);
        titleText.setMaxLines(1);//FIXME: should not use fixed font size
    	AutoResizeTextView hintText = (AutoResizeTextView) getView().findViewById(R.id.hintText);
    	hintText.setTextSize(50);//FIXME: same as above
    	hintText.setMaxLines(1);

    	AutoResizeTextView cancelText = (AutoResizeTextView) getView().findViewById(R.id.cancelText);
    	cancelText.setTextSize(50);//FIXME: same as above
    	cancelText.setMaxLines(1);
        cancelText.setOnClickListener(buttonOnClick);
    	   
    	AutoResizeTextView deleteText = (AutoResizeTextView) getView().findViewById(R.id.deleteText);
    	deleteText.setTextSize(50);//FIXME: same as above
    	deleteText.setMaxLines(1);
        deleteText.setOnClickListener(buttonOnClick);

        int idResArr[] = {
                R.id.passImgBtn0, R.id.passImgBtn1, R.id.passImgBtn2, R.id.passImgBtn3,
                R.id.passImgBtn4, R.id.passImgBtn5, R.id.passImgBtn6, R.id.passImgBtn7,
                R.id.passImgBtn8, R.id.passImgBtn9 };
        for(int res: idResArr){
            ImageButton btn = (ImageButton) getView().findViewById(res);
            btn.setOnClickListener(buttonOnClick);
        }

        int textResArr[] ={
                R.id.passBtn0Text, R.id.passBtn1Text, R.id.passBtn2Text, R.id.passBtn3Text,
                R.id.passBtn4Text, R.id.passBtn5Text, R.id.passBtn6Text, R.id.passBtn7Text,
                R.id.passBtn8Text, R.id.passBtn9Text };
        for(int res: textResArr){
            AutoResizeTextView btnText = (AutoResizeTextView) getView().findViewById(res);
            btnText.setTextSize(40);//FIXME: same as above
            btnText.setMaxLines(1);
        }
	}
    //FragmentControl
    @Override
    public boolean onBackPressed() {
        mHostActivity.changeView(ViewIDConstant.VIEWID_SCANNING);
        // Returns true so the host treats the back press as handled after switching to the
        // scanning view.
        return true;
    }

	private void onUpdatePass(int inputNumber) {
		if(inputNumber < 0){//cancel..
			mInputCount = 0;
		}else{
			// Once four digits are in, further digit taps do nothing until delete lowers the
			// count.
			if (mInputCount == 4) {
				return;
			}
			mPasscode[mInputCount] = inputNumber;
			mInputCount++;
			
			// The passcode is sent each time the count reaches four, so deleting and retyping the
			// last digit sends it again.
			if(mInputCount == 4){
		        // For {1,2,3,4}, Arrays.toString gives "[1, 2, 3, 4]"; removing commas, brackets
		        // and spaces leaves "1234". Each entry is a single digit 0 to 9, so the result is
		        // always four characters.
		        String passcode = Arrays.toString(mPasscode).replace(",", "").replace("[", "").replace("]","").replace(" ", "");
	    		mScanningDeviceView.reConnectRemoteServerWithPass(passcode);
	    	}
		}

        updatePasscodeDot();
	}
	
	private void onDelete() {
		// Returning at zero keeps mInputCount from going negative.
		if(mInputCount == 0) return ;
		mInputCount--;

		updatePasscodeDot();
	}
	private void updatePasscodeDot(){

	    int idResArr[] = {
                R.id.passDot1, R.id.passDot2, R.id.passDot3, R.id.passDot4 };
	    for(int i=0;i<idResArr.length;i++){
	        ImageView dot = (ImageView)getView().findViewById(idResArr[i]);
	        // Dots with an index below mInputCount are shown filled. For example, with a count of
	        // 2, dots 1 and 2 use the filled image and dots 3 and 4 use the empty one.
	        if(i >= mInputCount){
	            dot.setImageResource(R.drawable.password__passcode_spot_n);
	        }else{
	            dot.setImageResource(R.drawable.tutorial__pagedot_p);
	        }
	    }
	}
}
