// Shared helpers of the native library weyd: the cached JavaVM, string conversion, HTTP through
// Utils.nativeRequest and the @Keep upcalls of WeydGlobals.
//
// Classes are looked up with FindClass at call time. Inside a native call FindClass uses the
// class loader of the calling class, which is what Robolectric's sandbox loader needs, so a
// jclass is never kept across calls.
#pragma once

#include <jni.h>
#include <nlohmann/json.hpp>
#include <string>

#define WEYD_EXPORT extern "C" JNIEXPORT

using json = nlohmann::json;

namespace weyd {

// The JavaVM, cached in JNI_OnLoad.
extern JavaVM *vm;

// The JNIEnv of the current thread, attaching the thread if needed.
JNIEnv *getEnv();

// Java string to UTF-8 (empty for null).
std::string str(JNIEnv *env, jstring s);

// UTF-8 to a new Java string.
jstring jstr(JNIEnv *env, const std::string &s);

// Clear a pending Java exception; true if there was one.
bool failed(JNIEnv *env);

// JSON text, replacing invalid UTF-8.
std::string dump(const json &j);

struct Response {
    bool success;
    int code;
    std::string body;
};

// An HTTP request through Utils.nativeRequest. headers is a JSON object of strings.
Response http(JNIEnv *env, const std::string &method, const std::string &url,
              const json &headers = json::object(), const std::string &body = "");

// A POST with a JSON body.
Response postJson(JNIEnv *env, const std::string &url, const json &body, json headers = json::object());

// Static upcalls of WeydGlobals by name: ()Ljava/lang/String;, (Ljava/lang/String;)V and (Z)V.
std::string getString(JNIEnv *env, const char *name);
void setString(JNIEnv *env, const char *name, const std::string &value);
void setBool(JNIEnv *env, const char *name, bool value);

}  // namespace weyd
