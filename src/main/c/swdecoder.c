/*
 * libswdecoder: the native side of dalvorio.tv.libffmpeg.SWDecoder. Decodes the video stream of a
 * file with FFmpeg. A frame to render goes to SWDecoder.receiveFrame as an ARGB_8888 Bitmap, a frame
 * to save is written as a PNG file and reported to SWDecoder.onSaved. Decoders live in a static
 * table and a handle is an index into it.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libavutil/display.h>
#include <libavutil/motion_vector.h>
#include <libswscale/swscale.h>

#define MAX_DECODERS 32
#define FN(name) JNICALL Java_dalvorio_tv_libffmpeg_SWDecoder__1##name

typedef struct {
    AVFormatContext *fmt;
    AVCodecContext *dec;
    AVFrame *frame;
    AVPacket *pkt;
    struct SwsContext *sws;
    jobject bitmap; /* global ref, reused while the frame size stays the same */
    int bitmap_w, bitmap_h;
    int stream, loop, motion, have, count;
    int64_t start, last_pts;
    volatile int interrupted;
    char *path;
} Decoder;

static Decoder *decoders[MAX_DECODERS];

static Decoder *get(jint h) {
    return h >= 0 && h < MAX_DECODERS ? decoders[h] : NULL;
}

static AVStream *stream(Decoder *d) {
    return d->fmt->streams[d->stream];
}

static int64_t time_us(Decoder *d) {
    return av_rescale_q(d->last_pts - d->start, stream(d)->time_base, AV_TIME_BASE_Q);
}

/* Goes to the key frame at or before the time; the next decoded frame comes from there. */
static void seek_to(Decoder *d, int64_t us) {
    av_seek_frame(d->fmt, d->stream, d->start + av_rescale_q(us, AV_TIME_BASE_Q, stream(d)->time_base),
                  AVSEEK_FLAG_BACKWARD);
    avcodec_flush_buffers(d->dec);
    d->have = 0;
}

static void rewind_stream(Decoder *d) {
    seek_to(d, 0);
    d->count = 0;
    d->last_pts = d->start;
}

/* Decodes the next frame into d->frame; 0 at the end, where a looping decoder is rewound so that
 * the next call starts over (as HWVideoDecoder's repeat reports the end and rewinds). */
static int next_frame(Decoder *d) {
    for (;;) {
        int r = avcodec_receive_frame(d->dec, d->frame);
        if (r == 0) {
            if (d->frame->best_effort_timestamp != AV_NOPTS_VALUE)
                d->last_pts = d->frame->best_effort_timestamp;
            d->count++;
            return d->have = 1;
        }
        d->have = 0;
        if (r == AVERROR_EOF && d->loop && d->count > 0) {
            rewind_stream(d);
            return 0;
        }
        if (r != AVERROR(EAGAIN))
            return 0;
        if (av_read_frame(d->fmt, d->pkt) < 0) {
            avcodec_send_packet(d->dec, NULL);
            continue;
        }
        if (d->pkt->stream_index == d->stream)
            avcodec_send_packet(d->dec, d->pkt);
        av_packet_unref(d->pkt);
    }
}

/* Decodes until the first frame at or after the time. Fails when interrupted, at the end, or
 * when a looping stream wraps around before getting there. */
static int reach(Decoder *d, int64_t us) {
    while (!d->have || time_us(d) < us) {
        int64_t before = d->have ? time_us(d) : INT64_MIN;
        if (d->interrupted || !next_frame(d) || time_us(d) < before)
            return 0;
    }
    return 1;
}

static void convert(Decoder *d, enum AVPixelFormat format, uint8_t *dst, int stride) {
    AVFrame *f = d->frame;
    d->sws = sws_getCachedContext(d->sws, f->width, f->height, f->format, f->width, f->height, format,
                                  SWS_BILINEAR, NULL, NULL, NULL);
    sws_scale(d->sws, (const uint8_t *const *) f->data, f->linesize, 0, f->height, &dst, &stride);
}

/* The frame's global shift: the mean of its motion vectors that point into a past frame. Drawing
 * the frame moved by it puts its content back where the reference frame had it. */
static void shift(Decoder *d, float *dx, float *dy) {
    AVFrameSideData *sd = d->motion ? av_frame_get_side_data(d->frame, AV_FRAME_DATA_MOTION_VECTORS) : NULL;
    const AVMotionVector *mv = sd ? (const AVMotionVector *) sd->data : NULL;
    int n = sd ? sd->size / sizeof(*mv) : 0, used = 0;
    *dx = *dy = 0;
    for (int i = 0; i < n; i++) {
        if (mv[i].source < 0 && mv[i].motion_scale) {
            *dx += (float) mv[i].motion_x / mv[i].motion_scale;
            *dy += (float) mv[i].motion_y / mv[i].motion_scale;
            used++;
        }
    }
    if (used) {
        *dx /= used;
        *dy /= used;
    }
}

static void render(JNIEnv *env, jobject obj, Decoder *d) {
    int w = d->frame->width, h = d->frame->height;
    jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
    if (!d->bitmap || d->bitmap_w != w || d->bitmap_h != h) {
        jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
        jobject argb = (*env)->GetStaticObjectField(env, configClass,
                (*env)->GetStaticFieldID(env, configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
        jobject bitmap = (*env)->CallStaticObjectMethod(env, bitmapClass, (*env)->GetStaticMethodID(env, bitmapClass,
                "createBitmap", "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), w, h, argb);
        if ((*env)->ExceptionCheck(env))
            return;
        if (d->bitmap)
            (*env)->DeleteGlobalRef(env, d->bitmap);
        d->bitmap = (*env)->NewGlobalRef(env, bitmap);
        d->bitmap_w = w;
        d->bitmap_h = h;
    }
    /* AV_PIX_FMT_RGB32 is ARGB packed in a native-endian 32-bit int, as Bitmap's pixel ints are. */
    jint *pixels = malloc((size_t) w * h * sizeof(jint));
    convert(d, AV_PIX_FMT_RGB32, (uint8_t *) pixels, w * 4);
    jintArray array = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, array, 0, w * h, pixels);
    free(pixels);
    (*env)->CallVoidMethod(env, d->bitmap, (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V"),
                           array, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, array);
    float dx, dy;
    shift(d, &dx, &dy);
    (*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "receiveFrame",
                           "(Landroid/graphics/Bitmap;FF)V"), d->bitmap, dx, dy);
}

static int save_png(Decoder *d, const char *path) {
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_PNG);
    AVCodecContext *enc = avcodec_alloc_context3(codec);
    AVFrame *rgb = av_frame_alloc();
    AVPacket *pkt = av_packet_alloc();
    FILE *file;
    int ok = 0;
    enc->width = rgb->width = d->frame->width;
    enc->height = rgb->height = d->frame->height;
    enc->pix_fmt = rgb->format = AV_PIX_FMT_RGB24;
    enc->time_base = (AVRational) {1, 1};
    if (avcodec_open2(enc, codec, NULL) >= 0 && av_frame_get_buffer(rgb, 0) >= 0) {
        convert(d, AV_PIX_FMT_RGB24, rgb->data[0], rgb->linesize[0]);
        if (avcodec_send_frame(enc, rgb) >= 0 && avcodec_receive_packet(enc, pkt) >= 0
            && (file = fopen(path, "wb"))) {
            ok = fwrite(pkt->data, 1, pkt->size, file) == (size_t) pkt->size;
            ok = fclose(file) == 0 && ok;
        }
    }
    av_packet_free(&pkt);
    av_frame_free(&rgb);
    avcodec_free_context(&enc);
    return ok;
}

/* Hands the decoded frame on: rendered to receiveFrame and/or saved to the path, then onSaved. */
static jboolean output(JNIEnv *env, jobject obj, Decoder *d, jboolean pRender, jboolean pSave, jstring pPath) {
    if (pRender)
        render(env, obj, d);
    if (pSave) {
        const char *path = pPath ? (*env)->GetStringUTFChars(env, pPath, NULL) : NULL;
        int saved = path && save_png(d, path);
        if (path)
            (*env)->ReleaseStringUTFChars(env, pPath, path);
        if (!saved)
            return JNI_FALSE;
        (*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "onSaved",
                               "(Ljava/lang/String;)V"), pPath);
    }
    return JNI_TRUE;
}

static void free_decoder(JNIEnv *env, Decoder *d) {
    avformat_close_input(&d->fmt);
    avcodec_free_context(&d->dec);
    av_frame_free(&d->frame);
    av_packet_free(&d->pkt);
    sws_freeContext(d->sws);
    if (d->bitmap)
        (*env)->DeleteGlobalRef(env, d->bitmap);
    av_free(d->path);
    av_free(d);
}

JNIEXPORT jint FN(initDecoder)(JNIEnv *env, jclass cls, jstring pFilename, jboolean pMotionEstEnabled,
                               jboolean pLoopStream) {
    int h = 0;
    while (h < MAX_DECODERS && decoders[h])
        h++;
    if (h == MAX_DECODERS || !pFilename)
        return -1;
    Decoder *d = av_mallocz(sizeof(*d));
    const AVCodec *codec = NULL;
    AVDictionary *opts = NULL;
    const char *path = (*env)->GetStringUTFChars(env, pFilename, NULL);
    d->path = av_strdup(path);
    d->frame = av_frame_alloc();
    d->pkt = av_packet_alloc();
    int ok = avformat_open_input(&d->fmt, path, NULL, NULL) >= 0
             && avformat_find_stream_info(d->fmt, NULL) >= 0
             && (d->stream = av_find_best_stream(d->fmt, AVMEDIA_TYPE_VIDEO, -1, -1, &codec, 0)) >= 0
             && (d->dec = avcodec_alloc_context3(codec))
             && avcodec_parameters_to_context(d->dec, stream(d)->codecpar) >= 0;
    (*env)->ReleaseStringUTFChars(env, pFilename, path);
    if (pMotionEstEnabled)
        av_dict_set(&opts, "flags2", "+export_mvs", 0);
    ok = ok && avcodec_open2(d->dec, codec, &opts) >= 0;
    av_dict_free(&opts);
    if (!ok) {
        free_decoder(env, d);
        return -1;
    }
    d->start = stream(d)->start_time == AV_NOPTS_VALUE ? 0 : stream(d)->start_time;
    d->last_pts = d->start;
    d->motion = pMotionEstEnabled;
    d->loop = pLoopStream;
    decoders[h] = d;
    return h;
}

JNIEXPORT jboolean FN(getNextFrame)(JNIEnv *env, jobject obj, jint pHandle, jint pSkipFrameCount,
                                    jboolean pRender, jboolean pSaveFrame, jstring pSaveFilename) {
    Decoder *d = get(pHandle);
    if (!d)
        return JNI_FALSE;
    for (int i = 0; i <= pSkipFrameCount; i++)
        if (!next_frame(d))
            return JNI_FALSE;
    return output(env, obj, d, pRender, pSaveFrame, pSaveFilename);
}

JNIEXPORT jboolean FN(getFrameAtTimeUs)(JNIEnv *env, jobject obj, jint pHandle, jlong pTime, jboolean pRender,
                                        jboolean pSaveFrame, jstring pSaveFilename) {
    Decoder *d = get(pHandle);
    if (!d)
        return JNI_FALSE;
    if (!d->have || pTime < time_us(d))
        seek_to(d, pTime);
    return reach(d, pTime) && output(env, obj, d, pRender, pSaveFrame, pSaveFilename);
}

/* Waiting decodes up to the frame at the time and renders it; interruptSeek stops the wait. */
JNIEXPORT jboolean FN(seekToTimeUs)(JNIEnv *env, jobject obj, jint pHandle, jlong pTime, jboolean pWaitForFrameNow) {
    Decoder *d = get(pHandle);
    if (!d)
        return JNI_FALSE;
    d->interrupted = 0;
    seek_to(d, pTime);
    return !pWaitForFrameNow || (reach(d, pTime) && output(env, obj, d, JNI_TRUE, JNI_FALSE, NULL));
}

JNIEXPORT void FN(interruptSeek)(JNIEnv *env, jclass cls, jint pHandle) {
    Decoder *d = get(pHandle);
    if (d)
        d->interrupted = 1;
}

JNIEXPORT void FN(rewind)(JNIEnv *env, jclass cls, jint pHandle) {
    Decoder *d = get(pHandle);
    if (d)
        rewind_stream(d);
}

JNIEXPORT void FN(release)(JNIEnv *env, jclass cls, jint pHandle) {
    Decoder *d = get(pHandle);
    if (d) {
        decoders[pHandle] = NULL;
        free_decoder(env, d);
    }
}

JNIEXPORT void FN(destroyAllDecoders)(JNIEnv *env, jclass cls) {
    for (int h = 0; h < MAX_DECODERS; h++)
        Java_dalvorio_tv_libffmpeg_SWDecoder__1release(env, cls, h);
}

JNIEXPORT void FN(printAllDecoders)(JNIEnv *env, jobject obj) {
    for (int h = 0; h < MAX_DECODERS; h++) {
        Decoder *d = decoders[h];
        if (d)
            fprintf(stderr, "SWDecoder %d: %s %dx%d, %d frames, at %lld us\n", h, d->path, d->dec->width,
                    d->dec->height, d->count, (long long) time_us(d));
    }
}

JNIEXPORT jlong FN(getLastReadTimeUs)(JNIEnv *env, jclass cls, jint pHandle) {
    Decoder *d = get(pHandle);
    return d ? time_us(d) : 0;
}

JNIEXPORT jlong FN(getLastReadPts)(JNIEnv *env, jclass cls, jint pHandle) {
    Decoder *d = get(pHandle);
    return d ? d->last_pts : 0;
}

JNIEXPORT jint FN(getWidth)(JNIEnv *env, jclass cls, jint pHandle) {
    Decoder *d = get(pHandle);
    return d ? stream(d)->codecpar->width : -1;
}

JNIEXPORT jint FN(getHeight)(JNIEnv *env, jclass cls, jint pHandle) {
    Decoder *d = get(pHandle);
    return d ? stream(d)->codecpar->height : -1;
}

/* Degrees clockwise in [0, 360), as the "rotate" tag gives them; the display matrix holds the
 * counter-clockwise angle. */
JNIEXPORT jdouble FN(getRotation)(JNIEnv *env, jclass cls, jint pHandle) {
    Decoder *d = get(pHandle);
    if (!d)
        return 0;
#if LIBAVFORMAT_VERSION_MAJOR >= 61
    const AVPacketSideData *sd = av_packet_side_data_get(stream(d)->codecpar->coded_side_data,
            stream(d)->codecpar->nb_coded_side_data, AV_PKT_DATA_DISPLAYMATRIX);
    const uint8_t *matrix = sd ? sd->data : NULL;
#else
    const uint8_t *matrix = av_stream_get_side_data(stream(d), AV_PKT_DATA_DISPLAYMATRIX, NULL);
#endif
    AVDictionaryEntry *tag = av_dict_get(stream(d)->metadata, "rotate", NULL, 0);
    double degrees = matrix ? -av_display_rotation_get((const int32_t *) matrix) : tag ? atof(tag->value) : 0;
    return fmod(fmod(degrees, 360) + 360, 360);
}

JNIEXPORT jlong FN(getDurationUS)(JNIEnv *env, jclass cls, jint pHandle) {
    Decoder *d = get(pHandle);
    if (!d)
        return 0;
    if (stream(d)->duration != AV_NOPTS_VALUE)
        return av_rescale_q(stream(d)->duration, stream(d)->time_base, AV_TIME_BASE_Q);
    return d->fmt->duration != AV_NOPTS_VALUE ? d->fmt->duration : 0;
}

JNIEXPORT jint FN(getDecodedFrameCount)(JNIEnv *env, jclass cls, jint pHandle) {
    Decoder *d = get(pHandle);
    return d ? d->count : 0;
}

JNIEXPORT jdouble FN(getAverageFrameRate)(JNIEnv *env, jclass cls, jint pHandle) {
    Decoder *d = get(pHandle);
    if (!d)
        return 0;
    AVRational rate = stream(d)->avg_frame_rate.num ? stream(d)->avg_frame_rate : stream(d)->r_frame_rate;
    return rate.den ? av_q2d(rate) : 0;
}
