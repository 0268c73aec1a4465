/*
 * Resizes the text of an EditText so it fits the view width, using sizes from the array given to
 * setTextSizes. mIndex points at the current entry. Each reset starts at the last entry and steps
 * toward index 0 while the summed glyph widths exceed the view width. A one-character edit moves
 * at most one step. Other edits, and the first layout after a configuration change or before the
 * width is measured, redo the full reset.
 */
package com.android.htcdialer.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.widget.EditText;

public class AccumulatorText extends EditText {

    /**
     * This is the same paint object the view draws with, so after setTextSize it measures at the
     * new size.
     */
    private TextPaint mTextPaint;
    private int mIndex = 0, mMaxIndex = 0;
    private boolean mNeedLayout = false;
    /**
     * Null until setTextSizes is called. Every resize path is reached only after a null check,
     * which also covers onTextChanged calls made while the superclass constructor sets the initial
     * text.
     */
    private int[] mTextSizes;
    private int mPaddingLeftBuffer = 0;

    public AccumulatorText(Context context) {
        this(context, null);
    }

    public AccumulatorText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public AccumulatorText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTextPaint = getPaint();
        initTextSize();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mNeedLayout = true;
    }

    @Override
    protected MovementMethod getDefaultMovementMethod() {
        return ArrowKeyMovementMethod.getInstance();
    }

    private boolean decreaceTextSize(CharSequence content) {
        boolean decreased = false;
        if (mIndex > 0 && getTextWidth(content) > getWidth()) {
            setTextSize(mTextSizes[--mIndex]);
            decreased = true;
        }
        return decreased;
    }

    /**
     * Sums the per-character widths and adds mPaddingLeftBuffer; e.g. three glyphs of 30 with a
     * buffer of 10 give 100, which callers then compare with getWidth().
     */
    private float getTextWidth(CharSequence content) {
        float textWidth = 0;
        int size = content.length();
        float widths[] = new float[size];;
        mTextPaint.getTextWidths(content, 0, size, widths);
        for (float w : widths) {
            textWidth += w;
        }
        textWidth += mPaddingLeftBuffer;
        return textWidth;
    }

    /**
     * Moves at most one step per call because the loop body always returns. If the larger size
     * overflows the width, it steps back. E.g. with sizes {20, 24, 28} at index 1, removing a
     * digit tries 28 and keeps it only if the text still fits.
     */
    private boolean increaceTextSize(CharSequence content) {
        while (mIndex < mMaxIndex && getTextWidth(content) < getWidth()) {
            setTextSize(mTextSizes[++mIndex]);
            if (getTextWidth(content) > getWidth()) {
                setTextSize(mTextSizes[--mIndex]);
                return false;
            }
            return true;
        }
        return false;
    }

    private void initTextSize() {
        if (mTextSizes != null) {
            mIndex = mMaxIndex;
            setTextSize(mTextSizes[mIndex]);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mNeedLayout && mTextSizes != null) {
            recursiveAdjustTextSize(getText());
            mNeedLayout = false;
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start,
            int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        if (mTextSizes != null && text != null) {
            if (TextUtils.isEmpty(text)) {
                initTextSize();
            } else if (getWidth() == 0) { // width might not measured yet
                mNeedLayout = true;
            } else if (lengthAfter - lengthBefore == 1) {
                decreaceTextSize(text);
            } else if (lengthBefore - lengthAfter == 1) {
                increaceTextSize(text);
            } else {
                recursiveAdjustTextSize(text);
            }
        }
    }

    private void recursiveAdjustTextSize(CharSequence content) {
        initTextSize();
        // Bounded at length-1 steps, which is enough to walk from the last entry down to index 0;
        // it also stops as soon as the text fits.
        for (int i = 0; i < mTextSizes.length - 1 && decreaceTextSize(content); ++i);
    }

    public void setLeftPaddingBuffer(int buffer) {
        mPaddingLeftBuffer = buffer;
    }

    public void setTextSizes(int resId) {
        setTextSizes(getResources().getIntArray(resId));
    }

    /**
     * The array must not be empty: an empty one makes mMaxIndex -1, and initTextSize then indexes
     * out of range.
     */
    public void setTextSizes(int[] textSizes) {
        mTextSizes = textSizes;
        mMaxIndex = mTextSizes.length - 1;
        initTextSize();
    }
}
