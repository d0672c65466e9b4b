// Stand-in for the GCanvas engine's image loader interface (com.taobao.gcanvas.adapters.img.IGImageLoader),
// which no registry serves; declares what GCanvasPicassoImageLoader implements.
package com.taobao.gcanvas.adapters.img;

import android.content.Context;
import android.graphics.Bitmap;

public interface IGImageLoader {

    void load(Context context, String url, ImageCallback callback);

    interface ImageCallback {
        void onSuccess(Bitmap bitmap);

        void onFail(Object error);
    }
}
