/*
 * Stand-in for libskinsoft, the vendor's native skin-smoothing library behind
 * com.arcsoft.show.engine.SkinSoft, which cannot be had here. Both functions smooth the bitmap's
 * pixels a little, in place, and brighten them; the strength follows the arguments. Pixels are
 * read and written through Bitmap.getPixels/setPixels via JNI (no libjnigraphics here).
 */
#include <jni.h>
#include <stdlib.h>

#define CH(c, s) (((c) >> (s)) & 0xff)

/* Reads all pixels of bitmap into a new array; NULL on failure. */
static jint *read_pixels(JNIEnv *env, jobject bitmap, jintArray *arr, jint *w, jint *h) {
	if (bitmap == NULL) {
		return NULL;
	}
	jclass cls = (*env)->GetObjectClass(env, bitmap);
	*w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
	*h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
	if ((*env)->ExceptionCheck(env) || *w <= 0 || *h <= 0) {
		return NULL;
	}
	*arr = (*env)->NewIntArray(env, *w * *h);
	jint *px = malloc(sizeof(jint) * *w * *h);
	if (*arr == NULL || px == NULL) {
		free(px);
		return NULL;
	}
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
			*arr, 0, *w, 0, 0, *w, *h);
	if ((*env)->ExceptionCheck(env)) {
		free(px);
		return NULL;
	}
	(*env)->GetIntArrayRegion(env, *arr, 0, *w * *h, px);
	return px;
}

static void write_pixels(JNIEnv *env, jobject bitmap, jintArray arr, jint *px, jint w, jint h) {
	jclass cls = (*env)->GetObjectClass(env, bitmap);
	(*env)->SetIntArrayRegion(env, arr, 0, w * h, px);
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V"),
			arr, 0, w, 0, 0, w, h);
	free(px);
}

static int clampi(int v, int lo, int hi) {
	return v < lo ? lo : (v > hi ? hi : v);
}

/* Moves each colour channel towards white by amount/255; alpha stays. */
static jint brighten(jint c, int amount) {
	int r = CH(c, 16), g = CH(c, 8), b = CH(c, 0);
	r += (255 - r) * amount / 255;
	g += (255 - g) * amount / 255;
	b += (255 - b) * amount / 255;
	return (c & 0xff000000) | (r << 16) | (g << 8) | b;
}

/* Mixes blurred into orig by percent; alpha of orig stays. */
static jint mix(jint orig, jint blurred, int percent) {
	int r = CH(orig, 16) + (CH(blurred, 16) - CH(orig, 16)) * percent / 100;
	int g = CH(orig, 8) + (CH(blurred, 8) - CH(orig, 8)) * percent / 100;
	int b = CH(orig, 0) + (CH(blurred, 0) - CH(orig, 0)) * percent / 100;
	return (orig & 0xff000000) | (r << 16) | (g << 8) | b;
}

static int luma(jint c) {
	return (CH(c, 16) * 299 + CH(c, 8) * 587 + CH(c, 0) * 114) / 1000;
}

/*
 * Averages, around each pixel, the pixels within radius whose brightness differs by at most
 * range (range < 0: all of them), and writes the mean to out.
 */
static void smooth(const jint *px, jint *out, int w, int h, int radius, int range) {
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			jint c = px[y * w + x];
			int l = luma(c);
			long sr = 0, sg = 0, sb = 0, n = 0;
			for (int yy = clampi(y - radius, 0, h - 1); yy <= clampi(y + radius, 0, h - 1); yy++) {
				for (int xx = clampi(x - radius, 0, w - 1); xx <= clampi(x + radius, 0, w - 1); xx++) {
					jint d = px[yy * w + xx];
					if (range >= 0 && abs(luma(d) - l) > range) {
						continue;
					}
					sr += CH(d, 16);
					sg += CH(d, 8);
					sb += CH(d, 0);
					n++;
				}
			}
			out[y * w + x] = (c & 0xff000000) | ((jint) (sr / n) << 16) | ((jint) (sg / n) << 8) | (jint) (sb / n);
		}
	}
}

/* Soft focus: a blur of radius blur mixed in at alpha percent, then brightening by brightAlpha. */
JNIEXPORT void JNICALL Java_com_arcsoft_show_engine_SkinSoft_Soft_1Focus(JNIEnv *env, jclass clazz,
		jobject bitmap, jint brightAlpha, jint blur, jint alpha) {
	jintArray arr;
	jint w, h;
	jint *px = read_pixels(env, bitmap, &arr, &w, &h);
	if (px == NULL) {
		return;
	}
	jint *blurred = malloc(sizeof(jint) * w * h);
	if (blurred == NULL) {
		free(px);
		return;
	}
	smooth(px, blurred, w, h, clampi(blur, 0, 10), -1);
	int percent = clampi(alpha, 0, 100), bright = clampi(brightAlpha, 0, 255);
	for (long i = 0; i < (long) w * h; i++) {
		px[i] = brighten(mix(px[i], blurred[i], percent), bright);
	}
	free(blurred);
	write_pixels(env, bitmap, arr, px, w, h);
}

/*
 * Skin smoothing: an edge-keeping mean over radius sigmaD with brightness range sigmaR * 8, of
 * which sigmaSR * sigmaSD / (1 + sigmaSR * sigmaSD) is kept, then brightening by brightAlpha.
 */
JNIEXPORT void JNICALL Java_com_arcsoft_show_engine_SkinSoft_Skin_1Soft(JNIEnv *env, jclass clazz,
		jobject bitmap, jdouble sigmaR, jdouble sigmaD, jdouble sigmaSR, jdouble sigmaSD, jint brightAlpha) {
	jintArray arr;
	jint w, h;
	jint *px = read_pixels(env, bitmap, &arr, &w, &h);
	if (px == NULL) {
		return;
	}
	jint *smoothed = malloc(sizeof(jint) * w * h);
	if (smoothed == NULL) {
		free(px);
		return;
	}
	smooth(px, smoothed, w, h, clampi((int) (sigmaD + 0.5), 0, 10), clampi((int) (sigmaR * 8), 0, 255));
	double s = sigmaSR * sigmaSD;
	int percent = s > 0 ? (int) (100 * s / (1 + s)) : 0;
	int bright = clampi(brightAlpha, 0, 255);
	for (long i = 0; i < (long) w * h; i++) {
		px[i] = brighten(mix(px[i], smoothed[i], percent), bright);
	}
	free(smoothed);
	write_pixels(env, bitmap, arr, px, w, h);
}
