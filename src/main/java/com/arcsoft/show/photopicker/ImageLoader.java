package com.arcsoft.show.photopicker;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Handler;

import java.util.ArrayList;

/**
 * Loads the grid's thumbnails one by one on a worker thread and hands each to its callback
 * through the given Handler, on that Handler's thread. stop() drops the queue; the next
 * getBitmap starts working again.
 */
public class ImageLoader {

	public interface LoadedCallback {
		void run(Bitmap result);
	}

	private static class WorkItem {
		final IImage mImage;
		final LoadedCallback mCallback;

		WorkItem(IImage image, LoadedCallback callback) {
			mImage = image;
			mCallback = callback;
		}
	}

	private final Handler mHandler;
	private final ArrayList<WorkItem> mQueue = new ArrayList<WorkItem>();
	private Thread mWorker;

	/**
	 * The pictures are read through their IImage, so the resolver is not kept.
	 */
	public ImageLoader(ContentResolver cr, Handler handler) {
		mHandler = handler;
	}

	public synchronized void getBitmap(IImage image, LoadedCallback callback) {
		mQueue.add(new WorkItem(image, callback));
		if (mWorker == null) {
			mWorker = new Thread("photopicker-thumbnails") {
				@Override
				public void run() {
					work(this);
				}
			};
			mWorker.start();
		}
	}

	private void work(Thread self) {
		while (true) {
			final WorkItem item;
			synchronized (this) {
				if (mWorker != self || mQueue.isEmpty()) {
					if (mWorker == self) {
						mWorker = null;
					}
					return;
				}
				item = mQueue.remove(0);
			}
			final Bitmap b = item.mImage.miniThumbBitmap();
			synchronized (this) {
				if (mWorker != self) {
					return;
				}
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					item.mCallback.run(b);
				}
			});
		}
	}

	public synchronized void stop() {
		mQueue.clear();
		mWorker = null;
	}
}
