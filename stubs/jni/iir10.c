/*
 * Stand-in for the native library iir10 (iflytek.voice.iir.IIRapi): gender and age detection.
 * It decodes an utterance's ICO frames (ico.h), measures the pitch of its voiced stretches by
 * autocorrelation and scores gender and age from it with the settings of its two resource
 * files, conf/vspp.cfu (the analysis) and resource/TVRes.bin (the score model), both key=value
 * text. getResult answers the JSON that IIRResult reads.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "ico.h"

#define MAX_SAMPLES (16000 * 30)
#define WINDOW 640

static int ready;
static double pitch_min, pitch_max, voiced_rms;
static double gender_split_hz, gender_width_hz, child_hz, age_width_hz, elder_jitter;
static ico_state decoder;
static short *audio;
static int audio_len;
static char result[512];

/* reads key=value lines; 0 when the file can't be read */
static int read_settings(const char *path, const char **keys, double **values, int count) {
    FILE *file = fopen(path, "r");
    if (file == NULL) return 0;
    char line[256];
    while (fgets(line, sizeof line, file)) {
        for (int k = 0; k < count; k++) {
            size_t n = strlen(keys[k]);
            if (strncmp(line, keys[k], n) == 0 && line[n] == '=') *values[k] = atof(line + n + 1);
        }
    }
    fclose(file);
    return 1;
}

JNIEXPORT jint JNICALL Java_iflytek_voice_iir_IIRapi_init(JNIEnv *env, jclass c, jstring resPath, jstring resName) {
    const char *dir = (*env)->GetStringUTFChars(env, resPath, NULL);
    const char *name = (*env)->GetStringUTFChars(env, resName, NULL);
    char path[1024];
    const char *conf_keys[] = {"pitch_min", "pitch_max", "voiced_rms"};
    double *conf_values[] = {&pitch_min, &pitch_max, &voiced_rms};
    const char *model_keys[] = {"gender_split_hz", "gender_width_hz", "child_hz", "age_width_hz", "elder_jitter"};
    double *model_values[] = {&gender_split_hz, &gender_width_hz, &child_hz, &age_width_hz, &elder_jitter};
    snprintf(path, sizeof path, "%sconf/vspp.cfu", dir);
    int ok = read_settings(path, conf_keys, conf_values, 3);
    snprintf(path, sizeof path, "%sresource/%s", dir, name);
    ok = ok && read_settings(path, model_keys, model_values, 5);
    (*env)->ReleaseStringUTFChars(env, resPath, dir);
    (*env)->ReleaseStringUTFChars(env, resName, name);
    if (!ok || pitch_min <= 0 || pitch_max <= pitch_min || gender_width_hz <= 0 || age_width_hz <= 0) {
        return -1;
    }
    if (audio == NULL) audio = malloc(sizeof(short) * MAX_SAMPLES);
    audio_len = 0;
    ready = 1;
    return 0;
}

/* flag 0 starts an utterance, 2 continues it, 1 ends it */
JNIEXPORT jint JNICALL Java_iflytek_voice_iir_IIRapi_writeAudio(JNIEnv *env, jclass c, jbyteArray buff,
        jint offset, jint length, jint flag) {
    if (!ready) return -1;
    if (flag == 0) {
        ico_reset(&decoder);
        audio_len = 0;
    }
    jbyte *data = (*env)->GetByteArrayElements(env, buff, NULL);
    unsigned char pcm[ICO_PCM_FRAME];
    for (int i = offset; i + ICO_CODED_FRAME <= offset + length && audio_len + ICO_SAMPLES <= MAX_SAMPLES;
            i += ICO_CODED_FRAME) {
        ico_decode(&decoder, (unsigned char *) data + i, pcm);
        for (int k = 0; k < ICO_SAMPLES; k++) audio[audio_len++] = (short) (pcm[2 * k] | (pcm[2 * k + 1] << 8));
    }
    (*env)->ReleaseByteArrayElements(env, buff, data, JNI_ABORT);
    return 0;
}

/* the pitch of one window by normalised autocorrelation, 0 when unvoiced */
static double window_pitch(const short *x) {
    double energy = 0;
    for (int i = 0; i < WINDOW; i++) energy += (double) x[i] * x[i];
    if (sqrt(energy / WINDOW) < voiced_rms) return 0;
    int min_lag = (int) (16000 / pitch_max), max_lag = (int) (16000 / pitch_min);
    double best = 0;
    int best_lag = 0;
    for (int lag = min_lag; lag <= max_lag && lag < WINDOW / 2; lag++) {
        double sum = 0, e1 = 0, e2 = 0;
        for (int i = 0; i + lag < WINDOW; i++) {
            sum += (double) x[i] * x[i + lag];
            e1 += (double) x[i] * x[i];
            e2 += (double) x[i + lag] * x[i + lag];
        }
        double r = sum / (sqrt(e1 * e2) + 1e-9);
        if (r > best * 1.02) {
            best = r;
            best_lag = lag;
        }
    }
    return best > 0.5 ? 16000.0 / best_lag : 0;
}

static double sigmoid(double x) {
    return 1 / (1 + exp(-x));
}

JNIEXPORT jstring JNICALL Java_iflytek_voice_iir_IIRapi_getResult(JNIEnv *env, jclass c) {
    double sum = 0, squares = 0;
    int voiced = 0;
    for (int start = 0; ready && start + WINDOW <= audio_len; start += WINDOW / 2) {
        double f0 = window_pitch(audio + start);
        if (f0 > 0) {
            sum += f0;
            squares += f0 * f0;
            voiced++;
        }
    }
    if (voiced == 0) {
        strcpy(result, "{\"rlt\":[]}");
    } else {
        double f0 = sum / voiced;
        double jitter = sqrt(fmax(squares / voiced - f0 * f0, 0)) / f0;
        double female = sigmoid((f0 - gender_split_hz) / gender_width_hz);
        double children = sigmoid((f0 - child_hz) / age_width_hz);
        double old = (1 - children) * sigmoid((jitter - elder_jitter) * 50);
        double young = 1 - children - old;
        snprintf(result, sizeof result,
                "{\"rlt\":[{\"pitch\":%.1f,\"segment\":[{\"genderType\":%d,\"male_score\":%.4f,\"female_score\":%.4f},"
                "{\"age\":%d,\"children_score\":%.4f,\"young_middle_score\":%.4f,\"old_score\":%.4f}]}]}",
                f0, female >= 0.5 ? 1 : 0, 1 - female, female,
                children > young && children > old ? 0 : (young > old ? 1 : 2), children, young, old);
    }
    return (*env)->NewStringUTF(env, result);
}

JNIEXPORT jint JNICALL Java_iflytek_voice_iir_IIRapi_unInit(JNIEnv *env, jclass c) {
    ready = 0;
    audio_len = 0;
    return 0;
}
