// Stand-in for the phone toolkit's com.htc.widget.HtcAlertDialog: an AlertDialog built by its
// Builder, which can also hide the line under the title and list a cursor's rows.
package com.htc.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.List;

public class HtcAlertDialog extends AlertDialog {

    private static final String[] TITLE_DIVIDER_IDS = {
        "titleDivider", "titleDividerNoCustom", "titleDividerTop"
    };

    private boolean mTitleDividerVisible = true;
    private ListView mListView;

    private HtcAlertDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!mTitleDividerVisible) {
            for (String name : TITLE_DIVIDER_IDS) {
                int id = getContext().getResources().getIdentifier(name, "id", "android");
                View divider = id == 0 ? null : findViewById(id);
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The list of the dialog's items (setItems, setCursor), or null when it has none.
     */
    @Override
    public ListView getListView() {
        return mListView;
    }

    /**
     * Shows the adapter's rows as the dialog's content. A click on a row moves the cursor (when
     * there is one) to the row, tells the listener the row's position and closes the dialog.
     */
    private void setItemList(ListAdapter adapter, final Cursor cursor,
            final DialogInterface.OnClickListener listener) {
        mListView = new ListView(getContext());
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (cursor != null) {
                    cursor.moveToPosition(position);
                }
                if (listener != null) {
                    listener.onClick(HtcAlertDialog.this, position);
                }
                dismiss();
            }
        });
        setView(mListView);
    }

    /**
     * Collects the dialog's settings; create() applies them, in the order they were made, to a
     * new HtcAlertDialog.
     */
    public static class Builder {

        private interface Step {
            void apply(HtcAlertDialog dialog);
        }

        private final Context mContext;
        private final List<Step> mSteps = new ArrayList<Step>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(int titleId) {
            return setTitle(mContext.getText(titleId));
        }

        public Builder setTitle(final CharSequence title) {
            mSteps.add(dialog -> dialog.setTitle(title));
            return this;
        }

        /**
         * 0 shows no icon.
         */
        public Builder setIcon(final int iconId) {
            mSteps.add(dialog -> dialog.setIcon(iconId));
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(mContext.getText(messageId));
        }

        public Builder setMessage(final CharSequence message) {
            mSteps.add(dialog -> dialog.setMessage(message));
            return this;
        }

        public Builder setView(final View view) {
            mSteps.add(dialog -> dialog.setView(view));
            return this;
        }

        /**
         * The button closes the dialog after telling the listener (which may be null).
         */
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setButton(BUTTON_POSITIVE, textId, listener);
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setButton(BUTTON_NEGATIVE, textId, listener);
        }

        private Builder setButton(final int which, int textId,
                final DialogInterface.OnClickListener listener) {
            final CharSequence text = mContext.getText(textId);
            mSteps.add(dialog -> dialog.setButton(which, text, listener));
            return this;
        }

        /**
         * Rows showing the items; a click tells the listener the item's index and closes the
         * dialog.
         */
        public Builder setItems(final CharSequence[] items,
                final DialogInterface.OnClickListener listener) {
            mSteps.add(dialog -> dialog.setItemList(new ArrayAdapter<CharSequence>(
                    dialog.getContext(), android.R.layout.select_dialog_item, android.R.id.text1,
                    items), null, listener));
            return this;
        }

        /**
         * Rows showing labelColumn of each of the cursor's rows (the cursor needs an _id column).
         * A click moves the cursor to the clicked row, tells the listener its position and
         * closes the dialog.
         */
        public Builder setCursor(final Cursor cursor, final DialogInterface.OnClickListener listener,
                final String labelColumn) {
            mSteps.add(dialog -> dialog.setItemList(new SimpleCursorAdapter(dialog.getContext(),
                    android.R.layout.select_dialog_item, cursor, new String[] {labelColumn},
                    new int[] {android.R.id.text1}, 0), cursor, listener));
            return this;
        }

        public Builder setCancelable(final boolean cancelable) {
            mSteps.add(dialog -> dialog.setCancelable(cancelable));
            return this;
        }

        public Builder setOnCancelListener(final DialogInterface.OnCancelListener listener) {
            mSteps.add(dialog -> dialog.setOnCancelListener(listener));
            return this;
        }

        public Builder setOnKeyListener(final DialogInterface.OnKeyListener listener) {
            mSteps.add(dialog -> dialog.setOnKeyListener(listener));
            return this;
        }

        public Builder setInverseBackgroundForced(final boolean useInverseBackground) {
            mSteps.add(dialog -> dialog.setInverseBackgroundForced(useInverseBackground));
            return this;
        }

        /**
         * false hides the line between the title and the content.
         */
        public Builder setTitleDividerVisible(final boolean visible) {
            mSteps.add(dialog -> dialog.mTitleDividerVisible = visible);
            return this;
        }

        public HtcAlertDialog create() {
            HtcAlertDialog dialog = new HtcAlertDialog(mContext);
            for (Step step : mSteps) {
                step.apply(dialog);
            }
            return dialog;
        }

        public HtcAlertDialog show() {
            HtcAlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
