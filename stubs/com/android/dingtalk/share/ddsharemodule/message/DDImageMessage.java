// Stand-in for the DingTalk share SDK's DDImageMessage: an image in a share, by its local path.
package com.android.dingtalk.share.ddsharemodule.message;

import android.os.Bundle;

public class DDImageMessage implements DDMediaMessage.IMediaObject {
    public String mImageUrl;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("dd_image_url", mImageUrl);
    }
}
