/*
 * Deletes stale files under Common.SERVER_CACHE_DIR on a low-priority background thread, using
 * static flags shared by every call: mIsCleaning tells whether a clean is running and mIsCancled
 * asks it to stop.
 */
package com.arcsoft.show.utils;

import com.arcsoft.show.Common;

import java.io.File;
import java.util.Calendar;

public class CacheCleaner7
{
    private static volatile boolean mIsCleaning = false;
    private static volatile boolean mIsCancled = false;
    
	// 开启清理超过7天的缓存文件
	public static void beginCleanOldCacheFiles()
	{
	    // Only files older than seven days are deleted. Directories are kept, even when they end
	    // up empty. A cancel stops only the clean that was running.
	    mIsCancled = false;
	    Thread cacheCleaner = new Thread()
	    {
	        private Calendar now;
	        
	        private void cleanDir(String path)
	        {
	            // now is refreshed on each directory visit, so file age is measured against the
	            // moment that directory is listed.
	            now = Calendar.getInstance();
	            
	            File root = new File(path);
	            File[] files = root.listFiles();

	            if(files != null)
	            {
	                for(File f : files)
	                {
	                    if(mIsCancled)
	                        return;

                        if(f.isDirectory())
	                        cleanDir(f.getAbsolutePath());
                        else
                        {
                            long millis = now.getTimeInMillis() - f.lastModified();
                            
                            // The threshold is 604,800,000 ms: a file last modified 8 days earlier
                            // (691,200,000 ms) is deleted, one modified 6 days earlier is kept.
                            if (millis >= (7L * 24L * 60L * 60L * 1000L))
                                f.delete();
                        }
	                }
	            }
	        }

            public void run()
            {
                // mIsCleaning turns true only once run begins, so isCleaning and cancle can still
                // see false in the short gap after start.
                mIsCleaning = true;
                cleanDir(Common.SERVER_CACHE_DIR);
                mIsCleaning = false;
            }
	    };
	    
	    cacheCleaner.setPriority(Thread.MIN_PRIORITY);
	    cacheCleaner.start();
	}
	
	public static boolean isCleaning()
	{
	    return mIsCleaning;
	}
	
	/**
	 * Blocks the caller, polling every 10 ms, until the running clean returns.
	 */
	public static void cancle()
	{
	    mIsCancled = true;
	    
	    while(mIsCleaning)
	    {
	        try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
            }
	    }
	}
}
