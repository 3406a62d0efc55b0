/*
 * Stand-in for the native library ztcodec2 (com.cyvomex.ztcodec.ZtCodec2): an Opus encoder for
 * 16 kHz mono frames, handing on to Debian's libopus.
 * link: -lopus
 */
#include <jni.h>
#include <stdint.h>
#include <opus/opus.h>

JNIEXPORT jlong JNICALL Java_com_cyvomex_ztcodec_ZtCodec2_createEncoder(JNIEnv *env, jobject self) {
    int error = 0;
    OpusEncoder *encoder = opus_encoder_create(16000, 1, OPUS_APPLICATION_VOIP, &error);
    return error == OPUS_OK ? (jlong) (intptr_t) encoder : 0;
}

/* Encodes the frame in in_data (in_data_size samples, or all of in_data when it is 0) into
 * out_opus; returns the packet's length, or a negative Opus error. */
JNIEXPORT jint JNICALL Java_com_cyvomex_ztcodec_ZtCodec2_encode(JNIEnv *env, jobject self, jlong encoder,
        jshortArray in_data, jint in_data_size, jbyteArray out_opus) {
    if (encoder == 0 || in_data == NULL || out_opus == NULL) {
        return OPUS_BAD_ARG;
    }
    jint samples = in_data_size > 0 ? in_data_size : (*env)->GetArrayLength(env, in_data);
    jshort *pcm = (*env)->GetShortArrayElements(env, in_data, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, out_opus, NULL);
    int count = opus_encode((OpusEncoder *) (intptr_t) encoder, pcm, samples, (unsigned char *) out,
            (*env)->GetArrayLength(env, out_opus));
    (*env)->ReleaseShortArrayElements(env, in_data, pcm, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out_opus, out, 0);
    return count;
}

JNIEXPORT void JNICALL Java_com_cyvomex_ztcodec_ZtCodec2_destroyEncoder(JNIEnv *env, jobject self, jlong encoder) {
    if (encoder != 0) {
        opus_encoder_destroy((OpusEncoder *) (intptr_t) encoder);
    }
}
