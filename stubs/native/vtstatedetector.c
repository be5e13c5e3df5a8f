/*
 * Stand-in for the native state-detection library behind
 * com.dravaren.basesdk.recognize.alg.VTStateDetector, which can't be had: a small C replacement of
 * its three native methods.
 *
 * init    keeps the settings (frame size, rotation, sampling steps, result size).
 * detect  compares the frame's luma (Y plane), sampled every stepX/stepY pixels, with the previous
 *         frame's in each block of a 16 x 12 grid: the page is still when no block's mean |dY|
 *         exceeds STILL_THRESHOLD (so a finger entering counts as motion). Sets the static fields
 *         retVal (1 still / 0 moving or first frame), retWidth, retHeight and returns retVal.
 * getImage returns the grey (Y plane) image, rotated by the configured degrees and scaled
 *         (nearest neighbour) to retWidth x retHeight, the result size fitted into the configured
 *         one keeping the aspect ratio.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define STILL_THRESHOLD 6
#define BLOCKS_X 16
#define BLOCKS_Y 12

static struct {
    int width, height, rotation, stepX, stepY, retW, retH;
} cfg = {0, 0, 0, 2, 2, 480, 720};

static unsigned char *lastLuma = NULL;
static int lastSize = 0;

static void set_static_int(JNIEnv *env, jobject thiz, const char *name, int value) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID fid = (*env)->GetStaticFieldID(env, cls, name, "I");
    if (fid != NULL) {
        (*env)->SetStaticIntField(env, cls, fid, value);
    }
}

/* The result size for a width x height frame: rotated size fitted into retW x retH. */
static void result_size(int width, int height, int *outW, int *outH) {
    int w = width, h = height;
    if (cfg.rotation == 90 || cfg.rotation == 270) {
        w = height;
        h = width;
    }
    if ((long) w * cfg.retH <= (long) h * cfg.retW) {   /* height limits */
        *outH = h < cfg.retH ? h : cfg.retH;
        *outW = (int) ((long) w * *outH / h);
    } else {
        *outW = w < cfg.retW ? w : cfg.retW;
        *outH = (int) ((long) h * *outW / w);
    }
    if (*outW < 1) *outW = 1;
    if (*outH < 1) *outH = 1;
}

JNIEXPORT void JNICALL
Java_com_dravaren_basesdk_recognize_alg_VTStateDetector_nStateDetectorInit(
        JNIEnv *env, jobject thiz, jint width, jint height, jint channels, jint rotation,
        jint detectMode, jint level, jint ratio, jint stepX, jint stepY, jint retW, jint retH,
        jint shrinkLeft, jint shrinkTop, jint shrinkRight, jint shrinkBottom, jint op,
        jint bgThreshold, jint reserve) {
    cfg.width = width;
    cfg.height = height;
    cfg.rotation = ((rotation % 360) + 360) % 360;
    cfg.stepX = stepX > 0 ? stepX : 1;
    cfg.stepY = stepY > 0 ? stepY : 1;
    cfg.retW = retW > 0 ? retW : width;
    cfg.retH = retH > 0 ? retH : height;
    free(lastLuma);
    lastLuma = NULL;
    lastSize = 0;
}

JNIEXPORT jint JNICALL
Java_com_dravaren_basesdk_recognize_alg_VTStateDetector_nStateDetect(
        JNIEnv *env, jobject thiz, jbyteArray img, jint width, jint height, jint outputTrigger) {
    int still = 0, retW, retH, size = width * height;
    if (img == NULL || width <= 0 || height <= 0 || (*env)->GetArrayLength(env, img) < size) {
        set_static_int(env, thiz, "retVal", 0);
        return 0;
    }
    jbyte *data = (*env)->GetByteArrayElements(env, img, NULL);
    const unsigned char *y = (const unsigned char *) data;
    if (lastLuma != NULL && lastSize == size) {
        long long sum[BLOCKS_X * BLOCKS_Y] = {0}, count[BLOCKS_X * BLOCKS_Y] = {0};
        for (int r = 0; r < height; r += cfg.stepY) {
            for (int c = 0; c < width; c += cfg.stepX) {
                int i = r * width + c, b = (r * BLOCKS_Y / height) * BLOCKS_X + c * BLOCKS_X / width;
                sum[b] += abs((int) y[i] - (int) lastLuma[i]);
                count[b]++;
            }
        }
        still = 1;
        for (int b = 0; b < BLOCKS_X * BLOCKS_Y; b++) {
            if (sum[b] > (long long) STILL_THRESHOLD * count[b]) {
                still = 0;
            }
        }
    } else {
        free(lastLuma);
        lastLuma = malloc(size);
        lastSize = lastLuma ? size : 0;
    }
    if (lastLuma) {
        memcpy(lastLuma, y, size);
    }
    (*env)->ReleaseByteArrayElements(env, img, data, JNI_ABORT);

    result_size(width, height, &retW, &retH);
    set_static_int(env, thiz, "retWidth", retW);
    set_static_int(env, thiz, "retHeight", retH);
    set_static_int(env, thiz, "retVal", still);
    return still;
}

JNIEXPORT jbyteArray JNICALL
Java_com_dravaren_basesdk_recognize_alg_VTStateDetector_nStateDetectGetImage(
        JNIEnv *env, jobject thiz, jbyteArray img, jint width, jint height) {
    int retW, retH;
    if (img == NULL || width <= 0 || height <= 0 || (*env)->GetArrayLength(env, img) < width * height) {
        return NULL;
    }
    result_size(width, height, &retW, &retH);
    int rotW = (cfg.rotation == 90 || cfg.rotation == 270) ? height : width;
    int rotH = (cfg.rotation == 90 || cfg.rotation == 270) ? width : height;
    unsigned char *out = malloc((size_t) retW * retH);
    if (out == NULL) {
        return NULL;
    }
    jbyte *data = (*env)->GetByteArrayElements(env, img, NULL);
    const unsigned char *y = (const unsigned char *) data;
    for (int r = 0; r < retH; r++) {
        int ry = (int) ((long) r * rotH / retH);          /* row in the rotated frame */
        for (int c = 0; c < retW; c++) {
            int rx = (int) ((long) c * rotW / retW);      /* column in the rotated frame */
            int sx, sy;                                   /* the same pixel in the source */
            switch (cfg.rotation) {
                case 90:  sx = ry;              sy = height - 1 - rx; break;
                case 180: sx = width - 1 - rx;  sy = height - 1 - ry; break;
                case 270: sx = width - 1 - ry;  sy = rx;              break;
                default:  sx = rx;              sy = ry;              break;
            }
            out[r * retW + c] = y[sy * width + sx];
        }
    }
    (*env)->ReleaseByteArrayElements(env, img, data, JNI_ABORT);
    set_static_int(env, thiz, "retWidth", retW);
    set_static_int(env, thiz, "retHeight", retH);
    jbyteArray result = (*env)->NewByteArray(env, retW * retH);
    if (result != NULL) {
        (*env)->SetByteArrayRegion(env, result, 0, retW * retH, (const jbyte *) out);
    }
    free(out);
    return result;
}
