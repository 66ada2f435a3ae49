/* Stand-in for the native "hcaptcha" library (gomobile's libgojni). It computes nothing of the
 * real one: getCaptcha returns the challenge's characters in reverse order, which the stand-in
 * game server computes the same way. */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT void JNICALL Java_hcaptcha_Hcaptcha__1init(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jstring JNICALL Java_hcaptcha_Hcaptcha_getCaptcha(JNIEnv *env, jclass cls, jstring challenge)
{
    jsize n = (*env)->GetStringLength(env, challenge);
    jchar *chars = malloc((n + 1) * sizeof(jchar));
    jsize i;
    jstring result;

    (*env)->GetStringRegion(env, challenge, 0, n, chars);
    for (i = 0; i < n / 2; i++) {
        jchar c = chars[i];
        chars[i] = chars[n - 1 - i];
        chars[n - 1 - i] = c;
    }
    result = (*env)->NewString(env, chars, n);
    free(chars);
    return result;
}
