/*
 * Runs the app's launch screen: it shows a full-screen splash layout, starts the hybrid framework
 * and the module manager, and then waits for the manager's init callback. If the network is up, it
 * checks phone-state and storage permissions and runs the live-update check, falling back to the
 * online-update check. Both update callbacks, and the no-network path, end in openHomePage. That
 * method waits until the window has focus and the background image is visible, checks permissions
 * again, and runs any offline full-pack update. In non-debuggable builds it then verifies the
 * signature. Finally it either shows the guide once or opens the configured first module. An
 * optional listener class, found by reflection, is called around creation and destruction, and
 * permission or signature failures end the whole process.
 */
package com.wellebex.gmubase.widget;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellebex.gmubase.badge.HsBadgeManager;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.PermissionCallBack;
import com.wellebex.gmubase.utils.PermissionsHelper;
import com.wellebex.gmubase.utils.ResUtil;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.gmubase.utils.SignCheck;
import com.wellebex.update.ILiveUpdateCallback;
import com.wellebex.update.IOnlineUpdateCallback;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both update callback interfaces so the update managers can report back to this
 * activity. Every callback result eventually leads to openHomePage.
 */
public class CommonSplashActivity extends AppCompatActivity implements ILiveUpdateCallback, IOnlineUpdateCallback {

    private ImageView imageView;
    private ProgressBar mProgressBar;
    /**
     * Only used to seed the progress bar, which onInitPage hides. onInitPage resets it to the same
     * value of 5.
     */
    private int mProgress = 5;
    private boolean mFirstRun = false;
    private TextView mProgressTV;
    private AlertDialog mAlertDialog;

    /**
     * Keeps isshow in step with window focus, because openHomePage will not leave the splash until
     * this activity actually has focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            isshow = true;
        } else {
            isshow = false;
        }

    }


    @Override
    protected void onDestroy() {
        // beforeDestroy runs before super.onDestroy, and afterDestroy runs only after any dialog
        // has been dismissed.
        if (mSplashListener != null) {
            mSplashListener.beforeDestroy();
        }
        super.onDestroy();
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        if (mSplashListener != null) {
            mSplashListener.afterDestroy();
        }
    }

    /**
     * 进入首页
     */
    public void openHomePage() {
        // Both conditions must hold. Otherwise the else branch re-posts this method every 1000 ms,
        // so it keeps polling until the window has focus and the background image is on screen.
        if (isshow && imageView.isShown()) {
            if (mFirstRun) {
                // Config values are stored as strings, so the flag is written as the text "false".
                AppConfig.setConfig("app_first_running","false");
            }
            try {
                // These are the same two permissions checkNetwork asks for, so on the network path
                // they are checked a second time here before entering the app.
                String[] permissions = {
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                PermissionsHelper.checkPermission(this, permissions, new PermissionCallBack() {
                    @Override
                    public void onSucessed(Bundle data) {
                        onCheckPermissionSuccess();
                    }

                    @Override
                    public void onFailed(Bundle data) {
                        // A refusal ends the whole process with System.exit(0), not just this
                        // activity.
                        Toast.makeText(CommonSplashActivity.this,
                                "获取必要权限失败,退出应用!",
                                Toast.LENGTH_LONG).show();
                        CommonSplashActivity.this.finish();
                        System.exit(0);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Posting through the text view runs the retry on the UI thread after one second.
            mProgressTV.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openHomePage();
                }
            }, 1000);
        }

    }


    /**
     * 获取权限成功后,开始进行签名检测
     */
    public void onCheckPermissionSuccess() {
        /* 离线更新 */
        if (GmuManager.getInstance().getOfflineUpdateManager() != null) {
            // The offline full-pack update runs before the signature check on every path that
            // reaches this method.
            GmuManager.getInstance().getOfflineUpdateManager().fullPackUpdate(this);
        }
        // Debuggable builds skip the signature check entirely and go straight to enterMainPage.
        boolean isDebug = BaseTool.isApkDebugable(this);
        if (!isDebug) {
            // The expected SHA1 comes from the manifest meta-data key SIGN_SHA1. When that key is
            // absent the value is null, and the check below is skipped.
            String signsha = BaseTool.getApplicationMetaData(this, "SIGN_SHA1", "string");
            SignCheck signCheck = new SignCheck(this, signsha);
            //SHA1值不为null时才做检测
            if (signsha != null && !signCheck.check()) {
                Toast.makeText(getApplicationContext(), "请在正规渠道上下载安装本应用!", Toast.LENGTH_LONG).show();
                // The 3000 ms delay leaves time for the toast before the activity finishes and the
                // process exits.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        CommonSplashActivity.this.finish();
                        System.exit(0);
                    }
                }, 3000);
            } else {
                enterMainPage();
            }
        } else {
            enterMainPage();
        }
    }

    /**
     * 进入首页
     */
    public void enterMainPage() {
        try {
            boolean hasSplashFiles = false;
            //如果有splash图片,hasSplashFiles为true
            File file = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/data/splash");
            String[] fileNames = file.list();
            if ((fileNames != null) && (fileNames.length > 0)) {
                List<String> list = Arrays.asList(fileNames);
                // Either of the two image names is enough to count as having splash files.
                if (list.contains("0.png") || list.contains("750_1334_0.png")) {
                    hasSplashFiles = true;
                }
            }

            // The guide is shown at most once. hasLoading was read in onInitPage, and the
            // preference is set to true before the guide starts, so later launches take the else
            // branch. With no splash files the guide is skipped and the preference stays unset.
            if (!hasLoading && hasSplashFiles) {
                SharedPreferencesManager.setPreferenceValue(KEY_Guide_Has_Loading, true);
                Intent localIntent = new Intent();
                localIntent.setClass(getApplicationContext(), CommonGuideActivity.class);
                startActivity(localIntent);
                finish();
            } else {
                JSONObject params = new JSONObject();
                //webview加载完成才显示
                params.put("splash_overlay_webview_till_load_finish",true) ;

                // When the main module config has a firstPage entry, its string value is used as
                // the module action to open instead of the default.
                if (GmuManager.getInstance().getMainGmuConfig().getConfig() != null && GmuManager.getInstance().getMainGmuConfig().getConfig().has("firstPage")) {
                    try {
                        String gmuaction = GmuManager.getInstance().getMainGmuConfig().getConfig().getString("firstPage");
                        GmuManager.getInstance().openGmu(this, gmuaction, params, null);
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.d("splash", "finish splash!");
                    // Without a firstPage entry, the default main module action is opened.
                    GmuManager.getInstance().openGmu(this, "gmu://main", params, null);
                    // finish is delayed by sleeping 1000 ms on a background thread, so the splash
                    // stays underneath the newly opened page for about a second.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            finish();
                        }
                    }).start();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //提供退出方法
    private   int count = 0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back is consumed and handled by backKeyPressOper. Any other key returns false without
        // calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backKeyPressOper();
            result = true;
        }
        return result;
    }

    private void backKeyPressOper() {
        if (count == 0) {
            // The first press only shows the hint text from the string resource named
            // back_key_press_clew.
            GmuUtils.showToast(this, ResUtil.getString(this,"back_key_press_clew"));
            count++;
        } else if (count == 1) {
            finish();
        }
    }

    /**
     * Hooks around the activity's lifecycle. beforeCreate and afterCreate wrap onCreate and the
     * init callback, and beforeDestroy and afterDestroy wrap onDestroy.
     */
    public static interface ISplashListener {
        void beforeCreate();

        void afterCreate();

        void beforeDestroy();

        void afterDestroy();
    }

    private void checkSplashListenerClass() {
        try {
            // The listener is optional. If the class is missing, the exception is only logged and
            // mSplashListener stays null.
            Class clazz = Class.forName("com.wellebex.splashlistener.MainClass");
            // The class must implement ISplashListener and be instantiable through newInstance;
            // otherwise no listener is set.
            if (!ISplashListener.class.isAssignableFrom(clazz)) {
                LogUtils.d(CommonSplashActivity.class.getName(), "com.wellebex.splashlistener.MainClass hasn't implemented ISplashListener.");
                return;
            }
            mSplashListener = ISplashListener.class.cast(clazz.newInstance());
        } catch (ClassNotFoundException e) {
            LogUtils.d(CommonSplashActivity.class.getName(), "checkSplashListenerClass: ClassNotFoundException");
        } catch (InstantiationException e) {
            LogUtils.d(CommonSplashActivity.class.getName(), "checkSplashListenerClass: InstantiationException.");
        } catch (IllegalAccessException e) {
            LogUtils.d(CommonSplashActivity.class.getName(), "checkSplashListenerClass: IllegalAccessException.");
        }
    }

    /**
     * Stays null when no listener class could be loaded, and every call site checks for that.
     */
    private ISplashListener mSplashListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The listener is resolved first so that beforeCreate runs before the window is configured
        // and before super.onCreate.
        checkSplashListenerClass();

        if (mSplashListener != null) {
            mSplashListener.beforeCreate();
        }

        // Window features must be requested before any content is set, which is why this comes
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        if (hasNavBar(this)) {
            hideBottomUIMenu();
        }
        // When another activity already sits below this one in the task, the splash continues only
        // for an ACTION_VIEW intent carrying a data URI. Any other launch finishes immediately and
        // leaves the existing task as it is.
        if (!isTaskRoot()){
            Intent i_getvalue = getIntent();
            String action = i_getvalue.getAction();
            if(Intent.ACTION_VIEW.equals(action)){
                Uri uri = i_getvalue.getData();
                if(uri == null || uri.toString() == null){
                    finish();
                    return;
                }
            }else {
                finish();
                return;
            }
        }

        //启动欢迎页面
        CommonSplashLayout viewLayout = new CommonSplashLayout(this);
        this.setContentView(viewLayout);
        try {
            // If the hybrid framework fails to start, onCreate returns with the splash shown and
            // no further initialisation.
            HybridCore.initHybridFramework(getApplicationContext());
        } catch (HybridCore.InstantiationException ee) {
            ee.printStackTrace();
            return;
        }
        // 初始化页面逻辑
        onInitPage();
        // 框架初始化
        GmuManager.getInstance().init(new GmuManager.InitFinishback() {
            @Override
            public void initResult(boolean result) {
                LogUtils.d("splash", "stop copy assets!");
                GmuManager.initUMAnaly();
                GmuManager.initJSN(CommonSplashActivity.this.getApplication());
                GmuManager.initRpcClient(CommonSplashActivity.this.getApplicationContext());
                // 有网络时先检查更新,否则直接进入首页
                if (NetworkManager.getInstance().isNetworkConnected()) {
                    checkNetwork();
                    CommonSplashActivity.this.instanceConnectManager();
                } else {
                    openHomePage();
                }

                // afterCreate fires inside the init callback, so it runs once the manager has
                // reported back, not at the end of onCreate.
                if (mSplashListener != null) {
                    mSplashListener.afterCreate();
                }
            }
        });
    }

    // 页面初始化
    protected void onInitPage() {
        // Each view ID is looked up by its resource name through ResUtil.getID.
        mProgressTV = (TextView) findViewById(ResUtil.getID(this,"splash_text3"));
        mProgressTV.setVisibility(View.GONE);

        imageView = (ImageView) findViewById(ResUtil.getID(this,"qii_splash_bg_image"));
        mProgressBar = (ProgressBar) findViewById(ResUtil.getID(this,"progress"));
        mProgressBar.setVisibility(View.GONE);
        mProgress = 5;
        mProgressBar.setProgress(mProgress);

        mProgressTV.setText("程序正在进行初始化......");
        TextView versionTV = (TextView) findViewById(ResUtil.getID(this,"splash_version"));
        versionTV.setVisibility(View.GONE);
        if (versionTV != null) {
            versionTV.setText("当前版本:" + BaseTool.getAppVersionNumber(this));
        }
        // 初始化角标管理
        HsBadgeManager.initBadgeManager(this);

        // Loads the flag that enterMainPage uses to decide whether the guide still needs to be
        // shown.
        hasLoading = SharedPreferencesManager.getBooleanPreferenceSaveValue(KEY_Guide_Has_Loading);
        //获取屏幕宽度添加到全局的配置信息中
        int width = this.getResources().getDisplayMetrics().widthPixels;
        AppConfig.setConfig("screen_width","" + width);
    }

    private void instanceConnectManager() {
        try {
            //创建ConnectionManager实例
            Class clazz = Class.forName("com.wellebex.quotationbase.datacenter.ConnectionManager");
            Class[] argsClass = new Class[]{Context.class, String.class, String.class, String.class, String.class};
            Method method = clazz.getMethod("initConnectionManager", argsClass);
            // initConnectionManager is invoked as a static method, hence the null target, with
            // this context and four empty strings.
            Object[] args = new Object[]{this, "", "", "", ""};
            method.invoke(null, args);
        } catch (ClassNotFoundException e) {
            LogUtils.d(CommonSplashActivity.class.getName(), "instanceConnectManager: ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            LogUtils.d(CommonSplashActivity.class.getName(), "instanceConnectManager: NoSuchMethodException");
        } catch (IllegalAccessException e) {
            LogUtils.d(CommonSplashActivity.class.getName(), "instanceConnectManager: IllegalAccessException");
        } catch (InvocationTargetException e) {
            LogUtils.d(CommonSplashActivity.class.getName(), "instanceConnectManager: InvocationTargetException");
        }


    }

    private boolean isshow = false;
    private boolean flag = false;
    private boolean hasLoading = false;
    //判断引导页是否已经显示过
    private final String KEY_Guide_Has_Loading = "guide_has_loading";

    private void checkNetwork() {
        String[] permissions = {
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        PermissionsHelper.checkPermission(this, permissions, new PermissionCallBack() {
            @Override
            public void onSucessed(Bundle data) {
                // The live update is tried first, the online update is used only when no live
                // update manager exists, and with neither the app goes straight to the home page.
                if (GmuManager.getInstance().getLiveUpdateManager() != null) {
                    // The callback is registered before the check starts so that the result
                    // arrives in onLiveUpdateResult.
                    GmuManager.getInstance().getLiveUpdateManager().setLiveUpdateCallback(CommonSplashActivity.this); //LiveUpdate回调函数
                    /* 第一步 在线更新 */
                    GmuManager.getInstance().getLiveUpdateManager().checkLiveUpdateVersion(CommonSplashActivity.this);
                } else if (GmuManager.getInstance().getOnlineUpdateManager() != null) {
                    GmuManager.getInstance().getOnlineUpdateManager().setOnlineUpdateCallback(CommonSplashActivity.this);
                    GmuManager.getInstance().getOnlineUpdateManager().checkApplicationVersion(CommonSplashActivity.this);
                } else {
                    openHomePage();
                }
            }

            @Override
            public void onFailed(Bundle data) {
                Toast.makeText(CommonSplashActivity.this,
                        "获取必要权限失败,退出应用!",
                        Toast.LENGTH_LONG).show();
                CommonSplashActivity.this.finish();
                System.exit(0);
            }
        });
    }

    @Override
    public void onLiveUpdateResult(int resultCode) {
        /* 第二步 在线更新 */
        if (resultCode != 0) {
            if (GmuManager.getInstance().getOnlineUpdateManager() != null) {
                GmuManager.getInstance().getOnlineUpdateManager().setOnlineUpdateCallback(this); //OnlineUpdate回调函数
                GmuManager.getInstance().getOnlineUpdateManager().checkApplicationVersion(this);
            } else {
                openHomePage();
            }
        } else {
            openHomePage();
        }
    }

    @Override
    public void onOnlineUpdateResult(int resultCode) {
        openHomePage();
    }

    /**
     * Reads the gsm.version.baseband system property through reflection, with an empty default. An
     * IllegalAccessException yields the fixed text "Android P"; any other exception leaves the
     * empty string.
     */
    public String getBaseband_Ver() {
        String Version = "";
        try {
            Class cl = Class.forName("android.os.SystemProperties");
            Object invoker = cl.newInstance();
            Method m = cl.getMethod("get", new Class[]{String.class, String.class});
            Object result = m.invoke(invoker, new Object[]{"gsm.version.baseband", ""});
            Version = (String)result;
        } catch (Exception e) {
            if (e instanceof IllegalAccessException) {
                Version = "Android P";
            }
        }

        return Version;
    }

    // 隐藏底部导航栏
    protected void hideBottomUIMenu() {
        // SDK 12–18 hides the navigation bar, SDK 19 and up gets immersive flags, and SDK 11
        // and below is left unchanged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            // The LAYOUT flags lay out content as if the bars were hidden, so it does not jump
            // when they hide. IMMERSIVE keeps the navigation bar hidden until the user swipes it
            // back.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
            decorView.setSystemUiVisibility(uiOptions);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /**
     * 判断是否存在NavigationBar
     *
     * @param context
     * @return
     */
    public static boolean hasNavBar(Context context) {
        // Starts from the framework boolean config_showNavigationBar; the qemu.hw.mainkeys
        // property can then override it. For example, a resource value of true with the property
        // "1" gives false, and the property "0" gives true.
        boolean hasNavBar = false;
        Resources res = context.getResources();
        int resourceId = res.getIdentifier("config_showNavigationBar", "bool",
            "android");
        if (resourceId != 0) {
            boolean hasNav = res.getBoolean(resourceId);
            // check override flag
            String sNavBarOverride = getNavBarOverride();
            if ("1".equals(sNavBarOverride)) {
                hasNav = false;
            } else if ("0".equals(sNavBarOverride)) {
                hasNav = true;
            }
            hasNavBar = hasNav;
        } else { // fallback
            // Without the framework resource, a navigation bar is assumed exactly when the device
            // has no permanent menu key.
            hasNavBar = !ViewConfiguration.get(context).hasPermanentMenuKey();
        }
        return hasNavBar;
    }

    /**
     * Returns null below KitKat or on any reflection failure, and hasNavBar treats null as no
     * override.
     */
    private static String getNavBarOverride() {
        String sNavBarOverride = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Class< ? > c = Class.forName("android.os.SystemProperties");
                Method m = c.getDeclaredMethod("get", String.class);
                // SystemProperties.get is a hidden framework method, so it is reached by
                // reflection and made accessible before it is invoked.
                m.setAccessible(true);
                sNavBarOverride = (String)m.invoke(null, "qemu.hw.mainkeys");
            } catch (Throwable e) {
            }
        }
        return sNavBarOverride;
    }

    /**
     * In non-debuggable builds, returns false and schedules finish and process exit after 3000 ms
     * when running in an emulator or on a rooted device. Debuggable builds always get true.
     */
    private boolean checkDeviceRunnable() {
        boolean isDebug = BaseTool.isApkDebugable(this);
        if (!isDebug) {
            if (BaseTool.isRunInEmulator(getApplicationContext())) {
                Toast.makeText(getApplicationContext(), "请勿在模拟器上使用该应用!", Toast.LENGTH_LONG).show();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        CommonSplashActivity.this.finish();
                        System.exit(0);
                    }
                }, 3000);
                return false;
            }

            // The emulator check comes first, so a rooted emulator shows only the emulator
            // message.
            if (BaseTool.isDeviceRoot()) {
                Toast.makeText(getApplicationContext(), "请勿在Root的设备上使用该应用!", Toast.LENGTH_LONG).show();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        CommonSplashActivity.this.finish();
                        System.exit(0);
                    }
                }, 3000);
                return false;
            }

        }
        return true;
    }

}
