/*
 * Stand-in for the native library "safety" that com.dranevex.zhiwang.util.SafetyUtil loads (the app's own
 * library is not here). It hands out values of its own from settings, never the app's hidden ones:
 *   getSalt()               the system property "safety.salt"
 *   getPublicKey(boolean)   the system property "safety.public.key" (a Base64 X.509 RSA public key)
 * The API stand-in (stubs/java/stubs/api) sets both when it makes its key pair, so it can check the signature
 * and read the RSA-encrypted password fields. Built by build/android.sh with gcc against the JDK's JNI headers.
 */
#include <jni.h>

static jstring property(JNIEnv *env, const char *name) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
                                              "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, get,
                                                    (*env)->NewStringUTF(env, name), (*env)->NewStringUTF(env, ""));
}

JNIEXPORT jstring JNICALL Java_com_dranevex_zhiwang_util_SafetyUtil_getSalt(JNIEnv *env, jclass cls) {
    return property(env, "safety.salt");
}

JNIEXPORT jstring JNICALL Java_com_dranevex_zhiwang_util_SafetyUtil_getPublicKey(JNIEnv *env, jclass cls,
                                                                                 jboolean useDefault) {
    return property(env, "safety.public.key");
}
