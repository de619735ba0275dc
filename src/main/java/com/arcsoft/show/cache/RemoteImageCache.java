/*
 * Fetches images by id, looking first in an in-memory LRU cache, then in a file named "<id>.img"
 * under a storage directory, and otherwise queueing the request for a background daemon thread
 * that downloads it. getImage returns a bitmap at once on a cache or disk hit; otherwise it
 * returns null and the outcome arrives later through the request's listener on the main thread. A
 * synchronized set of in-flight ids plus a list of duplicate requests lets concurrent requests for
 * one id share a single download, and every duplicate is notified when that download ends.
 * shutdown stops the loop by clearing the active flag and queueing a marker request.
 */
package com.arcsoft.show.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;

import com.arcsoft.show.utils.BitmapUtils;
import com.arcsoft.show.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;

/**
 * Image downloader and cache.
 */
public class RemoteImageCache {

    private static final String LOG_TAG = RemoteImageCache.class.getSimpleName();

    /**
     * Marker id queued by shutdown so a thread blocked in take wakes up and reaches its check of
     * active.
     */
    private static final String POISON_PILL = "_shutdown_";

    /**
     * Folder name under the app's files directory, used when the constructor gets a null baseDir.
     */
    public static final String DEFAULT_CACHE_DIR = "_image_cache_";

    private File storageDir;
    /**
     * Cleared only by shutdown; the downloader checks it before each take and exits once it is
     * false.
     */
    private AtomicBoolean active = new AtomicBoolean(false);
    /**
     * Unbounded deque of pending downloads; getImage pushes to the front and take removes from the
     * front, so the newest request is served first.
     */
    private LinkedBlockingDeque<ImageInfo> queue = new LinkedBlockingDeque<ImageInfo>();
    /**
     * Requests whose id was already in flight; read and written only while holding the lock on
     * down.
     */
    private ArrayList<ImageInfo> duplicates = new ArrayList<ImageInfo>();
    /**
     * Stays null when memoryCache is 0; since sizeOf is not overridden, its limit counts bitmaps,
     * not bytes.
     */
    private LruCache<String, Bitmap> imageCache;
    private boolean cacheEnabled = true;
    /**
     * Ids whose download ended without a decoded bitmap.
     */
    private Set<String> bad = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Ids queued or downloading; getImage adds them and the downloader removes them when the
     * attempt ends.
     */
    private Set<String> down = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Fair semaphore with maxParallelDown permits, acquired before each download and released in
     * its finally block.
     */
    private final Semaphore throttle;
    /**
     * Bound to the main looper, so every listener callback runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public RemoteImageCache(Context context, int maxParallelDown, String baseDir, int memoryCache) {

        Context appContext = context.getApplicationContext();
        File appDir = appContext.getFilesDir();
        if (baseDir != null) {
            storageDir = new File(baseDir);
        } else {
            storageDir = new File(appDir, DEFAULT_CACHE_DIR);
        }

        // A memoryCache of 0 disables the memory tier; a negative value reaches the LruCache
        // constructor, which rejects sizes of zero or less.
        cacheEnabled = memoryCache != 0;
        if (cacheEnabled) {
            imageCache = new LruCache<String, Bitmap>(memoryCache);
        }
        throttle = new Semaphore(maxParallelDown, true);
        // Set before the thread starts so its first check of active passes.
        active.set(true);
        DownloaderThread t = new DownloaderThread();
        // Daemon, so the thread alone does not keep the process alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Synchronous lookup only: it never queues a download and returns null for a null or empty id
     * or a miss.
     */
    public Bitmap getLocalImage(String id) {
        Bitmap ret = null;
        if (id != null && id.length() != 0) {
            // The do-while(false) lets break skip the remaining lookups once a bitmap is found.
            do {
                if (cacheEnabled) {
                    ret = imageCache.get(id);
                    if (ret != null) {
                        break;
                    }
                }
                // The name must match the "<id>.img" file the downloader writes.
                File localFile = new File(storageDir, id + ".img");
                if (localFile.exists()) {
                    try {
                        // An undecodable file yields null here and the method returns null.
                        Bitmap bmp = BitmapFactory.decodeFile(localFile.getPath());
                        if (bmp != null) {
                            ret = bmp;
                            if (cacheEnabled) {
                                imageCache.put(id, ret);
                            }
                            break;
                        }
                    } catch (Exception e) {
                        LogUtils.e(LOG_TAG, e.getMessage());
                    } catch (OutOfMemoryError o) {
                        LogUtils.e(LOG_TAG, o.getMessage());
                    }
                }
            } while (false);
        }
        return ret;
    }

    /**
     * Returns the bitmap from memory or disk; otherwise queues the download, returns null, and
     * reports later through the listener.
     */
    public Bitmap getImage(final ImageInfo imageInfo) {
        Bitmap ret = null;
        do {
            // An incomplete request returns null with no callback and queues nothing.
            if (imageInfo == null || imageInfo.getId() == null || imageInfo.getImageUrl() == null) {
                break;
            }
            if (cacheEnabled) {
                ret = imageCache.get(imageInfo.getId());
                if (ret != null) {
                    break;
                }
            }

            File localFile = new File(storageDir, imageInfo.getId() + ".img");
            // A file that exists but decodes to null falls through to a new download, which
            // overwrites it.
            if (localFile.exists()) {
                try {
                    Bitmap bmp = BitmapFactory.decodeFile(localFile.getPath());
                    if (bmp != null) {
                        ret = bmp;
                        if (cacheEnabled) {
                            imageCache.put(imageInfo.getId(), ret);
                        }
                        break;
                    }
                } catch (Exception e) {
                    LogUtils.e(LOG_TAG, e.getMessage());
                } catch (OutOfMemoryError o) {
                    // On OutOfMemoryError the listener gets a failure and no download is queued.
                    LogUtils.e(LOG_TAG, o.getMessage());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (imageInfo.getListener() != null) {
                                imageInfo.getListener().onFailure(null, imageInfo);
                            }
                        }
                    });
                    break;
                }
            }

            // Check-and-add happens under one lock, so two callers cannot both queue the same id;
            // the later one waits in duplicates and is notified when the first finishes.
            synchronized (down) {
                if (down.contains(imageInfo.getId())) {
                    duplicates.add(imageInfo);
                    break;
                }
                down.add(imageInfo.getId());
            }
            // Newest requests jump ahead of older pending ones.
            queue.addFirst(imageInfo);
        } while (false);
        return ret;
    }

    public void shutdown() {
        active.set(false);
        if (imageCache != null) {
            // Only memory entries are dropped; files on disk remain.
            imageCache.evictAll();
        }
        try {
            ImageInfo poisonPill = new ImageInfo();
            poisonPill.setId(POISON_PILL);
            // put on an unbounded deque does not block, so the catch should not normally run.
            queue.put(poisonPill);
        } catch (InterruptedException ignore) {
        }
    }

    /**
     * Trims the memory cache down to the given number of bitmaps.
     */
    public void slimCache(int remaining) {
        if (imageCache != null) {
            imageCache.trimToSize(remaining);
        }
    }

    private class DownloaderThread extends Thread {

        @Override
        public void run() {
            do {
                if (!active.get()) {
                    break;
                }
                final ImageInfo imageInfo;
                try {
                    imageInfo = queue.take();
                    // The marker is skipped; once shutdown has run, the loop exits at its next
                    // check of active, whichever item it took.
                    if (imageInfo.getId().equals(POISON_PILL))
                        continue;
                    throttle.acquire();
                } catch (InterruptedException interrupted) {
                    continue;
                }

                Bitmap ret = null;
                if (!storageDir.exists()) {
                    storageDir.mkdirs();
                }
                File localFile = new File(storageDir, imageInfo.getId() + ".img");
                if (!localFile.exists()) {
                    try {
                        // Ensures the target file exists before the stream opens it.
                        localFile.createNewFile();
                    } catch (IOException e) {
                        LogUtils.e(LOG_TAG, e.getMessage());
                    }
                }
                InputStream input = null;
                OutputStream output = null;
                try {
                    URL url = new URL(imageInfo.getImageUrl());
                    URLConnection c = url.openConnection();
                    c.connect();
                    // The content length is -1 when the server omits it; the progress callback
                    // then never fires.
                    final int fileLength = c.getContentLength();
                    input = new BufferedInputStream(c.getInputStream());
                    output = new FileOutputStream(localFile);
                    // Posted once the connection is open, before any bytes are copied.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (imageInfo.getListener() != null) {
                                imageInfo.getListener().onStart(imageInfo);
                            }
                        }
                    });
                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        final long fTotal = total;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (imageInfo.getListener() != null && fileLength > 0) {
                                    // Percent of bytes received; for example 512 of 2048 bytes
                                    // gives 512*100/2048 = 25. The product uses long arithmetic,
                                    // so large files do not overflow.
                                    imageInfo.getListener().onProgress(imageInfo, (int) (fTotal * 100 / fileLength));
                                }
                            }
                        });
                        output.write(data, 0, count);
                    }
                    byte[] sampleBytes = null;
                    // For sampled requests the file is decoded scaled to the requested width and
                    // height, re-encoded with the request's format and quality, and written back,
                    // so later disk hits read the smaller image.
                    if (imageInfo.isSample()) {
                        ret = BitmapUtils.decodeAndScaleImage(localFile.getPath(), imageInfo.getWidth(), imageInfo.getHeight());
                        sampleBytes = BitmapUtils.bmpToByteArray(ret, imageInfo.getFormat(), imageInfo.getQuality(), false);
                    } else {
                        ret = BitmapFactory.decodeFile(localFile.getPath());
                    }
                    if (imageInfo.isSample() && sampleBytes != null) {
                        FileUtils.writeByteArrayToFile(localFile, sampleBytes);
                    }
                } catch (Exception e) {
                    LogUtils.e(LOG_TAG, e.getMessage());
                    // A download cut short leaves no partial file for later disk hits.
                    localFile.delete();
                } catch (OutOfMemoryError o) {
                    // Unlike other errors, an OutOfMemoryError leaves the file in place; ret stays
                    // null, so the request is reported as failed.
                    LogUtils.e(LOG_TAG, o.getMessage());
                } finally {
                    try {
                        if (output != null) {
                            output.flush();
                            output.close();
                        }
                        if (input != null) {
                            input.close();
                        }
                    } catch (IOException e) {
                        LogUtils.e(LOG_TAG, e.getMessage());
                    }
                    // The permit and the in-flight id are released before listeners are notified;
                    // a request for this id arriving later finds the cache or file, or queues a
                    // new download.
                    throttle.release();
                    down.remove(imageInfo.getId());
                    if (ret != null) {
                        if (cacheEnabled) {
                            // Cached before the success callback is posted, so a listener that
                            // calls getImage again gets a memory hit.
                            imageCache.put(imageInfo.getId(), ret);
                        }
                        final Bitmap image = ret;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (imageInfo.getListener() != null) {
                                    imageInfo.getListener().onSuccess(imageInfo, image);
                                }
                            }
                        });

                        synchronized (down) {
                            // Iterates backward so removing an element does not skip the next one;
                            // the lock on down keeps getImage from adding while this runs.
                            for (int i = duplicates.size() - 1; i >= 0; i--) {
                                final ImageInfo duplicate = duplicates.get(i);
                                if (duplicate.getId().equals(imageInfo.getId())) {
                                    duplicates.remove(duplicate);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (duplicate.getListener() != null) {
                                                duplicate.getListener().onSuccess(duplicate, image);
                                            }
                                        }
                                    });
                                }
                            }
                        }

                    } else {
                        // Failures are recorded, and the listener and any waiting duplicates get
                        // onFailure with a null first argument.
                        bad.add(imageInfo.getId());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (imageInfo.getListener() != null) {
                                    imageInfo.getListener().onFailure(null, imageInfo);
                                }
                            }
                        });

                        synchronized (down) {
                            // Same sweep as on success, but each matching duplicate is told of the
                            // failure.
                            for (int i = duplicates.size() - 1; i >= 0; i--) {
                                final ImageInfo duplicate = duplicates.get(i);
                                if (duplicate.getId().equals(imageInfo.getId())) {
                                    duplicates.remove(duplicate);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (duplicate.getListener() != null) {
                                                duplicate.getListener().onFailure(null, duplicate);
                                            }
                                        }
                                    });
                                }
                            }
                        }

                    }
                }
            } while (true);
        }
    }
}
