package com.torletro.remotecontrol_free;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment showing the legal notices text in a scroll view. Back is handled by MoreOptionView,
 * which returns to AboutView.
 */
public class LegalNoticesView extends Fragment implements FragmentControl {

	private MainActivity mHostActivity = null;
	private MoreOptionView mMoreOptionView;

	public LegalNoticesView() {

	}

	public void setHost(MainActivity mainActivity) {
		mHostActivity = mainActivity;
	}

	public void setMoreInfoParentView(MoreOptionView view){
		mMoreOptionView = view;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout holds the text itself (legalNotice inside SCROLLER_ID).
		return inflater.inflate(R.layout.legal_notices_view, container, false);
	}

	@Override
	public boolean onBackPressed() {
		// Returns false, so back handling is left to the caller.
		return false;
	}
}
