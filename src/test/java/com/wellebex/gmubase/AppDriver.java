package com.wellebex.gmubase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.CommonSplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Drives the app in tests as a user would: the splash with Allow on its permission prompt, and
 * pages opened through GmuManager.
 */
public class AppDriver {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Writes files/<path> as the app's downloads would (GMU configs, guide images).
     */
    public static void writeFile(String path, byte[] content) throws Exception {
        File file = new File(app().getFilesDir(), path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
    }

    public static void writeGmuConfig(String name, String json) throws Exception {
        writeFile("gmu/gmu_config/" + name + ".json", json.getBytes("UTF-8"));
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the splash until it starts the next page (answering Allow), or null.
     */
    public static Intent runSplash(ActivityController<CommonSplashActivity> splash) {
        splash.windowFocusChanged(true);
        ShadowActivity shadow = shadowOf(splash.get());
        ShadowActivity.PermissionsRequest answered = null;
        for (int i = 0; i < 20; i++) {
            idle(500);
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && request != answered) {
                shadowOf(app()).grantPermissions(request.requestedPermissions);
                splash.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
                answered = request;
            }
            for (Intent started; (started = shadow.getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null) {
                    return started;
                }
            }
        }
        return null;
    }

    /**
     * Starts the framework and opens gmu://main with params as the splash does; the home page is
     * resumed and focused.
     */
    public static ActivityController<GMUActivity> openHome(JSONObject params) throws Exception {
        HybridCore.initHybridFramework(app());
        GmuManager.getInstance().openGmu(app(), "gmu://main", params, null);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        ActivityController<GMUActivity> home = Robolectric.buildActivity(GMUActivity.class, intent).setup();
        home.windowFocusChanged(true);
        idle(0);
        return home;
    }
}
