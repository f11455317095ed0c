/*
 * DisplayImage serves a cached bitmap at once, or shows the placeholder and queues a download on a
 * pool of three daemon threads. The worker stores the result in the shared LruCache and posts back
 * to the main thread. There the bitmap is set only if the view still maps to the same URL in
 * views. A single lazily created instance holds the cache, the view map and the pool.
 */
package cyrotec.behoppy.utils.LazyImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images from URLs into ImageViews off the main thread, with a memory cache. Each view
 * remembers only its latest URL, so a recycled view never gets an older row's image.
 */
public class LazyImage {

    private static LazyImage instance;

    private final LruCache<String, Bitmap> cache;
    /**
     * Weak keys let discarded views be collected. The map is synchronized because worker threads
     * and the main thread both read and write it.
     */
    private final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * Daemon threads do not keep the process alive on their own.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "LazyImage");
            t.setDaemon(true);
            return t;
        }
    });

    private LazyImage() {
        // An eighth of the heap for the cache.
        cache = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    /**
     * The context is not kept: the loader needs none.
     */
    public static synchronized LazyImage getInstance(Context context) {
        if (instance == null) {
            instance = new LazyImage();
        }
        return instance;
    }

    /**
     * Shows the placeholder (0 = none) until the image arrives; a null or "" URL keeps the
     * placeholder.
     */
    public void DisplayImage(final String url, final ImageView imageView, int placeholder) {
        Bitmap cached = url == null ? null : cache.get(url);
        if (url == null || url.isEmpty() || cached != null) {
            // Dropping the mapping makes any earlier download for this view discard its result
            // instead of overwriting what is set here.
            views.remove(imageView);
            if (cached != null) {
                imageView.setImageBitmap(cached);
            } else {
                showPlaceholder(imageView, placeholder);
            }
            return;
        }
        // Recorded before queuing, so the checks in the worker and on the main thread compare
        // against the latest URL.
        views.put(imageView, url);
        showPlaceholder(imageView, placeholder);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Skips the download when the view was given another URL while this task waited in
                // the queue.
                if (!url.equals(views.get(imageView))) return;
                final Bitmap bitmap = download(url);
                if (bitmap == null) return;
                // Cached even if the view has moved on, so a later request for the same URL is
                // served at once.
                cache.put(url, bitmap);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread, since the view may have been
                        // reassigned during the download.
                        if (url.equals(views.get(imageView))) {
                            views.remove(imageView);
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Forgets the pending request, so nothing is set on the view later.
     */
    public void cancel(ImageView imageView) {
        views.remove(imageView);
    }

    private void showPlaceholder(ImageView imageView, int placeholder) {
        if (placeholder != 0) {
            imageView.setImageResource(placeholder);
        } else {
            imageView.setImageDrawable(null);
        }
    }

    private Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any status other than 200 yields null, which leaves the placeholder in place.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = connection.getInputStream();
            try {
                // decodeStream can itself return null for data it cannot decode, and that case is
                // handled the same way.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e("LazyImage", "Erro ao carregar " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
