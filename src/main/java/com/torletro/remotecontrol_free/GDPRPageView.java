/*
 * Fragment that shows the privacy consent page and lets the user open the full policy in an
 * embedded WebView. setHost must be called before onActivityCreated, otherwise setup is skipped.
 * Links in the description text are rewritten to call showPrivacyPolicy. The agree button records
 * acceptance through GDPRHelper and moves the host to the tutorial or scanning view. The
 * policy-open state is shared with the host through mIsPolicyShow, and onBackPressed uses it to
 * close the WebView before letting the host handle back.
 */
package com.torletro.remotecontrol_free;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.customwidget.AutoResizeTextView;

public class GDPRPageView extends Fragment implements FragmentControl {
    private final String TAG = this.getClass().getSimpleName();
    private MainActivity mHostActivity;
    private PreferencesManager mPreferenceMgr;
    private GDPRHelper mGDPRHelper;
    private final String BLANK_URL = "about:blank";
    private Boolean mIsShowPrivacyPolicy = false;

    /**
     * Set from outside before the view is created, to open the policy as soon as the page is
     * built.
     */
    public Boolean mShouldShowPrivacyPolicy = false;

    public void setHost(MainActivity activity) {
        mHostActivity = activity;
        mPreferenceMgr = mHostActivity.getPreferenceMgr();
        mGDPRHelper = App.getInstance().getGDPRHelper();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gdpr_page_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mHostActivity == null) {
            return;
        }

        // The offset grows in proportion to screen width. For a 1080 px width: 809 × 1080 / 713 ≈
        // 1225.4, and divided by 13 that is about 94.3 px, added to the welcome text and the logo.
        float logoHeight = (96.0f + 713.0f) * mHostActivity.getMainUtilCore().getSreenWidthPixels() / 713.0f;
        float welcome_margin = logoHeight / 13.0f;

        TextView welcome = (AutoResizeTextView) mHostActivity.findViewById(R.id.tvWelcome);
        welcome.setY(welcome.getY() + welcome_margin);
        welcome.setTextSize(80.0f);
        welcome.setMaxLines(1);

        ImageView logo = (ImageView) mHostActivity.findViewById(R.id.logoTitle);
        logo.setY(logo.getY() + welcome_margin);

        TextView gdprDescription = (TextView) mHostActivity.findViewById(R.id.tvGDPRDescription);
        String htmlContent = gdprDescription.getText().toString();
        SpannableStringBuilder spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = (SpannableStringBuilder) Html.fromHtml(htmlContent, Html.FROM_HTML_MODE_LEGACY);
        }else{
            spanned = (SpannableStringBuilder) Html.fromHtml(htmlContent);
        }

        // Each link keeps its text range but gets a ClickableSpan in place of the URLSpan, so a
        // tap opens the policy in the in-app WebView instead of going to the link's target.
        // LinkMovementMethod, set below, is what passes the taps to these spans.
        URLSpan[] urls = spanned.getSpans(0, spanned.length(), URLSpan.class);
        for (URLSpan span : urls) {
            int start = spanned.getSpanStart(span);
            int end = spanned.getSpanEnd(span);
            spanned.removeSpan(span);
            spanned.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    showPrivacyPolicy();
                }
            }, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        // Applies the view's current text size over the whole text as an absolute pixel size.
        spanned.setSpan(new AbsoluteSizeSpan((int) gdprDescription.getTextSize()),0,spanned.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        gdprDescription.setText(spanned);
        gdprDescription.setMovementMethod(LinkMovementMethod.getInstance());

        if (mGDPRHelper.getGDPRPageType() == GDPRHelper.PAGE_TYPE.First_Launch) {
            mHostActivity.findViewById(R.id.tvGDPRDescriptionUpdate).setVisibility(View.GONE);
        } else if (mGDPRHelper.getGDPRPageType() == GDPRHelper.PAGE_TYPE.Privacy_Update) {
            mHostActivity.findViewById(R.id.tvGDPRDescriptionUpdate).setVisibility(View.VISIBLE);
        }

        Button btnAgreeContinue = (Button) mHostActivity.findViewById(R.id.btnAgreeContinue);
        btnAgreeContinue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mGDPRHelper.acceptGDPR();
                mHostActivity.startFabric();
                mHostActivity.startFlurry();

                // Both flags default to true, so the tutorial is shown unless both were stored as
                // false.
                if (mPreferenceMgr.getPreferencesBoolean("FirstLaunch", true) || mPreferenceMgr.getPreferencesBoolean("FirstTutorialGuide", true)) {
                    mHostActivity.changeView(ViewIDConstant.VIEWID_TUTORIAL);
                } else {
                    mHostActivity.changeView(ViewIDConstant.VIEWID_SCANNING);
                }
            }
        });

        if (mShouldShowPrivacyPolicy) {
            showPrivacyPolicy();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returning false lets the host handle back when no policy is open.
        if (!mIsShowPrivacyPolicy) {
            return false;
        }

        WebView webView = (WebView) mHostActivity.findViewById(R.id.wvGDPR);
        if (webView == null) {
            return false;
        }

        // Looks at the entry just before the current one. Because loading about:blank clears
        // history in onPageFinished, a blank entry marks where this session's browsing began, and
        // going back stops there.
        WebBackForwardList currentList = webView.copyBackForwardList();
        if(currentList != null && currentList.getSize()>0) {
            int currentIndex = currentList.getCurrentIndex();
            if (currentIndex <= 0) {
                currentIndex = 0;
            } else {
                currentIndex = currentIndex - 1;
            }

            if (webView.canGoBack() && !BLANK_URL.equals(currentList.getItemAtIndex(currentIndex).getUrl())) {
                webView.goBack();
                return true;
            }
        }

        // Closing hides the view and loads the blank page. That drops the policy content, and the
        // history is cleared once the blank page finishes loading.
        mHostActivity.mIsPolicyShow = mIsShowPrivacyPolicy = false;
        webView.setVisibility(View.GONE);
        webView.loadUrl(BLANK_URL);

        return true;
    }

    /**
     * The open flags are set before the WebView lookup. If the view is missing they stay true, and
     * onBackPressed then returns false.
     */
    public void showPrivacyPolicy() {
        mHostActivity.mIsPolicyShow = mIsShowPrivacyPolicy = true;

        WebView webView = (WebView) mHostActivity.findViewById(R.id.wvGDPR);
        if(webView == null) {
            return;
        }
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);

        // Clearing history once the blank page finishes means pages from an earlier opening cannot
        // be reached with back.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if(BLANK_URL.equals(url)) {
                    view.clearHistory();
                }
                super.onPageFinished(view, url);
            }
        });

        String url = mGDPRHelper.getPrivacyPolicyUrl();
        Log.d(TAG, "Privacy Policy Url=" + url);
        webView.loadUrl(url);
        webView.setVisibility(View.VISIBLE);
    }
}
