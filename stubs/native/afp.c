/*
 * Stand-in for the native fingerprint library "afp" that
 * com.torvemex.afplib.FeatureExtractor loads. It computes a small but real
 * audio feature: for every hop of 1000 samples (one 2000-byte chunk of
 * 16-bit big-endian mono PCM, taken as 16 kHz) it windows the last two hops,
 * runs a 2048-point FFT and writes the energy of 16 log-spaced bands
 * (100 Hz to 7 kHz) in dB, one big-endian double per band.
 * stubs/java/stubs/detect/DetectServer.java computes its references the same
 * way.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *          -o target/native/libafp.so stubs/native/afp.c -lm
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <string.h>

#define LEVELS 16
#define HOP 1000
#define WIN (2 * HOP)
#define NFFT 2048
#define RATE 16000.0
#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static double hops[WIN]; /* the last two hops, oldest first */
static int hopCount = 0;
static int edges[LEVELS + 1];
static double window[WIN];

static void setup(void)
{
    int i;
    for (i = 0; i <= LEVELS; i++) {
        double hz = 100.0 * pow(70.0, (double) i / LEVELS);
        edges[i] = (int) floor(hz * NFFT / RATE + 0.5);
    }
    for (i = 0; i < WIN; i++)
        window[i] = 0.5 - 0.5 * cos(2.0 * M_PI * i / (WIN - 1));
}

/* In-place iterative radix-2 FFT. */
static void fft(double *re, double *im)
{
    int i, j, len;
    for (i = 1, j = 0; i < NFFT; i++) {
        int bit = NFFT >> 1;
        for (; j & bit; bit >>= 1)
            j ^= bit;
        j ^= bit;
        if (i < j) {
            double t = re[i]; re[i] = re[j]; re[j] = t;
            t = im[i]; im[i] = im[j]; im[j] = t;
        }
    }
    for (len = 2; len <= NFFT; len <<= 1) {
        double ang = -2.0 * M_PI / len;
        for (i = 0; i < NFFT; i += len) {
            int k;
            for (k = 0; k < len / 2; k++) {
                double wr = cos(ang * k), wi = sin(ang * k);
                double xr = re[i + k + len / 2], xi = im[i + k + len / 2];
                double tr = xr * wr - xi * wi, ti = xr * wi + xi * wr;
                re[i + k + len / 2] = re[i + k] - tr;
                im[i + k + len / 2] = im[i + k] - ti;
                re[i + k] += tr;
                im[i + k] += ti;
            }
        }
    }
}

static void putDouble(jbyte *out, double v)
{
    uint64_t bits;
    int i;
    memcpy(&bits, &v, sizeof bits);
    for (i = 0; i < 8; i++)
        out[i] = (jbyte) (bits >> (56 - 8 * i));
}

JNIEXPORT jint JNICALL
Java_com_torvemex_afplib_FeatureExtractor_initNative(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    setup();
    hopCount = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_torvemex_afplib_FeatureExtractor_getLevelCount(JNIEnv *env, jobject self)
{
    return LEVELS;
}

JNIEXPORT jint JNICALL
Java_com_torvemex_afplib_FeatureExtractor_getHopSize(JNIEnv *env, jobject self)
{
    return HOP;
}

JNIEXPORT void JNICALL
Java_com_torvemex_afplib_FeatureExtractor_removeAllHops(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    hopCount = 0;
    pthread_mutex_unlock(&lock);
}

/*
 * Takes one hop (2000 bytes). Returns the bytes written to output
 * (LEVELS * 8), or -1 while fewer than two hops are held or on bad sizes.
 */
JNIEXPORT jint JNICALL
Java_com_torvemex_afplib_FeatureExtractor_feedAndExtractNative(JNIEnv *env, jobject self,
        jbyteArray audio, jbyteArray output)
{
    jbyte pcm[2 * HOP];
    jbyte frame[LEVELS * 8];
    double re[NFFT], im[NFFT];
    int i, b;

    if (audio == NULL || output == NULL
            || (*env)->GetArrayLength(env, audio) < 2 * HOP
            || (*env)->GetArrayLength(env, output) < LEVELS * 8)
        return -1;
    (*env)->GetByteArrayRegion(env, audio, 0, 2 * HOP, pcm);

    pthread_mutex_lock(&lock);
    if (edges[LEVELS] == 0)
        setup();
    memmove(hops, hops + HOP, HOP * sizeof(double));
    for (i = 0; i < HOP; i++) {
        int16_t s = (int16_t) (((uint8_t) pcm[2 * i] << 8) | (uint8_t) pcm[2 * i + 1]);
        hops[HOP + i] = s / 32768.0;
    }
    if (hopCount < 2)
        hopCount++;
    if (hopCount < 2) {
        pthread_mutex_unlock(&lock);
        return -1;
    }
    for (i = 0; i < NFFT; i++) {
        re[i] = i < WIN ? hops[i] * window[i] : 0.0;
        im[i] = 0.0;
    }
    pthread_mutex_unlock(&lock);

    fft(re, im);
    for (b = 0; b < LEVELS; b++) {
        double energy = 0.0;
        int k;
        for (k = edges[b]; k < edges[b + 1]; k++)
            energy += re[k] * re[k] + im[k] * im[k];
        putDouble(frame + 8 * b, 10.0 * log10(energy + 1e-12));
    }
    (*env)->SetByteArrayRegion(env, output, 0, LEVELS * 8, frame);
    return LEVELS * 8;
}
