/*
 * Loads an image URL through Glide's preload and returns the result to an ImageCallback as a
 * Bitmap. Each load call creates its own listener, stores it in a static synchronized map keyed by
 * URL, and starts the Glide request. Off the main thread, the request is posted to a handler on
 * the main looper. On success the listener draws the drawable into a new Bitmap before calling the
 * callback. On error it calls onFail(null). In both cases it then clears its fields and removes
 * its URL key.
 */
package com.taobao.gcanvas.adapters.img.impl.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.taobao.gcanvas.adapters.img.IGImageLoader;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GCanvasPicassoImageLoader implements IGImageLoader {

	private static final String TAG = GCanvasPicassoImageLoader.class.getSimpleName();
	private JSNRequestListener jsnRequestListener;

	/**
	 * Holds each pending listener by URL until it fires. A second load of the same URL replaces
	 * the earlier entry, and whichever listener finishes first removes the key.
	 */
	private static Map<String, JSNRequestListener> sTargetTrigger = Collections.synchronizedMap(new HashMap<String, JSNRequestListener>());

	private Handler mMainHandler = null;

	@Override
	public void load(final Context context, final String url, IGImageLoader.ImageCallback callback) {
		final JSNRequestListener listener = jsnRequestListener = new JSNRequestListener(url, callback);
		sTargetTrigger.put(url, listener);
		// From any thread other than the main one, the request is posted to a lazily created
		// main-looper handler. On the main thread it is started directly.
		if(Looper.myLooper() != Looper.getMainLooper()){
			if(mMainHandler == null)
				mMainHandler = new Handler(Looper.getMainLooper());
			
			mMainHandler.post(new Runnable() {
				
				@Override
				public void run() {
					Glide.with(context)
					.load(url)
					.listener(listener).preload();
				}
			});
		}else{
			Glide.with(context)
			.load(url)
			.listener(jsnRequestListener).preload();
		}
	}

	/**
	 * Draws the drawable at its intrinsic size, which must be positive because createBitmap
	 * rejects zero or negative dimensions. It uses ARGB_8888 unless the drawable reports OPAQUE,
	 * in which case the cheaper RGB_565 is used.
	 */
	public Bitmap drawableToBitmap(Drawable resource) {
		int b_w = resource.getIntrinsicWidth();
		int b_h = resource.getIntrinsicHeight();

		Bitmap b = Bitmap.createBitmap(b_w, b_h,
				resource.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(b);
		resource.setBounds(0, 0, b_w, b_h);
		resource.draw(canvas);

		return b;
	}

	private class JSNRequestListener implements RequestListener<String, GlideDrawable> {

		private String mUrl;
		private Bitmap mBitmap;
		private IGImageLoader.ImageCallback mCallback;

		public JSNRequestListener(String url, IGImageLoader.ImageCallback callback) {
			mUrl = url;
			mCallback = callback;
		}

		@Override
		public boolean onException(Exception e, String model, Target<GlideDrawable> target,
				boolean isFirstResource) {
			// The callback runs before the listener releases its references and its map entry.
			// Returning false leaves Glide's default failure handling in place.
			mCallback.onFail(null);
			mCallback = null;
			mBitmap = null;
			sTargetTrigger.remove(mUrl);
			mUrl = null;
			return false;
		}

		@Override
		public boolean onResourceReady(GlideDrawable resource, String model,
				Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
			mBitmap = drawableToBitmap(resource);

			// The Bitmap is a new copy drawn from the Glide drawable, so the callback owns it
			// independently of Glide's cache.
			mCallback.onSuccess(mBitmap);
			mCallback = null;
			mBitmap = null;
			sTargetTrigger.remove(mUrl);
			mUrl = null;
			return false;
		}

	}

}
