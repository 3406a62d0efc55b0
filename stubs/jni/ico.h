/*
 * Stand-in for iFlytek's ICO speech codec (shared by the icocodec, icoencodec and iir10
 * stand-ins). A plain lossy codec of its own: continuously variable slope delta modulation,
 * one bit a sample, so one 640-byte frame of 16 kHz 16-bit PCM (320 samples) becomes one
 * 40-byte frame and back. Encoder and decoder keep their state from frame to frame; a reset
 * starts a new stream.
 */
#ifndef ICO_H
#define ICO_H

#include <string.h>

#define ICO_PCM_FRAME 640
#define ICO_CODED_FRAME 40
#define ICO_SAMPLES (ICO_PCM_FRAME / 2)

typedef struct {
    double estimate; /* the integrator both sides follow */
    double step;
    int history;     /* the last three bits */
    double smooth;   /* decoder only: output low-pass */
} ico_state;

static void ico_reset(ico_state *s) {
    memset(s, 0, sizeof(*s));
    s->step = 16;
}

/* one bit of the stream: moves the integrator as both sides do */
static void ico_step(ico_state *s, int bit) {
    s->history = ((s->history << 1) | bit) & 7;
    if (s->history == 0 || s->history == 7) {
        s->step = s->step * 1.4 + 8;
        if (s->step > 12000) s->step = 12000;
    } else {
        s->step *= 0.85;
        if (s->step < 8) s->step = 8;
    }
    s->estimate += bit ? s->step : -s->step;
    s->estimate *= 0.995;
    if (s->estimate > 32767) s->estimate = 32767;
    if (s->estimate < -32768) s->estimate = -32768;
}

static void ico_encode(ico_state *s, const unsigned char *pcm, unsigned char *coded) {
    memset(coded, 0, ICO_CODED_FRAME);
    for (int i = 0; i < ICO_SAMPLES; i++) {
        short sample = (short) (pcm[2 * i] | (pcm[2 * i + 1] << 8));
        int bit = sample >= s->estimate;
        if (bit) coded[i >> 3] |= (unsigned char) (1 << (i & 7));
        ico_step(s, bit);
    }
}

static void ico_decode(ico_state *s, const unsigned char *coded, unsigned char *pcm) {
    for (int i = 0; i < ICO_SAMPLES; i++) {
        ico_step(s, (coded[i >> 3] >> (i & 7)) & 1);
        s->smooth += 0.5 * (s->estimate - s->smooth);
        short sample = (short) s->smooth;
        pcm[2 * i] = (unsigned char) (sample & 0xff);
        pcm[2 * i + 1] = (unsigned char) ((sample >> 8) & 0xff);
    }
}

#endif
