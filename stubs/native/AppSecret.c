/*
 * Stand-in for the app's native library libAppSecret (its real secret is not known here).
 * RPCClient.getAppSecret returns the environment variable SHOW_APP_SECRET, or "" when it is
 * unset; RPCClient signs each request with it, and the backend stand-in checks the sign with the
 * same variable.
 */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL
Java_com_arcsoft_show_server_RPCClient_getAppSecret(JNIEnv *env, jobject thiz)
{
    const char *secret = getenv("SHOW_APP_SECRET");
    return (*env)->NewStringUTF(env, secret != NULL ? secret : "");
}
