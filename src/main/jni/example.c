/*
 * The voice effects behind MainActivity's native methods: main() loads the recorded take (a 16-bit
 * mono PCM WAV), playSound() plays an effect of it through android.media.AudioTrack and
 * saveSound() writes an effect as a WAV file.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Speed as num / den (the output is input * den / num samples long), reverse, ring modulation
 * frequency in Hz, echo delay in ms and its gain; in the order of the names array. */
typedef struct {
    int num, den, reverse;
    double ringHz;
    int echoMs;
    double echoGain;
} Effect;

static const Effect effects[] = {
    {1, 1, 0, 50, 20, 0.6},  /* Robot */
    {1, 2, 0, 0, 0, 0},      /* Giant */
    {1, 1, 0, 0, 250, 0.5},  /* Echo */
    {1, 2, 0, 30, 0, 0},     /* Monster */
    {5, 3, 0, 0, 0, 0},      /* Chipmunk */
    {1, 1, 0, 400, 0, 0},    /* Alien */
    {1, 1, 0, 0, 500, 0.6},  /* Cave */
    {1, 1, 1, 0, 0, 0},      /* Reverse */
    {9, 10, 0, 0, 0, 0},     /* Deep */
    {1, 1, 1, 0, 300, 0.5},  /* Ghost */
    {1, 1, 0, 100, 0, 0},    /* Machine */
    {1, 1, 0, 0, 80, 0.7},   /* Hall */
    {2, 1, 0, 0, 0, 0},      /* Fast */
    {1, 1, 0, 150, 60, 0.5}, /* Cyborg */
    {1, 1, 0, 0, 900, 0.5},  /* Canyon */
    {9, 5, 0, 0, 0, 0},      /* Helium */
    {1, 1, 0, 250, 400, 0.5},/* Space */
    {2, 3, 0, 0, 0, 0},      /* Bear */
    {1, 1, 1, 60, 0, 0},     /* Wizard */
    {1, 1, 0, 1000, 0, 0},   /* Insect */
    {1, 1, 0, 0, 150, 0.6},  /* Stadium */
    {1, 1, 0, 800, 30, 0.4}, /* Radio */
    {1, 2, 1, 0, 0, 0},      /* Zombie */
};
#define EFFECT_COUNT ((int) (sizeof(effects) / sizeof(effects[0])))
#define SAVE_OFFSET 100

/* android.media.AudioTrack and AudioManager constants */
#define STREAM_MUSIC 3
#define CHANNEL_OUT_MONO 4
#define ENCODING_PCM_16BIT 2
#define MODE_STATIC 0

/* The first take is loaded on the "FMOD" thread, everything else runs on the UI thread. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static short *take;
static int takeLength;
static int takeRate;
static short *saved;
static jobject track;
static int playingType = -1;
static int paused;

static short clip(double v) {
    return v > 32767 ? 32767 : v < -32768 ? -32768 : (short) v;
}

/* Renders effect type of the take into a new buffer of *length samples. */
static short *render(int type, int *length) {
    const Effect *e = &effects[type];
    int n = (int) ((long long) takeLength * e->den / e->num);
    short *out = malloc(sizeof(short) * (n > 0 ? n : 1));
    for (int i = 0; i < n; i++) {
        double pos = (double) i * e->num / e->den;
        int j = (int) pos;
        double a = take[j], b = j + 1 < takeLength ? take[j + 1] : take[j];
        out[i] = clip(a + (b - a) * (pos - j));
    }
    if (e->reverse) {
        for (int i = 0; i < n / 2; i++) {
            short t = out[i];
            out[i] = out[n - 1 - i];
            out[n - 1 - i] = t;
        }
    }
    if (e->ringHz > 0) {
        for (int i = 0; i < n; i++) {
            out[i] = clip(out[i] * sin(2 * M_PI * e->ringHz * i / takeRate));
        }
    }
    if (e->echoMs > 0) {
        int delay = e->echoMs * takeRate / 1000;
        for (int i = delay; i < n; i++) {
            out[i] = clip(out[i] + e->echoGain * out[i - delay]);
        }
    }
    *length = n;
    return out;
}

static void callTrack(JNIEnv *env, const char *method) {
    jclass cls = (*env)->GetObjectClass(env, track);
    (*env)->CallVoidMethod(env, track, (*env)->GetMethodID(env, cls, method, "()V"));
    (*env)->DeleteLocalRef(env, cls);
}

static void stopTrack(JNIEnv *env) {
    if (track != NULL) {
        callTrack(env, "stop");
        callTrack(env, "release");
        (*env)->DeleteGlobalRef(env, track);
        track = NULL;
    }
    playingType = -1;
    paused = 0;
}

/* The samples as 16-bit little-endian bytes, in a new buffer. */
static unsigned char *littleEndian(const short *samples, int length) {
    unsigned char *p = malloc(length > 0 ? length * 2 : 1);
    for (int i = 0; i < length; i++) {
        p[2 * i] = samples[i] & 0xff;
        p[2 * i + 1] = (samples[i] >> 8) & 0xff;
    }
    return p;
}

static void startTrack(JNIEnv *env, short *samples, int length) {
    jint bytes = length * 2;
    jclass cls = (*env)->FindClass(env, "android/media/AudioTrack");
    jobject local = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(IIIIII)V"),
            STREAM_MUSIC, takeRate, CHANNEL_OUT_MONO, ENCODING_PCM_16BIT, bytes > 0 ? bytes : 2, MODE_STATIC);
    jbyteArray data = (*env)->NewByteArray(env, bytes);
    unsigned char *p = littleEndian(samples, length);
    (*env)->SetByteArrayRegion(env, data, 0, bytes, (jbyte *) p);
    free(p);
    (*env)->CallIntMethod(env, local, (*env)->GetMethodID(env, cls, "write", "([BII)I"), data, 0, bytes);
    track = (*env)->NewGlobalRef(env, local);
    callTrack(env, "play");
    (*env)->DeleteLocalRef(env, data);
    (*env)->DeleteLocalRef(env, local);
    (*env)->DeleteLocalRef(env, cls);
}

static void dropTake(JNIEnv *env) {
    stopTrack(env);
    free(take);
    take = NULL;
    takeLength = 0;
}

static void freeAll(JNIEnv *env) {
    dropTake(env);
    free(saved);
    saved = NULL;
}

static unsigned int le(const unsigned char *p, int size) {
    unsigned int v = 0;
    for (int i = size - 1; i >= 0; i--) {
        v = (v << 8) | p[i];
    }
    return v;
}

/* Loads a 16-bit PCM WAV: its rate from "fmt ", its samples from "data". */
static int loadWav(const char *path) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return 0;
    }
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *buf = malloc(size > 0 ? size : 1);
    size = (long) fread(buf, 1, size, f);
    fclose(f);
    int ok = 0;
    if (size >= 12 && memcmp(buf, "RIFF", 4) == 0 && memcmp(buf + 8, "WAVE", 4) == 0) {
        long pos = 12;
        while (pos + 8 <= size) {
            long chunk = le(buf + pos + 4, 4);
            if (memcmp(buf + pos, "fmt ", 4) == 0 && pos + 16 <= size) {
                takeRate = (int) le(buf + pos + 12, 4);
            } else if (memcmp(buf + pos, "data", 4) == 0) {
                if (chunk > size - pos - 8) {
                    chunk = size - pos - 8;
                }
                takeLength = (int) (chunk / 2);
                take = malloc(sizeof(short) * (takeLength > 0 ? takeLength : 1));
                for (int i = 0; i < takeLength; i++) {
                    take[i] = (short) le(buf + pos + 8 + 2 * i, 2);
                }
                ok = takeLength > 0 && takeRate > 0;
                break;
            }
            pos += 8 + chunk + (chunk & 1);
        }
    }
    free(buf);
    if (!ok) {
        free(take);
        take = NULL;
        takeLength = 0;
    }
    return ok;
}

static void writeWav(const char *path, const short *samples, int length) {
    FILE *f = fopen(path, "wb");
    if (f == NULL) {
        return;
    }
    unsigned int bytes = length * 2;
    unsigned int fields[] = {36 + bytes, 16, 1 | (1 << 16), takeRate, takeRate * 2, 2 | (16 << 16), bytes};
    unsigned char h[44];
    memcpy(h, "RIFF", 4);
    memcpy(h + 8, "WAVEfmt ", 8);
    memcpy(h + 36, "data", 4);
    int at[] = {4, 16, 20, 24, 28, 32, 40};
    for (int k = 0; k < 7; k++) {
        for (int b = 0; b < 4; b++) {
            h[at[k] + b] = (fields[k] >> (8 * b)) & 0xff;
        }
    }
    fwrite(h, 1, 44, f);
    unsigned char *data = littleEndian(samples, length);
    fwrite(data, 1, bytes, f);
    free(data);
    fclose(f);
}

JNIEXPORT void JNICALL Java_com_valdelia_voicechanger_MainActivity_setStateCreate(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    freeAll(env);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_valdelia_voicechanger_MainActivity_setStateStart(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    if (track != NULL && paused) {
        callTrack(env, "play");
        paused = 0;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_valdelia_voicechanger_MainActivity_setStateStop(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    if (track != NULL && !paused) {
        callTrack(env, "pause");
        paused = 1;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_valdelia_voicechanger_MainActivity_setStateDestroy(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    freeAll(env);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_valdelia_voicechanger_MainActivity_main(JNIEnv *env, jobject thiz, jstring fileName) {
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    pthread_mutex_lock(&lock);
    dropTake(env);
    loadWav(path);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, fileName, path);
}

/* A toggle by type: the playing type stops, any other stops what plays and starts. */
JNIEXPORT void JNICALL Java_com_valdelia_voicechanger_MainActivity_playSound(JNIEnv *env, jobject thiz, jint type) {
    pthread_mutex_lock(&lock);
    if (take != NULL && type >= 0 && type < EFFECT_COUNT) {
        int wasPlaying = playingType == type;
        stopTrack(env);
        if (!wasPlaying) {
            int length;
            short *out = render(type, &length);
            startTrack(env, out, length);
            free(out);
            playingType = type;
        }
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_valdelia_voicechanger_MainActivity_saveSound(JNIEnv *env, jobject thiz, jint type, jstring fileName) {
    int effect = type - SAVE_OFFSET;
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    pthread_mutex_lock(&lock);
    if (take != NULL && effect >= 0 && effect < EFFECT_COUNT) {
        int length;
        free(saved);
        saved = render(effect, &length);
        writeWav(path, saved, length);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, fileName, path);
}

JNIEXPORT void JNICALL Java_com_valdelia_voicechanger_MainActivity_releaseSave(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    free(saved);
    saved = NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_valdelia_voicechanger_MainActivity_release(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    dropTake(env);
    pthread_mutex_unlock(&lock);
}
