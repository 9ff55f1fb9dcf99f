/* Stand-in for the native recorder libglshim (a device: plain stand-in). Each JNI entry point of
 * eldaro.Initializer, eldaro.NativeReceiver and eldaro.NativeRunnable hands on to a static method
 * of the Java class standin.RecorderDevice, which plays the device. */
#include <jni.h>

static jclass device;

/* FindClass from inside a native method uses the declaring class's loader (Robolectric's sandbox
 * loader), which also sees the stand-in classes. */
static jclass device_class(JNIEnv *env) {
    if (device == NULL) {
        jclass c = (*env)->FindClass(env, "standin/RecorderDevice");
        if (c == NULL) {
            return NULL;
        }
        device = (*env)->NewGlobalRef(env, c);
        (*env)->DeleteLocalRef(env, c);
    }
    return device;
}

static jmethodID method(JNIEnv *env, const char *name, const char *sig) {
    jclass c = device_class(env);
    return c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, name, sig);
}

JNIEXPORT void JNICALL Java_eldaro_Initializer_nSetContext(JNIEnv *env, jclass cls, jobject ctx) {
    jmethodID m = method(env, "setContext", "(Landroid/content/Context;)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, device, m, ctx);
}

JNIEXPORT jboolean JNICALL Java_eldaro_Initializer_nIsRecording(JNIEnv *env, jclass cls) {
    jmethodID m = method(env, "isRecording", "()Z");
    return m == NULL ? JNI_FALSE : (*env)->CallStaticBooleanMethod(env, device, m);
}

JNIEXPORT void JNICALL Java_eldaro_Initializer_nPauseRecording(JNIEnv *env, jclass cls) {
    jmethodID m = method(env, "pauseRecording", "()V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, device, m);
}

JNIEXPORT void JNICALL Java_eldaro_Initializer_nResumeRecording(JNIEnv *env, jclass cls) {
    jmethodID m = method(env, "resumeRecording", "()V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, device, m);
}

JNIEXPORT void JNICALL Java_eldaro_Initializer_nSetAudioEnabled(JNIEnv *env, jclass cls, jboolean on) {
    jmethodID m = method(env, "setAudioEnabled", "(Z)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, device, m, on);
}

JNIEXPORT void JNICALL Java_eldaro_NativeReceiver_nOnReceive(JNIEnv *env, jobject thiz, jobject ctx,
        jobject intent) {
    jmethodID m = method(env, "onReceive", "(Landroid/content/Context;Landroid/content/Intent;)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, device, m, ctx, intent);
}

JNIEXPORT void JNICALL Java_eldaro_NativeReceiver_nFinalize(JNIEnv *env, jobject thiz) {
    jmethodID m = method(env, "release", "(Ljava/lang/Object;)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, device, m, thiz);
}

JNIEXPORT void JNICALL Java_eldaro_NativeRunnable_nRun(JNIEnv *env, jobject thiz) {
    jmethodID m = method(env, "run", "(Ljava/lang/Object;)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, device, m, thiz);
}

JNIEXPORT void JNICALL Java_eldaro_NativeRunnable_nFinalize(JNIEnv *env, jobject thiz) {
    jmethodID m = method(env, "release", "(Ljava/lang/Object;)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, device, m, thiz);
}
