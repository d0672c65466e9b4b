// Stand-in for the WeChat open SDK's SendMessageToWX: a share to a chat or to Moments, and WeChat's answer
// (which carries back the request's transaction and scene).
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendMessageToWX {
    public static final int TYPE = 2;
    static final String KEY_SCENE = "wx_scene";

    public static class Req extends BaseReq {
        /**
         * Only the chat and Moments scenes are defined here; the WeChat SDK also has
         * WXSceneFavorite (2) for saving to favourites.
         */
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;

        @Override
        public int getType() {
            return TYPE;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putInt(KEY_SCENE, scene);
            if (message != null) {
                message.toBundle(bundle);
            }
        }
    }

    public static class Resp extends BaseResp {
        public int scene;

        @Override
        public int getType() {
            return TYPE;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putInt(KEY_SCENE, scene);
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            scene = bundle.getInt(KEY_SCENE);
        }
    }
}
