/*
 * Stand-in for the game's native engine (libgame.so), which can't be had here. It implements the
 * native methods that the Java side declares and logs what each received through
 * android.util.Log under the tag "GameEngine".
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void engine_log(JNIEnv *env, const char *text)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "GameEngine"),
        (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_com_valbezo_VoiceBridge_nativeAttach(JNIEnv *env, jclass type,
    jboolean vivoxAvailable, jboolean microphoneAvailable)
{
    char line[64];
    snprintf(line, sizeof line, "attach vivox=%d microphone=%d", vivoxAvailable, microphoneAvailable);
    engine_log(env, line);
}

JNIEXPORT void JNICALL Java_com_valbezo_VoiceBridge_nativeState(JNIEnv *env, jclass type,
    jboolean joined, jboolean microphoneAvailable)
{
    char line[64];
    snprintf(line, sizeof line, "state joined=%d microphone=%d", joined, microphoneAvailable);
    engine_log(env, line);
}

JNIEXPORT void JNICALL Java_com_valbezo_NativeInputConnection_nativeCommitText(JNIEnv *env,
    jobject self, jstring text)
{
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    size_t size = strlen(chars) + 16;
    char *line = malloc(size);
    snprintf(line, size, "commitText %s", chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    engine_log(env, line);
    free(line);
}

JNIEXPORT void JNICALL Java_com_valbezo_FakeEditText_onNativeKeyDown(JNIEnv *env, jobject self, jint keyCode)
{
    char line[32];
    snprintf(line, sizeof line, "keyDown %d", keyCode);
    engine_log(env, line);
}

JNIEXPORT void JNICALL Java_com_valbezo_FakeEditText_onNativeKeyUp(JNIEnv *env, jobject self, jint keyCode)
{
    char line[32];
    snprintf(line, sizeof line, "keyUp %d", keyCode);
    engine_log(env, line);
}
