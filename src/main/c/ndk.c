/*
 * The native library "ndk" that the savers and managers load: each invokeNativeGet() hands their
 * SecurePreferences its key. The key is not known here and none is put in its place: each returns NULL,
 * and SecurePreferences then makes and keeps a key of its own.
 */
#include <jni.h>

#define NATIVE_GET(cls) \
    JNIEXPORT jstring JNICALL Java_com_telvero_privatelib_api_##cls##_invokeNativeGet(JNIEnv *env, jclass c) { \
        return NULL; \
    }

NATIVE_GET(saver_CommonDataSaver)
NATIVE_GET(saver_UserLoginInformationSaver)
NATIVE_GET(saver_UserAccountSaver)
NATIVE_GET(manager_AppConfigurationManager)
NATIVE_GET(manager_BaseSessionManager)
NATIVE_GET(manager_PlateNumbersManager)
