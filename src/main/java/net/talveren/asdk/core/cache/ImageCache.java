/*
 * Caches bitmaps by URL at two levels: an in-memory LruCache budgeted in kilobytes, and a
 * DiskLruCache in the app cache directory's "gree_images" folder whose entries are named by the
 * MD5 of the URL. put() always stores in memory, then writes a PNG to disk only when that key has
 * no disk entry yet. getFromDisk() decodes a stored file but does not add it to memory. The disk
 * methods synchronize on the instance. If opening the disk cache failed, every disk step is
 * skipped and only memory is used.
 */
package net.talveren.asdk.core.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import net.talveren.asdk.core.GLog;

/**
 * Downloaded images by URL: in memory (an eighth of the heap) and on disk (PNG files in the cache
 * directory, at most 10 MB).
 */
public class ImageCache {
    private static final String TAG = "ImageCache";
    private static final String DISK_CACHE_DIR = "gree_images";
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes across all disk entries.
     */
    private static final long DISK_CACHE_SIZE = 10 * 1024 * 1024;

    private final LruCache<String, Bitmap> mMemCache;
    private DiskLruCache mDiskCache;

    public ImageCache(Context context) {
        // The budget is in kilobytes: a 64 MB maximum heap gives 65536 KB / 8 = 8192 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mMemCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are in KB to match the budget, and +1 makes each entry count at least 1
                // KB. For example, a 100x100 ARGB_8888 bitmap is 40000 bytes, so 39 + 1 = 40.
                return bitmap.getByteCount() / 1024 + 1;
            }
        };
        try {
            // App version 1, one value per entry. A failure leaves mDiskCache null, which the disk
            // methods check.
            mDiskCache = DiskLruCache.open(new File(context.getCacheDir(), DISK_CACHE_DIR), 1, 1, DISK_CACHE_SIZE);
        } catch (IOException e) {
            GLog.printStackTrace(TAG, e);
        }
    }

    /** The disk cache's key for a URL: its MD5 in hex. */
    private static String diskKey(String url) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))) {
                // Each digest byte becomes two lowercase hex digits, so every key is 32 characters
                // long.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 and UTF-8 must exist on every Java platform. UnsupportedEncodingException is an
            // IOException, hence the second catch.
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public Bitmap getFromMemCache(String url) {
        // LruCache throws on a null key, so a null URL is answered as a miss.
        return url == null ? null : mMemCache.get(url);
    }

    /** Drops the memory entries that hold this bitmap, which the caller is about to recycle. */
    public void removeFromMemCache(Bitmap bitmap) {
        // Iterates a snapshot copy so entries can be removed during the loop. Matching is by
        // identity, so every URL holding this very bitmap is dropped.
        for (Map.Entry<String, Bitmap> entry : mMemCache.snapshot().entrySet()) {
            if (entry.getValue() == bitmap) {
                mMemCache.remove(entry.getKey());
            }
        }
    }

    public synchronized Bitmap getFromDisk(String url) {
        // A missing or closed disk cache, or no URL, counts as a miss.
        if (mDiskCache == null || mDiskCache.isClosed() || url == null) {
            return null;
        }
        try {
            DiskLruCache.Snapshot snapshot = mDiskCache.get(diskKey(url));
            if (snapshot == null) {
                return null;
            }
            InputStream in = snapshot.getInputStream(0);
            try {
                // decodeStream yields null for a file it cannot decode; the snapshot is closed
                // either way.
                return BitmapFactory.decodeStream(in);
            } finally {
                snapshot.close();
            }
        } catch (IOException e) {
            GLog.printStackTrace(TAG, e);
            return null;
        }
    }

    public synchronized void put(String url, Bitmap bitmap) {
        if (url == null || bitmap == null) {
            return;
        }
        // The memory entry is set or replaced even when the disk already has the image.
        mMemCache.put(url, bitmap);
        if (mDiskCache == null || mDiskCache.isClosed()) {
            return;
        }
        try {
            // ImageFetcher puts what it read from disk too: that is not written again
            String key = diskKey(url);
            DiskLruCache.Snapshot snapshot = mDiskCache.get(key);
            if (snapshot != null) {
                // The snapshot must be closed to release its open stream.
                snapshot.close();
                return;
            }
            DiskLruCache.Editor editor = mDiskCache.edit(key);
            // edit() yields null while another edit of the same key is open; the write is then
            // skipped.
            if (editor == null) {
                return;
            }
            OutputStream out = editor.newOutputStream(0);
            try {
                // PNG is lossless, so the quality value has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            editor.commit();
        } catch (IOException e) {
            GLog.printStackTrace(TAG, e);
        }
    }

    public synchronized void close() {
        // Only memory is emptied; the disk files remain for the next open.
        mMemCache.evictAll();
        if (mDiskCache != null) {
            try {
                mDiskCache.close();
            } catch (IOException e) {
                GLog.printStackTrace(TAG, e);
            }
        }
    }
}
