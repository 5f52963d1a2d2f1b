/*
 * native-lib: the key getters that AppFile declares.
 * No key is written here: getAPIKey1..3 hand back, Base64-encoded as AppFile expects, the values of
 * this machine's environment variables WALLPIX_API_KEY1..3 (empty when unset); the stand-in server
 * reads the same variables. getPlayKey hands back no licence key, so billing stays unpaid.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static jstring base64_of_env(JNIEnv *env, const char *name) {
    static const char table[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    const char *value = getenv(name);
    if (value == NULL) value = "";
    size_t len = strlen(value);
    char *out = malloc(4 * ((len + 2) / 3) + 1);
    size_t o = 0;
    for (size_t i = 0; i < len; i += 3) {
        unsigned int n = (unsigned char) value[i] << 16;
        if (i + 1 < len) n |= (unsigned char) value[i + 1] << 8;
        if (i + 2 < len) n |= (unsigned char) value[i + 2];
        out[o++] = table[(n >> 18) & 63];
        out[o++] = table[(n >> 12) & 63];
        out[o++] = i + 1 < len ? table[(n >> 6) & 63] : '=';
        out[o++] = i + 2 < len ? table[n & 63] : '=';
    }
    out[o] = '\0';
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_prisanex_wallpix_AppFile_getAPIKey1(JNIEnv *env, jclass cls) {
    return base64_of_env(env, "WALLPIX_API_KEY1");
}

JNIEXPORT jstring JNICALL Java_com_prisanex_wallpix_AppFile_getAPIKey2(JNIEnv *env, jclass cls) {
    return base64_of_env(env, "WALLPIX_API_KEY2");
}

JNIEXPORT jstring JNICALL Java_com_prisanex_wallpix_AppFile_getAPIKey3(JNIEnv *env, jclass cls) {
    return base64_of_env(env, "WALLPIX_API_KEY3");
}

JNIEXPORT jstring JNICALL Java_com_prisanex_wallpix_AppFile_getPlayKey(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "");
}
