// Stand-in for the WeChat open SDK's WXFileObject: a local file in a share, sent as its path.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXFileObject implements WXMediaMessage.IMediaObject {
    public String filePath;

    public WXFileObject(String path) {
        filePath = path;
    }

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("wx_file_path", filePath);
    }
}
