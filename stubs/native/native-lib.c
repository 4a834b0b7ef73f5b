/*
 * Stand-in for the library's native-lib (the JNI library that Config and SendSingleDb load).
 * It keeps no secret of its own: each native answers the value of an environment setting of the
 * run (METEOR_CLIENT_ID, METEOR_CLIENT_SECRET, METEOR_HMAC_KEY), or "" when the setting is absent.
 * Built by the pom with gcc into target/native (on java.library.path in the tests).
 */
#include <jni.h>
#include <stdlib.h>

static jstring setting(JNIEnv *env, const char *name) {
    const char *value = getenv(name);
    return (*env)->NewStringUTF(env, value != NULL ? value : "");
}

JNIEXPORT jstring JNICALL Java_com_raltatia_datacollection_Config_invokeNative9(JNIEnv *env, jclass cls) {
    return setting(env, "METEOR_CLIENT_ID");
}

JNIEXPORT jstring JNICALL Java_com_raltatia_datacollection_Config_invokeNative11(JNIEnv *env, jclass cls) {
    return setting(env, "METEOR_CLIENT_SECRET");
}

JNIEXPORT jstring JNICALL Java_com_raltatia_datacollection_sending_SendSingleDb_invokeNativePack(JNIEnv *env, jclass cls) {
    return setting(env, "METEOR_HMAC_KEY");
}
