/*
 * Checks GCanvasPicassoImageLoader against a local HTTP server under Robolectric with native
 * graphics: a load from the test thread, two back-to-back loads from another thread and a load of
 * a missing path. Each load gets a callback that stores the Bitmap, or the string fail, in its own
 * AtomicReference, and await pumps the main looper until that reference is set.
 */
package com.taobao.gcanvas.adapters.img.impl.picasso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.taobao.gcanvas.adapters.img.IGImageLoader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GCanvasPicassoImageLoaderTest {

    @Test
    public void loadsImagesFromAnyThreadAndReportsFailures() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 7x5 ARGB PNG; unequal sides let the asserts catch a swapped width and height.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_ARGB), "png", png);
        final byte[] body = png.toByteArray();
        // Port 0 lets the system pick a free port, read back into base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().endsWith(".png");
            // Paths ending in .png get 200 with the exact body length; others get 404 with -1,
            // meaning no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        final Context context = RuntimeEnvironment.getApplication();
        final GCanvasPicassoImageLoader loader = new GCanvasPicassoImageLoader();
        try {
            AtomicReference<Object> main = new AtomicReference<Object>();
            loader.load(context, base + "main.png", callback(main));
            Bitmap bitmap = (Bitmap) await(main);
            assertEquals(7, bitmap.getWidth());
            assertEquals(5, bitmap.getHeight());

            final AtomicReference<Object> other = new AtomicReference<Object>();
            final AtomicReference<Object> second = new AtomicReference<Object>();
            // Both loads start on a thread other than main; join below returns only after both
            // load calls have returned, before the main looper is pumped.
            Thread thread = new Thread(() -> {
                loader.load(context, base + "other.png", callback(other));
                loader.load(context, base + "second.png", callback(second)); // before the first posted load runs
            });
            thread.start();
            thread.join();
            bitmap = (Bitmap) await(other);
            assertEquals(7, bitmap.getWidth());
            assertEquals(7, ((Bitmap) await(second)).getWidth());

            AtomicReference<Object> missing = new AtomicReference<Object>();
            // No .png suffix, so the server answers 404 and only onFail may fire.
            loader.load(context, base + "missing", callback(missing));
            assertEquals("fail", await(missing));
        } finally {
            server.stop(0);
        }
    }

    private static IGImageLoader.ImageCallback callback(final AtomicReference<Object> result) {
        return new IGImageLoader.ImageCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                result.set(bitmap);
            }

            @Override
            public void onFail(Object error) {
                // Any error collapses to the string fail, which the missing-image assert compares
                // against.
                result.set("fail");
            }
        };
    }

    /** Glide fetches on its own threads and reports on the main looper. */
    private static Object await(AtomicReference<Object> result) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; each round runs the tasks queued on
        // Robolectric's main looper, which would not run on their own.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no callback", result.get() != null);
        return result.get();
    }
}
