/*
 * Gives the app one shared entry point to style management, a feature store and a Console that
 * does model loading, outline editing and face processing. init must be called first: it creates
 * the components on the calling thread and then starts an AsyncTask that loads styles, features
 * and the template directory text in the background. getStyleMgr and getFeatureStore block on
 * mLock until that task sets mInit, while the Console-based methods and loadModel do not wait, so
 * mTemplateDir may still be null if they run too early. The style-based and model-based process
 * calls pass the template text loaded during init.
 */
package com.arcsoft.show.engine;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.arcsoft.show.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Engine {
    
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static Engine sInstance;
    
    private Context mContext;
    
    private StyleMgr mStyleMgr;
    
    private FeatureStore mFeatureStore;
    
    private Console mConsole;
    
    /**
     * mLock guards the hand-off from the init task: the task sets mInit under it and wakes every
     * waiter in waitInit.
     */
    private final Object mLock = new Object();
    
    private boolean mInit;
    
    private String mTemplateDir;
    
    public static Engine getInstance() {
        if (sInstance == null) {
            sInstance = new Engine();
        }
        return sInstance;
    }
    
    /**
     * Clears mInit before starting the task, so a second init call makes the getters block again
     * until the reload finishes.
     */
    public void init(Context context) {
        mInit = false;
        mContext = context;
        mConsole = new Console(mContext);
        mStyleMgr = new StyleMgr();
        mFeatureStore = new FeatureStore();
        new InitSyncTask().execute(0);
    }
    
    /**
     * Loops on wait until mInit becomes true, which guards against spurious wakeups; if
     * interrupted, it returns with mInit still false.
     */
    private void waitInit() {
        try {
            synchronized (mLock) {
                while (!mInit) {
                    mLock.wait();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Blocks the calling thread until background init completes; an IllegalStateException results
     * only if waitInit returned early because of an interruption.
     */
    public StyleMgr getStyleMgr() throws IllegalStateException {
        if (!mInit) {
            waitInit();
            if (!mInit) {
                throw new IllegalStateException(
                        "mInit == false.");
            }
        }
        return mStyleMgr;
    }
    
    public FeatureStore getFeatureStore() throws IllegalStateException {
        if (!mInit) {
            waitInit();
            if (!mInit) {
                throw new IllegalStateException(
                        "mInit == false.");
            }
        }
        return mFeatureStore;
    }
    
    public int getCurrentStyleIndex() {
        return getStyleMgr().getCurrentStyleIndex();
    }
    
    public Style getStyleRandom() {
        return getStyleMgr().getStyleRandom();
    }
    
    public Style getNextStyle() {
        return getStyleMgr().getNextStyle();
    }
    
    public Style getStyle(int index) {
        return getStyleMgr().getStyle(index);
    }
    
    /**
     * The deviceid argument is not used; every call returns a new AppKey with the same fixed
     * values.
     */
    public AppKey getAppKey(String deviceid) {
        AppKey key = new AppKey();
        key.appKey = "YOUR_APP_KEY";
        key.appSecret = "YOUR_APP_SECRET";
        return key;
    }
    
    public void setOnline(boolean bOnline) {
        mConsole.setOnline(bOnline);
    }
    
    public void getOutLine(int index, float[] facefeature, int[] outlinePointNum,
            int[] outlinePoints) {
        mConsole.getOutLine(index, facefeature, outlinePointNum, outlinePoints);
    }
    
    public void setOutLine(int index, int outlinePointNum, int[] outlinePoints) {
        mConsole.setOutLine(index, outlinePointNum, outlinePoints);
    }
    
    public void loadImage(Bitmap bitmap, int[] faceCount, int[] faceOrient, int[] faceRect) {
        mConsole.loadImage(bitmap, faceCount, faceOrient, faceRect);
    }
    
    /**
     * Passes mTemplateDir without waiting for init, so this must run after the init task has
     * finished.
     */
    public void loadModel(String model) {
        mConsole.loadModel(model, mTemplateDir);
    }
    
    public void loadModel(Style style) {
        style.loadModel(mTemplateDir);
    }
    
    public String getModel() {
        return mConsole.getModel();
    }
    
    public void process(Bitmap bmp, int faceIndex, Style style, OnProcessListener l) {
        style.process(bmp, faceIndex, mTemplateDir, l);
    }
    
    public void syncProcess(Bitmap bmp, int faceIndex, Style style) {
        style.syncProcess(bmp, faceIndex, mTemplateDir);
    }
    
    public void process(Bitmap bmp, int faceIndex, String model, OnProcessListener l) {
        mConsole.process(bmp, faceIndex, model, l);
    }
    
    public void syncProcess(Bitmap bmp, int faceIndex, String model) {
        mConsole.process(bmp, faceIndex, model);
    }
    
    /**
     * Reads the raw template_dir resource line by line; if the resource is missing or reading
     * fails, mTemplateDir keeps its previous value, null on the first run.
     */
    private void getTemplateDir() {
        Resources res = mContext.getResources();
        InputStream is = null;
        try {
            is = res.openRawResource(R.raw.template_dir);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            
            StringBuffer sb = new StringBuffer();
            String line = null;
            while ((line = br.readLine()) != null) {
                // Every line, including the last, gets a trailing CRLF, so a one-line resource
                // "abc" yields "abc\r\n".
                sb.append(line + "\r\n");
            }
            
            mTemplateDir = sb.toString();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }
    
    /**
     * Returns null when the asset cannot be opened or decoded; the stream is always closed and a
     * failure to close is ignored.
     */
    public static Bitmap loadAssetIcon(AssetManager am, String file) {
        InputStream in = null;
        Bitmap bitmap = null;
        try {
            in = am.open(file);
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return bitmap;
    }
    
    public static class AppKey {
        
        public String appKey;
        
        public String appSecret;
    }
    
    private class InitSyncTask extends AsyncTask<Object, Object, Integer> {
        
        @Override
        protected void onPreExecute() {
            // Runs on the thread that called execute, so mInit is false before any background work
            // starts.
            mInit = false;
        }
        
        @Override
        protected Integer doInBackground(Object... params) {
            mStyleMgr.loadStyles(mContext);
            mFeatureStore.load(mContext);
            getTemplateDir();
            // Set only after styles, features and the template text have all been loaded, so a
            // thread woken from waitInit sees the finished components.
            synchronized (mLock) {
                mInit = true;
                mLock.notifyAll();
            }
            return 0;
        }
        
        @Override
        protected void onPostExecute(Integer result) {
        }
    }
    
    public interface OnProcessListener {
        
        /**
         * 人脸图像加工完成时执行该函数
         * 
         * @param bitmap
         *            加工完成后的人脸图像
         */
        public void onProcessComplete(Bitmap bitmap);
    }
}
