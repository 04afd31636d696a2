/*
 * Stand-in for the mm_filter_core native library (not served). It has the JNI entry points that
 * com.mm.camera.filtercore.MMFilterCore declares, doing the work plainly on the host:
 * - recipes are kept as the bytes handed in and need no assets; rendering resamples the source
 *   to the output size (the source's, or the Instant Story recipe's 1080-square card) and applies the first 3D LUT asset given (trilinear), or, with none, a
 *   plain film tone (a gentle S-curve with slightly lifted blacks);
 * - the photo editor applies its exposure/contrast/saturation/warmth values, the master and
 *   channel curves, and 512x512 lookup tables; face, body and portrait reshaping leave the
 *   pixels as they are (no face models);
 * - statistics (average RGB, histograms, RGBA SHA-256), M Half and collage composition, LUT
 *   decoding (.3DL/CineM text, .cube as gzip or text, zlib text), XZ decompression (liblzma) and Camera2
 *   RAW development (black level, white balance, bilinear demosaic, colour matrix, sRGB) are
 *   computed for real.
 * Bitmaps are read and written through Bitmap.getPixels/setPixels, so it runs under
 * Robolectric. Built by stubs/native/build.sh into a host library for the JVM.
 */
#include <jni.h>
#include <lzma.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <zlib.h>

#define STATUS_OK 0
#define STATUS_INVALID 1
#define STATUS_MEMORY 3
#define STATUS_UNSUPPORTED 4
#define STATUS_DECODE 5

typedef struct { int frames; } render_state_t;
typedef struct { unsigned char *bytes; size_t length; int square; } recipe_t;

static long long now_nanos(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

static int clamp_byte(double v) {
    if (v <= 0) return 0;
    if (v >= 255) return 255;
    return (int) (v + 0.5);
}

/* ---- Bitmap access through the Java API ---- */

static int bitmap_size(JNIEnv *env, jobject bitmap, int *width, int *height) {
    if (bitmap == NULL) return 0;
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    *width = (*env)->CallIntMethod(env, bitmap, getWidth);
    *height = (*env)->CallIntMethod(env, bitmap, getHeight);
    return !(*env)->ExceptionCheck(env) && *width > 0 && *height > 0;
}

/* Reads all pixels as ARGB ints; the caller frees. */
static jint *bitmap_read(JNIEnv *env, jobject bitmap, int *width, int *height) {
    if (!bitmap_size(env, bitmap, width, height)) return NULL;
    size_t count = (size_t) *width * (size_t) *height;
    jintArray array = (*env)->NewIntArray(env, (jsize) count);
    if (array == NULL) return NULL;
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID getPixels = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, getPixels, array, 0, *width, 0, 0, *width, *height);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jint *pixels = (jint *) malloc(count * sizeof(jint));
    if (pixels != NULL) (*env)->GetIntArrayRegion(env, array, 0, (jsize) count, pixels);
    (*env)->DeleteLocalRef(env, array);
    return pixels;
}

static int bitmap_write(JNIEnv *env, jobject bitmap, const jint *pixels, int width, int height) {
    size_t count = (size_t) width * (size_t) height;
    jintArray array = (*env)->NewIntArray(env, (jsize) count);
    if (array == NULL) return 0;
    (*env)->SetIntArrayRegion(env, array, 0, (jsize) count, pixels);
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID setPixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, setPixels, array, 0, width, 0, 0, width, height);
    (*env)->DeleteLocalRef(env, array);
    return !(*env)->ExceptionCheck(env);
}

/* ---- Pixel operations on ARGB ints ---- */

typedef struct {
    const float *lattice; /* interleaved RGB, red fastest */
    int dimension;
} lut_t;

static void lut_apply(const lut_t *lut, double r, double g, double b, double out[3]) {
    int n = lut->dimension;
    double fr = r * (n - 1), fg = g * (n - 1), fb = b * (n - 1);
    int r0 = (int) fr, g0 = (int) fg, b0 = (int) fb;
    if (r0 >= n - 1) r0 = n - 2;
    if (g0 >= n - 1) g0 = n - 2;
    if (b0 >= n - 1) b0 = n - 2;
    double dr = fr - r0, dg = fg - g0, db = fb - b0;
    for (int c = 0; c < 3; c++) {
        double acc = 0;
        for (int k = 0; k < 8; k++) {
            int ir = r0 + (k & 1), ig = g0 + ((k >> 1) & 1), ib = b0 + ((k >> 2) & 1);
            double w = ((k & 1) ? dr : 1 - dr) * (((k >> 1) & 1) ? dg : 1 - dg) * (((k >> 2) & 1) ? db : 1 - db);
            acc += w * lut->lattice[3 * ((size_t) ib * n * n + (size_t) ig * n + ir) + c];
        }
        out[c] = acc;
    }
}

/* The plain film tone: an S-curve around mid grey with lifted blacks. */
static double film_tone(double v) {
    double s = v * v * (3 - 2 * v);
    double mixed = 0.65 * v + 0.35 * s;
    return 0.03 + 0.95 * mixed;
}

static jint grade_pixel(jint argb, const lut_t *lut) {
    double r = ((argb >> 16) & 0xFF) / 255.0, g = ((argb >> 8) & 0xFF) / 255.0, b = (argb & 0xFF) / 255.0;
    double out[3];
    if (lut != NULL && lut->lattice != NULL && lut->dimension >= 2) {
        lut_apply(lut, r, g, b, out);
    } else {
        out[0] = film_tone(r) * 1.02;
        out[1] = film_tone(g);
        out[2] = film_tone(b) * 0.97;
    }
    return (jint) (0xFF000000u | (clamp_byte(out[0] * 255) << 16) | (clamp_byte(out[1] * 255) << 8) | clamp_byte(out[2] * 255));
}

/* Bilinear resample of ARGB pixels into a destination of another size. */
static void resample(const jint *src, int sw, int sh, jint *dst, int dw, int dh) {
    for (int y = 0; y < dh; y++) {
        double sy = (y + 0.5) * sh / (double) dh - 0.5;
        int y0 = sy < 0 ? 0 : (int) sy;
        int y1 = y0 + 1 < sh ? y0 + 1 : sh - 1;
        double fy = sy - y0;
        if (fy < 0) fy = 0;
        for (int x = 0; x < dw; x++) {
            double sx = (x + 0.5) * sw / (double) dw - 0.5;
            int x0 = sx < 0 ? 0 : (int) sx;
            int x1 = x0 + 1 < sw ? x0 + 1 : sw - 1;
            double fx = sx - x0;
            if (fx < 0) fx = 0;
            jint p00 = src[(size_t) y0 * sw + x0], p01 = src[(size_t) y0 * sw + x1];
            jint p10 = src[(size_t) y1 * sw + x0], p11 = src[(size_t) y1 * sw + x1];
            int out = 0;
            for (int shift = 0; shift <= 24; shift += 8) {
                double top = ((p00 >> shift) & 0xFF) * (1 - fx) + ((p01 >> shift) & 0xFF) * fx;
                double bottom = ((p10 >> shift) & 0xFF) * (1 - fx) + ((p11 >> shift) & 0xFF) * fx;
                out |= clamp_byte(top * (1 - fy) + bottom * fy) << shift;
            }
            dst[(size_t) y * dw + x] = out;
        }
    }
}

/* The first asset carrying a 3D lattice, if any. */
static int find_lut(JNIEnv *env, jobjectArray lattices, jintArray dims, lut_t *lut) {
    lut->lattice = NULL;
    lut->dimension = 0;
    if (lattices == NULL || dims == NULL) return 0;
    jsize count = (*env)->GetArrayLength(env, lattices);
    for (jsize i = 0; i < count; i++) {
        jobject buffer = (*env)->GetObjectArrayElement(env, lattices, i);
        if (buffer == NULL) continue;
        jint dimension = 0;
        (*env)->GetIntArrayRegion(env, dims, i, 1, &dimension);
        float *data = (float *) (*env)->GetDirectBufferAddress(env, buffer);
        if (data != NULL && dimension >= 2) {
            lut->lattice = data;
            lut->dimension = dimension;
            return 1;
        }
    }
    return 0;
}

static jint *buffer_to_argb(const unsigned char *pixels, int width, int height, int rowBytes, int format) {
    jint *out = (jint *) malloc((size_t) width * height * sizeof(jint));
    if (out == NULL) return NULL;
    for (int y = 0; y < height; y++) {
        const unsigned char *row = pixels + (size_t) y * rowBytes;
        for (int x = 0; x < width; x++) {
            const unsigned char *p = row + 4 * x;
            int r = format == 1 ? p[2] : p[0], b = format == 1 ? p[0] : p[2];
            out[(size_t) y * width + x] = (jint) (((unsigned) p[3] << 24) | (r << 16) | (p[1] << 8) | b);
        }
    }
    return out;
}

static void argb_to_buffer(const jint *argb, unsigned char *pixels, int width, int height, int rowBytes, int format) {
    for (int y = 0; y < height; y++) {
        unsigned char *row = pixels + (size_t) y * rowBytes;
        for (int x = 0; x < width; x++) {
            jint c = argb[(size_t) y * width + x];
            unsigned char *p = row + 4 * x;
            int r = (c >> 16) & 0xFF, b = c & 0xFF;
            p[0] = (unsigned char) (format == 1 ? b : r);
            p[1] = (unsigned char) ((c >> 8) & 0xFF);
            p[2] = (unsigned char) (format == 1 ? r : b);
            p[3] = (unsigned char) ((c >> 24) & 0xFF);
        }
    }
}

/* ---- SHA-256 ---- */

typedef struct { uint32_t h[8]; unsigned char block[64]; size_t fill; uint64_t total; } sha256_t;

static const uint32_t K256[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2};

#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_block(sha256_t *s, const unsigned char *p) {
    uint32_t w[64];
    for (int i = 0; i < 16; i++) w[i] = ((uint32_t) p[4 * i] << 24) | ((uint32_t) p[4 * i + 1] << 16) | ((uint32_t) p[4 * i + 2] << 8) | p[4 * i + 3];
    for (int i = 16; i < 64; i++) {
        uint32_t s0 = ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3);
        uint32_t s1 = ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10);
        w[i] = w[i - 16] + s0 + w[i - 7] + s1;
    }
    uint32_t a = s->h[0], b = s->h[1], c = s->h[2], d = s->h[3], e = s->h[4], f = s->h[5], g = s->h[6], h = s->h[7];
    for (int i = 0; i < 64; i++) {
        uint32_t t1 = h + (ROR(e, 6) ^ ROR(e, 11) ^ ROR(e, 25)) + ((e & f) ^ (~e & g)) + K256[i] + w[i];
        uint32_t t2 = (ROR(a, 2) ^ ROR(a, 13) ^ ROR(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));
        h = g; g = f; f = e; e = d + t1; d = c; c = b; b = a; a = t1 + t2;
    }
    s->h[0] += a; s->h[1] += b; s->h[2] += c; s->h[3] += d; s->h[4] += e; s->h[5] += f; s->h[6] += g; s->h[7] += h;
}

static void sha256_init(sha256_t *s) {
    static const uint32_t init[8] = {0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19};
    memcpy(s->h, init, sizeof(init));
    s->fill = 0;
    s->total = 0;
}

static void sha256_update(sha256_t *s, const unsigned char *data, size_t length) {
    s->total += length;
    while (length > 0) {
        size_t take = 64 - s->fill < length ? 64 - s->fill : length;
        memcpy(s->block + s->fill, data, take);
        s->fill += take;
        data += take;
        length -= take;
        if (s->fill == 64) {
            sha256_block(s, s->block);
            s->fill = 0;
        }
    }
}

static void sha256_final(sha256_t *s, unsigned char digest[32]) {
    uint64_t bits = s->total * 8;
    unsigned char pad = 0x80, zero = 0, length[8];
    sha256_update(s, &pad, 1);
    while (s->fill != 56) sha256_update(s, &zero, 1);
    for (int i = 0; i < 8; i++) length[i] = (unsigned char) (bits >> (56 - 8 * i));
    sha256_update(s, length, 8);
    for (int i = 0; i < 8; i++) {
        digest[4 * i] = (unsigned char) (s->h[i] >> 24);
        digest[4 * i + 1] = (unsigned char) (s->h[i] >> 16);
        digest[4 * i + 2] = (unsigned char) (s->h[i] >> 8);
        digest[4 * i + 3] = (unsigned char) s->h[i];
    }
}

/* RGBA byte order, as the Java side hashes pixels. */
static void sha256_argb(const jint *pixels, size_t count, unsigned char digest[32]) {
    sha256_t s;
    sha256_init(&s);
    unsigned char chunk[4096];
    size_t fill = 0;
    for (size_t i = 0; i < count; i++) {
        jint c = pixels[i];
        chunk[fill++] = (unsigned char) ((c >> 16) & 0xFF);
        chunk[fill++] = (unsigned char) ((c >> 8) & 0xFF);
        chunk[fill++] = (unsigned char) (c & 0xFF);
        chunk[fill++] = (unsigned char) ((c >> 24) & 0xFF);
        if (fill == sizeof(chunk)) {
            sha256_update(&s, chunk, fill);
            fill = 0;
        }
    }
    sha256_update(&s, chunk, fill);
    sha256_final(&s, digest);
}

/* ---- Core, state and recipes ---- */

#define FN(name) Java_com_mm_camera_filtercore_MMFilterCore_##name

JNIEXPORT jint JNICALL FN(nativeCoreVersion)(JNIEnv *env, jclass cls) {
    return 1;
}

JNIEXPORT jlong JNICALL FN(nativeCreateRenderState)(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(render_state_t));
}

JNIEXPORT void JNICALL FN(nativeResetRenderState)(JNIEnv *env, jclass cls, jlong handle) {
    if (handle != 0) ((render_state_t *) (intptr_t) handle)->frames = 0;
}

JNIEXPORT void JNICALL FN(nativeDestroyRenderState)(JNIEnv *env, jclass cls, jlong handle) {
    if (handle != 0) free((void *) (intptr_t) handle);
}

static jlong make_recipe(const void *bytes, size_t length) {
    if (bytes == NULL || length == 0) return 0;
    recipe_t *recipe = (recipe_t *) calloc(1, sizeof(recipe_t));
    if (recipe == NULL) return 0;
    recipe->bytes = (unsigned char *) malloc(length);
    if (recipe->bytes == NULL) {
        free(recipe);
        return 0;
    }
    memcpy(recipe->bytes, bytes, length);
    recipe->length = length;
    return (jlong) (intptr_t) recipe;
}

JNIEXPORT jlong JNICALL FN(nativeCreatePackedRecipe)(JNIEnv *env, jclass cls, jobject packed) {
    if (packed == NULL) return 0;
    return make_recipe((*env)->GetDirectBufferAddress(env, packed), (size_t) (*env)->GetDirectBufferCapacity(env, packed));
}

JNIEXPORT jlong JNICALL FN(nativeCreateRecipeJSON)(JNIEnv *env, jclass cls, jobject packedJSON, jint byteCount, jstring id) {
    if (packedJSON == NULL || byteCount <= 0) return 0;
    jlong handle = make_recipe((*env)->GetDirectBufferAddress(env, packedJSON), (size_t) byteCount);
    /* The Instant Story recipe draws each still onto its 1080-square card (OrderedStillsExporter). */
    const char *name = id == NULL ? NULL : (*env)->GetStringUTFChars(env, id, NULL);
    if (handle != 0 && name != NULL) ((recipe_t *) (intptr_t) handle)->square = strcmp(name, "instss") == 0;
    if (name != NULL) (*env)->ReleaseStringUTFChars(env, id, name);
    return handle;
}

JNIEXPORT void JNICALL FN(nativeDestroyPackedRecipe)(JNIEnv *env, jclass cls, jlong handle) {
    if (handle != 0) {
        recipe_t *recipe = (recipe_t *) (intptr_t) handle;
        free(recipe->bytes);
        free(recipe);
    }
}

/* The stand-in's recipes draw on no assets. */
JNIEXPORT jobjectArray JNICALL FN(nativePackedRecipeAssetNames)(JNIEnv *env, jclass cls, jlong handle) {
    jclass byteArray = (*env)->FindClass(env, "[B");
    return (*env)->NewObjectArray(env, 0, byteArray, NULL);
}

/* The output keeps the source size; the Instant Story card is 1080 square. */
JNIEXPORT jintArray JNICALL FN(nativePackedRecipeOutputSize)(JNIEnv *env, jclass cls, jlong handle, jint width, jint height, jobject context) {
    if (handle == 0 || width <= 0 || height <= 0) return NULL;
    jintArray out = (*env)->NewIntArray(env, 2);
    int square = ((recipe_t *) (intptr_t) handle)->square;
    jint size[2] = {square ? 1080 : width, square ? 1080 : height};
    (*env)->SetIntArrayRegion(env, out, 0, 2, size);
    return out;
}

JNIEXPORT jint JNICALL FN(nativeProcessPackedRecipe)(JNIEnv *env, jclass cls, jlong handle, jlong state,
        jobject context, jobject portraitLight, jobject sourcePixels, jint sw, jint sh, jint srb, jint sfmt,
        jobject destinationPixels, jint dw, jint dh, jint drb, jint dfmt, jobjectArray names, jobjectArray buffers,
        jintArray widths, jintArray heights, jintArray rowBytes, jintArray formats, jobjectArray lattices, jintArray dims) {
    if (handle == 0 || sourcePixels == NULL || destinationPixels == NULL || sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0) return STATUS_INVALID;
    unsigned char *src = (unsigned char *) (*env)->GetDirectBufferAddress(env, sourcePixels);
    unsigned char *dst = (unsigned char *) (*env)->GetDirectBufferAddress(env, destinationPixels);
    if (src == NULL || dst == NULL || srb < sw * 4 || drb < dw * 4) return STATUS_INVALID;
    jint *in = buffer_to_argb(src, sw, sh, srb, sfmt);
    jint *out = (jint *) malloc((size_t) dw * dh * sizeof(jint));
    if (in == NULL || out == NULL) {
        free(in);
        free(out);
        return STATUS_MEMORY;
    }
    resample(in, sw, sh, out, dw, dh);
    lut_t lut;
    int haveLut = find_lut(env, lattices, dims, &lut);
    for (size_t i = 0; i < (size_t) dw * dh; i++) out[i] = grade_pixel(out[i], haveLut ? &lut : NULL);
    argb_to_buffer(out, dst, dw, dh, drb, dfmt);
    if (state != 0) ((render_state_t *) (intptr_t) state)->frames++;
    free(in);
    free(out);
    return STATUS_OK;
}

JNIEXPORT jint JNICALL FN(nativeProcessPackedRecipeBitmaps)(JNIEnv *env, jclass cls, jlong handle, jlong state,
        jobject context, jobject portraitLight, jobject source, jobject destination, jobjectArray names,
        jobjectArray buffers, jintArray widths, jintArray heights, jintArray rowBytes, jintArray formats,
        jobjectArray lattices, jintArray dims) {
    if (handle == 0) return STATUS_INVALID;
    int sw, sh, dw, dh;
    jint *in = bitmap_read(env, source, &sw, &sh);
    if (in == NULL) return STATUS_INVALID;
    if (!bitmap_size(env, destination, &dw, &dh)) {
        free(in);
        return STATUS_INVALID;
    }
    jint *out = (jint *) malloc((size_t) dw * dh * sizeof(jint));
    if (out == NULL) {
        free(in);
        return STATUS_MEMORY;
    }
    resample(in, sw, sh, out, dw, dh);
    lut_t lut;
    int haveLut = find_lut(env, lattices, dims, &lut);
    for (size_t i = 0; i < (size_t) dw * dh; i++) out[i] = grade_pixel(out[i], haveLut ? &lut : NULL);
    int ok = bitmap_write(env, destination, out, dw, dh);
    if (state != 0) ((render_state_t *) (intptr_t) state)->frames++;
    free(in);
    free(out);
    return ok ? STATUS_OK : STATUS_INVALID;
}

/* Presets grade the pixels in place with the first LUT asset, or the film tone. */
JNIEXPORT jint JNICALL FN(nativeProcessPreset)(JNIEnv *env, jclass cls, jint kind, jobject pixels, jint width,
        jint height, jint rowBytes, jint format, jlong seed, jobjectArray names, jobjectArray buffers, jintArray widths,
        jintArray heights, jintArray assetRowBytes, jintArray formats, jobjectArray lattices, jintArray dims) {
    unsigned char *data = pixels == NULL ? NULL : (unsigned char *) (*env)->GetDirectBufferAddress(env, pixels);
    if (data == NULL || width <= 0 || height <= 0 || rowBytes < width * 4) return STATUS_INVALID;
    jint *argb = buffer_to_argb(data, width, height, rowBytes, format);
    if (argb == NULL) return STATUS_MEMORY;
    lut_t lut;
    int haveLut = find_lut(env, lattices, dims, &lut);
    for (size_t i = 0; i < (size_t) width * height; i++) argb[i] = grade_pixel(argb[i], haveLut ? &lut : NULL);
    argb_to_buffer(argb, data, width, height, rowBytes, format);
    free(argb);
    return STATUS_OK;
}

JNIEXPORT jstring JNICALL FN(nativeStatusMessage)(JNIEnv *env, jclass cls, jint status) {
    const char *text;
    switch (status) {
        case STATUS_OK: text = "ok"; break;
        case STATUS_INVALID: text = "invalid argument"; break;
        case STATUS_MEMORY: text = "out of memory"; break;
        case STATUS_UNSUPPORTED: text = "unsupported by the host filter core"; break;
        case STATUS_DECODE: text = "malformed input"; break;
        default: text = "filter core error"; break;
    }
    char message[96];
    snprintf(message, sizeof(message), "%s (%d)", text, status);
    return (*env)->NewStringUTF(env, message);
}

/* ---- Studio ---- */

/* Pulls masked pixels toward the target colour, or scales their saturation, by strength. */
JNIEXPORT jint JNICALL FN(nativeStudioBrush)(JNIEnv *env, jclass cls, jintArray rgba, jintArray mask, jint width,
        jint height, jint targetColor, jboolean saturationBrush, jdouble strength, jint cx, jint cy, jfloatArray mapCenter) {
    if (rgba == NULL || mask == NULL || width <= 0 || height <= 0) return -1;
    jsize count = (*env)->GetArrayLength(env, rgba);
    if (count != width * height || (*env)->GetArrayLength(env, mask) != count) return -1;
    jint *pixels = (*env)->GetIntArrayElements(env, rgba, NULL);
    jint *weights = (*env)->GetIntArrayElements(env, mask, NULL);
    int changed = 0;
    double amount = strength < 0 ? 0 : strength > 1 ? 1 : strength;
    int tr = (targetColor >> 16) & 0xFF, tg = (targetColor >> 8) & 0xFF, tb = targetColor & 0xFF;
    for (jsize i = 0; i < count; i++) {
        double w = (weights[i] & 0xFF) / 255.0 * amount;
        if (w <= 0) continue;
        jint c = pixels[i];
        double r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        if (saturationBrush) {
            double grey = 0.299 * r + 0.587 * g + 0.114 * b;
            double f = 1 + w;
            r = grey + (r - grey) * f;
            g = grey + (g - grey) * f;
            b = grey + (b - grey) * f;
        } else {
            r += (tr - r) * w;
            g += (tg - g) * w;
            b += (tb - b) * w;
        }
        pixels[i] = (c & (jint) 0xFF000000) | (clamp_byte(r) << 16) | (clamp_byte(g) << 8) | clamp_byte(b);
        changed++;
    }
    (*env)->ReleaseIntArrayElements(env, rgba, pixels, 0);
    (*env)->ReleaseIntArrayElements(env, mask, weights, JNI_ABORT);
    return changed;
}

/* Feathers the mask edge over a 3x3 neighbourhood; the pixels are left as they are. */
JNIEXPORT jint JNICALL FN(nativeLocalRefineV3)(JNIEnv *env, jclass cls, jintArray rgba, jintArray mask, jint width, jint height) {
    if (mask == NULL || width <= 0 || height <= 0) return STATUS_INVALID;
    jint *m = (*env)->GetIntArrayElements(env, mask, NULL);
    jint *copy = (jint *) malloc((size_t) width * height * sizeof(jint));
    if (copy == NULL) {
        (*env)->ReleaseIntArrayElements(env, mask, m, JNI_ABORT);
        return STATUS_MEMORY;
    }
    memcpy(copy, m, (size_t) width * height * sizeof(jint));
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            int sum = 0, n = 0;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int yy = y + dy, xx = x + dx;
                    if (yy < 0 || yy >= height || xx < 0 || xx >= width) continue;
                    sum += copy[(size_t) yy * width + xx] & 0xFF;
                    n++;
                }
            }
            m[(size_t) y * width + x] = (m[(size_t) y * width + x] & ~0xFF) | (sum / n);
        }
    }
    free(copy);
    (*env)->ReleaseIntArrayElements(env, mask, m, 0);
    return STATUS_OK;
}

/* ---- Photo editor ---- */

static double curve_eval(const float *points, int count, double x) {
    if (x <= points[0]) return points[1];
    for (int i = 2; i < count; i += 2) {
        if (x <= points[i]) {
            double x0 = points[i - 2], y0 = points[i - 1], x1 = points[i], y1 = points[i + 1];
            return x1 > x0 ? y0 + (y1 - y0) * (x - x0) / (x1 - x0) : y1;
        }
    }
    return points[count - 1];
}

/*
 * colorParameters: exposure (stops), contrast, saturation, warmth, tint, highlights, shadows,
 * brightness, fade, each around 0. Curves: master, red, green, blue (and luma when extended).
 */
JNIEXPORT jint JNICALL FN(nativeApplyPhotoEditorAdjustments)(JNIEnv *env, jclass cls, jobject bitmap, jfloatArray colorParameters,
        jboolean extendedCurves, jobjectArray curveValues, jint hslTarget, jfloatArray hslParameters) {
    int width, height;
    jint *pixels = bitmap_read(env, bitmap, &width, &height);
    if (pixels == NULL) return STATUS_INVALID;
    float p[9] = {0};
    (*env)->GetFloatArrayRegion(env, colorParameters, 0, 9, p);
    int curveCount = (*env)->GetArrayLength(env, curveValues);
    float curves[5][26];
    int lengths[5] = {0};
    for (int c = 0; c < curveCount && c < 5; c++) {
        jfloatArray points = (jfloatArray) (*env)->GetObjectArrayElement(env, curveValues, c);
        lengths[c] = (*env)->GetArrayLength(env, points);
        if (lengths[c] > 26) lengths[c] = 26;
        (*env)->GetFloatArrayRegion(env, points, 0, lengths[c], curves[c]);
    }
    double exposure = pow(2.0, p[0]);
    for (size_t i = 0; i < (size_t) width * height; i++) {
        jint c = pixels[i];
        double rgb[3] = {((c >> 16) & 0xFF) / 255.0, ((c >> 8) & 0xFF) / 255.0, (c & 0xFF) / 255.0};
        for (int k = 0; k < 3; k++) {
            double v = rgb[k] * exposure + p[7];
            v = (v - 0.5) * (1 + p[1]) + 0.5;
            if (lengths[0] >= 4) v = curve_eval(curves[0], lengths[0], v < 0 ? 0 : v > 1 ? 1 : v);
            if (lengths[k + 1] >= 4) v = curve_eval(curves[k + 1], lengths[k + 1], v < 0 ? 0 : v > 1 ? 1 : v);
            rgb[k] = v;
        }
        rgb[0] += 0.1 * p[3];
        rgb[2] -= 0.1 * p[3];
        rgb[1] += 0.1 * p[4];
        double grey = 0.299 * rgb[0] + 0.587 * rgb[1] + 0.114 * rgb[2];
        for (int k = 0; k < 3; k++) {
            double v = grey + (rgb[k] - grey) * (1 + p[2]);
            v = v * (1 - 0.3 * p[8]) + 0.3 * p[8] * 0.5;
            rgb[k] = v;
        }
        pixels[i] = (c & (jint) 0xFF000000) | (clamp_byte(rgb[0] * 255) << 16) | (clamp_byte(rgb[1] * 255) << 8) | clamp_byte(rgb[2] * 255);
    }
    int ok = bitmap_write(env, bitmap, pixels, width, height);
    free(pixels);
    return ok ? STATUS_OK : STATUS_INVALID;
}

/* A 512x512 lookup of 8x8 tiles of 64x64 (blue picks the tile), blended by intensity. */
JNIEXPORT jint JNICALL FN(nativeApplyPhotoEditorLUT)(JNIEnv *env, jclass cls, jobject bitmap, jobject lookup, jfloat intensity) {
    int width, height, lw, lh;
    jint *pixels = bitmap_read(env, bitmap, &width, &height);
    if (pixels == NULL) return STATUS_INVALID;
    jint *table = bitmap_read(env, lookup, &lw, &lh);
    if (table == NULL || lw != 512 || lh != 512) {
        free(pixels);
        free(table);
        return STATUS_INVALID;
    }
    double mix = intensity < 0 ? 0 : intensity > 1 ? 1 : intensity;
    for (size_t i = 0; i < (size_t) width * height; i++) {
        jint c = pixels[i];
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        int tile = b * 63 / 255;
        int tx = (tile % 8) * 64 + r * 63 / 255, ty = (tile / 8) * 64 + g * 63 / 255;
        jint t = table[(size_t) ty * 512 + tx];
        int nr = (int) (r + (((t >> 16) & 0xFF) - r) * mix);
        int ng = (int) (g + (((t >> 8) & 0xFF) - g) * mix);
        int nb = (int) (b + ((t & 0xFF) - b) * mix);
        pixels[i] = (c & (jint) 0xFF000000) | (nr << 16) | (ng << 8) | nb;
    }
    int ok = bitmap_write(env, bitmap, pixels, width, height);
    free(pixels);
    free(table);
    return ok ? STATUS_OK : STATUS_INVALID;
}

/* Reshaping needs face and body models the host has not got: the pixels stay as they are. */
JNIEXPORT jint JNICALL FN(nativeApplyPhotoEditorFaceShape)(JNIEnv *env, jclass cls, jobject bitmap, jfloatArray rectangles, jfloatArray parameters) {
    return bitmap == NULL ? STATUS_INVALID : STATUS_OK;
}

JNIEXPORT jint JNICALL FN(nativeApplyPhotoEditorBodyShape)(JNIEnv *env, jclass cls, jobject bitmap, jobject mask, jfloatArray geometry, jfloatArray parameters) {
    return bitmap == NULL ? STATUS_INVALID : STATUS_OK;
}

JNIEXPORT jint JNICALL FN(nativeApplyPhotoEditorPortrait)(JNIEnv *env, jclass cls, jobject bitmap, jobjectArray masks, jobject makeup,
        jfloatArray beauty, jint preset, jint look, jfloatArray color, jfloatArray skinDetail, jfloatArray faceGeometry, jfloatArray faceShape) {
    return bitmap == NULL ? STATUS_INVALID : STATUS_OK;
}

/* ---- Statistics ---- */

JNIEXPORT jfloatArray JNICALL FN(nativeBitmapAverageRGB)(JNIEnv *env, jclass cls, jobject bitmap) {
    int width, height;
    jint *pixels = bitmap_read(env, bitmap, &width, &height);
    if (pixels == NULL) return NULL;
    double r = 0, g = 0, b = 0;
    size_t count = (size_t) width * height;
    for (size_t i = 0; i < count; i++) {
        r += ((pixels[i] >> 16) & 0xFF) / 255.0;
        g += ((pixels[i] >> 8) & 0xFF) / 255.0;
        b += (pixels[i] & 0xFF) / 255.0;
    }
    free(pixels);
    jfloat result[4] = {(jfloat) (r / count), (jfloat) (g / count), (jfloat) (b / count), 1.0f};
    jfloatArray out = (*env)->NewFloatArray(env, 4);
    (*env)->SetFloatArrayRegion(env, out, 0, 4, result);
    return out;
}

#define BIN_COUNT 1024

static void add_bin(double *bins, double value) {
    int index = (int) (value * (BIN_COUNT - 1) + 0.5);
    if (index < 0) index = 0;
    if (index >= BIN_COUNT) index = BIN_COUNT - 1;
    bins[index] += 1.0;
}

/* Linear luma and per-channel bins from the sRGB LUT, display luma from the byte values. */
JNIEXPORT jboolean JNICALL FN(nativeBitmapHistogram)(JNIEnv *env, jclass cls, jobject bitmap, jboolean hdr, jboolean includeSha,
        jdoubleArray toLinear, jdoubleArray luma, jdoubleArray displayLuma, jdoubleArray red, jdoubleArray green,
        jdoubleArray blue, jdoubleArray mass, jbyteArray sha) {
    int width, height;
    jint *pixels = bitmap_read(env, bitmap, &width, &height);
    if (pixels == NULL) return JNI_FALSE;
    size_t count = (size_t) width * height;
    for (size_t i = 0; i < count; i++) {
        if (((pixels[i] >> 24) & 0xFF) != 0xFF) {
            free(pixels);
            return JNI_FALSE;
        }
    }
    double lut[256];
    (*env)->GetDoubleArrayRegion(env, toLinear, 0, 256, lut);
    double *bins = (double *) calloc(5 * BIN_COUNT, sizeof(double));
    if (bins == NULL) {
        free(pixels);
        return JNI_FALSE;
    }
    for (size_t i = 0; i < count; i++) {
        int r = (pixels[i] >> 16) & 0xFF, g = (pixels[i] >> 8) & 0xFF, b = pixels[i] & 0xFF;
        double lr = lut[r], lg = lut[g], lb = lut[b];
        add_bin(bins, 0.2126 * lr + 0.7152 * lg + 0.0722 * lb);
        add_bin(bins + BIN_COUNT, (0.2126 * r + 0.7152 * g + 0.0722 * b) / 255.0);
        add_bin(bins + 2 * BIN_COUNT, lr);
        add_bin(bins + 3 * BIN_COUNT, lg);
        add_bin(bins + 4 * BIN_COUNT, lb);
    }
    (*env)->SetDoubleArrayRegion(env, luma, 0, BIN_COUNT, bins);
    (*env)->SetDoubleArrayRegion(env, displayLuma, 0, BIN_COUNT, bins + BIN_COUNT);
    (*env)->SetDoubleArrayRegion(env, red, 0, BIN_COUNT, bins + 2 * BIN_COUNT);
    (*env)->SetDoubleArrayRegion(env, green, 0, BIN_COUNT, bins + 3 * BIN_COUNT);
    (*env)->SetDoubleArrayRegion(env, blue, 0, BIN_COUNT, bins + 4 * BIN_COUNT);
    double total = (double) count;
    (*env)->SetDoubleArrayRegion(env, mass, 0, 1, &total);
    if (includeSha) {
        unsigned char digest[32];
        sha256_argb(pixels, count, digest);
        (*env)->SetByteArrayRegion(env, sha, 0, 32, (jbyte *) digest);
    }
    free(bins);
    free(pixels);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(nativeBitmapRgbaSha256)(JNIEnv *env, jclass cls, jobject bitmap, jbyteArray digestOut, jintArray generationOut) {
    int width, height;
    jint *pixels = bitmap_read(env, bitmap, &width, &height);
    if (pixels == NULL) return JNI_FALSE;
    unsigned char digest[32];
    sha256_argb(pixels, (size_t) width * height, digest);
    free(pixels);
    (*env)->SetByteArrayRegion(env, digestOut, 0, 32, (jbyte *) digest);
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jmethodID generation = (*env)->GetMethodID(env, bitmapClass, "getGenerationId", "()I");
    jint id = (*env)->CallIntMethod(env, bitmap, generation);
    if ((*env)->ExceptionCheck(env)) return JNI_FALSE;
    (*env)->SetIntArrayRegion(env, generationOut, 0, 1, &id);
    return JNI_TRUE;
}

/* ---- Collage and M Half ---- */

#define COLLAGE_WIDTH 1080
#define COLLAGE_HEIGHT 1440

JNIEXPORT jintArray JNICALL FN(nativeCollageCanvasSize)(JNIEnv *env, jclass cls) {
    jint size[2] = {COLLAGE_WIDTH, COLLAGE_HEIGHT};
    jintArray out = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, out, 0, 2, size);
    return out;
}

/* A grid in input order: per input (index, anchorX, anchorY, scale, rotation). */
JNIEXPORT jfloatArray JNICALL FN(nativeCollageLayout)(JNIEnv *env, jclass cls, jobjectArray inputs, jfloatArray faces, jlong seed) {
    jsize count = inputs == NULL ? 0 : (*env)->GetArrayLength(env, inputs);
    if (count <= 0) return NULL;
    int columns = (int) ceil(sqrt((double) count));
    int rows = (count + columns - 1) / columns;
    jfloat *layout = (jfloat *) malloc(sizeof(jfloat) * 5 * count);
    for (jsize i = 0; i < count; i++) {
        int w, h;
        jobject input = (*env)->GetObjectArrayElement(env, inputs, i);
        if (!bitmap_size(env, input, &w, &h)) {
            free(layout);
            return NULL;
        }
        double cellW = COLLAGE_WIDTH / (double) columns, cellH = COLLAGE_HEIGHT / (double) rows;
        double scale = fmin(cellW / w, cellH / h) * 0.92;
        layout[5 * i] = (jfloat) i;
        layout[5 * i + 1] = (jfloat) ((i % columns + 0.5) * cellW / COLLAGE_WIDTH);
        layout[5 * i + 2] = (jfloat) ((i / columns + 0.5) * cellH / COLLAGE_HEIGHT);
        layout[5 * i + 3] = (jfloat) scale;
        layout[5 * i + 4] = 0.0f;
    }
    jfloatArray out = (*env)->NewFloatArray(env, 5 * count);
    (*env)->SetFloatArrayRegion(env, out, 0, 5 * count, layout);
    free(layout);
    return out;
}

/* Draws src scaled by scale and rotated by degrees, centred at (cx, cy), onto dst. */
static void draw_placed(const jint *src, int sw, int sh, jint *dst, int dw, int dh, double cx, double cy, double scale, double degrees) {
    double angle = degrees * M_PI / 180.0, cosA = cos(angle), sinA = sin(angle);
    double halfW = sw * scale / 2, halfH = sh * scale / 2;
    double extent = sqrt(halfW * halfW + halfH * halfH);
    int x0 = (int) fmax(0, cx - extent), x1 = (int) fmin(dw - 1, cx + extent);
    int y0 = (int) fmax(0, cy - extent), y1 = (int) fmin(dh - 1, cy + extent);
    for (int y = y0; y <= y1; y++) {
        for (int x = x0; x <= x1; x++) {
            double dx = x - cx, dy = y - cy;
            double u = (cosA * dx + sinA * dy) / scale + sw / 2.0;
            double v = (-sinA * dx + cosA * dy) / scale + sh / 2.0;
            if (u < 0 || v < 0 || u >= sw || v >= sh) continue;
            dst[(size_t) y * dw + x] = src[(size_t) (int) v * sw + (int) u] | (jint) 0xFF000000;
        }
    }
}

JNIEXPORT jint JNICALL FN(nativeComposeCollage)(JNIEnv *env, jclass cls, jobject background, jobjectArray inputs, jfloatArray faces,
        jfloatArray placements, jobject output) {
    int ow, oh, bw, bh;
    if (!bitmap_size(env, output, &ow, &oh)) return STATUS_INVALID;
    jint *canvas = (jint *) malloc((size_t) ow * oh * sizeof(jint));
    jint *back = bitmap_read(env, background, &bw, &bh);
    if (canvas == NULL || back == NULL) {
        free(canvas);
        free(back);
        return STATUS_MEMORY;
    }
    resample(back, bw, bh, canvas, ow, oh);
    free(back);
    jsize count = (*env)->GetArrayLength(env, inputs);
    jfloat *place = (*env)->GetFloatArrayElements(env, placements, NULL);
    for (jsize i = 0; i < count; i++) {
        int index = (int) place[5 * i];
        int w, h;
        jint *src = bitmap_read(env, (*env)->GetObjectArrayElement(env, inputs, index), &w, &h);
        if (src == NULL) continue;
        draw_placed(src, w, h, canvas, ow, oh, place[5 * i + 1] * ow, place[5 * i + 2] * oh, place[5 * i + 3], place[5 * i + 4]);
        free(src);
    }
    (*env)->ReleaseFloatArrayElements(env, placements, place, JNI_ABORT);
    int ok = bitmap_write(env, output, canvas, ow, oh);
    free(canvas);
    return ok ? STATUS_OK : STATUS_INVALID;
}

/* Two frames side by side at the first frame's height, the long edge capped at maximumDimension. */
static void mhalf_geometry(int fw, int fh, int sw, int sh, int maximum, int *width, int *height) {
    double secondWidth = sw * (fh / (double) sh);
    double w = fw + secondWidth, h = fh;
    double scale = fmax(w, h) > maximum ? maximum / fmax(w, h) : 1.0;
    *width = (int) (w * scale + 0.5);
    *height = (int) (h * scale + 0.5);
}

JNIEXPORT jintArray JNICALL FN(nativeMHalfCompositionSize)(JNIEnv *env, jclass cls, jint fw, jint fh, jint sw, jint sh, jint maximum) {
    jint result[5] = {STATUS_INVALID, 0, 0, 0, 0};
    if (fw > 0 && fh > 0 && sw > 0 && sh > 0 && maximum > 0) {
        int w, h;
        mhalf_geometry(fw, fh, sw, sh, maximum, &w, &h);
        result[0] = STATUS_OK;
        result[3] = w;
        result[4] = h;
    }
    jintArray out = (*env)->NewIntArray(env, 5);
    (*env)->SetIntArrayRegion(env, out, 0, 5, result);
    return out;
}

JNIEXPORT jint JNICALL FN(nativeComposeMHalf)(JNIEnv *env, jclass cls, jobject first, jobject second, jint maximum, jobject output) {
    int fw, fh, sw, sh, ow, oh;
    jint *a = bitmap_read(env, first, &fw, &fh);
    jint *b = bitmap_read(env, second, &sw, &sh);
    if (a == NULL || b == NULL || !bitmap_size(env, output, &ow, &oh)) {
        free(a);
        free(b);
        return STATUS_INVALID;
    }
    jint *canvas = (jint *) calloc((size_t) ow * oh, sizeof(jint));
    int leftWidth = (int) (ow * (fw / (fw + sw * (fh / (double) sh))) + 0.5);
    if (leftWidth < 1) leftWidth = 1;
    if (leftWidth >= ow) leftWidth = ow - 1;
    jint *left = (jint *) malloc((size_t) leftWidth * oh * sizeof(jint));
    jint *right = (jint *) malloc((size_t) (ow - leftWidth) * oh * sizeof(jint));
    if (canvas == NULL || left == NULL || right == NULL) {
        free(a); free(b); free(canvas); free(left); free(right);
        return STATUS_MEMORY;
    }
    resample(a, fw, fh, left, leftWidth, oh);
    resample(b, sw, sh, right, ow - leftWidth, oh);
    for (int y = 0; y < oh; y++) {
        memcpy(canvas + (size_t) y * ow, left + (size_t) y * leftWidth, leftWidth * sizeof(jint));
        memcpy(canvas + (size_t) y * ow + leftWidth, right + (size_t) y * (ow - leftWidth), (ow - leftWidth) * sizeof(jint));
    }
    int ok = bitmap_write(env, output, canvas, ow, oh);
    free(a); free(b); free(canvas); free(left); free(right);
    return ok ? STATUS_OK : STATUS_INVALID;
}

/* ---- LUT decoding and XZ ---- */

/* Inflates gzip (windowBits 31) or zlib (15) data; the caller frees. */
static unsigned char *inflate_all(const unsigned char *src, size_t length, int windowBits, size_t *outLength) {
    z_stream stream;
    memset(&stream, 0, sizeof(stream));
    if (inflateInit2(&stream, windowBits) != Z_OK) return NULL;
    size_t capacity = length * 4 + 1024, used = 0;
    unsigned char *out = (unsigned char *) malloc(capacity);
    stream.next_in = (Bytef *) src;
    stream.avail_in = (uInt) length;
    int status = Z_OK;
    while (status == Z_OK && out != NULL) {
        if (used == capacity) {
            capacity *= 2;
            unsigned char *grown = (unsigned char *) realloc(out, capacity);
            if (grown == NULL) { free(out); out = NULL; break; }
            out = grown;
        }
        stream.next_out = out + used;
        stream.avail_out = (uInt) (capacity - used);
        status = inflate(&stream, Z_NO_FLUSH);
        used = capacity - stream.avail_out;
    }
    inflateEnd(&stream);
    if (status != Z_STREAM_END) {
        free(out);
        return NULL;
    }
    *outLength = used;
    return out;
}

/*
 * Text LUTs. .cube: LUT_3D_SIZE n, then n^3 "r g b" float lines, red fastest. .3DL and CineM:
 * a first line of input levels, then n^3 integer "r g b" lines, blue fastest, scaled by the
 * largest value. Output lattice is interleaved RGB, red fastest.
 */
static int parse_text_lut(const char *text, size_t length, int cube, float **lattice, int *dimension) {
    char *copy = (char *) malloc(length + 1);
    if (copy == NULL) return STATUS_MEMORY;
    memcpy(copy, text, length);
    copy[length] = 0;
    float *values = NULL;
    size_t count = 0, capacity = 0;
    int size = 0, skippedHeader = 0;
    double maximum = 0;
    for (char *line = strtok(copy, "\r\n"); line != NULL; line = strtok(NULL, "\r\n")) {
        while (*line == ' ' || *line == '\t') line++;
        if (*line == 0 || *line == '#') continue;
        if (cube && strncmp(line, "LUT_3D_SIZE", 11) == 0) {
            size = atoi(line + 11);
            continue;
        }
        double a, b, c;
        if (sscanf(line, "%lf %lf %lf", &a, &b, &c) != 3) continue;
        if (!cube && !skippedHeader) {
            /* the levels line holds more than three numbers */
            int numbers = 0;
            for (char *p = line; *p; ) {
                while (*p == ' ' || *p == '\t') p++;
                if (!*p) break;
                numbers++;
                while (*p && *p != ' ' && *p != '\t') p++;
            }
            if (numbers > 3) {
                skippedHeader = 1;
                continue;
            }
            skippedHeader = 1;
        }
        if (count + 3 > capacity) {
            capacity = capacity ? capacity * 2 : 3 * 4096;
            float *grown = (float *) realloc(values, capacity * sizeof(float));
            if (grown == NULL) { free(values); free(copy); return STATUS_MEMORY; }
            values = grown;
        }
        values[count++] = (float) a;
        values[count++] = (float) b;
        values[count++] = (float) c;
        maximum = fmax(maximum, fmax(a, fmax(b, c)));
    }
    free(copy);
    size_t entries = count / 3;
    if (!cube) {
        size = (int) (cbrt((double) entries) + 0.5);
    }
    if (size < 2 || (size_t) size * size * size != entries) {
        free(values);
        return STATUS_DECODE;
    }
    if (!cube) {
        /* blue fastest to red fastest, and integer levels to 0..1 */
        double scale = maximum > 1.0 ? maximum : 1.0;
        float *ordered = (float *) malloc(count * sizeof(float));
        if (ordered == NULL) { free(values); return STATUS_MEMORY; }
        for (int r = 0; r < size; r++)
            for (int g = 0; g < size; g++)
                for (int b = 0; b < size; b++) {
                    size_t from = 3 * (((size_t) r * size + g) * size + b);
                    size_t to = 3 * (((size_t) b * size + g) * size + r);
                    for (int k = 0; k < 3; k++) ordered[to + k] = (float) (values[from + k] / scale);
                }
        free(values);
        values = ordered;
    }
    *lattice = values;
    *dimension = size;
    return STATUS_OK;
}

JNIEXPORT jlongArray JNICALL FN(nativeDecodeLUT)(JNIEnv *env, jclass cls, jint format, jobject source, jint byteCount,
        jobject fixedOutput, jint fixedFloatCount) {
    jlong result[3] = {STATUS_INVALID, 0, 0};
    const unsigned char *bytes = source == NULL ? NULL : (const unsigned char *) (*env)->GetDirectBufferAddress(env, source);
    if (bytes != NULL && byteCount > 0) {
        unsigned char *text = NULL;
        size_t length = 0;
        /* A .cube comes gzipped (magic 1f 8b) or as plain text. */
        int gzipped = byteCount >= 2 && bytes[0] == 0x1f && bytes[1] == 0x8b;
        if (format == 1 && gzipped) text = inflate_all(bytes, (size_t) byteCount, 31, &length);
        else if (format == 2) text = inflate_all(bytes, (size_t) byteCount, 15, &length);
        float *lattice = NULL;
        int dimension = 0;
        int status;
        if (((format == 1 && gzipped) || format == 2) && text == NULL) status = STATUS_DECODE;
        else if (format == 1 && !gzipped) status = parse_text_lut((const char *) bytes, (size_t) byteCount, 1, &lattice, &dimension);
        else if (format == 1) status = parse_text_lut((const char *) text, length, 1, &lattice, &dimension);
        else if (format == 2) status = parse_text_lut((const char *) text, length, 0, &lattice, &dimension);
        else status = parse_text_lut((const char *) bytes, (size_t) byteCount, 0, &lattice, &dimension);
        free(text);
        result[0] = status;
        if (status == STATUS_OK) {
            jlong floats = 3LL * dimension * dimension * dimension;
            result[1] = dimension;
            result[2] = floats;
            if (fixedOutput != NULL) {
                float *out = (float *) (*env)->GetDirectBufferAddress(env, fixedOutput);
                if (out == NULL || fixedFloatCount < floats) result[0] = STATUS_INVALID;
                else memcpy(out, lattice, (size_t) floats * sizeof(float));
            }
        }
        free(lattice);
    }
    jlongArray out = (*env)->NewLongArray(env, 3);
    (*env)->SetLongArrayRegion(env, out, 0, 3, result);
    return out;
}

/* First call sizes the output (fixedOutput null); the second fills it. */
JNIEXPORT jlongArray JNICALL FN(nativeDecompressXZ)(JNIEnv *env, jclass cls, jobject source, jint byteCount, jobject fixedOutput, jint fixedBytes) {
    jlong result[2] = {STATUS_INVALID, 0};
    const uint8_t *bytes = source == NULL ? NULL : (const uint8_t *) (*env)->GetDirectBufferAddress(env, source);
    if (bytes != NULL && byteCount > 0) {
        lzma_stream stream = LZMA_STREAM_INIT;
        if (lzma_stream_decoder(&stream, UINT64_MAX, 0) == LZMA_OK) {
            uint8_t chunk[65536];
            uint8_t *target = fixedOutput == NULL ? NULL : (uint8_t *) (*env)->GetDirectBufferAddress(env, fixedOutput);
            stream.next_in = bytes;
            stream.avail_in = (size_t) byteCount;
            lzma_ret status = LZMA_OK;
            uint64_t total = 0;
            int overflow = 0;
            while (status == LZMA_OK) {
                stream.next_out = chunk;
                stream.avail_out = sizeof(chunk);
                status = lzma_code(&stream, LZMA_FINISH);
                size_t produced = sizeof(chunk) - stream.avail_out;
                if (target != NULL) {
                    if (total + produced > (uint64_t) fixedBytes) overflow = 1;
                    else memcpy(target + total, chunk, produced);
                }
                total += produced;
            }
            lzma_end(&stream);
            if (status == LZMA_STREAM_END && !overflow) {
                result[0] = STATUS_OK;
                result[1] = (jlong) total;
            } else {
                result[0] = overflow ? STATUS_INVALID : STATUS_DECODE;
            }
        }
    }
    jlongArray out = (*env)->NewLongArray(env, 2);
    (*env)->SetLongArrayRegion(env, out, 0, 2, result);
    return out;
}

/* ---- Camera2 RAW development ---- */

/* CFA colour at (x, y): 0 red, 1 green, 2 blue. */
static int cfa_color(int cfa, int x, int y) {
    static const int patterns[4][4] = {{0, 1, 1, 2}, {1, 0, 2, 1}, {1, 2, 0, 1}, {2, 1, 1, 0}};
    return patterns[cfa & 3][(y & 1) * 2 + (x & 1)];
}

/*
 * Result: status (0 ok, 1 bad request, 2 bad output, 3 memory), then the demosaic, colour-noise,
 * moire and sharpening times in nanoseconds. Noise, moire and sharpening amounts are applied as
 * a plain 3x3 chroma blur and an unsharp mask.
 */
JNIEXPORT jlongArray JNICALL FN(nativeDevelopCamera2Raw)(JNIEnv *env, jclass cls, jshortArray source, jint width, jint height,
        jintArray activeArray, jint cfa, jfloatArray blackLevels, jint whiteLevel, jdoubleArray gains, jdoubleArray transform,
        jdouble exposure, jdouble boost, jdouble boostShadow, jdouble scale, jint rotation, jboolean mirrored,
        jdouble noiseAmount, jdouble moireAmount, jdouble sharpnessAmount, jdoubleArray thresholds, jobject output) {
    jlong result[5] = {1, 0, 0, 0, 0};
    jlongArray out = (*env)->NewLongArray(env, 5);
    jint area[4];
    float black[4];
    double wb[4], m[9], srgb[255];
    if (source == NULL || width <= 1 || height <= 1 || (*env)->GetArrayLength(env, source) < width * height) goto done;
    (*env)->GetIntArrayRegion(env, activeArray, 0, 4, area);
    (*env)->GetFloatArrayRegion(env, blackLevels, 0, 4, black);
    (*env)->GetDoubleArrayRegion(env, gains, 0, 4, wb);
    (*env)->GetDoubleArrayRegion(env, transform, 0, 9, m);
    (*env)->GetDoubleArrayRegion(env, thresholds, 0, 255, srgb);
    int aw = area[2] - area[0], ah = area[3] - area[1];
    if (aw <= 1 || ah <= 1 || area[0] < 0 || area[1] < 0 || area[2] > width || area[3] > height || whiteLevel <= 0) goto done;
    int ow, oh;
    if (!bitmap_size(env, output, &ow, &oh)) { result[0] = 2; goto done; }
    int turns = rotation == 90 || rotation == 270;
    int rw = turns ? oh : ow, rh = turns ? ow : oh;
    jshort *raw = (*env)->GetShortArrayElements(env, source, NULL);
    float *rgb = (float *) malloc((size_t) aw * ah * 3 * sizeof(float));
    jint *pixels = (jint *) malloc((size_t) ow * oh * sizeof(jint));
    if (rgb == NULL || pixels == NULL) {
        free(rgb);
        free(pixels);
        (*env)->ReleaseShortArrayElements(env, source, raw, JNI_ABORT);
        result[0] = 3;
        goto done;
    }
    long long start = now_nanos();
    /* black level, white balance, bilinear demosaic over the active area */
    for (int y = 0; y < ah; y++) {
        for (int x = 0; x < aw; x++) {
            double sum[3] = {0, 0, 0};
            int n[3] = {0, 0, 0};
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int sx = x + dx, sy = y + dy;
                    if (sx < 0 || sy < 0 || sx >= aw || sy >= ah) continue;
                    int gx = sx + area[0], gy = sy + area[1];
                    int position = (gy & 1) * 2 + (gx & 1);
                    int color = cfa_color(cfa, gx, gy);
                    double v = ((unsigned short) raw[(size_t) gy * width + gx] - black[position]) / (whiteLevel - black[position]);
                    v *= wb[position];
                    /* the pixel's own sample wins over its neighbours' */
                    if (dx == 0 && dy == 0) { sum[color] = v * 100; n[color] = 100; }
                    else if (n[color] < 100) { sum[color] += v; n[color]++; }
                }
            }
            float *p = rgb + 3 * ((size_t) y * aw + x);
            for (int c = 0; c < 3; c++) p[c] = (float) (n[c] ? sum[c] / n[c] : 0);
        }
    }
    long long demosaiced = now_nanos();
    /* colour noise: blend chroma with its 3x3 mean */
    double chromaMix = fmin(1.0, fmax(0.0, noiseAmount + moireAmount) * 0.5);
    if (chromaMix > 0) {
        float *copy = (float *) malloc((size_t) aw * ah * 3 * sizeof(float));
        if (copy != NULL) {
            memcpy(copy, rgb, (size_t) aw * ah * 3 * sizeof(float));
            for (int y = 1; y < ah - 1; y++) {
                for (int x = 1; x < aw - 1; x++) {
                    double mean[3] = {0, 0, 0};
                    for (int dy = -1; dy <= 1; dy++)
                        for (int dx = -1; dx <= 1; dx++)
                            for (int c = 0; c < 3; c++) mean[c] += copy[3 * ((size_t) (y + dy) * aw + x + dx) + c] / 9.0;
                    float *p = rgb + 3 * ((size_t) y * aw + x);
                    double lumaOwn = (p[0] + 2 * p[1] + p[2]) / 4, lumaMean = (mean[0] + 2 * mean[1] + mean[2]) / 4;
                    for (int c = 0; c < 3; c++) {
                        double chroma = (p[c] - lumaOwn) * (1 - chromaMix) + (mean[c] - lumaMean) * chromaMix;
                        p[c] = (float) (lumaOwn + chroma);
                    }
                }
            }
            free(copy);
        }
    }
    long long denoised = now_nanos();
    long long moire = denoised;
    /* scale, rotate, mirror; colour matrix, exposure, shadow boost and sRGB encode */
    for (int y = 0; y < oh; y++) {
        for (int x = 0; x < ow; x++) {
            int ux = x, uy = y;
            if (mirrored) ux = ow - 1 - ux;
            int sx, sy;
            switch (rotation) {
                case 90: sx = uy; sy = rh - 1 - ux; break;
                case 180: sx = rw - 1 - ux; sy = rh - 1 - uy; break;
                case 270: sx = rw - 1 - uy; sy = ux; break;
                default: sx = ux; sy = uy; break;
            }
            int ax = (int) ((sx + 0.5) * aw / (double) rw), ay = (int) ((sy + 0.5) * ah / (double) rh);
            if (ax >= aw) ax = aw - 1;
            if (ay >= ah) ay = ah - 1;
            const float *p = rgb + 3 * ((size_t) ay * aw + ax);
            jint color = (jint) 0xFF000000;
            for (int c = 0; c < 3; c++) {
                double v = (m[3 * c] * p[0] + m[3 * c + 1] * p[1] + m[3 * c + 2] * p[2]) * exposure;
                if (boost > 0 && v > 0 && v < 1) v = v + boost * boostShadow * v * (1 - v) * (1 - v);
                int byte = 0;
                while (byte < 255 && v >= srgb[byte]) byte++;
                color |= byte << (16 - 8 * c);
            }
            pixels[(size_t) y * ow + x] = color;
        }
    }
    /* sharpening: unsharp mask of the encoded pixels */
    if (sharpnessAmount > 0) {
        jint *copy = (jint *) malloc((size_t) ow * oh * sizeof(jint));
        if (copy != NULL) {
            memcpy(copy, pixels, (size_t) ow * oh * sizeof(jint));
            for (int y = 1; y < oh - 1; y++) {
                for (int x = 1; x < ow - 1; x++) {
                    jint center = copy[(size_t) y * ow + x];
                    jint color = (jint) 0xFF000000;
                    for (int shift = 0; shift <= 16; shift += 8) {
                        double mean = 0;
                        for (int dy = -1; dy <= 1; dy++)
                            for (int dx = -1; dx <= 1; dx++) mean += ((copy[(size_t) (y + dy) * ow + x + dx] >> shift) & 0xFF) / 9.0;
                        double v = ((center >> shift) & 0xFF);
                        color |= clamp_byte(v + (v - mean) * sharpnessAmount) << shift;
                    }
                    pixels[(size_t) y * ow + x] = color;
                }
            }
            free(copy);
        }
    }
    long long sharpened = now_nanos();
    int ok = bitmap_write(env, output, pixels, ow, oh);
    free(rgb);
    free(pixels);
    (*env)->ReleaseShortArrayElements(env, source, raw, JNI_ABORT);
    result[0] = ok ? 0 : 2;
    result[1] = demosaiced - start;
    result[2] = denoised - demosaiced;
    result[3] = moire - denoised;
    result[4] = sharpened - moire;
done:
    (*env)->SetLongArrayRegion(env, out, 0, 5, result);
    return out;
}
