/*
 * STAND-IN for the native book engine, the library "JNI" that LBSurfaceView loads.
 * The real engine (book player and renderer) can't be had; this plain replacement
 * lets the app's Java code run. It holds a fixed small book: 3 pages with an end
 * page, 2 languages, product prefix "inafight". It draws nothing, answers touch and
 * key calls with false, keeps the purchase check in force (no language is
 * authorized) and calls nothing back into Java. The build compiles it with gcc
 * into target/libJNI.so.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define ENGINE(name) Java_com_tellelor_wanderfulapp_LBSurfaceView_##name

#define PAGE_COUNT 3

static const char *languages[] = { "English", "Spanish" };
#define LANGUAGE_COUNT 2

static int page_major = 1;
static int page_minor = 0;
static char *settings = NULL;

JNIEXPORT jint JNICALL ENGINE(jniOnCreate)(JNIEnv *env, jobject self, jobject assets,
        jstring cachePath, jint width, jint height) {
    page_major = 1;
    page_minor = 0;
    return 0;
}

JNIEXPORT jboolean JNICALL ENGINE(jniOnCreateBuffer)(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT void JNICALL ENGINE(jniOnDestroy)(JNIEnv *env, jobject self) {}
JNIEXPORT jboolean JNICALL ENGINE(jniOnTouchDown)(JNIEnv *env, jobject self, jint x, jint y) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL ENGINE(jniOnTouchMove)(JNIEnv *env, jobject self, jint x, jint y) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL ENGINE(jniOnTouchUp)(JNIEnv *env, jobject self, jint x, jint y) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL ENGINE(jniOnKeyDown)(JNIEnv *env, jobject self, jint keyCode) { return JNI_FALSE; }
JNIEXPORT void JNICALL ENGINE(jniOnPause)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL ENGINE(jniOnResume)(JNIEnv *env, jobject self) {}
JNIEXPORT jint JNICALL ENGINE(jniStartPlayback)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL ENGINE(jniTrylockSurface)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL ENGINE(jniLockSurface)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL ENGINE(jniUnlockSurface)(JNIEnv *env, jobject self) { return 0; }

JNIEXPORT jboolean JNICALL ENGINE(jniIsLanguageAuthorized)(JNIEnv *env, jobject self, jstring prefix) {
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL ENGINE(jniGetLanguageCount)(JNIEnv *env, jobject self) { return LANGUAGE_COUNT; }

JNIEXPORT jstring JNICALL ENGINE(jniGetLanguageName)(JNIEnv *env, jobject self, jint index) {
    if (index < 0 || index >= LANGUAGE_COUNT)
        return (*env)->NewStringUTF(env, "");
    return (*env)->NewStringUTF(env, languages[index]);
}

JNIEXPORT jstring JNICALL ENGINE(jniGetAddonsContent)(JNIEnv *env, jobject self, jstring forceFetch) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL ENGINE(jniGetBooksContent)(JNIEnv *env, jobject self, jstring minimumAge,
        jstring languagesAllowed, jstring fullInfo) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint JNICALL ENGINE(jniGetPageCount)(JNIEnv *env, jobject self) { return PAGE_COUNT; }

JNIEXPORT jint JNICALL ENGINE(jniGetPageMajorMinor)(JNIEnv *env, jobject self) {
    return (page_major << 16) | page_minor;
}

JNIEXPORT jstring JNICALL ENGINE(jniGetProductPrefix)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "inafight");
}

/* The given block once per language, with each "[language]" replaced by its name. */
JNIEXPORT jstring JNICALL ENGINE(jniBuildLanguageIndex)(JNIEnv *env, jobject self, jstring html) {
    static const char *mark = "[language]";
    const char *block = (*env)->GetStringUTFChars(env, html, NULL);
    size_t marks = 0, size = 1;
    const char *p;
    int i;
    for (p = strstr(block, mark); p != NULL; p = strstr(p + strlen(mark), mark))
        marks++;
    for (i = 0; i < LANGUAGE_COUNT; i++)
        size += strlen(block) + marks * strlen(languages[i]);
    char *out = calloc(size, 1);
    char *o = out;
    for (i = 0; i < LANGUAGE_COUNT; i++) {
        const char *from = block;
        for (p = strstr(from, mark); p != NULL; p = strstr(from, mark)) {
            memcpy(o, from, p - from);
            o += p - from;
            strcpy(o, languages[i]);
            o += strlen(languages[i]);
            from = p + strlen(mark);
        }
        strcpy(o, from);
        o += strlen(from);
    }
    (*env)->ReleaseStringUTFChars(env, html, block);
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

/* The book has an end page after its numbered pages. */
JNIEXPORT jint JNICALL ENGINE(jniBuildPageIndex)(JNIEnv *env, jobject self, jint pageCount) { return 1; }

/* A number N or N.M opens that page; "next" and "prev" step through the book; any other
   name (a button, a menu, the control page) leaves the page number as it is. */
JNIEXPORT void JNICALL ENGINE(jniGotoPage)(JNIEnv *env, jobject self, jstring page) {
    const char *name = (*env)->GetStringUTFChars(env, page, NULL);
    char *end;
    long major = strtol(name, &end, 10);
    if (end != name && (*end == '\0' || (*end == '.' && end[1] != '\0'))) {
        long minor = 0;
        if (*end == '.')
            minor = strtol(end + 1, &end, 10);
        if (*end == '\0') {
            page_major = (int) major;
            page_minor = (int) minor;
        }
    } else if (strcmp(name, "next") == 0 && page_major < PAGE_COUNT) {
        page_major++;
        page_minor = 0;
    } else if (strcmp(name, "prev") == 0 && page_major > 1) {
        page_major--;
        page_minor = 0;
    }
    (*env)->ReleaseStringUTFChars(env, page, name);
}

JNIEXPORT void JNICALL ENGINE(jniChangeSettings)(JNIEnv *env, jobject self, jstring controls) {
    const char *text = (*env)->GetStringUTFChars(env, controls, NULL);
    free(settings);
    settings = strdup(text);
    (*env)->ReleaseStringUTFChars(env, controls, text);
}
