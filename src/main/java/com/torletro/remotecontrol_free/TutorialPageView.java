/*
 * Shows a first-run tutorial as three or four swipeable pages, with page dots and links along the
 * bottom. setHost must run before onActivityCreated, which builds the pages into
 * tutorialViewArray; the pager adapter then looks them up by position. Each page change redraws
 * the dots and the tutorial link through updateUIComponent, and back presses step the pager back
 * one page. The start button and the skip link both switch the host to the scanning view and clear
 * the two first-launch preferences.
 */
package com.torletro.remotecontrol_free;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.customwidget.AutoResizeTextView;

import java.util.ArrayList;
import java.util.List;

public class TutorialPageView extends Fragment implements FragmentControl {

    /**
     * Set only through setHost; while null, onActivityCreated builds nothing.
     */
    private MainActivity mHostActivity = null;
    private PreferencesManager mPreferenceMgr = null;
    /**
     * Cleared on each attach and set once text balancing reports success, so balancing runs until
     * it succeeds.
     */
    private Boolean mHasAdjustUI = false;
    /**
     * Either 3 or 4, chosen in initViewPager; updateUIComponent uses it to shift page indexes when
     * the welcome page is hidden.
     */
    private int mTotalPage = 4;
    /**
     * Index in this list equals pager position, so the add order below sets the page order.
     */
    private ArrayList<View> tutorialViewArray = new ArrayList<View>();
    private ViewPager mViewPager;
    /**
     * The layout listener this fragment's view put on the window, taken off in onDestroyView.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

    /**
     * Must be called before onActivityCreated, since the preferences manager is taken from the
     * host here.
     */
    public void setHost(MainActivity h) {
        mHostActivity = h;
        mPreferenceMgr = mHostActivity.getPreferenceMgr();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mHasAdjustUI = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tutorial_page_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a host there is no pager, so the page-change and back-press paths that use
        // mViewPager depend on setHost having run.
        if (mHostActivity == null)
            return;

        initViewPager();
        // Draws the dots for the starting page, since no page-selected event fires for it.
        updateUIComponent(mViewPager.getCurrentItem());

        getView().findViewById(R.id.tutorialBottom).getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Global layout can fire many times; balancing is retried on each pass until it
                // returns true, then skipped.
                if (!mHasAdjustUI)
                    mHasAdjustUI = Utility.BalanceTextSize(getView(),
                            new int[] { R.id.textTutorialLink, R.id.textSkipLink });
            }
        });
    }

    @Override
    public void onDestroyView() {
        // The window outlives this view, so the listener must not stay on it.
        if (mLayoutListener != null)
            getView().findViewById(R.id.tutorialBottom).getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
        super.onDestroyView();
    }

    private void initViewPager() {

        // Init ViewPager. The pages are built anew for each view, so the ones of an earlier view go.
        tutorialViewArray.clear();
        // Must equal the number of views added below: the welcome page is the only optional one,
        // so hiding it gives 3.
        mTotalPage = mHostActivity.getViewConfigHelper().tutorialPageHideWelcome ? 3 : 4;
        // Looked up through the host activity's views rather than getView.
        mViewPager = (ViewPager) mHostActivity.findViewById(R.id.tutorialViewPager);
        mViewPager.setAdapter(new ViewPagerAdapter(mTotalPage));
        mViewPager.addOnPageChangeListener(new ViewPagerChangeListener());

        bindLink();

        LayoutInflater inflater = mHostActivity.getLayoutInflater();
        float sreenWidthPixels = mHostActivity.getMainUtilCore().getSreenWidthPixels();

        // ***** Tutorial page 0
        if (!mHostActivity.getViewConfigHelper().tutorialPageHideWelcome) {
            View v = inflater.inflate(R.layout.tutorial_0, null);
            // Worked example: a screen 713 pixels wide gives 713 * 809 / 713 / 13 = 809 / 13,
            // about 62.2 pixels, added to both the text and the logo so they move down together.
            float offset = sreenWidthPixels * 809 / 713 / 13;
            AutoResizeTextView textView = (AutoResizeTextView) v.findViewById(R.id.tutorialText0_0);
            textView.setY(textView.getY() + offset);
            textView.setTextSize(80.0f);
            textView.setMaxLines(1);
            ImageView view = (ImageView) v.findViewById(R.id.logoTitle);
            view.setY(view.getY() + offset);
            textView = (AutoResizeTextView) v.findViewById(R.id.tutorialText0_1);
            textView.setTextSize(80.0f);
            textView.setMinTextSize(10.0f);
            tutorialViewArray.add(v);
        }

        // ***** Tutorial page 1
        View v = inflater.inflate(R.layout.tutorial_1, null);
        AutoResizeTextView textView = (AutoResizeTextView) v.findViewById(R.id.tutorialText1_0);
        textView.setTextSize(80.0f);
        textView = (AutoResizeTextView) v.findViewById(R.id.tutorialText1_1);
        textView.setTextSize(70.0f);
        textView.setMinTextSize(10.0f);
        textView = (AutoResizeTextView) v.findViewById(R.id.tutorialText1_2);
        textView.setTextSize(70.0f);
        textView = (AutoResizeTextView) v.findViewById(R.id.tutorialText1_3);
        textView.setTextSize(70.0f);
        textView = (AutoResizeTextView) v.findViewById(R.id.tutorialText1_4);
        textView.setMaxLines(1);
        textView.setTextSize(50.0f);
        // Opens a web page through the host; the click is posted to the UI thread first.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mHostActivity.getMainUtilCore().browseURL("https://www.vendor.example/products/player");
                    }
                });
            }
        });
        tutorialViewArray.add(v);

        // ***** Tutorial page 2
        v = inflater.inflate(R.layout.tutorial_2, null);
        textView = (AutoResizeTextView) v.findViewById(R.id.tutorialText2_0);
        textView.setTextSize(80.0f);
        textView = (AutoResizeTextView) v.findViewById(R.id.tutorialText2_1);
        textView.setTextSize(70.0f);
        tutorialViewArray.add(v);

        // ***** Tutorial page 3
        v = inflater.inflate(R.layout.tutorial_3, null);
        textView = (AutoResizeTextView) v.findViewById(R.id.tutorialText3_0);
        textView.setTextSize(80.0f);
        textView.setMaxLines(2);
        textView = (AutoResizeTextView) v.findViewById(R.id.tutorialText3_1);
        textView.setTextSize(150.0f);
        textView.setMinTextSize(10.0f);
        textView = (AutoResizeTextView) v.findViewById(R.id.btnStartText);
        textView.setTextSize(70.0f);

        // Last page's button ends the tutorial the same way the skip link does.
        Button startButton = (Button) v.findViewById(R.id.btnStart);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        changView2ScanningDeviceView();
                    }
                });
            }
        });
        tutorialViewArray.add(v);

        // A non-negative value is a one-time request to open on that page; it is reset to -1 so a
        // later view starts normally.
        if (mHostActivity.getViewConfigHelper().tutorialPageJumpPage >= 0) {
            jumpPage(mHostActivity.getViewConfigHelper().tutorialPageJumpPage);
            mHostActivity.getViewConfigHelper().tutorialPageJumpPage = -1;
        }
    }

    /**
     * With the welcome page hidden, position 0 returns the tutorial_1 page, since that was added
     * first.
     */
    private View getPagerView(int position) {
        return tutorialViewArray.get(position);
    }

    /**
     * This class contains references to view pages.
     */
    class ViewPagerAdapter extends PagerAdapter {
        private List<View> mListViews;
        private int totalPager = 0;

        public ViewPagerAdapter(int totalPager) {
            this.totalPager = totalPager;
        }

        @Override
        public int getCount() {
            return totalPager;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the view itself, so identity comparison is enough.
            return view == object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            // Only detaches the view; tutorialViewArray keeps it, so instantiateItem re-adds the
            // same instance when the page comes back.
            View view = (View) object;
            ((ViewPager) container).removeView(view);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Same view each time for a position, so page state such as text sizes set in
            // initViewPager survives swipes.
            View v = getPagerView(position);
            ((ViewPager) container).addView(v, 0);
            return v;
        }

        @Override
        public void startUpdate(View container) {
        }
    }

    /**
     * Sets text size, single line and one shared click listener on both bottom links; the listener
     * dispatches on view id.
     */
    private void bindLink() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.textSkipLink:
                        changView2ScanningDeviceView();
                        break;
                    case R.id.textTutorialLink:
                        mHostActivity.getMainUtilCore().browseURL(mHostActivity.getString(R.string.learn_more_website));
                        break;
                }
            }
        };

        int[] bindedID = { R.id.textSkipLink, R.id.textTutorialLink };
        for (int i = 0; i < bindedID.length; i++) {
            TextView textView = (TextView) getView().findViewById(bindedID[i]);
            textView.setTextSize(60.0f);
            textView.setMaxLines(1);
            textView.setOnClickListener(clickListener);
        }
    }

    /**
     * Switches the view first, then writes both flags as false regardless of their current values.
     */
    public void changView2ScanningDeviceView() {
        mHostActivity.changeView(ViewIDConstant.VIEWID_SCANNING);

        // Force to change preference
        mPreferenceMgr.setPreferencesBoolean("FirstLaunch", false);
        mPreferenceMgr.setPreferencesBoolean("FirstTutorialGuide", false);
    }

    class ViewPagerChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            updateUIComponent(position);
        }

    }

    /**
     * Pager positions start at 0, so the first page is 0 whether or not the welcome page is shown.
     */
    public int getCurrentPageNum() {
        return mViewPager.getCurrentItem();
    }

    public void jumpPage(int page) {
        mViewPager.setCurrentItem(page);
        updateUIComponent(page);
    }

    @Override
    public boolean onBackPressed() {
        int curPageNumber = getCurrentPageNum();
        // On any page after the first, steps back one page with animation and consumes the press;
        // on page 0 returns false so the caller handles it. The resulting page change redraws the
        // dots.
        if (curPageNumber > 0) {
            mViewPager.setCurrentItem(curPageNumber - 1, true);
            return true;
        } else
            return false;
    }

    public void updateUIComponent(int page) {
        int offset = 0;
        // With only three pages the fourth dot is hidden and the link-visibility page numbers
        // shift down by one.
        if (mTotalPage == 3) {
            getView().findViewById(R.id.dot4).setVisibility(View.GONE);
            offset = 1;
        }

        int[] bindId = { R.id.dot1, R.id.dot2, R.id.dot3, R.id.dot4 };
        for (int i = 0; i < bindId.length; i++) {
            ImageView cursor = (ImageView) getView().findViewById(bindId[i]);
            // Dot i is highlighted only when it equals the page, so dot1 marks position 0 in both
            // the three- and four-page layouts.
            if (i == page)
                cursor.setImageResource(R.drawable.tutorial__pagedot_p);
            else
                cursor.setImageResource(R.drawable.tutorial__pagedot_n);
        }
        // Link shows only on the last two pages: pages 2 and 3 when offset is 0, pages 1 and 2
        // when offset is 1. For example, page 1 of three pages makes it visible.
        if (page != (2 - offset) && page != (3 - offset)) {
            TextView textLink = (TextView) getView().findViewById(R.id.textTutorialLink);
            textLink.setVisibility(View.INVISIBLE);
        } else {
            TextView textLink = (TextView) getView().findViewById(R.id.textTutorialLink);
            textLink.setVisibility(View.VISIBLE);

        }
    }
}
