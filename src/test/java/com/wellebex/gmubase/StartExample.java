/*
 * Launches the app through its splash in Robolectric with native graphics. It then prints the
 * visible tabs, the selected tab and the URL the current web page loaded, and writes a PNG of the
 * home window. AppDriver.runSplash answers the permission prompt and returns the Intent the splash
 * started, and that Intent builds the home GMUActivity. Window focus and an idle of the main
 * looper let deferred work run before anything is read.
 */
package com.wellebex.gmubase;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.CommonSplashActivity;
import com.wellebex.gmubase.widget.CommonWebFragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user would: the launcher's splash, Allow on the permission prompt, then the
 * home page. Prints the tabs and the page loaded, and saves a screenshot to target/start.png.
 * Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        ActivityController<CommonSplashActivity> splash = Robolectric.buildActivity(CommonSplashActivity.class).setup();
        Intent home = AppDriver.runSplash(splash);
        // Prints the class of the activity the splash started, or null when runSplash saw no
        // started activity with a component.
        System.out.println("splash opened: " + (home == null ? null : home.getComponent().getClassName()));
        GMUActivity activity = Robolectric.buildActivity(GMUActivity.class, home).setup().get();
        activity.onWindowFocusChanged(true);
        AppDriver.idle(0);

        StringBuilder tabs = new StringBuilder();
        int selected = -1;
        // Only visible tabs are listed. A tab counts as selected when its text color equals this
        // ARGB value, so if no tab matches, the printed index stays -1.
        for (int i = 0; i < activity.getTabBarGroup().getChildCount(); i++) {
            TextView tab = (TextView) activity.getTabBarGroup().getChildAt(i);
            if (tab.getVisibility() == View.VISIBLE) {
                tabs.append(tab.getText()).append(' ');
                if (tab.getCurrentTextColor() == 0xFFE81F1F) {
                    selected = i;
                }
            }
        }
        System.out.println("tabs: " + tabs.toString().trim());
        System.out.println("selected tab: " + selected);
        CommonWebFragment page = (CommonWebFragment) HybridCore.getInstance().getPageManager().getCurrentPage();
        System.out.println("page loaded: " + shadowOf((WebView) page.getView()).getLastLoadedUrl());

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and drawing into it gives real pixels
        // because the class runs in NATIVE graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start.png");
        FileOutputStream stream = new FileOutputStream(out);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println("screenshot: " + out.getAbsolutePath());
    }
}
