package com.wellebex.gmubase.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.wellebex.gmubase.Interface.IAppLogManager;
import com.wellebex.gmubase.Interface.ILiveUpdateManager;
import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.Interface.IOnlineUpdateManager;
import com.wellebex.gmubase.Interface.IRpcMananger;
import com.wellebex.gmubase.network.LightRequestHelper;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.widget.CommonWebFragment;
import com.wellebex.gmubase.widget.PageBaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The GMU modules: their configs (copied from assets gmu/ into files/gmu/), their URLs
 * (gmu://name?args#pageid) and the pages that open them.
 */
public class GmuManager {

    /**
     * Receives init's result on the main thread; it is true once the asset copy has succeeded for
     * this manager.
     */
    public interface InitFinishback {
        void initResult(boolean result);
    }

    /**
     * The Intent extras set by openGmu: the URL as given, and params as JSON text.
     */
    public static final String EXTRA_GMU_URL = "gmu_url";
    public static final String EXTRA_GMU_PARAMS = "gmu_params";
    /**
     * Key under which the GMU URL travels in a fragment's arguments and in getGmuBundle.
     */
    public static final String BUNDLE_KEY_GMU_URL = "bundle_key_gmu_url";
    private static final String GMU_FOLDER = "gmu";

    private static GmuManager mInstance = null;
    /**
     * Static and set only by initRpcClient, so it is shared by every manager instance until reset
     * clears it.
     */
    private static IRpcMananger mRpcManager = null;

    /**
     * Keyed by GMU name; a name whose file is missing or broken maps to null, so the file is not
     * read again.
     */
    private final Map<String, JSONObject> mConfigs = new HashMap<String, JSONObject>();
    /**
     * Set only after a full copy succeeds, so a failed copy is retried on the next call.
     */
    private boolean mCopied = false;

    public static synchronized GmuManager getInstance() {
        if (mInstance == null) {
            mInstance = new GmuManager();
        }
        return mInstance;
    }

    /**
     * A new framework start forgets the configs read so far.
     */
    static synchronized void reset() {
        // The next getInstance builds a manager with an empty cache and mCopied false; files
        // already copied are skipped by copyAssets.
        mInstance = null;
        mRpcManager = null;
    }

    public Context getContext() {
        // HybridCore.getInstance() is null until initHybridFramework has run, so every file access
        // here needs that call first.
        return HybridCore.getInstance().getContext();
    }

    /**
     * Copies the GMU files out of assets (files already there stay), then reports on the main
     * thread.
     */
    public void init(final InitFinishback callback) {
        // The copy runs on the calling thread and blocks it; only the callback moves to the main
        // thread.
        final boolean result = copyGmuFiles();
        // Posting to the main looper lets the callback touch views whichever thread called init.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.initResult(result);
            }
        });
    }

    /**
     * Synchronized on this manager, the same lock that loadGmuConfig holds, so init and a config
     * load never copy at once.
     */
    private synchronized boolean copyGmuFiles() {
        if (!mCopied) {
            try {
                copyAssets(getContext().getAssets(), GMU_FOLDER, new File(getContext().getFilesDir(), GMU_FOLDER));
                mCopied = true;
            } catch (IOException e) {
                // The failure is logged and swallowed; the caller sees false.
                LogUtils.e("GmuManager", "copy gmu files: " + e.getMessage());
            }
        }
        return mCopied;
    }

    /**
     * AssetManager.list gives a folder's entries and an empty array for a file, so a non-empty
     * list means recurse; for example gmu/gmu_config/main.json ends up at
     * files/gmu/gmu_config/main.json.
     */
    private static void copyAssets(AssetManager assets, String path, File target) throws IOException {
        String[] names = assets.list(path);
        if (names != null && names.length > 0) {
            target.mkdirs();
            for (String name : names) {
                copyAssets(assets, path + "/" + name, new File(target, name));
            }
        } else if (!target.exists()) {
            target.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(target);
            copy(assets.open(path), out);
            out.close();
        }
    }

    /**
     * Copies in to out and closes in.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        // Only in is closed here; each caller closes or discards out itself.
        in.close();
    }

    public static void initUMAnaly() {
        LogUtils.d("GmuManager", "analytics: no analytics module");
    }

    public static void initJSN(Application application) {
        LogUtils.d("GmuManager", "jsnative: no jsnative module");
    }

    /**
     * Starts the RPC client (servicegmu's RpcManager.initClient) when that module is present, after
     * LightRequestHelper has loaded the saved gateway servers that it reads.
     */
    public static void initRpcClient(Context context) {
        // The returned instance is unused; creating the singleton is what matters, and it must
        // happen before the reflection call.
        LightRequestHelper.getInstance();
        try {
            // The class is looked up by name, so this module builds without servicegmu; initClient
            // is static, hence the null receiver.
            Class<?> cls = Class.forName("com.wellebex.servicegmu.RpcManager");
            mRpcManager = (IRpcMananger) cls.getMethod("initClient", Context.class).invoke(null, context);
        } catch (Exception e) {
            // Any failure, such as a missing class or method, a wrong return type or an exception
            // inside initClient, leaves mRpcManager unchanged.
            LogUtils.d("GmuManager", "no rpc client: " + e);
        }
    }

    public IRpcMananger getRpcManager() {
        return mRpcManager;
    }

    /**
     * These four getters always return null, so callers must treat those modules as absent.
     */
    public ILiveUpdateManager getLiveUpdateManager() {
        return null;
    }

    public IOnlineUpdateManager getOnlineUpdateManager() {
        return null;
    }

    public IOfflineUpdateManager getOfflineUpdateManager() {
        return null;
    }

    public IAppLogManager getAppLogManager() {
        return null;
    }

    /**
     * For icon "home" this gives <filesDir>/gmu/gmu_icon/home.png, whether or not that file
     * exists.
     */
    public String getGMUIconDirectory(String icon) {
        return new File(getContext().getFilesDir(), GMU_FOLDER + "/gmu_icon/" + icon + ".png").getAbsolutePath();
    }

    public Bundle getGmuBundle(String action) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_GMU_URL, action);
        return bundle;
    }

    /**
     * The raw config of a GMU, null when there is no such GMU.
     */
    public synchronized JSONObject loadGmuConfig(String name) {
        // An empty or null name returns null and is not cached.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        // containsKey, not a null check, so a name cached as null is answered without touching the
        // disk.
        if (mConfigs.containsKey(name)) {
            return mConfigs.get(name);
        }
        // This makes sure the files exist even when init was never called.
        copyGmuFiles();
        JSONObject json = null;
        File file = new File(getContext().getFilesDir(), GMU_FOLDER + "/gmu_config/" + name + ".json");
        if (file.exists()) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(new FileInputStream(file), out);
                json = new JSONObject(out.toString("UTF-8"));
            } catch (IOException | JSONException e) {
                // A read or parse error leaves json null, and that null is cached like a missing
                // file.
                LogUtils.e("GmuManager", name + ": " + e.getMessage());
            }
        }
        mConfigs.put(name, json);
        return json;
    }

    public GmuConfig parseGmuConfig(String name, String pageId, JSONObject args) {
        // The result is never null: a missing config becomes a GmuConfig over an empty object.
        return new GmuConfig(loadGmuConfig(name), args);
    }

    public GmuConfig getMainGmuConfig() {
        return parseGmuConfig("main", null, null);
    }

    public JSONArray getMainMenus() {
        return getMainGmuConfig().getMainMenus();
    }

    /**
     * gmu://name?a=1&b=2#pageid as {name, pageid, args}; null for any other URL.
     */
    public JSONObject parseGmuUrl(String url) {
        if (url == null || !url.startsWith("gmu://")) {
            return null;
        }
        String rest = url.substring("gmu://".length());
        int query = rest.indexOf('?');
        int hash = rest.lastIndexOf('#');
        String pageid = "";
        if (hash >= 0 && hash > query) {
            pageid = rest.substring(hash + 1);
            rest = rest.substring(0, hash);
        }
        JSONObject args = new JSONObject();
        String name = rest;
        try {
            if (query >= 0) {
                name = rest.substring(0, query);
                // Pairs with no '=' or a leading '=' are skipped, "k=" gives an empty value, and a
                // repeated key keeps its last value. Keys are not decoded.
                for (String pair : rest.substring(query + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        args.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            JSONObject result = new JSONObject();
            result.put("name", name);
            result.put("pageid", pageid);
            result.put("args", args);
            return result;
        } catch (Exception e) {
            LogUtils.e("GmuManager", "bad gmu url " + url);
            return null;
        }
    }

    /**
     * The config of the page that url opens: its GMU's, or for an http(s) URL a web page of that
     * URL. Null when the URL names no GMU.
     */
    public GmuConfig getGmuConfigOfUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // A web URL needs no config file: the empty config has no class, so it opens in
        // PageBaseActivity, and getStartPage returns this URL.
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")) {
            JSONObject args = new JSONObject();
            try {
                args.put("startPage", url);
            } catch (JSONException e) {
                return null;
            }
            return new GmuConfig(null, args);
        }
        JSONObject parsed = parseGmuUrl(url);
        // The config is loaded here only to test that it exists; parseGmuConfig's second load
        // comes from the cache.
        if (parsed == null || loadGmuConfig(parsed.optString("name")) == null) {
            return null;
        }
        return parseGmuConfig(parsed.optString("name"), parsed.optString("pageid"), parsed.optJSONObject("args"));
    }

    public int openGmu(Context context, String url) {
        return openGmu(context, url, null, null);
    }

    /**
     * Opens url: with params.containerId as a page in that container of the activity, else as its
     * own Activity. 0 when it opened, -1 when the URL names no GMU.
     */
    public int openGmu(Context context, String url, JSONObject params, Bundle bundle) {
        return openGmu(context, url, params, bundle, false);
    }

    /**
     * Adds the page to its container like openGmu, leaving the container's other pages shown.
     */
    public int preLoadGmuPage(Context context, String url, JSONObject params, Bundle bundle) {
        return openGmu(context, url, params, bundle, true);
    }

    private int openGmu(Context context, String url, JSONObject params, Bundle bundle, boolean preload) {
        GmuConfig config = getGmuConfigOfUrl(url);
        if (config == null) {
            LogUtils.e("GmuManager", "no gmu for " + url);
            return -1;
        }
        // All three conditions are needed for a container page; otherwise a containerId is ignored
        // and an Activity starts.
        if (params != null && params.has("containerId") && context instanceof FragmentActivity) {
            showPage((FragmentActivity) context, url, params, bundle, preload);
            return 0;
        }
        Intent intent = new Intent();
        String pageClass = config.getPageClass();
        intent.setClassName(context, pageClass != null ? pageClass : PageBaseActivity.class.getName());
        if (bundle != null) {
            // The bundle goes in first, so a bundle key equal to EXTRA_GMU_URL is overwritten by
            // the URL below.
            intent.putExtras(bundle);
        }
        intent.putExtra(EXTRA_GMU_URL, url);
        if (params != null) {
            intent.putExtra(EXTRA_GMU_PARAMS, params.toString());
        }
        // Starting an Activity from a non-Activity context, such as the application, requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return 0;
    }

    private void showPage(FragmentActivity activity, String url, JSONObject params, Bundle bundle, boolean preload) {
        HybridCore.PageManager pageManager = HybridCore.getInstance().getPageManager();
        int containerId = params.optInt("containerId");
        // The pageid defaults to the URL, so opening the same URL again finds the same page entry.
        String pageId = params.optString("pageid", url);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Object old = pageManager.getPage(pageId);
        Fragment page = null;
        // The old page is reused only if it is an added Fragment and the bundle sets
        // bundle_key_need_cache; otherwise an added one is removed, and a new page takes over the
        // id.
        if (old instanceof Fragment && ((Fragment) old).isAdded()) {
            if (bundle != null && bundle.getBoolean("bundle_key_need_cache")) {
                page = (Fragment) old;
            } else {
                transaction.remove((Fragment) old);
            }
        }
        if (!preload) {
            // Every other fragment in that container is hidden; a preload leaves them shown.
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment != page && fragment.getId() == containerId) {
                    transaction.hide(fragment);
                }
            }
        }
        if (page == null) {
            page = new CommonWebFragment();
            // The caller's bundle is copied, so adding the URL does not change it.
            Bundle args = bundle == null ? new Bundle() : new Bundle(bundle);
            args.putString(BUNDLE_KEY_GMU_URL, url);
            page.setArguments(args);
            // The tag is the pageid, so the FragmentManager can also find the page by that id.
            transaction.add(containerId, page, pageId);
            pageManager.putPage(pageId, page);
        } else {
            transaction.show(page);
        }
        transaction.commitAllowingStateLoss();
        // Committing allows state loss, which avoids an exception after onSaveInstanceState;
        // executePendingTransactions applies the change now, before the page is made current.
        fragmentManager.executePendingTransactions();
        if (!preload) {
            // A preloaded page is added but never becomes the current page.
            pageManager.setCurrentPage(page);
        }
    }
}
