/*
 * Makes LinearLayout children scale their XML width, height and margins from a design size in dp
 * to the screen. Constructors store display density and pixel size in static fields and read
 * sourceWDP, sourceHDP and useDeviceDP from attributes. When children are inflated,
 * generateLayoutParams(AttributeSet) passes these values to the nested LayoutParams, which
 * computes one factor and applies it, honouring per-child ignoreWidth and ignoreHeight. Params
 * converted from other types keep their values, weight and gravity, unscaled. Because the display
 * fields are static, every instance and its children read the metrics stored by the most recent
 * constructor.
 */
package com.torletro.customwidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torletro.remotecontrol_free.R;

public class AutoSizeLinearLayout extends LinearLayout {
    private final static String TAG = "AutoSizeLinearLayout";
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
     * Design height in dp that child sizes are scaled from
     */
    private int sourceHDP = 0;
    
    /**
     * Default snapping choice for children; a child's own useDeviceDP attribute replaces it.
     */
    private boolean useDeviceDP = false;
    
    /**
     * sourceWDP is 0 here, so children inflated with this layout's params keep their XML sizes.
     */
    public AutoSizeLinearLayout(Context context) {
        super(context);
        // Shared static values that LayoutParams reads; they must be set before children's params
        // are built.
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        DisplayDPI = displayMetrics.densityDpi;
        DisplayWidthPixels = displayMetrics.widthPixels;
        DisplayHeightPixels = displayMetrics.heightPixels;
        
        useDeviceDP = false;
        sourceWDP = 0;
        sourceHDP = 0;
    }

    public AutoSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        DisplayDPI = displayMetrics.densityDpi;
        DisplayWidthPixels = displayMetrics.widthPixels;
        DisplayHeightPixels = displayMetrics.heightPixels;
        
        // Defaults are 0, 0 and false when the attributes are absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoResizeLayout); 
        sourceWDP = a.getInteger(R.styleable.AutoResizeLayout_sourceWDP, 0);
        sourceHDP = a.getInteger(R.styleable.AutoResizeLayout_sourceHDP, 0);
        useDeviceDP = a.getBoolean(R.styleable.AutoResizeLayout_useDeviceDP, false);
        a.recycle();
    }

    /**
     * defStyle is passed to the superclass only, not to obtainStyledAttributes.
     */
    public AutoSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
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
        // Foreign params fail this check and go through
        // generateLayoutParams(ViewGroup.LayoutParams).
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // WRAP_CONTENT is skipped by scaling, so default params are never resized.
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
    
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // The scaling path: used for each XML child, with this layout's design size and default.
        return new LayoutParams(getContext(), attrs, sourceWDP, sourceHDP, useDeviceDP);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // The given size, margins, weight and gravity are copied, unscaled.
        LayoutParams lp = (p instanceof ViewGroup.MarginLayoutParams)? new LayoutParams((ViewGroup.MarginLayoutParams) p) : new LayoutParams(p);
        // Weight and gravity come across only from LinearLayout params; weight is never scaled.
        if (p instanceof LinearLayout.LayoutParams) {
            lp.weight = ((LinearLayout.LayoutParams) p).weight;
            lp.gravity = ((LinearLayout.LayoutParams) p).gravity;
        }
        return lp;
    }
    
    /**
     * Child params that rescale their XML pixel sizes once, inside the attribute constructor.
     */
    public static class LayoutParams extends LinearLayout.LayoutParams {
        /**
         * Special size values left untouched by scaling.
         */
        private int []ignoredSizes = {LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, LayoutParams.FILL_PARENT};     
        /**
         * Design widths in dp that the screen snaps to when useDeviceDP is off.
         */
        private int[] SupportDPList = {320, 360, 480, 600, 800};
        private int mSourceWDP, mSourceHDP;
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs, int sourceWDP, int sourceHDP, boolean useDeviceDP) {
            // super converts the XML dimensions to pixels; the code below rescales them.
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoResizeLayout); 
            // The child's own useDeviceDP overrides the parent's useDeviceDP.
            boolean dpDev = a.getBoolean(R.styleable.AutoResizeLayout_useDeviceDP, useDeviceDP);

            // Per-child flags: when set, that dimension keeps its XML value, while margins are
            // still scaled.
            boolean NotResizeW = a.getBoolean(R.styleable.AutoResizeLayout_ignoreWidth, false);
            boolean NotResizeH = a.getBoolean(R.styleable.AutoResizeLayout_ignoreHeight, false);
            a.recycle();
            
            mSourceWDP = sourceWDP;
            mSourceHDP = sourceHDP;
            
            // A zero sourceWDP skips all scaling and leaves the parsed values.
            if (mSourceWDP != 0) {
                int displayHDP = 0;
                // Pixels over density/160: 720 px at 320 dpi is 720 / 2.0 = 360 dp.
                int displayWDP = (int)(DisplayWidthPixels / (DisplayDPI / 160.0f));
                
                // Without device dp, 393 dp snaps down to 360.
                displayWDP = (dpDev)? displayWDP : getTargetDP(displayWDP);

                // A 480 dp screen against sourceWDP 360 gives about 1.333.
                float multiH, multiW, multiple = displayWDP / (float)mSourceWDP;
                if (mSourceHDP != 0) {
                    // Screen height in dp, snapped by getTargetHDP unless useDeviceDP applies.
                    displayHDP = (int)(DisplayHeightPixels / (DisplayDPI / 160.0f));
                    displayHDP = (dpDev)? displayHDP : getTargetHDP(displayHDP);
                    
                    multiW = multiple;
                    multiH = displayHDP / (float)mSourceHDP;
                    // scale by the smaller of the width and height ratios
                    multiple = (multiW < multiH)? multiW : multiH;
                }
                
                // A factor of 0 or less would wipe out or flip the sizes, so they are left as
                // parsed.
                if (multiple > 0) { /* check: avoid the following steps by wrong value */
                    /// do resize
                    this.width = (ignoreSize(width)||NotResizeW)? width : checkZero(width, Math.round(width * multiple));
                    this.height = (ignoreSize(height)||NotResizeH)? height : checkZero(height, Math.round(height * multiple));
                    
                    // checkZero keeps a small nonzero margin from shrinking to 0.
                    this.leftMargin =  checkZero(leftMargin, Math.round(leftMargin * multiple));
                    this.topMargin =  checkZero(topMargin, Math.round(topMargin * multiple));
                    this.rightMargin = checkZero(rightMargin, Math.round(rightMargin * multiple));
                    this.bottomMargin = checkZero(bottomMargin, Math.round(bottomMargin * multiple));
                }
            }
        }

        /**
         * Plain copies for conversion; no scaling happens in any of them.
         */
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }
        
        public LayoutParams(AutoSizeLinearLayout.LayoutParams source) {
            super((ViewGroup.MarginLayoutParams) source);
        }
        
        /**
         * Matches size against every entry in ignoredSizes.
         */
        private boolean ignoreSize(int size) {
            boolean ret = false;
            for (int i = 0; i < ignoredSizes.length; i++) {
                if (size == ignoredSizes[i]) ret = true;
            }
            return ret;
        }
        
        /**
         * Returns the largest entry not above displayW, or 320 when displayW is below all of them;
         * e.g. 600 gives 600 and 599 gives 480.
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
         * Each candidate is an entry times the integer quotient of pixel height by width; on
         * 1440x2960 the quotient is 2, so candidates run 640 to 1600 and the largest not above
         * displayH wins, else 320.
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
         * Returns scale, except that a 0 from rounding becomes 1 or -1 following base's sign; a
         * base of 0 gives 0.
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
