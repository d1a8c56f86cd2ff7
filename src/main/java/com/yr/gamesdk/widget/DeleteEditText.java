/*
 * Keeps a clear icon in the right compound-drawable slot in step with focus and text. The text
 * watcher and onFocusChanged both call setmDrawableRight, which swaps the drawable only when it
 * changes, and onTouchEvent empties the field when a tap ends over the icon. clearIconEnabled
 * overrides all of this, and any left, top or bottom drawables are kept.
 */
package com.yr.gamesdk.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText with a clear icon at the right: it shows while the field has focus and text,
 * and a tap on it empties the field.
 */
public class DeleteEditText extends EditText {

    private static final int ICON_SIZE_DP = 20;

    private Drawable clearDrawable;
    private boolean clearIconEnabled = true;

    public DeleteEditText(Context context) {
        super(context);
        init();
    }

    public DeleteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DeleteEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Context.getDrawable needs API 21. The bounds must be set because setCompoundDrawables,
        // unlike its WithIntrinsicBounds variant, does not set them itself.
        clearDrawable = getContext().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        // Rounds to the nearest pixel: 20 dp at density 2.625 is 52.5, and adding 0.5 then
        // truncating gives 53.
        int size = (int) (ICON_SIZE_DP * getResources().getDisplayMetrics().density + 0.5f);
        clearDrawable.setBounds(0, 0, size, size);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text set while the field is unfocused leaves the icon alone. onFocusChanged
                // picks the text up when focus arrives.
                if (hasFocus()) {
                    setmDrawableRight(s.length() > 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /** Shows or hides the clear icon. */
    public void setmDrawableRight(boolean show) {
        Drawable[] drawables = getCompoundDrawables();
        Drawable right = show && clearIconEnabled ? clearDrawable : null;
        // Index 2 is the right drawable. Comparing by reference skips resetting the drawables when
        // nothing would change.
        if (drawables[2] != right) {
            setCompoundDrawables(drawables[0], drawables[1], right, drawables[3]);
        }
    }

    /** Turns the clear icon on or off for this field (on by default). */
    public void setClearIconEnabled(boolean enabled) {
        clearIconEnabled = enabled;
        // Only disabling acts at once. After re-enabling, the icon appears on the next text or
        // focus change.
        if (!enabled) {
            setmDrawableRight(false);
        }
    }

    private boolean isClearIconShown() {
        // Compares by reference, so a right drawable set from XML or anywhere else never counts as
        // the clear icon.
        return getCompoundDrawables()[2] == clearDrawable;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Losing focus always hides the icon. Gaining focus shows it only when the field has text.
        setmDrawableRight(focused && length() > 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && isClearIconShown()) {
            float x = event.getX();
            // The hit zone runs from the start of the right compound area to the inner edge of the
            // right padding. With width 600, total right padding 80 and right padding 16, an x
            // from 520 to 584 clears the field.
            if (x >= getWidth() - getTotalPaddingRight() && x <= getWidth() - getPaddingRight()) {
                setText("");
                setmDrawableRight(false);
            }
        }
        // The event still goes to EditText, so a tap on the icon is otherwise handled as usual.
        return super.onTouchEvent(event);
    }
}
