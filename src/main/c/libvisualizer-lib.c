// Native part of com.sollatra.voicerecorder.core.AudioVisualizer (System.loadLibrary("visualizer-lib")).
// amplitudesFromAudio gives the level of each of numAmplitudes equal time windows of a file, in dB of
// 16-bit PCM (20*log10 of the window's peak |sample|, 0..90.3). WAV (16-bit PCM) is read here; other
// files are decoded with FFmpeg's libavformat/libavcodec.
// gcc: -lavformat -lavcodec -lavutil -lm

#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>

#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libavutil/avutil.h>

// Error codes put in AudioVisualizerResult.errors (bit values, so getErrorCode can OR them).
#define ERROR_OPEN 1         // the file cannot be opened or read
#define ERROR_FORMAT 2       // no audio stream, or no decoder for it
#define ERROR_DECODE 4       // no audio could be decoded
#define ERROR_INTERRUPTED 8  // the listener asked to stop
#define ERROR_ARGUMENT 16    // numAmplitudes < 1 or no path
#define ERROR_MEMORY 32      // out of memory

// Peaks are first kept per CHUNK frames, so the windows can be cut once the length is known.
#define CHUNK 32

typedef struct {
    JNIEnv *env;
    jobject listener;
    jmethodID shouldInterrupt;
    int lastProgress;
    int interrupted;
    uint16_t *peaks;      // one peak per chunk
    long count, capacity; // chunks stored
    int chunkPeak;        // peak of the chunk being filled
    int chunkFrames;      // frames in it
    int framePeak;        // peak of the frame being filled, over its channels
    int channel;
    int channels;
    int sampleRate;
    long frames;
    int memoryError;
} Levels;

static void end_chunk(Levels *lv)
{
    if (lv->count == lv->capacity) {
        long capacity = lv->capacity ? lv->capacity * 2 : 65536;
        uint16_t *peaks = realloc(lv->peaks, capacity * sizeof(uint16_t));
        if (!peaks) {
            lv->memoryError = 1;
            return;
        }
        lv->peaks = peaks;
        lv->capacity = capacity;
    }
    lv->peaks[lv->count++] = (uint16_t) lv->chunkPeak;
    lv->chunkPeak = 0;
    lv->chunkFrames = 0;
}

// Takes one sample, |value| on the 16-bit scale, channels interleaved.
static void add_sample(Levels *lv, int value)
{
    if (value > lv->framePeak)
        lv->framePeak = value;
    if (++lv->channel < lv->channels)
        return;
    lv->channel = 0;
    lv->frames++;
    if (lv->framePeak > lv->chunkPeak)
        lv->chunkPeak = lv->framePeak;
    lv->framePeak = 0;
    if (++lv->chunkFrames == CHUNK)
        end_chunk(lv);
}

static int scaled(double sample)
{
    double a = fabs(sample) * 32768.0;
    return a >= 32767.0 ? 32767 : (int) (a + 0.5);
}

// Calls listener.shouldInterruptInternal(progress) whenever the percentage moves on.
static int should_stop(Levels *lv, long done, long total)
{
    int progress = total > 0 ? (int) (done * 100.0 / total) : 0;
    if (progress > 100)
        progress = 100;
    if (lv->listener == NULL || progress == lv->lastProgress)
        return lv->interrupted;
    lv->lastProgress = progress;
    if ((*lv->env)->CallBooleanMethod(lv->env, lv->listener, lv->shouldInterrupt, progress)
            || (*lv->env)->ExceptionCheck(lv->env))
        lv->interrupted = 1;
    return lv->interrupted;
}

static uint32_t le32(const unsigned char *b)
{
    return b[0] | (b[1] << 8) | (b[2] << 16) | ((uint32_t) b[3] << 24);
}

static int le16(const unsigned char *b)
{
    return b[0] | (b[1] << 8);
}

// Reads a 16-bit PCM WAV file. Returns -1 if the file is not one (then FFmpeg tries it), else an
// error code (0 = success).
static int read_wav(const char *path, Levels *lv)
{
    FILE *f = fopen(path, "rb");
    if (!f)
        return ERROR_OPEN;
    unsigned char header[12], chunk[8], fmt[16];
    int haveFormat = 0;
    if (fread(header, 1, 12, f) != 12 || memcmp(header, "RIFF", 4) != 0 || memcmp(header + 8, "WAVE", 4) != 0) {
        fclose(f);
        return -1;
    }
    fseek(f, 0, SEEK_END);
    long fileSize = ftell(f);
    fseek(f, 12, SEEK_SET);
    while (fread(chunk, 1, 8, f) == 8) {
        uint32_t size = le32(chunk + 4);
        long start = ftell(f);
        if (memcmp(chunk, "fmt ", 4) == 0) {
            if (size < 16 || fread(fmt, 1, 16, f) != 16)
                break;
            // Only plain PCM (format 1) of 16 bits; anything else goes to FFmpeg.
            if (le16(fmt) != 1 || le16(fmt + 14) != 16 || le16(fmt + 2) < 1 || le32(fmt + 4) == 0) {
                fclose(f);
                return -1;
            }
            lv->channels = le16(fmt + 2);
            lv->sampleRate = (int) le32(fmt + 4);
            haveFormat = 1;
        } else if (memcmp(chunk, "data", 4) == 0 && haveFormat) {
            // A recording still being written has size 0 in its header: read to the end of the file.
            long remaining = fileSize - start;
            long bytes = size == 0 || size > remaining ? remaining : (long) size;
            long done = 0;
            unsigned char buffer[65536];
            should_stop(lv, 0, bytes);
            while (done < bytes - 1) {
                long want = bytes - done < (long) sizeof(buffer) ? bytes - done : (long) sizeof(buffer);
                size_t got = fread(buffer, 1, want & ~1L, f);
                if (got < 2)
                    break;
                size_t i;
                for (i = 0; i + 1 < got; i += 2) {
                    int v = (short) (buffer[i] | (buffer[i + 1] << 8));
                    add_sample(lv, v < 0 ? (v == -32768 ? 32767 : -v) : v);
                }
                done += got;
                if (lv->memoryError || should_stop(lv, done, bytes))
                    break;
            }
            fclose(f);
            return 0;
        }
        // Chunks are padded to an even size.
        if (fseek(f, start + size + (size & 1), SEEK_SET) != 0)
            break;
    }
    fclose(f);
    return haveFormat ? ERROR_DECODE : -1;
}

static void add_frame(Levels *lv, const AVFrame *frame)
{
    int channels = frame->ch_layout.nb_channels;
    enum AVSampleFormat format = frame->format;
    int planar = av_sample_fmt_is_planar(format);
    enum AVSampleFormat packed = av_get_packed_sample_fmt(format);
    int n, c;
    if (channels < 1)
        return;
    lv->channels = channels;
    if (frame->sample_rate > 0)
        lv->sampleRate = frame->sample_rate;
    for (n = 0; n < frame->nb_samples; n++) {
        for (c = 0; c < channels; c++) {
            // Planar formats keep one plane per channel, packed ones interleave in plane 0.
            const uint8_t *plane = frame->extended_data[planar ? c : 0];
            long index = planar ? n : (long) n * channels + c;
            int value;
            switch (packed) {
            case AV_SAMPLE_FMT_U8:
                value = abs((plane[index] - 128) * 256);
                break;
            case AV_SAMPLE_FMT_S16:
                value = abs(((const int16_t *) plane)[index]);
                break;
            case AV_SAMPLE_FMT_S32:
                value = (int) (llabs((long long) ((const int32_t *) plane)[index]) >> 16);
                break;
            case AV_SAMPLE_FMT_S64:
                value = (int) (llabs(((const int64_t *) plane)[index] >> 48));
                break;
            case AV_SAMPLE_FMT_FLT:
                value = scaled(((const float *) plane)[index]);
                break;
            case AV_SAMPLE_FMT_DBL:
                value = scaled(((const double *) plane)[index]);
                break;
            default:
                value = 0;
                break;
            }
            add_sample(lv, value > 32767 ? 32767 : value);
        }
    }
}

// Decodes the best audio stream of any file FFmpeg reads. Returns an error code (0 = success).
static int read_ffmpeg(const char *path, Levels *lv)
{
    AVFormatContext *format = NULL;
    AVCodecContext *codec = NULL;
    AVPacket *packet = NULL;
    AVFrame *frame = NULL;
    const AVCodec *decoder = NULL;
    int error = 0;

    av_log_set_level(AV_LOG_QUIET);
    // read_wav has already opened the file, so a failure here is a format FFmpeg does not know.
    if (avformat_open_input(&format, path, NULL, NULL) < 0)
        return ERROR_FORMAT;
    int stream = -1;
    if (avformat_find_stream_info(format, NULL) >= 0)
        stream = av_find_best_stream(format, AVMEDIA_TYPE_AUDIO, -1, -1, &decoder, 0);
    if (stream < 0 || decoder == NULL) {
        avformat_close_input(&format);
        return ERROR_FORMAT;
    }
    codec = avcodec_alloc_context3(decoder);
    packet = av_packet_alloc();
    frame = av_frame_alloc();
    if (!codec || !packet || !frame) {
        error = ERROR_MEMORY;
    } else if (avcodec_parameters_to_context(codec, format->streams[stream]->codecpar) < 0
            || avcodec_open2(codec, decoder, NULL) < 0) {
        error = ERROR_FORMAT;
    } else {
        int64_t total = format->pb ? avio_size(format->pb) : 0;
        int ended = 0;
        should_stop(lv, 0, (long) total);
        while (!ended) {
            int read = av_read_frame(format, packet);
            if (read < 0) {
                // End of file (or a read error): flush the decoder.
                avcodec_send_packet(codec, NULL);
                ended = 1;
            } else if (packet->stream_index != stream) {
                av_packet_unref(packet);
                continue;
            } else {
                // A damaged packet is skipped, as players do.
                avcodec_send_packet(codec, packet);
                av_packet_unref(packet);
            }
            while (avcodec_receive_frame(codec, frame) >= 0) {
                add_frame(lv, frame);
                av_frame_unref(frame);
            }
            if (lv->memoryError)
                break;
            if (!ended && should_stop(lv, (long) avio_tell(format->pb), (long) total))
                break;
        }
        if (ended)
            should_stop(lv, (long) total, (long) total);
    }
    av_frame_free(&frame);
    av_packet_free(&packet);
    avcodec_free_context(&codec);
    avformat_close_input(&format);
    return error;
}

// Writes v with two decimals and no locale ("12.34").
static int format_level(char *out, float v)
{
    long hundredths = lroundf(v * 100.0f);
    return sprintf(out, "%ld.%02ld\n", hundredths / 100, hundredths % 100);
}

static float level_db(int peak)
{
    return (float) (20.0 * log10(peak < 1 ? 1 : peak));
}

static void set_errors(JNIEnv *env, jclass cls, jobject result, int code)
{
    char text[16];
    snprintf(text, sizeof(text), "%d", code);
    jstring errors = (*env)->NewStringUTF(env, text);
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, cls, "errors", "Ljava/lang/String;"), errors);
}

JNIEXPORT jobject JNICALL
Java_com_sollatra_voicerecorder_core_AudioVisualizer_amplitudesFromAudio(JNIEnv *env, jobject self, jstring filePath,
                                                                        jint numAmplitudes, jobject listener)
{
    jclass cls = (*env)->FindClass(env, "com/sollatra/voicerecorder/core/AudioVisualizerResult");
    if (cls == NULL)
        return NULL;
    jobject result = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    if (result == NULL)
        return NULL;
    if (filePath == NULL || numAmplitudes < 1) {
        set_errors(env, cls, result, ERROR_ARGUMENT);
        return result;
    }

    Levels lv;
    memset(&lv, 0, sizeof(lv));
    lv.env = env;
    lv.lastProgress = -1;
    lv.channels = 1;
    if (listener != NULL) {
        jclass listenerClass = (*env)->FindClass(env, "com/sollatra/voicerecorder/core/AudioVisualizerListener");
        if (listenerClass == NULL)
            return NULL;
        lv.listener = listener;
        lv.shouldInterrupt = (*env)->GetMethodID(env, listenerClass, "shouldInterruptInternal", "(I)Z");
        if (lv.shouldInterrupt == NULL)
            return NULL;
    }

    const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
    if (path == NULL)
        return NULL;
    int error = read_wav(path, &lv);
    if (error < 0)
        error = read_ffmpeg(path, &lv);
    (*env)->ReleaseStringUTFChars(env, filePath, path);
    if (lv.chunkFrames > 0)
        end_chunk(&lv);

    if ((*env)->ExceptionCheck(env)) {
        // The listener threw: let the exception through.
        free(lv.peaks);
        return NULL;
    }
    if (error == 0 && lv.memoryError)
        error = ERROR_MEMORY;
    if (error == 0 && lv.interrupted)
        error = ERROR_INTERRUPTED;
    if (error == 0 && (lv.frames == 0 || lv.sampleRate <= 0))
        error = ERROR_DECODE;
    char *text = error == 0 ? malloc((size_t) numAmplitudes * 12 + 1) : NULL;
    if (error == 0 && text == NULL)
        error = ERROR_MEMORY;
    if (error != 0) {
        free(lv.peaks);
        set_errors(env, cls, result, error);
        return result;
    }

    // Window i covers frames [i*T/N, (i+1)*T/N); a window shorter than a chunk takes its chunk.
    long total = lv.frames;
    float max = 0;
    size_t length = 0;
    int i;
    for (i = 0; i < numAmplitudes; i++) {
        long from = (long) ((double) total * i / numAmplitudes);
        long to = (long) ((double) total * (i + 1) / numAmplitudes);
        long first = from / CHUNK;
        long last = to > from ? (to - 1) / CHUNK : first;
        int peak = 0;
        long c;
        for (c = first; c <= last && c < lv.count; c++) {
            if (lv.peaks[c] > peak)
                peak = lv.peaks[c];
        }
        float level = level_db(peak);
        if (level > max)
            max = level;
        length += format_level(text + length, level);
    }
    free(lv.peaks);

    jstring amplitudes = (*env)->NewStringUTF(env, text);
    free(text);
    if (amplitudes == NULL)
        return NULL;
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, cls, "amplitudes", "Ljava/lang/String;"), amplitudes);
    (*env)->SetDoubleField(env, result, (*env)->GetFieldID(env, cls, "duration", "D"), (double) total / lv.sampleRate);
    (*env)->SetFloatField(env, result, (*env)->GetFieldID(env, cls, "max", "F"), max);
    return result;
}

// Reduces (or stretches) a level curve to about outputSize values: each output is the largest input
// of its equal share of the input, so the units stay the same.
JNIEXPORT jfloatArray JNICALL
Java_com_sollatra_voicerecorder_core_AudioVisualizer_resampleAudio(JNIEnv *env, jobject self, jfloatArray inputBuffer,
                                                                  jint inputSize, jfloat outputSize)
{
    int length = (*env)->GetArrayLength(env, inputBuffer);
    int in = inputSize < length ? inputSize : length;
    int out = (int) lroundf(outputSize);
    if (in < 0)
        in = 0;
    if (out < 1)
        out = 1;
    jfloatArray result = (*env)->NewFloatArray(env, out);
    if (result == NULL || in == 0)
        return result;
    jfloat *input = (*env)->GetFloatArrayElements(env, inputBuffer, NULL);
    jfloat *output = (*env)->GetFloatArrayElements(env, result, NULL);
    int i;
    for (i = 0; i < out; i++) {
        long from = (long) ((double) in * i / out);
        long to = (long) ((double) in * (i + 1) / out);
        float value = input[from];
        long j;
        for (j = from + 1; j < to; j++) {
            if (input[j] > value)
                value = input[j];
        }
        output[i] = value;
    }
    (*env)->ReleaseFloatArrayElements(env, result, output, 0);
    (*env)->ReleaseFloatArrayElements(env, inputBuffer, input, JNI_ABORT);
    return result;
}
