/*
 * Stand-in for the macOS "AvoidSleep" native library of com.pelviza.mac.avoidsleep.MacAvoidSleep,
 * so that the class loads and runs on Linux. It keeps the "avoid idle sleep" tokens in its own
 * table: a request hands out a new token id (never -1), a release frees a held token once.
 * It does not talk to the operating system.
 *
 * Build: gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *            -o libAvoidSleep.so avoidsleep.c
 */
#include <jni.h>
#include <pthread.h>

#define MAX_TOKENS 64

static jint tokens[MAX_TOKENS];
static int held = 0;
static jint nextId = 1;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL Java_com_pelviza_mac_avoidsleep_MacAvoidSleep_requestAvoidSleep(JNIEnv *env, jclass cls, jstring reason) {
	jint id = -1;
	if (reason == NULL)
		return -1;
	pthread_mutex_lock(&lock);
	if (held < MAX_TOKENS) {
		id = nextId++;
		tokens[held++] = id;
	}
	pthread_mutex_unlock(&lock);
	return id;
}

JNIEXPORT jboolean JNICALL Java_com_pelviza_mac_avoidsleep_MacAvoidSleep_releaseAvoidSleep(JNIEnv *env, jclass cls, jint tokenID) {
	jboolean released = JNI_FALSE;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < held; i++) {
		if (tokens[i] == tokenID) {
			tokens[i] = tokens[--held];
			released = JNI_TRUE;
			break;
		}
	}
	pthread_mutex_unlock(&lock);
	return released;
}
