/*
 * Tests the float menu that the SDK adds to the activity's content view once the /move request
 * started by openFloatView is answered. The logo and menu helpers search only the direct children
 * of android.R.id.content by type and take the first match, so the tests depend on both views
 * being added there directly. openFloat waits for the /move count to rise, because the views
 * appear only after the reply. logIn comes first because /move is only requested with a known user
 * id, and assertGone checks that both views have left the window.
 */
package com.yr.gamesdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.yr.gamesdk.R;
import com.yr.gamesdk.manager.YRGameSDKManager;
import com.yr.gamesdk.widget.floatmenu.widget.FloatMenuView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.ExampleGameActivity;
import example.ExampleGameApplication;
import example.GameTestSupport;
import storage2.UserPrefs;

/**
 * The float menu from /move, its items and the ways it goes away.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatMenuTest {

    /**
     * Fetched once when the class loads; every test works on this same manager instance.
     */
    private static final YRGameSDKManager SDK = YRGameSDKManager.getInstance();

    @Test
    public void floatMenuListsItemsAndOpensCustomerService() {
        ExampleGameActivity game = loggedInGame();
        openFloat();

        ImageView logo = logo(game);
        FloatMenuView menu = menu(game);
        assertTrue(logo.isShown());
        // The list starts collapsed, and each logo click toggles it.
        assertEquals(View.GONE, menu.getVisibility());
        logo.performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        // Three rows in a fixed order: customer service, pay and hide.
        assertEquals(3, menu.getChildCount());
        assertEquals(game.getString(R.string.yr_sdk_float_custom_service), title(menu, 0));
        assertEquals(game.getString(R.string.yr_sdk_float_pay), title(menu, 1));
        assertEquals(game.getString(R.string.yr_sdk_float_view_hide), title(menu, 2));

        // tap the customer-service row: a WebDialog on address + "/service"
        menu.getChildAt(0).performClick();
        // The dialog the row opened, which is expected to show a web page.
        Dialog web = GameTestSupport.dialog();
        assertTrue(web.isShowing());
        assertEquals(title(menu, 0),
                ((TextView) web.findViewById(R.id.yr_sdk_tv_title)).getText().toString());
        WebView webView = web.findViewById(R.id.sdk_float_webview);
        // The page is the server's address plus "/service", read from the WebView's last loaded
        // URL.
        assertEquals(ExampleGameApplication.address() + "/service", shadowOf(webView).getLastLoadedUrl());
        // Opening the service collapses the list but keeps the logo in place.
        assertEquals(View.GONE, menu.getVisibility());
        assertTrue(logo.isShown());
    }

    @Test
    public void floatMenuCollapsesAndGoesAway() {
        ExampleGameActivity game = loggedInGame();
        openFloat();

        // the logo closes the open list; hideFloat() collapses it, the logo stays
        logo(game).performClick();
        // A second click on the logo closes the list that the first click opened.
        logo(game).performClick();
        assertEquals(View.GONE, menu(game).getVisibility());
        // Opens the list again so hideFloat has an open list to collapse.
        logo(game).performClick();
        SDK.hideFloat();
        assertEquals(View.GONE, menu(game).getVisibility());
        assertTrue(logo(game).isShown());

        // the hide item removes the whole menu
        logo(game).performClick();
        FloatMenuView menu = menu(game);
        // The last row is the hide item, index 2 in the order checked above.
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        assertGone(game);

        // Each way of removal needs a fresh openFloat, because the previous step took both views
        // out.
        openFloat();
        SDK.destroyFloat();
        assertGone(game);

        openFloat();
        SDK.logout();
        assertGone(game);
    }

    @Test
    public void noMenuWithoutKnownUser() {
        ExampleGameActivity game = GameTestSupport.startGame();
        // Baseline for proving that openFloatView without a user sends nothing.
        int before = GameTestSupport.count("/move");
        // no login, no uid: no /move request (the guest login below fences it)
        SDK.openFloatView("role1", "server1");
        logIn(game);
        // An unchanged count after the login round trip shows that no /move request left.
        assertEquals(before, GameTestSupport.count("/move"));
        assertGone(game);

        // an id the server doesn't know: /move answers an error status, the shown menu goes
        openFloat();
        // A valid user's menu is shown first, so the error case must remove views that already
        // exist.
        assertTrue(logo(game).isShown());
        // Swaps the stored id for one the server has never seen.
        UserPrefs.setUserId("nosuch" + System.nanoTime());
        SDK.openFloatView("role1", "server1");
        // Baseline plus two: one request from openFloat above and one with the unknown id.
        GameTestSupport.awaitRequests("/move", before + 2);
        assertGone(game);
    }

    /** Starts the game and logs in as guest through the login view. */
    private static ExampleGameActivity loggedInGame() {
        return logIn(GameTestSupport.startGame());
    }

    /**
     * Shared with noMenuWithoutKnownUser, which needs a game that was started without a login.
     */
    private static ExampleGameActivity logIn(ExampleGameActivity game) {
        SDK.openLoginView();
        GameTestSupport.click(R.id.yr_sdk_tv_tourist_login);
        // Waits for the first onLogin, after which UserPrefs holds the guest's id.
        GameTestSupport.await(() -> !game.logins.isEmpty());
        // A non-empty user id is the precondition for openFloatView to request /move.
        assertTrue(!UserPrefs.getUserId().isEmpty());
        return game;
    }

    /** openFloatView and wait until the menu from the /move reply is in the window. */
    private static void openFloat() {
        int before = GameTestSupport.count("/move");
        SDK.openFloatView("role1", "server1");
        GameTestSupport.awaitRequests("/move", before + 1);
    }

    private static ViewGroup content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * Returns the first ImageView among the content's children, or null when there is none, which
     * assertGone relies on.
     */
    private static ImageView logo(Activity activity) {
        ViewGroup content = content(activity);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ImageView) {
                return (ImageView) content.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Same search for the FloatMenuView; null means the menu is not in the window.
     */
    private static FloatMenuView menu(Activity activity) {
        ViewGroup content = content(activity);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof FloatMenuView) {
                return (FloatMenuView) content.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Each row must be a ViewGroup, or the cast fails; the first TextView in it is the row's
     * title.
     */
    private static String title(FloatMenuView menu, int row) {
        ViewGroup group = (ViewGroup) menu.getChildAt(row);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) {
                return ((TextView) group.getChildAt(i)).getText().toString();
            }
        }
        return null;
    }

    private static void assertGone(Activity activity) {
        assertNull(logo(activity));
        assertNull(menu(activity));
    }
}
