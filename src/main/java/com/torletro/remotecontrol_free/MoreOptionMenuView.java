/*
 * Builds the "more options" menu panel, which holds two lists: the general options and a list of
 * other app links. setHost must be called before the fragment reaches onActivityCreated. It
 * supplies the activity, the util core and the player version that decides whether the Modules row
 * appears. initUI then creates one ListViewAdapter per ListView, and initData fills both with
 * moreOptionInfo rows. A tap on any row goes from ItemClickListener to onItemClicked, which acts
 * on the row's command code and, for app rows, its param string.
 */
package com.torletro.remotecontrol_free;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.customwidget.AutoResizeTextView;

import java.util.ArrayList;

public class MoreOptionMenuView extends Fragment implements FragmentControl{

	private static final String TAG = "MoreOptionMenuView";   
	/////////////////////////////////////////	================================================

	private MainActivity mHostActivity;
	private MainUtilCore    mMainUtilcore;
	private MoreOptionView mMoreOptionView;
	
	/**
	 * Command codes stored in each row and switched on in onItemClicked; every row of the second
	 * list uses CMD_CL_APP and is told apart only by its mParam.
	 */
	static final int CMD_SELECT_DEVICES	    = 0;
	static final int CMD_SELECT_MODULES	    = 1;
	static final int CMD_ABOUT_THIS_APP	    = 2;
	static final int CMD_RATE_US	        = 3;
	static final int CMD_CL_APP	            = 4;

	private ListViewAdapter mMoreListAdapter;
	private ListViewAdapter mClAppAdapter;
	
	
	Boolean mIsPDVD16orLater = false;

	///////////////////////////////////////////////////////////////////////////
	
	public void setHost(MainActivity host) {
		mHostActivity = host; 
		mMainUtilcore = mHostActivity.getMainUtilCore();
        // True when the current player's mAppVersion is 16.0 or higher. For example, 15.5 gives
        // false, so initData adds the Modules row, while 16.0 gives true and leaves it out. The
        // UPnP helper must already hold current player info when setHost is called.
        mIsPDVD16orLater = !(mHostActivity.getUPnPServiceHelper().getCurrentServicePlayerInfo().mAppVersion < 16.0);
	}
	
	public void setMoreInfoParentView(MoreOptionView MoreOptionView){
		mMoreOptionView = MoreOptionView;
	}

	///////////////////////////////////////////////////////////////////////////
    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.more_option_menu_view, container, false);       
        return v;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Without a host neither adapter is created, so both lists stay unbound and the fragment
		// shows only its inflated layout.
		if(mHostActivity == null) { // host not set yet
            return;
        }
		
		initUI();
		initData();
	}
	

	///////////////////////////////////////////////////////////////////////////
	
	private void initUI() {
		ListView listView = (ListView)getView().findViewById(R.id.moreListView);
		// The two lists get separate adapters, but each adapter's click listener calls this
		// fragment's onItemClicked, so one dispatch method serves both lists.
		mMoreListAdapter = new ListViewAdapter(mHostActivity, listView, getView());
		listView.setAdapter(mMoreListAdapter);
		
		listView = (ListView)getView().findViewById(R.id.clAppListView);
		mClAppAdapter = new ListViewAdapter(mHostActivity, listView, getView());
		listView.setAdapter(mClAppAdapter);
		// The divider height is 13 dp converted to pixels by Utility's height-based scaling, then
		// cast down to whole pixels.
		listView.setDividerHeight((int) Utility.getAutoPixelFromDp_Height(mHostActivity, 13.0f));
		
		AutoResizeTextView titleTV;
		titleTV = (AutoResizeTextView)getView().findViewById(R.id.moreText);
        titleTV.setTextSize(70.0f);
        titleTV.setMaxLines(1);
        
        titleTV = (AutoResizeTextView)getView().findViewById(R.id.clAppText);
        titleTV.setTextSize(70.0f);
        titleTV.setMaxLines(1);        
	}
	
	///////////////////////////////////////////////////////////////////////////

	private ArrayList<moreOptionInfo> mMoreList = new ArrayList<moreOptionInfo>();

	/**
	 * One menu row: the label, the command code, whether the icon view is shown, the drawable to
	 * show, and a param string that onItemClicked compares for CMD_CL_APP rows.
	 */
	class moreOptionInfo{
		String mText;
		int mCmd;
		boolean mHasIcon;
		int mIconID;
		String mParam;
		
		public moreOptionInfo(String text, int cmd, boolean hasIcon, int iconID, String param)
		{
			mText = text;
			mCmd = cmd;
			mHasIcon = hasIcon;
			mIconID = iconID;
			mParam = param;
		}
	}
	
	private void initData() {
		// The menu list is rebuilt from scratch, and the Modules row is added only for versions
		// below 16. With version 16 the list is Devices, About, Rate; with version 15 it is
		// Devices, Modules, About, Rate.
		mMoreList = new ArrayList<moreOptionInfo>();
		
		mMoreList.add(new moreOptionInfo(mHostActivity.getString(R.string.devices), CMD_SELECT_DEVICES, false, 0, ""));
		if(!mIsPDVD16orLater)
			mMoreList.add(new moreOptionInfo(mHostActivity.getString(R.string.modules), CMD_SELECT_MODULES, false, 0, ""));
		mMoreList.add(new moreOptionInfo(mHostActivity.getString(R.string.about_this_app), CMD_ABOUT_THIS_APP, false, 0, ""));
		mMoreList.add(new moreOptionInfo(mHostActivity.getString(R.string.rateText), CMD_RATE_US, false, 0, ""));
		
		// The adapter takes this list by reference instead of copying it.
		mMoreListAdapter.updateData(mMoreList);
		
		//=========================================================================
		
		mCLappList.add(new moreOptionInfo(mHostActivity.getString(R.string.pmp), CMD_CL_APP, true, R.drawable.moreoption__pmp_icon, "PMP"));
		mCLappList.add(new moreOptionInfo(mHostActivity.getString(R.string.pdr), CMD_CL_APP, true, R.drawable.moreoption__pdr_icon, "PDR"));
		mCLappList.add(new moreOptionInfo(mHostActivity.getString(R.string.phd), CMD_CL_APP, true, R.drawable.moreoption__phd_icon, "PHD"));
		mCLappList.add(new moreOptionInfo(mHostActivity.getString(R.string.more_apps), CMD_CL_APP, true, 0, "More"));
		
		mClAppAdapter.updateData(mCLappList);
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public void onItemClicked(int cmd, String param){
		// Devices and Modules switch the whole activity view. About swaps the panel inside the
		// parent MoreOptionView, so setMoreInfoParentView must have been called first. Rate and
		// the app rows are handed to MainUtilCore.
		switch (cmd) {
			case CMD_SELECT_DEVICES:
				mHostActivity.changeView(ViewIDConstant.VIEWID_SCANNING);
				break;
			case CMD_SELECT_MODULES:
				mHostActivity.changeView(ViewIDConstant.VIEWID_SELECT_MODULE);
				break;
			case CMD_ABOUT_THIS_APP:
				mMoreOptionView.changeView(MoreOptionView.VIEW_PANEL_ID_ABOUT);
				break;
			case CMD_RATE_US:
				mMainUtilcore.rateThisAPP();
				break;
			case CMD_CL_APP:
				// compareTo equal to 0 means an exact, case-sensitive match; a param matching none
				// of the four literals falls through without any action.
				if(param.compareTo("PMP") == 0) mMainUtilcore.openAppStorePage("com.torletro.powerdvd.PMA140804_01");
				else if(param.compareTo("PDR") == 0) mMainUtilcore.openAppStorePage("com.torletro.powerdirector.DRA140225_01");
				else if(param.compareTo("PHD") == 0) mMainUtilcore.openAppStorePage("com.torletro.photodirector");
				else if(param.compareTo("More") == 0) mMainUtilcore.openCLStorePage();
	        	break;
		}
	}
	
	@Override
    public boolean onBackPressed() {
        // Returning false leaves back handling to the caller; moving between panels is handled by
        // MoreOptionView.onBackPressed.
        return false;
    }
	
	///////////////////////////////////////////////////////////////////////////
    
    class ListViewAdapter extends BaseAdapter {
    	private final String TAG = ListViewAdapter.class.getSimpleName();
        
    	/**
    	 * Rows currently shown; getCount, getView and the click listener all read this field, and
    	 * updateData replaces it.
    	 */
    	private ArrayList<moreOptionInfo> mGroupData = new ArrayList<moreOptionInfo>();
        class ViewHolder {
    		/**
    		 * Stays at -1 until getView binds the holder to a data row.
    		 */
    		public int index = -1;
    		public View itemView;
            public ImageView imageview;
            public ImageView imageviewArrow;
            public TextView textview;
        }
        
    	private ItemClickListener mItemClickListener = null;   	
    	ListView mView;	
    	MainActivity mHufHost;
    	private View mParentView;
    	
    	public ListViewAdapter(MainActivity host, ListView view, View parentview) {
    		mView = view;
    		mParentView = parentview;
            mHufHost = host;
            mItemClickListener = new ItemClickListener();
        }

    	@Override    	
        public int getCount() {
            return mGroupData.size();
        }

    	@Override    	
        public Object getItem(int position) {
            return mGroupData.get(position);
        }
    	
    	/**
    	 * Empties the current list, then adopts the caller's list by reference. Any later changes
    	 * the caller makes to that list are therefore seen by the adapter.
    	 */
    	synchronized void updateData(ArrayList list){
    		mGroupData.clear();
    		mGroupData = list;
    	}
    	
    	@Override    	
        public View getView(int position, View convertView, ViewGroup parent) {
    		ViewHolder holder;
    		// Null when the position is past the data; in that case the view, recycled or newly
    		// inflated, is returned without being bound.
    		moreOptionInfo groupInfo = ((mGroupData.size() > position) ? mGroupData.get(position) : null);
            // Inflates a row only when there is no recycled view to reuse. The holder is stored as
            // the view's tag so that reuse skips the findViewById lookups.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)mHufHost.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.more_option_item, parent, false);
                convertView.setDrawingCacheEnabled(false); 
        		holder = new ViewHolder();
                holder.itemView = convertView;
                holder.imageview = (ImageView) convertView.findViewById(R.id.appIconImg);
                holder.imageviewArrow = (ImageView) convertView.findViewById(R.id.arrowImg);
                holder.textview = (AutoResizeTextView) convertView.findViewById(R.id.showString);
                ((AutoResizeTextView)holder.textview).setTextSize(70.f);
                ((AutoResizeTextView)holder.textview).setMaxLines(1);
                convertView.setTag(holder);
            }
    		holder = (ViewHolder) convertView.getTag();
    		if(groupInfo != null) {
    			convertView.setOnClickListener(mItemClickListener);
    			// The position is saved in the holder because the shared click listener has only
    			// the view and uses this index to find the row.
    			holder.index = position;
				holder.textview.setText(groupInfo.mText);
				if(groupInfo.mHasIcon) {
					holder.imageview.setVisibility(View.VISIBLE);
					holder.imageview.setImageResource(groupInfo.mIconID);
				}
				else {
					// GONE rather than INVISIBLE, so rows without an icon give that space to the
					// text.
					holder.imageview.setVisibility(View.GONE);
				}
    		}  
    		return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        class ItemClickListener implements View.OnClickListener {
            public void onClick(View view) {
                // Reads the index written by the latest getView call for this view, so a recycled
                // view maps to the row it currently shows.
                ViewHolder holder = (ViewHolder) view.getTag();
                int position = holder.index; 
				onItemClicked(mGroupData.get(position).mCmd, mGroupData.get(position).mParam);
            }
        };
    }
    
////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private ArrayList<moreOptionInfo> mCLappList = new ArrayList<moreOptionInfo>();
}
