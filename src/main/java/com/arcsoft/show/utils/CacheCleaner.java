/*
 * Measures and then deletes the files under Common.SERVER_CACHE_DIR on two background threads,
 * reporting progress through one OnStateChangeListener. beginComputeSize walks the tree summing
 * file sizes in megabytes, and beginClean walks it again deleting files and emptied
 * subdirectories. Both walks share the volatile cancel flag, which is never cleared once set, and
 * listener callbacks arrive on those worker threads rather than the caller's.
 */
package com.arcsoft.show.utils;

import com.arcsoft.show.Common;

import java.io.File;
import java.util.ArrayList;

public class CacheCleaner
{	
	public enum CacheCleanerState
	{
		Initialized,
		BeginComputeSize,
		ComputingSize,
		EndComputeSize,
		BeginClean,
		Cheaning,
		CheanEnd
	}

	public interface OnStateChangeListener
	{
		void OnStateChange(CacheCleanerState state);
	}

	private ArrayList<File> mFiles = new ArrayList<File>();
	private float mCacheSize;
    private volatile boolean mIsCancled;
	private OnStateChangeListener mListener;
	
	public CacheCleaner(OnStateChangeListener listener)
	{
	    mListener = listener;
	}
	
	public void beginComputeSize()
	{
		mSizeComputer.start();
	}
	
	public float getCacheSize()
    {
        return mCacheSize;
    }
	
	public void beginClean()
	{
		mCleaner.start();
	}
	
	public void cancle()
	{
        mIsCancled = true;
	}
	
	/**
	 * A Thread can be started only once and run clears this field when done, so one CacheCleaner
	 * gives at most one size pass and one clean.
	 */
	private Thread mSizeComputer = new Thread()
	{
	    private void addFiles(String path)
	    {
            File root = new File(path);
            File[] files = root.listFiles();

            if(files != null)
            {
                for(File f : files)
                {
                    // A cancel returns from this level only; each enclosing loop sees the flag at
                    // its next entry and returns as well.
                    if(mIsCancled)
                        return;
                    
                    if (f.isFile())
                    {
                        mFiles.add(f);
                		// Size is kept in megabytes, so a 3,145,728-byte file adds 3.0.
                		mCacheSize += f.length() / 1024f / 1024f;
                	}
                	else if(f.isDirectory())
                	{
                	    addFiles(f.getAbsolutePath());
                	}
                }
            }
	    }

        public void run()
        {
            mCacheSize = 0;
            
            // All three states are reported up front, and EndComputeSize is sent even when the
            // walk was cancelled.
            mListener.OnStateChange(CacheCleanerState.Initialized);
            mListener.OnStateChange(CacheCleanerState.BeginComputeSize);
            mListener.OnStateChange(CacheCleanerState.ComputingSize);
            addFiles(Common.SERVER_CACHE_DIR);
            mListener.OnStateChange(CacheCleanerState.EndComputeSize);
            
            mSizeComputer = null;
        }
	};
	
	private Thread mCleaner = new Thread()
	{
	    private void cleanDir(String path)
	    {
            File root = new File(path);
            File[] files = root.listFiles();

            if(files != null)
            {
                for(File f : files)
                {
                    if(mIsCancled)
                        return;
                    
                    if (f.isFile())
                    {
                        f.delete();
                    }
                    else if(f.isDirectory())
                    {
                        cleanDir(f.getAbsolutePath());
                        // The directory is deleted after its contents because only an empty
                        // directory can be removed; the cache root itself is kept.
                        f.delete();
                    }
                }
            }
	    }

        public void run()
        {
            mListener.OnStateChange(CacheCleanerState.BeginClean);
            mListener.OnStateChange(CacheCleanerState.Cheaning);
            cleanDir(Common.SERVER_CACHE_DIR);
            // CheanEnd is sent whether the clean finished or was cancelled.
            mListener.OnStateChange(CacheCleanerState.CheanEnd);

            mCleaner = null;
        }
	};
}
