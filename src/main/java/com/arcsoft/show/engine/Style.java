/*
 * Holds one image effect: its parameter text is read from a raw resource, parsed into Features,
 * and passed to FlawlessFaceLib as a model before a bitmap is processed. load must run first;
 * until then the parameter is null and the feature methods return null or false. For standard
 * effects each processed bitmap is saved as a JPEG named by the effect's id under
 * Common.STYLE_CACHE_DIR, which getCache reads back and invalidCache deletes. Clones and parsed
 * styles have id 0 and are non-standard, so they never cache.
 */
package com.arcsoft.show.engine;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.arcsoft.show.Common;
import com.meiren.FlawlessFace.FlawlessFaceLib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

//特效
public class Style {

	private int mNameResId;				//显示名
	/**
	 * Doubles as the effect's id and its cache filename; it is 0 for clones and parsed styles, and
	 * StyleMgr sets it to 1 for the original.
	 */
	private int mSampleResId;			//样板图
	private int mParamResId;			//参数
    private String mParam;              //特效参数，text字符串
    private boolean mIsStandard;        //内置的特效
    private Features mFeatures;			//特征

	//原图
	public static final int ORIGINAL_STYLE_ID = 1;
	
	public static final int INVALID_STYLE_ID = 0;
	
    public Style(int nameResId, int sampleResId, int paramResId, boolean isStandard) {
    	mNameResId = nameResId;
    	mSampleResId = sampleResId;
    	mParamResId = paramResId;
    	mParam = null;
    	mIsStandard = isStandard;
    }
    
    /**
     * Each line gets CRLF appended, so lines "a" and "b" give "a\r\nb\r\n". A missing resource or
     * a read error is only printed and mParam is not assigned, so no Features are built.
     */
    public void load(Context context) {
    	Resources res = context.getResources();
    	
    	StringBuffer sb = new StringBuffer();
    	InputStream is = null;
    	try {
    		is = res.openRawResource(mParamResId);
    	    BufferedReader br = new BufferedReader(new InputStreamReader(is));
    	    String line;
	        while (null != (line = br.readLine())){
	            sb.append(line+"\r\n");
	        }
	        mParam = sb.toString();
	    } catch (Resources.NotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException ioe){
	        ioe.printStackTrace();
	    } finally{
	        if (is != null){
	        	try{
	        		is.close();
	        	}
	        	catch (IOException e){
	        }
	        }
	    }
    	
    	if (mParam != null) {
    		//解析
			mFeatures = new Features();
        	mFeatures.parse(mParam);
		}
	}
    
    public int getNameResId() {
		return mNameResId;
	}

	public int getSampleResId() {
		return mSampleResId;
	}

	public String getParam() {
		return mParam;
	}

    /**
     * Any positive id passes, including ORIGINAL_STYLE_ID, even though the original's own
     * mIsStandard is false; clones and parsed styles (id 0) fail.
     */
    public static boolean isStandard(int id) {
        return id > 0;
    }
    
    public static boolean isOrginal(int id) {
    	return ORIGINAL_STYLE_ID == id;
    }
    
    public boolean isCloned() {
    	return 0 == mSampleResId;
    }
    
    public boolean isStandard() {
    	return mIsStandard;
    }
    
    public boolean isOrginal() {
    	return ORIGINAL_STYLE_ID == mSampleResId;
    }
    
    public int getId() {
    	return mSampleResId;
    }
    
    void setId(int id) {
    	mSampleResId = id;
    }
    
    void loadModel(String templateDirPath) {
        FlawlessFaceLib.LoadModel(mParam, templateDirPath);
    }

    /**
     * The listener is called on the worker thread, not the caller's, and receives the same bmp
     * object that was processed.
     */
    void process(final Bitmap bmp, final int faceIndex, final String templateDirPath, final Engine.OnProcessListener listener) {
        new Thread() {
            @Override
            public void run() {
                FlawlessFaceLib.LoadModel(mParam, templateDirPath);
                // 处理
                FlawlessFaceLib.Process(bmp, faceIndex, null);

                if (mIsStandard) {
                	saveCache(bmp);
                }
                
                if (listener != null)
                	listener.onProcessComplete(bmp);
            }
        }.start();
    }
    
    void syncProcess(Bitmap bmp, int faceIndex, String templateDirPath) {
        FlawlessFaceLib.LoadModel(mParam, templateDirPath);
        // 处理
        FlawlessFaceLib.Process(bmp, faceIndex, null);

        if (mIsStandard) {
            saveCache(bmp);
        }
	}
	
    /**
     * The path is STYLE_CACHE_DIR plus the decimal id, so styles with equal ids share one file.
     */
    private String getCacheFilename() {
    	File fCache = new File(Common.STYLE_CACHE_DIR, Integer.toString(mSampleResId));
    	return fCache.getPath();
	}
    
    private void saveCache(Bitmap bmp) {
		String fileName = this.getCacheFilename();
		File file = new File(fileName);
		if (file.exists()) {
			file.delete();
		}
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

    //本终端所生成的特效缓存文件
	public Bitmap getCache() {
		// A non-standard style, a missing file, or a decode Exception or Error (such as running
		// out of memory) all yield null.
		if (!mIsStandard) {
			return null;
		}
		
		Bitmap bmp = null;
		
		String fileName = this.getCacheFilename();
		File file = new File(fileName);
		if (!file.exists()) {
			return null;
		}
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		try {
			bmp = BitmapFactory.decodeFile(fileName, opt);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}

		return bmp;
	}

	/**
	 * Deletes the file at the id's path whatever mIsStandard is.
	 */
	public void invalidCache() {
		String fileName = this.getCacheFilename();
		File file = new File(fileName);
		if (file.exists()) {
			file.delete();
		}
	}

	public Features.FeatureBase getFeature(String name) {
		return mFeatures == null ? null : mFeatures.getFeature(name);
	}

	@Override
	public Style clone() {
		// The copy keeps only the parameter text and parses it into a new Features object; with id
		// 0 and mIsStandard false it never caches.
		Style style = new Style(0, 0, 0, false);	//display name, sample, param
		style.mParam = this.mParam;
      if (style.mParam != null) {
    	  style.mFeatures = new Features();
    	  style.mFeatures.parse(this.mParam);
      }
		return style;
	}

	public boolean isHasEnable() {
		return mFeatures == null ? false : mFeatures.isHasEnable();
	}

	public Features.FeatureBase setFeature(String param) {
		return mFeatures == null ? null : mFeatures.setFeature(param);
	}
	
	/**
	 * Builds a standalone style as clone does, but from caller-supplied text.
	 */
	public static Style parse(String param) {
		Style style = new Style(0, 0, 0, false);	//display name, sample, param
		style.mParam = param;
		//解析
		style.mFeatures = new Features();
    	style.mFeatures.parse(param);
    	
		return style;
	}

	public void logEvent() {
		if (mFeatures != null) {
			mFeatures.logEvent();
		}
	}
}
