/*
 * Builds one shared instance the first time it is asked for and keeps its queue and image loader
 * for the life of the process. The constructor reads the Context stored by
 * DravorioApplication.onCreate, so getInstance must not run before that. The image loader looks
 * bitmaps up in, and stores them into, an LRU cache under the key it passes in.
 */
package com.dravorio.demo.network;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.dravorio.demo.DravorioApplication;

/**
 * One Volley RequestQueue and ImageLoader for the whole app. Created on first use with the
 * Context kept by DravorioApplication; the ImageLoader caches decoded bitmaps in memory.
 */
public class VolleySingleton {

    private static VolleySingleton instance;

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private VolleySingleton() {
        requestQueue = Volley.newRequestQueue(DravorioApplication.getAppContext());
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {

            // An eighth of the heap, counted in kilobytes.
            private final LruCache<String, Bitmap> cache =
                    new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                        // Each bitmap is sized in KB to match the unit of the cache limit; with a
                        // 256 MB heap the limit is 32768 KB, and a 1000x1000 ARGB_8888 bitmap
                        // costs 3906 KB, so about eight of them fit.
                        @Override
                        protected int sizeOf(String key, Bitmap bitmap) {
                            return bitmap.getByteCount() / 1024;
                        }
                    };

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * Synchronized so that two threads reaching the first call at the same moment cannot each
     * create their own queue.
     */
    public static synchronized VolleySingleton getInstance() {
        if (instance == null) {
            instance = new VolleySingleton();
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
