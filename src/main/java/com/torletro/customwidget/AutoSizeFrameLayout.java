/*
 * Scales the XML sizes and margins of child views from a design size in dp to the current screen,
 * on top of FrameLayout. Each constructor copies the display density and pixel size into static
 * fields and, when given attributes, reads sourceWDP, sourceHDP and useDeviceDP. During inflation,
 * generateLayoutParams(AttributeSet) hands these to the nested LayoutParams, whose constructor
 * works out one factor and applies it to width, height and the four margins. Params built from
 * other params are copied unscaled. The display fields are static, so they hold what the last
 * constructed instance read.
 */
package com.torletro.customwidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torletro.remotecontrol_free.R;

public class AutoSizeFrameLayout extends FrameLayout {
    private final static String TAG = "AutoSizeFrameLayout";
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
     * Design height in dp; 0 means the factor comes from the width ratio alone.
     */
    private int sourceHDP = 0;
    
    /**
     * Default for children: when true the factor uses the screen's actual dp size instead of a
     * snapped list value; a child's own useDeviceDP attribute overrides it.
     */
    private boolean useDeviceDP = false;
    
    /**
     * For layouts built in code: sourceWDP stays 0, so params parsed from XML for this layout are
     * never scaled.
     */
    public AutoSizeFrameLayout(Context context) {
        super(context);
        // These static values are read later by LayoutParams, so they must be filled before any
        // child params are created.
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        DisplayDPI = displayMetrics.densityDpi;
        DisplayWidthPixels = displayMetrics.widthPixels;
        DisplayHeightPixels = displayMetrics.heightPixels;
        
        useDeviceDP = false;
        sourceWDP = 0;
        sourceHDP = 0;
    }

    public AutoSizeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        DisplayDPI = displayMetrics.densityDpi;
        DisplayWidthPixels = displayMetrics.widthPixels;
        DisplayHeightPixels = displayMetrics.heightPixels;
        
        // Absent attributes give 0, 0 and false; recycle must follow the last read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoResizeLayout); 
        sourceWDP = a.getInteger(R.styleable.AutoResizeLayout_sourceWDP, 0);
        sourceHDP = a.getInteger(R.styleable.AutoResizeLayout_sourceHDP, 0);
        useDeviceDP = a.getBoolean(R.styleable.AutoResizeLayout_useDeviceDP, false);
        a.recycle();
    }

    /**
     * defStyle reaches only the superclass; the custom attributes are read without it.
     */
    public AutoSizeFrameLayout(Context context, AttributeSet attrs,
            int defStyle) {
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
        // Any other params type makes ViewGroup convert it through
        // generateLayoutParams(ViewGroup.LayoutParams), which does not scale.
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
    
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Called for each child inflated from XML; this is the only path that scales.
        return new LayoutParams(getContext(), attrs, sourceWDP, sourceHDP, useDeviceDP);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // The given size, margins and gravity are copied, unscaled.
        LayoutParams lp = (p instanceof ViewGroup.MarginLayoutParams)? new LayoutParams((ViewGroup.MarginLayoutParams) p) : new LayoutParams(p);
        // Gravity is taken over only from FrameLayout params; other sources keep the default.
        if (p instanceof FrameLayout.LayoutParams) {
            lp.gravity = ((FrameLayout.LayoutParams) p).gravity;
        }
        return lp;
    }

    /**
     * Child params whose scaling constructor rescales the pixel values parsed from XML once, at
     * construction; later changes to the display fields do not touch params already built.
     */
    public static class LayoutParams extends FrameLayout.LayoutParams {
        /**
         * Negative size constants that pass through scaling unchanged.
         */
        private int []ignoredSizes = {LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, LayoutParams.FILL_PARENT};     
        /**
         * Snap targets in dp used when useDeviceDP is off.
         */
        private int[] SupportDPList = {320, 360, 480, 600, 800};
        private int mSourceWDP, mSourceHDP;
        public LayoutParams(int width, int height) {
            super(width, height);
        }
        
        public LayoutParams(Context context, AttributeSet attrs, int sourceWDP, int sourceHDP, boolean useDeviceDP) {
            // super first parses layout_width, layout_height and margins into pixels; the steps
            // below rescale those values.
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoResizeLayout); 
            // A useDeviceDP set on the child itself takes precedence over the parent's
            // value.
            boolean dpDev = a.getBoolean(R.styleable.AutoResizeLayout_useDeviceDP, useDeviceDP);
            a.recycle();
            
            mSourceWDP = sourceWDP;
            mSourceHDP = sourceHDP;
            
            if (mSourceWDP != 0) {
                int displayHDP = 0;
                // Screen width in dp is pixels divided by density/160; 1080 px at 480 dpi gives
                // 1080 / 3.0 = 360.
                int displayWDP = (int)(DisplayWidthPixels / (DisplayDPI / 160.0f));
                
                // With useDeviceDP off, a 412 dp screen is treated as 360.
                displayWDP = (dpDev)? displayWDP : getTargetDP(displayWDP);
                

                // For a 360 dp screen and sourceWDP 320 the factor is 1.125.
                float multiH, multiW, multiple = displayWDP / (float)mSourceWDP;
                if (mSourceHDP != 0) {
                    // 1920 px at 480 dpi gives 640 dp.
                    displayHDP = (int)(DisplayHeightPixels / (DisplayDPI / 160.0f));
                    displayHDP = (dpDev)? displayHDP : getTargetHDP(displayHDP);
                    
                    multiW = multiple;
                    multiH = displayHDP / (float)mSourceHDP;
                    // scale by the smaller of the width and height ratios
                    multiple = (multiW < multiH)? multiW : multiH;
                }
                if (multiple > 0) { /* check: avoid the following steps by wrong value */                 
                    /// do resize                    
                    this.width = (ignoreSize(width))? width : checkZero(width, Math.round(width * multiple));
                    this.height = (ignoreSize(height))? height : checkZero(height, Math.round(height * multiple));
                    
                    // Margins use the same factor; a 1 px margin times 0.4 rounds to 0 and
                    // checkZero turns it back into 1.
                    this.leftMargin =  checkZero(leftMargin, Math.round(leftMargin * multiple));
                    this.topMargin =  checkZero(topMargin, Math.round(topMargin * multiple));
                    this.rightMargin = checkZero(rightMargin, Math.round(rightMargin * multiple));
                    this.bottomMargin = checkZero(bottomMargin, Math.round(bottomMargin * multiple));
                }
            }
        }

        /**
         * Copy constructors used by generateLayoutParams(ViewGroup.LayoutParams); none of them
         * scale.
         */
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }
        
        public LayoutParams(AutoSizeFrameLayout.LayoutParams source) {
            super((ViewGroup.MarginLayoutParams) source);
        }
        
        /**
         * True when size equals any entry; the loop checks all entries without stopping early.
         */
        private boolean ignoreSize(int size) {
            boolean ret = false;
            for (int i = 0; i < ignoredSizes.length; i++) {
                if (size == ignoredSizes[i]) ret = true;
            }
            return ret;
        }
        
        /**
         * Picks the largest entry not above displayW, starting from the first: 412 gives 360, 1000
         * gives 800, 300 gives 320.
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
         * Candidates are list entries times the integer height-to-width pixel ratio; on 1080x1920
         * the ratio is 1, so 640 dp snaps to 600. With no candidate that fits, 320 is returned.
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
         * Keeps scale unless it rounded to 0; then a positive base gives 1, a negative base -1,
         * and a zero base stays 0.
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
