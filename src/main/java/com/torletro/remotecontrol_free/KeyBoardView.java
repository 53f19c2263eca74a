/*
 * Fragment with a text box and send, clear and close buttons for typing text to the remote side.
 * setHost must be called before the fragment's activity is created; otherwise onActivityCreated
 * returns early and no button gets a listener. Send takes the typed text, passes it to the current
 * ServiceRemoteControl obtained through the host's UPnP helper, and then empties the box. Clear
 * only empties the box, and close toggles the soft keyboard.
 */
package com.torletro.remotecontrol_free;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.torletro.customwidget.AutoResizeTextView;

public class KeyBoardView extends Fragment {
    /**
     * Null until setHost is called; getServiceRemoteCtrl and onCloseKeyboardClick both dereference
     * it.
     */
    private MainActivity mHostActivity;

    public void setHost(MainActivity host) {
        mHostActivity = host;
    }

    public ServiceRemoteControl getServiceRemoteCtrl() {
        // Looked up on every call rather than cached, so each send goes to whichever service is
        // current at that moment.
        return mHostActivity.getUPnPServiceHelper().getCurrentServiceRemoteControl();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.keyboard_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mHostActivity == null) {
            return;
        }

        initUI();
    }

    private void initUI() {
        // One listener serves all three buttons and dispatches on the clicked view's id.
        View.OnClickListener keyboardOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.clearBtn:
                        onClearClick();
                        break;
                    case R.id.sendBtn:
                        onSendClick();
                        break;
                    case R.id.closeKeyboardBtn:
                        onCloseKeyboardClick();
                        break;
                }
            }
        };

        // Only the two text buttons are cast to Button here; the close control is an ImageButton
        // and gets the same listener on its own.
        int[] buttonIds = {
                R.id.clearBtn,
                R.id.sendBtn,
        };

        for (int i = 0; i < buttonIds.length; ++i) {
            Button keyBtn = (Button) getView().findViewById(buttonIds[i]);
            keyBtn.setOnClickListener(keyboardOnClick);
        }

        ((ImageButton) getView().findViewById(R.id.closeKeyboardBtn)).setOnClickListener(keyboardOnClick);

        ((EditText) getView().findViewById(R.id.inputEditText)).requestFocus();

        // Both button labels start at size 70 and are limited to one line.
        int[] textIds = {
                R.id.sendBtnText,
                R.id.clearBtnText,
        };

        for (int i = 0; i < textIds.length; ++i) {
            AutoResizeTextView btnText = (AutoResizeTextView) getView().findViewById(textIds[i]);
            btnText.setTextSize(70);
            btnText.setMaxLines(1);
        }
    }

    public void onClearClick() {
        EditText mkeyText = (EditText) getView().findViewById(R.id.inputEditText);
        mkeyText.setText("");
    }

    public void onSendClick() {
        EditText mkeyText = (EditText) getView().findViewById(R.id.inputEditText);
        String s = mkeyText.getText().toString();
        // The box is emptied only after sendKeyboardText returns, so if that call throws, the
        // typed text stays in place.
        getServiceRemoteCtrl().sendKeyboardText(s);
        mkeyText.setText("");
    }

    public void onCloseKeyboardClick() {
        InputMethodManager mgr = (InputMethodManager) mHostActivity.getSystemService(mHostActivity.INPUT_METHOD_SERVICE);
        // toggleSoftInput hides the keyboard when it is shown and forces it open when it is
        // hidden, so the close button reopens a keyboard that was already hidden.
        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
