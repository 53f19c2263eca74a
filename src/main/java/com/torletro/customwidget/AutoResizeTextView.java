package com.torletro.customwidget;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text view that fits its text into its bounds. The size given to setTextSize is the largest
 * used; the text shrinks until it fits the view and its max lines, but not below the minimum
 * size.
 */
public class AutoResizeTextView extends TextView {
    /**
     * Minimum in sp when setMinTextSize is never called.
     */
    private static final float DEFAULT_MIN_TEXT_SIZE = 12.0f;

    /**
     * Both in pixels.
     */
    private float mMaxTextSize;
    private float mMinTextSize;

    private boolean mNeedsResize = true;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = getTextSize();
        mMinTextSize = spToPixel(DEFAULT_MIN_TEXT_SIZE);
    }

    /**
     * Also reached through setTextSize(float), which passes sp.
     */
    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        mMaxTextSize = getTextSize();
        mNeedsResize = true;
    }

    /**
     * In sp, like setTextSize(float).
     */
    public void setMinTextSize(float minTextSize) {
        mMinTextSize = spToPixel(minTextSize);
        mNeedsResize = true;
        requestLayout();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        mNeedsResize = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            mNeedsResize = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed || mNeedsResize) {
            resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                    bottom - top - getCompoundPaddingBottom() - getCompoundPaddingTop());
        }
    }

    /**
     * Binary search, in whole pixels, for the largest size from the minimum up to the maximum
     * that fits. The minimum is used when nothing fits; a maximum below the minimum is kept.
     */
    private void resizeText(int width, int height) {
        CharSequence text = getText();
        if (width <= 0 || height <= 0 || text == null || text.length() == 0) {
            return;
        }
        mNeedsResize = false;

        float size = mMaxTextSize;
        if (mMaxTextSize > mMinTextSize && !fits(text, size, width, height)) {
            int low = (int) Math.ceil(mMinTextSize);
            int high = (int) mMaxTextSize - 1;
            size = mMinTextSize;
            while (low <= high) {
                int mid = (low + high) / 2;
                if (fits(text, mid, width, height)) {
                    size = mid;
                    low = mid + 1;
                } else {
                    high = mid - 1;
                }
            }
        }

        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private boolean fits(CharSequence text, float size, int width, int height) {
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        int maxLines = getMaxLines();
        if (maxLines > 0 && layout.getLineCount() > maxLines) {
            return false;
        }
        return layout.getHeight() <= height;
    }

    private float spToPixel(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                getResources().getDisplayMetrics());
    }
}
