/*
 * Drives GMUActivity under Robolectric through AppDriver: each test writes a main GMU config whose
 * menus become tabs, opens the home activity and checks the tab bar's count, text, colours and
 * background, the page HybridCore's page manager reports as current, badge broadcasts, the tab
 * popup and the splash overlay. Pages are WebView fragments, so loadedUrl identifies a tab by its
 * last loaded URL, and each tab i points at asset page p<i>.html with title T<i>.
 */
package com.wellebex.frameworkgmu;

import static com.wellebex.gmubase.AppDriver.app;
import static com.wellebex.gmubase.AppDriver.idle;
import static com.wellebex.gmubase.AppDriver.openHome;
import static com.wellebex.gmubase.AppDriver.writeGmuConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.wellebex.gmubase.R;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.BadgeRedView;
import com.wellebex.gmubase.widget.CommonWebFragment;
import com.wellebex.gmubase.widget.TabBarButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class GMUActivityTest {

    private static String tab(int i) {
        return "{\"title\":\"T" + i + "\",\"action\":\"gmu://web?startPage=file:///android_asset/pages/p" + i + ".html\"}";
    }

    private static void writeMain(String extra, int tabs) throws Exception {
        StringBuilder menus = new StringBuilder();
        // Comma-joined, so tabs = 3 yields tab(0),tab(1),tab(2).
        for (int i = 0; i < tabs; i++) {
            menus.append(i == 0 ? "" : ",").append(tab(i));
        }
        // Menu colours black, selected red and background green give the Color.BLACK, RED and
        // GREEN asserts; extra goes before menus and must end with a comma.
        writeGmuConfig("main", "{\"class\":\"com.wellebex.frameworkgmu.GMUActivity\",\"style\":{\"menu\":"
                + "{\"titleColor\":\"#000000\",\"titleSelectedColor\":\"#FF0000\",\"backgroundColor\":\"#00FF00\"}},"
                + extra + "\"menus\":[" + menus + "]}");
    }

    private static TabBarButton button(GMUActivity home, int i) {
        View child = home.getTabBarGroup().getChildAt(i);
        // A tab is either the TabBarButton itself or a FrameLayout whose first child is a group
        // holding the button, with the BadgeRedView as the frame's second child in the badge test.
        return (TabBarButton) (child instanceof TabBarButton ? child
                : ((ViewGroup) ((FrameLayout) child).getChildAt(0)).getChildAt(0));
    }

    private static int visibleTabs(GMUActivity home) {
        int count = 0;
        for (int i = 0; i < home.getTabBarGroup().getChildCount(); i++) {
            // Only VISIBLE children count, so gone or invisible slots are left out.
            count += home.getTabBarGroup().getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return count;
    }

    private static String loadedUrl(Object page) {
        // The page's root view is its WebView.
        return shadowOf((WebView) ((Fragment) page).getView()).getLastLoadedUrl();
    }

    @Test
    public void tabsFromMenusAreStyledAndTapOpensAndHighlightsThatTab() throws Exception {
        writeMain("", 3);
        GMUActivity home = openHome(new JSONObject()).get();
        assertEquals(3, visibleTabs(home));
        assertEquals("T1", button(home, 1).getText().toString());
        // The first tab is selected on open, so it alone shows the selected red.
        assertEquals(Color.RED, button(home, 0).getCurrentTextColor());
        assertEquals(Color.BLACK, button(home, 1).getCurrentTextColor());
        assertEquals(Color.GREEN, ((ColorDrawable) home.getTabBarGroup().getBackground()).getColor());
        Object first = HybridCore.getInstance().getPageManager().getCurrentPage();
        assertEquals("file:///android_asset/pages/p0.html", loadedUrl(first));
        // Index 1 is the top compound drawable, the icon above the tab's title.
        assertNotNull(button(home, 0).getCompoundDrawables()[1]);

        idle(400);
        button(home, 2).performClick();
        Object page = HybridCore.getInstance().getPageManager().getCurrentPage();
        assertEquals("file:///android_asset/pages/p2.html", loadedUrl(page));
        assertEquals(Color.RED, button(home, 2).getCurrentTextColor());
        assertEquals(Color.BLACK, button(home, 0).getCurrentTextColor());
        // Switching hides the previous tab's fragment instead of removing it, which is why the
        // same instance comes back below.
        assertTrue(((Fragment) first).isHidden());

        // back to the first tab: its cached page is shown again
        idle(400);
        button(home, 0).performClick();
        assertSame(first, HybridCore.getInstance().getPageManager().getCurrentPage());
        assertFalse(((Fragment) first).isHidden());

        // no colours in style.menu: the selected tab red, the others grey
        writeGmuConfig("main", "{\"class\":\"com.wellebex.frameworkgmu.GMUActivity\",\"style\":{\"menu\":{}},"
                + "\"menus\":[" + tab(0) + "," + tab(1) + "]}");
        home = openHome(new JSONObject()).get();
        // With style.menu empty the defaults apply: 0xFFE81F1F for the selected tab and 0xFF838383
        // for the rest.
        assertEquals(0xFFE81F1F, button(home, 0).getCurrentTextColor());
        assertEquals(0xFF838383, button(home, 1).getCurrentTextColor());
    }

    @Test
    public void tabSourcesAndLimits() throws Exception {
        // more menus than buttons: five tabs
        writeMain("", 7);
        // Seven menus yield only five visible tabs.
        assertEquals(5, visibleTabs(openHome(new JSONObject()).get()));

        // a menu_tab homepage: the tabs of the page it names, its selectIndex selected
        writeMain("\"homepage\":{\"action\":\"gmu://menu_tab?selectIndex=1#second\"},", 2);
        // selectIndex=1 with fragment second picks page second of menu_tab, so its three tabs T5,
        // T6 and T7 are shown and T6 is selected.
        writeGmuConfig("menu_tab", "{\"pages\":[{\"pageid\":\"homepage\",\"config\":{\"tab\":[" + tab(0) + "]}},"
                + "{\"pageid\":\"second\",\"config\":{\"tab\":[" + tab(5) + "," + tab(6) + "," + tab(7) + "]}}]}");
        GMUActivity home = openHome(new JSONObject()).get();
        assertEquals(3, visibleTabs(home));
        assertEquals("T6", button(home, 1).getText().toString());
        assertEquals(Color.RED, button(home, 1).getCurrentTextColor());

        // any other homepage action: one tab, bar and line hidden
        writeMain("\"homepage\":{\"action\":\"gmu://web?startPage=file:///android_asset/pages/one.html\"},", 2);
        // A web homepage shows that single page, with the tab bar and its separator line gone,
        // although two menus are configured.
        home = openHome(new JSONObject()).get();
        assertEquals(View.GONE, home.getTabBarGroup().getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.framework_tab_bar_sep_line).getVisibility());
        assertEquals("file:///android_asset/pages/one.html", loadedUrl(HybridCore.getInstance().getPageManager().getCurrentPage()));
    }

    @Test
    public void switchTabSwitchTabIndexAndJumpto() throws Exception {
        writeMain("", 3);
        HybridCore.initHybridFramework(app());
        AppConfig.setConfig("switchTabIndex", "2");
        GMUActivity home = openHome(new JSONObject()).get();
        assertEquals(Color.RED, button(home, 2).getCurrentTextColor());
        // switchTabIndex is consumed on open, selecting tab 2, and left as the string null.
        assertEquals("null", AppConfig.getConfig("switchTabIndex"));

        idle(400);
        // An index past the last tab is ignored and tab 2 stays selected.
        home.switchTab(9);
        assertEquals(Color.RED, button(home, 2).getCurrentTextColor());
        home.switchTab(1);
        assertEquals(Color.RED, button(home, 1).getCurrentTextColor());

        // jumpto naming a tab selects it; any other page is opened and jumpto cleared
        idle(400);
        // jumpto in the gmu preferences is read when the window gains focus; this one matches tab
        // 0's action, so tab 0 is selected and jumpto is reset to an empty string.
        app().getSharedPreferences("gmu", Context.MODE_PRIVATE).edit()
                .putString("jumpto", "gmu://web?startPage=file:///android_asset/pages/p0.html").commit();
        home.onWindowFocusChanged(true);
        assertEquals(Color.RED, button(home, 0).getCurrentTextColor());
        assertEquals("", app().getSharedPreferences("gmu", Context.MODE_PRIVATE).getString("jumpto", null));
        // the user's own tab stays when the window gets focus again
        idle(400);
        button(home, 2).performClick();
        // With jumpto empty, regaining focus leaves the tapped tab 2 selected.
        home.onWindowFocusChanged(true);
        assertEquals(Color.RED, button(home, 2).getCurrentTextColor());
        app().getSharedPreferences("gmu", Context.MODE_PRIVATE).edit().putString("jumpto", "gmu://web?startPage=x.html").commit();
        // A jumpto matching no tab starts a new activity whose EXTRA_GMU_URL holds it, then is
        // cleared.
        home.onWindowFocusChanged(true);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals("gmu://web?startPage=x.html", opened.getStringExtra(GmuManager.EXTRA_GMU_URL));
        assertEquals("", app().getSharedPreferences("gmu", Context.MODE_PRIVATE).getString("jumpto", null));

        // a new intent rebuilds the tabs: the selected tab gets a new page
        Object before = HybridCore.getInstance().getPageManager().getCurrentPage();
        home.onNewIntent(new Intent());
        Object after = HybridCore.getInstance().getPageManager().getCurrentPage();
        // onNewIntent replaces the current page with a new fragment that is already added.
        assertTrue(after != before && ((Fragment) after).isAdded());
    }

    @Test
    public void badgeBroadcastsAddAndRemoveAndTheTabStillOpens() throws Exception {
        writeMain("", 3);
        GMUActivity home = openHome(new JSONObject()).get();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(home);
        // Adds badge 3 to tab 1 through extras tabIndex and bageValue.
        broadcasts.sendBroadcast(new Intent("com.wellebex.add_tabbarBadge").putExtra("tabIndex", 1).putExtra("bageValue", "3"));
        // LocalBroadcastManager delivers through the main looper, so idle(0) is what runs the
        // receiver.
        idle(0);
        BadgeRedView badge = (BadgeRedView) ((FrameLayout) home.getTabBarGroup().getChildAt(1)).getChildAt(1);
        assertEquals("3", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());

        idle(400);
        // The badge frame does not stop the tab from opening its page.
        button(home, 1).performClick();
        assertEquals("file:///android_asset/pages/p1.html", loadedUrl(HybridCore.getInstance().getPageManager().getCurrentPage()));

        broadcasts.sendBroadcast(new Intent("com.wellebex.remove_tabbarBadge").putExtra("tabIndex", 1));
        idle(0);
        assertEquals(View.GONE, badge.getVisibility());
        // a dot without a value, on the framed tab
        broadcasts.sendBroadcast(new Intent("com.wellebex.add_tabbarBadge").putExtra("tabIndex", 1));
        // Adding without a value shows the badge again with text 0.
        idle(0);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("0", badge.getText().toString());
    }

    @Test
    public void tabPopupIsShownAboveTheTab() throws Exception {
        writeMain("", 3);
        GMUActivity home = openHome(new JSONObject()).get();
        TabBarButton anchor = button(home, 1);
        // Shows the popup for tab 1; its window must sit higher on screen than the tab, i.e. a
        // smaller y.
        home.showTabbarPopupWindow(anchor, 1);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
        assertTrue(params.y < location[1]);
    }

    @Test
    public void splashOverlayStaysUntilTheFirstPageHasLoadedThenTheAdOpens() throws Exception {
        writeMain("", 2);
        writeGmuConfig("ad", "{\"config\":{\"adUrl\":\"file:///android_asset/pages/ad.html\"}}");
        // splash_overlay_webview_till_load_finish keeps an overlay window up; overlays records the
        // window count with it shown.
        GMUActivity home = openHome(new JSONObject().put("splash_overlay_webview_till_load_finish", true)).get();
        ShadowWindowManagerImpl windows = Shadow.extract(home.getSystemService(Context.WINDOW_SERVICE));
        int overlays = windows.getViews().size();
        idle(1000);
        // A second of idling alone does not remove the overlay; it waits for the first page to
        // finish.
        assertEquals(overlays, windows.getViews().size());

        CommonWebFragment page = (CommonWebFragment) HybridCore.getInstance().getPageManager().getCurrentPage();
        WebView webView = (WebView) page.getView();
        // Fakes the first page finishing by calling the WebView's client directly.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/pages/p0.html");
        idle(600);
        assertEquals(overlays - 1, windows.getViews().size());
        Intent ad = shadowOf(home).getNextStartedActivity();
        assertEquals("gmu://ad", ad.getStringExtra(GmuManager.EXTRA_GMU_URL));
        // Starting that activity checks that the ad page loads the adUrl from the ad config.
        org.robolectric.Robolectric.buildActivity(com.wellebex.gmubase.widget.PageBaseActivity.class, ad).setup();
        assertEquals("file:///android_asset/pages/ad.html", loadedUrl(HybridCore.getInstance().getPageManager().getCurrentPage()));
    }
}
