// Stand-in for the DingTalk share SDK's DDMediaMessage: title, content, thumbnail and media object of a share.
package com.android.dingtalk.share.ddsharemodule.message;

import android.os.Bundle;

public class DDMediaMessage {

    public interface IMediaObject {
        void serialize(Bundle bundle);
    }

    public String mTitle;
    public String mContent;
    public String mThumbUrl;
    public IMediaObject mMediaObject;

    void toBundle(Bundle bundle) {
        bundle.putString("dd_title", mTitle);
        bundle.putString("dd_content", mContent);
        bundle.putString("dd_thumb_url", mThumbUrl);
        if (mMediaObject != null) {
            mMediaObject.serialize(bundle);
        }
    }
}
