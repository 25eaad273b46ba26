/*
 * Checks icon URLs and fetches them as bitmaps on one background thread, keeping the last four
 * bitmaps in memory. normalize accepts only plain HTTPS URLs and returns them unchanged, or an
 * empty string otherwise. load answers from the cache or queues a bounded download and decode.
 * Each load calls its callback once, with a bitmap or with null on any failure. That call happens
 * synchronously on a cache hit or a full queue, otherwise on the worker thread.
 */
package com.dorronex.sdk.cn;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class NativeFloatIconLoader {

    public static String normalize(String value) {
        try {
            if (value == null || value.isEmpty()) return "";
            URI uri = new URI(value);
            // Rejects URLs over 2048 characters, non-HTTPS schemes, missing hosts, user info,
            // fragments, ports 0 or above 65535, and paths that change on normalization, such as
            // "/a/../b".
            if (value.length() > 2048 || !"https".equals(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null || uri.getRawFragment() != null
                    || uri.getPort() != -1 && (uri.getPort() == 0 || uri.getPort() > 65535)
                    || !uri.normalize().equals(uri)) return "";
            return value;
        } catch (Exception ignored) { return ""; }
    }

    public static void load(String normalizedUrl, Callback callback) {
        Bitmap cached = Loading.cache.get(normalizedUrl);
        if (cached != null) {
            callback.loaded(cached);
            return;
        }
        try {
            Loading.worker.execute(() -> {
                Bitmap result = null; HttpURLConnection connection = null;
                try {
                    // Checked again on the worker, so a URL that skipped normalize fails here.
                    if (!normalizedUrl.equals(normalize(normalizedUrl))) throw new Exception();
                    connection = NativeIsolatedHttp.open(new URI(normalizedUrl).toURL());
                    connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(5000); connection.setReadTimeout(5000); connection.setUseCaches(false);
                    // Redirects are not followed, so a 3xx response fails; a declared length above
                    // 2 MiB (1 << 21 bytes) fails before reading, and an unknown length is capped
                    // by the read loop.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || connection.getContentLength() > 1 << 21) throw new Exception();
                    ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buf = new byte[8192]; int n; long deadline = System.nanoTime() + 10_000_000_000L;
                    try (InputStream in = connection.getInputStream()) {
                        // The 10 second deadline bounds the whole body, while each single read is
                        // bounded by the 5 second timeout.
                        while ((n = in.read(buf)) != -1) { if (out.size() + n > 1 << 21 || System.nanoTime() > deadline) throw new Exception(); out.write(buf, 0, n); }
                    }
                    byte[] bytes = out.toByteArray(); BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    // Only the header is decoded first, so oversized or unreadable images fail
                    // without pixel memory being allocated.
                    if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 2048 || bounds.outHeight > 2048) throw new Exception();
                    // Downsamples toward a 192 px short side: 1024x768 gives 768 / 192 = 4, about
                    // 256x192, while any short side under 384 px gives 1.
                    BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = Math.max(1, Math.min(bounds.outWidth, bounds.outHeight) / 192);
                    result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options); if (result == null) throw new Exception();
                    Loading.cache.put(normalizedUrl, result);
                } catch (Exception | OutOfMemoryError ignored) {} finally { if (connection != null) connection.disconnect(); }
                callback.loaded(result);
            });
        } catch (RejectedExecutionException ignored) { callback.loaded(null); }
    }

    public interface Callback { void loaded(Bitmap bitmap); }

    /**
     * A holder class, so the cache and thread are created only when load first uses them.
     */
    private static final class Loading {
        /**
         * Without a sizeOf override LruCache counts entries, so at most four bitmaps are kept.
         */
        static final LruCache<String, Bitmap> cache = new LruCache<>(4);
        /**
         * One thread and a queue of four: a load arriving while one runs and four wait is
         * rejected, and its caller gets null at once; the daemon thread exits after 30 idle
         * seconds.
         */
        static final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(4), task -> { Thread t = new Thread(task, "unified-cn-icon"); t.setDaemon(true); return t; });
        static { worker.allowCoreThreadTimeOut(true); }
    }
}
