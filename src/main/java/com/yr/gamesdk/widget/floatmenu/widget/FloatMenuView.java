/*
 * Builds the expanded float menu in code. The constructor picks the background, pads the view,
 * then adds one horizontal row per FloatItem in list order, so row i is child i. Each row holds a
 * 28 dp icon and the title in the item's own colour. Its click listener reports the row's position
 * and title to the listener captured at build time. Rows are never rebuilt, so a changed item list
 * needs a new FloatMenuView.
 */
package com.yr.gamesdk.widget.floatmenu.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import model.floating.FloatItem;

import java.util.List;

/**
 * The expanded float menu: a vertical list with one row (icon + title) per item.
 * Row i is getChildAt(i); tapping it calls onItemClick(i, item title).
 */
public class FloatMenuView extends LinearLayout {

    public interface OnItemClickListener {
        void onItemClick(int position, String title);

        void onDismiss();
    }

    public FloatMenuView(Context context, List<FloatItem> items, int selectedPosition,
                         Drawable background, int bgColor, final OnItemClickListener listener) {
        super(context);
        setOrientation(VERTICAL);
        // A non-null drawable always wins; bgColor is used only when background is null.
        if (background != null) {
            setBackground(background);
        } else {
            setBackgroundColor(bgColor);
        }
        int pad = dp(6);
        setPadding(pad, pad, pad, pad);
        // A selectedPosition that matches no index, such as -1, leaves every row unselected.
        for (int i = 0; i < items.size(); i++) {
            addView(createRow(context, items.get(i), i, i == selectedPosition, listener));
        }
    }

    private View createRow(Context context, final FloatItem item, final int position, boolean selected,
                           final OnItemClickListener listener) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), dp(6), dp(12), dp(6));
        row.setSelected(selected);

        ImageView icon = new ImageView(context);
        icon.setImageBitmap(item.getIcon());
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        row.addView(icon, new LinearLayout.LayoutParams(dp(28), dp(28)));

        TextView title = new TextView(context);
        title.setText(item.getTitle());
        title.setTextColor(item.getTitleColor());
        title.setTextSize(14);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.leftMargin = dp(8);
        row.addView(title, titleParams);

        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener the rows still take clicks but report nothing.
                if (listener != null) {
                    listener.onItemClick(position, item.getTitle());
                }
            }
        });
        return row;
    }

    /**
     * Converts dp to whole pixels by rounding the scaled float: at a density of 2.75, dp(6) is
     * round(16.5) = 17 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
