/*
 * Shows a vertical, scrolling list of rows. addBasicItem only records item data, and commit turns
 * the recorded items into views. clear empties both the data and the views. The scroll view holds
 * a single vertical layout. Each item adds a row and then a one-pixel divider, so row i is child
 * 2i. Taps go through notifyClick to whichever listener is set at the moment of the tap.
 */
package com.altabex.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.altabex.ui.model.IListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrolling list of rows, each with an icon, a title, a subtitle and an edit accessory.
 * Rows are collected with addBasicItem and shown by commit. A tap on a row reports its index,
 * a tap on its accessory reports the index plus ACCESSORY_OFFSET.
 */
public class UITableView extends ScrollView {

    /**
     * Accessory taps on rows at or above this index produce values that a row tap could also
     * produce, so the two are told apart only while the row index stays under 10000. For example,
     * the accessory of row 3 reports 10003.
     */
    public static final int ACCESSORY_OFFSET = 10000;

    public interface ClickListener {
        void onClick(int index);
    }

    /**
     * Clickability is read only in commit, so calling setClickable after commit changes nothing
     * until the next commit.
     */
    public static class BasicItem implements IListItem {
        public final int drawable;
        public final String title;
        public final String subtitle;
        private boolean clickable = true;

        public BasicItem(int drawable, String title, String subtitle) {
            this.drawable = drawable;
            this.title = title;
            this.subtitle = subtitle;
        }

        @Override
        public boolean isClickable() {
            return clickable;
        }

        @Override
        public void setClickable(boolean bClickable) {
            clickable = bClickable;
        }
    }

    /**
     * items holds the data and rows holds the views; they match only right after commit or clear.
     */
    private final List<BasicItem> items = new ArrayList<>();
    private final LinearLayout rows;
    private ClickListener clickListener;

    public UITableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        // The rows layout is the scroll view's single child, and every row and divider is added
        // inside it.
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    public void addBasicItem(int drawable, String title, String subtitle) {
        items.add(new BasicItem(drawable, title, subtitle));
    }

    public void clear() {
        items.clear();
        rows.removeAllViews();
    }


    /** Builds the row views for the items added since the last clear. */
    public void commit() {
        // Old views are removed first, so calling commit again rebuilds the list instead of
        // appending duplicate rows.
        rows.removeAllViews();
        int padding = dp(8);
        for (int i = 0; i < items.size(); i++) {
            BasicItem item = items.get(i);
            // A final copy of the index is captured by the click lambdas below.
            final int index = i;

            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);

            ImageView icon = new ImageView(getContext());
            icon.setImageResource(item.drawable);
            row.addView(icon, new LinearLayout.LayoutParams(dp(32), dp(32)));

            LinearLayout texts = new LinearLayout(getContext());
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(padding, 0, padding, 0);
            TextView title = new TextView(getContext());
            title.setText(item.title);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            TextView subtitle = new TextView(getContext());
            subtitle.setText(item.subtitle);
            texts.addView(title);
            texts.addView(subtitle);
            // Zero width with weight 1 makes the text column fill the space between the icon and
            // the accessory.
            row.addView(texts, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

            ImageView accessory = new ImageView(getContext());
            accessory.setImageResource(android.R.drawable.ic_menu_edit);
            accessory.setContentDescription("edit");
            row.addView(accessory, new LinearLayout.LayoutParams(dp(40), dp(40)));

            // Unclickable rows get no listeners at all, on either the row or the accessory.
            if (item.isClickable()) {
                row.setOnClickListener(v -> notifyClick(index));
                accessory.setOnClickListener(v -> notifyClick(index + ACCESSORY_OFFSET));
            }
            rows.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            View divider = new View(getContext());
            divider.setBackgroundColor(0xFFCCCCCC);
            // The divider height is 1 raw pixel, not converted through dp.
            rows.addView(divider, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
        }
    }

    private void notifyClick(int index) {
        if (clickListener != null) clickListener.onClick(index);
    }

    private int dp(int value) {
        // Converts dp to pixels and truncates the result; at density 2, dp(8) gives 16.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
