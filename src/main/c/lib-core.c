// Native part of com.sollatra.voicerecorder.core.NativeCore (System.loadLibrary("-core")).
// Applies the recording gain to 16-bit PCM in place and measures the block: out[0] is the peak
// |sample| of the whole block, out[1..R] the peaks of R equal consecutive slices (R = slots).
// gcc: -lm

#include <jni.h>
#include <math.h>

// Set by configure; the state is global, as the callers use one recorder or converter at a time.
static double gain_factor = 1.0;
static int slot_count = 1;

JNIEXPORT void JNICALL
Java_com_sollatra_voicerecorder_core_NativeCore_configure(JNIEnv *env, jclass cls, jdouble gain, jint slots)
{
    gain_factor = pow(10.0, gain / 20.0);
    slot_count = slots > 0 ? slots : 1;
}

static short amplify(int sample)
{
    double v = sample * gain_factor;
    v = v < 0 ? v - 0.5 : v + 0.5;
    if (v > 32767)
        return 32767;
    if (v < -32768)
        return -32768;
    return (short) v;
}

static int peak_of(const short *pcm, int from, int to)
{
    int peak = 0;
    int i;
    for (i = from; i < to; i++) {
        int a = pcm[i] < 0 ? -pcm[i] : pcm[i];
        if (a > peak)
            peak = a;
    }
    return peak > 32767 ? 32767 : peak;
}

static void process(short *pcm, int count, jshort *out, int outCount)
{
    int i;
    if (gain_factor != 1.0) {
        for (i = 0; i < count; i++)
            pcm[i] = amplify(pcm[i]);
    }
    if (outCount < 1)
        return;
    out[0] = (jshort) peak_of(pcm, 0, count);
    // Slots beyond out.length are not written: the converter passes short[2] whatever it configured.
    int slots = slot_count < outCount - 1 ? slot_count : outCount - 1;
    for (i = 0; i < slots; i++)
        out[1 + i] = (jshort) peak_of(pcm, (int) ((long) count * i / slots), (int) ((long) count * (i + 1) / slots));
}

JNIEXPORT void JNICALL
Java_com_sollatra_voicerecorder_core_NativeCore_processAudio(JNIEnv *env, jclass cls, jbyteArray input, jshortArray output)
{
    int bytes = (*env)->GetArrayLength(env, input);
    int outCount = (*env)->GetArrayLength(env, output);
    jbyte *data = (*env)->GetByteArrayElements(env, input, NULL);
    jshort *out = (*env)->GetShortArrayElements(env, output, NULL);
    // 16-bit little-endian PCM read as native shorts: every Android ABI and the x86-64 host are little-endian.
    process((short *) data, bytes / 2, out, outCount);
    (*env)->ReleaseShortArrayElements(env, output, out, 0);
    (*env)->ReleaseByteArrayElements(env, input, data, 0);
}

JNIEXPORT void JNICALL
Java_com_sollatra_voicerecorder_core_NativeCore_processAudioShort(JNIEnv *env, jclass cls, jshortArray input, jshortArray output)
{
    int count = (*env)->GetArrayLength(env, input);
    int outCount = (*env)->GetArrayLength(env, output);
    jshort *pcm = (*env)->GetShortArrayElements(env, input, NULL);
    jshort *out = (*env)->GetShortArrayElements(env, output, NULL);
    process(pcm, count, out, outCount);
    (*env)->ReleaseShortArrayElements(env, output, out, 0);
    (*env)->ReleaseShortArrayElements(env, input, pcm, 0);
}
