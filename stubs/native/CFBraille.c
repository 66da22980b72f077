/*
 * Stands in for libCFBraille, the native braille core that BrailleEngine loads. It implements the
 * engine's native methods plainly, with no braille translation:
 * - the text of the messages goes to the display as it is: each refresh is one line, the UTF-8
 *   text followed by a newline, with the role, state and "n of m" labels the engine's loadLocale
 *   gives (the role and state only while the control indicator setting is on); a text added with
 *   a record type takes the place of the line's earlier text of that record type;
 * - each byte from the display is one key: 0x01-0x7F is the number of an engine command
 *   (BrailleCommon.EEngine_*) handed to invokeCommand, 0x80 plus an ASCII code is that character
 *   typed on the braille keyboard, handed to addTextToCurrentControl.
 * The settings are read through the engine; the braille table of the output grade must open.
 * It is kept small: it marks no cursor or selection, does not pan and keeps no record ids.
 * Built by the Maven build with gcc and the JDK's JNI headers.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ENGINE "es/cylatro/android/lib/accessibility/braille/BrailleEngine"
#define KEYS "es/cylatro/android/lib/accessibility/braille/BrailleKeys"
#define TABLE "es/cylatro/android/lib/accessibility/braille/BrailleTableInfo"

/* Message actions (BrailleMessage.MSG_*). */
enum {
	MSG_SETBRAILLESTARTPOSITION = 0, MSG_APPENDTEXT = 1, MSG_SHOWTEXT = 2, MSG_SHOWROLE = 4,
	MSG_APPENDROLE = 5, MSG_SHOWTRANSIENT = 6, MSG_SHOWTRANSIENTROLE = 7, MSG_RENDER = 8
};

/* Output position that starts a new line (BrailleCommon.OUTPOS_START). */
#define OUTPOS_START 1

/* Label ids of loadLocale: "of", the tree level, and the role labels by BrailleCommon.ROLE_*. */
#define IDS_MS_OF 10
#define IDS_MS_TREEVIEW_LEVEL 183
static const int ROLE_LABELS[] = { 0, 252, 253, 254, 255, 256, 257, 259, 260, 262, 266, 267, 268,
		271, 258, 261, 263, 264, 265, 1380, 1381, 1382, 1383, 1384, 269 };

/* Parts a line holds at most; further parts are dropped. */
#define MAX_PARTS 64

/* A line of the display being built: its parts, each with the record type it was added with
 * (0 for none). */
typedef struct {
	char *text[MAX_PARTS];
	int type[MAX_PARTS];
	int count;
} Line;

/* The core's state: on after initialize, the control indicator setting, the line being built. */
static struct {
	int initialized;
	int showRole;
	Line line;
} core;

static void clear(Line *line) {
	while (line->count > 0)
		free(line->text[--line->count]);
}

/* Adds a part; one with a record type takes the place of the line's earlier part of that type. */
static void add(Line *line, const char *text, size_t n, int type) {
	int i = 0;
	char *copy;

	while (i < line->count && (type == 0 || line->type[i] != type))
		i++;
	if (i == MAX_PARTS || (copy = malloc(n + 1)) == NULL)
		return;
	memcpy(copy, text, n);
	copy[n] = 0;
	if (i < line->count)
		free(line->text[i]);
	else
		line->count++;
	line->text[i] = copy;
	line->type[i] = type;
}

static void addString(JNIEnv *env, Line *line, jstring text, int type) {
	if (text == NULL)
		return;
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	if (chars != NULL) {
		add(line, chars, strlen(chars), type);
		(*env)->ReleaseStringUTFChars(env, text, chars);
	}
}

static void appendString(JNIEnv *env, Line *line, jstring text) {
	addString(env, line, text, 0);
}

/* Appends the label the engine gives for an id; ids it does not know add nothing. */
static void appendLabel(JNIEnv *env, jobject engine, Line *line, int id) {
	jclass cls = (*env)->GetObjectClass(env, engine);
	jmethodID loadLocale = (*env)->GetMethodID(env, cls, "loadLocale", "(I)Ljava/lang/String;");
	jstring label = (jstring) (*env)->CallObjectMethod(env, engine, loadLocale, id);
	if (!(*env)->ExceptionCheck(env))
		appendString(env, line, label);
}

static void appendNumber(Line *line, int value) {
	char number[16];
	add(line, number, (size_t) snprintf(number, sizeof(number), "%d", value), 0);
}

static int intField(JNIEnv *env, jobject obj, const char *name) {
	jclass cls = (*env)->GetObjectClass(env, obj);
	return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"));
}

/* Appends a role message: text, role and state labels, position and level. */
static void appendRole(JNIEnv *env, jobject engine, Line *line, jobject message, jstring text) {
	int role = intField(env, message, "mRoleType"), state = intField(env, message, "mRoleState");
	int index = intField(env, message, "mItemIndex"), count = intField(env, message, "mItemCount");
	int level = intField(env, message, "mItemLevel");

	appendString(env, line, text);
	if (core.showRole) {
		if (role > 0 && role < (int) (sizeof(ROLE_LABELS) / sizeof(ROLE_LABELS[0])))
			appendLabel(env, engine, line, ROLE_LABELS[role]);
		/* Checked 1-3 have the labels 240-242, selected 0x10 and 0x20 have 243 and 244. */
		if ((state & 0xf) >= 1 && (state & 0xf) <= 3)
			appendLabel(env, engine, line, 239 + (state & 0xf));
		if ((state & 0xf0) == 0x10 || (state & 0xf0) == 0x20)
			appendLabel(env, engine, line, 242 + ((state & 0xf0) >> 4));
		if (state & 0x100)
			appendLabel(env, engine, line, 250);
		switch (state & 0xf000) {
		case 0x1000: appendLabel(env, engine, line, 251); break;
		case 0x2000: appendLabel(env, engine, line, 245); break;
		case 0x3000: appendLabel(env, engine, line, 246); break;
		case 0x4000: appendLabel(env, engine, line, 247); break;
		case 0x5000: appendLabel(env, engine, line, 248); break;
		case 0x6000: appendLabel(env, engine, line, 249); break;
		}
	}
	if (index > 0 && count > 0) {
		appendNumber(line, index);
		appendLabel(env, engine, line, IDS_MS_OF);
		appendNumber(line, count);
	}
	if (level > 0) {
		appendLabel(env, engine, line, IDS_MS_TREEVIEW_LEVEL);
		appendNumber(line, level);
	}
}

/* Sends a line to the display through the engine's writeData: its parts that hold text, separated
 * by one space. */
static void display(JNIEnv *env, jobject engine, const Line *line) {
	size_t length = 0;
	int i;

	for (i = 0; i < line->count; i++)
		length += strlen(line->text[i]) + 1;
	char *shown = malloc(length + 1);
	if (shown == NULL)
		return;
	length = 0;
	for (i = 0; i < line->count; i++)
		if (line->text[i][0] != 0)
			length += (size_t) sprintf(shown + length, length > 0 ? " %s" : "%s", line->text[i]);
	shown[length++] = '\n';
	jbyteArray bytes = (*env)->NewByteArray(env, (jsize) length);
	if (bytes != NULL) {
		(*env)->SetByteArrayRegion(env, bytes, 0, (jsize) length, (const jbyte *) shown);
		jclass cls = (*env)->GetObjectClass(env, engine);
		(*env)->CallBooleanMethod(env, engine, (*env)->GetMethodID(env, cls, "writeData", "([B)Z"), bytes);
		(*env)->DeleteLocalRef(env, bytes);
	}
	free(shown);
}

/* Reads the settings through the engine; false when the table of the output grade is missing. */
static jboolean loadSettings(JNIEnv *env, jobject engine) {
	jclass cls = (*env)->GetObjectClass(env, engine);
	core.showRole = (*env)->CallBooleanMethod(env, engine, (*env)->GetMethodID(env, cls, "getShowRoleIdicator", "()Z"));
	if ((*env)->ExceptionCheck(env))
		return JNI_FALSE;
	jint grade = (*env)->CallIntMethod(env, engine, (*env)->GetMethodID(env, cls, "getOutputBrailleGrade", "()I"));
	if ((*env)->ExceptionCheck(env))
		return JNI_FALSE;
	jobject name = (*env)->CallObjectMethod(env, engine,
			(*env)->GetMethodID(env, cls, "getCurrentBrailleTable", "(I)Ljava/lang/String;"), grade);
	if ((*env)->ExceptionCheck(env))
		return JNI_FALSE;
	jclass engineClass = (*env)->FindClass(env, ENGINE);
	jobject table = (*env)->CallStaticObjectMethod(env, engineClass,
			(*env)->GetStaticMethodID(env, engineClass, "openBrailleTable", "(Ljava/lang/String;)L" TABLE ";"), name);
	if (table == NULL)
		return JNI_FALSE;
	(*env)->CallStaticVoidMethod(env, engineClass, (*env)->GetStaticMethodID(env, engineClass, "closeBrailleTable", "(I)V"),
			intField(env, table, "mDescriptor"));
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_es_cylatro_android_lib_accessibility_braille_BrailleEngine_initialize(JNIEnv *env, jobject engine) {
	core.initialized = 1;
	core.showRole = 1;
	clear(&core.line);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_es_cylatro_android_lib_accessibility_braille_BrailleEngine_uninitialize(JNIEnv *env, jobject engine) {
	core.initialized = 0;
	clear(&core.line);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_es_cylatro_android_lib_accessibility_braille_BrailleEngine_loadProtocol(JNIEnv *env, jobject engine,
		jstring classId, jstring deviceId) {
	return (classId != NULL && deviceId != NULL) ? loadSettings(env, engine) : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_es_cylatro_android_lib_accessibility_braille_BrailleEngine_loadBrailleSettings(JNIEnv *env, jobject engine) {
	if (core.initialized)
		loadSettings(env, engine);
}

JNIEXPORT jboolean JNICALL Java_es_cylatro_android_lib_accessibility_braille_BrailleEngine_onConnected(JNIEnv *env, jobject engine) {
	return core.initialized ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_es_cylatro_android_lib_accessibility_braille_BrailleEngine_onDisconnected(JNIEnv *env, jobject engine) {
	clear(&core.line);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_es_cylatro_android_lib_accessibility_braille_BrailleEngine_addMessage(JNIEnv *env, jobject engine, jobject message) {
	if (!core.initialized || message == NULL)
		return;
	jclass cls = (*env)->GetObjectClass(env, message);
	jstring text = (jstring) (*env)->GetObjectField(env, message, (*env)->GetFieldID(env, cls, "mText", "Ljava/lang/String;"));
	Line transient = { { NULL }, { 0 }, 0 };

	switch (intField(env, message, "mAction")) {
	case MSG_SETBRAILLESTARTPOSITION:
		if (intField(env, message, "mOutputPositionType") == OUTPOS_START)
			clear(&core.line);
		break;
	case MSG_APPENDTEXT:
		addString(env, &core.line, text, intField(env, message, "mRecordType"));
		break;
	case MSG_APPENDROLE:
		appendRole(env, engine, &core.line, message, text);
		break;
	case MSG_SHOWTEXT:
		clear(&core.line);
		appendString(env, &core.line, text);
		display(env, engine, &core.line);
		break;
	case MSG_SHOWROLE:
		clear(&core.line);
		appendRole(env, engine, &core.line, message, text);
		display(env, engine, &core.line);
		break;
	case MSG_SHOWTRANSIENT:
	case MSG_SHOWTRANSIENTROLE:
		/* Shown once; the line being built stays as it was. */
		if (intField(env, message, "mAction") == MSG_SHOWTRANSIENT)
			appendString(env, &transient, text);
		else
			appendRole(env, engine, &transient, message, text);
		display(env, engine, &transient);
		clear(&transient);
		break;
	case MSG_RENDER:
		display(env, engine, &core.line);
		break;
	default:
		/* Speech history, flashing and termination show nothing. */
		break;
	}
}

JNIEXPORT void JNICALL Java_es_cylatro_android_lib_accessibility_braille_BrailleEngine_onDataReceived(JNIEnv *env, jobject engine, jbyte data) {
	int key = data & 0xff;
	jclass cls = (*env)->GetObjectClass(env, engine);

	if (!core.initialized || key == 0)
		return;
	if (key < 0x80) {
		jclass keysClass = (*env)->FindClass(env, KEYS);
		jobject keys = (*env)->NewObject(env, keysClass, (*env)->GetMethodID(env, keysClass, "<init>", "()V"));
		if (keys == NULL)
			return;
		(*env)->CallVoidMethod(env, keys, (*env)->GetMethodID(env, keysClass, "setSuggestedCommand", "(I)V"), key);
		(*env)->CallVoidMethod(env, engine, (*env)->GetMethodID(env, cls, "invokeCommand", "(L" KEYS ";)V"), keys);
	} else {
		char typed[2] = { (char) (key & 0x7f), 0 };
		jstring text = (*env)->NewStringUTF(env, typed);
		if (text != NULL)
			(*env)->CallVoidMethod(env, engine,
					(*env)->GetMethodID(env, cls, "addTextToCurrentControl", "(Ljava/lang/String;Z)V"), text, JNI_FALSE);
	}
}

JNIEXPORT void JNICALL Java_es_cylatro_android_lib_accessibility_braille_BrailleEngine_onTimer(JNIEnv *env, jobject engine, jint id) {
	/* The core starts no timers. */
}
