package com.wellebex.sharegmu.widget;

/**
 *@desc  分享回调接口
 */
public interface IShareCallBack {

    /**分享成功*/
    void shareSuccess();

    /**分享失败或则取消分享*/
    void shareFailed();
}
