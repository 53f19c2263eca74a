/*
 * Gives RelativeLayout children XML sizes and margins scaled from a design size in dp to the
 * screen. Constructors copy display density and pixel size into static fields and read sourceWDP,
 * sourceHDP and useDeviceDP from attributes; generateLayoutParams(AttributeSet) forwards these to
 * the nested LayoutParams, which computes a factor while the child is inflated. A layout with no
 * sourceWDP logs a debug message per inflated child and leaves sizes as parsed. Params converted
 * from other types keep their rules and alignWithParent, unscaled. The static display fields are
 * shared by all instances and overwritten by each new one.
 */
package com.torletro.customwidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torletro.remotecontrol_free.R;

public class AutoSizeRelativeLayout extends RelativeLayout {
    private final static String TAG = "AutoSizeRelativeLayout";
    /**
     * Screen's density dpi
     */
    private static int DisplayDPI = 0;
    /**
     * Screen's pixels width
     */
    private static int DisplayWidthPixels = 0;
    /**
     * Screen's pixels height
     */
    private static int DisplayHeightPixels = 0;
    /**
     * Design width in dp that child sizes are scaled from
     */
    private int sourceWDP = 0;
    /**
     * Design height in dp; 0 limits the factor to the width ratio.
     */
    private int sourceHDP = 0;
    
    /**
     * Default for children on whether to use the real screen dp instead of a snapped list value.
     */
    private boolean useDeviceDP = false;
    
    /**
     * Leaves sourceWDP at 0, so XML children of this layout keep their sizes.
     */
    public AutoSizeRelativeLayout(Context context) {
        super(context);
        // Static metrics that LayoutParams depends on; they must be filled before child params are
        // built.
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        DisplayDPI = displayMetrics.densityDpi;
        DisplayWidthPixels = displayMetrics.widthPixels;
        DisplayHeightPixels = displayMetrics.heightPixels;
        
        useDeviceDP = false;
        sourceWDP = 0;
        sourceHDP = 0;
    }

    public AutoSizeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        DisplayDPI = displayMetrics.densityDpi;
        DisplayWidthPixels = displayMetrics.widthPixels;
        DisplayHeightPixels = displayMetrics.heightPixels;
        
        // Absent attributes default to 0, 0 and false.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoResizeLayout); 
        sourceWDP = a.getInteger(R.styleable.AutoResizeLayout_sourceWDP, 0);
        sourceHDP = a.getInteger(R.styleable.AutoResizeLayout_sourceHDP, 0);
        useDeviceDP = a.getBoolean(R.styleable.AutoResizeLayout_useDeviceDP, false);
        a.recycle();
    }

    /**
     * defStyle goes only to the superclass; attributes are read without it.
     */
    public AutoSizeRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        DisplayDPI = displayMetrics.densityDpi;
        DisplayWidthPixels = displayMetrics.widthPixels;
        DisplayHeightPixels = displayMetrics.heightPixels;
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoResizeLayout); 
        sourceWDP = a.getInteger(R.styleable.AutoResizeLayout_sourceWDP, 0);
        sourceHDP = a.getInteger(R.styleable.AutoResizeLayout_sourceHDP, 0);
        useDeviceDP = a.getBoolean(R.styleable.AutoResizeLayout_useDeviceDP, false);
        a.recycle();
    }
    
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Other params types fail here and are converted, without scaling.
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
    
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Each inflated child goes through here and is scaled by this layout's settings.
        return new LayoutParams(getContext(), attrs, sourceWDP, sourceHDP, useDeviceDP);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // The given size, margins and rules are copied, unscaled.
        LayoutParams lp = (p instanceof ViewGroup.MarginLayoutParams)? new LayoutParams((ViewGroup.MarginLayoutParams) p) : new LayoutParams(p);
        if (p instanceof RelativeLayout.LayoutParams) {
            // Rules are copied index by index, so each verb keeps its sibling id or flag and unset
            // ones stay 0.
            int[] rules = ((RelativeLayout.LayoutParams) p).getRules();
            for (int verb = 0; verb < rules.length; verb++) {
                lp.addRule(verb, rules[verb]);
            }
            // alignWithParent is carried over only from RelativeLayout params.
            lp.alignWithParent = ((RelativeLayout.LayoutParams) p).alignWithParent;
        }
        return lp;
    }

    /**
     * Child params whose attribute constructor rescales the XML pixel values once.
     */
    public static class LayoutParams extends RelativeLayout.LayoutParams {
        /**
         * Size constants that scaling leaves as they are.
         */
        private int []ignoredSizes = {LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, LayoutParams.FILL_PARENT};     
        /**
         * Snap targets in dp for screen width, and after the ratio step, height.
         */
        private int[] SupportDPList = {320, 360, 480, 600, 800};
        private int mSourceWDP, mSourceHDP;
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs, int sourceWDP, int sourceHDP, boolean useDeviceDP) {
            // super reads dimensions, margins and rules; only dimensions and margins are rescaled
            // below.
            super(context, attrs);
            
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoResizeLayout); 
            // A useDeviceDP on the child beats the parent's useDeviceDP.
            boolean dpDev = a.getBoolean(R.styleable.AutoResizeLayout_useDeviceDP, useDeviceDP);
            a.recycle();
            
            mSourceWDP = sourceWDP;
            mSourceHDP = sourceHDP;
            
            // Only a nonzero sourceWDP enables scaling; otherwise the message below is logged.
            if (mSourceWDP != 0) {
                int displayHDP = 0;
                // 1440 px at 560 dpi gives 1440 / 3.5 = 411 after truncation.
                int displayWDP = (int)(DisplayWidthPixels / (DisplayDPI / 160.0f));
                
                // With snapping, 411 becomes 360.
                displayWDP = (dpDev)? displayWDP : getTargetDP(displayWDP);

                // 360 dp against sourceWDP 360 gives 1.0, leaving sizes unchanged.
                float multiH, multiW, multiple = displayWDP / (float)mSourceWDP;
                if (mSourceHDP != 0) {
                    // Height in dp, snapped through getTargetHDP unless useDeviceDP applies.
                    displayHDP = (int)(DisplayHeightPixels / (DisplayDPI / 160.0f));
                    displayHDP = (dpDev)? displayHDP : getTargetHDP(displayHDP);
                    
                    multiW = multiple;
                    multiH = displayHDP / (float)mSourceHDP;
                    // scale by the smaller of the width and height ratios
                    multiple = (multiW < multiH)? multiW : multiH;
                }
                
                // Zero or negative factors are not applied.
                if (multiple > 0) { /* check: avoid the following steps by wrong value */                 
                    /// do resize
                    this.width = (ignoreSize(width))? width : checkZero(width, Math.round(width * multiple));
                    this.height = (ignoreSize(height))? height : checkZero(height, Math.round(height * multiple));
                    
                    // A margin that rounds to 0 is kept at 1 or -1 by checkZero.
                    this.leftMargin =  checkZero(leftMargin, Math.round(leftMargin * multiple));
                    this.topMargin =  checkZero(topMargin, Math.round(topMargin * multiple));
                    this.rightMargin = checkZero(rightMargin, Math.round(rightMargin * multiple));
                    this.bottomMargin = checkZero(bottomMargin, Math.round(bottomMargin * multiple));
                }
            } else {
                // Logged once per child inflated while this layout has no sourceWDP.
                Log.d(TAG, "sourceWDP is 0!!!, wrong value");
            }
        }

        /**
         * Conversion constructors; they copy and never scale.
         */
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }
        
        public LayoutParams(AutoSizeRelativeLayout.LayoutParams source) {
            super((ViewGroup.MarginLayoutParams) source);
        }
        
        /**
         * True if size equals any entry; all entries are checked.
         */
        private boolean ignoreSize(int size) {
            boolean ret = false;
            for (int i = 0; i < ignoredSizes.length; i++) {
                if (size == ignoredSizes[i]) ret = true;
            }
            return ret;
        }
        
        /**
         * Largest entry not above displayW, defaulting to 320: 480 gives 480, 799 gives 600.
         */
        private int getTargetDP(int displayW) {
            int tarDP = SupportDPList[0];
            for (int i = 0; i < SupportDPList.length; i++) {
                if (displayW >= SupportDPList[i]) {
                    tarDP = SupportDPList[i];
                }
            }
            return tarDP;
        }
        
        /**
         * Candidates are entries times the integer pixel height-to-width quotient; in landscape
         * every candidate is 0 and 320 is returned.
         */
        private int getTargetHDP(int displayH) {
            int tarDP = SupportDPList[0];
            for (int i = 0; i < SupportDPList.length; i++) {
                int vH = SupportDPList[i] * (DisplayHeightPixels / DisplayWidthPixels);
                // In landscape the quotient is 0; such candidates do not fit.
                if (vH > 0 && displayH >= vH) {
                    tarDP = vH;
                }
            }
            return tarDP;
        }
        
        /**
         * Turns a rounded 0 into 1 or -1 by base's sign; a zero base stays 0 and any nonzero scale
         * is returned as is.
         */
        private int checkZero(int base, int scale) {
            final int posi = (base > 0)? 1: -1;
            int ret = scale;
            if (ret == 0) {
                ret = (base != 0)? posi: base;
            }
            return ret;
        }
    }
}
