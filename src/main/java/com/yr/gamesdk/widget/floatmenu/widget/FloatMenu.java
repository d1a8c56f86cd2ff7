/*
 * Adds up to three views to the activity's content FrameLayout, from bottom to top: an optional
 * full-screen outside catcher, the logo and the item list. FloatMenuBuilder.setOnItemClickListener
 * builds all of them once. The list switches between GONE and VISIBLE rather than being added and
 * removed, and dismissFloatMenu fires onDismiss only when it actually closes an open list. hide
 * removes every view and nulls the fields, and after that the object does nothing more.
 */
package com.yr.gamesdk.widget.floatmenu.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import model.floating.FloatItem;

import java.util.ArrayList;

/**
 * Float menu shown inside the activity's content view: a logo at the left edge and,
 * beside it, a FloatMenuView that the logo opens and closes.
 */
public class FloatMenu {

    /**
     * The activity's content layout; null before show and after hide.
     */
    private FrameLayout container;
    private ImageView logoView;
    /**
     * The item list. VISIBLE means open, and every open or closed check reads its visibility.
     */
    private FloatMenuView menuView;
    // Full-screen catcher behind the open menu, only when cancelable.
    private View outsideView;
    /**
     * Passed to FloatMenuView for item clicks, and also told when the list closes.
     */
    private FloatMenuView.OnItemClickListener listener;
    // Open state seen at the logo's last ACTION_DOWN (null outside a touch), so a window-level
    // hide on ACTION_UP does not make the following click reopen the menu.
    private Boolean openAtTouchDown;

    /**
     * Instances come only from FloatMenuBuilder.setOnItemClickListener.
     */
    private FloatMenu() {
    }

    private void show(final FloatMenuBuilder b) {
        final Activity activity = b.activity;
        // Checked before any view is added, so a missing activity leaves the window as it was.
        if (activity == null) {
            throw new IllegalStateException("FloatMenu needs an activity");
        }
        listener = b.listener;
        // Throws ClassCastException if the content view is not a FrameLayout.
        container = (FrameLayout) activity.findViewById(android.R.id.content);
        // The logo is 48 dp square. The same value is the list's left margin, so the list starts
        // right where the logo ends.
        int logoSize = dp(activity, 48);

        // Added first, so the catcher lies beneath the logo and the list. Taps on those still
        // reach them, and taps anywhere else close the list.
        if (b.cancelable) {
            outsideView = new View(activity);
            outsideView.setVisibility(View.GONE);
            outsideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissFloatMenu();
                }
            });
            container.addView(outsideView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        logoView = new ImageView(activity);
        logoView.setImageBitmap(b.logo);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    openAtTouchDown = isMenuShowing();
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    openAtTouchDown = null;
                }
                // Returns false so the tap still reaches the logo's click listener.
                return false;
            }
        });
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Falls back to the live state when no ACTION_DOWN was recorded, for example when
                // the click comes from performClick.
                boolean wasOpen = openAtTouchDown != null ? openAtTouchDown : isMenuShowing();
                // Cleared so a stale value cannot steer a later click.
                openAtTouchDown = null;
                if (wasOpen) {
                    dismissFloatMenu();
                } else {
                    openMenu();
                }
            }
        });
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(logoSize, logoSize,
                Gravity.LEFT | Gravity.CENTER_VERTICAL);
        container.addView(logoView, logoParams);

        // A null item list becomes an empty one. The selected position, background and color go to
        // FloatMenuView unchanged.
        menuView = new FloatMenuView(activity, b.items != null ? b.items : new ArrayList<FloatItem>(),
                b.selectedPosition, b.background, b.bgColor, listener);
        // Collapsed means GONE, not removed, so a touch already on a row still completes.
        menuView.setVisibility(View.GONE);
        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Places the list to the right of the logo, with both centered vertically.
        menuParams.leftMargin = logoSize;
        container.addView(menuView, menuParams);
    }

    private boolean isMenuShowing() {
        return menuView != null && menuView.getVisibility() == View.VISIBLE;
    }

    private void openMenu() {
        // A second open does nothing, which keeps the catcher and the list in step.
        if (menuView == null || isMenuShowing()) {
            return;
        }
        if (outsideView != null) {
            outsideView.setVisibility(View.VISIBLE);
        }
        menuView.setVisibility(View.VISIBLE);
    }

    /**
     * Collapses the open item list; the logo stays. Calls onDismiss if the list was open.
     */
    public void dismissFloatMenu() {
        // The early return makes onDismiss fire once per close. It also never fires after hide,
        // because menuView is then null.
        if (!isMenuShowing()) {
            return;
        }
        menuView.setVisibility(View.GONE);
        if (outsideView != null) {
            outsideView.setVisibility(View.GONE);
        }
        if (listener != null) {
            listener.onDismiss();
        }
    }

    /**
     * Removes the logo and the menu from the window for good.
     */
    public void hide() {
        // Closes the list first so an open list still reports onDismiss before the listener is
        // cleared.
        dismissFloatMenu();
        // A second hide finds container null and only clears the already-null fields again.
        if (container != null) {
            container.removeView(menuView);
            container.removeView(logoView);
            if (outsideView != null) {
                container.removeView(outsideView);
            }
        }
        container = null;
        menuView = null;
        logoView = null;
        outsideView = null;
        listener = null;
    }

    private static int dp(Activity activity, int value) {
        // Rounds to the nearest pixel: 48 dp at density 1.33 is 63.84, which becomes 64.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Each setter returns the builder for chaining. The builder is read only once, when
     * setOnItemClickListener shows the menu, so setters called afterwards change nothing.
     */
    public static class FloatMenuBuilder {
        private Activity activity;
        private Bitmap logo;
        /**
         * When false, no catcher is created, so taps outside the list do not close it.
         */
        private boolean cancelable;
        private int bgColor;
        private Drawable background;
        private ArrayList<FloatItem> items;
        /**
         * Passed to FloatMenuView as is; 0 unless set.
         */
        private int selectedPosition;
        // Accepted for the callers; the menu has no animations either way.
        private boolean animated;
        private FloatMenuView.OnItemClickListener listener;

        public FloatMenuBuilder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public FloatMenuBuilder setLogo(Bitmap logo) {
            this.logo = logo;
            return this;
        }

        public FloatMenuBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public FloatMenuBuilder setBgColor(int bgColor) {
            this.bgColor = bgColor;
            return this;
        }

        public FloatMenuBuilder setBackground(Drawable background) {
            this.background = background;
            return this;
        }

        public FloatMenuBuilder setItems(ArrayList<FloatItem> items) {
            this.items = items;
            return this;
        }

        public FloatMenuBuilder setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
            return this;
        }

        public FloatMenuBuilder setAnimated(boolean animated) {
            this.animated = animated;
            return this;
        }

        /**
         * Last call of the chain: builds the menu, shows it on the activity and returns it.
         */
        public FloatMenu setOnItemClickListener(FloatMenuView.OnItemClickListener listener) {
            this.listener = listener;
            FloatMenu menu = new FloatMenu();
            // Throws IllegalStateException when no activity was set, before any menu is returned.
            menu.show(this);
            return menu;
        }
    }
}
