/* Stand-in for the JNI shim over the ICD-11 engine (libdigitvaicd11shim.so), which can't be had
 * here. It holds the JNI functions that EngineJni declares: load opens the engine library at the
 * path it is given, initEngine and callOp call into it. */
#include <jni.h>
#include <dlfcn.h>
#include <stddef.h>

static int (*engine_init)(const char *, const char *);
static char *(*engine_call)(const char *, const char *, size_t, int *, size_t *);
static void (*engine_free)(char *);

JNIEXPORT jint JNICALL Java_expo_modules_digitvaicd11_EngineJni_load(JNIEnv *env, jclass cls, jstring path) {
  const char *p = (*env)->GetStringUTFChars(env, path, NULL);
  void *engine = dlopen(p, RTLD_NOW | RTLD_LOCAL);
  (*env)->ReleaseStringUTFChars(env, path, p);
  if (!engine) return 1;
  engine_init = dlsym(engine, "icd11_init");
  engine_call = dlsym(engine, "icd11_call");
  engine_free = dlsym(engine, "icd11_free");
  return engine_init && engine_call && engine_free ? 0 : 2;
}

JNIEXPORT jint JNICALL Java_expo_modules_digitvaicd11_EngineJni_initEngine(JNIEnv *env, jclass cls, jstring bundle, jstring data) {
  if (!engine_init) return 3;
  const char *b = (*env)->GetStringUTFChars(env, bundle, NULL);
  const char *d = (*env)->GetStringUTFChars(env, data, NULL);
  int rc = engine_init(b, d);
  (*env)->ReleaseStringUTFChars(env, bundle, b);
  (*env)->ReleaseStringUTFChars(env, data, d);
  return rc;
}

JNIEXPORT jbyteArray JNICALL Java_expo_modules_digitvaicd11_EngineJni_callOp(JNIEnv *env, jclass cls, jstring op, jbyteArray json, jintArray status) {
  jint code = 503;
  jbyteArray result = NULL;
  if (engine_call) {
    const char *o = (*env)->GetStringUTFChars(env, op, NULL);
    jsize len = (*env)->GetArrayLength(env, json);
    jbyte *in = (*env)->GetByteArrayElements(env, json, NULL);
    size_t out_len = 0;
    int st = 0;
    char *out = engine_call(o, (const char *)in, (size_t)len, &st, &out_len);
    (*env)->ReleaseByteArrayElements(env, json, in, JNI_ABORT);
    (*env)->ReleaseStringUTFChars(env, op, o);
    code = st;
    if (out) {
      result = (*env)->NewByteArray(env, (jsize)out_len);
      (*env)->SetByteArrayRegion(env, result, 0, (jsize)out_len, (const jbyte *)out);
      engine_free(out);
    }
  }
  (*env)->SetIntArrayRegion(env, status, 0, 1, &code);
  return result;
}
