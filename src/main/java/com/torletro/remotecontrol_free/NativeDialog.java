/*
 * Builds a themed dialog with a title, an optional message, up to two buttons and a text field.
 * Its layout, style and view IDs are looked up by resource name at runtime. The Builder collects
 * settings through chained setters, and createDialog inflates the layout and applies them. It also
 * wires the field so that Delete pressed with the cursor at the start sends a backspace through
 * the UDP sender. getText and cleanText only work on dialogs made by createDialog, since only it
 * sets editText.
 */
package com.torletro.remotecontrol_free;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class NativeDialog extends Dialog {
	MainActivity m_host = null;

	public NativeDialog(Context context) {
		super(context);
	}

	public NativeDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * editText is set only in createDialog, so dialogs made with the constructors alone have no
	 * field to read.
	 */
	public String getText() {
		return editText.getText().toString();
	}

	public void cleanText() {
        editText.setText("");
	}

	public void setHost(MainActivity host) {
		m_host = host;
	}

	@Override
	public void onBackPressed() {
		// Back dismisses the dialog instead of cancelling it, so any cancel listener is not
		// called.
		dismiss();
	}

	public static class Builder {
		private Context context;
		private String positiveButtonText;
		private String negativeButtonText;
		private String message;
		private String text;
		private String title;
		private Boolean isWarning;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;
		private UDPRequestSender mUDPRequestSender = null;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setMessage(String message, Boolean isWarning){
			this.message = message;
			this.isWarning = isWarning;
			return this;
		}

		public Builder setText(String text) {
			this.text = text;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * Returns void, so it cannot be chained with the other setters. It must be called before
		 * the user presses Delete at the start of the field, because the key listener uses the
		 * sender directly.
		 */
		public void SetUDPRequestSender(UDPRequestSender UDPRequestSender) {
			mUDPRequestSender = UDPRequestSender;
		}

		/**
		 * Resource IDs are resolved by name; getIdentifier returns 0 for a missing name, so the
		 * layout and each named view must exist in the app package.
		 */
		public NativeDialog createDialog() {
	        Resources res = context.getResources();
	        String pkgName = context.getPackageName();

			final int dialogStyle = res.getIdentifier("Dialog", "style", pkgName);
			final int layoutDialogId = res.getIdentifier("dialog", "layout", pkgName);
			final int titleId = res.getIdentifier("title", "id", pkgName);
			final int positiveButtonId = res.getIdentifier("positiveButton", "id", pkgName);
			final int negativeButtonId = res.getIdentifier("negativeButton", "id", pkgName);
			final int messageId = res.getIdentifier("message", "id", pkgName);
			final int editTextId = res.getIdentifier("editText", "id", pkgName);

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final NativeDialog dialog = new NativeDialog(context, dialogStyle);
			View layout = inflater.inflate(layoutDialogId, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// set the confirm button
			((TextView) layout.findViewById(titleId)).setText(title);
			if (positiveButtonText != null) {
				((Button) layout.findViewById(positiveButtonId))
						.setText(positiveButtonText);
				// With button text but no listener, the button is shown yet does nothing when
				// tapped; the dialog closes only if a listener calls dismiss itself.
				if (positiveButtonClickListener != null) {
					((Button) layout.findViewById(positiveButtonId))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									positiveButtonClickListener.onClick(dialog,
											DialogInterface.BUTTON_POSITIVE);
								}
							});
				}
			} else {
				layout.findViewById(positiveButtonId).setVisibility(
						View.GONE);
			}
			// set the cancel button
			if (negativeButtonText != null) {
				((Button) layout.findViewById(negativeButtonId))
						.setText(negativeButtonText);

				if (negativeButtonClickListener != null) {
					((Button) layout.findViewById(negativeButtonId))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
								    negativeButtonClickListener.onClick(dialog,
											DialogInterface.BUTTON_NEGATIVE);
								}
							});
				}
			} else {
				layout.findViewById(negativeButtonId)
						.setVisibility(View.GONE);
			}
			// set the content message
			if (message != null) {
				((TextView) layout.findViewById(messageId)).setText(message);
				// Boolean.TRUE.equals treats a null isWarning as false, so only setMessage(text,
				// true) turns the message red.
				if(Boolean.TRUE.equals(isWarning)) ((TextView) layout.findViewById(messageId)).setTextColor(Color.argb(0xFF, 0xFF, 0, 0));
			}

			// The builder is a nested class, so it can assign the dialog's private field directly.
			dialog.editText = (EditText) layout.findViewById(editTextId);

			dialog.editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    int cursorPosition = dialog.editText.getSelectionStart();

                    // The command is sent only when nothing precedes the cursor, the key is Delete
                    // and the action is key-down. That gives one command per press and reaches the
                    // remote side even though the local field has nothing to delete.
                    if (cursorPosition == 0
                            && KeyEvent.KEYCODE_DEL == keyCode
                            && event.getAction() == KeyEvent.ACTION_DOWN) {

                        Log.e("VirtualKeyboard", "Send BackSpace");
                        mUDPRequestSender.sendRemoteKeyboardCommandV2(0x4b4d,
                                32, 0,
                                RemoteInputConstant.INPUT_KEYBOARD,
                                8, event.getScanCode(), 0, 0);
                    }
                    // Returning false lets the EditText still process the key itself.
                    return false;
                }
            });

			// Initial text is applied after the key listener is attached; a null text leaves the
			// field as the layout defines it.
			if (text != null) {
				dialog.editText.setText(text);
			}
			dialog.setContentView(layout);

			return dialog;
		}
	}

	private EditText editText;
}
