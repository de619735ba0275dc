/*
 * Stand-in for libarcplatform, the vendor's native platform library, which cannot be had here.
 * MyApplication loads it at start; nothing in Java calls into it, so it only has to load.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	return JNI_VERSION_1_6;
}
