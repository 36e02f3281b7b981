/*
 * A plain stand-in for the app's native engine (libVestigoEngines): the map renderer and the radar, route and
 * navigation engines are not rebuilt here. This library lets the Java side run: settings keep each value by name
 * and give it back (or the caller's default), the engines' setters keep what they are given for their getters,
 * observers are kept until removed, coordinates are written as text, and everything else answers neutrally: no
 * map, no objects, no hazards, zero counts, empty lists, and a renderer that accepts every surface and draws
 * nothing. The hazards and states the engine would compute from position and map can be handed in by a test (see
 * KEPT_OR).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

/* ---- values kept by name: Setting's store and the engines' own ---- */

enum kind { K_LONG, K_DOUBLE, K_STRING, K_OBJECT };

struct entry {
    char *name;
    enum kind kind;
    jlong l;
    jdouble d;
    char *s;
    jobject o; /* a global reference */
    struct entry *next;
};

static struct entry *entries; /* Setting's values */
static struct entry *values;  /* the engines' settings, by the names of their natives */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Finds or adds an entry of a list; call with the lock held. */
static struct entry *find(struct entry **list, const char *name, int create) {
    for (struct entry *e = *list; e; e = e->next)
        if (strcmp(e->name, name) == 0) return e;
    if (!create) return NULL;
    struct entry *e = calloc(1, sizeof *e);
    e->name = strdup(name);
    e->next = *list;
    *list = e;
    return e;
}

/* Drops an entry's string or object before it takes another value. */
static void clear(JNIEnv *env, struct entry *e) {
    free(e->s);
    e->s = NULL;
    if (e->o) {
        (*env)->DeleteGlobalRef(env, e->o);
        e->o = NULL;
    }
}

static void set_number(JNIEnv *env, struct entry *e, enum kind kind, jlong l, jdouble d) {
    if (!e) return;
    clear(env, e);
    e->kind = kind;
    e->l = l;
    e->d = d;
}

static jlong long_of(struct entry *e, jlong fallback) {
    return !e || e->kind >= K_STRING ? fallback : e->kind == K_LONG ? e->l : (jlong) e->d;
}

static jdouble double_of(struct entry *e, jdouble fallback) {
    return !e || e->kind >= K_STRING ? fallback : e->kind == K_DOUBLE ? e->d : (jdouble) e->l;
}

static void set_string(JNIEnv *env, struct entry *e, jstring v) {
    if (!e) return;
    clear(env, e);
    e->kind = K_STRING;
    if (v) {
        const char *value = (*env)->GetStringUTFChars(env, v, NULL);
        e->s = strdup(value);
        (*env)->ReleaseStringUTFChars(env, v, value);
    }
}

static jstring string_of(JNIEnv *env, struct entry *e, jstring fallback) {
    return e && e->kind == K_STRING && e->s ? (*env)->NewStringUTF(env, e->s) : fallback;
}

/* ---- settings (util.Setting): values kept by their Java names ---- */

/* Finds or adds the entry of a Java name; call with the lock held. */
static struct entry *entry_of(JNIEnv *env, jstring jname, int create) {
    if (!jname) return NULL;
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    struct entry *e = find(&entries, name, create);
    (*env)->ReleaseStringUTFChars(env, jname, name);
    return e;
}

static void put_number(JNIEnv *env, jstring name, enum kind kind, jlong l, jdouble d) {
    pthread_mutex_lock(&lock);
    set_number(env, entry_of(env, name, 1), kind, l, d);
    pthread_mutex_unlock(&lock);
}

static jlong get_long(JNIEnv *env, jstring name, jlong fallback) {
    pthread_mutex_lock(&lock);
    jlong v = long_of(entry_of(env, name, 0), fallback);
    pthread_mutex_unlock(&lock);
    return v;
}

static jdouble get_double(JNIEnv *env, jstring name, jdouble fallback) {
    pthread_mutex_lock(&lock);
    jdouble v = double_of(entry_of(env, name, 0), fallback);
    pthread_mutex_unlock(&lock);
    return v;
}

#define SETTING(name) Java_com_norbetra_antiradar_util_Setting_##name

JNIEXPORT void JNICALL SETTING(nativeSaveBoolean)(JNIEnv *env, jclass c, jstring n, jboolean v) { put_number(env, n, K_LONG, v, v); }
JNIEXPORT void JNICALL SETTING(nativeSaveLong)(JNIEnv *env, jclass c, jstring n, jlong v) { put_number(env, n, K_LONG, v, (jdouble) v); }
JNIEXPORT void JNICALL SETTING(nativeSaveInt)(JNIEnv *env, jclass c, jstring n, jint v) { put_number(env, n, K_LONG, v, v); }
JNIEXPORT void JNICALL SETTING(nativeSaveDouble)(JNIEnv *env, jclass c, jstring n, jdouble v) { put_number(env, n, K_DOUBLE, (jlong) v, v); }

JNIEXPORT void JNICALL SETTING(nativeSaveString)(JNIEnv *env, jclass c, jstring n, jstring v) {
    pthread_mutex_lock(&lock);
    set_string(env, entry_of(env, n, 1), v);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL SETTING(nativeLoadString)(JNIEnv *env, jclass c, jstring n, jstring fallback) {
    pthread_mutex_lock(&lock);
    jstring v = string_of(env, entry_of(env, n, 0), fallback);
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

/* ---- the engines' settings: kept by a C name (the native's stem, with its indices) ---- */

#define KEY(buf, ...) char buf[128]; snprintf(buf, sizeof buf, __VA_ARGS__)

static void put_value(JNIEnv *env, const char *key, jlong v) {
    pthread_mutex_lock(&lock);
    set_number(env, find(&values, key, 1), K_LONG, v, (jdouble) v);
    pthread_mutex_unlock(&lock);
}

static void put_double_value(JNIEnv *env, const char *key, jdouble v) {
    pthread_mutex_lock(&lock);
    set_number(env, find(&values, key, 1), K_DOUBLE, (jlong) v, v);
    pthread_mutex_unlock(&lock);
}

static jlong value(const char *key, jlong fallback) {
    pthread_mutex_lock(&lock);
    jlong v = long_of(find(&values, key, 0), fallback);
    pthread_mutex_unlock(&lock);
    return v;
}

/* Flips a kept flag (unset is false) and gives the new state. */
static jboolean flip(JNIEnv *env, const char *key) {
    pthread_mutex_lock(&lock);
    struct entry *e = find(&values, key, 1);
    jboolean v = long_of(e, 0) == 0;
    set_number(env, e, K_LONG, v, v);
    pthread_mutex_unlock(&lock);
    return v;
}

static void put_string_value(JNIEnv *env, const char *key, jstring v) {
    pthread_mutex_lock(&lock);
    set_string(env, find(&values, key, 1), v);
    pthread_mutex_unlock(&lock);
}

static jstring string_value(JNIEnv *env, const char *key) {
    pthread_mutex_lock(&lock);
    jstring v = string_of(env, find(&values, key, 0), NULL);
    pthread_mutex_unlock(&lock);
    return v;
}

static void put_object_value(JNIEnv *env, const char *key, jobject v) {
    pthread_mutex_lock(&lock);
    struct entry *e = find(&values, key, 1);
    clear(env, e);
    e->kind = K_OBJECT;
    e->o = v ? (*env)->NewGlobalRef(env, v) : NULL;
    pthread_mutex_unlock(&lock);
}

static jobject object_value(JNIEnv *env, const char *key) {
    pthread_mutex_lock(&lock);
    struct entry *e = find(&values, key, 0);
    jobject v = e && e->kind == K_OBJECT && e->o ? (*env)->NewLocalRef(env, e->o) : NULL;
    pthread_mutex_unlock(&lock);
    return v;
}

/* Forgets every engine setting but the writable folder, which is where the data is (Setting's values stay). */
static void reset_values(JNIEnv *env) {
    pthread_mutex_lock(&lock);
    for (struct entry **link = &values; *link;) {
        struct entry *e = *link;
        if (strcmp(e->name, "WritableFolder") == 0) {
            link = &e->next;
            continue;
        }
        *link = e->next;
        clear(env, e);
        free(e->name);
        free(e);
    }
    pthread_mutex_unlock(&lock);
}

/* ---- observers: one global reference per slot, replaced by the next subscription, dropped on null ---- */

static void keep(JNIEnv *env, jobject *slot, jobject observer) {
    pthread_mutex_lock(&lock);
    if (*slot) (*env)->DeleteGlobalRef(env, *slot);
    *slot = observer ? (*env)->NewGlobalRef(env, observer) : NULL;
    pthread_mutex_unlock(&lock);
}

/* ---- neutral answers: empty arrays, and neutral instances of value classes ---- */

#define CORE "com/norbetra/antiradar/core/"

/* An empty array of the named class (for the lists the Java side iterates). */
static jobjectArray empty(JNIEnv *env, const char *name) {
    jclass cls = (*env)->FindClass(env, name);
    if (!cls) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return (*env)->NewObjectArray(env, 0, cls, NULL);
}

static jobject build(JNIEnv *env, jclass cls) {
    jclass classClass = (*env)->FindClass(env, "java/lang/Class");
    jclass ctorClass = (*env)->FindClass(env, "java/lang/reflect/Constructor");
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jclass arrayClass = (*env)->FindClass(env, "java/lang/reflect/Array");
    if (!classClass || !ctorClass || !stringClass || !arrayClass) return NULL;
    jmethodID getConstructors = (*env)->GetMethodID(env, classClass, "getConstructors", "()[Ljava/lang/reflect/Constructor;");
    jmethodID getParameterTypes = (*env)->GetMethodID(env, ctorClass, "getParameterTypes", "()[Ljava/lang/Class;");
    jmethodID isArray = (*env)->GetMethodID(env, classClass, "isArray", "()Z");
    jmethodID getComponentType = (*env)->GetMethodID(env, classClass, "getComponentType", "()Ljava/lang/Class;");
    jmethodID newArray = (*env)->GetStaticMethodID(env, arrayClass, "newInstance", "(Ljava/lang/Class;I)Ljava/lang/Object;");
    if (!getConstructors || !getParameterTypes || !isArray || !getComponentType || !newArray) return NULL;

    jobjectArray ctors = (*env)->CallObjectMethod(env, cls, getConstructors);
    if ((*env)->ExceptionCheck(env) || !ctors) return NULL;
    jobject best = NULL;
    jobjectArray bestTypes = NULL;
    jsize bestCount = 0;
    for (jsize i = 0, n = (*env)->GetArrayLength(env, ctors); i < n; i++) {
        jobject ctor = (*env)->GetObjectArrayElement(env, ctors, i);
        jobjectArray types = (*env)->CallObjectMethod(env, ctor, getParameterTypes);
        if ((*env)->ExceptionCheck(env) || !types) return NULL;
        jsize count = (*env)->GetArrayLength(env, types);
        if (!best || count < bestCount) {
            best = ctor;
            bestTypes = types;
            bestCount = count;
        }
    }
    if (!best) return NULL;

    jvalue *args = calloc(bestCount + 1, sizeof *args);
    jboolean failed = JNI_FALSE;
    for (jsize i = 0; i < bestCount && !failed; i++) {
        jclass type = (*env)->GetObjectArrayElement(env, bestTypes, i);
        if ((*env)->IsSameObject(env, type, stringClass)) {
            args[i].l = (*env)->NewStringUTF(env, "");
            continue;
        }
        jboolean array = (*env)->CallBooleanMethod(env, type, isArray);
        if ((failed = (*env)->ExceptionCheck(env)) || !array) continue;
        jclass component = (*env)->CallObjectMethod(env, type, getComponentType);
        if ((failed = (*env)->ExceptionCheck(env))) continue;
        args[i].l = (*env)->CallStaticObjectMethod(env, arrayClass, newArray, component, 0);
        failed = (*env)->ExceptionCheck(env);
    }
    jobject result = failed ? NULL : (*env)->NewObjectA(env, cls, (*env)->FromReflectedMethod(env, best), args);
    free(args);
    return result;
}

/*
 * A neutral instance of a value class, for the queries whose callers use the answer without a null check:
 * made by its public constructor of fewest parameters with zeros, false, empty strings and empty arrays (other
 * objects null). NULL when that fails.
 */
static jobject neutral(JNIEnv *env, const char *name) {
    if ((*env)->PushLocalFrame(env, 64) != 0) return NULL;
    jclass cls = (*env)->FindClass(env, name);
    jobject result = cls ? build(env, cls) : NULL;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        result = NULL;
    }
    return (*env)->PopLocalFrame(env, result);
}

/* ---- helpers for the many alike natives (P names the class: NAV, RDE, MAP, ...) ---- */

/* An answer that never changes: zero, false, NULL. */
#define ANSWER(type, answer, P, name, ...) \
    JNIEXPORT type JNICALL P(name)(JNIEnv *env, jclass c, ##__VA_ARGS__) { return answer; }
/* A command with nothing to act on. */
#define NOTHING(P, name, ...) \
    JNIEXPORT void JNICALL P(name)(JNIEnv *env, jclass c, ##__VA_ARGS__) { }
/* An empty list of the named class. */
#define EMPTY(P, name, cls, ...) \
    JNIEXPORT jobjectArray JNICALL P(name)(JNIEnv *env, jclass c, ##__VA_ARGS__) { return empty(env, cls); }
/* A neutral instance of the named value class. */
#define NEUTRAL(P, name, cls, ...) \
    JNIEXPORT jobject JNICALL P(name)(JNIEnv *env, jclass c, ##__VA_ARGS__) { return neutral(env, CORE cls); }

/* What the engine computes from position and map (hazards, states, the object added in motion) can be handed in by
 * a test (EngineValues.nativeKeep in src/test, by the native's stem); until then the answer is the neutral one. */
JNIEXPORT void JNICALL Java_com_norbetra_antiradar_EngineValues_nativeKeep(JNIEnv *env, jclass c, jstring stem, jobject v) {
    const char *key = (*env)->GetStringUTFChars(env, stem, NULL);
    put_object_value(env, key, v);
    (*env)->ReleaseStringUTFChars(env, stem, key);
}
#define KEPT_OR(fallback, P, name, stem, ...) \
    JNIEXPORT jobject JNICALL P(name)(JNIEnv *env, jclass c, ##__VA_ARGS__) { \
        jobject v = object_value(env, stem); \
        return v ? v : fallback; \
    }
/* The length of a list handed in, and the list without its entry i. */
static jint kept_length(JNIEnv *env, const char *stem) {
    jobject v = object_value(env, stem);
    return v ? (*env)->GetArrayLength(env, v) : 0;
}
static void drop_at(JNIEnv *env, const char *stem, jint i) {
    jobjectArray v = object_value(env, stem);
    jint n = v ? (*env)->GetArrayLength(env, v) : 0;
    if (i < 0 || i >= n) return;
    jobjectArray rest = (*env)->NewObjectArray(env, n - 1, (*env)->FindClass(env, CORE "MapObject"), NULL);
    for (jint j = 0; j < n - 1; j++) (*env)->SetObjectArrayElement(env, rest, j, (*env)->GetObjectArrayElement(env, v, j < i ? j : j + 1));
    put_object_value(env, stem, rest);
}

/* Added while not moving: no coordinates and no direction (-1), as the callers read it. */
static jobject not_moving(JNIEnv *env) {
    jobject o = neutral(env, CORE "MapObject");
    if (o) (*env)->CallVoidMethod(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), "setDir", "(D)V"), -1.0);
    return o;
}

/* A flag: nativeSetX(boolean) / nativeIsX(). */
#define FLAG(P, stem) \
    JNIEXPORT void JNICALL P(nativeSet##stem)(JNIEnv *env, jclass c, jboolean v) { put_value(env, #stem, v); } \
    JNIEXPORT jboolean JNICALL P(nativeIs##stem)(JNIEnv *env, jclass c) { return value(#stem, 0) != 0; }
/* A flag whose setter takes a second boolean (apply, or apply for markers), which the stand-in has no use for. */
#define FLAG2(P, stem) \
    JNIEXPORT void JNICALL P(nativeSet##stem)(JNIEnv *env, jclass c, jboolean v, jboolean apply) { put_value(env, #stem, v); } \
    JNIEXPORT jboolean JNICALL P(nativeIs##stem)(JNIEnv *env, jclass c) { return value(#stem, 0) != 0; }
/* A flag per index (profile): nativeSetX(int, boolean) / nativeIsX(int). */
#define FLAG_AT(P, stem) \
    JNIEXPORT void JNICALL P(nativeSet##stem)(JNIEnv *env, jclass c, jint i, jboolean v) { KEY(k, #stem "#%d", i); put_value(env, k, v); } \
    JNIEXPORT jboolean JNICALL P(nativeIs##stem)(JNIEnv *env, jclass c, jint i) { KEY(k, #stem "#%d", i); return value(k, 0) != 0; }
/* A number: setter(int) / getter(). */
#define NUMBER_AS(P, setter, getter, key) \
    JNIEXPORT void JNICALL P(setter)(JNIEnv *env, jclass c, jint v) { put_value(env, key, v); } \
    JNIEXPORT jint JNICALL P(getter)(JNIEnv *env, jclass c) { return (jint) value(key, 0); }
#define NUMBER(P, stem) NUMBER_AS(P, nativeSet##stem, nativeGet##stem, #stem)
/* A number whose setter takes a second boolean (apply): setter(int, boolean) / getter(). */
#define NUMBER2_AS(P, setter, getter, key) \
    JNIEXPORT void JNICALL P(setter)(JNIEnv *env, jclass c, jint v, jboolean apply) { put_value(env, key, v); } \
    JNIEXPORT jint JNICALL P(getter)(JNIEnv *env, jclass c) { return (jint) value(key, 0); }
/* A number per index (profile): nativeSetX(int, int) / nativeGetX(int). */
#define NUMBER_AT(P, stem) \
    JNIEXPORT void JNICALL P(nativeSet##stem)(JNIEnv *env, jclass c, jint i, jint v) { KEY(k, #stem "#%d", i); put_value(env, k, v); } \
    JNIEXPORT jint JNICALL P(nativeGet##stem)(JNIEnv *env, jclass c, jint i) { KEY(k, #stem "#%d", i); return (jint) value(k, 0); }
/* A text: nativeSetX(String) / nativeGetX(), NULL until set. */
#define TEXT(P, stem) \
    JNIEXPORT void JNICALL P(nativeSet##stem)(JNIEnv *env, jclass c, jstring v) { put_string_value(env, #stem, v); } \
    JNIEXPORT jstring JNICALL P(nativeGet##stem)(JNIEnv *env, jclass c) { return string_value(env, #stem); }
/* A setter whose value nothing reads back. */
#define KEPT_FLAG(P, stem) \
    JNIEXPORT void JNICALL P(nativeSet##stem)(JNIEnv *env, jclass c, jboolean v) { put_value(env, #stem, v); }
#define KEPT_DOUBLE(P, stem) \
    JNIEXPORT void JNICALL P(nativeSet##stem)(JNIEnv *env, jclass c, jdouble v) { put_double_value(env, #stem, v); }

/* ---- NavApplication: the platform and core start (nothing to start), localized strings (unused), observers ---- */

#define APP(name) Java_com_norbetra_antiradar_NavApplication_##name

static jobject map_update_observer, map_end_update_observer, compass_update_observer, route_arrive_observer;

NOTHING(APP, nativePreparePlatform, jstring apkPath, jstring filesPath)
NOTHING(APP, nativeInitVestigoCore, jint languageKey, jint coreClass, jboolean unlocked)
NOTHING(APP, nativeAddLocalizedString, jstring key, jstring value)

#define SUBSCRIPTION(P, name, slot) \
    JNIEXPORT void JNICALL P(name)(JNIEnv *env, jclass c, jobject observer) { keep(env, &slot, observer); }
SUBSCRIPTION(APP, nativeSubscribeOnMapUpdateObserver, map_update_observer)
SUBSCRIPTION(APP, nativeSubscribeOnMapEndUpdateObserver, map_end_update_observer)
SUBSCRIPTION(APP, nativeSubscribeOnCompassUpdateObserver, compass_update_observer)
SUBSCRIPTION(APP, nativeSubscribeOnRouteArriveObserver, route_arrive_observer)

/* ---- MainMap: the renderer, which accepts every surface and draws nothing ---- */

#define MAP(name) Java_com_norbetra_antiradar_MainMap_##name
#define NAV(name) Java_com_norbetra_antiradar_NavigationEngine_##name

static int render_created;
static jobject render_observer;
static jobject *card_observers;
static int card_observer_count;

/* Created once asked, with or without a surface; NavigationEngine.nativeIsRenderCreated/Inited tell it. */
JNIEXPORT jboolean JNICALL MAP(nativeCreateRender)(JNIEnv *env, jclass c, jobject surface, jint width, jint height,
                                                   jint pixelDensity, jboolean isAntialiasing, jboolean isDark,
                                                   jboolean isGpsNavigation) {
    render_created = 1;
    return JNI_TRUE;
}
ANSWER(jboolean, JNI_TRUE, MAP, nativeAttachSurface, jobject surface)
NOTHING(MAP, nativeDetachSurface, jboolean isActive)
NOTHING(MAP, nativeUpdateDpi, jint dpi)
NOTHING(MAP, nativeSurfaceChanged, jint width, jint height)
NOTHING(MAP, nativeClearViewPort)
NOTHING(MAP, nativeSetViewPortSurface, jint left, jint top, jint right, jint bottom, jboolean enabled)
ANSWER(jboolean, render_created, NAV, nativeIsRenderCreated)
ANSWER(jboolean, render_created, NAV, nativeIsRenderInited)

JNIEXPORT void JNICALL MAP(nativeSetRenderInitFinishedObserver)(JNIEnv *env, jclass c, jobject observer) {
    keep(env, &render_observer, observer);
}

/* Card page observers: a list; add keeps one, remove drops it. */
JNIEXPORT void JNICALL MAP(nativeAddCardPageActivationObserver)(JNIEnv *env, jclass c, jobject observer) {
    if (!observer) return;
    pthread_mutex_lock(&lock);
    card_observers = realloc(card_observers, (card_observer_count + 1) * sizeof *card_observers);
    card_observers[card_observer_count++] = (*env)->NewGlobalRef(env, observer);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL MAP(nativeRemoveCardPageActivationObserver)(JNIEnv *env, jclass c, jobject observer) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < card_observer_count; i++) {
        if ((*env)->IsSameObject(env, card_observers[i], observer)) {
            (*env)->DeleteGlobalRef(env, card_observers[i]);
            memmove(card_observers + i, card_observers + i + 1, (card_observer_count - i - 1) * sizeof *card_observers);
            card_observer_count--;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
}

/* A tap (touch down, then up at the same point with no move between) activates the card page of the object under it:
 * the captured object a test hands in (stem "OnTap"), told to each card page observer; with none, nothing is. */
static int touch_down, touch_moved;
static double touch_x, touch_y;
JNIEXPORT void JNICALL MAP(nativeOnTouch)(JNIEnv *env, jclass c, jint eventType, jdouble newX, jdouble newY,
                                          jdouble oldX, jdouble oldY) {
    if (eventType == 0) {
        touch_down = 1;
        touch_moved = 0;
        touch_x = newX;
        touch_y = newY;
        return;
    }
    if (eventType == 1) touch_moved = 1;
    if (eventType != 2 || !touch_down) return;
    touch_down = 0;
    if (touch_moved || newX != touch_x || newY != touch_y) return;
    jobject captured = object_value(env, "OnTap");
    if (!captured) return;
    pthread_mutex_lock(&lock);
    int n = card_observer_count;
    jobject observers[n > 0 ? n : 1];
    for (int i = 0; i < n; i++) observers[i] = (*env)->NewLocalRef(env, card_observers[i]);
    pthread_mutex_unlock(&lock);
    for (int i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
        jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, observers[i]), "onCardPageActivated",
                                          "(L" CORE "CapturedObject;)V");
        if (m) (*env)->CallVoidMethod(env, observers[i], m, captured);
    }
}

/* Other gestures and camera moves: nothing to move; the animation steps report nothing left to animate. */
NOTHING(MAP, nativeOnPinchTouch, jint eventType, jdouble oldX1, jdouble oldY1, jdouble oldX2, jdouble oldY2,
        jdouble newX1, jdouble newY1, jdouble newX2, jdouble newY2)
NOTHING(MAP, nativeInvalidateVelocityProcs, jint mask)
NOTHING(MAP, nativeMoveToEarth)
NOTHING(MAP, nativeScaleMapBy, jdouble scale)
NOTHING(MAP, nativeScaleMapLoop, jdouble scale)
ANSWER(jboolean, JNI_TRUE, MAP, nativeScaleMapLoopStart)
NOTHING(MAP, nativeScaleMapLoopStop)
NOTHING(MAP, nativeZoomIn)
NOTHING(MAP, nativeZoomOut)
ANSWER(jboolean, JNI_FALSE, MAP, nativeSmoothProc)
NOTHING(MAP, nativeHeadingProc)
ANSWER(jboolean, JNI_FALSE, MAP, nativeVelocityMoveProc)
ANSWER(jboolean, JNI_FALSE, MAP, nativeVelocityScaleProc)
KEPT_OR(NULL, MAP, nativeOnLongTap, "OnLongTap", jdouble x, jdouble y)

/* Colour modes (contrast is shared with NavigationEngine's pair); 2D/3D toggles, NavigationEngine.nativeIs3d reads. */
FLAG2(MAP, WarmColors)
FLAG2(MAP, ContrastColors)
JNIEXPORT jboolean JNICALL MAP(nativeToggle2d3d)(JNIEnv *env, jclass c) { return flip(env, "3d"); }

/* ---- NavigationEngine: settings kept and given back ---- */

ANSWER(jboolean, value("3d", 0) != 0, NAV, nativeIs3d)
FLAG2(NAV, ContrastColors)
FLAG2(NAV, RadarDetectorZone)
FLAG2(NAV, TransparentBuildings)
FLAG(NAV, AutoStartTrackRecording)
FLAG(NAV, AutoZoom)
FLAG(NAV, AutoZoomSimpleNav)
FLAG(NAV, BookmarkNames)
FLAG(NAV, ISUnits)
FLAG(NAV, OnlyUnusualRoadRestrictions)
FLAG(NAV, RestrictionVibro)
FLAG(NAV, RestrictionVoice)
FLAG(NAV, UseRecordedVoice)
FLAG_AT(NAV, RestrictionVibroProfile)
FLAG_AT(NAV, RestrictionVoiceProfile)
FLAG_AT(NAV, RoadSignEnabled)
FLAG_AT(NAV, RoadSignVibro)
FLAG_AT(NAV, RoadSignVoice)
NUMBER(NAV, MovingType)
NUMBER(NAV, RestrictionSound)
NUMBER(NAV, ShowSpeedRestriction)
NUMBER(NAV, SpeedRestriction)
NUMBER(NAV, TracksAutoDeletePeriod)
NUMBER(NAV, UserAverageSpeedRestrictionMax)
NUMBER(NAV, UserAverageSpeedRestrictionMin)
NUMBER_AS(NAV, nativeMarkLightingMode, nativeGetLightingMode, "LightingMode")
NUMBER_AS(NAV, nativeMarkSimpleNavLightingMode, nativeGetSimpleNavLightingMode, "SimpleNavLightingMode")
NUMBER_AT(NAV, RestrictionSoundProfile)
NUMBER_AT(NAV, RoadSignSound)
NUMBER_AT(NAV, SwitchRoadRestrictionSoundId)
NUMBER_AT(NAV, UserSpeedRestriction)
TEXT(NAV, SimpleNavNightColor)
TEXT(NAV, UseVoiceId)
TEXT(NAV, WritableFolder)
KEPT_FLAG(NAV, ShowBackshotOnly)
KEPT_FLAG(NAV, TrackRecordingStateCaptureRoad)
KEPT_DOUBLE(NAV, TrackRecordingStateHorPrecision)
KEPT_DOUBLE(NAV, TrackRecordingStateMinDistance)

/* The average speed alert's mode: voice, vibration, or a sound (the default), set by one of three setters. */
enum { MODE_SOUND, MODE_VOICE, MODE_VIBRO };
#define AVERAGE_MODE(which) \
    JNIEXPORT void JNICALL NAV(nativeSetUserAverageSpeedRestriction##which##Voice)(JNIEnv *env, jclass c) { \
        put_value(env, "Average" #which "Mode", MODE_VOICE); \
    } \
    JNIEXPORT void JNICALL NAV(nativeSetUserAverageSpeedRestriction##which##Vibro)(JNIEnv *env, jclass c) { \
        put_value(env, "Average" #which "Mode", MODE_VIBRO); \
    } \
    JNIEXPORT void JNICALL NAV(nativeSetUserAverageSpeedRestriction##which##Sound)(JNIEnv *env, jclass c, jint sound) { \
        put_value(env, "Average" #which "Mode", MODE_SOUND); \
        put_value(env, "Average" #which "Sound", sound); \
    } \
    ANSWER(jboolean, value("Average" #which "Mode", MODE_SOUND) == MODE_VOICE, NAV, nativeIsUserAverageSpeedRestriction##which##Voice) \
    ANSWER(jboolean, value("Average" #which "Mode", MODE_SOUND) == MODE_VIBRO, NAV, nativeIsUserAverageSpeedRestriction##which##Vibro) \
    ANSWER(jint, (jint) value("Average" #which "Sound", 0), NAV, nativeGetUserAverageSpeedRestriction##which##Sound)
AVERAGE_MODE(Max)
AVERAGE_MODE(Min)

/* Modes switched by a toggle. */
JNIEXPORT jboolean JNICALL NAV(nativeToggleHud)(JNIEnv *env, jclass c) { return flip(env, "Hud"); }
ANSWER(jboolean, value("Hud", 0) != 0, NAV, nativeIsHud)
JNIEXPORT jboolean JNICALL NAV(nativeToggleSimpleNav)(JNIEnv *env, jclass c) { return flip(env, "SimpleNav"); }
ANSWER(jboolean, value("SimpleNav", 0) != 0, NAV, nativeIsSimpleNav)
JNIEXPORT void JNICALL NAV(nativeTogglePip)(JNIEnv *env, jclass c) { flip(env, "Pip"); }
ANSWER(jboolean, value("Pip", 0) != 0, NAV, nativeIsPip)

/* Resets the engine's settings to their defaults (see reset_values). */
JNIEXPORT void JNICALL NAV(nativeResetSettings)(JNIEnv *env, jclass c, jboolean allSettings) { reset_values(env); }

/* Track recording: start or continue records until stop, which has no track to give but counts one. */
static int track_recording, tracks_count;
JNIEXPORT void JNICALL NAV(nativeStartRecordNewTrack)(JNIEnv *env, jclass c) { track_recording = 1; }
JNIEXPORT void JNICALL NAV(nativeContinueRecordLastTrack)(JNIEnv *env, jclass c) { track_recording = 1; }
JNIEXPORT jobject JNICALL NAV(nativeStopRecordTrack)(JNIEnv *env, jclass c) { tracks_count += track_recording; track_recording = 0; return NULL; }
ANSWER(jboolean, track_recording, NAV, nativeIsTrackRecording)

/* No map, so no night, no pinned or captured object, and nothing at a place. */
ANSWER(jboolean, JNI_FALSE, NAV, nativeIsActuallyNight)
ANSWER(jboolean, JNI_FALSE, NAV, nativeIsNight)
ANSWER(jboolean, JNI_FALSE, NAV, nativeIsSimpleNavNight)
ANSWER(jboolean, JNI_FALSE, NAV, nativeIsLiveObjectPinned)
ANSWER(jboolean, JNI_FALSE, NAV, nativeIsMapObjectPinned)
ANSWER(jdouble, 0, NAV, nativeGetDetailLevel)
ANSWER(jdouble, 0, NAV, nativeGetMapAngle)
ANSWER(jint, 0, NAV, nativeGetCapturedFolderId)
ANSWER(jint, 0, NAV, nativeGetCapturedFolderIndex)
ANSWER(jint, 0, NAV, nativeGetCapturedObjectIndex)
ANSWER(jint, 0, NAV, nativeGetEditingCameraIndex)

/* Tracks: those stopped (folders and objects below). */
ANSWER(jint, 0, NAV, nativeGetFolderCamerasCount, jint folderId)
ANSWER(jint, 0, NAV, nativeGetMapObjectCountByType, jint type)
ANSWER(jint, 0, NAV, nativeGetSpeedCamerasCount)
ANSWER(jint, tracks_count, NAV, nativeGetTracksCount)
KEPT_OR(empty(env, "java/lang/String"), NAV, nativeGetVoiceNotifications, "VoiceNotifications")
/* An export writes the file it is asked for (here only the track's name, not the object's GPX/KML/CSV). */
static jboolean export_file(JNIEnv *env, jstring name, jstring fileName) {
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    const char *text = (*env)->GetStringUTFChars(env, name, NULL);
    FILE *f = fopen(path, "w");
    if (f) fprintf(f, "%s\n", text);
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    (*env)->ReleaseStringUTFChars(env, name, text);
    return f && fclose(f) == 0 ? JNI_TRUE : JNI_FALSE;
}
#define EXPORT(stem) JNIEXPORT jboolean JNICALL NAV(nativeSaveMapObjectAs##stem)(JNIEnv *env, jclass c, jint logId, \
    jstring name, jstring fileName) { return export_file(env, name, fileName); }
EXPORT(CSV)
EXPORT(GPXTRK)
EXPORT(GPXWPT)
EXPORT(KML)
KEPT_OR(NULL, NAV, nativeAddBookmark, "AddBookmark")
KEPT_OR(NULL, NAV, nativeAddBookmarkWithAudio, "AddBookmarkWithAudio", jdouble lon, jdouble lat, jstring audioFileName)
KEPT_OR(not_moving(env), NAV, nativeAddCameraInMotion__, "AddCameraInMotion")
ANSWER(jobject, NULL, NAV, nativeAddCameraInMotion__I, jint cameraType)
KEPT_OR(not_moving(env), NAV, nativeAddLiveObjectInMotion, "AddLiveObjectInMotion", jint liveObjectType)
ANSWER(jobject, NULL, NAV, nativeGetLastLiveObject)
KEPT_OR(NULL, NAV, nativeGetLastSpeedCameraObject, "LastSpeedCameraObject")
ANSWER(jobject, NULL, NAV, nativeGetPinnedLiveObject)
ANSWER(jobject, NULL, NAV, nativeGetPinnedSpeedCamera)
KEPT_OR(NULL, NAV, nativeRemoveCapturedMapObject, "RemoveCapturedMapObject")
ANSWER(jobject, NULL, NAV, nativeGetTrackState)
/* A region's box, as handed in by its key (EngineValues "RegionBBox" + group + name); none contains nothing. */
JNIEXPORT jobject JNICALL NAV(nativeGetRegionBBox)(JNIEnv *env, jclass c, jstring regionKey) {
    if (!regionKey) return NULL;
    const char *key = (*env)->GetStringUTFChars(env, regionKey, NULL);
    char stem[512];
    snprintf(stem, sizeof stem, "RegionBBox%s", key);
    (*env)->ReleaseStringUTFChars(env, regionKey, key);
    return object_value(env, stem);
}
JNIEXPORT jboolean JNICALL NAV(nativeIsRegionContainsPoint)(JNIEnv *env, jclass c, jstring regionKey, jdouble lon, jdouble lat) {
    jobject box = NAV(nativeGetRegionBBox)(env, c, regionKey);
    if (!box) return JNI_FALSE;
    jclass pointClass = (*env)->FindClass(env, CORE "MapPoint");
    jobject point = (*env)->NewObject(env, pointClass, (*env)->GetMethodID(env, pointClass, "<init>", "(DD)V"), lon, lat);
    jmethodID contains = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, box), "contains", "(L" CORE "MapPoint;)Z");
    return (*env)->CallBooleanMethod(env, box, contains, point);
}
/* Coordinates as text, latitude first: format 1 in degrees, minutes and seconds, otherwise in decimal degrees. */
static void dms(char *out, size_t n, double v, char positive, char negative) {
    double a = v < 0 ? -v : v;
    int degrees = (int) a, minutes = (int) ((a - degrees) * 60);
    snprintf(out, n, "%d\xc2\xb0%02d'%04.1f\"%c", degrees, minutes, ((a - degrees) * 60 - minutes) * 60, v < 0 ? negative : positive);
}
JNIEXPORT jstring JNICALL NAV(nativeFormatCoordinates)(JNIEnv *env, jclass c, jdouble lon, jdouble lat, jint format) {
    char text[96], a[40], b[40];
    if (format == 1) {
        dms(a, sizeof a, lat, 'N', 'S');
        dms(b, sizeof b, lon, 'E', 'W');
        snprintf(text, sizeof text, "%s, %s", a, b);
    } else {
        snprintf(text, sizeof text, "%.6f, %.6f", lat, lon);
    }
    return (*env)->NewStringUTF(env, text);
}

/* The user's folders: kept as added (a primary key each), listed, renamed, shown or hidden, removed by list index. */
static struct folder { char *name; jboolean visible; jint key; } folders[64];
static int folder_count, folder_keys;
static jobject folder_object(JNIEnv *env, struct folder *f) {
    jclass cls = (*env)->FindClass(env, CORE "MapFolder");
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;Ljava/lang/String;ZIII)V"),
        (*env)->NewStringUTF(env, f->name), (*env)->NewStringUTF(env, ""), f->visible, f->key, 0, 0);
}
JNIEXPORT void JNICALL NAV(nativeAddFolder)(JNIEnv *env, jclass c, jstring name, jint color, jboolean visible, jstring description) {
    if (!name || folder_count == 64) return;
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    folders[folder_count++] = (struct folder) { strdup(chars), visible, ++folder_keys };
    (*env)->ReleaseStringUTFChars(env, name, chars);
}
JNIEXPORT jobjectArray JNICALL NAV(nativeGetFolders)(JNIEnv *env, jclass c) {
    jobjectArray all = (*env)->NewObjectArray(env, folder_count, (*env)->FindClass(env, CORE "MapFolder"), NULL);
    for (int i = 0; i < folder_count; i++) (*env)->SetObjectArrayElement(env, all, i, folder_object(env, &folders[i]));
    return all;
}
JNIEXPORT jobject JNICALL NAV(nativeToggleFolderVisibility)(JNIEnv *env, jclass c, jint i) {
    if (i < 0 || i >= folder_count) return NULL;
    folders[i].visible = !folders[i].visible;
    return folder_object(env, &folders[i]);
}
JNIEXPORT void JNICALL NAV(nativeRemoveObjectFolder)(JNIEnv *env, jclass c, jint i) {
    if (i < 0 || i >= folder_count) return;
    free(folders[i].name);
    memmove(&folders[i], &folders[i + 1], (--folder_count - i) * sizeof *folders);
}
JNIEXPORT void JNICALL NAV(nativeSetFolderName)(JNIEnv *env, jclass c, jstring name, jint key) {
    for (int i = 0; name && i < folder_count; i++) {
        if (folders[i].key != key) continue;
        const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
        free(folders[i].name);
        folders[i].name = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, name, chars);
    }
}

/* The objects of the folder loaded last, as handed in (EngineValues "FolderLoadedObjects"): counted by folder,
 * shown or hidden and removed by index. */
KEPT_OR(empty(env, CORE "MapObject"), NAV, nativeGetFolderLoadedObjects, "FolderLoadedObjects")
static jobject loaded_object(JNIEnv *env, jint i, const char *field, jfieldID *id) {
    jobjectArray all = object_value(env, "FolderLoadedObjects");
    if (!all || i < 0 || i >= (*env)->GetArrayLength(env, all)) return NULL;
    jobject o = (*env)->GetObjectArrayElement(env, all, i);
    *id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), field, strcmp(field, "visibility") ? "I" : "Z");
    return o;
}
JNIEXPORT jint JNICALL NAV(nativeGetFolderObjectsCount)(JNIEnv *env, jclass c, jint folder) {
    jfieldID id;
    jint n = 0;
    for (jint i = 0; loaded_object(env, i, "folder", &id); i++) n += (*env)->GetIntField(env, loaded_object(env, i, "folder", &id), id) == folder;
    return n;
}
JNIEXPORT jobject JNICALL NAV(nativeToggleMapObjectVisibility)(JNIEnv *env, jclass c, jint i) {
    jfieldID id;
    jobject o = loaded_object(env, i, "visibility", &id);
    if (o) (*env)->SetBooleanField(env, o, id, !(*env)->GetBooleanField(env, o, id));
    return o;
}
JNIEXPORT void JNICALL NAV(nativeRemoveMapObject)(JNIEnv *env, jclass c, jint i, jint folder) { drop_at(env, "FolderLoadedObjects", i); }

/* Values the callers read without a null check: neutral instances (zero versions, position 0,0, empty address). */
NEUTRAL(NAV, nativeGeocodePoint, "MapAddress", jdouble lon, jdouble lat)
NEUTRAL(NAV, nativeGetNearestRoad, "MapRoad", jdouble lon, jdouble lat)
/* The engine's own position: the point handed in as "LocationCenter" (EngineValues), else 0,0. */
KEPT_OR(neutral(env, CORE "MapPoint"), NAV, nativeGetLocationCenter, "LocationCenter")
/* The map centre: where the map was last moved to. */
static jdouble center_lon, center_lat;
JNIEXPORT jobject JNICALL NAV(nativeGetMapCenter)(JNIEnv *env, jclass c) {
    jclass cls = (*env)->FindClass(env, CORE "MapPoint");
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(DD)V"), center_lon, center_lat);
}
NEUTRAL(NAV, nativeGetMapFormatVersion, "MapFormat", jstring mapFilePath)
NEUTRAL(NAV, nativeGetMapVersion, "MapFormat", jstring mapFilePath)
KEPT_OR(neutral(env, CORE "RadarDetectorState"), NAV, nativeGetRadarDetectorState, "RadarDetectorState")
KEPT_OR(neutral(env, CORE "SpeedometerState"), NAV, nativeGetSpeedometerState, "SpeedometerState")
NEUTRAL(NAV, nativeGetRegionalStatId, "RegionalStatId")
NEUTRAL(NAV, nativeGetTrackRecordStat, "TrackRecordState", jint objectIndex, jint folderId)
/* The track recording settings as their three setters keep them. */
JNIEXPORT jobject JNICALL NAV(nativeGetTrackRecordingState)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    struct entry *d = find(&values, "TrackRecordingStateMinDistance", 0), *p = find(&values, "TrackRecordingStateHorPrecision", 0);
    jdouble minDistance = d ? d->d : 0, horPrecision = p ? p->d : 0;
    pthread_mutex_unlock(&lock);
    jclass cls = (*env)->FindClass(env, CORE "TrackRecordingState");
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(DDZ)V"), minDistance, horPrecision,
                             (jboolean) (value("TrackRecordingStateCaptureRoad", 0) != 0));
}

/* Commands on the map, its objects, folders and the object being edited: nothing to act on. */
NOTHING(NAV, nativeAddCameraStatically)
NOTHING(NAV, nativeAddDefaultCamera, jstring photoFileName)
NOTHING(NAV, nativeAddLiveObjectStatically, jint liveObjectType)
NOTHING(NAV, nativeClearMotionInfo)
NOTHING(NAV, nativeCopyCamera)
NOTHING(NAV, nativeDecreaseEditingCameraCameraType)
NOTHING(NAV, nativeDecreaseEditingCameraSpeedLimit)
NOTHING(NAV, nativeIncreaseEditingCameraCameraType)
NOTHING(NAV, nativeIncreaseEditingCameraSpeedLimit)
NOTHING(NAV, nativeSetEditingCameraSpeedLimit, jint limit)
NOTHING(NAV, nativeSetEditingCameraType, jint type)
NOTHING(NAV, nativeDeferredProcedures)
NOTHING(NAV, nativeEditLastAddedCamera)
NOTHING(NAV, nativeEditLastAddedLiveObject)
NOTHING(NAV, nativeHorDown)
NOTHING(NAV, nativeHorUp)
NOTHING(NAV, nativeLoadCollections)
NOTHING(NAV, nativeLoadFolderObjects, jint folderId)
NOTHING(NAV, nativeMoveToEditing, jdouble lon, jdouble lat, jdouble dir, jint folderId, jint objectIndex)
/* The map moved: its observer hears of the update, as after the engine's redraw. */
static void map_updated(JNIEnv *env) {
    jobject o = map_update_observer;
    if (o) (*env)->CallVoidMethod(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), "onMapUpdate", "()V"));
}
JNIEXPORT void JNICALL NAV(nativeMoveToPoint)(JNIEnv *env, jclass c, jdouble lon, jdouble lat, jboolean animated) { center_lon = lon; center_lat = lat; map_updated(env); }
JNIEXPORT void JNICALL NAV(nativeMoveToPointFly)(JNIEnv *env, jclass c, jdouble lon, jdouble lat, jboolean animated) { center_lon = lon; center_lat = lat; map_updated(env); }
NOTHING(NAV, nativeMoveToPointWithMapMode, jdouble lon, jdouble lat, jboolean animated)
NOTHING(NAV, nativeReloadTracks)
NOTHING(NAV, nativeRemoveLastAddedSpeedCamera)
NOTHING(NAV, nativeRemoveLastLiveObject)
NOTHING(NAV, nativeRotateMap, jfloat angle)
NOTHING(NAV, nativeRotateToNorth)
NOTHING(NAV, nativeSetMapObjectColor, jint recordType, jint objectIndex, jint folderId, jstring colorId, jint colorIndex)
NOTHING(NAV, nativeSetMapObjectDescription, jint objectIndex, jint folderId, jstring description)
NOTHING(NAV, nativeSetMapObjectExtType, jint objectIndex, jint folderId, jint extType)
NOTHING(NAV, nativeSetMapObjectFlags, jint objectIndex, jint folderId, jint flags)
NOTHING(NAV, nativeSetMapObjectFolderId, jint objectIndex, jint folderId)
NOTHING(NAV, nativeSetMapObjectLimit, jint objectIndex, jint folderId, jint limit)
NOTHING(NAV, nativeSetMapObjectModelId, jint objectIndex, jint folderId, jint modelId)
NOTHING(NAV, nativeSetMapObjectName, jint objectIndex, jint folderId, jstring name)
NOTHING(NAV, nativeSetMapObjectPhoto, jint objectIndex, jint folderId, jstring photo)
NOTHING(NAV, nativeSetNavigationFollowRoadMode)
NOTHING(NAV, nativeUnpinAndSaveEditedObject)
NOTHING(NAV, nativeUnpinEditedObject)
NOTHING(NAV, nativeUpdateLastLiveObject, jint liveObjectType)

/* ---- RadarDetectorEngine: settings, hazard profiles and the preset applied kept; hazards, fines as handed in ---- */

#define RDE(name) Java_com_norbetra_antiradar_RadarDetectorEngine_##name

FLAG(RDE, HighwayProfileBasedOnRoad)
FLAG(RDE, RadarDetectorVoteMobileOnly)
FLAG(RDE, SettlementName)
FLAG_AT(RDE, AllowAutoProfile)
FLAG_AT(RDE, AllowAutoProfileSoundOnly)
NUMBER(RDE, RadarDetectorVoteType)
NUMBER(RDE, RadarModel)
NUMBER(RDE, RadarModelMap)
NUMBER(RDE, RadarModelName)
NUMBER(RDE, RadarModelVoice)
NUMBER2_AS(RDE, nativeSetWarningProfile, nativeGetWarningProfile, "WarningProfile")
NUMBER2_AS(RDE, nativeApplyQuickSetting, nativeGetCurrentQuickSetting, "QuickSetting")
/* The preset applied last; -1 (none) until one is. */
JNIEXPORT void JNICALL RDE(nativeApplyRadarDetectorQuickSetting)(JNIEnv *env, jclass c, jint v, jboolean apply) { put_value(env, "RadarDetectorQuickSetting", v); }
ANSWER(jint, (jint) value("RadarDetectorQuickSetting", -1), RDE, nativeGetRadarDetectorCurrentQuickSetting)
JNIEXPORT void JNICALL RDE(nativeEnableLiveObjects)(JNIEnv *env, jclass c, jboolean v) { put_value(env, "LiveObjects", v); }
ANSWER(jboolean, JNI_FALSE, RDE, nativeIsAutoProfileSoundOnly, jint profileType)
ANSWER(jint, 0, RDE, nativeGetRadarDetectorAutoProfile)
ANSWER(jint, 0, RDE, nativeGetRadarDetectorRoadProfile)
ANSWER(jint, 0, RDE, nativeGetVoteType)

/* Per profile type and hazard: nativeToggleX(type, i) flips whether the hazard is on for that road kind (its
 * lookup below tells), nativeIsXProfileEnabled(type, i) tells whether its profile's status is on (1). */
static jboolean status_on(JNIEnv *env, const char *key) {
    jobject p = object_value(env, key);
    if (!p) return JNI_FALSE;
    return (*env)->GetIntField(env, p, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, p), "status", "I")) == 1;
}
#define TOGGLE_AT(stem) \
    JNIEXPORT void JNICALL RDE(nativeToggle##stem)(JNIEnv *env, jclass c, jint type, jint i) { \
        KEY(k, #stem "Enabled#%d#%d", type, i); flip(env, k); \
    } \
    JNIEXPORT jboolean JNICALL RDE(nativeIs##stem##ProfileEnabled)(JNIEnv *env, jclass c, jint type, jint i) { \
        KEY(k, #stem "Profile#%d#%d", type, i); return status_on(env, k); \
    }
TOGGLE_AT(HazardCategory)
TOGGLE_AT(HazardFeature)
TOGGLE_AT(HazardFeatureSeq)

/* Driven profiles: the one set is given back (a neutral DrivenProfile until then). */
static jobject profile_value(JNIEnv *env, const char *key) {
    jobject v = object_value(env, key);
    return v ? v : neutral(env, CORE "DrivenProfile");
}
JNIEXPORT void JNICALL RDE(nativeSetMainHazardProfile)(JNIEnv *env, jclass c, jint type, jobject profile) {
    KEY(k, "HazardProfile#%d", type);
    put_object_value(env, k, profile);
}
JNIEXPORT jobject JNICALL RDE(nativeGetHazardProfile)(JNIEnv *env, jclass c, jint type) {
    KEY(k, "HazardProfile#%d", type);
    return profile_value(env, k);
}
#define PROFILE_AT(stem) \
    JNIEXPORT void JNICALL RDE(nativeSet##stem##Profile)(JNIEnv *env, jclass c, jint type, jint i, jobject profile) { \
        KEY(k, #stem "Profile#%d#%d", type, i); put_object_value(env, k, profile); \
    } \
    JNIEXPORT jobject JNICALL RDE(nativeGet##stem##Profile)(JNIEnv *env, jclass c, jint type, jint i) { \
        KEY(k, #stem "Profile#%d#%d", type, i); return profile_value(env, k); \
    }
PROFILE_AT(HazardCategory)
PROFILE_AT(HazardFeature)
PROFILE_AT(HazardFeatureSeq)

/* Counts and the other lists: none. */
ANSWER(jint, 0, RDE, nativeGetQuickSettingsCount)
ANSWER(jint, 0, RDE, nativeGetRadarDetectorQuickSettingsCount)
ANSWER(jint, 0, RDE, nativeGetEnabledCategoriesCount, jint profileType)
ANSWER(jint, 0, RDE, nativeGetEnabledFeatureSeqsCount, jint profileType)
ANSWER(jint, 0, RDE, nativeGetEnabledFeaturesCount, jint profileType)
ANSWER(jint, 0, RDE, nativeGetEnabledLiveCategoriesCount, jint profileType)
ANSWER(jint, 0, RDE, nativeGetEnabledLowHazardsCategoriesCount, jint profileType)
ANSWER(jint, 0, RDE, nativeGetEnabledMainCategoriesCount, jint profileType)
ANSWER(jint, 0, RDE, nativeGetEnabledPopularPlaceCategoriesCount, jint profileType)
ANSWER(jint, 0, RDE, nativeGetEnabledSafeCategoriesCount, jint profileType)
ANSWER(jint, 0, RDE, nativeGetEnabledTruckCategoriesCount, jint profileType)
ANSWER(jboolean, JNI_FALSE, RDE, nativeIsDoubleCameras, jdouble lon, jdouble lat)
KEPT_OR(empty(env, CORE "HazardState"), RDE, nativeGetHazardsState, "HazardsState")
/* The 23 road-object types (the car grid's indices reach 22), each enabled while toggled an odd number of times. */
JNIEXPORT jint JNICALL RDE(nativeGetEnabledRoadObjectsCount)(JNIEnv *env, jclass c) {
    jint count = 0;
    for (int i = 0; i < 23; i++) { KEY(k, "RoadObject#%d", i); count += value(k, 0) != 0; }
    return count;
}
JNIEXPORT jobjectArray JNICALL RDE(nativeGetRoadObjects)(JNIEnv *env, jclass c) {
    jclass cls = (*env)->FindClass(env, CORE "HazardType");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;Z)V");
    jobjectArray all = (*env)->NewObjectArray(env, 23, cls, NULL);
    for (int i = 0; i < 23; i++) {
        KEY(k, "RoadObject#%d", i);
        (*env)->SetObjectArrayElement(env, all, i, (*env)->NewObject(env, cls, ctor, (*env)->NewStringUTF(env, k), value(k, 0) != 0));
    }
    return all;
}
EMPTY(RDE, nativeGetSeqSchemes, CORE "SeqScheme")
EMPTY(RDE, nativeGetHazardCategories, CORE "HazardCategory")
EMPTY(RDE, nativeGetSafeCategories, CORE "HazardCategory")
EMPTY(RDE, nativeGetTruckCategories, CORE "HazardCategory")
/* One hazard looked up by id: nameless, on for city (0) and highway (1) as toggled above. */
static jobject hazard(JNIEnv *env, const char *stem, jint i) {
    KEY(city, "%sEnabled#0#%d", stem, i);
    KEY(highway, "%sEnabled#1#%d", stem, i);
    KEY(name, CORE "%s", stem);
    jclass cls = (*env)->FindClass(env, name);
    jstring none = (*env)->NewStringUTF(env, "");
    if (strcmp(stem, "HazardCategory") == 0)
        return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;IZZZZZ[L" CORE "HazardType;)V"),
            none, i, JNI_FALSE, JNI_FALSE, value(city, 0) != 0, value(highway, 0) != 0, JNI_FALSE, empty(env, CORE "HazardType"));
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;IZZ)V"),
        none, i, value(city, 0) != 0, value(highway, 0) != 0);
}
ANSWER(jobject, hazard(env, "HazardCategory", i), RDE, nativeGetHazardCategory, jint i)
ANSWER(jobject, hazard(env, "HazardFeature", i), RDE, nativeGetHazardFeature, jint i)
ANSWER(jobject, hazard(env, "HazardFeatureSeq", i), RDE, nativeGetHazardFeatureSeq, jint i)
ANSWER(jobject, NULL, RDE, nativeGetHazardType, jint recordType)
ANSWER(jstring, NULL, RDE, nativeGetQuickSettingTitle, jint index)
ANSWER(jstring, NULL, RDE, nativeGetQuickSettingShortTitle, jint index)
ANSWER(jstring, NULL, RDE, nativeGetQuickSettingSubtitle, jint index)
ANSWER(jstring, NULL, RDE, nativeGetRadarDetectorQuickSettingTitle, jint index)
ANSWER(jstring, NULL, RDE, nativeGetRadarDetectorQuickSettingShortTitle, jint index)
ANSWER(jstring, NULL, RDE, nativeGetRadarDetectorQuickSettingSubtitle, jint index)
NOTHING(RDE, nativeApplyRenderLayerFines)
/* The hazards of the city and highway lists, the hidden hazards and the registered fines come from the speed-camera
 * database and the drives: handed in as EngineValues (by these stems), else none. Removing drops the entry. */
KEPT_OR(empty(env, CORE "HazardCategory"), RDE, nativeGetStationaryCamerasCategories, "StationaryCamerasCategories")
KEPT_OR(empty(env, CORE "HazardCategory"), RDE, nativeGetStationaryPlacesCategories, "StationaryPlacesCategories")
KEPT_OR(empty(env, CORE "HazardFeature"), RDE, nativeGetVisibleHazardFeatures, "VisibleHazardFeatures")
KEPT_OR(empty(env, CORE "HazardFeatureSeq"), RDE, nativeGetVisibleHazardFeatureSeqs, "VisibleHazardFeatureSeqs")
KEPT_OR(empty(env, CORE "HazardCategory"), RDE, nativeGetLiveHazardsCategories, "LiveHazardsCategories")
KEPT_OR(empty(env, CORE "HazardCategory"), RDE, nativeGetLowHazardsCategories, "LowHazardsCategories")
KEPT_OR(empty(env, CORE "MapObject"), RDE, nativeGetBlockedHazards, "BlockedHazards")
KEPT_OR(empty(env, CORE "MapObject"), RDE, nativeGetRegisteredFines, "RegisteredFines")
ANSWER(jint, kept_length(env, "BlockedHazards"), RDE, nativeGetBlockedHazardsCount)
ANSWER(jint, kept_length(env, "RegisteredFines"), RDE, nativeGetRegisteredFinesCount)
ANSWER(jint, kept_length(env, "RegisteredFines"), RDE, nativeGetAllRegisteredFinesCount)
JNIEXPORT void JNICALL RDE(nativeRemoveBlockedHazardAtIndex)(JNIEnv *env, jclass c, jint i) { drop_at(env, "BlockedHazards", i); }
JNIEXPORT void JNICALL RDE(nativeRemoveRegisteredFineAtIndex)(JNIEnv *env, jclass c, jint i) { drop_at(env, "RegisteredFines", i); }
JNIEXPORT void JNICALL RDE(nativeRemoveAllRegisteredFines)(JNIEnv *env, jclass c) { put_object_value(env, "RegisteredFines", NULL); }
NOTHING(RDE, nativeBlockHazardAtCapturedObject)
NOTHING(RDE, nativeBlockHazardAtSlot, jint slot)
NOTHING(RDE, nativeUnblockHazardAtCapturedObject)
NOTHING(RDE, nativeMuteHazardAtSlot, jint slot)
NOTHING(RDE, nativeReloadRegisteredFines, jint filterKind)
NOTHING(RDE, nativeToggleHazardCategoryVisual, jint index)
JNIEXPORT void JNICALL RDE(nativeToggleRoadObject)(JNIEnv *env, jclass c, jint i) { KEY(k, "RoadObject#%d", i); put_value(env, k, value(k, 0) == 0); }

/* ---- RouteEngine: a route handed in is active until cancelled; its state is not computed (NULL) ---- */

#define ROUTE(name) Java_com_norbetra_antiradar_RouteEngine_##name

static int route_active;
JNIEXPORT void JNICALL ROUTE(nativeApplyExternalRoute)(JNIEnv *env, jclass c, jobjectArray steps) {
    route_active = steps && (*env)->GetArrayLength(env, steps) > 0;
}
JNIEXPORT void JNICALL ROUTE(nativeCancelRoute)(JNIEnv *env, jclass c) { route_active = 0; }
ANSWER(jboolean, route_active, ROUTE, nativeIsRouteActive)
ANSWER(jobject, NULL, ROUTE, nativeGetRouteState)

/* ---- downloader: map images and asset packages (WebAssetManager, MapManager) ---- */

#define ASSETS(name) Java_com_norbetra_antiradar_downloader_WebAssetManager_##name
#define MAPS(name) Java_com_norbetra_antiradar_downloader_MapManager_##name

/* The stand-in's own asset format (the files the server stand-in ships in stubs/server/assets): a first line
 * "asset VVVV FFFF" (version and format, major and minor two digits each), then, in a voice package, the names of
 * the files its unpack writes beside it. A download passes its check when that first line is there. */
static int header(JNIEnv *env, jstring jpath, int v[4]) {
    if (!jpath) return 0;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    FILE *f = fopen(path, "r");
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    int n = f ? fscanf(f, "asset %2d%2d %2d%2d", &v[0], &v[1], &v[2], &v[3]) : 0;
    if (f) fclose(f);
    return n == 4;
}
static jboolean checked(JNIEnv *env, jstring path) {
    int v[4];
    return (jboolean) header(env, path, v);
}
static jobject version(JNIEnv *env, jstring path, int which) {
    int v[4] = {0, 0, 0, 0};
    header(env, path, v);
    jclass cls = (*env)->FindClass(env, CORE "MapFormat");
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(II)V"), v[which], v[which + 1]);
}
static jboolean unpack(JNIEnv *env, jstring jpath) {
    int v[4];
    if (!header(env, jpath, v)) return JNI_FALSE;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    char line[256], out[1024];
    int ok = 1;
    FILE *f = fopen(path, "r");
    fgets(line, sizeof line, f);
    while (fscanf(f, "%255s", line) == 1) {
        const char *slash = strrchr(path, '/');
        snprintf(out, sizeof out, "%.*s/%s", (int) (slash ? slash - path : 0), path, line);
        FILE *o = fopen(out, "w");
        ok = ok && o && fclose(o) == 0;
    }
    fclose(f);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return (jboolean) ok;
}

#define IMAGES(P) \
    NOTHING(P, nativeAddImage, jstring countryId, jstring regionId, jstring basePath) \
    NOTHING(P, nativeRemoveImage, jstring countryId, jstring regionId, jstring basePath) \
    NOTHING(P, nativeRemoveAllImages) \
    ANSWER(jlong, 0, P, nativeGetImageCreationDate, jstring basePath) \
    ANSWER(jboolean, checked(env, path), P, nativeVerifyImageChecksum, jstring path)
IMAGES(ASSETS)
IMAGES(MAPS)
ANSWER(jboolean, checked(env, path), ASSETS, nativeVerifyPackageChecksum, jstring path)
ANSWER(jboolean, unpack(env, path), ASSETS, nativeUnpackPackage, jstring path)
ANSWER(jlong, 0, ASSETS, nativeGetPackageFilesSize, jstring path)
ANSWER(jobject, version(env, path, 2), ASSETS, nativeGetMapFormatVersion, jstring path)
ANSWER(jobject, version(env, path, 0), ASSETS, nativeGetMapVersion, jstring path)
ANSWER(jobject, version(env, path, 2), ASSETS, nativeGetPackageFormatVersion, jstring path)
ANSWER(jobject, version(env, path, 0), ASSETS, nativeGetPackageVersion, jstring path)

/* ---- voice.VoiceEngine: no built-in phrases or languages; the generator's locale is kept ---- */

#define VOICE(name) Java_com_norbetra_antiradar_voice_VoiceEngine_##name

ANSWER(jstring, NULL, VOICE, nativeGetVoiceTextByType, jint type)
JNIEXPORT void JNICALL VOICE(nativeSetVoiceGeneratorLocale)(JNIEnv *env, jclass c, jstring locale) {
    put_string_value(env, "VoiceGeneratorLocale", locale);
}
KEPT_OR(empty(env, CORE "VoiceLanguage"), VOICE, nativeGetVoiceSupportedLanguages, "VoiceSupportedLanguages")

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
