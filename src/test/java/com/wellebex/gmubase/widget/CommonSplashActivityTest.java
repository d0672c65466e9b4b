package com.wellebex.gmubase.widget;

import static com.wellebex.gmubase.AppDriver.runSplash;
import static com.wellebex.gmubase.AppDriver.writeFile;
import static com.wellebex.gmubase.AppDriver.writeGmuConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.splashlistener.MainClass;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommonSplashActivityTest {

    /**
     * Image bytes written under files/data/splash as the downloaded guide images.
     */
    private static final byte[] PNG = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0);

    @Test
    public void launchOpensHomeWithOverlayAndBackKeyHintsThenCloses() {
        ActivityController<CommonSplashActivity> splash = Robolectric.buildActivity(CommonSplashActivity.class).setup();
        Intent home = runSplash(splash);
        assertEquals(GMUActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("gmu://main", home.getStringExtra(GmuManager.EXTRA_GMU_URL));
        // The params travel as a JSON string, so the flag is checked as text inside it.
        assertTrue(home.getStringExtra(GmuManager.EXTRA_GMU_PARAMS).contains("\"splash_overlay_webview_till_load_finish\":true"));
        // the splash listener module present on the class path gets its hooks
        assertTrue(MainClass.HOOKS.containsAll(Arrays.asList("beforeCreate", "afterCreate")));

        // The first back press is consumed and shows only the exit hint toast. The second press
        // finishes the splash.
        assertTrue(splash.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(splash.get().isFinishing());
        splash.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void firstPageOfMainConfigIsOpenedInsteadOfHome() throws Exception {
        writeGmuConfig("main", "{\"class\":\"com.wellebex.frameworkgmu.GMUActivity\","
                + "\"config\":{\"firstPage\":\"gmu://web?startPage=file:///android_asset/pages/mine.html\"}}");
        Intent first = runSplash(Robolectric.buildActivity(CommonSplashActivity.class).setup());
        assertEquals(PageBaseActivity.class.getName(), first.getComponent().getClassName());
        assertEquals("gmu://web?startPage=file:///android_asset/pages/mine.html", first.getStringExtra(GmuManager.EXTRA_GMU_URL));
    }

    @Test
    public void guideShowsDownloadedImagesOnceThenHome() throws Exception {
        // Two images under files/data/splash make the splash start the guide instead of home.
        writeFile("data/splash/0.png", PNG);
        writeFile("data/splash/1.png", PNG);
        Intent guide = runSplash(Robolectric.buildActivity(CommonSplashActivity.class).setup());
        assertEquals(CommonGuideActivity.class.getName(), guide.getComponent().getClassName());

        CommonGuideActivity activity = Robolectric.buildActivity(CommonGuideActivity.class, guide).setup().get();
        // The images sit in the first child of the content view. The first click leaves the guide
        // open, and the second finishes it and starts home.
        android.view.View images = activity.findViewById(android.R.id.content);
        android.view.View image = ((android.view.ViewGroup) images).getChildAt(0);
        image.performClick();
        assertFalse(activity.isFinishing());
        image.performClick();
        assertTrue(activity.isFinishing());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(GMUActivity.class.getName(), home.getComponent().getClassName());
        // The home params carry fromGuidePage set to true.
        assertTrue(new JSONObject(home.getStringExtra(GmuManager.EXTRA_GMU_PARAMS)).getBoolean("fromGuidePage"));

        // shown once: the next launch goes home
        Intent next = runSplash(Robolectric.buildActivity(CommonSplashActivity.class).setup());
        // The test leaves the image files in place, yet the next launch skips the guide and goes
        // straight home.
        assertEquals(GMUActivity.class.getName(), next.getComponent().getClassName());
    }
}
