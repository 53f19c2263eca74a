/*
 * Fragment with four tabs (menu navigation, playback, mouse and keyboard) that swaps a child
 * fragment into its container when a tab is clicked. setHost must come before onCreate and
 * onActivityCreated, which use the host for preferences, view configuration and the bottom bar.
 * Child fragments are created on first request and cached by panel id, so switching back to a tab
 * reuses the same instance. changeView also highlights the chosen tab and shows a one-time info
 * view on the first visit to some panels. It then tells the host whether to show the info button,
 * depending on the connected player's app version.
 */
package com.torletro.remotecontrol_free;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.torletro.customwidget.AutoResizeTextView;
import com.torletro.customwidget.AutoSizeLinearLayout;
import com.torletro.customwidget.AutoSizeRelativeLayout;

import java.util.HashMap;

public class ControlPanelView extends Fragment implements FragmentControl{

	/**
	 * Panel ids double as indexes into tabImgBtnIDList; updateTabBtnStatus relies on this to
	 * highlight the right tab.
	 */
	static int VIEW_PANEL_ID_MENU_NAVIGATION = 0;
	static int VIEW_PANEL_ID_PLAYBACK_CONTROL = 1;
	static int VIEW_PANEL_ID_MOUSE_CONTROL = 2;
	static int VIEW_PANEL_ID_KEYBOARD = 3;

	private int mCurrentView = 0;
	private int mEnterAnim = 0;
	private int mExitAnim = 0;
	
	private MainActivity mHostActivity = null;
	
	private PreferencesManager mPreferenceMgr = null;
	private ViewConfigHelper mViewConfigHelper = null;
	
	final int[] tabImgBtnIDList = new int[] {
			R.id.navigationTabBtn,
			R.id.playbackTabBtn,
			R.id.mouseTabBtn,
			R.id.keyboardTabBtn
	};
	
	/**
	 * Maps a panel id to its child fragment; getPanelView fills it on first use.
	 */
	private HashMap mControlPanelViewMap = new HashMap<Integer, Fragment>();
	/**
	 * Set once the tab labels' text sizes have been balanced. onAttach resets it, so a re-attached
	 * fragment balances them again.
	 */
	private Boolean mHasAdjustUI = false;
	/**
	 * The layout listener this fragment put on the host's bottom bar, taken off in onDestroy.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;
	
	public ControlPanelView() {
		
	}
	
	public void setHost(MainActivity mainActivity) {
		mHostActivity = mainActivity;
		mPreferenceMgr = mHostActivity.getPreferenceMgr();
		mViewConfigHelper = mHostActivity.getViewConfigHelper();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mHasAdjustUI = false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (mHostActivity != null) {
			AutoSizeRelativeLayout bottomBar = (AutoSizeRelativeLayout)mHostActivity.findViewById(R.id.bottomBar);
			// Balancing is retried on each global layout of the bottom bar until
			// Utility.BalanceTextSize reports success. After that the listener stays registered
			// but does nothing.
			bottomBar.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					if (!mHasAdjustUI) {
						int[] tabTextViewIds = new int[] {
							R.id.tabNavigationText,
							R.id.tabPlaybackText,
							R.id.tabMouseText,
							R.id.tabKeyboardText
						};
						if (Utility.BalanceTextSize(getView(), tabTextViewIds)) {
							mHasAdjustUI = true;
						}
					}
				}
			});
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The bar outlives this fragment, so the listener must not stay on it.
		if (mLayoutListener != null) {
			mHostActivity.findViewById(R.id.bottomBar).getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.control_panel_view, container, false);
		return v;
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		
		super.onActivityCreated(savedInstanceState);
		
		if(mHostActivity == null){
			return;
		}
		
		initUI();		
	}
	
	private void initUI(){
		
		AutoResizeTextView textView;
		int[] tabTextViewIds = new int[] {
			R.id.tabNavigationText,
			R.id.tabPlaybackText,
			R.id.tabMouseText,
			R.id.tabKeyboardText
		};
		
		for(int id = 0; id < tabTextViewIds.length; id++) {
			textView = (AutoResizeTextView) getView().findViewById(tabTextViewIds[id]);
			textView.setTextSize(70);
			textView.setMaxLines(1);
		}
		
		View.OnClickListener clickedListener  = new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				
				switch (v.getId()) {
				case R.id.navigationTabBtn:
					ControlPanelView.this.changeView(VIEW_PANEL_ID_MENU_NAVIGATION);
		            break;
		        case R.id.playbackTabBtn:
		        	ControlPanelView.this.changeView(VIEW_PANEL_ID_PLAYBACK_CONTROL);
		            break;
		        case R.id.mouseTabBtn:
		        	ControlPanelView.this.changeView(VIEW_PANEL_ID_MOUSE_CONTROL);
		            break;
		        case R.id.keyboardTabBtn:
		        	ControlPanelView.this.changeView(VIEW_PANEL_ID_KEYBOARD);
		            break;
		        default:
		        	break;
				}
			}
		};
		
		AutoSizeLinearLayout btnBack;
		for(int id = 0; id < tabImgBtnIDList.length; id++){
			btnBack = (AutoSizeLinearLayout) getView().findViewById(tabImgBtnIDList[id]);
			btnBack.setOnClickListener(clickedListener);
		}

		// restore view state
		changeView(mViewConfigHelper.controlPanelFirstSelectModule);
		
		updateTabBtnStatus();
		
	}
	
	public int getCurrentViewID(){
		return mCurrentView;
	}	
	
	/**
	 * Any id other than 0, 1 or 2 falls to the keyboard branch and is cached under that id.
	 * PlaybackControlView also receives this fragment, alongside the host.
	 */
	private Fragment getPanelView(int panelType){
		Fragment resultFrag = null;
		if(mControlPanelViewMap.containsKey(panelType)){
			resultFrag = (Fragment)mControlPanelViewMap.get(panelType);
		}
		else{
			if(panelType == VIEW_PANEL_ID_MENU_NAVIGATION){
				MenuNavigationView view = new MenuNavigationView();
				view.setHost(mHostActivity);
				resultFrag = view;
				mControlPanelViewMap.put(panelType, view);
			}
			else if(panelType == VIEW_PANEL_ID_PLAYBACK_CONTROL){
				PlaybackControlView view = new PlaybackControlView();
				view.setHost(mHostActivity, this);
				resultFrag = view;
				mControlPanelViewMap.put(panelType, view);
			}
			else if(panelType == VIEW_PANEL_ID_MOUSE_CONTROL){
				MouseControlView view = new MouseControlView();
				view.setHost(mHostActivity);
				resultFrag = view;
				mControlPanelViewMap.put(panelType, view);
			}
			else{
                KeyBoardView view = new KeyBoardView();
                view.setHost(mHostActivity);
                resultFrag = view;
                mControlPanelViewMap.put(panelType, view);
			}
		}
		
		return resultFrag;
	}
	
	private void updateTabBtnStatus() {
		for (int id = 0; id < tabImgBtnIDList.length; id++) {
			AutoSizeLinearLayout btnBack = (AutoSizeLinearLayout) getView().findViewById(tabImgBtnIDList[id]);
			if(id == mCurrentView){
				btnBack.setBackgroundResource(R.drawable.controlpanel__tabs_bg_s);
			}
			else{
				// A resource id of 0 removes the tab's background.
				btnBack.setBackgroundResource(0);
			}
		}		
	}
	
	public void changeView(int targetPanel){
		FragmentManager fm = getFragmentManager();
		Fragment currentFrag = null;
		currentFrag = getPanelView(targetPanel);
		
		// commitAllowingStateLoss lets the swap go through even after the activity's state has
		// been saved, but that transaction is then not restored with the state.
		fm.beginTransaction().replace(R.id.contorlViewContainer, currentFrag).commitAllowingStateLoss();
		
		mCurrentView = targetPanel;
		updateTabBtnStatus();
		
		boolean blSupportGoTo = true;
    	// Players reporting an app version below 16.0 get no first-visit info view and no info
    	// button on the playback panel. For example, 15.9 sets blSupportGoTo to false.
    	double appVer = mHostActivity.getUPnPServiceHelper().getCurrentServicePlayerInfo().mAppVersion;
        if (appVer <16.0){
        	blSupportGoTo = false;
        }        
		
        // Each preference flag defaults to true and is cleared once the info view has been shown.
        // As a result, each panel's info view appears only on the first visit.
        if (mCurrentView == VIEW_PANEL_ID_MENU_NAVIGATION && mPreferenceMgr.getPreferencesBoolean("FirstLaunchNavigationCtrl", true) ) {
        	mHostActivity.showInfoView();
        	mPreferenceMgr.setPreferencesBoolean("FirstLaunchNavigationCtrl", false);
        } else if (blSupportGoTo && mCurrentView == VIEW_PANEL_ID_PLAYBACK_CONTROL && mPreferenceMgr.getPreferencesBoolean("FirstLaunchPlaybackCtrl", true) ) {
        	mHostActivity.showInfoView();
        	mPreferenceMgr.setPreferencesBoolean("FirstLaunchPlaybackCtrl", false);
        }
        
		// The info button always shows for navigation, and for playback only when blSupportGoTo
		// holds. Mouse and keyboard hide it.
		boolean isInfoBtnShowed = (mCurrentView == VIEW_PANEL_ID_MENU_NAVIGATION || (mCurrentView == VIEW_PANEL_ID_PLAYBACK_CONTROL && blSupportGoTo == true) ? true : false);
        mHostActivity.showInfoViewBtn(isInfoBtnShowed);
	}
	
	@Override
	public boolean onBackPressed() {
		return false;
	}
}
