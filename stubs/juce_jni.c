/* Stand-in for the app's native half (JUCE, C++), which is not in this repository. It holds just the
 * two natives that the Java files declare. */
#include <jni.h>
#include <stdio.h>
#include <string.h>

JNIEXPORT jboolean JNICALL
Java_com_zalvazo_ble_BLEDeviceSelection_isTorpedoDevice (JNIEnv* env, jobject self, jstring name)
{
    if (name == NULL)
        return JNI_FALSE;
    const char* chars = (*env)->GetStringUTFChars (env, name, NULL);
    jboolean result = strncmp (chars, "Torpedo", 7) == 0 ? JNI_TRUE : JNI_FALSE;
    (*env)->ReleaseStringUTFChars (env, name, chars);
    return result;
}

/* Prints "notification <host> <service> <characteristic> <bytes in hex>" through System.out. */
JNIEXPORT void JNICALL
Java_com_zalvazo_ble_BLEDeviceController_notificationCallback (JNIEnv* env, jobject self, jlong host,
                                                               jstring service, jstring characteristic,
                                                               jbyteArray values)
{
    const char* serviceChars = (*env)->GetStringUTFChars (env, service, NULL);
    const char* characteristicChars = (*env)->GetStringUTFChars (env, characteristic, NULL);
    jsize length = (*env)->GetArrayLength (env, values);
    jbyte* bytes = (*env)->GetByteArrayElements (env, values, NULL);

    char line[4096];
    int used = snprintf (line, sizeof (line), "notification %lld %s %s", (long long) host,
                         serviceChars, characteristicChars);
    for (jsize i = 0; i < length && used < (int) sizeof (line) - 4; ++i)
        used += snprintf (line + used, sizeof (line) - used, " %02x", (unsigned char) bytes[i]);

    (*env)->ReleaseByteArrayElements (env, values, bytes, JNI_ABORT);
    (*env)->ReleaseStringUTFChars (env, characteristic, characteristicChars);
    (*env)->ReleaseStringUTFChars (env, service, serviceChars);

    jclass system = (*env)->FindClass (env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID (env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField (env, system, outField);
    jclass printStream = (*env)->GetObjectClass (env, out);
    jmethodID println = (*env)->GetMethodID (env, printStream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod (env, out, println, (*env)->NewStringUTF (env, line));
}
