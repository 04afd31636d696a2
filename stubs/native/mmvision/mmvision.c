/*
 * Stand-in for the mmvision native library (not served). It has the JNI entry points that
 * com.mm.camera.vision declares. It carries no models: face detection finds no faces, face
 * and pose landmarks report a score below any threshold, and person segmentation separates the
 * subject from the background by colour distance from the image border, smoothed and
 * thresholded. Built by stubs/native/build.sh into a host library for the JVM.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct { int kind; int threads; } runtime_t;

static jlong create_runtime(JNIEnv *env, jstring modelPath, jint threads, int kind) {
    if (modelPath == NULL || threads < 1) return 0;
    runtime_t *runtime = (runtime_t *) calloc(1, sizeof(runtime_t));
    if (runtime == NULL) return 0;
    runtime->kind = kind;
    runtime->threads = threads;
    return (jlong) (intptr_t) runtime;
}

static void destroy_runtime(jlong handle) {
    if (handle != 0) free((void *) (intptr_t) handle);
}

/* Box blur of a float plane, radius r, in place (separable, two passes). */
static void box_blur(float *plane, int width, int height, int r) {
    float *tmp = (float *) malloc(sizeof(float) * (size_t) width * height);
    if (tmp == NULL) return;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            float sum = 0; int n = 0;
            for (int k = -r; k <= r; k++) {
                int xx = x + k;
                if (xx < 0 || xx >= width) continue;
                sum += plane[y * width + xx]; n++;
            }
            tmp[y * width + x] = sum / n;
        }
    }
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            float sum = 0; int n = 0;
            for (int k = -r; k <= r; k++) {
                int yy = y + k;
                if (yy < 0 || yy >= height) continue;
                sum += tmp[yy * width + x]; n++;
            }
            plane[y * width + x] = sum / n;
        }
    }
    free(tmp);
}

/*
 * Writes one alpha byte per pixel into out. rgb holds 3 floats per pixel (any common scale).
 * The background colour is the mean of the border pixels; a pixel's distance from it, scaled by
 * the border's own spread, gives the subject score, which is blurred and mapped to 0..255.
 */
static void segment_rgb(const float *rgb, int width, int height, unsigned char *out) {
    size_t count = (size_t) width * height;
    double mean[3] = {0, 0, 0}, spread = 0; long border = 0;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            if (x != 0 && y != 0 && x != width - 1 && y != height - 1) continue;
            const float *p = rgb + 3 * ((size_t) y * width + x);
            for (int c = 0; c < 3; c++) mean[c] += p[c];
            border++;
        }
    }
    for (int c = 0; c < 3; c++) mean[c] /= border;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            if (x != 0 && y != 0 && x != width - 1 && y != height - 1) continue;
            const float *p = rgb + 3 * ((size_t) y * width + x);
            double d = 0;
            for (int c = 0; c < 3; c++) d += (p[c] - mean[c]) * (p[c] - mean[c]);
            spread += sqrt(d);
        }
    }
    spread /= border;
    double range = 0;
    float *score = (float *) malloc(sizeof(float) * count);
    if (score == NULL) { memset(out, 0, count); return; }
    for (size_t i = 0; i < count; i++) {
        const float *p = rgb + 3 * i;
        double d = 0;
        for (int c = 0; c < 3; c++) d += (p[c] - mean[c]) * (p[c] - mean[c]);
        score[i] = (float) sqrt(d);
        if (score[i] > range) range = score[i];
    }
    int radius = (width < height ? width : height) / 64;
    if (radius < 1) radius = 1;
    box_blur(score, width, height, radius);
    /* Pixels clearly further from the background than the border's own spread count as subject. */
    double low = spread * 1.5, high = spread * 1.5 + (range - spread * 1.5) * 0.25;
    if (high <= low) high = low + 1e-6;
    for (size_t i = 0; i < count; i++) {
        double t = (score[i] - low) / (high - low);
        if (t < 0) t = 0;
        if (t > 1) t = 1;
        out[i] = (unsigned char) lround(t * 255.0);
    }
    free(score);
}

/* ---- com.mm.camera.vision.MMNativeVision ---- */

JNIEXPORT jlong JNICALL Java_com_mm_camera_vision_MMNativeVision_nativeCreate(JNIEnv *env, jclass cls, jstring modelPath, jint threads) {
    return create_runtime(env, modelPath, threads, 1);
}

JNIEXPORT jfloatArray JNICALL Java_com_mm_camera_vision_MMNativeVision_nativeAnalyze(JNIEnv *env, jclass cls, jlong handle,
        jbyteArray image, jint width, jint height, jfloat a, jfloat b, jint c) {
    /* No face detector model: no rows (15 floats each) are reported. */
    if (handle == 0 || image == NULL || width <= 0 || height <= 0) return NULL;
    return (*env)->NewFloatArray(env, 0);
}

JNIEXPORT jstring JNICALL Java_com_mm_camera_vision_MMNativeVision_nativeRuntimeVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "mmvision-standin-1");
}

JNIEXPORT void JNICALL Java_com_mm_camera_vision_MMNativeVision_nativeDestroy(JNIEnv *env, jclass cls, jlong handle) {
    destroy_runtime(handle);
}

/* ---- com.mm.camera.vision.MMNativeFaceLandmarks ---- */

JNIEXPORT jlong JNICALL Java_com_mm_camera_vision_MMNativeFaceLandmarks_nativeCreate(JNIEnv *env, jclass cls, jstring modelPath, jint threads) {
    return create_runtime(env, modelPath, threads, 2);
}

JNIEXPORT jfloatArray JNICALL Java_com_mm_camera_vision_MMNativeFaceLandmarks_nativeAnalyze(JNIEnv *env, jclass cls, jlong handle, jbyteArray rgba) {
    /* 478 x 3 landmark values and 2 trailing values; the face score logit (index 1434) is low. */
    const int count = 478 * 3 + 2;
    if (handle == 0 || rgba == NULL) return NULL;
    jfloatArray result = (*env)->NewFloatArray(env, count);
    if (result == NULL) return NULL;
    jfloat *values = (jfloat *) calloc(count, sizeof(jfloat));
    if (values == NULL) return NULL;
    values[478 * 3] = -20.0f;
    (*env)->SetFloatArrayRegion(env, result, 0, count, values);
    free(values);
    return result;
}

JNIEXPORT void JNICALL Java_com_mm_camera_vision_MMNativeFaceLandmarks_nativeDestroy(JNIEnv *env, jclass cls, jlong handle) {
    destroy_runtime(handle);
}

/* ---- com.mm.camera.vision.MMNativePoseLandmarks ---- */

JNIEXPORT jlong JNICALL Java_com_mm_camera_vision_MMNativePoseLandmarks_nativeCreate(JNIEnv *env, jclass cls, jstring modelPath, jint threads) {
    return create_runtime(env, modelPath, threads, 3);
}

JNIEXPORT jfloatArray JNICALL Java_com_mm_camera_vision_MMNativePoseLandmarks_nativeAnalyze(JNIEnv *env, jclass cls, jlong handle, jbyteArray rgba) {
    /* 39 landmarks x 5 values and a trailing pose score of 0. */
    const int count = 39 * 5 + 1;
    if (handle == 0 || rgba == NULL) return NULL;
    jfloatArray result = (*env)->NewFloatArray(env, count);
    if (result == NULL) return NULL;
    jfloat values[39 * 5 + 1];
    memset(values, 0, sizeof(values));
    (*env)->SetFloatArrayRegion(env, result, 0, count, values);
    return result;
}

JNIEXPORT void JNICALL Java_com_mm_camera_vision_MMNativePoseLandmarks_nativeDestroy(JNIEnv *env, jclass cls, jlong handle) {
    destroy_runtime(handle);
}

/* ---- com.mm.camera.vision.MMNativePersonSegmentation ---- */

JNIEXPORT jlong JNICALL Java_com_mm_camera_vision_MMNativePersonSegmentation_nativeCreate(JNIEnv *env, jclass cls, jstring modelPath, jint threads) {
    return create_runtime(env, modelPath, threads, 4);
}

JNIEXPORT jbyteArray JNICALL Java_com_mm_camera_vision_MMNativePersonSegmentation_nativeSegment(JNIEnv *env, jclass cls, jlong handle,
        jbyteArray rgba, jint width, jint height) {
    if (handle == 0 || rgba == NULL || width <= 0 || height <= 0) return NULL;
    size_t count = (size_t) width * height;
    if ((size_t) (*env)->GetArrayLength(env, rgba) < count * 4) return NULL;
    jbyte *pixels = (*env)->GetByteArrayElements(env, rgba, NULL);
    float *rgb = (float *) malloc(sizeof(float) * count * 3);
    unsigned char *mask = (unsigned char *) malloc(count);
    jbyteArray result = NULL;
    if (pixels != NULL && rgb != NULL && mask != NULL) {
        for (size_t i = 0; i < count; i++) {
            for (int c = 0; c < 3; c++) rgb[3 * i + c] = (float) (unsigned char) pixels[4 * i + c];
        }
        segment_rgb(rgb, width, height, mask);
        result = (*env)->NewByteArray(env, (jsize) count);
        if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, (jsize) count, (jbyte *) mask);
    }
    if (pixels != NULL) (*env)->ReleaseByteArrayElements(env, rgba, pixels, JNI_ABORT);
    free(rgb);
    free(mask);
    return result;
}

JNIEXPORT void JNICALL Java_com_mm_camera_vision_MMNativePersonSegmentation_nativeDestroy(JNIEnv *env, jclass cls, jlong handle) {
    destroy_runtime(handle);
}

/*
 * u8 holds a 320 x 320 image as three planes (R, G, B), normalised per channel. The result is
 * one alpha byte per pixel of that image (102400 bytes).
 */
JNIEXPORT jbyteArray JNICALL Java_com_mm_camera_vision_MMNativePersonSegmentation_nativeLocalCutout(JNIEnv *env, jclass cls,
        jstring bodyModel, jfloatArray u8, jboolean hasBody) {
    const int side = 320;
    const size_t count = (size_t) side * side;
    if (bodyModel == NULL || u8 == NULL || (size_t) (*env)->GetArrayLength(env, u8) != count * 3) return NULL;
    jfloat *planes = (*env)->GetFloatArrayElements(env, u8, NULL);
    float *rgb = (float *) malloc(sizeof(float) * count * 3);
    unsigned char *mask = (unsigned char *) malloc(count);
    jbyteArray result = NULL;
    if (planes != NULL && rgb != NULL && mask != NULL) {
        for (size_t i = 0; i < count; i++) {
            for (int c = 0; c < 3; c++) rgb[3 * i + c] = planes[c * count + i];
        }
        segment_rgb(rgb, side, side, mask);
        result = (*env)->NewByteArray(env, (jsize) count);
        if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, (jsize) count, (jbyte *) mask);
    }
    if (planes != NULL) (*env)->ReleaseFloatArrayElements(env, u8, planes, JNI_ABORT);
    free(rgb);
    free(mask);
    return result;
}
