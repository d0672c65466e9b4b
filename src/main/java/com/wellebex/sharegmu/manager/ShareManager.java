/*
 * Collects share content, builds a list of share-channel widgets from the "share" module config,
 * shows them in an action sheet and dispatches the chosen share. setShareParams stores title, url,
 * description, bitmap and type, then initShareDialog rebuilds mList from config keys and input
 * params, and initShareWidget initialises each widget. showShareDialog turns mList into dialog
 * items whose listeners hold list indexes, and startShare resolves an index back to a widget when
 * tapped. share() bypasses the list entirely and builds one widget for a named channel. The
 * singleton fields are shared by every caller, so setShareParams must run before addShareWidget or
 * showShareDialog, which do nothing while mList is null or empty.
 */
package com.wellebex.sharegmu.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.sharegmu.activity.QQShareActivity;
import com.wellebex.sharegmu.activity.WBShareActivity;
import com.wellebex.sharegmu.consts.WidgetNameConstants;
import com.wellebex.sharegmu.dialog.ActionSheetDialog;
import com.wellebex.sharegmu.utils.CheckClientUtil;
import com.wellebex.sharegmu.utils.MessageUtils;
import com.wellebex.sharegmu.widget.CopyShareWidget;
import com.wellebex.sharegmu.widget.DingDingShareWidget;
import com.wellebex.sharegmu.widget.FriendsCircleShareWidget;
import com.wellebex.sharegmu.widget.IShareCallBack;
import com.wellebex.sharegmu.widget.IShareWidget;
import com.wellebex.sharegmu.widget.MoreShareWidget;
import com.wellebex.sharegmu.widget.QQShareWidget;
import com.wellebex.sharegmu.widget.SinaWeiboShareWidget;
import com.wellebex.sharegmu.widget.WeiXinShareWidget;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the content of the most recent setShareParams call; every later call overwrites it for all
 * users of the singleton.
 */
public class ShareManager {
    private final static String TAG = ShareManager.class.getSimpleName();
    private static ShareManager mInstance = null;
    private ArrayList<IShareWidget> mList;
    private ActionSheetDialog mShareSheetDialog;
    private Context mContext;
    private String mTitle;
    private String mUrl;
    private String mDesc;
    /**
     * Defaults to a webpage share and is reassigned on each setShareParams call, never left empty
     * there.
     */
    private String mType = SHARE_TYPE_WEBPAGE;
    private Bitmap mBitmap;
    private IShareCallBack iShareCallBack;

    /**
     * Config object of the "share" module, read for app keys, per-channel switches and
     * judgeAppIsInstalled, then handed to each widget's init.
     */
    private JSONObject mAppIdConfig;

    /**
     * Channel names accepted by share(); matched with equals, so case and spelling must be exact.
     */
    public static final String SHARE_VIA_TYPE_SYSTEM = "system";
    public static final String SHARE_VIA_TYPE_WEIBO = "weibo";
    public static final String SHARE_VIA_TYPE_WEIXIN = "weixin";
    public static final String SHARE_VIA_TYPE_FRIENDS = "weixin_timeline";
    public static final String SHARE_VIA_TYPE_QQ = "qq";
    public static final String SHARE_VIA_TYPE_DINGDING = "dingtalk";

    /**
     * Content types; "file" also hides the system "更多" channel in both the dialog and share().
     */
    public static final String SHARE_TYPE_WEBPAGE = "webpage";
    public static final String SHARE_TYPE_IMAGE = "image";
    public static final String SHARE_TYPE_FILE = "file";

    /**
     * Lazily creates the single instance; only this method is synchronized.
     */
    public static synchronized ShareManager getInstance() {
        if (mInstance == null) {
            mInstance = new ShareManager();
        }
        return mInstance;
    }

    /**
     * 初始化分享弹出框，分享类型为网页
     *
     * @param context 应用上下文对象
     * @param title   标题
     * @param url     页面地址
     * @param desc    内容介绍
     * @param bitmap  分享图片(可为空)
     */
    public void setShareParams(Context context, String title, String url,
                               String desc, Bitmap bitmap) {
        setShareParams(context, title, url, desc, bitmap, SHARE_TYPE_WEBPAGE);
    }

    /**
     * Empty or null sharetype falls back to webpage. initShareDialog must run before
     * initShareWidget because the latter iterates the list the former builds; each call discards
     * widgets added earlier through addShareWidget.
     */
    public void setShareParams(Context context, String title, String url,
                               String desc, Bitmap bitmap, String sharetype) {
        this.mContext = context;
        this.mTitle = title;
        this.mUrl = url;
        this.mDesc = desc;
        this.mBitmap = bitmap;
        if (!TextUtils.isEmpty(sharetype)) {
            this.mType = sharetype;
        } else {
            this.mType = SHARE_TYPE_WEBPAGE;
        }
        initShareDialog();
        initShareWidget();
    }

    /**
     * Builds a fresh list every call, in fixed order: WeChat session, WeChat timeline, QQ, Weibo,
     * DingTalk, copy, then "更多".
     */
    private void initShareDialog() {
        mList = new ArrayList<IShareWidget>();
        // Kept in a field so initShareWidget passes the same config to every widget.
        mAppIdConfig = GmuManager.getInstance().parseGmuConfig("share", null, null).getConfig();
        JSONObject inputParams = GmuManager.getInstance().parseGmuConfig("share", null, null).getInputParams();
        // An empty object makes every has() check below return false, so no fallback values are
        // applied.
        if (inputParams == null) {
            inputParams = new JSONObject();
        }
        // A JSONException anywhere in this block, such as getBoolean on a non-boolean value, stops
        // list building; widgets added so far remain and later channels and fallbacks are skipped.
        try {
            // Both WeChat channels require a non-empty wechat_appKey.
            if (mAppIdConfig.has("wechat_appKey") && mAppIdConfig.getString("wechat_appKey").length() > 0) {
                // The session channel is hidden only when the value's string form is exactly
                // "false"; a missing key or any other value shows it.
                if (!mAppIdConfig.has("shareWeixinSession") || !mAppIdConfig.getString("shareWeixinSession").equals("false")) {
                    // With judgeAppIsInstalled true the channel is added only if the client is
                    // installed; otherwise it is added unconditionally.
                    if (mAppIdConfig.has("judgeAppIsInstalled") && mAppIdConfig.getBoolean("judgeAppIsInstalled")) {
                        if (CheckClientUtil.isWxInstall(this.mContext)) {
                            mList.add(new WeiXinShareWidget("微信", WidgetNameConstants.WEIXIN_ICON));
                        }
                    } else {
                        mList.add(new WeiXinShareWidget("微信", WidgetNameConstants.WEIXIN_ICON));
                    }
                }
                // Same rule as the session switch, applied to the timeline channel.
                if (!mAppIdConfig.has("shareWeixinFriend") || !mAppIdConfig.getString("shareWeixinFriend").equals("false")) {
                    if (mAppIdConfig.has("judgeAppIsInstalled") && mAppIdConfig.getBoolean("judgeAppIsInstalled")) {
                        if (CheckClientUtil.isWxInstall(this.mContext)) {
                            mList.add(new FriendsCircleShareWidget("朋友圈", WidgetNameConstants.FRIENDS_ICON));
                        }
                    } else {
                        mList.add(new FriendsCircleShareWidget("朋友圈", WidgetNameConstants.FRIENDS_ICON));
                    }

                }
            }

            // QQ follows the same pattern, keyed on a non-empty qq_appId.
            if (mAppIdConfig.has("qq_appId") && mAppIdConfig.getString("qq_appId").length() > 0) {
                if (mAppIdConfig.has("judgeAppIsInstalled") && mAppIdConfig.getBoolean("judgeAppIsInstalled")) {
                    if (CheckClientUtil.isQQInstall(this.mContext)) {
                        mList.add(new QQShareWidget("QQ", WidgetNameConstants.QQ_ICON));
                    }
                } else {
                    mList.add(new QQShareWidget("QQ", WidgetNameConstants.QQ_ICON));
                }
            }

            // Weibo needs a non-empty weibo_appKey and, if install checks are on, an installed
            // client.
            if (mAppIdConfig.has("weibo_appKey") && mAppIdConfig.getString("weibo_appKey").length() > 0) {
                if (mAppIdConfig.has("judgeAppIsInstalled") && mAppIdConfig.getBoolean("judgeAppIsInstalled")) {
                    if (CheckClientUtil.isWeiboInstall(this.mContext)) {
                        mList.add(new SinaWeiboShareWidget("微博", WidgetNameConstants.SINA_WEIBO_ICON));
                    }
                } else {
                    mList.add(new SinaWeiboShareWidget("微博", WidgetNameConstants.SINA_WEIBO_ICON));
                }
            }

            // DingTalk needs a non-empty dingtalk_appKey and, if install checks are on, an
            // installed client.
            if (mAppIdConfig.has("dingtalk_appKey") && mAppIdConfig.getString("dingtalk_appKey").length() > 0) {
                if (mAppIdConfig.has("judgeAppIsInstalled") && mAppIdConfig.getBoolean("judgeAppIsInstalled")) {
                    if (CheckClientUtil.isDingdingInstall(this.mContext)) {
                        mList.add(new DingDingShareWidget("钉钉", WidgetNameConstants.DINGDING_ICON));
                    }
                } else {
                    mList.add(new DingDingShareWidget("钉钉", WidgetNameConstants.DINGDING_ICON));
                }
            }

            // The copy channel is opt-in: it appears only when showCopyUrl is true.
            if (mAppIdConfig.has("showCopyUrl") && mAppIdConfig.getBoolean("showCopyUrl")) {
                mList.add(new CopyShareWidget("复制", WidgetNameConstants.COPY_ICON));
            }
            // "更多" is opt-out: shown unless disableSystemShare is true or the type is file. For
            // example, type "image" with no disableSystemShare key adds it last.
            if (!(mAppIdConfig.has("disableSystemShare") && mAppIdConfig.getBoolean("disableSystemShare")) && !mType.equals(SHARE_TYPE_FILE)) {
                mList.add(new MoreShareWidget("更多", WidgetNameConstants.MORE_ICON));
            }

            // Input params fill title, content and url only for webpage shares and only where the
            // caller left the field empty.
            if (mType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(mTitle) && inputParams.has("title") && inputParams.getString("title").length() > 0) {
                mTitle = inputParams.getString("title");
            }
            if (mType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(this.mDesc) && inputParams.has("content") && inputParams.getString("content").length() > 0) {
                mDesc = inputParams.getString("content");
            }
            if (mType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(this.mUrl) && inputParams.has("url") && inputParams.getString("url").length() > 0) {
                mUrl = inputParams.getString("url");
            }

            if (TextUtils.isEmpty(mType) && inputParams.has("type") && inputParams.getString("type").length() > 0) {
                mType = inputParams.getString("type");
            }

            // With no usable bitmap, an asset named by "image" is loaded, e.g. "logo" opens
            // gmu/gmu_icon/logo.png; an IOException is only logged and the bitmap stays as it was.
            if ((mBitmap == null || mBitmap.isRecycled()) && inputParams.has("image") && inputParams.getString("image").length() > 0) {
                try {
                    InputStream is = mContext.getAssets().open(String.format("gmu/gmu_icon/%s.png", inputParams.getString("image")));
                    mBitmap = BitmapFactory.decodeStream(is);
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes context and config to each widget; a null list is skipped.
     */
    private void initShareWidget() {
        if (null != mList) {
            for (IShareWidget item : mList) {
                item.init(mContext, mAppIdConfig);
            }
        }
    }

    /**
     * Ignored when the list is null, empty or already contains the widget by equals; the widget is
     * not initialised here. When the last item is a MoreShareWidget named "更多" it is moved back to
     * the end, so [微信, QQ, 更多] plus X becomes [微信, QQ, X, 更多].
     */
    public void addShareWidget(IShareWidget widget) {
        if (null != mList && mList.size() > 0
                && !mList.contains(widget)) {
            boolean last_more = mList.get(mList.size() - 1) instanceof MoreShareWidget;
            boolean last_more_name = "更多".equals(mList.get(mList.size() - 1).getName());
            // 添加的渠道放在"更多"前面，保证"更多"始终在最后面
            if (last_more && last_more_name) {
                IShareWidget more_delete_last = mList.remove(mList.size() - 1);
                mList.add(widget);
                mList.add(more_delete_last);
            } else {
                mList.add(widget);
            }
        }
    }

    /**
     * 显示分享弹出框
     */
    public void showShareDialog() {
        // A new dialog is built on each call; nothing is shown when the list is null or empty.
        if (null != mList && mList.size() > 0) {
            mShareSheetDialog = new ActionSheetDialog(mContext);
            mShareSheetDialog.setTitle("分享到");
            for (IShareWidget item : mList) {
                // Each item carries its list index, which the click listener later resolves
                // against mList as it is at click time.
                mShareSheetDialog.addActionItem(mShareSheetDialog.new ActionItem(item
                        .getName(), item.getIcon(), mList.indexOf(item),
                        new OnSelectShareClickListener(mList.indexOf(item))));
            }
            mShareSheetDialog.show();
        }
    }

    /**
     * The same callback is handed to whichever widget or activity performs the share; share()
     * clears it after reporting a failure.
     */
    public void setiShareCallBack(IShareCallBack iShareCallBack) {
        this.iShareCallBack = iShareCallBack;
    }

    /**
     * Closes the sheet first, then starts sharing the widget at the stored index.
     */
    private class OnSelectShareClickListener implements View.OnClickListener {
        private int index;

        public OnSelectShareClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            shareDialogDismiss();
            startShare(index);
        }
    }

    //   各分享渠道分享
    private void startShare(int index) {
        // Without a list there is nothing to share and no feedback is given.
        if (!(null != mList)) {
            return;
        }
        // An index beyond the current list, e.g. 5 when only 4 widgets remain, shows a failure
        // toast instead of throwing.
        if (mList.size() <= index) {
            MessageUtils.showToast(mContext, "分享失败");
            return;
        }
        IShareWidget wb = mList.get(index);
        // Weibo and QQ are started through their dedicated activities, which receive the content,
        // callback and widget; every other channel is shared directly.
        if (wb.getName() == "微博") {
            WBShareActivity.actionStart(mContext, mTitle, mUrl, mDesc, mBitmap, mType, iShareCallBack, wb);
        } else if (wb.getName() == "QQ") {
            QQShareActivity.actionStart(mContext, mTitle, mUrl, mDesc, mBitmap, mType, iShareCallBack, wb);
        } else {
            // Content and callback are set before share() so the widget sends the current values
            // and reports to the current callback.
            mList.get(index).setParams(mContext, mTitle, mUrl, mDesc, mBitmap, mType);
            mList.get(index).setShareCallBack(iShareCallBack);
            mList.get(index).share();
        }
    }

    //    关闭分享框
    public void shareDialogDismiss() {
        // Dismisses only a dialog that exists and is still showing.
        if (null != mShareSheetDialog) {
            if (mShareSheetDialog.isShowing()) {
                mShareSheetDialog.dismiss();
            }
        }
    }

    //    按指定渠道直接分享
    public void share(String via_type, Context ctx, String title, String url, String desc, Bitmap bitmap, String share_type) {

        // A null context or empty channel reports failure and clears the callback, so a later
        // share does not report to a stale listener.
        if (ctx == null || TextUtils.isEmpty(via_type)) {
            MessageUtils.showToast(ctx, "内部错误，分享失败");
            if (null != iShareCallBack) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            return;
        }

        // Defaults to webpage before the input params are consulted.
        if (TextUtils.isEmpty(share_type)) {
            share_type = SHARE_TYPE_WEBPAGE;
        }

        // Unlike initShareDialog, a non-empty "type" input param replaces the caller's share_type
        // even when one was passed; e.g. caller "image" with param "webpage" becomes webpage, and
        // then empty title, content and url are filled from params.
        JSONObject inputParams = GmuManager.getInstance().parseGmuConfig("share", null, null).getInputParams();
        if (null != inputParams) {
            String param_type = "";
            if (inputParams.has("type")) {
                param_type = inputParams.optString("type");
                if (!TextUtils.isEmpty(param_type)) {
                    share_type = param_type;
                }
            }
            if (share_type.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(title)) {
                param_type = inputParams.optString("title");
                if (!TextUtils.isEmpty(param_type)) {
                    title = param_type;
                }
            }
            if (share_type.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(desc)) {
                param_type = inputParams.optString("content");
                if (!TextUtils.isEmpty(param_type)) {
                    desc = param_type;
                }
            }
            if (share_type.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(url)) {
                param_type = inputParams.optString("url");
                if (!TextUtils.isEmpty(param_type)) {
                    url = param_type;
                }
            }

            // Same asset fallback as the dialog path; it uses the local bitmap and leaves mBitmap
            // untouched.
            if (bitmap == null || bitmap.isRecycled()) {
                try {
                    param_type = inputParams.optString("image");
                    if (!TextUtils.isEmpty(param_type)) {
                        InputStream is = ctx.getAssets().open(String.format("gmu/gmu_icon/%s.png", param_type));
                        bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Local config shadowing the field; the field used by the dialog is not changed here.
        JSONObject mAppIdConfig = GmuManager.getInstance().parseGmuConfig("share", null, null).getConfig();
        IShareWidget wb;
        try {
            // Each channel branch checks installation only when judgeAppIsInstalled is true; a
            // missing client shows a toast, reports failure and clears the callback.
            if (via_type.equals(SHARE_VIA_TYPE_DINGDING)) {
                if (mAppIdConfig.has("judgeAppIsInstalled") && mAppIdConfig.getBoolean("judgeAppIsInstalled")) {
                    if (!CheckClientUtil.isDingdingInstall(ctx)) {
                        MessageUtils.showToast(ctx, "应用未安装!");
                        if (null != iShareCallBack) {
                            iShareCallBack.shareFailed();
                            iShareCallBack = null;
                        }
                        return;
                    }
                }
                wb = new DingDingShareWidget("钉钉", WidgetNameConstants.DINGDING_ICON);

            } else if (via_type.equals(SHARE_VIA_TYPE_FRIENDS)) {
                if (mAppIdConfig.has("judgeAppIsInstalled") && mAppIdConfig.getBoolean("judgeAppIsInstalled")) {
                    if (!CheckClientUtil.isWxInstall(ctx)) {
                        MessageUtils.showToast(ctx, "应用未安装!");
                        if (null != iShareCallBack) {
                            iShareCallBack.shareFailed();
                            iShareCallBack = null;
                        }
                        return;
                    }
                }
                wb = new FriendsCircleShareWidget("朋友圈", WidgetNameConstants.FRIENDS_ICON);

            } else if (via_type.equals(SHARE_VIA_TYPE_QQ)) {
                if (mAppIdConfig.has("judgeAppIsInstalled") && mAppIdConfig.getBoolean("judgeAppIsInstalled")) {
                    if (!CheckClientUtil.isQQInstall(ctx)) {
                        MessageUtils.showToast(ctx, "应用未安装!");
                        if (null != iShareCallBack) {
                            iShareCallBack.shareFailed();
                            iShareCallBack = null;
                        }
                        return;
                    }
                }
                wb = new QQShareWidget("QQ", WidgetNameConstants.QQ_ICON);

            } else if (via_type.equals(SHARE_VIA_TYPE_WEIBO)) {
                if (mAppIdConfig.has("judgeAppIsInstalled") && mAppIdConfig.getBoolean("judgeAppIsInstalled")) {
                    if (!CheckClientUtil.isWeiboInstall(ctx)) {
                        MessageUtils.showToast(ctx, "应用未安装!");
                        if (null != iShareCallBack) {
                            iShareCallBack.shareFailed();
                            iShareCallBack = null;
                        }
                        return;
                    }
                }
                wb = new SinaWeiboShareWidget("微博", WidgetNameConstants.SINA_WEIBO_ICON);

            } else if (via_type.equals(SHARE_VIA_TYPE_WEIXIN)) {
                if (mAppIdConfig.has("judgeAppIsInstalled") && mAppIdConfig.getBoolean("judgeAppIsInstalled")) {
                    if (!CheckClientUtil.isWxInstall(ctx)) {
                        MessageUtils.showToast(ctx, "应用未安装!");
                        if (null != iShareCallBack) {
                            iShareCallBack.shareFailed();
                            iShareCallBack = null;
                        }
                        return;
                    }
                }
                wb = new WeiXinShareWidget("微信", WidgetNameConstants.WEIXIN_ICON);

            } else if (via_type.equals(SHARE_VIA_TYPE_SYSTEM)) {
                // System share is refused when disabled or when sharing a file; these two exits
                // show a toast but do not invoke or clear the callback.
                if ((mAppIdConfig.has("disableSystemShare") && mAppIdConfig.getBoolean("disableSystemShare"))) {
                    MessageUtils.showToast(ctx, "打开系统分享有误，原因:配置了disableSystemShare或使用分享文件");
                    return;
                }
                if (share_type.equals(SHARE_TYPE_FILE)) {
                    MessageUtils.showToast(ctx, "打开系统分享有误，原因:配置了disableSystemShare或使用分享文件");
                    return;
                }
                wb = new MoreShareWidget("更多", WidgetNameConstants.MORE_ICON);

            } else {
                // Any via_type outside the six constants is reported as a failure.
                MessageUtils.showToast(ctx, "错误的分享渠道名");
                if (null != iShareCallBack) {
                    iShareCallBack.shareFailed();
                    iShareCallBack = null;
                }
                return;
            }

            // The widget gets the config before dispatch, matching what initShareWidget does for
            // list widgets.
            wb.init(ctx, mAppIdConfig);

            // Dispatch mirrors startShare, but with the arguments of this call instead of the
            // stored fields.
            if (wb.getName() == "微博") {
                WBShareActivity.actionStart(ctx, title, url, desc, bitmap, share_type, iShareCallBack, wb);
            } else if (wb.getName() == "QQ") {
                QQShareActivity.actionStart(ctx, title, url, desc, bitmap, share_type, iShareCallBack, wb);
            } else {
                wb.setParams(ctx, title, url, desc, bitmap, share_type);
                wb.setShareCallBack(iShareCallBack);
                wb.share();
            }

        } catch (Exception e) {
            // Any exception from config reading, init or dispatch becomes a toast plus a failed
            // callback, which is then cleared.
            e.printStackTrace();
            MessageUtils.showToast(ctx, "内部错误，分享失败");
            if (null != iShareCallBack) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
        }
    }

}
