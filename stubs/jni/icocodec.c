/*
 * Stand-in for the native libraries icocodec and icoencodec (ICOCodec and ICOenCodec): the
 * ICO codec of ico.h behind their JNI methods. This one source builds both libraries, each
 * with only its own class's methods.
 * libraries: icocodec icoencodec
 */
#include <jni.h>
#include "ico.h"

static ico_state encoder, decoder;

#define ICO_METHODS(CLASS)                                                                  \
JNIEXPORT void JNICALL Java_com_iflytek_xiri_tool_##CLASS##_initCodec(JNIEnv *env, jclass c, jint mode) { \
    if (mode == 1) ico_reset(&encoder); else ico_reset(&decoder);                           \
}                                                                                           \
JNIEXPORT void JNICALL Java_com_iflytek_xiri_tool_##CLASS##_reset(JNIEnv *env, jclass c, jint mode) { \
    if (mode == 1) ico_reset(&encoder); else ico_reset(&decoder);                           \
}                                                                                           \
JNIEXPORT jboolean JNICALL Java_com_iflytek_xiri_tool_##CLASS##_encode(JNIEnv *env, jclass c, jbyteArray in, jbyteArray out) { \
    return convert(env, in, out, ICO_PCM_FRAME, ICO_CODED_FRAME, 1);                        \
}                                                                                           \
JNIEXPORT jboolean JNICALL Java_com_iflytek_xiri_tool_##CLASS##_decode(JNIEnv *env, jclass c, jbyteArray in, jbyteArray out) { \
    return convert(env, in, out, ICO_CODED_FRAME, ICO_PCM_FRAME, 0);                        \
}                                                                                           \
JNIEXPORT jint JNICALL Java_com_iflytek_xiri_tool_##CLASS##_getEncodeFrameSize(JNIEnv *env, jclass c) { \
    return ICO_CODED_FRAME;                                                                 \
}                                                                                           \
JNIEXPORT jint JNICALL Java_com_iflytek_xiri_tool_##CLASS##_getDecodeFrameSize(JNIEnv *env, jclass c) { \
    return ICO_PCM_FRAME;                                                                   \
}

/* one frame: false when an array is missing or too short */
static jboolean convert(JNIEnv *env, jbyteArray in, jbyteArray out, int inSize, int outSize, int encode) {
    if (in == NULL || out == NULL || (*env)->GetArrayLength(env, in) < inSize
            || (*env)->GetArrayLength(env, out) < outSize) {
        return JNI_FALSE;
    }
    jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
    if (encode) {
        ico_encode(&encoder, (const unsigned char *) src, (unsigned char *) dst);
    } else {
        ico_decode(&decoder, (const unsigned char *) src, (unsigned char *) dst);
    }
    (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, dst, 0);
    return JNI_TRUE;
}

#ifdef LIBRARY_icocodec
ICO_METHODS(ICOCodec)
#endif
#ifdef LIBRARY_icoencodec
ICO_METHODS(ICOenCodec)
#endif
