/*
 * Builds the SDK's floating menu over a game activity from a server list of entries and keeps it
 * in one static FloatMenu. showFloatMenu turns the list into FloatItems and appends a fixed hide
 * entry. It wraps the window callback so any touch release hides the menu, then destroys any old
 * menu and builds a new one. Clicking an item opens a WebDialog at the configured address plus
 * that item's path.
 */
package com.yr.gamesdk.utils;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.Window;

import com.yr.gamesdk.R;
import com.yr.gamesdk.bean.FloatBean;
import com.yr.gamesdk.config.GameSDKConfig;
import com.yr.gamesdk.utils.logger.SDKLoggerUtil;
import com.yr.gamesdk.widget.floatmenu.widget.FloatMenu;
import com.yr.gamesdk.widget.floatmenu.widget.FloatMenuView;

import dialog.WebDialog;
import model.floating.FloatItem;

import java.util.ArrayList;
import java.util.List;

public class FloatMenuHelper {
    /**
     * Shared by all calls; null means no menu is built, and buildFloatMenu only builds while it is
     * null.
     */
    static FloatMenu floatMenu;

    /**
     * Index 0 serves the id "2" entry, 1 the id "1" entry and 2 the trailing hide entry.
     */
    private static int[] ICON_RES_IDS = {
            R.mipmap.yr_sdk_icon_gm,
            R.mipmap.yr_sdk_icon_topup,
            R.mipmap.yr_sdk_icon_ride,
    };

    public static void showFloatMenu(final Activity activity, List<FloatBean.DataBean> list) {
        final ArrayList<FloatItem> items = new ArrayList<>();
        for (FloatBean.DataBean dataBean : list) {
            String id = dataBean.getID();
            // Id "2" goes to the front and id "1" to the end; other ids are skipped. Example: ids
            // "1", "2", "5" give the id 2 item, the id 1 item, then hide.
            if (id.equals("2")) {
                items.add(0, createMenuItem(activity, activity.getString(R.string.yr_sdk_float_custom_service), ICON_RES_IDS[0], dataBean.getUrl()));
            } else if (id.equals("1")) {
                items.add(createMenuItem(activity, activity.getString(R.string.yr_sdk_float_pay), ICON_RES_IDS[1], dataBean.getUrl()));
            }
        }

        // The hide entry is always last with an empty path, and onItemClick depends on that
        // position.
        items.add(createMenuItem(activity, activity.getString(R.string.yr_sdk_float_view_hide), ICON_RES_IDS[2], ""));
        SDKLoggerUtil.getLogger().e("float item size:" + items.size());
        Window window = activity.getWindow();
        Window.Callback callback = window.getCallback();
        // Each call wraps the current callback again; any ACTION_UP in the window hides the menu
        // before the event reaches the previous callback.
        window.setCallback(new WindowCallbackWrapper(callback) {

            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    hideFloatMenu();
                }
                return super.dispatchTouchEvent(event);
            }
        });
        // The old menu is destroyed first so the null check in buildFloatMenu passes and the new
        // items are used.
        dismissFloatMenu();
        buildFloatMenu(activity, items);
    }

    public static FloatItem createMenuItem(Activity activity, String text, int iconResId, String path) {
        // Both colors are the same translucent black; the icon bitmap is decoded from the resource
        // on every call.
        return new FloatItem(
                text,
                0x99000000,
                0x99000000,
                BitmapFactory.decodeResource(activity.getResources(), iconResId),
                "0",
                path
        );
    }


    private static void buildFloatMenu(final Activity activity, final ArrayList<FloatItem> items) {
        if (floatMenu == null) {
            FloatMenu.FloatMenuBuilder builder = new FloatMenu.FloatMenuBuilder();
            floatMenu = builder.setActivity(activity)
                    .setLogo(BitmapFactory.decodeResource(activity.getResources(), R.mipmap.yr_sdk_float_logo))
                    .setCancelable(true)
                    .setBgColor(0xffe4e3e1)
                    .setBackground(activity.getResources().getDrawable(R.drawable.yr_sdk_float_menu_bg))
                    .setItems(items)
                    .setSelectedPosition(0)
                    .setAnimated(false)
                    .setOnItemClickListener(new FloatMenuView.OnItemClickListener() {

                        @Override
                        public void onItemClick(int position, String title) {
                            // The last position is the hide entry and destroys the menu; any other
                            // opens a WebDialog at getMailingAddress() plus endPath and only hides
                            // the menu.
                            if (position == items.size() - 1) {
                                dismissFloatMenu();
                            } else {
                                FloatItem item = items.get(position);
                                String url = GameSDKConfig.getInstance().getMailingAddress() + item.endPath;
                                new WebDialog(activity, item.getTitle(), url);
                                hideFloatMenu();
                            }
                        }

                        @Override
                        public void onDismiss() {
                        }
                    });
        }
    }

    /**
     * 只是隐藏
     */
    public static void hideFloatMenu() {
        if (floatMenu != null) {
            // The reference is kept, so a later show can reuse this menu.
            floatMenu.dismissFloatMenu();
        }
    }

    /**
     * 完全销毁
     */
    public static void dismissFloatMenu() {
        if (floatMenu != null) {
            // The reference is cleared even when the menu was already null, so the next
            // buildFloatMenu always builds anew.
            floatMenu.hide();
        }
        floatMenu = null;
    }
}
