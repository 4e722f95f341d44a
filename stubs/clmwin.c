/*
 * STAND-IN for the native library clmwin, which can't be had. It serves only
 * PackageData.getValue: the value of the environment variable named by key, or a
 * text starting with "Could not find" when there is none.
 * Build: gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *        -o libclmwin.so stubs/clmwin.c
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL
Java_com_siemens_icn_hipath_hlm_csc_clm_common_util_PackageData_getValue(JNIEnv *env, jclass cls, jstring key)
{
    const char *name = (*env)->GetStringUTFChars(env, key, NULL);
    const char *value;
    char text[512];
    jstring result;

    if (name == NULL)
        return NULL;
    value = getenv(name);
    if (value == NULL) {
        snprintf(text, sizeof text, "Could not find value for %s", name);
        value = text;
    }
    result = (*env)->NewStringUTF(env, value);
    (*env)->ReleaseStringUTFChars(env, key, name);
    return result;
}
