/*
 * Stand-in for libgame.so, the native Cocos2d-x engine (C++ this repo does not hold). Each of the
 * app's 23 native methods is here; each logs its name and arguments through android.util.Log with
 * the tag "game", as a call such as ObdResponse("010C`410C1AF8"), so runs and tests can read what
 * the engine got. It draws nothing and calls nothing back.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char *s; size_t len, cap; } Text;

static void put(Text *t, const char *part) {
	size_t n = strlen(part);
	if (t->len + n + 1 > t->cap) {
		t->cap = (t->len + n + 1) * 2;
		t->s = realloc(t->s, t->cap);
	}
	memcpy(t->s + t->len, part, n + 1);
	t->len += n;
}

/* types: s a String, i an int, f a float, b a boolean */
static void log_call(JNIEnv *env, const char *name, const char *types, ...) {
	Text t = { NULL, 0, 0 };
	char num[64];
	va_list args;
	put(&t, name);
	put(&t, "(");
	va_start(args, types);
	for (const char *c = types; *c; c++) {
		if (c != types) put(&t, ", ");
		if (*c == 's') {
			jstring str = va_arg(args, jstring);
			if (str == NULL) { put(&t, "null"); continue; }
			const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
			put(&t, "\"");
			put(&t, chars);
			put(&t, "\"");
			(*env)->ReleaseStringUTFChars(env, str, chars);
		} else if (*c == 'i') {
			snprintf(num, sizeof num, "%d", va_arg(args, int));
			put(&t, num);
		} else if (*c == 'f') {
			snprintf(num, sizeof num, "%g", va_arg(args, double));
			put(&t, num);
		} else {
			put(&t, va_arg(args, int) ? "true" : "false");
		}
	}
	va_end(args);
	put(&t, ")");

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "game");
	jstring msg = (*env)->NewStringUTF(env, t.s);
	(*env)->CallStaticIntMethod(env, log, d, tag, msg);
	(*env)->DeleteLocalRef(env, msg);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
	free(t.s);
}

#define NATIVE(cls, name) JNIEXPORT void JNICALL Java_slide_carFrenzy_##cls##_##name

/* DashActivity */
NATIVE(DashActivity, KeyboardClosed)(JNIEnv *env, jclass c) { log_call(env, "KeyboardClosed", ""); }
NATIVE(DashActivity, KeyboardTextChanged)(JNIEnv *env, jclass c, jstring text) { log_call(env, "KeyboardTextChanged", "s", text); }
NATIVE(DashActivity, EditTextClosed)(JNIEnv *env, jclass c) { log_call(env, "EditTextClosed", ""); }
NATIVE(DashActivity, CPlusOnPause)(JNIEnv *env, jclass c) { log_call(env, "CPlusOnPause", ""); }
NATIVE(DashActivity, CPlusOnResume)(JNIEnv *env, jclass c) { log_call(env, "CPlusOnResume", ""); }
NATIVE(DashActivity, DialogOK)(JNIEnv *env, jclass c, jstring text) { log_call(env, "DialogOK", "s", text); }
NATIVE(DashActivity, GrabbedPhotoCallback)(JNIEnv *env, jclass c, jstring path) { log_call(env, "GrabbedPhotoCallback", "s", path); }
NATIVE(DashActivity, GoToViewScene)(JNIEnv *env, jclass c, jstring id) { log_call(env, "GoToViewScene", "s", id); }

/* DisplayManager */
NATIVE(DisplayManager, WeatherRequestFromPhone)(JNIEnv *env, jclass c) { log_call(env, "WeatherRequestFromPhone", ""); }
NATIVE(DisplayManager, ReceiveData)(JNIEnv *env, jclass c, jstring msg) { log_call(env, "ReceiveData", "s", msg); }
NATIVE(DisplayManager, ExtractItem)(JNIEnv *env, jclass c, jstring type, jstring id, jstring path) { log_call(env, "ExtractItem", "sss", type, id, path); }
NATIVE(DisplayManager, TagsChanged)(JNIEnv *env, jclass c, jstring tags) { log_call(env, "TagsChanged", "s", tags); }

/* SlideUtil */
NATIVE(SlideUtil, ExecuteUrlResult)(JNIEnv *env, jclass c, jstring cmd, jstring url, jboolean useCache, jstring result) {
	log_call(env, "ExecuteUrlResult", "ssbs", cmd, url, (int) useCache, result);
}
NATIVE(SlideUtil, DownloadFileResult)(JNIEnv *env, jclass c, jstring url, jstring path, jboolean success, jstring data) {
	log_call(env, "DownloadFileResult", "ssbs", url, path, (int) success, data);
}
NATIVE(SlideUtil, PostNotification)(JNIEnv *env, jclass c, jstring name, jstring data, jboolean mainThread) {
	log_call(env, "PostNotification", "ssb", name, data, (int) mainThread);
}
NATIVE(SlideUtil, jniInit)(JNIEnv *env, jclass c, jint api, jstring language, jstring version, jfloat density, jfloat inches,
		jstring full, jstring mainFolder, jstring downloadFolder, jstring i18n) {
	log_call(env, "jniInit", "issffssss", (int) api, language, version, (double) density, (double) inches, full, mainFolder, downloadFolder, i18n);
}

/* ObdManager */
NATIVE(ObdManager, ObdStateChanged)(JNIEnv *env, jclass c, jstring msg) { log_call(env, "ObdStateChanged", "s", msg); }
NATIVE(ObdManager, ObdResponse)(JNIEnv *env, jclass c, jstring msg) { log_call(env, "ObdResponse", "s", msg); }
NATIVE(ObdManager, ObdSend)(JNIEnv *env, jclass c, jstring msg) { log_call(env, "ObdSend", "s", msg); }

/* InAppBillingManager */
NATIVE(InAppBillingManager, IABCallback)(JNIEnv *env, jclass c, jstring sku) { log_call(env, "IABCallback", "s", sku); }
NATIVE(InAppBillingManager, IABInfo)(JNIEnv *env, jclass c, jstring infos) { log_call(env, "IABInfo", "s", infos); }

/* CalendarManager */
NATIVE(CalendarManager, PhoneCalEventsChanged)(JNIEnv *env, jclass c) { log_call(env, "PhoneCalEventsChanged", ""); }

/* LogManager */
NATIVE(LogManager, LogData)(JNIEnv *env, jclass c) { log_call(env, "LogData", ""); }
