/*
 * Native library "b": com.telteno.common.Hmac.nativeHmacDigest(byte[] data, byte[] key).
 * The HMAC-SHA256 of data under key, computed by javax.crypto.Mac through JNI.
 */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL
Java_com_telteno_common_Hmac_nativeHmacDigest(JNIEnv *env, jclass clazz, jbyteArray data, jbyteArray key)
{
    jstring algorithm = (*env)->NewStringUTF(env, "HmacSHA256");
    jclass macClass = (*env)->FindClass(env, "javax/crypto/Mac");
    jclass keyClass = (*env)->FindClass(env, "javax/crypto/spec/SecretKeySpec");
    if (macClass == NULL || keyClass == NULL) {
        return NULL;
    }
    jmethodID getInstance = (*env)->GetStaticMethodID(env, macClass, "getInstance", "(Ljava/lang/String;)Ljavax/crypto/Mac;");
    jmethodID init = (*env)->GetMethodID(env, macClass, "init", "(Ljava/security/Key;)V");
    jmethodID doFinal = (*env)->GetMethodID(env, macClass, "doFinal", "([B)[B");
    jmethodID keyInit = (*env)->GetMethodID(env, keyClass, "<init>", "([BLjava/lang/String;)V");

    jobject mac = (*env)->CallStaticObjectMethod(env, macClass, getInstance, algorithm);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    jobject secret = (*env)->NewObject(env, keyClass, keyInit, key, algorithm);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    (*env)->CallVoidMethod(env, mac, init, secret);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    return (jbyteArray) (*env)->CallObjectMethod(env, mac, doFinal, data);
}
