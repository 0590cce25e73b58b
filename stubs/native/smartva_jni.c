/* Stand-in for the JNI layer over the SmartVA engine (libsmartva_jni.so), which can't be had
 * here. It holds the JNI functions that SmartVaJni declares and calls libsmartva_rust.so. */
#include <jni.h>

const char *smartva_version(void);
char *smartva_score(const char *rows, const char *country, int hiv, int malaria, int hce, int freetext);
void smartva_free(char *answer);

JNIEXPORT jstring JNICALL Java_expo_modules_digitvasmartva_SmartVaJni_version(JNIEnv *env, jobject self) {
  return (*env)->NewStringUTF(env, smartva_version());
}

JNIEXPORT jstring JNICALL Java_expo_modules_digitvasmartva_SmartVaJni_scoreJson(JNIEnv *env, jobject self, jstring payload,
    jstring country, jint hiv, jint malaria, jint hce, jint freetext) {
  if (!payload || !country) return NULL;
  const char *rows = (*env)->GetStringUTFChars(env, payload, NULL);
  const char *c = (*env)->GetStringUTFChars(env, country, NULL);
  char *answer = smartva_score(rows, c, hiv, malaria, hce, freetext);
  (*env)->ReleaseStringUTFChars(env, payload, rows);
  (*env)->ReleaseStringUTFChars(env, country, c);
  jstring result = (*env)->NewStringUTF(env, answer);
  smartva_free(answer);
  return result;
}
