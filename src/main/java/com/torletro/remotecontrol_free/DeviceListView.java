/*
 * Shows the devices found by a ScanningDeviceView as a tappable list. The host must call setHost
 * and setScanningParentView before the activity is created. onActivityCreated skips all UI setup
 * when no host is set, and initUI reads the scanning view's device list at once. Later scans
 * arrive through updateData, which rebuilds the adapter's list from a map keyed by USN and redraws
 * it. A tap or long press on a row sends that row's USN back to the scanning view to connect, and
 * the refresh button asks it to scan again.
 */
package com.torletro.remotecontrol_free;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.customwidget.AutoResizeTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class DeviceListView extends Fragment implements FragmentControl {
    private MainActivity mHostActivity;
    private ScanningDeviceView mScanningDeviceView;
    private ListView mDeviceListView = null;
    private DeviceListViewAdapter mDeviceListViewAdapter = null;
    private PreferencesManager mPreferenceMgr;

    // =============================================================================//
    // Handled methods
    // =============================================================================//
    public void setHost(MainActivity activity){
        // Must run before onActivityCreated; with a null host there the list is never set up and
        // updateData ignores all data.
        mHostActivity = activity;
        mPreferenceMgr = mHostActivity.getPreferenceMgr();
    }

    public void setScanningParentView(ScanningDeviceView scanningDeviceView){
        mScanningDeviceView = scanningDeviceView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.devicelist_view, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Without a host the adapter is never created, so every later updateData call returns
        // early.
        if (mHostActivity == null) return;
        
        initUI();
    }

    private void initUI() {
        mDeviceListView = (ListView) getView().findViewById(R.id.deviceListView);
        mDeviceListViewAdapter = new DeviceListViewAdapter(mHostActivity, mDeviceListView);
        mDeviceListView.setAdapter(mDeviceListViewAdapter);
        // Loads the scanning view's current devices immediately instead of waiting for the next
        // updateData call.
        mDeviceListViewAdapter.updateData(mScanningDeviceView.getDeviceList());

        AutoResizeTextView serverListTitleText = (AutoResizeTextView)getView().findViewById(R.id.serverListTitleText);
        serverListTitleText.setTextSize(70);
        serverListTitleText.setMaxLines(1);

        AutoResizeTextView guideText = (AutoResizeTextView)getView().findViewById(R.id.guideText);
        guideText.setTextSize(70);
        guideText.setMaxLines(2);

        AutoResizeTextView learnMoreText = (AutoResizeTextView) getView().findViewById(R.id.learnMoreText);
        learnMoreText.setTextSize(70);
        learnMoreText.setMaxLines(1);
        // Opens the learn-more address from the app's string resources through the host's utility
        // core.
        learnMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHostActivity.getMainUtilCore().browseURL(mHostActivity.getString(R.string.learn_more_website));
            }
        });

        AutoResizeTextView btnRefreshText = (AutoResizeTextView)getView().findViewById(R.id.btnRefreshText);
        btnRefreshText.setTextSize(70);

        Button btnRefresh = (Button)getView().findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mScanningDeviceView.refresh();
            }
        });
    }

    public void updateData(HashMap devMap){
        // Data arriving before initUI has built the adapter is dropped, not queued; initUI itself
        // loads the current list once.
        if(mDeviceListViewAdapter == null){
            return;
        }

        mDeviceListViewAdapter.updateData(devMap);
        // Refilling the list does not redraw rows by itself; this tells the ListView to call
        // getView again.
        mDeviceListViewAdapter.notifyDataSetChanged();
    }


    @Override
    public boolean onBackPressed() {
        // Always answers false and never intercepts the back press.
        return false;
    }
    
    // =============================================================================//
    // Inner class
    // =============================================================================//
    class DeviceListViewAdapter extends BaseAdapter {
        /**
         * Adapts a flat list of UPnPDeviceInfo to list rows, with a ViewHolder tag on each row
         * carrying its position and USN for the click handlers.
         */
        private final String TAG = DeviceListViewAdapter.class.getSimpleName();
        private ListView mView;
        private ArrayList<UPnPDeviceInfo> mGroupData = new ArrayList<UPnPDeviceInfo>();
        private MainActivity mHufHost;
        private ItemClickListener mItemClickListener = null;
        private ItemLongClickListener mItemLongClickListener = null;

        public DeviceListViewAdapter(MainActivity activity, ListView view) {
            super();
            this.mView = view;
            this.mHufHost = activity;
            mItemClickListener = new ItemClickListener(); 
            mItemLongClickListener = new ItemLongClickListener();
            
            this.mView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { 
                }
            });
        }

        private void onHandleClickOnListView(View view){
            // The tag is the ViewHolder set in getView, so position and usn are whatever getView
            // last bound to this row.
            ViewHolder tag = (ViewHolder)view.getTag();
            int position = tag.index;
            String usn = tag.usn;
            mScanningDeviceView.connectRemoteServer(usn);
            Log.d(TAG, "click position:" + position);
            Log.d(TAG, " usn:" + usn);
        }

        @Override
        public int getCount() {
            return mGroupData.size();
        }

        @Override
        public Object getItem(int arg0) {
            return mGroupData.get(arg0);
        }

        synchronized void updateData(final HashMap devMap){
            // Clears and refills in the map's key iteration order; HashMap order is unspecified,
            // so rows can change position between updates even when the device set is unchanged.
            // Keys must be Strings and values UPnPDeviceInfo, or the casts throw
            // ClassCastException.
            mGroupData.clear();
            Set<String> keys = devMap.keySet();
            for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
                String usn = (String) iterator.next();
                UPnPDeviceInfo info = (UPnPDeviceInfo)devMap.get(usn);
                mGroupData.add(info);
            }
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is a recycled row from the ListView; only when it is null is a new row
            // inflated and given a ViewHolder.
            View v= convertView;
            
            UPnPDeviceInfo info = null;
            // A position past the end leaves info null, so the row is returned with whatever text
            // and USN it held before.
            if (mGroupData.size() > position) {
               info = mGroupData.get(position);
            }
            
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) mHufHost.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.device_listview_item, parent, false);
                v.setDrawingCacheEnabled(false);
                ViewHolder vh = new ViewHolder();
                vh.deviceName = (TextView) v.findViewById(R.id.deviceName);
                vh.itemView = v;
                v.setTag(vh);
            }
            
            ViewHolder holder = (ViewHolder) v.getTag();
            
            if (info != null) {
                // Listeners are attached only to rows bound to a device; they are shared instances
                // that find the device through the row's tag.
                v.setOnClickListener(mItemClickListener);
                v.setOnLongClickListener(mItemLongClickListener);
            
                holder.deviceName.setText(info.mDeviceName);
                holder.index = position;
                holder.usn = info.mUsn;
            }
            return v;
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so the same id names a different device once updateData
            // reorders the list.
            return position;
        }
        
        class ViewHolder {
            /**
             * An index of -1 and an empty usn mark a holder not yet bound to any device.
             */
            public int index = -1;
            public String usn = "";
            public View itemView = null;
            public TextView deviceName = null;
        }
        class ItemLongClickListener implements View.OnLongClickListener {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the normal click handler does not
                // also fire and connectRemoteServer runs once.
                onHandleClickOnListView(v);
                return true;
            }
        }

        class ItemClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                onHandleClickOnListView(v);
            }
        }
    }

}
