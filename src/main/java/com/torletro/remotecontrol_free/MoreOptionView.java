/*
 * Hosts the "more options" area as a single container whose child fragment is swapped among three
 * panels: the menu, About and Legal Notices. changeView builds the matching fragment, passes it
 * the host activity and this view as its parent, then records the panel ID in mCurrentView.
 * onBackPressed uses that ID to step back from Legal Notices to About to the menu. The first panel
 * shown comes from ViewConfigHelper.moreOptionFirstView.
 */
package com.torletro.remotecontrol_free;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MoreOptionView extends Fragment implements FragmentControl{
    ///////////////////////////////////////////////////////////////////////////
	static int VIEW_PANEL_ID_MAIN_MENU	    = 0;
	static int VIEW_PANEL_ID_ABOUT	        = 1;
	static int VIEW_PANEL_ID_LEGAL_NOTICES	= 2;
	
	///////////////////////////////////////////////////////////////////////////
	
	private MainActivity mHostActivity;
	private int mCurrentView = VIEW_PANEL_ID_MAIN_MENU;
    
    private ViewConfigHelper mViewConfigHelper;
    
    ///////////////////////////////////////////////////////////////////////////
    
    public void setHost(MainActivity host) {
        mHostActivity = host;
        mViewConfigHelper = mHostActivity.getViewConfigHelper();
    }
    
    ///////////////////////////////////////////////////////////////////////////
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.more_option_view, container, false);    
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        if(mHostActivity == null) { // host not set yet
            return;
        }
        
        // Opens the panel requested through the config helper, then resets the request to the menu
        // so later openings start there unless something sets it again.
        changeView(mViewConfigHelper.moreOptionFirstView);
        mViewConfigHelper.moreOptionFirstView = VIEW_PANEL_ID_MAIN_MENU; //reset
    }
    
    ///////////////////////////////////////////////////////////////////////////

    
    public int getCurrentViewID() {
        return mCurrentView;
    }

    
    /**
     * Each call creates a new child fragment and replaces whatever the container held.
     * commitAllowingStateLoss lets this run even after the activity state has been saved, at the
     * cost of the change being lost if that state is restored.
     */
    public void changeView(int newView) {
        FragmentManager fManager = getFragmentManager(); 
        
        if(newView == VIEW_PANEL_ID_MAIN_MENU){
            MoreOptionMenuView newFrameLayout = new MoreOptionMenuView();
            newFrameLayout.setHost(mHostActivity);
            fManager.beginTransaction().replace(R.id.moreOptionViewContainer, newFrameLayout).commitAllowingStateLoss();
            // The commit is queued rather than run at once, so the parent link set right after it
            // is in place before the child's lifecycle callbacks run.
            newFrameLayout.setMoreInfoParentView(this);
        } else if(newView == VIEW_PANEL_ID_ABOUT) {
            AboutView newFrameLayout = new AboutView();
            newFrameLayout.setHost(mHostActivity);
            fManager.beginTransaction().replace(R.id.moreOptionViewContainer, newFrameLayout).commitAllowingStateLoss();
            newFrameLayout.setMoreInfoParentView(this);
        } else if(newView == VIEW_PANEL_ID_LEGAL_NOTICES) {
            LegalNoticesView newFrameLayout = new LegalNoticesView();
            newFrameLayout.setHost(mHostActivity);
            fManager.beginTransaction().replace(R.id.moreOptionViewContainer, newFrameLayout).commitAllowingStateLoss();
            newFrameLayout.setMoreInfoParentView(this);
        }
        // Recorded even for an ID that matched no branch, in which case mCurrentView no longer
        // describes what the container shows.
        mCurrentView = newView;
    }

    
    @Override
    public boolean onBackPressed() {
        // Back steps one level: Legal Notices goes to About, About goes to the menu, and true
        // means the press was consumed. On the menu it returns false so the caller handles the
        // press.
        if(mCurrentView == VIEW_PANEL_ID_ABOUT){
            changeView(VIEW_PANEL_ID_MAIN_MENU);
            return true;
        }
        else if(mCurrentView == VIEW_PANEL_ID_LEGAL_NOTICES) {
            changeView(VIEW_PANEL_ID_ABOUT);
            return true;
        }            
        return false;
    }
}
