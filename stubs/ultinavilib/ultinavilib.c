/*
 * Stand-in for the native library ultinavilib behind util/JNIBridge (map renderer, coordinate
 * conversion, road search, routing graph, map matching, trip logger). The real library is not
 * part of this tree; this C file lets the Java side load and call it.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_6;
}
