/*
 * A plain stand-in for the app's native engine (libVestigoEngines): the map renderer and the radar, route and
 * navigation engines are not rebuilt here. This library lets the Java side run: settings keep each value by name
 * and give it back (or the caller's default), and the other natives answer neutrally.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

/* ---- settings: values kept by name ---- */

enum kind { K_LONG, K_DOUBLE, K_STRING };

struct entry {
    char *name;
    enum kind kind;
    jlong l;
    jdouble d;
    char *s;
    struct entry *next;
};

static struct entry *entries;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct entry *find(const char *name) {
    for (struct entry *e = entries; e; e = e->next)
        if (strcmp(e->name, name) == 0) return e;
    return NULL;
}

/* Finds or adds the entry of a Java name; call with the lock held. */
static struct entry *entry_of(JNIEnv *env, jstring jname, int create) {
    if (!jname) return NULL;
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    struct entry *e = find(name);
    if (!e && create) {
        e = calloc(1, sizeof *e);
        e->name = strdup(name);
        e->next = entries;
        entries = e;
    }
    (*env)->ReleaseStringUTFChars(env, jname, name);
    return e;
}

static void put_number(JNIEnv *env, jstring name, enum kind kind, jlong l, jdouble d) {
    pthread_mutex_lock(&lock);
    struct entry *e = entry_of(env, name, 1);
    if (e) {
        free(e->s);
        e->s = NULL;
        e->kind = kind;
        e->l = l;
        e->d = d;
    }
    pthread_mutex_unlock(&lock);
}

static jlong get_long(JNIEnv *env, jstring name, jlong fallback) {
    pthread_mutex_lock(&lock);
    struct entry *e = entry_of(env, name, 0);
    jlong v = !e || e->kind == K_STRING ? fallback : e->kind == K_LONG ? e->l : (jlong) e->d;
    pthread_mutex_unlock(&lock);
    return v;
}

static jdouble get_double(JNIEnv *env, jstring name, jdouble fallback) {
    pthread_mutex_lock(&lock);
    struct entry *e = entry_of(env, name, 0);
    jdouble v = !e || e->kind == K_STRING ? fallback : e->kind == K_DOUBLE ? e->d : (jdouble) e->l;
    pthread_mutex_unlock(&lock);
    return v;
}

#define SETTING(name) Java_com_norbetra_antiradar_util_Setting_##name

JNIEXPORT void JNICALL SETTING(nativeSaveBoolean)(JNIEnv *env, jclass c, jstring n, jboolean v) { put_number(env, n, K_LONG, v, v); }
JNIEXPORT void JNICALL SETTING(nativeSaveLong)(JNIEnv *env, jclass c, jstring n, jlong v) { put_number(env, n, K_LONG, v, (jdouble) v); }
JNIEXPORT void JNICALL SETTING(nativeSaveInt)(JNIEnv *env, jclass c, jstring n, jint v) { put_number(env, n, K_LONG, v, v); }
JNIEXPORT void JNICALL SETTING(nativeSaveDouble)(JNIEnv *env, jclass c, jstring n, jdouble v) { put_number(env, n, K_DOUBLE, (jlong) v, v); }

JNIEXPORT void JNICALL SETTING(nativeSaveString)(JNIEnv *env, jclass c, jstring n, jstring v) {
    const char *value = v ? (*env)->GetStringUTFChars(env, v, NULL) : NULL;
    pthread_mutex_lock(&lock);
    struct entry *e = entry_of(env, n, 1);
    if (e) {
        free(e->s);
        e->kind = K_STRING;
        e->s = value ? strdup(value) : NULL;
    }
    pthread_mutex_unlock(&lock);
    if (value) (*env)->ReleaseStringUTFChars(env, v, value);
}

JNIEXPORT jstring JNICALL SETTING(nativeLoadString)(JNIEnv *env, jclass c, jstring n, jstring fallback) {
    pthread_mutex_lock(&lock);
    struct entry *e = entry_of(env, n, 0);
    jstring v = e && e->kind == K_STRING && e->s ? (*env)->NewStringUTF(env, e->s) : fallback;
    pthread_mutex_unlock(&lock);
    return v;
}

#define LOAD_BOOLEAN(i) \
    JNIEXPORT jboolean JNICALL SETTING(nativeLoadBoolean##i)(JNIEnv *env, jclass c, jstring n, jboolean d) { \
        return get_long(env, n, d) != 0; \
    }
LOAD_BOOLEAN(0) LOAD_BOOLEAN(1) LOAD_BOOLEAN(2) LOAD_BOOLEAN(3) LOAD_BOOLEAN(4) LOAD_BOOLEAN(5) LOAD_BOOLEAN(6)

JNIEXPORT jlong JNICALL SETTING(nativeLoadLong)(JNIEnv *env, jclass c, jstring n, jlong d) { return get_long(env, n, d); }
JNIEXPORT jint JNICALL SETTING(nativeLoadInt)(JNIEnv *env, jclass c, jstring n, jint d) { return (jint) get_long(env, n, d); }
JNIEXPORT jdouble JNICALL SETTING(nativeLoadDouble)(JNIEnv *env, jclass c, jstring n, jdouble d) { return get_double(env, n, d); }

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
