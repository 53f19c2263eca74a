/*
 * Fragment that lets the user pick a media module on the connected player and then opens the
 * control panel. Five image buttons share one click listener that maps the button id to a module
 * name, sends it through the current ServiceRemoteControl and picks which control panel tab opens
 * first, based on the player app version. A one-shot layout listener on the host's bottom bar
 * balances the module label sizes. setHost must be called before onCreate for that listener to be
 * installed, and before onActivityCreated for the UI to be set up at all.
 */
package com.torletro.remotecontrol_free;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;

import com.torletro.customwidget.AutoResizeTextView;
import com.torletro.customwidget.AutoSizeRelativeLayout;

public class SelectModuleView extends Fragment implements FragmentControl{
	
	private MainActivity mHostActivity;
	/**
	 * Set once label sizes are balanced; reset in onAttach so a fragment that is attached again
	 * balances its labels anew.
	 */
	private Boolean mHasAdjustUI = false;
	/**
	 * The layout listener this fragment put on the host's bottom bar, taken off in onDestroy.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;
	
	public void setHost(MainActivity host){
		mHostActivity = host;
	}
	
	/**
	 * Looks up the current service on every call rather than caching it, so each click goes to
	 * whichever player is current at that moment.
	 */
	public ServiceRemoteControl getServiceRemoteCtrl(){
		return mHostActivity.getUPnPServiceHelper().getCurrentServiceRemoteControl();
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);        
        mHasAdjustUI = false;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The listener is only installed when a host is already set, which also means
		// mHostActivity is non-null whenever onDestroy finds a listener to remove.
		if(mHostActivity != null){
			AutoSizeRelativeLayout bottomBar = (AutoSizeRelativeLayout) mHostActivity.findViewById(R.id.bottomBar);
			bottomBar.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener(){
				@Override
				public void onGlobalLayout() {
					// The bar's tree lays out many times; this flag makes later callbacks no-ops
					// once BalanceTextSize reports success, and until then it retries on every
					// layout pass.
					if(!mHasAdjustUI){
						int[] ids = new int[]{R.id.moduleMovieText, R.id.moduleVideoText, R.id.modulePhotoText,
								R.id.moduleMusicText, R.id.moduleDeviceText};
						if(Utility.BalanceTextSize(SelectModuleView.this.getView(), ids)){
							mHasAdjustUI = true;
						}
					}
				}
			});
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The bar outlives this fragment, so the listener must not stay on it.
		if(mLayoutListener != null){
			mHostActivity.findViewById(R.id.bottomBar).getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
		}
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.module_select_view, container, false);
	}
	
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(mHostActivity==null){
        	return;
        }
        initUI();
    }


	private void initUI(){
		// One listener serves all five buttons; onSelectModule tells them apart by the clicked
		// view's id.
		View.OnClickListener btnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSelectModule(v.getId());
			}
		};
		
		int[] controlBtnList = new int[]{
				R.id.movieBtn, 
				R.id.videoBtn, 
				R.id.photoBtn, 
				R.id.musicBtn, 
				R.id.deviceBtn,	
				};

		for(int i = 0; i < controlBtnList.length; i++)
		{
			ImageButton imgBtn = (ImageButton) getView().findViewById(controlBtnList[i]);
			imgBtn.setOnClickListener(btnClickListener);
		}		
		
		int[] textIDList = new int[]{
				R.id.moduleMovieText, 
				R.id.moduleVideoText, 
				R.id.modulePhotoText, 
				R.id.moduleMusicText, 
				R.id.moduleDeviceText,
				R.id.rateThisAppText
				};
		
		// The rate-this-app label is sized here along with the five module labels, whether or not
		// the block below makes it visible.
		for(int i = 0; i < textIDList.length; i++)
		{
			AutoResizeTextView arTextView = (AutoResizeTextView) getView().findViewById(textIDList[i]);
			arTextView.setTextSize(100);
			arTextView.setMaxLines(2);
		}
		
		// Add rate this app button if the app support it
        if (mHostActivity.getMainUtilCore().isEnableShowRateAPP())
        {
            // Icon and text each get their own listener, both calling rateThisAPP; when the
            // feature is off, both keep the visibility the layout gives them.
            int[] idRateThisAppList = new int[] { R.id.rateThisAppIcon, R.id.rateThisAppText };
            
            for (int i = 0; i < idRateThisAppList.length; i++)
            {
                View rateThisApp = getView().findViewById(idRateThisAppList[i]);
                rateThisApp.setVisibility(View.VISIBLE);
                rateThisApp.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mHostActivity.getMainUtilCore().rateThisAPP();
                    }
                });
            }            
        }
	}
	
	private void onSelectModule(int moduleBtnId){
		switch(moduleBtnId){
		case R.id.movieBtn:			
			getServiceRemoteCtrl().selectModule("Movie");
			break;
		case R.id.videoBtn:
			getServiceRemoteCtrl().selectModule("Video");
			break;
		case R.id.photoBtn:
			getServiceRemoteCtrl().selectModule("Photo");
			break;
		case R.id.musicBtn:
			getServiceRemoteCtrl().selectModule("Music");
			break;
		case R.id.deviceBtn:
			getServiceRemoteCtrl().selectModule("Device");
			break;
		// An unknown id sends no module, yet the panel choice and the view change below still
		// happen.
		default:
			
			break;
		}
		
		// From app version 16.0 on, every module opens on menu navigation; older players open on
		// menu navigation only for Movie and on mouse control otherwise, e.g. version 15 with
		// Photo gives VIEW_PANEL_ID_MOUSE_CONTROL.
		if(mHostActivity.getUPnPServiceHelper().getCurrentServicePlayerInfo().mAppVersion>=16.0){
			mHostActivity.getViewConfigHelper().controlPanelFirstSelectModule = ControlPanelView.VIEW_PANEL_ID_MENU_NAVIGATION;
		}
		else{
			if (moduleBtnId == R.id.movieBtn) {
				mHostActivity.getViewConfigHelper().controlPanelFirstSelectModule = ControlPanelView.VIEW_PANEL_ID_MENU_NAVIGATION;
			}
			else{
				mHostActivity.getViewConfigHelper().controlPanelFirstSelectModule = ControlPanelView.VIEW_PANEL_ID_MOUSE_CONTROL;
			}
		}
		
		mHostActivity.changeView(ViewIDConstant.VIEWID_CONTROL_PANEL);
	}
	
	/**
	 * @return True if perform BACK action otherwise False.
	 */
	@Override
	public boolean onBackPressed() {
		// On players at version 16.0 or later, back returns to the control panel and is reported
		// as handled; older players leave back handling to the caller.
		if(mHostActivity.getUPnPServiceHelper().getCurrentServicePlayerInfo().mAppVersion>=16.0){
			mHostActivity.changeView(ViewIDConstant.VIEWID_CONTROL_PANEL);
			return true;
		}
		return false;
	}
	
	
}
