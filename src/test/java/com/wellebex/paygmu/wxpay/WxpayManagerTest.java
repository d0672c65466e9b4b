/*
 * Drives a WeChat Pay order from the page through WxpayManager.pay with WeChat installed, replays
 * a started Intent into WXPayEntryActivity as WeChat's reply, and reads what the page was told
 * through the shared helpers of LightJSAPITest. After the first pay, the first started Intent is
 * kept as the reply and the second is checked as the request to WeChat's package, carrying the
 * order's appid, prepayid and sign.
 */
package com.wellebex.paygmu.wxpay;

import static com.wellebex.sharegmu.JSAPI.LightJSAPITest.extras;
import static com.wellebex.sharegmu.JSAPI.LightJSAPITest.next;
import static com.wellebex.sharegmu.JSAPI.LightJSAPITest.page;
import static com.wellebex.sharegmu.JSAPI.LightJSAPITest.results;
import static com.wellebex.sharegmu.JSAPI.LightJSAPITest.start;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.wellebex.gmubase.wxapi.WXPayEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WxpayManagerTest {

    @Test
    public void orderGoesToWeChatAndItsAnswerToThePage() throws Exception {
        start(null, "com.tencent.mm");
        JSONObject order = new JSONObject("{\"appid\":\"wxpay01\",\"partnerid\":\"p1\",\"prepayid\":\"pre1\",\"noncestr\":\"n1\","
                + "\"timestamp\":\"1700000000\",\"package\":\"Sign=WXPay\",\"sign\":\"s1\"}");
        WxpayManager.getInstance().pay(order, page);
        Intent answer = next();
        assertEquals("com.tencent.mm|wxpay01|pre1|s1", extras(next(), "wx_app_id", "wx_pay_prepay_id", "wx_pay_sign"));
        Robolectric.buildActivity(WXPayEntryActivity.class, answer).create();
        // Replayed unchanged, the reply reaches the page as a cancel: -2 with its text.
        assertEquals("[-2(用户取消)]", results());

        // the user pays: WeChat's answer, as this test plays it, says paid
        WxpayManager.getInstance().pay(order, page);
        // Setting ERR_OK and a null error string on the reply is what makes the page get "ok".
        Intent paid = next().putExtra(BaseResp.KEY_ERR_CODE, BaseResp.ErrCode.ERR_OK).putExtra(BaseResp.KEY_ERR_STR, (String) null);
        Robolectric.buildActivity(WXPayEntryActivity.class, paid).create();
        // An empty order and a null order are both refused with 10002 for orderInfo; results()
        // collects all three answers given since it was last read.
        WxpayManager.getInstance().pay(new JSONObject(), page);
        WxpayManager.getInstance().pay(null, page);
        assertEquals("[ok, 10002(参数格式不正确:[orderInfo]), 10002(参数格式不正确:[orderInfo])]", results());

        // an answer that carries no error code is no payment
        WxpayManager.getInstance().pay(order, page);
        Intent noCode = next();
        noCode.removeExtra(BaseResp.KEY_ERR_CODE);
        Robolectric.buildActivity(WXPayEntryActivity.class, noCode).create();
        assertEquals("[-2(用户取消)]", results());
    }
}
