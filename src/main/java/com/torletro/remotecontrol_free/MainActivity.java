/*
 * Hosts the remote-control app's single window. onCreate holds a partial wake lock, builds the
 * helpers (preferences, directory plugin, UPnP discovery, UDP sender) and picks the first screen:
 * GDPR policy, tutorial or device scanning. It also wires the top-bar buttons. Every screen switch
 * goes through changeView, which swaps a fragment into either the main container or the "more"
 * overlay container and records mCurrentView. The back button, locale changes and the info/more
 * toggles read mCurrentView, mIsMoreViewShow and mIsTutorialShow to decide what to do. Crash and
 * analytics sessions start in onStart and end in onStop unless the GDPR screen is current, and
 * onDestroy disconnects the remote control, stops the UPnP service and releases the wake lock.
 */
package com.torletro.remotecontrol_free;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;
import com.torletro.customwidget.AutoResizeTextView;
import com.torletro.spark.directory.CLDLException;
import com.torletro.spark.directory.CLDirectoryLibrary;
import com.torletro.spark.http.directory.PermissionCheckingProxy;
import com.flurry.android.FlurryAgent;

import io.fabric.sdk.android.Fabric;

import java.util.HashSet;
import java.util.Locale;

public class MainActivity extends Activity {
		static final int PERMISSIONS_REQUEST_READ_PHOEN_STATE = 777;
		/**
		 * Request code that HTTPDirectoryPermissionCheckingProxy uses for every permission it asks
		 * for, and the only code onRequestPermissionsResult handles.
		 */
		static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 778;
        private static final String TAG = MainActivity.class.getSimpleName();
        /**
         * Created and acquired in onCreate and released in onDestroy, so the CPU keeps running for
         * the whole life of the activity even when the screen turns off.
         */
        private PowerManager.WakeLock mWakeLock = null;
        
        /**
         * Set in onCreate to the id of the thread that ran onCreate.
         */
        protected long mThreadId;
        
        private MainUtilCore mMainUtilCore;
        private PreferencesManager mPreferenceMgr;
        private DeviceKernelPlugin mDeviceKernelPlugin;
        private UPnPServiceHelper  mUPnPDiscoveryHelper;
        private UDPRequestSender   mUDPRequestSender;
        /**
         * mCurrentFragCtrl is the fragment in ViewContainer. mMoreOptionFragCtrl is the one in
         * MoreViewContainer, kept separately so the overlay can be removed without replacing the
         * main screen.
         */
        private FragmentControl mCurrentFragCtrl,mMoreOptionFragCtrl;  //current fragmentcontrol
        private ViewConfigHelper mViewCfgHelper;
        
        /**
         * Copied into each new GDPRPageView as mShouldShowPrivacyPolicy when changeView builds it.
         */
        public boolean mIsPolicyShow = false;

  private GDPRHelper mGDPRHelper;
  private final static String PAY_FLURRY_KEY = "YOUR_PAY_FLURRY_KEY";
  /**
   * Key passed to FlurryAgent.init in startFlurry.
   */
  private final static String FREE_FLURRY_KEY = "YOUR_FREE_FLURRY_KEY";

        
        View mContainerView,mMoreViewContainer;
       
        /**
         * True while the more-option overlay is up. It is set by showMoreView and
         * changeView(MORE_OPTION) and cleared by closeMoreView.
         */
        private boolean mIsMoreViewShow = false;
        /**
         * True while a tutorial overlay is visible over the control panel. Back presses and locale
         * rebuilds check it.
         */
        private boolean mIsTutorialShow = false;
        
        /**
         * Animation resources for every fragment transaction in changeView; 0 means the
         * transaction plays no animation.
         */
        private int mEnterAnim = 0;
        private int mExitAnim  = 0;
       
        /**
         * The last ViewIDConstant that changeView put in the main container. It never holds
         * VIEWID_MORE_OPTION, because changeView skips recording that id.
         */
        private int mCurrentView = 0;
        public LanguageSet mLanguageSet = new LanguageSet();
        /**
         * Because this equals 1, initUI always wires the bottom-bar text as a website link.
         */
        public static final int IS_FREE_VERSION = 1;
        /**
         * Compared with each new configuration's locale so the UI is rebuilt only when the
         * language really changes.
         */
        private Locale mCurrentLocale;
        
        private static final int REQUEST_PERMISSION_SETTING = 9999;
        
  /**
   * check Locale change and rebuild the UI for the new Locale
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Locales are compared as strings. For example, "en_US" against "de_DE" differs and triggers a
    // rebuild, while other configuration changes with the same locale do nothing.
    if (newConfig.locale.toString().compareTo(mCurrentLocale.toString()) != 0) {
      mCurrentLocale = getResources().getConfiguration().locale;
      if (mGDPRHelper == null) {
        mGDPRHelper = App.getInstance().getGDPRHelper();
      }
      // While the policy is still pending, the rebuild is forced back to the GDPR screen instead
      // of whatever view was current.
      if (mGDPRHelper != null && mGDPRHelper.shouldShowGDPRPolicy()) {
        mCurrentView = ViewIDConstant.VIEWID_GDPR;
      }
      refreshUIforLocaleChanged();
    }
  }
  
  @Override
  protected void onStart() {
    super.onStart();
		// Crash reporting and analytics start only when the GDPR screen is not showing. onStop
		// uses the same test, so a session ends only where one could have started.
		if (mCurrentView != ViewIDConstant.VIEWID_GDPR) {
		  startFabric();
		  startFlurry();
		}
  }

  @Override
  protected void onRestart() {
    super.onRestart();
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (mCurrentView != ViewIDConstant.VIEWID_GDPR) {
      // Flurry can throw IllegalStateException here; it is caught and logged rather than stopping
      // the activity teardown.
      try {
        FlurryAgent.onEndSession(this);
      } catch (IllegalStateException e) {
        Log.e(TAG, e.toString());
      }
    }
  }

  @Override
	protected void onDestroy() {
		// The current remote-control connection is closed before the UPnP service is stopped.
		disconnectServiceRemoteCtrl();
        if(null != mDeviceKernelPlugin) {
            try {
                if(mDeviceKernelPlugin.isStarted()) {
                    mDeviceKernelPlugin.stopUpnpService();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    if (mWakeLock != null)
      mWakeLock.release();
    super.onDestroy();
  }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PowerDVD Remote");
    mWakeLock.acquire();
    
    // Recorded here so onConfigurationChanged has a baseline to compare against.
    mCurrentLocale = getResources().getConfiguration().locale;
    mMainUtilCore = new MainUtilCore(this);
    mPreferenceMgr = new PreferencesManager(this);
    // Creates the device plugin before the UPnP helper and the views that may use it through
    // getDeviceKernelPlugin.
    initModule();
    mUPnPDiscoveryHelper = new UPnPServiceHelper(this);
    mUDPRequestSender = new UDPRequestSender();
    mViewCfgHelper = new ViewConfigHelper();
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    mThreadId = Thread.currentThread().getId();
    
    mMainUtilCore.updateShowRateAPPCount();
    
    setContentView(R.layout.main);
    // Both containers must be found before changeView runs, because changeView sets their
    // visibility.
    mContainerView     =  findViewById(R.id.ViewContainer);
    mMoreViewContainer =  findViewById(R.id.MoreViewContainer);
    
    //show policy view when new App is run
    mGDPRHelper = App.getInstance().getGDPRHelper();
    // Chooses the first screen. A pending policy wins; otherwise the tutorial shows if either
    // "FirstLaunch" or "FirstTutorialGuide" is true, and both default to true when unset, so a
    // fresh install sees it. Everything else goes to scanning.
    if (mGDPRHelper.shouldShowGDPRPolicy()){
      changeView(ViewIDConstant.VIEWID_GDPR);
    }else{
      if(mPreferenceMgr.getPreferencesBoolean("FirstLaunch", true) || mPreferenceMgr.getPreferencesBoolean("FirstTutorialGuide", true)) {
        changeView(ViewIDConstant.VIEWID_TUTORIAL);
      } else {
        changeView(ViewIDConstant.VIEWID_SCANNING);
      }
    }
    initUI();
    }
	
	public void startFabric() {
	  Fabric.with(this, new Crashlytics());
	}
	public void startFlurry() {
	  // Uncaught-exception capture and location reporting are turned off before init so they apply
	  // from the first session.
	  FlurryAgent.setCaptureUncaughtExceptions(false);
		FlurryAgent.setReportLocation(false);
		try {
		  FlurryAgent.init(this, FREE_FLURRY_KEY);
			FlurryAgent.onStartSession(this);
		} catch (IllegalStateException e) {
		  Log.e(TAG, e.toString());
		}
	}
	
  private void initModule() {
    
    /*global init*/
    if(CLDirectoryLibrary.isGlobalCLDirectoryLibraryInitiated() == false) {
        // The global directory library is initialised at most once per process, guarded by its own
        // initiated flag.
        CLDirectoryLibrary.initGlobalCLDirectoryLibrary(this,false);
    }
    
    if(mDeviceKernelPlugin == null) {
        try {
            // If construction throws CLDLException the field stays null. onDestroy checks for
            // that, but getDeviceKernelPlugin then returns null.
            mDeviceKernelPlugin = new DeviceKernelPlugin(this,this,new HTTPDirectoryPermissionCheckingProxy());
        } catch (CLDLException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        
    }
  }
  
  private void initUI() {
    if(IS_FREE_VERSION == 1){
      AutoResizeTextView clBtn = (AutoResizeTextView) findViewById(R.id.bottomBarText);
      clBtn.setTextSize(70);
      clBtn.setMaxLines(1);
      clBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mMainUtilCore.browseURL(getString(R.string.clwebsite));
        }
      });
    }
    
    final AutoResizeTextView titleText = (AutoResizeTextView) findViewById(R.id.topBarTitleText);
    titleText.setTextSize(70);
    titleText.setMaxLines(1);
    
    // One listener serves both the info and more buttons and dispatches on the clicked view's id.
    final View.OnClickListener topBtnOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	int viewId = v.getId();
        	
        	// Info clicks are ignored while the more overlay is open.
        	if(viewId == R.id.infoBtnTop && mMoreViewContainer.getVisibility() == View.VISIBLE) {
        		return;
        	}
        	
        	// A second tap on "more" closes the overlay, acting as a toggle.
        	if(viewId == R.id.moreBtn && mMoreViewContainer.getVisibility() == View.VISIBLE) {
        		closeMoreView();
        		// The overlay hid the bottom bar; module selection shows it again.
        		showBottomBar(mCurrentView == ViewIDConstant.VIEWID_SELECT_MODULE);
        		return;
        	}
        	
        	switch (v.getId()) {
        	case R.id.infoBtnTop:
        		showInfoView();
        		break;
        	case R.id.moreBtn:
        		showMoreView();
        		break;
        	default:
        		break;
        	}
   
        }
    };

    Button moreBtn = (Button) findViewById(R.id.moreBtn);
    moreBtn.setOnClickListener(topBtnOnClickListener);
    
    Button infoBtnTop = (Button) findViewById(R.id.infoBtnTop);
    infoBtnTop.setOnClickListener(topBtnOnClickListener);
    
    
    // Tapping anywhere on the tutorial overlay dismisses it.
    findViewById(R.id.tutorialView).setOnClickListener(new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		closeInfoView();
    	}
    	});
    
    // These labels only get a fixed starting text size of 70 and no other wiring.
    final AutoResizeTextView menuNavigationText[] ={
      (AutoResizeTextView) findViewById(R.id.navigationTutorialBackText),
      (AutoResizeTextView) findViewById(R.id.navigationTutorialInfoText),
      (AutoResizeTextView) findViewById(R.id.navigationTutorialInfoGesture),
  };

    for(int i = 0; i < menuNavigationText.length; i++) {
    	menuNavigationText[i].setTextSize(70);
    }

    
    final AutoResizeTextView menuPlaybackText[] ={
      (AutoResizeTextView) findViewById(R.id.playbackTutorialAudiosubText),
      (AutoResizeTextView) findViewById(R.id.playbackTutorialGestureText),
  };

    for(int i = 0; i < menuPlaybackText.length; i++) {
    	menuPlaybackText[i].setTextSize(70);
    }
  }
  
  //refresh different UI respectively according to different Locale
  private void refreshUIforLocaleChanged(){
    
    //re-inflate view from xml by using new Locale
    setContentView(R.layout.main);
    // After re-inflation the old container references belong to the discarded layout, so they must
    // be looked up again before changeView touches them.
    mContainerView = findViewById(R.id.ViewContainer);
    mMoreViewContainer = findViewById(R.id.MoreViewContainer);
    //revise UI for new Locale
    initUI();
    
    //UI construction
    Boolean mCurrentMoreViewStatus = mIsMoreViewShow;
    if(mCurrentView == ViewIDConstant.VIEWID_GDPR) {
      changeView(ViewIDConstant.VIEWID_GDPR);
    } else if(mCurrentView == ViewIDConstant.VIEWID_TUTORIAL) {
      // The current tutorial page is stored in ViewConfigHelper so the new TutorialPageView can
      // reopen the same page.
      mViewCfgHelper.tutorialPageJumpPage = ((TutorialPageView)mCurrentFragCtrl).getCurrentPageNum();
      changeView(ViewIDConstant.VIEWID_TUTORIAL);
    } else if(mCurrentView == ViewIDConstant.VIEWID_SCANNING) {
      changeView(ViewIDConstant.VIEWID_SCANNING);
    } else if(mCurrentView == ViewIDConstant.VIEWID_SELECT_MODULE) {
      changeView(ViewIDConstant.VIEWID_SELECT_MODULE);
    } else if (mCurrentView == ViewIDConstant.VIEWID_CONTROL_PANEL) {
      // The active panel id is saved so the rebuilt control panel starts on it. showInfoView still
      // reads the old fragment, which is current until changeView replaces it.
      mViewCfgHelper.controlPanelFirstSelectModule = ((ControlPanelView)mCurrentFragCtrl).getCurrentViewID();
      if(mIsTutorialShow) {
          showInfoView();
      }
      
      changeView(ViewIDConstant.VIEWID_CONTROL_PANEL);
    }
    if(mCurrentMoreViewStatus) {
      // The overlay's current sub-view is saved from the old MoreOptionView before showMoreView
      // creates a new one.
      mViewCfgHelper.moreOptionFirstView = ((MoreOptionView)mMoreOptionFragCtrl).getCurrentViewID();
      showMoreView();
    }
  }	
	
	public void showInfoViewBtn(Boolean show) {
		View view = findViewById(R.id.infoBtnTop);
		view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Works only on the control panel. The navigation panel always gets its overlay, but its back
	 * and info hints show only when the player's mAppVersion is at least 16.0: 15.5 hides them and
	 * 16.0 shows them. The playback overlay appears only from 16.0 up.
	 */
	public void showInfoView() {
		if(mCurrentView == ViewIDConstant.VIEWID_CONTROL_PANEL) {
			int viewID = ((ControlPanelView)mCurrentFragCtrl).getCurrentViewID();
			if(viewID == ControlPanelView.VIEW_PANEL_ID_MENU_NAVIGATION) {
				findViewById(R.id.tutorialView).setVisibility(View.VISIBLE);
				
				findViewById(R.id.menuNavigationTutorial).setVisibility(View.VISIBLE);
				Boolean isSupportTutorial = getUPnPServiceHelper().getCurrentServicePlayerInfo().mAppVersion >= 16.0;
				findViewById(R.id.backArrow).setVisibility(isSupportTutorial ? View.VISIBLE : View.INVISIBLE);
				findViewById(R.id.navigationTutorialBackText).setVisibility(isSupportTutorial ? View.VISIBLE : View.INVISIBLE);
				findViewById(R.id.infoArrow).setVisibility(isSupportTutorial ? View.VISIBLE : View.INVISIBLE);
				findViewById(R.id.navigationTutorialInfoText).setVisibility(isSupportTutorial ? View.VISIBLE : View.INVISIBLE);
				mIsTutorialShow = true;
			} else if(viewID == ControlPanelView.VIEW_PANEL_ID_PLAYBACK_CONTROL) {
				Boolean isSupportTutorial = getUPnPServiceHelper().getCurrentServicePlayerInfo().mAppVersion >= 16.0;
				if(isSupportTutorial) {
				findViewById(R.id.tutorialView).setVisibility(View.VISIBLE);
				findViewById(R.id.menuPlaybackTutorial).setVisibility(View.VISIBLE);
				mIsTutorialShow = true;
				}
			}
		} else {
			return;
		}
	}

	/**
	 * Hides both tutorial panels regardless of which one was shown, so it is safe to call from any
	 * state.
	 */
	public void closeInfoView() {
		mIsTutorialShow = false;
		findViewById(R.id.tutorialView).setVisibility(View.INVISIBLE);
		
		findViewById(R.id.menuNavigationTutorial).setVisibility(View.INVISIBLE);
		findViewById(R.id.menuPlaybackTutorial).setVisibility(View.INVISIBLE);
	}


	/**
	 * The hint and button backgrounds are swapped to the focused state. changeView(MORE_OPTION)
	 * then fills the overlay container without changing mCurrentView.
	 */
	public void showMoreView() {
		mIsMoreViewShow = true;
		
		findViewById(R.id.moreBtnHint).setVisibility(View.INVISIBLE);
		findViewById(R.id.infoBtnHint).setVisibility(View.VISIBLE);
		findViewById(R.id.infoBtnTop).setBackgroundResource(R.drawable.state_info_btn);
		findViewById(R.id.moreBtn).setBackgroundResource(R.drawable.state_option_btn_focussed);
		changeView(ViewIDConstant.VIEWID_MORE_OPTION);
	}

	public void closeMoreView() {
		mIsMoreViewShow = false;
		findViewById(R.id.moreBtnHint).setVisibility(View.INVISIBLE);
		findViewById(R.id.infoBtnHint).setVisibility(View.INVISIBLE);
		findViewById(R.id.infoBtnTop).setBackgroundResource(R.drawable.state_info_btn);
		findViewById(R.id.moreBtn).setBackgroundResource(R.drawable.state_option_btn);
		mContainerView.setVisibility(View.VISIBLE);
		mMoreViewContainer.setVisibility(View.INVISIBLE);
		
		// The overlay fragment is removed with commitAllowingStateLoss, so this does not throw if
		// called after the activity's state was saved.
		if(null != mMoreOptionFragCtrl) {
			FragmentManager fm = getFragmentManager();
			fm.beginTransaction().remove((MoreOptionView)mMoreOptionFragCtrl).commitAllowingStateLoss();
	    }
		
	}

	public void showBottomBar(Boolean show) {
		View view = findViewById(R.id.bottomBar);
		if (show)
			view.setVisibility(View.VISIBLE);
		else
			view.setVisibility(View.INVISIBLE);
	}
	
	public void showTopBar(Boolean show) {
		View view = findViewById(R.id.topBar);
		view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}
	
	@Override
  public void onBackPressed() {
	  
    // Back is handled in this priority order: the more overlay (whose fragment may consume it
    // first), then the tutorial overlay, then the current screen.
    if (mIsMoreViewShow) {
    	if (mMoreOptionFragCtrl.onBackPressed()) {
    		return;
    	}
    	closeMoreView();
    	// Closing the overlay hides the bottom bar, so it is restored only on module selection,
    	// which is where changeView shows it.
    	showBottomBar(mCurrentView == ViewIDConstant.VIEWID_SELECT_MODULE);
    	return;
    } else if(mIsTutorialShow == true) {
    	closeInfoView();
    	return;
    }
    else if (mCurrentView == ViewIDConstant.VIEWID_TUTORIAL || mCurrentView == ViewIDConstant.VIEWID_GDPR) {
      // On tutorial or GDPR screens the fragment may consume back; otherwise the default handling
      // at the end runs.
      if (mCurrentFragCtrl.onBackPressed()) {
        return;
      }
    } else if (mCurrentView == ViewIDConstant.VIEWID_CONTROL_PANEL) {
      // Players at version 16.0 or newer return straight to scanning with "LastConnectServerUsn"
      // cleared. Older ones, for example 15.0, go back to module selection.
      Boolean isNewVersion = getUPnPServiceHelper().getCurrentServicePlayerInfo().mAppVersion < 16.0 ? false : true;
      if(isNewVersion == true) {
    	  getPreferenceMgr().setPreferencesString("LastConnectServerUsn", "");
          changeView(ViewIDConstant.VIEWID_SCANNING);
      } else {
    	  changeView(ViewIDConstant.VIEWID_SELECT_MODULE);
      }
      return;
    } else if (mCurrentView == ViewIDConstant.VIEWID_SCANNING) {
        if (mCurrentFragCtrl.onBackPressed()) {
          return;
        }
    } else if (mCurrentView ==  ViewIDConstant.VIEWID_SELECT_MODULE) {
    	// If the module list does not consume back, the stored server USN is cleared and the app
    	// returns to scanning.
    	if (mCurrentFragCtrl.onBackPressed()) {
            return;
        }
    	
        /*close service and disconnect UDN*/
        getPreferenceMgr().setPreferencesString("LastConnectServerUsn", "");
        changeView(ViewIDConstant.VIEWID_SCANNING);
        
        return;
    }
   
    // Reached for tutorial, GDPR and scanning when their fragment declines, and for any other view
    // id. The default Activity handling finishes the activity.
    super.onBackPressed();
  }
	
	public MainUtilCore getMainUtilCore() {
	      return mMainUtilCore;
	}
  
  public PreferencesManager getPreferenceMgr() {
      return mPreferenceMgr;
  }
   
  public DeviceKernelPlugin getDeviceKernelPlugin() {
      return mDeviceKernelPlugin;
  }

  public UPnPServiceHelper getUPnPServiceHelper() {
      return mUPnPDiscoveryHelper;
  }
  
  public FragmentControl getCurrentFragCtrl() {
      return mCurrentFragCtrl;
  }
       
  public UDPRequestSender getUDPRequestSender() {
      return mUDPRequestSender;
  }
  
  public ViewConfigHelper getViewConfigHelper() {
      return mViewCfgHelper;
  }
  
	/**
	 * Every case builds a new fragment, hands it this activity via setHost and replaces the target
	 * container's content. It then sets the top and bottom bars for that screen.
	 */
	public void changeView(int viewId) {
		
	  FragmentManager fm = getFragmentManager();
	
      if(viewId == ViewIDConstant.VIEWID_GDPR) {
        //show GDPR policy view
        GDPRPageView gdprPageView = new GDPRPageView();
        gdprPageView.mShouldShowPrivacyPolicy = mIsPolicyShow;
        gdprPageView.setHost(this);
        // commitAllowingStateLoss lets view switches happen even after onSaveInstanceState without
        // throwing.
        fm.beginTransaction().setCustomAnimations(mEnterAnim, mExitAnim).replace(R.id.ViewContainer, gdprPageView).commitAllowingStateLoss();
        mCurrentFragCtrl = gdprPageView;
        
        showBottomBar(false);
        showTopBar(false);
        
      } else if (viewId == ViewIDConstant.VIEWID_TUTORIAL) {
        //show tutorial view
          TutorialPageView tutorialPageView = new TutorialPageView();
          tutorialPageView.setHost(this);
          fm.beginTransaction().setCustomAnimations(mEnterAnim, mExitAnim).replace(R.id.ViewContainer, tutorialPageView).commitAllowingStateLoss();
          mCurrentFragCtrl = tutorialPageView;
          
          showBottomBar(false);
          showTopBar(false);
      } else if (viewId == ViewIDConstant.VIEWID_SELECT_MODULE) {
          SelectModuleView selectModuleView = new SelectModuleView();
          selectModuleView.setHost(this);
          fm.beginTransaction().setCustomAnimations(mEnterAnim, mExitAnim).replace(R.id.ViewContainer, selectModuleView).commitAllowingStateLoss();
          mCurrentFragCtrl = selectModuleView;
          
          showBottomBar(true);
        showTopBar(true); 
      } else if (viewId == ViewIDConstant.VIEWID_SCANNING) {
          // Entering scanning first disconnects any current remote control. The bottom bar is left
          // as it was.
          disconnectServiceRemoteCtrl();
          ScanningDeviceView scanDeviceView = new ScanningDeviceView();
          scanDeviceView.setHost(this);
          fm.beginTransaction().setCustomAnimations(mEnterAnim, mExitAnim).replace(R.id.ViewContainer, scanDeviceView).commitAllowingStateLoss();
          mCurrentFragCtrl = scanDeviceView;
          
          showTopBar(false);
      } else if (viewId == ViewIDConstant.VIEWID_CONTROL_PANEL) {
          ControlPanelView controlPanelView = new ControlPanelView();
          controlPanelView.setHost(this);
          fm.beginTransaction().setCustomAnimations(mEnterAnim, mExitAnim).replace(R.id.ViewContainer, controlPanelView).commitAllowingStateLoss();
          mCurrentFragCtrl = controlPanelView;
          
          showBottomBar(false);
        showTopBar(true);
      } else if (viewId == ViewIDConstant.VIEWID_MORE_OPTION) {
          MoreOptionView moreOptionView = new MoreOptionView();
          moreOptionView.setHost(this);
          fm.beginTransaction().setCustomAnimations(mEnterAnim, mExitAnim).replace(R.id.MoreViewContainer, moreOptionView).commitAllowingStateLoss();
          mMoreOptionFragCtrl = moreOptionView;
          
          // The flag is set here too, so refreshUIforLocaleChanged and onBackPressed see the
          // overlay as open even when changeView is called directly.
          mIsMoreViewShow = true;
          
          showBottomBar(false);
          showTopBar(true);
      }

      // Only one container is visible at a time: the overlay for MORE_OPTION and the main
      // container for everything else.
      mContainerView.setVisibility(viewId == ViewIDConstant.VIEWID_MORE_OPTION ? View.INVISIBLE : View.VISIBLE);
      mMoreViewContainer.setVisibility(viewId == ViewIDConstant.VIEWID_MORE_OPTION ? View.VISIBLE : View.INVISIBLE);
      
      // Any main-screen switch also tears down the more overlay and its fragment, then records the
      // new screen.
      if(viewId != ViewIDConstant.VIEWID_MORE_OPTION) {
    	  closeMoreView();

          mCurrentView = viewId;
      }     
	}
	
	private void disconnectServiceRemoteCtrl() {
		UPnPServiceHelper discoverHelper = getUPnPServiceHelper();
      	ServiceRemoteControl curServiceRemoteCtrl = discoverHelper.getCurrentServiceRemoteControl();
      	if (discoverHelper != null && curServiceRemoteCtrl != null) {
            curServiceRemoteCtrl.disConnect();
        }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
		    // An empty grantResults array counts as a denial.
		    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
		        Log.e(TAG, "onRequestPermissionsResult WRITE_EXTERNAL_STORAGE user ok");
		    } else {
		        // If the rationale flag is false after a denial, Android will not ask again, which
		        // is the "forever" case logged below.
		        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		        if (showRationale) {
		            Log.e(TAG, "onRequestPermissionsResult WRITE_EXTERNAL_STORAGE user deny");
		        } else {
		            Log.e(TAG, "onRequestPermissionsResult WRITE_EXTERNAL_STORAGE user deny forevert");
		        }
		    }
		}
	}
	
	public MainActivity getInstance() {
        return this;
    }
	
	/**
	 * Used by the device plugin to check permissions. It returns true if MainUtilCore reports the
	 * permission granted. Otherwise it starts an asynchronous request under the write-storage code
	 * and returns false at once, and the user's answer arrives later in
	 * onRequestPermissionsResult.
	 */
	class HTTPDirectoryPermissionCheckingProxy extends PermissionCheckingProxy {
        
        @Override
        public boolean checkPermission(String permission) {
            if (MainActivity.this.getInstance().getMainUtilCore().checkPermission(permission)) {
                return true;
            } else {
                ActivityCompat.requestPermissions(MainActivity.this.getInstance(), new String[]{permission}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                return false;
            }
        }
        
    }
	
	public class LanguageSet{
	    /**
	     * The language tags the app has translations for, in Locale.toString form.
	     */
	    HashSet<String> localizationSet = new HashSet<String>();
	    
	    public LanguageSet(){
	        localizationSet.add("de_DE");
	        localizationSet.add("en_US");
	        localizationSet.add("es_ES");
	        localizationSet.add("fr_FR");
	        localizationSet.add("it_IT");
	        localizationSet.add("ja_JP");
	        localizationSet.add("pt_BR");
	        localizationSet.add("ko_KR");
	        localizationSet.add("ru_RU");
	        localizationSet.add("zh_CN");
	        localizationSet.add("zh_TW");
	    }
	    
	    /**
	     * Matches the device's default locale against the set, ignoring case. For example, "fr_FR"
	     * returns "fr_FR", while "fr_CA" or "en_GB" falls back to "en_US". A match returns the
	     * default locale's own spelling, not the set entry.
	     */
	    public String checkLanguage(){
	        String defaultLocaleString = Locale.getDefault().toString();
	        String outputString;        
	        
	        for(String lang : localizationSet){
	            
	            if(defaultLocaleString.equalsIgnoreCase(lang)){
	                outputString = defaultLocaleString;
	                return outputString;
	            }
	        }
	        
	        outputString = "en_US";
	        return outputString;
	        
	    }
	}
}
