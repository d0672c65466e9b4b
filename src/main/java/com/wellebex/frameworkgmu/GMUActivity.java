/*
 * Hosts the app's home screen: a bottom tab bar whose buttons each open a configured page into the
 * shared content container, along with a splash overlay, an optional ad page, a notice dialog,
 * push handling and tab badges. init() runs from onInitPage and again from onNewIntent. It builds
 * one Bundle per menu entry from the config, styles the buttons and checks the start tab.
 * beforeTabChange opens the chosen page through GmuManager, and updateTabBarSelection then
 * recolors and re-icons the buttons, but only when the open returns 0. Shared flags such as
 * isNeedNotice, opennotice, hasAdPage, isFirstRun and mNeedPreLoad link the page-loading listener,
 * onResume and onWindowFocusChanged, so the ad, the notice and tab preloading happen in that
 * order. finish() waits for the push service to stop, and badges arrive as local broadcasts
 * registered on each resume.
 */
package com.wellebex.frameworkgmu;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.wellebex.gmubase.Interface.AbstractPushManager;
import com.wellebex.gmubase.Interface.HLPushReceiveCallBack;
import com.wellebex.gmubase.Interface.HLPushRegisterCallBack;
import com.wellebex.gmubase.R;
import com.wellebex.gmubase.buryingPoint.BuryingPointTool;
import com.wellebex.gmubase.buryingPoint.InformationCollection;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.network.LightRequestCallback;
import com.wellebex.gmubase.network.LightRequestHelper;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.DialogUtils;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.ResUtil;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.gmubase.widget.BadgeRedView;
import com.wellebex.gmubase.widget.CommonWebFragment;
import com.wellebex.gmubase.widget.FragmentGroup;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.TabBarButton;
import com.wellebex.gmubase.widget.TabBarGroup;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Homepage page container
 * Mainly contains tabbar information
 * GMUActivity is mainly used as a navigation page, inherit PageBaseActivity
 */
public class GMUActivity extends PageBaseActivity implements FragmentGroup.ITabBarCallback{

    /**
     * One Bundle per used tab, in the same order as the tab bar's child views, rebuilt by each
     * init(). It carries the title, the icon and selected-icon names, and the cache flag. It also
     * carries the page URL that later code reads under bundle_key_gmu_url, a key init() does not
     * put itself.
     */
    public Bundle[] mGmuBundles = null;
    private Object[] mGmuObjects = null;
    /**
     * Number of tabs actually in use: the menu count capped at the tab bar's child count. Every
     * per-tab loop here runs to this bound. While it is 0, because init() returned before setting
     * it, tab selection, preloading and jump matching do nothing.
     */
    private int mMenusLength = 0;
    /**
     * Title colors for the selected and unselected buttons. init() replaces these defaults with
     * the style's menu.titleSelectedColor and menu.titleColor when they are present and parse.
     */
    private int highLightColor = 0xFFE81F1F;
    private int normalColor = 0xFF838383;
    /**
     * Created with the activity on the main thread; updateTabBarSelection posts the 300 ms
     * re-enable of the tab buttons through it.
     */
    private Handler postDelayHandler = new Handler();
    protected PopupWindow tabbarPopupWindow;
    protected ListView tabbarPopupWindowListView;
    protected TabbarPopupWindowAdapter tabbarPopupWindowAdapter = null;
    /**
     * Popup width in dp, also used as each popup row's width. The next field is each row's height
     * in dp, used both for row layout and to lift the popup above its anchor.
     */
    private int TabbarPopupWindowWidthDP = 110;
    private int TabbarPopupWindowItemWidthDP = 50;
    /**
     * Tab to select after a login. It is set when openGmu returns -12, then consumed and reset to
     * -1 by onMessage on "onLoginSuccess". A negative value means nothing is pending.
     */
    private int switchTempIndex = -1;
    /**
     * Start tab, taken from the homepage action's args.selectIndex or from the switchTabIndex
     * config. init() resets it to 0 when it points past the menu list, e.g. selectIndex 5 with 3
     * menus becomes 0.
     */
    private int defaultSelectedIndex = 0;
    public static final String FRAGMENT_ON_ACTIVITY_RESULT_TAG = "fragmentOnActivityResultTag";
    private static GmuConfig homepageGmuConfig = null;
    /**
     * Whether the notice still has to be requested. It is cleared after a pass in which opennotice
     * was true. It stays true after a pass that an ad page held back, so a later resume or
     * page-loaded event tries again.
     */
    private boolean isNeedNotice = true;
    /**
     * Guards showAd so its config lookup and ad opening happen at most once per activity instance.
     * The page-loaded listener, init() and the 5 s overlay timer may all call it.
     */
    private boolean isShowAdRun = false;
    private Boolean flagOpenDialog = true;
    /**
     * Set only by showViews when the splash overlay window is added; hideViews and
     * delayDismissOverlayView do nothing while it is null.
     */
    private WindowManager windowManager = null;
    /**
     * True until the first focus gain that either preloads tabs or follows an ad page; preloading
     * in onWindowFocusChanged only happens while it is true.
     */
    private boolean isFirstRun = true;
    /**
     * Set by showAd when an ad page was opened. It stops init() from removing the overlay at once
     * and makes the next focus gain skip preloading, where it is reset.
     */
    private boolean hasAdPage = false;
    private boolean hasLoginPage = false;
    /**
     * Full-screen splash image shown in its own window above the activity until the homepage has
     * loaded. It exists only when the input parameter splash_overlay_webview_till_load_finish is
     * true. It is set to null once dismissed, which turns later dismiss calls into no-ops.
     */
    private ImageView mOverlayView;
    /**
     * Cleared by the config flag disableJsnPreload or after the first preload. It also decides
     * where a pending switchTabIndex is applied: in onWindowFocusChanged while true, in onResume
     * once false.
     */
    private boolean mNeedPreLoad = true;
    /**
     * Path requested from the "deploygw" service by notice(), with light_appid and platform as
     * parameters.
     */
    private static final String API__NOTICE_JSON = "/as/v2/notice/notice.json";
    /**
     * Built on the first notice and reused for later ones, which show this same dialog again
     * instead of building a new one.
     */
    private AlertDialog mNoticeDialog;
    /**
     * Set to false by showAd when an ad page opens. notice() and quoteNotice() do nothing while it
     * is false. Their callers then set it back to true and leave isNeedNotice true for a later
     * pass.
     */
    private boolean opennotice = true;
    /**
     * Holds the receiver registered by registerSmsReciver; finish() unregisters it on its final
     * pass when it is non-null.
     */
    private BroadcastReceiver smsReceiver;
    /**
     * True between onResume and onPause; push actions only open pages while the activity is in
     * front.
     */
    private Boolean isFront = false;

    /**
     * Attached to the current web page in onResume and called with that page's loading state. The
     * work below only runs on false, that is, once loading has ended.
     */
    private CommonWebFragment.OnPageLoadingListener mOnPageLoadingListener = new CommonWebFragment.OnPageLoadingListener() {
        @Override
        public void onLoading(boolean isloading) {
            if (!isloading) {
                // showAd goes first because opening an ad clears opennotice, which makes the
                // notice calls below skip and keeps the notice pending. The overlay is removed 500
                // ms later rather than at once.
                GMUActivity.this.showAd();
                GMUActivity.this.delayDismissOverlayView();
            }

            if (!isloading && isNeedNotice) {
                notice();
                quoteNotice(opennotice);
                    // A pass with opennotice true ends the notice for this instance. Otherwise
                    // opennotice is restored and isNeedNotice kept, so a later resume or load
                    // event shows it.
                    if (opennotice) {
                        //只显示一次
                        isNeedNotice = false;
                    } else {
                        opennotice = true;
                        isNeedNotice = true;
                    }

                }

            }

    };

    /**
     * Lets a web page hide the tab bar with status 0 and show it with status 1; other values are
     * ignored. Either change only happens when GmuManager's main menu list has more than one
     * entry.
     */
    private CommonWebFragment.TabBarStatusListener mTabBarStatusListener = new CommonWebFragment.TabBarStatusListener() {
        @Override
        public void setStatus(int status) {
            if (status == 0) {
                if (GmuManager.getInstance().getMainMenus().length()>1) {
                    GMUActivity.this.getTabBarGroup().setVisibility(View.GONE);
                }
            } else if (status == 1) {
                if (GmuManager.getInstance().getMainMenus().length()>1) {
                    GMUActivity.this.getTabBarGroup().setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing 0 for both animations turns off the transition animation into this activity.
        overridePendingTransition(0, 0);

        // The log collector is an optional module reached by reflection: getInstance() is invoked
        // statically and upload() on the result. A missing class or any failure in the calls is
        // swallowed, so startup continues without it.
        try {
            Class<?> cls = Class.forName("com.wellebex.logcollector.LogCollector");

            //获取对象方法
            Method getInstanceMethod = cls.getMethod("getInstance");
            //获取对象实例
            Object LogCollectorInstance = getInstanceMethod.invoke(null);
            Method uploadMethod = cls.getMethod("upload");
            //执行类方法
            uploadMethod.invoke(LogCollectorInstance);
        }catch (ClassNotFoundException e1) {

        } catch (Exception e) {

        }
        //注册推送事件
        if (AbstractPushManager.getInstance() != null) {
            // Registration reports the push id through this callback, which only logs it. The
            // receive callback is installed next, and the service is started only if it reports
            // itself stopped.
            AbstractPushManager.getInstance().registerPush(new HLPushRegisterCallBack() {
                @Override
                public void onResult(String rid) {
                    //获取推送 ID
                    LogUtils.d("jyj","init push manager result:"+rid);
                }
            });
            registerPushCallback();
            if(AbstractPushManager.getInstance().isStop()) {
                AbstractPushManager.getInstance().startPushService();
            }
        }

        if (GmuManager.getInstance().getAppLogManager() != null) {
            // The returned id is not used here; the call is made only when a log manager exists.
            GmuManager.getInstance().getAppLogManager().getLogTaskId();
        }


    }


    /**
     * Stop the push service first; the activity finishes once the service has stopped
     */
    @Override
    public void finish() {
        if (AbstractPushManager.getInstance() != null && !AbstractPushManager.getInstance().isStop()) {
            AbstractPushManager.getInstance().stopPushService();
            // Finishing is postponed here. The handler checks isStop() again every 200 ms and
            // calls finish() once the service has stopped, which then takes the else branch.
            mCheckPushStatusHandler.sendEmptyMessage(1);
        } else {
            super.finish();
            // This branch ends the activity; smsReceiver is non-null only if registerSmsReciver
            // completed registration.
            if (smsReceiver != null)
                unregisterReceiver(smsReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        // The splash overlay lives in a separate window added through windowManager, so it is
        // removed here if still attached instead of outliving the activity.
        hideViews();
        super.onDestroy();
        // Matches the registration made in registerMyReceiver on each resume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                tabBarBadgeBroadcastReceiver);
    }
    /**
     * Monitor background service running status
     */
    Handler mCheckPushStatusHandler = new Handler(){
        // dispatchMessage runs for every message delivered. While the service is still running it
        // schedules itself again in 200 ms, and once stopped it calls finish(), which now
        // completes.
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);

            if(AbstractPushManager.getInstance() != null && !AbstractPushManager.getInstance().isStop()){
                sendEmptyMessageDelayed(1, 200);
            }else{
                finish();
            }
        }
    };
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only an intent whose extras hold isFromNotifacation = true keeps the current pages. No
        // intent, no extras, no such key or a false value all lead to a full rebuild.
        boolean needInit = true;
        if(intent != null){
            Bundle bundle = intent.getExtras();
            if(bundle != null && bundle.containsKey("isFromNotifacation")){
                if(bundle.getBoolean("isFromNotifacation")){
                    needInit = false;
                }else{
                    needInit = true;
                }
            }
        }
        // Re-initialize the page, if isFromNotifacation can not determine or false, restart the page
        if(needInit){
            // Clean up all private collections of pages
            HybridCore.getInstance().getPageManager().clearAllPages();
            // Pages are cleared first so the rebuilt tabs open new pages instead of finding the
            // old ones under the same page ids.
            init();
        }
    }
    /**
     * Builds the menu list in one of three ways. A homepage action containing menu_tab takes
     * config.tab from the menu_tab GMU page whose pageid matches the action's pageid, or
     * "homepage" when none is given. Any other homepage action becomes a single untitled menu, and
     * with no homepage action the main menus are used. It then styles and fills the buttons,
     * checks the start tab, handles the overlay and reads the preload flag.
     */
    private void init() {
        JSONArray menus = null;

        if (mGmuConfig.getMainHomepage() != null && mGmuConfig.getMainHomepage().has("action")) {
            String action = mGmuConfig.getMainHomepage().optString("action");
            if(action.contains("menu_tab")){
                if(GmuManager.getInstance().loadGmuConfig("menu_tab") != null){
                    if(GmuManager.getInstance().loadGmuConfig("menu_tab").has("pages")){
                        if(GmuManager.getInstance().loadGmuConfig("menu_tab").has("pages")){
                            try {
                                JSONArray pages = GmuManager.getInstance().loadGmuConfig("menu_tab").getJSONArray("pages");
                                int length = pages.length();
                                String pageid = null;
                                // The parsed action supplies the page id and args.selectIndex. For
                                // example, selectIndex 2 makes tab 2 the start tab unless that is
                                // past the menu count.
                                JSONObject jsonObject = GmuManager.getInstance().parseGmuUrl(action);
                                if (jsonObject != null){
                                    if(!TextUtils.isEmpty(jsonObject.optString("pageid",""))){
                                        pageid = jsonObject.optString("pageid","");
                                    }
                                    JSONObject args = jsonObject.optJSONObject("args");
                                    if (args != null){
                                        defaultSelectedIndex = args.optInt("selectIndex", 0);
                                    }
                                }
                                if (!TextUtils.isEmpty(pageid)){
                                    // The loop does not stop at a match, so the last entry with
                                    // the wanted pageid wins. An entry without pageid or
                                    // config.tab throws JSONException. That ends the search and
                                    // leaves menus as found so far, possibly null.
                                    for (int i = 0; i < length; i++){
                                        JSONObject item = pages.optJSONObject(i);
                                        if (item.getString("pageid").equals(pageid)){
                                            menus = item.getJSONObject("config").getJSONArray("tab");
                                        }
                                    }
                                }else{
                                    for (int i = 0; i < length; i++){
                                        JSONObject item = pages.optJSONObject(i);
                                        if (item.getString("pageid").equals("homepage")){
                                            menus = item.getJSONObject("config").getJSONArray("tab");
                                        }
                                    }
                                }
                            }catch (JSONException e){
                                e.printStackTrace();
                            }
                        }

                    }
                }
            }else{
                // A single menu item; with one menu, init() later hides the tab bar and its
                // separator.
                menus = new JSONArray();
                JSONObject menuitem = new JSONObject();
                try {
                    menuitem.put("title","");
                    menuitem.put("action",action);
                    menus.put(0,menuitem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }else{
            menus = mGmuConfig.getMainMenus();
        }
        // Kept in the field so the badge receiver can reach the bar's child views.
        tabBar = getTabBarGroup();
        tabBar.setOnCheckedChangeListener(this);
        try {
            // A malformed color string or a non-object menu value throws, and the catch keeps the
            // default colors.
            JSONObject style = mGmuConfig.getStyle();
            if (style != null && style.has("menu")) {
                String menuStyle = style.optJSONObject("menu").optString("titleSelectedColor");
                if (!TextUtils.isEmpty(menuStyle))
                    highLightColor = Color.parseColor(menuStyle);
                menuStyle = style.optJSONObject("menu").optString("titleColor");
                if (!TextUtils.isEmpty(menuStyle))
                    normalColor = Color.parseColor(menuStyle);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // With no menus the method stops before the bundles and buttons are set up, so the tab
        // fields keep their previous values, which are empty on the first run.
        if (menus == null || menus.length() == 0)
            return;
        mMenusLength = menus.length();
        if (defaultSelectedIndex > mMenusLength-1){
            defaultSelectedIndex = 0;
        }
        // The badge array gets one slot per tab bar child, so any tabIndex that has a child view
        // also has a slot.
        int buttonCount = tabBar.getChildCount();
        mRedPointView = new BadgeRedView[buttonCount];
        // The layout's button count caps the tabs: 7 menus with 5 buttons give 5 tabs, and the
        // extra menus are ignored.
        if (mMenusLength > buttonCount)
            mMenusLength = buttonCount;

        int bkColor = mGmuConfig.getStyleColor("menu", "backgroundColor");
        tabBar.setBackgroundColor(bkColor);
        // Buttons share the screen width equally, e.g. 1080 px over 4 tabs gives 270 px each.
        int buttonWidth = getResources().getDisplayMetrics().widthPixels / mMenusLength;


        mGmuBundles = new Bundle[mMenusLength];
        mGmuObjects = new Object[mMenusLength];
        // Each tab's Bundle comes from its action. Title and icon names are copied under the keys
        // that updateTabBarSelection and the page-id code read, and caching is turned on.
        for (int i = 0; i < mMenusLength; i++) {
            mGmuObjects[i] = null;
            JSONObject jsonObject = menus.optJSONObject(i);
            mGmuBundles[i] = GmuManager.getInstance().getGmuBundle(jsonObject.optString("action"));
            mGmuBundles[i].putString("bundle_key_gmu_title", jsonObject.optString("title"));
            mGmuBundles[i].putString("bundle_key_gmu_icon", jsonObject.optString("icon"));
            mGmuBundles[i].putString("bundle_key_gmu_selected_icon", jsonObject.optString("icon_sel"));
            mGmuBundles[i].putBoolean("bundle_key_need_cache", true);
            TabBarButton button = null;
            View view = getTabBarGroup().getChildAt(i);
            // A tab child is either a FrameLayout holding a LinearLayout whose first child is the
            // button, or a bare TabBarButton. In the first case the badge receiver finds a
            // BadgeRedView at the FrameLayout's index 1. The same lookup is repeated wherever
            // buttons are needed.
            if (view instanceof FrameLayout) {
                button = (TabBarButton) (((LinearLayout) (((FrameLayout) view)
                        .getChildAt(0))).getChildAt(0));
            } else if (view instanceof TabBarButton) {
                button = (TabBarButton) view;
            }

            button.setText(jsonObject.optString("title"));
            // Only the first button is highlighted here, whatever the start tab is.
            if (i == 0) {
                button.setTextColor(highLightColor);
            } else {
                button.setTextColor(normalColor);
            }
            button.setWidth(buttonWidth);

        }

        // Buttons past the tabs in use are hidden.
        for (int i = mMenusLength; i < buttonCount; i++) {
            tabBar.getChildAt(i).setVisibility(View.GONE);
        }
        // The menu background color is applied to the bar's parent too, so the area around the bar
        // matches it.
        int color = mGmuConfig.getStyleColor("menu", "backgroundColor");
        ((View) tabBar.getParent()).setBackgroundColor(color);
        tabBar.setBackgroundColor(color);
        //When there is only one button, the navigation bar is hidden
        if(mMenusLength == 1){
            tabBar.setVisibility(View.GONE);
            // The separator line is hidden along with the bar.
            findViewById(R.id.framework_tab_bar_sep_line).setVisibility(View.GONE);
        }
        // A numeric switchTabIndex config overrides the start tab, and the literal "null" marks it
        // as already used. A non-numeric value is ignored.
        if(!TextUtils.isEmpty(AppConfig.getConfig("switchTabIndex")) && !"null".equals(AppConfig.getConfig("switchTabIndex"))) {
            try {
                defaultSelectedIndex = Integer.parseInt(AppConfig.getConfig("switchTabIndex"));
            } catch (Exception e) {
            }
        }
        tabBar.setChecked(defaultSelectedIndex);
        // add for ad && guide
        if (mOverlayView != null) {
            //Judging homepage
            Object page = HybridCore.getInstance().getPageManager().getPage(getClass().getName()+"."+mGmuBundles[0].getString("bundle_key_gmu_title")+0);
            // The page for tab 0 is looked up by the id form class name + "." + title + index,
            // e.g. "<class name>.Home0" for a first tab titled Home. beforeTabChange and the
            // preloading use the same form, so this finds the page opened for tab 0.
            if (page!=null && page instanceof CommonWebFragment){
                // For a web homepage both steps run after 5000 ms even if the loading listener has
                // not fired yet. isShowAdRun and the nulled overlay make whichever call comes
                // second do nothing.
                mOverlayView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        GMUActivity.this.showAd();
                        GMUActivity.this.dismissOverlayView();
                    }
                }, 5000);
            }else{
                // For any other homepage the ad is tried at once. The overlay stays only when an
                // ad page was opened, and showAd's delayed dismiss then removes it.
                showAd();
                if(!hasAdPage){
                    dismissOverlayView();
                }
            }
        }

        //prefetch config
        if (mGmuConfig != null){
            JSONObject config = mGmuConfig.getConfig();
            if (config != null){
                if (config.has("disableJsnPreload") && config.optBoolean("disableJsnPreload")){
                    // With disableJsnPreload set, onWindowFocusChanged skips preloading and
                    // onResume applies a pending switchTabIndex instead.
                    mNeedPreLoad = false;
                }
            }

        }
    }

    /**
     * Fixed name "main" for this GMU.
     */
    public static String getGMUName() {
        return "main";
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSetContentView(Context context, ViewGroup root) {
        // The tab bar layout goes into the footer of the page layout provided by the base class.
        View.inflate(this, R.layout.activity_gmu, mLayout.getFooter());

        if (mInputParam != null && mInputParam.optBoolean("splash_overlay_webview_till_load_finish", false)) {
            // The overlay is built and attached right away, before any page loads, and covers the
            // screen until dismissed.
            mOverlayView = new ImageView(context);
            mOverlayView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mOverlayView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mOverlayView.setImageDrawable(ResUtil.getDrawable(context, "splash_bg"));
            showViews(GMUActivity.this);

        }
    }
    @Override
    protected void onInitPage() {
        init();
    }

    private void showAd(){
        if(mInputParam != null && !mInputParam.optBoolean("fromGuidePage",false)){
            if (isShowAdRun){
                return;
            }
            // Set before the lookup, so a failed lookup is not retried.
            isShowAdRun = true;
            JSONObject adgmu;
            try {
                adgmu = GmuManager.getInstance().loadGmuConfig("ad");
                if(null != adgmu){
                    JSONObject cofig = adgmu.getJSONObject("config");
                    if (null != cofig && !TextUtils.isEmpty(cofig.optString("adUrl", ""))) {
                        hasAdPage = true;
                        Bundle bundle = new Bundle();
                        bundle.putString("pageid", "adWebGMUFragmentInstance");
                        GmuManager.getInstance().openGmu(GMUActivity.this, "gmu://ad",null,bundle);
                        opennotice = false;
                        delayDismissOverlayView();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public Object onMessage(String id, Object data) {

        // After a login, the tab that required it is selected and the pending index cleared. Every
        // message returns null.
        if ("onLoginSuccess".equalsIgnoreCase(id)) {
            if (switchTempIndex >= 0) {
                tabBar.setChecked(switchTempIndex);
                switchTempIndex = -1;
            }
        }

        return null;
    }

    // add for ad && guide
    // For Ads
    private void dismissOverlayView() {
        // hideViews removes the window only when the overlay is attached and visible. Setting the
        // field to null here also covers the other cases, so later dismiss calls see no overlay.
        hideViews();
        mOverlayView = null;
    }

    @Override
    protected void onResume(){
        super.onResume();
        // The badge receiver is registered again on every resume.
        registerMyReceiver();
        // Once preloading is off, because it was disabled or has already run, a pending
        // switchTabIndex is applied on each resume. It is then set to "null" so it is used once.
        if (!mNeedPreLoad && !TextUtils.isEmpty(AppConfig.getConfig("switchTabIndex")) && !"null".equals(AppConfig.getConfig("switchTabIndex"))) {
            try {
				int selectindex = Integer.parseInt(AppConfig.getConfig("switchTabIndex"));
				switchTab(selectindex);
                AppConfig.setConfig("switchTabIndex","null");
			}catch(Exception e){
			}
        }
        isFront = true;
        if (isNeedNotice){
            // A web page that is still loading gets the listeners and shows the notice when
            // loading ends. A web page that has already loaded, or any other kind of page, shows
            // it now.
            Object curPage = HybridCore.getInstance().getPageManager().getCurrentPage();
            if (curPage instanceof CommonWebFragment){
                ((CommonWebFragment)curPage).setPageLoadingListener(mOnPageLoadingListener);
                ((CommonWebFragment) curPage).setTabBarStatusListener(mTabBarStatusListener);
                if(!((CommonWebFragment)curPage).isLoading()){
                    if (isNeedNotice){
                        notice();
                        quoteNotice(opennotice);
                            if (opennotice) {
                                //只显示一次
                                isNeedNotice = false;
                            } else {
                            opennotice = true;
                            isNeedNotice = true;
                        }
                    }
                }
            }else {
                if (isNeedNotice) {
                    notice();
                    quoteNotice(opennotice);
                        if (opennotice) {
                        //只显示一次
                        isNeedNotice = false;
                    } else {
                        opennotice = true;
                        isNeedNotice = true;
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isFront = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Looked up again on each call rather than kept.
     */
    public TabBarGroup getTabBarGroup() {
        return (TabBarGroup) findViewById(R.id.framework_tab_bar);
    }

    public void switchTab(int index) {
        // Out-of-range indexes are ignored, e.g. with 4 children both 4 and -1 do nothing.
        if (index < getTabBarGroup().getChildCount() && index >= 0) {
            getTabBarGroup().setChecked(index);
        }
    }

    /**
     * Shows a list popup above a tab button. The ListView, adapter and PopupWindow are built on
     * the first call and reused. Each call replaces the adapter's list, then places the popup
     * horizontally relative to the button and vertically by the item count.
     */
    public void showTabbarPopupWindow(View anchor, int buttonIndex) {

        if (tabbarPopupWindowListView == null) {
            tabbarPopupWindowListView = new ListView(this);
            tabbarPopupWindowListView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tabbarPopupWindowListView.setDivider(new ColorDrawable(Color.parseColor("#cccccc")));
            tabbarPopupWindowListView.setDividerHeight(1);

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setStroke(2, Color.parseColor("#cccccc"));
            gradientDrawable.setCornerRadius(8.0f);
            gradientDrawable.setColor(Color.parseColor("#ffffff"));

            tabbarPopupWindowListView.setBackgroundDrawable(gradientDrawable);
            ArrayList<String> list = new ArrayList<String>();
            tabbarPopupWindowAdapter = new TabbarPopupWindowAdapter(this, list);
            tabbarPopupWindowListView.setAdapter(tabbarPopupWindowAdapter);

            // The WRAP_CONTENT height makes the popup as tall as its item list, and the width is
            // fixed at TabbarPopupWindowWidthDP.
            tabbarPopupWindow = new PopupWindow(tabbarPopupWindowListView,
                    GmuUtils.dip2px(this, TabbarPopupWindowWidthDP), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Focusable plus outside-touchable with a background drawable lets a tap outside the
            // popup dismiss it.
            tabbarPopupWindow.setFocusable(true);
            tabbarPopupWindow.setOutsideTouchable(true);
            tabbarPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            tabbarPopupWindowListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped name is shown as a toast. If the popup is still up, it is
                    // dismissed and a fixed web GMU page is opened.
                    String name = (String) tabbarPopupWindowAdapter.getItem(position);
                    Toast.makeText(GMUActivity.this, name, Toast.LENGTH_SHORT).show();
                    if (tabbarPopupWindow.isShowing()) {
                        tabbarPopupWindow.dismiss();
                        String item = (String) tabbarPopupWindowAdapter.getItem(position);
                        GmuManager.getInstance().openGmu(GMUActivity.this, "gmu://web?startPage=http://www.baidu.com");
                    }

                }
            });
        }

        if (buttonIndex == 0) {
            ArrayList<String> list = new ArrayList<String>();
            tabbarPopupWindowAdapter.setDatalist(list);
        } else if (buttonIndex == 1) {
            ArrayList<String> list = new ArrayList<String>();
            tabbarPopupWindowAdapter.setDatalist(list);
        } else if (buttonIndex == 2) {
            ArrayList<String> list = new ArrayList<String>();
            tabbarPopupWindowAdapter.setDatalist(list);
        }

        // setDatalist only swaps the list, so the change is announced here before showing.
        tabbarPopupWindowAdapter.notifyDataSetChanged();

        // Horizontal placement when the button is narrower than the popup: a first tab (with at
        // least 2 tabs) sits 6 dp right of the button's left edge, a last tab is right-aligned
        // with 6 dp inset, and other tabs are centered. E.g. a 330 px popup over a 270 px button
        // at x 270 gives 270 - (330 - 270) / 2 = 240.
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        if (anchor.getWidth() < GmuUtils.dip2px(this, TabbarPopupWindowWidthDP)) {
            int diffWidthSpace = GmuUtils.dip2px(this, TabbarPopupWindowWidthDP) - anchor.getWidth();
            if (buttonIndex == 0 && mMenusLength >= 2) {
                location[0] = location[0] + GmuUtils.dip2px(this, 6.0f);
            } else if (mMenusLength >= 2 && buttonIndex == mMenusLength - 1) {
                location[0] = location[0] - diffWidthSpace
                        - GmuUtils.dip2px(this, 6.0f);
            } else {
                int baseWidth = getTabBarGroup().getChildAt(buttonIndex).getWidth();
                location[0] = location[0]
                        - (GmuUtils.dip2px(this, TabbarPopupWindowWidthDP) - baseWidth)
                        / 2;
            }
        } else {
            int baseWidth = getTabBarGroup().getChildAt(buttonIndex).getWidth();
            location[0] = location[0] + (baseWidth - GmuUtils.dip2px(this, TabbarPopupWindowWidthDP)) / 2;
        }

        // Showing needs the anchor to be attached to a window. The popup's top is placed above the
        // button by count × 50 dp plus 10 dp, e.g. 3 items put it 160 dp above the button's top.
        if (anchor.getWindowToken() != null) {
            tabbarPopupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY,
                    location[0],
                    location[1]
                            - GmuUtils.dip2px(
                            this,
                            tabbarPopupWindowAdapter.getCount()
                                    * TabbarPopupWindowItemWidthDP)
                            - GmuUtils.dip2px(this, 10.0f));
        }
    }

    /**
     * Plain string list adapter for the popup; rows are built in code rather than inflated.
     */
    private class TabbarPopupWindowAdapter extends BaseAdapter {

        private Context mContext;
        private ArrayList<String> datalist;

        public TabbarPopupWindowAdapter(Context context,
                                        ArrayList<String> datalist) {
            this.datalist = datalist;
            this.mContext = context;
        }

        @Override
        public int getCount() {
            return this.datalist.size();
        }

        @Override
        public Object getItem(int i) {
            return datalist.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Replaces the list without notifying; the caller calls notifyDataSetChanged.
         */
        public void setDatalist(ArrayList<String> datalist) {
            this.datalist = datalist;
        }

        /**
         * StateListDrawable picks the first state set the view matches. Pressed-and-enabled comes
         * before enabled, and the empty set last catches every other state, so pressed rows get a
         * light gray and others stay transparent.
         */
        StateListDrawable createSelector() {
            int highLightColor = Color.parseColor("#f2f2f2");
            int normalColor =  Color.parseColor("#00ffffff");

            StateListDrawable colorStateList = new StateListDrawable();
            ColorDrawable highLightDrawable  = new ColorDrawable(highLightColor);
            ColorDrawable normalColorDrawable = new ColorDrawable(normalColor);

            colorStateList.addState(new int[]{android.R.attr.state_pressed,android.R.attr.state_enabled}, highLightDrawable);
            colorStateList.addState(new int[]{android.R.attr.state_enabled}, normalColorDrawable);
            colorStateList.addState(new int[]{}, normalColorDrawable);
            return colorStateList;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row is a LinearLayout with the TextView as child 0. New rows are
            // popup-width by item-height dp, with single-line, end-ellipsized, centered text and
            // margins of 6 dp vertical and 4 dp horizontal.
            if(view == null) {
                LinearLayout linearLayout = new LinearLayout(GMUActivity.this);
                AbsListView.LayoutParams ll = new AbsListView.LayoutParams(GmuUtils.dip2px(GMUActivity.this,TabbarPopupWindowWidthDP), GmuUtils.dip2px(GMUActivity.this,TabbarPopupWindowItemWidthDP));
                linearLayout.setLayoutParams(ll);


                TextView textView = new TextView(GMUActivity.this);
                textView.setSingleLine();
                textView.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams tll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                textView.setGravity(Gravity.CENTER);
                tll.topMargin = GmuUtils.dip2px(GMUActivity.this,6);
                tll.bottomMargin = GmuUtils.dip2px(GMUActivity.this,6);
                tll.leftMargin = GmuUtils.dip2px(GMUActivity.this,4);
                tll.rightMargin = GmuUtils.dip2px(GMUActivity.this,4);
                textView.setLayoutParams(tll);
                linearLayout.addView(textView);
                view = linearLayout;
            }

            ((TextView)((LinearLayout)view).getChildAt(0)).setText(datalist.get(i));
            // A new selector is set on every bind, including recycled rows.
            view.setBackgroundDrawable(createSelector());
            return view;
        }

    }

    // Opens the page of the tapped tab; the selection is only updated when the page is shown
    @Override
    @TargetApi(17)
    public boolean beforeTabChange(int lastId, int currentId) {
        // Maps the checked button id back to a tab index. The index stays -1 when no used tab has
        // that id, and then nothing is opened.
        int index = -1;
        for(int i =0; i < mMenusLength; i++) {
            TabBarButton button = null;
            View view = getTabBarGroup().getChildAt(i);
            if (view instanceof FrameLayout) {
                button = (TabBarButton) (((LinearLayout) (((FrameLayout) view)
                        .getChildAt(0))).getChildAt(0));
            } else if (view instanceof TabBarButton) {
                button = (TabBarButton) view;
            }
            int buttonId = button.getId();
            if(buttonId == currentId)
            {
                index = i;
            }
        }
        int result = -1;
        if (index != -1) {
            String gmuTitle = mGmuBundles[index].getString("bundle_key_gmu_title");
            // The page id has the same form as in init() and the preloading, so the same tab
            // always passes the same id to openGmu.
            String pageId = getClass().getName()+"."+gmuTitle+index;
            String gmuUrl = mGmuBundles[index].getString("bundle_key_gmu_url");

            try {
                JSONObject extraParam = new JSONObject();
                extraParam.put("containerId", mLayout.getContent().getId());
                extraParam.put("pageid", pageId);
                // The page opens into this layout's content container, and the result decides the
                // rest. 0 updates the selection, -12 records the tab for after login, and any
                // other value leaves the bar unchanged.
                result = GmuManager.getInstance().openGmu(getActivity(), gmuUrl, extraParam, mGmuBundles[index]);
                // login required: switch to this tab after login succeeds
                if (result == -12) {
                    switchTempIndex = index;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // Jump success, just update the corresponding identity, others have not changed
        if (result == 0) {
            updateTabBarSelection(index);
        }
        // False is returned on every path.
        return false;
    }
    /**
     * Repaints all tabs for the new selection, then locks the buttons for 300 ms. The first loop
     * sets colors, titles and icons and sends entry events for the selected tab. The second
     * disables every button, and a delayed task enables them again, so taps in that window are
     * ignored.
     */
    private void updateTabBarSelection(int index) {
        String icon;
        TabBarGroup tabBar = getTabBarGroup();
        // first time reset all button
        for (int i =0; i < mMenusLength ; i++) {
            TabBarButton button = null;
            View view = tabBar.getChildAt(i);
            if (view instanceof FrameLayout) {
                button = (TabBarButton) (((LinearLayout) (((FrameLayout) view)
                        .getChildAt(0))).getChildAt(0));
            } else if (view instanceof TabBarButton) {
                button = (TabBarButton) view;
            }
            if(button == null)
                return;
            button.setTextColor(normalColor);
            String gmuTitle = mGmuBundles[i].getString("bundle_key_gmu_title");
            button.setText(gmuTitle);
            if(i == index) {
                button.setTextColor(highLightColor);
                // Selected icon order: icon_sel, then icon, then "menu_<i>_sel"; unselected order:
                // icon, then "menu_<i>". E.g. tab 2 with no icons gets "menu_2_sel" when selected
                // and "menu_2" otherwise.
                if(TextUtils.isEmpty(mGmuBundles[i].getString("bundle_key_gmu_selected_icon"))){
                    if(TextUtils.isEmpty(mGmuBundles[i].getString("bundle_key_gmu_icon"))){
                        icon = "menu_"+i+"_sel";
                    }else{
                        icon = mGmuBundles[i].getString("bundle_key_gmu_icon");
                    }
                }else{
                    icon = mGmuBundles[i].getString("bundle_key_gmu_selected_icon");
                }
                String gmuUrl = mGmuBundles[i].getString("bundle_key_gmu_url");


                try {
                    if (InformationCollection.getInstance()!=null){
                        HashMap<String,String> eventObject = new HashMap<String,String>();
                        eventObject.put("position","menu_tab_"+i);
                        if (gmuUrl != null && gmuUrl.startsWith("http")){
                            //web page
                                eventObject.put("startpage",gmuUrl);
                                InformationCollection.getInstance().sendEvent("enter_web_external", eventObject);
                        }else {
                            URI uri = URI.create(gmuUrl);
                            String gmuName = uri.getAuthority();
                            String gmuPageId = uri.getFragment();
                            if (gmuPageId == null || TextUtils.isEmpty(gmuPageId)){
                                //Native page
                                InformationCollection.getInstance().sendEvent("enter_"+gmuName, eventObject);
                            }else {
                                //Native TAB page
                                InformationCollection.getInstance().sendEvent("enter_"+gmuName+"_"+gmuPageId, eventObject);
                            }
                        }
                    }
                    HashMap<String,String> hashMap = new HashMap<String,String>();
                    hashMap.put("position","menu_tab_"+i);
                    if (gmuUrl != null && gmuUrl.startsWith("http")) {
                        //web page
                        hashMap.put("startpage", gmuUrl);
                        BuryingPointTool.getInstance().appEventBuryingPoint(this, "enter_web_external", hashMap);
                    } else {
                        URI uri = URI.create(gmuUrl);
                        String gmuName = uri.getAuthority();
                        String gmuPageId = uri.getFragment();
                        if (gmuPageId == null || TextUtils.isEmpty(gmuPageId)) {
                            //Native page
                            BuryingPointTool.getInstance().appEventBuryingPoint(this, "enter_" + gmuName, hashMap);
                        } else {
                            //Native TAB page
                            BuryingPointTool.getInstance().appEventBuryingPoint(this, "enter_" + gmuName + "_" + gmuPageId, hashMap);
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } else {
                if(TextUtils.isEmpty(mGmuBundles[i].getString("bundle_key_gmu_icon"))){
                    icon = "menu_"+i;
                }else{
                    icon = mGmuBundles[i].getString("bundle_key_gmu_icon");
                }

            }
            // The icon name is resolved through the GMU icon directory and drawn 25 × 25 dp above
            // the text. When no drawable is found, the button keeps its current icon.
            Drawable drawable = GmuUtils.getDrawable(getActivity(), GmuManager.getInstance().getGMUIconDirectory(icon));
            if (drawable !=null){
                int width = GmuUtils.dip2px(getApplicationContext(), 25);
                int height = GmuUtils.dip2px(getApplicationContext(), 25);
                drawable.setBounds(0, 0, width, height);
                button.setCompoundDrawables(null, drawable, null, null);
            }
        }

        for (int i =0; i < mMenusLength ; i++) {
            TabBarButton button = null;
            View view = tabBar.getChildAt(i);
            if (view instanceof FrameLayout) {
                button = (TabBarButton) (((LinearLayout) (((FrameLayout) view)
                        .getChildAt(0))).getChildAt(0));
            } else if (view instanceof TabBarButton) {
                button = (TabBarButton) view;
            }
            if(button == null)
                return;
            // Disabled and unclickable until the delayed task below enables them again.
            button.setEnabled(false);
            button.setClickable(false);
        }

        // The same tab count is used 300 ms later; the loop stops at the first child that is not a
        // button.
        postDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mMenusLength; i++) {
                    TabBarButton button = null;
                    View view = tabBar.getChildAt(i);
                    if (view instanceof FrameLayout) {
                        button = (TabBarButton) (((LinearLayout) (((FrameLayout) view)
                                .getChildAt(0))).getChildAt(0));
                    } else if (view instanceof TabBarButton) {
                        button = (TabBarButton) view;
                    }
                    if (button == null) {
                        break;
                    }
                    button.setEnabled(true);
                    button.setClickable(true);
                }
            }
        },300);
    }

    /**
     * Nothing to do after a change; updateTabBarSelection already ran in beforeTabChange.
     */
    @Override
    public void afterTabChanged(FragmentGroup group) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Forward the result to the fragment registered under FRAGMENT_ON_ACTIVITY_RESULT_TAG
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_ON_ACTIVITY_RESULT_TAG);
        // The fragment is looked up by the fixed tag when the result arrives; when none is
        // registered, only the default handling below runs.
        if(fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, intent);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * True when assets/gmu/gmu_icon holds exactly "<icon>.png", e.g. "menu_0" matches menu_0.png;
     * a listing failure counts as not found.
     */
    private boolean checkGmuIconExist(String icon){
        String folder = "gmu/gmu_icon";
        try {
            String[] names = getAssets().list(folder);
            int size = names.length;
            for(int i=0;i<size;i++){
                if(names[i].equals(icon+".png")){
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The message callback does nothing, and an action is handled only when its Bundle is present
     * and the activity is in front. The extras key comes from the push_extra config, and its JSON
     * string (default "{}") supplies a url. A non-empty url that does not start with http goes to
     * openJumpPage, which checks a matching tab or opens the GMU page.
     */
    private void registerPushCallback(){
        if (AbstractPushManager.getInstance() != null){
            AbstractPushManager.getInstance().setReceivePushCallBack(new HLPushReceiveCallBack() {
                @Override
                public void onResult(String msgId, Bundle bundle) {
                }
                @Override
                public void onAction(String action, Bundle bundle) {
                    //parse bundle value
                    if (bundle != null){
                        if(isFront) {
                            try {
                                JSONObject args = new JSONObject(bundle.getString(AppConfig.getConfig("push_extra"), "{}"));
                                if (args != null) {
                                    String url = args.optString("url");
                                    if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
                                        openJumpPage(url);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }
    /**
     * The SMS reader and receiver are optional modules loaded by reflection. The receiver is kept
     * in smsReceiver so finish() can unregister it.
     */
    private void registerSmsReciver(){
        // A failure before the receiver is created, including an absent module, is caught and
        // leaves smsReceiver null, so finish() skips unregistering.
        try {
            //通过反射的方式获取SmsReader
            Class<?> readerClass = Class.forName("com.wellebex.smsreadergmu.SmsReader");
            Constructor<?> constructor = readerClass.getDeclaredConstructor(Context.class);
            constructor.setAccessible(true);
            Object smsReader = constructor.newInstance(this);
            //获取内部方法
            Method getsms = readerClass.getMethod("getSmsFromPhone");
            getsms.invoke(smsReader); //启动动态验证码读取
            IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            //通过反射的方式获取SmsReciver
            Class<?> cls = Class.forName("com.wellebex.smsreadergmu.SmsReciver");
            smsReceiver = (BroadcastReceiver) cls.newInstance();
            registerReceiver(smsReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Called with a url from push actions and with null on every window focus gain. With no url it
     * uses the "jumpto" value stored in the "gmu" preferences; otherwise it uses the url. A URL
     * equal to a tab's page URL checks that tab, and any other URL opens through GmuManager. E.g.
     * jumpto equal to tab 1's URL selects tab 1 and clears jumpto.
     */
    private void openJumpPage(@Nullable final String url){
        SharedPreferences sp = getSharedPreferences("gmu", Context.MODE_PRIVATE);
        if(TextUtils.isEmpty(url)){
            if( sp !=null){
                String jumpurl = sp.getString("jumpto","");
                if(!TextUtils.isEmpty(jumpurl)){
                    //判断是否是底部tab 按钮
                    for(int i =0; i < mMenusLength; i++) {
                        if(jumpurl.equals(mGmuBundles[i].getString("bundle_key_gmu_url"))){
                            getTabBarGroup().setChecked(i);
                            // The stored jump is cleared as soon as it is used, so the next focus
                            // gain does not repeat it.
                            sp.edit().putString("jumpto","").apply();
                            return;
                        }
                    }
                    GmuManager.getInstance().openGmu(this,jumpurl);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("jumpto","");
                    editor.apply();
                }
            }
        }else{
            if(!TextUtils.isEmpty(url)){
                //判断是否是底部tab 按钮
                for(int i =0; i < mMenusLength; i++) {
                    if(url.equals(mGmuBundles[i].getString("bundle_key_gmu_url"))){
                        getTabBarGroup().setChecked(i);
                        return;
                    }
                }
                GmuManager.getInstance().openGmu(this,url);
            }
        }
        // Reached when a url was opened as a page or when nothing was stored; jumpto is cleared
        // either way.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("jumpto","");
        editor.apply();
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus){
            // Runs on each focus gain. Preloading happens only on the first one, when no ad page
            // was opened and preloading is enabled.
            if (!hasAdPage && isFirstRun && mNeedPreLoad) {

                //preload pages
                for (int i = 1; i < mMenusLength; i++) {
                    // Tab 0 is opened by init(), so preloading starts at tab 1. It only covers
                    // tabs whose URL is empty or contains "jsnative", and uses the same page id
                    // and content container as a tab switch.
                    String gmuTitle = mGmuBundles[i].getString("bundle_key_gmu_title");
                    String pageId = getClass().getName() + "." + gmuTitle + i;
                    String gmuUrl = mGmuBundles[i].getString("bundle_key_gmu_url");
                    //prefetch jsn page
                    if (TextUtils.isEmpty(gmuUrl) || gmuUrl.contains("jsnative")){
                        JSONObject extraParam = new JSONObject();
                        try {
                            extraParam.put("pageid", pageId);
                            extraParam.put("containerId", mLayout.getContent().getId());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A copy, so setting the cache flag for the preload leaves mGmuBundles[i]
                        // itself untouched.
                        Bundle bundle = new Bundle(mGmuBundles[i]);
                        bundle.putBoolean("bundle_key_need_cache", true);
                        GmuManager.getInstance().preLoadGmuPage(this, gmuUrl, extraParam, bundle);
                    }
                }

                // Preloaded pages are hidden in a second pass so the current tab stays on screen.
                // commitAllowingStateLoss avoids the exception a plain commit throws after state
                // is saved, and executePendingTransactions applies each hide at once.
                for (int i = 1; i < mMenusLength; i++) {
                    String gmuTitle = mGmuBundles[i].getString("bundle_key_gmu_title");
                    String gmuUrl = mGmuBundles[i].getString("bundle_key_gmu_url");
                    //hide prefetched jsn page
                    if (TextUtils.isEmpty(gmuUrl) || gmuUrl.contains("jsnative")){
                        String pageId = getClass().getName() + "." + gmuTitle + i;
                        Fragment page = (Fragment) HybridCore.getInstance().getPageManager().getPage(pageId);
                        if (page != null) {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            FragmentTransaction trans = fragmentManager.beginTransaction();
                            trans.hide(page);
                            trans.commitAllowingStateLoss();
                            fragmentManager.executePendingTransactions();
                        }
                    }
                }
                // With preloading on, a pending switchTabIndex is applied here after the pages
                // exist, then marked "null".
                if(mNeedPreLoad && !TextUtils.isEmpty(AppConfig.getConfig("switchTabIndex")) && !"null".equals(AppConfig.getConfig("switchTabIndex"))) {
                    try {
                        int selectindex = Integer.parseInt(AppConfig.getConfig("switchTabIndex"));
                        switchTab(selectindex);
                        AppConfig.setConfig("switchTabIndex","null");
                    }catch(Exception e){
                    }
                }

                // Both flags are cleared, so later focus gains skip this block and onResume
                // handles switchTabIndex.
                isFirstRun = false;
                mNeedPreLoad = false;

            }else if(hasAdPage){
                // After an ad page, the first focus gain only clears these flags, so this instance
                // never preloads.
                hasAdPage = false;
                isFirstRun = false;
            }
            // Every focus gain tries a stored jump.
            openJumpPage(null);
        }

    }
    /**
     * The parameter shadows the field. When allowed, a message already held by DialogUtils is
     * shown at once; otherwise a handler is set to show it when it arrives.
     */
    private void quoteNotice(Boolean opennotice) {
        if (opennotice){
            String msg = DialogUtils.getInstance().getMsgContent();
            if (!TextUtils.isEmpty(msg)) {
                DialogUtils.getInstance().openDialog(msg);
            } else {
                DialogUtils.getInstance().setDialogUtilsHandler(new DialogUtils.DialogUtilsHandler() {

                    @Override
                    public void dialogContentReceive(String msg) {
                        DialogUtils.getInstance().openDialog(msg);
                    }
                });
            }
        }
    }
    //公告
    private void notice(){
            // Fetched on a new thread. The response's data gives href, title, content, mode and
            // id, each "" when absent. Mode "1" shows a notice once per id by storing "true" under
            // firstShowNotice<id>, so id 42 uses firstShowNotice42; any other mode shows it each
            // time. A null response or a missing data object shows nothing.
            if (opennotice){
                new Thread(){
                    public void run() {
                        try {
                            String BIZAPPID = SharedPreferencesManager.getStringPreferenceSaveValue("light_appid");
                            JSONObject params = new JSONObject();
                            params.put("light_appid",BIZAPPID);
                            params.put("platform","android");
                            LightRequestHelper.getInstance().init(getActivity());
                            LightRequestHelper.getInstance().requestGet("deploygw",API__NOTICE_JSON, params, new LightRequestCallback() {
                                @Override
                                public void onResult(JSONObject param) {
                                    if(param != null){
                                        try {
                                            JSONObject data = param.getJSONObject("data");
                                            String href = "";
                                            String title = "";
                                            String content = "";
                                            String mode = "";
                                            String id = "";
                                            if (data.has("href")){ href = data.getString("href");}
                                            if (data.has("title")){ title = data.getString("title");}
                                            if (data.has("content")){
                                                content = data.getString("content");
                                            }
                                            if (data.has("mode")){ mode = data.getString("mode");}
                                            if (data.has("id")){ id = data.getString("id");}
                                            if ("1".equals(mode)){
                                                //只弹一次
                                                if (!"true".equals(AppConfig.getConfig("firstShowNotice"+id))){
                                                    AppConfig.setConfig("firstShowNotice"+id,"true");
                                                    showLightNoticeDialog(title, content,href);
                                                }
                                            }else{
                                                //每次都弹框
                                                showLightNoticeDialog(title, content,href);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            });
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
    }
    /**
     * add for splash overlay
     */
    public void showViews(Context context) {
        // The overlay window is screen-wide and reaches the bottom of the visible frame: its
        // height is the frame's height plus its top, e.g. top 72 and height 2088 give 2160. On
        // zero-bezel devices the header height is added. It is placed at the top-left corner.
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        View Decoview = getWindow().getDecorView();
        params.width = this.getResources().getDisplayMetrics().widthPixels;

        // retrieve actual drawing frame
        Rect frame = new Rect();
        Decoview.getWindowVisibleDisplayFrame(frame);
        int height = frame.height()+frame.top;
        // In zero bezel, add the header height
        if(BaseTool.isZeroBezel(this)){
            height = height + getHeader().getLayoutParams().height;
        }
        params.height = height;
        params.x = 0;
        params.y = 0;
        // mOverlayView must be set before this call; onSetContentView creates it first.
        windowManager.addView(mOverlayView, params);
    }

    /**
     * add for splash overlay
     */
    public void hideViews() {
        // Removes the overlay only while it is still visible and attached through windowManager,
        // also while finishing (onDestroy calls it too). It is nulled after removal, so a second
        // call, such as the delayed one, does nothing.
        if (this != null && windowManager != null && mOverlayView != null
                && mOverlayView.getVisibility() == View.VISIBLE) {
            windowManager.removeView(mOverlayView);
            mOverlayView = null;
        }
    }

    /**
     *Tabbar badge
     */

    public class TabBarBadgeBroadcastReceiver extends BroadcastReceiver{

        /**
         * Handles the add and remove badge actions for the tab at tabIndex (default 0), with the
         * badge text in the bageValue extra. An index with no child view matches neither branch,
         * so nothing happens.
         */
        @Override
        public void onReceive(Context c, Intent bIntent) {
            String action=bIntent.getAction();
            int tabIndex = bIntent.getIntExtra("tabIndex",0);
            String badgeValue = bIntent.getStringExtra("bageValue");

            View view = tabBar.getChildAt(tabIndex);
            if (view instanceof FrameLayout) {
                // In a FrameLayout tab the badge view already exists as child 1; an add stores it
                // in the slot and styles it.
                BadgeRedView badgeRedView = (BadgeRedView) (((FrameLayout)view)
                        .getChildAt(1));
                if (action.equalsIgnoreCase("com.wellebex.add_tabbarBadge")){
                    mRedPointView[tabIndex] = badgeRedView;

                    // A value shows white text on a red badge. No value shows "0" drawn in the
                    // badge's own red at size 5, so only a small dot is seen.
                    if(!TextUtils.isEmpty(badgeValue)){
                        mRedPointView[tabIndex].setText(badgeValue);
                        mRedPointView[tabIndex].setTextColor(Color.parseColor("#ffffff"));
                        mRedPointView[tabIndex].setRedPointTextSize(9);
                        mRedPointView[tabIndex].setRedPointPadding(5,1,5,1);
                        mRedPointView[tabIndex].setBackground(9, Color.parseColor("#d3321b"));
                    }else{
                        mRedPointView[tabIndex].setText("0");
                        mRedPointView[tabIndex].setRedPointTextSize(5);
                        mRedPointView[tabIndex].setTextColor(Color.parseColor("#d3321b")); //d3321b  Red
                        mRedPointView[tabIndex].setRedPointPadding(3,1,3,1);
                        mRedPointView[tabIndex].setBackground(5, Color.parseColor("#d3321b"));
                    }
                    mRedPointView[tabIndex].setVisibility(View.VISIBLE);
                }else if (action.equalsIgnoreCase("com.wellebex.remove_tabbarBadge")){
                    if(mRedPointView[tabIndex] != null){
                        mRedPointView[tabIndex].setVisibility(View.GONE);
                    }
                }

            } else if (view instanceof TabBarButton) {
                // A bare button has no badge child, so each add creates a new BadgeRedView and
                // attaches it to the button through setTargetView.
                TabBarButton tabBarButton = (TabBarButton) view;
                if (action.equalsIgnoreCase("com.wellebex.add_tabbarBadge")){
                    mRedPointView[tabIndex] = new BadgeRedView(GMUActivity.this.getActivity());

                    Drawable drawable = (tabBarButton.getCompoundDrawables())[1];
                    if (drawable != null) {
                        // With an icon, the badge sits top-center, shifted right by half the icon
                        // width plus 5; a 60 px icon gives a left margin of 35.
                        int width = drawable.getIntrinsicWidth();
                        mRedPointView[tabIndex].setBadgeGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        mRedPointView[tabIndex].setBadgeMargin(width / 2 + 5, 0, 0, 0);
                    } else {
                        // Without an icon the position comes from the title's text bounds. Over 3
                        // characters it sits right-center. With 3, 2 or 1 characters it is
                        // centered, with a left margin of width/4 minus 5, width/4, or width/4
                        // plus 5. E.g. bounds of 80 × 28 give 15, 20 or 25, with a bottom margin
                        // of 7.
                        TextPaint textPaint = tabBarButton.getPaint();
                        Rect rect = new Rect();
                        textPaint.getTextBounds(tabBarButton.getText().toString(), 0,
                                tabBarButton.getText().toString().length(), rect);
                        int width = rect.width();
                        int height = rect.height();
                        if (tabBarButton.getText().toString().length() > 3) {
                            mRedPointView[tabIndex].setBadgeGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            mRedPointView[tabIndex].setBadgeMargin(0, 0, 0, height / 4);
                        } else if (tabBarButton.getText().toString().length() == 3) {
                            mRedPointView[tabIndex].setBadgeGravity(Gravity.CENTER);
                            mRedPointView[tabIndex].setBadgeMargin(width / 4 -5, 0, 0, height / 4);
                        } else if (tabBarButton.getText().toString().length() == 2) {
                            mRedPointView[tabIndex].setBadgeGravity(Gravity.CENTER);
                            mRedPointView[tabIndex].setBadgeMargin(width / 4, 0, 0, height / 4);
                        } else {
                            mRedPointView[tabIndex].setBadgeGravity(Gravity.CENTER);
                            mRedPointView[tabIndex].setBadgeMargin(width / 4 + 5, 0, 0, height / 4);
                        }
                    }
                    mRedPointView[tabIndex].setTargetView(tabBarButton);

                    if(!TextUtils.isEmpty(badgeValue)){
                        mRedPointView[tabIndex].setText(badgeValue);
                        mRedPointView[tabIndex].setRedPointTextSize(9);
                        mRedPointView[tabIndex].setRedPointPadding(5,1,5,1);
                        mRedPointView[tabIndex].setBackground(9, Color.parseColor("#d3321b"));
                        mRedPointView[tabIndex].setTextColor(Color.parseColor("#ffffff"));
                    }else{
                        mRedPointView[tabIndex].setText("0");
                        mRedPointView[tabIndex].setRedPointTextSize(5);
                        mRedPointView[tabIndex].setTextColor(Color.parseColor("#d3321b")); //d3321b  Red
                        mRedPointView[tabIndex].setRedPointPadding(3,1,3,1);
                        mRedPointView[tabIndex].setBackground(5, Color.parseColor("#d3321b"));
                    }


                    mRedPointView[tabIndex].setVisibility(View.VISIBLE);
                }else if (action.equalsIgnoreCase("com.wellebex.remove_tabbarBadge")){
                    // Remove only hides the badge stored for that tab; nothing happens if no badge
                    // was added.
                    if(mRedPointView[tabIndex] != null){
                        mRedPointView[tabIndex].setVisibility(View.GONE);
                    }
                }
            }
}
    }

    private TabBarBadgeBroadcastReceiver tabBarBadgeBroadcastReceiver;
    /**
     * One badge slot per tab bar child, created in init().
     */
    private BadgeRedView[] mRedPointView;
    /**
     * Set in init(); the badge receiver reads child views through it.
     */
    private TabBarGroup tabBar;

    /**
     * Called on every resume. The receiver is created once, registered once (an earlier
     * registration is dropped first) and unregistered in onDestroy.
     */
    private void registerMyReceiver(){
        if(tabBarBadgeBroadcastReceiver == null)
            tabBarBadgeBroadcastReceiver = new TabBarBadgeBroadcastReceiver();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tabBarBadgeBroadcastReceiver);
        // Both actions go to one receiver; onReceive tells them apart by comparing the action
        // ignoring case.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.wellebex.add_tabbarBadge");
        filter.addAction("com.wellebex.remove_tabbarBadge");
        LocalBroadcastManager.getInstance(this).registerReceiver(tabBarBadgeBroadcastReceiver,filter);
    }
    /**
     * Removes the overlay 500 ms later, but only if it is still attached and visible when
     * scheduled; dismissOverlayView tolerates it being gone by then.
     */
    private void delayDismissOverlayView(){
        //保证图片消失
        if(windowManager != null && mOverlayView!= null && mOverlayView.getVisibility() == View.VISIBLE){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissOverlayView();
                }
            }, 500);
        }
    }
    /**
     * Called from the notice request callback, so the dialog work is posted to the main looper.
     * The first call builds the dialog. Its positive button opens href and appears only when href
     * starts with "http" in any letter case; the negative button closes, and back cancels. Later
     * calls show the existing dialog again, dismissing it first if it is showing. Nothing is shown
     * while finishing.
     */
    private void showLightNoticeDialog(final String title, final String message, final String href) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mNoticeDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(GMUActivity.this);
                    builder.setTitle(title);
                    builder.setMessage(message);
                    if (!TextUtils.isEmpty(href) && href.toLowerCase().startsWith("http")){
                        builder.setPositiveButton("去看看", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                GmuManager.getInstance().openGmu(GMUActivity.this,href);
                                mNoticeDialog.dismiss();
                            }
                        });
                    }
                    builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mNoticeDialog.dismiss();
                        }
                    });
                    builder.setCancelable(true);
                    if (!isFinishing()) {
                        mNoticeDialog = builder.show();
                    }
                } else {
                    if (!isFinishing() && mNoticeDialog.isShowing()) {
                        mNoticeDialog.dismiss();
                    }
                    if (!isFinishing()) {
                        mNoticeDialog.show();
                    }
                }
            }
        });
    }


}
