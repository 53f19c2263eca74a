/*
 * Dialog fragment that lists audio tracks and subtitles as radio-style rows and sends the user's
 * choice to the current remote-control service. setHost, setSubAudioInfo and setPosition must be
 * called before the dialog's activity is created. onActivityCreated returns early without a host;
 * otherwise it sizes the window from the stored width and height and builds both lists from the
 * AudioSubInfo. Each row keeps a RadioTag holding its index and check image. The click listeners
 * walk the stored row arrays to move the check mark to the chosen row.
 */
package com.torletro.remotecontrol_free;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torletro.customwidget.AutoResizeTextView;

import java.util.ArrayList;

public class AudioSubtitleDialog extends DialogFragment {

	private MainActivity mHostActivity = null;

	/**
	 * Created from the host's base context in setHost and used by createRadioButton.
	 */
	private LayoutInflater mInflater = null;

	private AudioSubInfo mAudioSubInfo;

	private int mX;
	private int mY;
	private int mW;
	private int mH;

	/**
	 * Rows in display order, kept so that a click can update every row's check image.
	 */
	private ArrayList<View> mAudioRadioViewArray = new ArrayList<View>();
	private ArrayList<View> mSubRadioViewArray = new ArrayList<View>();

	/**
	 * Tag set on each clickable row: the index sent to the service and the image that marks the
	 * row as checked.
	 */
	class RadioTag {

		RadioTag(int idx, ImageView img) {
			mIndex = idx;
			mImgView = img;
		};

		public ImageView mImgView;
		public int mIndex = 0;
	}

	public void setHost(MainActivity mainActivity) {
		mHostActivity = mainActivity;
		mInflater = (LayoutInflater) mHostActivity.getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public ServiceRemoteControl getServiceRemoteCtrl() {
		return mHostActivity.getUPnPServiceHelper()
				.getCurrentServiceRemoteControl();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.audio_subtitle_dialog, container);
		// Window features have to be requested before the dialog's content is shown. A
		// ColorDrawable of 0 is fully transparent, which replaces the window's default background.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mHostActivity == null) {
			return;
		}

		initUI();
		initDialogInfo();
	}

	private void initUI() {
		Dialog md = getDialog();
		// The size comes from setPosition; if it was never called, both width and height are 0.
		md.getWindow().setLayout(mW, mH);

		setDialogPosition();
	}

	private void initDialogInfo() {

		initAudioTrackOptions();

		initSubtitleOptions();
	}

	private void setDialogPosition() {
		Window w = getDialog().getWindow();
		// With LEFT|TOP gravity, x and y act as offsets from the top-left corner.
		w.setGravity(Gravity.LEFT | Gravity.TOP);

		WindowManager.LayoutParams p = w.getAttributes();

		p.x = mX;
		p.y = mY;

	}

	public void setSubAudioInfo(AudioSubInfo info) {
		mAudioSubInfo = info;
	}

	public void setPosition(int x, int y, int w, int h) {
		mX = x;
		mY = y;
		mW = w;
		mH = h;
	}

	private void initAudioTrackOptions() {

		ArrayList<String> list = mAudioSubInfo.mAudioList;

		// With no audio tracks, a single checked default row is shown. It gets no tag or listener,
		// so clicking it does nothing.
		if (list.size() < 1) {
			View textView = createRadioButton(mHostActivity
					.getString(R.string.audio_language_default));
			mAudioRadioViewArray.add(textView);
			ImageView img = (ImageView) textView.findViewById(R.id.checkedImg);
			img.setVisibility(View.VISIBLE);
			LinearLayout audioListView = (LinearLayout) getView()
					.findViewById(R.id.audioListView);
			audioListView.addView(textView);

		} else {

			android.view.View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Rows were added in list order, so the row index is both the language index
					// sent to the service and the position of the row to check.
					int idx = ((RadioTag) v.getTag()).mIndex;

					getServiceRemoteCtrl().SelectLanguage(idx);

					for (int i = 0; i < mAudioRadioViewArray.size(); i++) {
						ImageView img = ((RadioTag) mAudioRadioViewArray.get(i)
								.getTag()).mImgView;
						img.setVisibility((i == idx) ? View.VISIBLE
								: View.INVISIBLE);
					}
				}
			};

			LinearLayout audioListView = (LinearLayout) getView()
					.findViewById(R.id.audioListView);
			for (int i = 0; i < list.size(); i++) {
				View textView = createRadioButton(list.get(i));
				mAudioRadioViewArray.add(textView);
				ImageView img = (ImageView) textView
						.findViewById(R.id.checkedImg);
				// The initial check mark follows mAudioIdx; an index outside the list leaves every
				// row unchecked.
				img.setVisibility((i == mAudioSubInfo.mAudioIdx) ? View.VISIBLE
						: View.INVISIBLE);

				textView.setOnClickListener(listener);
				textView.setTag(new RadioTag(i, img));
				audioListView.addView(textView);
			}
		}
	}

	private void initSubtitleOptions() {

		ArrayList<String> list = mAudioSubInfo.mSubtitleList;

		// Unlike the audio listener, this one compares each row's tag index. The OFF row sits at
		// array position 0 with index -1, so subtitle 0 sits at position 1.
		android.view.View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int idx = ((RadioTag) v.getTag()).mIndex;

				getServiceRemoteCtrl().SelectSubtitle(idx);

				for (int i = 0; i < mSubRadioViewArray.size(); i++) {
					RadioTag tag = (RadioTag) mSubRadioViewArray.get(i)
							.getTag();
					tag.mImgView.setVisibility((tag.mIndex == idx) ? View.VISIBLE
							: View.INVISIBLE);
				}
			}
		};
		View textView;

		LinearLayout subListView = (LinearLayout) getView().findViewById(
				R.id.subListView);

		// add OFF
		textView = createRadioButton(mHostActivity.getString(R.string.off));
		// OFF is checked when mSubtitleIdx is -1, and clicking it sends -1 to SelectSubtitle.
		ImageView img = (ImageView) textView.findViewById(R.id.checkedImg);
		img.setVisibility((mAudioSubInfo.mSubtitleIdx == -1) ? View.VISIBLE
				: View.INVISIBLE);
		RadioTag info = new RadioTag(-1, img);
		textView.setOnClickListener(listener);
		textView.setTag(info);
		mSubRadioViewArray.add(textView);
		subListView.addView(textView);

		for (int i = 0; i < list.size(); i++) {
			textView = createRadioButton(list.get(i));
			img = (ImageView) textView.findViewById(R.id.checkedImg);
			img.setVisibility((i == mAudioSubInfo.mSubtitleIdx) ? View.VISIBLE
					: View.INVISIBLE);
			info = new RadioTag(i, img);
			textView.setOnClickListener(listener);
			textView.setTag(info);
			mSubRadioViewArray.add(textView);
			subListView.addView(textView);
		}

	}

	private View createRadioButton(String text) {

		// Inflated with no parent, so the row gets its layout params when it is added to its
		// LinearLayout.
		View v = mInflater.inflate(R.layout.audiosubs_radio_item, null);
		AutoResizeTextView titleText = (AutoResizeTextView) v.findViewById(R.id.showString);
		titleText.setTextSize(70);
		titleText.setText(text);
		return v;
	}

}
