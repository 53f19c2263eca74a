/*
 * Fragment that shows an About list with two rows: the app version and a legal-notices entry.
 * setHost must be called before the fragment's activity is created, or onActivityCreated returns
 * before building anything. initUI wires the list to the inner adapter, and initData then fills
 * it. A row click goes from the adapter's shared listener, through the row's command code, to
 * onItemClicked, which asks the parent MoreOptionView to switch panels. setMoreInfoParentView must
 * therefore be called before the legal-notices row can be clicked.
 */
package com.torletro.remotecontrol_free;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.torletro.customwidget.AutoResizeTextView;

import java.util.ArrayList;

public class AboutView extends Fragment implements FragmentControl {

	private final static String TAG = AboutView.class.getSimpleName();

	/**
	 * Command codes carried by each row: CMD_NONE marks a row that does nothing when clicked, and
	 * CMD_LEGAL_NOTICES opens the legal-notices panel.
	 */
	final static int CMD_NONE = 0x00000;
	final static int CMD_LEGAL_NOTICES = 0x00001;

	private MainActivity mHostActivity = null;
	private ListViewAdapter mAboutListAdapter = null;
	/**
	 * Replaced by a fresh list in initData, which then hands it to the adapter.
	 */
	private ArrayList<moreOptionInfo> mAboutList = new ArrayList<moreOptionInfo>();
	private MoreOptionView mMoreOptionView;
	
	public AboutView() {

	}

	public void setHost(MainActivity mainActivity) {
		mHostActivity = mainActivity;
	}
	
	public void setMoreInfoParentView(MoreOptionView view){
		mMoreOptionView = view;
	}	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.about_view, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Without a host there is no source for strings or the version name, so the list stays
		// empty.
		if (mHostActivity == null) {
			return;
		}

		// initUI must run first, because initData passes its list to the adapter created there.
		initUI();
		initData();
	}

	private void initUI() {
		
		ListView aboutListView = (ListView) getView().findViewById(
				R.id.aboutListView);
		mAboutListAdapter = new ListViewAdapter(mHostActivity, aboutListView,
				getView());
		aboutListView.setAdapter(mAboutListAdapter);
		
		AutoResizeTextView aboutText = (AutoResizeTextView) getView().findViewById(R.id.aboutText);
		aboutText.setTextSize(70);
		aboutText.setMaxLines(1);
	}

	private void initData() {
		mAboutList = new ArrayList<moreOptionInfo>();
		// Version row: no arrow icon, so the adapter shows the version name in its second text
		// field. The legal-notices row shows the arrow and has an empty second text.
		mAboutList.add(new moreOptionInfo( mHostActivity.getString(R.string.version), CMD_NONE, false, mHostActivity.getMainUtilCore().getversionName()));
		mAboutList.add(new moreOptionInfo( mHostActivity.getString(R.string.legal_notices), CMD_LEGAL_NOTICES, true, ""));
		
		mAboutListAdapter.updateData(mAboutList);
	}

	/**
	 * Called by the adapter's click listener with the command stored in the clicked row.
	 */
	public void onItemClicked(int cmdType) {

		Log.e(TAG, "cmdId:" + cmdType);
		switch (cmdType) {
		case CMD_NONE:
			break;

		case CMD_LEGAL_NOTICES:
			
			// Depends on setMoreInfoParentView having been called first.
			mMoreOptionView.changeView(MoreOptionView.VIEW_PANEL_ID_LEGAL_NOTICES);
			break;

		}

	}

	/**
	 * Adapter over moreOptionInfo rows. Row views are reused through a ViewHolder kept in each
	 * view's tag, and one shared click listener reads the row index back from that tag.
	 */
	class ListViewAdapter extends BaseAdapter {

		private final String TAG = ListViewAdapter.class.getSimpleName();
		private ArrayList<moreOptionInfo> mGroupData = new ArrayList<moreOptionInfo>();
		private ListView mView;
		private View mParentView;
		private ItemClickListener mItemClickListener = null;
		MainActivity mHufHost;

		public ListViewAdapter(MainActivity huf, ListView view, View parentView) {
			mView = view;
			mParentView = parentView;
			mHufHost = huf;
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

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Empties the current contents, then adopts the caller's list itself as the adapter's
		 * data, so the adapter and the caller share one list.
		 */
		synchronized void updateData(ArrayList lstNew) {			

			mGroupData.clear();
			mGroupData = lstNew;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			moreOptionInfo data = null;
			// A position past the end of the data leaves data null, and the view is returned
			// without being bound.
			if (mGroupData.size() > position) {
				data = mGroupData.get(position);
			}

			// A row is inflated and set up only when no recycled view is supplied. The holder
			// keeps the child views so later binds skip findViewById.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mHufHost
						.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.more_option_about_item, parent, false);
				convertView.setDrawingCacheEnabled(false);
				holder = new ViewHolder();

				holder.itemView = convertView;
				holder.imageview = (ImageView) convertView
						.findViewById(R.id.nextImg);
				holder.textview = (AutoResizeTextView) convertView
						.findViewById(R.id.showString);
				holder.textview2 = (AutoResizeTextView) convertView
						.findViewById(R.id.showString2);
				holder.textview.setTextSize(70);
				holder.textview.setMaxLines(1);
				holder.textview2.setTextSize(70);
				holder.textview2.setMaxLines(1);
				convertView.setTag(holder);

			}
			holder = (ViewHolder) convertView.getTag();
			if (data != null) {
				// The index is refreshed on every bind because recycled views move between
				// positions, and the click listener looks up the row by this index.
				holder.itemView.setOnClickListener(mItemClickListener);
				holder.index = position;
				holder.textview.setText(data.mText);
				// Rows with an icon show the arrow image. The others hide it and show mText2
				// instead.
				if(data.mHasIcon){
					
					holder.imageview.setVisibility(View.VISIBLE);
				}
				else{
					holder.imageview.setVisibility(View.GONE);
					holder.textview2.setText(data.mText2);
				}
			}
			return convertView;
		}

		class ViewHolder {
			public View itemView;
			public ImageView imageview;
			public AutoResizeTextView textview;
			public AutoResizeTextView textview2;
			/**
			 * Stays -1 until the row is first bound to data.
			 */
			public int index = -1;

		}

		class ItemClickListener implements View.OnClickListener {

			@Override
			public void onClick(View view) {

				// The clicked view is the row's root, whose tag is the holder set in getView.
				ViewHolder holder = (ViewHolder) view.getTag();
				int selectedIdx = holder.index;

				AboutView.this.onItemClicked(mGroupData.get(selectedIdx).mCmd);

			}

		}

	}

	/**
	 * One row of the list: its label, second text, command code and whether the arrow icon shows.
	 */
	class moreOptionInfo {
		public moreOptionInfo(String text, int cmdType, boolean hasicon, String text2) {
			mText = text;
			mText2 = text2;
			mCmd = cmdType;
			mHasIcon = hasicon;
		}

		String mText;
		String mText2;
		int mCmd;
		boolean mHasIcon;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	

}
