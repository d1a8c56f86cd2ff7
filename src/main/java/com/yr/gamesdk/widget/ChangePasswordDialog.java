/*
 * Builds a dialog whose only content is a spinning ProgressBar, centered with equal padding on
 * every side. It has no text or buttons.
 */
package com.yr.gamesdk.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * 网络请求时显示的等待对话框
 */
public class ChangePasswordDialog extends Dialog {

    public ChangePasswordDialog(Activity activity) {
        super(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setGravity(Gravity.CENTER);
        // Converts dp to pixels by truncation, so 24 dp at density 2.0 gives 48 px and at density
        // 1.33 gives 31 px.
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        content.addView(new ProgressBar(activity));
        setContentView(content);
    }
}
