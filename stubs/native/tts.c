/*
 * Stand-in for the maker's native "tts" library (not to be had): com.jaltatix.Tts's native
 * methods, handing the speech on to Debian's espeak-ng. The speech comes out as 8 kHz 16-bit mono
 * PCM; text with Chinese characters is spoken in espeak-ng's Mandarin voice, other text in English.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <espeak-ng/speak_lib.h>

#define OUT_RATE 8000

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int synth_rate; /* espeak-ng's own sample rate, 0 until it is initialised */
static int rate = espeakRATE_NORMAL, volume = 100, pitch = 50;

/* Where one EncodeTTS call gathers its output. */
struct output {
    jbyte *buffer;
    jsize size;
    jsize length;
    double position; /* the next output sample's place in espeak-ng's samples */
    long consumed;   /* espeak-ng samples already handed over */
    short last;      /* the last sample of the previous block, for interpolation */
};

/* Resamples each block to 8 kHz by linear interpolation, never writing past the buffer's end. */
static int on_samples(short *wav, int count, espeak_EVENT *events)
{
    struct output *out = (struct output *) events->user_data;
    double step = (double) synth_rate / OUT_RATE;
    if (wav == NULL) {
        return 0;
    }
    while (out->length + 2 <= out->size) {
        double at = out->position - out->consumed;
        int index = (int) (at + 1) - 1; /* at >= -1: this rounds down */
        short before, after;
        int sample;
        if (index + 1 >= count) {
            break;
        }
        before = index < 0 ? out->last : wav[index];
        after = wav[index + 1];
        sample = (int) (before + (after - before) * (at - index));
        out->buffer[out->length++] = (jbyte) (sample & 0xff);
        out->buffer[out->length++] = (jbyte) ((sample >> 8) & 0xff);
        out->position += step;
    }
    if (count > 0) {
        out->last = wav[count - 1];
        out->consumed += count;
    }
    return out->length + 2 > out->size; /* 1 stops the synthesis once the buffer is full */
}

/* Maps the signed 16-bit scale, 0 being normal, onto [min, max] around normal. */
static int scale(jint value, int min, int normal, int max)
{
    if (value >= 0) {
        return normal + (int) ((long) value * (max - normal) / 0x7FFF);
    }
    return normal + (int) ((long) value * (normal - min) / 0x8000);
}

JNIEXPORT void JNICALL Java_com_jaltatix_Tts_SetAttributes(JNIEnv *env, jobject self,
        jint volume_value, jint speed, jint pitch_value, jint style)
{
    pthread_mutex_lock(&lock);
    volume = scale(volume_value, 0, 100, 200);
    rate = scale(speed, espeakRATE_MINIMUM, espeakRATE_NORMAL, espeakRATE_MAXIMUM);
    pitch = scale(pitch_value, 0, 50, 100);
    pthread_mutex_unlock(&lock);
}

static int has_chinese(const char *text)
{
    const unsigned char *p;
    for (p = (const unsigned char *) text; *p; p++) {
        /* CJK ideographs and punctuation start at U+2E80: three-byte UTF-8 from 0xE2 0xBA up */
        if (*p >= 0xE3 || (*p == 0xE2 && p[1] >= 0xBA)) {
            return 1;
        }
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_jaltatix_Tts_EncodeTTS(JNIEnv *env, jobject self, jstring text,
        jint len, jbyteArray buffer)
{
    struct output out;
    const char *chars;
    jint result = -1;

    if (text == NULL || buffer == NULL) {
        return -1;
    }
    chars = (*env)->GetStringUTFChars(env, text, NULL);
    memset(&out, 0, sizeof out);
    out.size = (*env)->GetArrayLength(env, buffer);
    out.buffer = (*env)->GetByteArrayElements(env, buffer, NULL);

    pthread_mutex_lock(&lock);
    if (synth_rate == 0) {
        synth_rate = espeak_Initialize(AUDIO_OUTPUT_SYNCHRONOUS, 0, NULL, 0);
        if (synth_rate > 0) {
            espeak_SetSynthCallback(on_samples);
        }
    }
    if (synth_rate > 0 && espeak_SetVoiceByName(has_chinese(chars) ? "cmn" : "en") == EE_OK) {
        espeak_SetParameter(espeakRATE, rate, 0);
        espeak_SetParameter(espeakVOLUME, volume, 0);
        espeak_SetParameter(espeakPITCH, pitch, 0);
        if (espeak_Synth(chars, strlen(chars) + 1, 0, POS_CHARACTER, 0, espeakCHARS_UTF8, NULL, &out) == EE_OK) {
            result = out.length;
        }
    } else if (synth_rate <= 0) {
        synth_rate = 0;
    }
    pthread_mutex_unlock(&lock);

    (*env)->ReleaseByteArrayElements(env, buffer, out.buffer, 0);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return result;
}
