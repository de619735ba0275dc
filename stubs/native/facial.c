/*
 * Stand-in for libfacial, the vendor's native face detector behind
 * com.arcsoft.camera.facial.FaceDetect, which cannot be had here. It is a plain detector: any
 * image of at least 64x64 pixels has one upright face, a square over its middle half; smaller
 * images have none. Results are com.arcsoft.camera.engine.def.MFaceResult objects built through
 * JNI; a Bitmap's size is read through its Java methods getWidth and getHeight.
 */
#include <jni.h>

#define MIN_SIZE 64

static jint next_handle = 0;

static jobject make_result(JNIEnv *env, jint width, jint height) {
	jclass cls = (*env)->FindClass(env, "com/arcsoft/camera/engine/def/MFaceResult");
	if (cls == NULL) {
		return NULL;
	}
	jobject res = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	if (res == NULL) {
		return NULL;
	}
	jint n = (width >= MIN_SIZE && height >= MIN_SIZE) ? 1 : 0;
	jintArray rect = (*env)->NewIntArray(env, 4 * n);
	jintArray orient = (*env)->NewIntArray(env, n);
	if (rect == NULL || orient == NULL) {
		return NULL;
	}
	if (n == 1) {
		jint side = (width < height ? width : height) / 2;
		jint r[4];
		r[0] = (width - side) / 2;
		r[1] = (height - side) / 2;
		r[2] = r[0] + side;
		r[3] = r[1] + side;
		jint o = 1; /* upright */
		(*env)->SetIntArrayRegion(env, rect, 0, 4, r);
		(*env)->SetIntArrayRegion(env, orient, 0, 1, &o);
	}
	(*env)->SetIntField(env, res, (*env)->GetFieldID(env, cls, "facenumber", "I"), n);
	(*env)->SetObjectField(env, res, (*env)->GetFieldID(env, cls, "faceRect", "[I"), rect);
	(*env)->SetObjectField(env, res, (*env)->GetFieldID(env, cls, "faceOrient", "[I"), orient);
	return res;
}

JNIEXPORT jint JNICALL Java_com_arcsoft_camera_facial_FaceDetect_FD_1Create(JNIEnv *env, jclass clazz) {
	return ++next_handle;
}

/* A preview frame: only its size matters here. */
JNIEXPORT jobject JNICALL Java_com_arcsoft_camera_facial_FaceDetect_FD_1Process(JNIEnv *env, jclass clazz,
		jint handle, jbyteArray data, jint width, jint height) {
	return make_result(env, width, height);
}

JNIEXPORT jobject JNICALL Java_com_arcsoft_camera_facial_FaceDetect_SFD_1Process(JNIEnv *env, jclass clazz,
		jint handle, jobject bitmap) {
	if (bitmap == NULL) {
		return NULL;
	}
	jclass bcls = (*env)->GetObjectClass(env, bitmap);
	jint width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bcls, "getWidth", "()I"));
	jint height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bcls, "getHeight", "()I"));
	if ((*env)->ExceptionCheck(env)) {
		return NULL;
	}
	return make_result(env, width, height);
}

JNIEXPORT jint JNICALL Java_com_arcsoft_camera_facial_FaceDetect_FD_1Destroy(JNIEnv *env, jclass clazz, jint handle) {
	return 0;
}
