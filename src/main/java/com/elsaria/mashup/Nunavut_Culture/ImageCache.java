/*
 * Keeps decoded asset bitmaps in one process-wide least-recently-used cache capped by byte size. A
 * hit returns at once. A miss returns null, decodes the asset on the shared thread pool, stores
 * the result and then calls the task back on the main thread.
 */
package com.elsaria.mashup.Nunavut_Culture;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

/** Thumbnails decoded from the assets, kept in memory; a miss is loaded in the background. */
public class ImageCache {

    private static ImageCache instance;

    private final Resources resources;
    private final AssetManager assets;
    /**
     * The 4 MiB budget is counted in bitmap bytes: a 256 by 256 bitmap at 4 bytes a pixel takes
     * 262144 bytes, so sixteen of them fill the cache.
     */
    private final LruCache<String, BitmapDrawable> cache = new LruCache<String, BitmapDrawable>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, BitmapDrawable value) {
            return value.getBitmap().getByteCount();
        }
    };

    private ImageCache(Context context) {
        resources = context.getResources();
        assets = context.getAssets();
    }

    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton does not hold on to whichever
            // activity asked first.
            instance = new ImageCache(context.getApplicationContext());
        }
        return instance;
    }

    /** The cached drawable, or null after starting a load that calls the task back. */
    public BitmapDrawable loadDrawable(final String assetPath, final ThumbnailTask task) {
        BitmapDrawable cached = cache.get(assetPath);
        if (cached != null) {
            return cached;
        }
        new AsyncTask<Void, Void, BitmapDrawable>() {
            @Override
            protected BitmapDrawable doInBackground(Void... params) {
                try (InputStream in = assets.open(assetPath)) {
                    return new BitmapDrawable(resources, BitmapFactory.decodeStream(in));
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(BitmapDrawable drawable) {
                // When the asset cannot be opened or decoded, nothing is cached and the task is
                // never called.
                if (drawable != null && drawable.getBitmap() != null) {
                    cache.put(assetPath, drawable);
                    task.onLoaded(drawable);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return null;
    }
}
