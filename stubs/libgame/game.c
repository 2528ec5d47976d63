/*
 * Stand-in for libgame, the game's native (cocos2d-x C++) library, which is not rebuilt here.
 * It holds the three natives that the Java side declares; each logs what it received with
 * android.util.Log under the tag "libgame", so that a run or a test sees what reached the game.
 */
#include <jni.h>
#include <stdio.h>

static void logToGame(JNIEnv *env, const char *text)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "libgame"), (*env)->NewStringUTF(env, text));
}

/* Copies a Java string into buf; a null one becomes "null". */
static const char *utf(JNIEnv *env, jstring s, char *buf, size_t size)
{
	const char *chars;
	if (s == NULL)
	{
		snprintf(buf, size, "null");
		return buf;
	}
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return buf;
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_LinkParam_initNativeObject(JNIEnv *env, jclass cls,
		jstring link, jint len, jint loc, jint x, jint y, jint w, jint h)
{
	char text[1024], a[512];
	snprintf(text, sizeof text, "initNativeObject link=%s len=%d loc=%d x=%d y=%d w=%d h=%d",
			utf(env, link, a, sizeof a), len, loc, x, y, w, h);
	logToGame(env, text);
}

JNIEXPORT void JNICALL Java_com_vellavik_simlife_lib_DuoKuPlatform_requestforlogin(JNIEnv *env, jobject self,
		jstring uid, jstring sid)
{
	char text[1024], a[256], b[256];
	snprintf(text, sizeof text, "requestforlogin uid=%s sid=%s", utf(env, uid, a, sizeof a), utf(env, sid, b, sizeof b));
	logToGame(env, text);
}

JNIEXPORT void JNICALL Java_com_vellavik_simlife_lib_KZPurchase_nativeOnPurchaseDone(JNIEnv *env, jobject self,
		jint result, jint serverstatus, jstring orderid, jstring gameid, jstring areaid, jstring serverid,
		jstring accountid, jstring roleid, jstring payprice, jstring paymemo, jstring cburl,
		jstring channel, jstring userdata)
{
	char text[4096], s[11][256];
	snprintf(text, sizeof text, "nativeOnPurchaseDone result=%d serverstatus=%d orderid=%s gameid=%s areaid=%s"
			" serverid=%s accountid=%s roleid=%s payprice=%s paymemo=%s cburl=%s channel=%s userdata=%s",
			result, serverstatus, utf(env, orderid, s[0], 256), utf(env, gameid, s[1], 256),
			utf(env, areaid, s[2], 256), utf(env, serverid, s[3], 256), utf(env, accountid, s[4], 256),
			utf(env, roleid, s[5], 256), utf(env, payprice, s[6], 256), utf(env, paymemo, s[7], 256),
			utf(env, cburl, s[8], 256), utf(env, channel, s[9], 256), utf(env, userdata, s[10], 256));
	logToGame(env, text);
}
