/*
 * Acts as a list row that stores its contact id, number, phones and highlighted name and number
 * texts, and repaints the highlight ranges when its selection changes. onFinishInflate fills
 * static colors shared by all rows, so setSelected needs at least one row to have been inflated.
 * The setMarked methods must run before a selection change for any repaint to happen. Each repaint
 * swaps every span in the stored text for a fresh background span over the same range, then sets
 * the text again on the stored view.
 */
package com.android.htcdialer.search;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.htcdialer.R;
import com.android.htcdialer.util.BuildUtils;

import java.util.ArrayList;

public class DialerItem extends LinearLayout {

    /**
     * Static, so each inflation overwrites the value for all rows; the device flag picks which
     * resource it comes from.
     */
    private static int BACK_GROUND_SPAN_COLOR;
    private static BackgroundColorSpan BACK_GROUND_SPAN;
    private static BackgroundColorSpan BACK_GROUND_WHITE_SPAN;

    public long mPersonId;
    public String mNumber;
    public SpannableString mMarkedName;
    public SpannableString mMarkedNumber;
    public ArrayList<DialerPhone> mPhones;
    public TextView mNameView;
    public TextView mNumberView;

    public boolean isSimContact;

    public DialerItem(Context context) {
        super(context);
    }

    public DialerItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The same highlight color the list marks rows with.
        BACK_GROUND_SPAN_COLOR = getResources().getColor(BuildUtils.DeviceFlag.isEspresso()
                ? R.color.color_search_highlight_blue : R.color.color_search_highlight_white);
        // Only its color is read, in the unselected number branch; setSelected always attaches new
        // spans, never this object.
        BACK_GROUND_SPAN = new BackgroundColorSpan(BACK_GROUND_SPAN_COLOR);
        // Always white; its color paints the number of a selected row.
        BACK_GROUND_WHITE_SPAN = new BackgroundColorSpan(getResources().getColor(R.color.color_search_highlight_white));
    }

    public void setPersonId(long personId) {
        this.mPersonId = personId;
    }

    public void setNumber(String number) {
        this.mNumber = number;
    }

    /**
     * Only a SpannableString is kept, since setSelected edits its spans in place. Other text
     * stores null, and a selection change then leaves the name untouched. The view is stored in
     * both cases.
     */
    public void setMarkedName(TextView nameView, CharSequence text) {
        this.mNameView = nameView; 
        if (text instanceof SpannableString) {
            this.mMarkedName = (SpannableString)text;
        } else {
            this.mMarkedName = null;
        }
    }

    public void setMarkedNumber(TextView numberView, CharSequence text) {
        this.mNumberView = numberView; 
        if (text instanceof SpannableString) {
            this.mMarkedNumber = (SpannableString)text;
        } else {
            this.mMarkedNumber = null;
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // The name gets BACK_GROUND_SPAN_COLOR in both states; only the number's color depends on
        // selection.
        if (selected) {
            if (this.mMarkedName != null && this.mNameView != null) {
                // Object.class collects every span, whatever its type, so any earlier style on
                // these ranges is replaced by a background span.
                Object sps[] = this.mMarkedName.getSpans(0, this.mMarkedName.length(), Object.class);
                if (sps != null && sps.length != 0) {
                    // New spans go on first, using ranges read from the old ones. The array was
                    // taken before, so the loop below removes only the old spans, and repeated
                    // selections keep one span per range.
                    for (int i = 0; i< sps.length; i++) {
                        int start = this.mMarkedName.getSpanStart(sps[i]);
                        int end = this.mMarkedName.getSpanEnd(sps[i]);
                        this.mMarkedName.setSpan(new BackgroundColorSpan(BACK_GROUND_SPAN_COLOR), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    for (int i = 0; i< sps.length; i++ ) {
                        this.mMarkedName.removeSpan(sps[i]);
                    }

                    // Setting the text again makes the view show the changed spans.
                    this.mNameView.setText(this.mMarkedName);
                }
            }

            if (this.mMarkedNumber != null && this.mNumberView != null) {
                Object sps[] = this.mMarkedNumber.getSpans(0, this.mMarkedNumber.length(), Object.class);
                // An empty span list leaves both the text and the view as they are.
                if (sps != null && sps.length != 0) {
                    for (int i = 0; i< sps.length; i++) {
                        int start = this.mMarkedNumber.getSpanStart(sps[i]);
                        int end = this.mMarkedNumber.getSpanEnd(sps[i]);
                        // When selected, the number uses the white span's color; when not, that of
                        // BACK_GROUND_SPAN, with a new span for each range.
                        this.mMarkedNumber.setSpan(new BackgroundColorSpan(BACK_GROUND_WHITE_SPAN.getBackgroundColor()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    for (int i = 0; i< sps.length; i++ ) {
                        this.mMarkedNumber.removeSpan(sps[i]);
                    }

                    this.mNumberView.setText(this.mMarkedNumber);
                }
            }
        } else {
            if (this.mMarkedName != null && this.mNameView != null) {
                Object sps[] = this.mMarkedName.getSpans(0, this.mMarkedName.length(), Object.class);
                if (sps != null && sps.length != 0) {
                    for (int i = 0; i< sps.length; i++) {
                        int start = this.mMarkedName.getSpanStart(sps[i]);
                        int end = this.mMarkedName.getSpanEnd(sps[i]);
                        this.mMarkedName.setSpan(new BackgroundColorSpan(BACK_GROUND_SPAN_COLOR), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    for (int i = 0; i< sps.length; i++ ) {
                        this.mMarkedName.removeSpan(sps[i]);
                    }

                    this.mNameView.setText(this.mMarkedName);
                }
            }

            if (this.mMarkedNumber != null && this.mNumberView != null) {
                Object sps[] = this.mMarkedNumber.getSpans(0, this.mMarkedNumber.length(), Object.class);
                if (sps != null && sps.length != 0) {
                    for (int i = 0; i< sps.length; i++) {
                        int start = this.mMarkedNumber.getSpanStart(sps[i]);
                        int end = this.mMarkedNumber.getSpanEnd(sps[i]);
                        // BACK_GROUND_SPAN is null until some row has been inflated, so this
                        // branch needs onFinishInflate to have run.
                        this.mMarkedNumber.setSpan(new BackgroundColorSpan(BACK_GROUND_SPAN.getBackgroundColor()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    for (int i = 0; i< sps.length; i++ ) {
                        this.mMarkedNumber.removeSpan(sps[i]);
                    }

                    this.mNumberView.setText(this.mMarkedNumber);
                }
            }
        }
    }

    public void setIsSimContact(boolean isSimContact) {
        this.isSimContact = isSimContact;
    }

    public void setPhones(ArrayList<DialerPhone> phones) {
        this.mPhones = phones;
    }
}
