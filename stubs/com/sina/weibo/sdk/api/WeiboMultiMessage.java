// Stand-in for the Weibo SDK's WeiboMultiMessage: text, image and web page card of one share, written into the
// request Intent's extras.
package com.sina.weibo.sdk.api;

import android.os.Bundle;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
    public WebpageObject mediaObject;

    public boolean checkArgs() {
        return textObject != null || imageObject != null || mediaObject != null;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        if (textObject != null) {
            bundle.putString("wb_text", textObject.text);
            bundle.putString("wb_text_action_url", textObject.actionUrl);
        }
        if (imageObject != null) {
            bundle.putByteArray("wb_image_data", imageObject.imageData);
        }
        if (mediaObject != null) {
            bundle.putString("wb_webpage_identify", mediaObject.identify);
            bundle.putString("wb_webpage_url", mediaObject.actionUrl);
            bundle.putByteArray("wb_webpage_thumb", mediaObject.thumbData);
        }
        return bundle;
    }
}
