/*
 * libndk: the password SecurePreferences files are opened with, handed to each class that
 * declares "private static native String invokeNativeGet()". This value is the project's own.
 */
#include <jni.h>

static const char PREFERENCES_PASSWORD[] = "tlv-prefs-5d1c8e27a94b3f60";

static jstring preferencesPassword(JNIEnv *env) {
    return (*env)->NewStringUTF(env, PREFERENCES_PASSWORD);
}

JNIEXPORT jstring JNICALL
Java_com_telvero_privatelib_api_manager_SessionManager_invokeNativeGet(JNIEnv *env, jclass cls) {
    return preferencesPassword(env);
}

JNIEXPORT jstring JNICALL
Java_com_telvero_privatelib_api_manager_AppConfigurationManager_invokeNativeGet(JNIEnv *env, jclass cls) {
    return preferencesPassword(env);
}

JNIEXPORT jstring JNICALL
Java_com_telvero_privatelib_api_manager_PlateNumbersManager_invokeNativeGet(JNIEnv *env, jclass cls) {
    return preferencesPassword(env);
}

JNIEXPORT jstring JNICALL
Java_com_telvero_privatelib_api_saver_UserAccountSaver_invokeNativeGet(JNIEnv *env, jclass cls) {
    return preferencesPassword(env);
}

JNIEXPORT jstring JNICALL
Java_com_telvero_privatelib_api_saver_UserLoginInformationSaver_invokeNativeGet(JNIEnv *env, jclass cls) {
    return preferencesPassword(env);
}
