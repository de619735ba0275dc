/*
 * Exposes native face detection from the facial library, loaded once at class initialization:
 * FD_Create returns an int handle that the Process calls and FD_Destroy take.
 */
package com.arcsoft.camera.facial;

import android.graphics.Bitmap;

import com.arcsoft.camera.engine.def.MFaceResult;

public class FaceDetect {
    static{
        System.loadLibrary("facial");
    }

    static public native int FD_Create();

    static public native MFaceResult FD_Process(int handle, byte[] data, int width, int height);

    static public native MFaceResult SFD_Process(int handle, Bitmap bmp);

    static public native int FD_Destroy(int handle);

}
