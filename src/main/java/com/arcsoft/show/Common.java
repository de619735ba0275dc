/*
 * Holds constants shared across the app and small static helpers that do not depend on each other.
 * The paths are built once, when the class loads, from the external storage root, with a
 * dot-prefixed cache folder for styles, server data and temporary image files. The helpers empty
 * folders recursively (on a background thread for the style cache), make random digit strings,
 * derive a device id from the Wi-Fi MAC address with a random fallback, center-crop and resize
 * bitmaps, and compute grid cell widths.
 */
package com.arcsoft.show;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.Random;

public class Common {
	public static final int CACHE_SIZE_DISPLAY		   = 50;
	/**
	 * Read once at class load; every path below is derived from it and does not change afterwards.
	 */
	public static final String SDCARD_DIR              = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String CACHE_DIR               = new File(SDCARD_DIR, ".arcshow").getPath();
	public static final String STYLE_CACHE_DIR         = new File(CACHE_DIR, "styles").getPath();
	public static final String SERVER_CACHE_DIR        = new File(CACHE_DIR, "server").getPath();
	public static final String SRC_CACHE_FILE          = new File(CACHE_DIR, "src.jpg").getPath();
	public static final String SRC_CACHE_SHARE_TEMP    = new File(CACHE_DIR, "share_temp.jpg").getPath();
	public static final String CACHE_BEAUTIFY_WEAK 	   = new File(CACHE_DIR, "weak.dat").getPath();
	public static final String CACHE_BEAUTIFY_NORMAL   = new File(CACHE_DIR, "normal.dat").getPath();
	public static final String CACHE_BEAUTIFY_STRONG   = new File(CACHE_DIR, "strong.dat").getPath();
	
	//export keypoints to the file
	public static final String KEY_POINT_OUTPUT        = new File(SDCARD_DIR, "key_point_output.txt").getPath();
	/////////////活动规则///////////////////////////////////////////////////////
	public static final int IS_BLACK_LIST = -101; 					 //当前用户被后台列为黑名单
	public static final int MAX_NUMBER_PHOTO = -100; 				 //活动期间达到其最大投票数不能再投了
	/////////////活动规则结束///////////////////////////////////////////////////////
	
	public static final int REQUEST_MAKEUP      	   = 257;
	public static final int REQUEST_DETECT      	   = 258;
	public static final int REQUEST_SELECT_PHOTO 	   = 259;
	public static final int REQUEST_BEAUTIFY  		   = 260;
	public static final int REQUEST_TAKE_PHOTO 		   = 261;
	public static final int REQUEST_SHARE       	   = 262;
	public static final int REQUEST_CAMERA_FIX  	   = 263;
	public static final int REQUEST_LOGIN       	   = 264;
	public static final int REQUEST_VOTE        	   = 265;
	public static final int REQUEST_SEARCH			   = 272;
	public static final int REQUEST_TAKE_PRIZE		   = 273;//get the prize


	
	public static final int RESULT_BACK_TO_HOME 	   = 513;
	public static final int RESULT_BACK_TO_CAREMA 	   = 514;
	public static final int RESULT_BACK_TO_SELFSHOW	   = 515;
	public static final int RESULT_LOGIN        	   = 516;
	public static final int RESULT_DELETE			   = 517;
	public static final int RESULT_VOTE        	   	   = 518;
	public static final int RESULT_LOAD_NEXT		   = 519;
	
	public static final String EXTRA_SOURCE            = "source";
	public static final String EXTRA_FILE_NAME         = "filename";
	public static final String EXTRA_PREVIEW_FIX       = "preview_fix";
	public static final String EXTRA_CAPTURE_FIX       = "capture_fix";
	public static final String EXTRA_STYLE_INDEX       = "style_index";
	public static final String EXTRA_OUTLINE_POINTS    = "points";
	public static final String EXTRA_IS_SHARE_TO_LOGIN = "is_share_to_login";
	public static final String EXTRA_IS_FROM_CAMERA    = "is_from_camera";
	public static final String EXTRA_IS_FROM_GALLERY   = "is_from_gallery";
	public static final String EXTRA_IS_FROM_VOTE      = "is_from_vote";
	public static final String EXTRA_IS_FROM_SELFSHOW  = "is_from_selfshow";
	public static final String EXTRA_IS_FROM_FRAGMENTWEEKLY  = "is_from_fragmentWeekly";
	public static final String EXTRA_IS_FROM_SEARCH    = "is_from_search";
	
	
	public static final String EXTRA_IS_SAMPLE         = "is_sample";
	public static final String EXTRA_IS_MY_PHOTOS      = "is_my_photos";
	public static final String EXTRA_IS_MY_PAGE_COUNT  = "is_my_pageCount";
	public static final String EXTRA_INDEX             = "index";
	public static final String EXTRA_CHAMPION_ID       = "champion_id";
	public static final String EXTRA_PHOTO_ID          = "photo_id";
	public static final String EXTRA_SAMPLE_ID         = "sample_id";
	public static final String EXTRA_NICKNAME          = "nickname";
	public static final String EXTRA_NEED_AUTO_SAVE    = "need_auto_save";
	public static final String EXTRA_SELECT_FACEID     = "faceid";
	public static final String EXTRA_SEARCH_KEY		   = "search_key";
	public static final String EXTRA_SHOW_ACTIONS      = "show_actions";
	
	public static final String FLURRY_KEY              = "YOUR_FLURRY_KEY";
	
	public static final int PAGE_SIZE = 24;
	public static final int PAGE_SIZE2 = 33;
	

	
	public static final int SOURCE_UNKNOWN = 0;
	public static final int SOURCE_ALBUM   = 1;
	public static final int SOURCE_MODEL   = 2;
	public static final int SOURCE_CAPTURE = 3;
	public static final int SOURCE_BEAUTY  = 4;
	
	//weekly fragment
	public static final int FRAGMENTWEEKLY_LOGIN   = 5;
	public static final int FRAGMENTWEEKLY_PK = 6;
	
	public static final int  CACHE_SIZE_CHAMPION = 0;
	public static final int  CACHE_SIZE_VOTE = 0;
	public static final int  CACHE_SIZE_GRID_VIEW_REMAIN = 0;
	public static final int  CACHE_SIZE_VOTE_REMAIN = 0;

	public static final int MAX_PHOTO_WIDTH            = 1024;
	public static final int MAX_PHOTO_HEIGHT           = 1024;
	
	//for search photo
	public static final int COLUMN_SEARCH_PHOTOS = 3;
	public static final int COLUMN_HOT_PHOTOS = 3;
	
	//==================change these feature to enable/disable some function==========
    public static final boolean SUPPORT_ADMIN_DELETE = false;
	
	public static final boolean SUPPORT_ADJUST_MAKEUP_PARAM=true;
	
	/**
	 * Returns at once; the deletion runs on a new thread, so the caller cannot tell when the cache
	 * is empty.
	 */
	public static void clearStylesCache(){
		new Thread(){
			@Override
			public void run(){
				File file = new File(STYLE_CACHE_DIR);
				deleteFolderFiles(file);
			}
		}.start();
	}
	
	/**
	 * Deletes everything inside file but not file itself; each subfolder is emptied recursively
	 * before its own delete, because File.delete fails on a non-empty directory. A null, missing
	 * or non-directory argument and a null listFiles result do nothing, and failed deletes are
	 * ignored.
	 */
	public static void deleteFolderFiles(File file) { 
	     if(file != null && file.exists() && file.isDirectory()){ 
	      File[] files = file.listFiles(); 
	      
	      if(files != null){
		      for( int i = 0; i < files.length; i++) { 
		       
		       if (files[i].isDirectory()) { 
		         deleteFolderFiles(files[i]); // 递规的方式删除文件夹 
		         files[i].delete(); // 删除完里面所有内容 
		       }else { 
		         files[i].delete();   // 删除文件 
		       } 
		      }
	      } 
	     } 
	  } 
	
	/**
	 * nextInt(10) yields 0 to 9, so the abs and the range check never reject a value and each pass
	 * appends one digit; a pwd_len of zero or less returns an empty string, and 4 might give
	 * "0381".
	 */
	public static String genRandomNum(int pwd_len) {
		final int maxNum = 10;
		int i;
		int count = 0;
		char[] str = { '0', '1', '2', '3', '4',
				       '5', '6', '7', '8', '9'
				     };

		StringBuffer pwd = new StringBuffer("");
		Random r = new Random();
		while (count < pwd_len) {
			i = Math.abs(r.nextInt(maxNum));
			if (i >= 0 && i < str.length) {
				pwd.append(str[i]);
				count++;
			}
		}
		return pwd.toString();
	}
	
	/**
	 * Uses the Wi-Fi MAC address with each ':' turned into '_'; when no address is available it
	 * returns 16 random digits, drawn anew on each call.
	 */
	public static String getDeviceId(Context context){
	    String mac_addr = null;
	    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    WifiInfo info = wifi.getConnectionInfo();
	    if(info!=null){
	       mac_addr = info.getMacAddress();
	    }
	    
	    if(mac_addr==null || mac_addr.length()==0){
	    	mac_addr=genRandomNum(16);
	    }else{
	    	mac_addr=mac_addr.replaceAll(":", "_");
	    }
	    
	    return mac_addr;	    
	}
	
	//fit the bitmap to the give size.
	public static Bitmap getFitOutBitmap(Bitmap bmpInput, int nWidth, int nHeight)
	{
		// Center-crops and scales to exactly nWidth by nHeight. Returns null for a null input, a
		// non-positive size or a failed allocation, and returns the input itself, not a copy, when
		// the size already matches.
		Bitmap bmpOut = null;
		if(bmpInput!=null && nWidth>0 && nHeight>0){
		    int outWidth = 0;
			int outHeight = 0;
			int inWidth = bmpInput.getWidth();
			int inHeight = bmpInput.getHeight();
			if(inWidth!=nWidth || inHeight!=nHeight){
			    outWidth = nWidth;
			    outHeight = nHeight;
				Paint controlPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
				
			    try
			    {
			    	bmpOut = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
			    }
			    catch (OutOfMemoryError oomE)
			    {
			    	oomE.printStackTrace();
			    	return null;
			    }
				
				Canvas controlCanvas = new Canvas(bmpOut);
				Rect srcRect = new Rect();
				Rect dstRect = new Rect();
				float dX = 0;
				float dY = 0;
				// Compares aspect ratios without dividing, and is true when the input is wider
				// than the target. Example: 400x200 into 100x100 gives 40000 > 20000, scale 0.5
				// and dX = (400 - 200) * 0.5 = 100, so source rect (100,0,300,200) is drawn onto
				// the whole output.
				if(inWidth * outHeight > outWidth * inHeight)
				{
					//crop in x direction
					float scale = (float)outHeight/inHeight;
					dX = (inWidth-outWidth/scale)*0.5f;
				}
				else
				{
					//crop in y direction
					float scale = (float)outWidth/inWidth;
					dY = (inHeight-outHeight/scale)*0.5f;
				}
				
				// Rounded to the nearest pixel and cut equally from both sides, so the crop stays
				// centered.
				int nX = (int)(dX+0.5f);
				int nY = (int)(dY+0.5f);
				srcRect.set(nX, nY, inWidth-nX, inHeight-nY);
				dstRect.set(0, 0, outWidth, outHeight);
				controlCanvas.drawBitmap(bmpInput, srcRect, dstRect, controlPaint);
			}else{
				bmpOut=bmpInput;
			}
		}
		
		return bmpOut;
	}
	
	/**
	 * Folder named after the app_name string resource, placed in the external storage root.
	 */
	public static String getSaveDir(Context context){
		return new File(SDCARD_DIR, context.getString(R.string.app_name)).getPath();
	}
	
	/**
	 * Width of one grid cell when columnCount cells share containWidth with a gap of space before,
	 * between and after them, columnCount + 1 gaps in all. Example: 720 wide, 3 columns and space
	 * 10 give (720 - 40) / 3 = 226 after integer division; a zero width or column count returns 0.
	 */
	public static int getEntryWidth(int containWidth, int columnCount, int space){
		int entryWidth = 0;
		if(containWidth != 0 && columnCount != 0){
			int temp = 0;
			//number of spacings between and around the columns
			if(Build.VERSION.SDK_INT < 16){
				temp = columnCount - 1 + 2;
			}else{
				temp = columnCount + 1;
			}
			
			entryWidth = (containWidth - space*temp)/columnCount;
		}
		
		return entryWidth;
	}
}
