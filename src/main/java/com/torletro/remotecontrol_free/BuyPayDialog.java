/*
 * A dialog fragment whose window is sized and placed from the pixel rectangle given to
 * setPosition, with text views that shrink their text to fit it. onCreateView inflates the layout
 * and removes the window's title and background. onActivityCreated then calls initUI, but only
 * when a host was set, and initUI applies the stored rectangle, the text sizes and the button
 * listener. The rectangle fields are read only in initUI, so setPosition must run before the
 * activity is created.
 */
package com.torletro.remotecontrol_free;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.torletro.customwidget.AutoResizeTextView;

/**
 * Floating notice that the connected player's edition needs the paid app, with an OK button that
 * closes it. setHost and setPosition must be called before it is shown.
 */
public class BuyPayDialog extends DialogFragment {

	private MainActivity mHostActivity = null;

	private int mX;
	private int mY;
	private int mW;
	private int mH;

	public void setHost(MainActivity mainActivity) {
		mHostActivity = mainActivity;
	}

	public void setPosition(int x, int y, int w, int h) {
		mX = x;
		mY = y;
		mW = w;
		mH = h;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.buy_pay_dialog, container);
		// As in AudioSubtitleDialog: no title, and only the layout's own background shows.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without a host, the window keeps its default size and place and the OK button gets no
		// listener.
		if (mHostActivity == null) {
			return;
		}

		initUI();
	}

	private void initUI() {
		Dialog md = getDialog();
		md.getWindow().setLayout(mW, mH);

		Window w = md.getWindow();
		// With LEFT|TOP gravity, x and y below count from the top-left corner rather than from the
		// centre.
		w.setGravity(Gravity.LEFT | Gravity.TOP);
		WindowManager.LayoutParams p = w.getAttributes();
		p.x = mX;
		p.y = mY;

		AutoResizeTextView messageText = (AutoResizeTextView) getView().findViewById(R.id.messageText);
		// 70 sp is only the upper bound; the view shrinks the message to fit, down to 10 sp.
		messageText.setTextSize(70);
		messageText.setMinTextSize(10);

		AutoResizeTextView btnOkText = (AutoResizeTextView) getView().findViewById(R.id.btnOkText);
		// The label keeps the default minimum and must fit on one line.
		btnOkText.setTextSize(70);
		btnOkText.setMaxLines(1);

		getView().findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
