package com.wellebex.gmubase.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.reflect.Method;

/**
 * The framework's start: keeps the application context, follows the resumed Activity and holds
 * the page manager.
 */
public class HybridCore {

    public static class InstantiationException extends Exception {
        public InstantiationException(String message) {
            super(message);
        }
    }

    private static HybridCore mInstance = null;

    private Context mContext;
    private PageManager mPageManager = new PageManager();

    private HybridCore(Context context) {
        mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    /**
     * Starts a fresh framework on the application of context: a new core and GMU manager, then the
     * log collector module when it is present.
     */
    public static synchronized HybridCore initHybridFramework(Context context) throws InstantiationException {
        if (context == null) {
            throw new InstantiationException("context is null");
        }
        mInstance = new HybridCore(context);
        GmuManager.reset();
        if (mInstance.mContext instanceof Application) {
            ((Application) mInstance.mContext).registerActivityLifecycleCallbacks(mInstance.mPageManager);
        }
        startLogCollector(mInstance.mContext);
        return mInstance;
    }

    public static HybridCore getInstance() {
        return mInstance;
    }

    public Context getContext() {
        return mContext;
    }

    public PageManager getPageManager() {
        return mPageManager;
    }

    /**
     * The log collector is an optional module, started with its static init(Context).
     */
    private static void startLogCollector(Context context) {
        try {
            Class<?> cls = Class.forName("com.wellebex.logcollector.LogCollector");
            Method init = cls.getMethod("init", Context.class);
            init.invoke(null, context);
        } catch (Exception e) {
            // the module is absent or failed to start: the app runs without it
        }
    }

    /**
     * Keeps the app's pages by id, the page shown last and the resumed Activity.
     */
    public static class PageManager implements Application.ActivityLifecycleCallbacks {

        private final java.util.Map<String, Object> mPages = new java.util.HashMap<String, Object>();
        private Object mCurrentPage;
        private Activity mCurrentActivity;

        public Object getPage(String id) {
            return mPages.get(id);
        }

        public void putPage(String id, Object page) {
            mPages.put(id, page);
        }

        public Object getCurrentPage() {
            return mCurrentPage;
        }

        public void setCurrentPage(Object page) {
            mCurrentPage = page;
        }

        public Activity getCurrentActivity() {
            return mCurrentActivity;
        }

        /**
         * Forgets every page and takes the fragments among them off their screens.
         */
        public void clearAllPages() {
            for (Object page : mPages.values()) {
                if (page instanceof android.support.v4.app.Fragment) {
                    android.support.v4.app.Fragment fragment = (android.support.v4.app.Fragment) page;
                    if (fragment.isAdded()) {
                        fragment.getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                    }
                }
            }
            mPages.clear();
            mCurrentPage = null;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            mCurrentActivity = activity;
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (mCurrentActivity == activity) {
                mCurrentActivity = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}
