/*
 * Stand-in for the native FFT library "kiss-fft-lib" that TapTapAlgorithm loads (not in the tree):
 * its two JNI functions, a real forward transform (n samples -> n/2+1 bins) and its inverse
 * (n/2+1 bins -> n samples, unscaled), as plain discrete Fourier sums. Built by app/pom.xml with gcc.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

static jclass complex_class(JNIEnv *env) {
    return (*env)->FindClass(env, "org/apache/commons/math3/complex/Complex");
}

JNIEXPORT jobjectArray JNICALL
Java_com_obleno_interactivead_detection_taptap_TapTapAlgorithm_dofftr(JNIEnv *env, jobject self, jdoubleArray input) {
    jsize n = (*env)->GetArrayLength(env, input);
    jdouble *x = (*env)->GetDoubleArrayElements(env, input, NULL);
    jclass cls = complex_class(env);
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(DD)V");
    jsize bins = n / 2 + 1;
    jobjectArray out = (*env)->NewObjectArray(env, bins, cls, NULL);
    for (jsize k = 0; k < bins; k++) {
        double re = 0, im = 0;
        for (jsize t = 0; t < n; t++) {
            double a = -2.0 * M_PI * (double) k * (double) t / (double) n;
            re += x[t] * cos(a);
            im += x[t] * sin(a);
        }
        jobject c = (*env)->NewObject(env, cls, ctor, re, im);
        (*env)->SetObjectArrayElement(env, out, k, c);
        (*env)->DeleteLocalRef(env, c);
    }
    (*env)->ReleaseDoubleArrayElements(env, input, x, JNI_ABORT);
    return out;
}

JNIEXPORT jdoubleArray JNICALL
Java_com_obleno_interactivead_detection_taptap_TapTapAlgorithm_dofftri(JNIEnv *env, jobject self, jobjectArray input) {
    jsize bins = (*env)->GetArrayLength(env, input);
    jsize n = 2 * (bins - 1);
    jclass cls = complex_class(env);
    jmethodID getReal = (*env)->GetMethodID(env, cls, "getReal", "()D");
    jmethodID getImaginary = (*env)->GetMethodID(env, cls, "getImaginary", "()D");
    double *re = malloc(sizeof(double) * bins), *im = malloc(sizeof(double) * bins);
    for (jsize k = 0; k < bins; k++) {
        jobject c = (*env)->GetObjectArrayElement(env, input, k);
        re[k] = (*env)->CallDoubleMethod(env, c, getReal);
        im[k] = (*env)->CallDoubleMethod(env, c, getImaginary);
        (*env)->DeleteLocalRef(env, c);
    }
    jdoubleArray out = (*env)->NewDoubleArray(env, n);
    jdouble *x = (*env)->GetDoubleArrayElements(env, out, NULL);
    for (jsize t = 0; t < n; t++) {
        /* The bins above n/2 are the conjugates of those below it. */
        double sum = re[0] + re[bins - 1] * ((t % 2) ? -1.0 : 1.0);
        for (jsize k = 1; k < bins - 1; k++) {
            double a = 2.0 * M_PI * (double) k * (double) t / (double) n;
            sum += 2.0 * (re[k] * cos(a) - im[k] * sin(a));
        }
        x[t] = sum;
    }
    (*env)->ReleaseDoubleArrayElements(env, out, x, 0);
    free(re);
    free(im);
    return out;
}
