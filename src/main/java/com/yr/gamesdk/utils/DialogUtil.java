package com.yr.gamesdk.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import java.util.regex.Pattern;

import storage2.UserPrefs;

/**
 * Builds the SDK's dialogs. Every create* method returns the dialog already shown.
 */
public class DialogUtil {

    /** Dialog width as a fraction of the screen's shorter side. */
    private static final float WIDTH_FRACTION = 0.85f;

    /** WebDialog size as a fraction of the screen's width and height. */
    private static final float SCALED_WIDTH_FRACTION = 0.9f;
    private static final float SCALED_HEIGHT_FRACTION = 0.85f;

    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /**
     * A dialog as high as the login dialog was on its first layout (stored in UserPrefs),
     * or wrapping its content until that height is known.
     */
    public static Dialog createDialogWithFixedHeight(Activity activity, View view) {
        Dialog dialog = newDialog(activity, view);
        int height = UserPrefs.getDialogHeight();
        if (height <= 0) {
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        dialog.show();
        dialog.getWindow().setLayout(fixedWidth(activity), height);
        return dialog;
    }

    /** A dialog that wraps its content and closes on back or a touch outside. */
    public static Dialog createCancelableDialog(Activity activity, View view) {
        Dialog dialog = newDialog(activity, view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.getWindow().setLayout(fixedWidth(activity), ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    /** A dialog sized to a fixed share of the screen (used for web pages). */
    public static Dialog createDialogWithScaledSize(Activity activity, View view) {
        Dialog dialog = newDialog(activity, view);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        dialog.show();
        dialog.getWindow().setLayout((int) (dm.widthPixels * SCALED_WIDTH_FRACTION),
                (int) (dm.heightPixels * SCALED_HEIGHT_FRACTION));
        return dialog;
    }

    /** Gives the field the focus, also in touch mode. */
    public static void focusEditText(EditText editText) {
        if (editText == null) {
            return;
        }
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
    }

    public static boolean isValidEmail(String email) {
        return email != null && EMAIL_PATTERN.matcher(email.trim()).matches();
    }

    private static Dialog newDialog(Activity activity, View view) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // The layouts draw their own background.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    private static int fixedWidth(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        return (int) (Math.min(dm.widthPixels, dm.heightPixels) * WIDTH_FRACTION);
    }
}
