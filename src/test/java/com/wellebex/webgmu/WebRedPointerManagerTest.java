/*
 * Drives the red-dot badge manager through a real page activity under Robolectric. Header buttons
 * are tagged and shown, and the manager is registered with a four-slot badge array that it fills
 * in. Badges are then created, kept, hidden and replaced, both by the local broadcast (whose
 * behaviour comes from AppConfig) and by direct showRedPointer and hideRedPointer calls. The steps
 * run in one method, so later asserts depend on what earlier steps left in the array.
 */
package com.wellebex.webgmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.BadgeRedView;
import com.wellebex.gmubase.widget.NavBarLayout;
import com.wellebex.gmubase.widget.PageBaseActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * xhdpi gives density 2, so dp sizes asserted below show doubled in pixels: 10dp is 20 and 6dp is
 * 12.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class WebRedPointerManagerTest {

    @Test
    public void broadcastAndShowPutBadgesOnHeaderButtons() throws Exception {
        HybridCore.initHybridFramework(RuntimeEnvironment.getApplication());
        PageBaseActivity page = Robolectric.buildActivity(PageBaseActivity.class).setup().get();
        NavBarLayout header = page.getHeader();
        header.setVisibility(View.VISIBLE);
        show(header.getRightBtn1(), "msg");
        show(header.getLeftBtn1(), "scan");
        header.getRightBtn2().setTag("msg"); // hidden: left alone
        BadgeRedView[] badges = new BadgeRedView[4];
        WebRedPointerManager manager = WebRedPointerManager.getInstance();
        // The manager writes its badges into this caller's array; the asserts read slot 0 for
        // right button 1 and slot 2 for left button 1.
        manager.register(page, header, badges);

        AppConfig.setConfig("showbadge", "msg");
        AppConfig.setConfig("showbadgetype", "show");
        broadcast(page);
        assertEquals(View.VISIBLE, badges[0].getVisibility());
        assertEquals("1", badges[0].getText().toString());
        // The button sits inside a wrapper that is the first child of the badge's parent, with the
        // badge added beside that wrapper.
        assertSame(header.getRightBtn1(), ((ViewGroup) ((ViewGroup) badges[0].getParent()).getChildAt(0)).getChildAt(0));
        assertNull(badges[1]);
        assertNull(badges[2]);
        BadgeRedView first = badges[0];
        broadcast(page); // a visible badge stays
        assertSame(first, badges[0]);

        // num: badge text in white on a 10dp, radius-10dp background of the given colour
        manager.showRedPointer(new JSONObject("{\"type\":\"num\",\"badge\":\"7\",\"backgroundColor\":\"#00ff00\"}"), 2);
        BadgeRedView num = badges[2];
        assertEquals("7", num.getText().toString());
        assertEquals(Color.WHITE, num.getCurrentTextColor());
        // "#00ff00" parses to Color.GREEN.
        assertEquals(Color.GREEN, ((GradientDrawable) num.getBackground()).getColor().getDefaultColor());
        assertEquals(20f, ((GradientDrawable) num.getBackground()).getCornerRadius(), 0.01f);
        assertEquals(20, num.getMinWidth());
        assertEquals(20, num.getMaxHeight());
        assertEquals(10f, num.getTextSize(), 0.01f);
        assertSame(header.getLeftBtn1(), ((ViewGroup) ((ViewGroup) num.getParent()).getChildAt(0)).getChildAt(0));
        // The value "hiden" is used exactly as spelled; with it a broadcast hides only badges of
        // buttons tagged with the showbadge value.
        AppConfig.setConfig("showbadgetype", "hiden");
        broadcast(page); // only the badge of the "msg" button goes
        assertEquals(View.GONE, badges[0].getVisibility());
        assertEquals(View.VISIBLE, num.getVisibility());
        // dot: 6dp, text in the (default red) background colour
        manager.showRedPointer(null, 0);
        BadgeRedView dot = badges[0];
        assertEquals(View.VISIBLE, dot.getVisibility());
        assertEquals(Color.RED, dot.getCurrentTextColor());
        assertEquals(Color.RED, ((GradientDrawable) dot.getBackground()).getColor().getDefaultColor());
        assertEquals(12, dot.getMinWidth());
        // The parent holds the wrapper plus one badge, so the dot took the old badge's place
        // instead of adding a second one.
        assertEquals(1, ((ViewGroup) dot.getParent()).getChildCount() - 1); // replaced the hidden badge
        // Indexes 4 and -1 lie outside the four-slot array; the test only needs these calls not to
        // throw.
        manager.showRedPointer(null, 4);
        manager.showRedPointer(null, -1);

        manager.hideRedPointer();
        assertEquals(View.GONE, badges[0].getVisibility());
        assertEquals(View.GONE, badges[2].getVisibility());
    }

    private static void show(View button, String tag) {
        button.setTag(tag);
        button.setVisibility(View.VISIBLE);
    }

    private static void broadcast(PageBaseActivity page) {
        LocalBroadcastManager.getInstance(page).sendBroadcast(new Intent("change.navi.redpoint"));
        // LocalBroadcastManager delivers through a main-looper handler, so the receiver runs only
        // once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
