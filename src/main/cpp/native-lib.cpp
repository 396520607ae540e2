// native-lib: the native steps of the vein picture. RGBThread crops and bins the camera's luma,
// AvrgThread averages the frames, removes the local background (2D filter) and maps the contrast.
#include <jni.h>
#include <math.h>

#define FILTER_SIZE   32                // as AvrgThread.FILTER_SIZE
#define FILTER_RADIUS (FILTER_SIZE / 2)
#define FILTER_TAPS   (FILTER_SIZE + 1)
#define NUM_AGC_AVRG  15                // as AvrgThread.NUM_AGC_AVRG

// Indices of imageMode, as in MainActivity
#define ON_FREEZE_INDEX     0
#define ON_FILTER_INDEX     1
#define CONTRAST_MODE_INDEX 2
#define REQ_FILTER_INDEX    6
#define FILTER_RESULT_INDEX 7

// Filter core, kept in AvrgThread's avrgFilterCore: the one-dimensional kernel used along rows and
// along columns, then the count of frames taken since the thread was built.
struct FilterCore {
    double kernel[FILTER_TAPS];
    jlong frameCnt;
};

extern "C" JNIEXPORT void JNICALL
Java_ru_veltalin_irveinviewer_RGBThread_BWFromJNI(JNIEnv *env, jobject, jint width, jint height,
        jint widthDst, jint heightDst, jint startW, jint startH, jbyteArray imageMode, jintArray minMax,
        jbyteArray frameIn, jobject frameOut, jintArray frameR) {
    // NV21: the first width*height bytes are the luma, the IR brightness
    jbyte *in = env->GetByteArrayElements(frameIn, NULL);
    jint *out = env->GetIntArrayElements(frameR, NULL);
    const unsigned char *luma = (const unsigned char *) in;
    jint valMinMax[2] = {0, 4 * 255};
    for (int y = 0; y < heightDst; y++) {
        // Each output pixel is the sum of a 2x2 block of the centred crop
        const unsigned char *row = luma + (startW + 2 * y) * width + startH;
        for (int x = 0; x < widthDst; x++) {
            const unsigned char *p = row + 2 * x;
            jint val = p[0] + p[1] + p[width] + p[width + 1];
            out[y * widthDst + x] = val;
            if (val > valMinMax[0]) valMinMax[0] = val;
            if (val < valMinMax[1]) valMinMax[1] = val;
        }
    }
    env->ReleaseByteArrayElements(frameIn, in, JNI_ABORT);
    env->ReleaseIntArrayElements(frameR, out, 0);
    env->SetIntArrayRegion(minMax, 0, 2, valMinMax);
}

extern "C" JNIEXPORT void JNICALL
Java_ru_veltalin_irveinviewer_AvrgThread_InitFilterFromJNI(JNIEnv *env, jobject, jobject filterCore,
        jlongArray in) {
    FilterCore *core = (FilterCore *) env->GetDirectBufferAddress(filterCore);
    // Gaussian, sigma half the radius, sum 1
    double sigma = FILTER_RADIUS / 2.0, sum = 0;
    for (int k = 0; k < FILTER_TAPS; k++) {
        core->kernel[k] = exp(-(k - FILTER_RADIUS) * (k - FILTER_RADIUS) / (2 * sigma * sigma));
        sum += core->kernel[k];
    }
    for (int k = 0; k < FILTER_TAPS; k++)
        core->kernel[k] /= sum;
    core->frameCnt = 0;
    jlong debugData[3] = {FILTER_TAPS, FILTER_RADIUS, (jlong) sizeof(FilterCore)};
    env->SetLongArrayRegion(in, 0, 3, debugData);
}

// Builds the three filter planes from the average: 0 with a FILTER_RADIUS border (edge pixels
// repeated), 1 after the pass along rows, 2 after the pass along columns, the local background.
static void BuildBackground(const double *avrg, double *filter, int frW, int frH, const double *kernel) {
    int fW = frW + FILTER_SIZE, fH = frH + FILTER_SIZE;
    double *border = filter, *rows = filter + fW * fH, *cols = rows + fW * fH;
    for (int y = 0; y < fH; y++) {
        int srcY = y < FILTER_RADIUS ? 0 : (y - FILTER_RADIUS >= frH ? frH - 1 : y - FILTER_RADIUS);
        for (int x = 0; x < fW; x++) {
            int srcX = x < FILTER_RADIUS ? 0 : (x - FILTER_RADIUS >= frW ? frW - 1 : x - FILTER_RADIUS);
            border[y * fW + x] = avrg[srcY * frW + srcX];
        }
    }
    for (int y = 0; y < fH; y++)
        for (int x = FILTER_RADIUS; x < FILTER_RADIUS + frW; x++) {
            double sum = 0;
            for (int k = 0; k < FILTER_TAPS; k++)
                sum += kernel[k] * border[y * fW + x + k - FILTER_RADIUS];
            rows[y * fW + x] = sum;
        }
    for (int y = FILTER_RADIUS; y < FILTER_RADIUS + frH; y++)
        for (int x = FILTER_RADIUS; x < FILTER_RADIUS + frW; x++) {
            double sum = 0;
            for (int k = 0; k < FILTER_TAPS; k++)
                sum += kernel[k] * rows[(y + k - FILTER_RADIUS) * fW + x];
            cols[y * fW + x] = sum;
        }
}

extern "C" JNIEXPORT void JNICALL
Java_ru_veltalin_irveinviewer_AvrgThread_BWFrameFromJNI(JNIEnv *env, jobject, jbyte numAvrg, jbyte avrgMode,
        jint avrgBufCnt, jint pixelMax, jint pixelMin, jint bufCntAGC, jintArray maxPixelBuf,
        jintArray minPixelBuf, jint frW, jint frH, jbyteArray mImageMode, jobject avrgBufR,
        jobject mAvrgFilterCore, jintArray inFrameR, jintArray outFrameBW) {
    jbyte *mode = env->GetByteArrayElements(mImageMode, NULL);
    jint *maxBuf = env->GetIntArrayElements(maxPixelBuf, NULL);
    jint *minBuf = env->GetIntArrayElements(minPixelBuf, NULL);
    jint *in = env->GetIntArrayElements(inFrameR, NULL);
    jint *out = env->GetIntArrayElements(outFrameBW, NULL);
    FilterCore *core = (FilterCore *) env->GetDirectBufferAddress(mAvrgFilterCore);
    // avrgBufR: numAvrg history planes, the three filter planes, the average shown
    int frSize = frW * frH, fW = frW + FILTER_SIZE, fSize = fW * (frH + FILTER_SIZE);
    double *hist = (double *) env->GetDirectBufferAddress(avrgBufR);
    double *filter = hist + numAvrg * frSize;
    double *avrg = filter + 3 * fSize;
    int planes = avrgMode < 1 ? 1 : (avrgMode > numAvrg ? numAvrg : avrgMode);

    // While frozen the rings, the history and the average hold still
    if (mode[ON_FREEZE_INDEX] == 0) {
        int first = core->frameCnt == 0;
        for (int i = 0; i < NUM_AGC_AVRG; i++)
            if (first || i == bufCntAGC) {
                maxBuf[i] = pixelMax;
                minBuf[i] = pixelMin;
            }
        for (int p = 0; p < numAvrg; p++)
            if (first || p == avrgBufCnt)
                for (int i = 0; i < frSize; i++)
                    hist[p * frSize + i] = in[i];
        for (int i = 0; i < frSize; i++) {
            double sum = 0;
            for (int p = 0; p < planes; p++)
                sum += hist[p * frSize + i];
            avrg[i] = sum / planes;
        }
        mode[FILTER_RESULT_INDEX] = 0;
        core->frameCnt++;
    }
    int filterOn = mode[ON_FILTER_INDEX] == 1;
    if ((mode[ON_FREEZE_INDEX] == 0 && filterOn) || mode[REQ_FILTER_INDEX] == 1) {
        BuildBackground(avrg, filter, frW, frH, core->kernel);
        if (mode[REQ_FILTER_INDEX] == 1) mode[FILTER_RESULT_INDEX] = 1;
    }

    // Value range: the AGC's without the filter, this picture's own with it
    const double *background = filter + 2 * fSize + FILTER_RADIUS * fW + FILTER_RADIUS;
    double lo = 0, hi = 0;
    if (filterOn) {
        lo = INFINITY;
        hi = -INFINITY;
        for (int y = 0; y < frH; y++)
            for (int x = 0; x < frW; x++) {
                double val = avrg[y * frW + x] - background[y * fW + x];
                if (val < lo) lo = val;
                if (val > hi) hi = val;
            }
    } else {
        for (int i = 0; i < NUM_AGC_AVRG; i++) {
            lo += minBuf[i];
            hi += maxBuf[i];
        }
        lo /= NUM_AGC_AVRG;
        hi /= NUM_AGC_AVRG;
    }
    if (hi - lo < 1) hi = lo + 1;

    // Contrast 0..5: Thin, Thin Max, Mid, Mid Max, Wide, Wide Max. The window is a quarter, a half
    // or three quarters of the range, centred in it, or ending at its top for the Max modes.
    int contrast = mode[CONTRAST_MODE_INDEX];
    double window = (hi - lo) * (contrast / 2 + 1) / 4;
    double start = (contrast % 2 == 1) ? hi - window : lo + (hi - lo - window) / 2;
    for (int y = 0; y < frH; y++)
        for (int x = 0; x < frW; x++) {
            double val = avrg[y * frW + x];
            if (filterOn) val -= background[y * fW + x];
            double grey = 255 * (val - start) / window;
            int g = grey < 0 ? 0 : (grey > 255 ? 255 : (int) grey);
            out[y * frW + x] = (jint) (0xFF000000u | (g << 16) | (g << 8) | g);
        }

    env->ReleaseByteArrayElements(mImageMode, mode, 0);
    env->ReleaseIntArrayElements(maxPixelBuf, maxBuf, 0);
    env->ReleaseIntArrayElements(minPixelBuf, minBuf, 0);
    env->ReleaseIntArrayElements(inFrameR, in, JNI_ABORT);
    env->ReleaseIntArrayElements(outFrameBW, out, 0);
}
