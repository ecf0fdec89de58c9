/*
 * Stand-in for the pad maker's native library libZC_HW_pad.so, which can't be had here.
 * It holds the seven native methods of com.solbemex.HW_padOperation and does their work the
 * way that class expects: each builds a command {request type, request, value, index} and a
 * reply buffer and hands them to the class's own private helper, which does the USB transfer.
 * The stand-in pad (stubs/.../HwPad.java) answers the same commands and reports.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

/* Vendor requests: 0x40 host to pad, 0xC0 pad to host */
#define PAD_SET 0x40
#define PAD_GET 0xC0

#define REQ_LED_ON    1
#define REQ_LED_OFF   2
#define REQ_LCD_CLEAR 3
#define REQ_PAD_ID    4
#define REQ_PAD_TYPE  5
#define REQ_PEN_ID    6

#define TEXT_SIZE 32
/* Report: type (one byte), then x, y and pressure, each 16 bits little-endian */
#define REPORT_SIZE 7

#define COMMAND_SIG "([B[BLandroid/hardware/usb/UsbDeviceConnection;)V"

/* Calls the helper with {type, request, 0, 0}; returns the reply array, or NULL on an exception. */
static jbyteArray command(JNIEnv *env, jobject thiz, jobject connection, const char *helper,
		jint type, jint request, jsize reply_size) {
	jbyte cmd[4] = { (jbyte) type, (jbyte) request, 0, 0 };
	jbyteArray jcmd = (*env)->NewByteArray(env, 4);
	jbyteArray reply = (*env)->NewByteArray(env, reply_size);
	jmethodID method;

	if (jcmd == NULL || reply == NULL) {
		return NULL;
	}
	(*env)->SetByteArrayRegion(env, jcmd, 0, 4, cmd);
	method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), helper, COMMAND_SIG);
	if (method == NULL) {
		return NULL;
	}
	(*env)->CallVoidMethod(env, thiz, method, jcmd, reply, connection);
	return (*env)->ExceptionCheck(env) ? NULL : reply;
}

/* Asks for a text and returns what the pad put in the reply, up to its first zero byte. */
static jstring text(JNIEnv *env, jobject thiz, jobject connection, const char *helper, jint request) {
	char buf[TEXT_SIZE + 1];
	jbyteArray reply = command(env, thiz, connection, helper, PAD_GET, request, TEXT_SIZE);

	if (reply == NULL) {
		return NULL;
	}
	memset(buf, 0, sizeof(buf));
	(*env)->GetByteArrayRegion(env, reply, 0, TEXT_SIZE, (jbyte *) buf);
	return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT void JNICALL Java_com_solbemex_HW_1padOperation_OpenLED_1c(JNIEnv *env, jobject thiz,
		jobject connection) {
	command(env, thiz, connection, "OpenLED", PAD_SET, REQ_LED_ON, 0);
}

JNIEXPORT void JNICALL Java_com_solbemex_HW_1padOperation_CloseLED_1c(JNIEnv *env, jobject thiz,
		jobject connection) {
	command(env, thiz, connection, "CloseLED", PAD_SET, REQ_LED_OFF, 0);
}

JNIEXPORT void JNICALL Java_com_solbemex_HW_1padOperation_ClearLCD_1c(JNIEnv *env, jobject thiz,
		jobject connection) {
	command(env, thiz, connection, "ClearLCD", PAD_SET, REQ_LCD_CLEAR, 0);
}

JNIEXPORT jstring JNICALL Java_com_solbemex_HW_1padOperation_GetZC_1padID_1c(JNIEnv *env,
		jobject thiz, jobject connection) {
	return text(env, thiz, connection, "GetZC_padID", REQ_PAD_ID);
}

JNIEXPORT jstring JNICALL Java_com_solbemex_HW_1padOperation_GetZC_1pad_1type_1c(JNIEnv *env,
		jobject thiz, jobject connection) {
	return text(env, thiz, connection, "GetZC_pad_type", REQ_PAD_TYPE);
}

JNIEXPORT jstring JNICALL Java_com_solbemex_HW_1padOperation_GetZC_1penID_1c(JNIEnv *env,
		jobject thiz, jobject connection) {
	return text(env, thiz, connection, "GetZC_penID", REQ_PEN_ID);
}

/* Reads one report as "type,x,y,p"; a read that got nothing leaves the reply zero: "0,0,0,0". */
JNIEXPORT jstring JNICALL Java_com_solbemex_HW_1padOperation_GetHW_1padData_1c(JNIEnv *env,
		jobject thiz, jobject connection) {
	unsigned char r[REPORT_SIZE];
	char out[32];
	jbyteArray reply = (*env)->NewByteArray(env, REPORT_SIZE);
	jmethodID method;

	if (reply == NULL) {
		return NULL;
	}
	method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "GetHW_padData",
			"([BLandroid/hardware/usb/UsbDeviceConnection;)V");
	if (method == NULL) {
		return NULL;
	}
	(*env)->CallVoidMethod(env, thiz, method, reply, connection);
	if ((*env)->ExceptionCheck(env)) {
		return NULL;
	}
	(*env)->GetByteArrayRegion(env, reply, 0, REPORT_SIZE, (jbyte *) r);
	snprintf(out, sizeof(out), "%d,%d,%d,%d", r[0], r[1] | (r[2] << 8), r[3] | (r[4] << 8),
			r[5] | (r[6] << 8));
	return (*env)->NewStringUTF(env, out);
}
