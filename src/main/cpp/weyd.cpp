// Shared helpers of the native library weyd (see weyd.h).
#include "weyd.h"

namespace weyd {

JavaVM *vm = nullptr;

namespace {

// Detaches a thread that getEnv attached, when the thread ends.
struct Attached {
    bool attached = false;
    ~Attached() {
        if (attached && vm) vm->DetachCurrentThread();
    }
};
thread_local Attached attachedThread;

const char *GLOBALS = "app/syrevia/playet/WeydGlobals";

void callGlobals(JNIEnv *env, const char *name, const char *sig, jvalue *args, jobject *result) {
    jclass cls = env->FindClass(GLOBALS);
    if (failed(env) || !cls) return;
    jmethodID m = env->GetStaticMethodID(cls, name, sig);
    if (!failed(env) && m) {
        if (result)
            *result = env->CallStaticObjectMethodA(cls, m, args);
        else
            env->CallStaticVoidMethodA(cls, m, args);
        if (failed(env) && result) *result = nullptr;
    }
    env->DeleteLocalRef(cls);
}

}  // namespace

JNIEnv *getEnv() {
    JNIEnv *env = nullptr;
    if (vm->GetEnv(reinterpret_cast<void **>(&env), JNI_VERSION_1_6) == JNI_EDETACHED &&
        vm->AttachCurrentThread(reinterpret_cast<void **>(&env), nullptr) == JNI_OK)
        attachedThread.attached = true;
    return env;
}

bool failed(JNIEnv *env) {
    if (!env->ExceptionCheck()) return false;
    env->ExceptionClear();
    return true;
}

std::string str(JNIEnv *env, jstring s) {
    if (!s) return "";
    // String.getBytes("UTF-8") gives standard UTF-8, unlike GetStringUTFChars.
    jclass cls = env->FindClass("java/lang/String");
    jmethodID m = env->GetMethodID(cls, "getBytes", "(Ljava/lang/String;)[B");
    jstring cs = env->NewStringUTF("UTF-8");
    auto bytes = static_cast<jbyteArray>(env->CallObjectMethod(s, m, cs));
    std::string out;
    if (!failed(env) && bytes) {
        out.resize(env->GetArrayLength(bytes));
        env->GetByteArrayRegion(bytes, 0, out.size(), reinterpret_cast<jbyte *>(&out[0]));
        env->DeleteLocalRef(bytes);
    }
    env->DeleteLocalRef(cs);
    env->DeleteLocalRef(cls);
    return out;
}

jstring jstr(JNIEnv *env, const std::string &s) {
    jclass cls = env->FindClass("java/lang/String");
    jmethodID m = env->GetMethodID(cls, "<init>", "([BLjava/lang/String;)V");
    jbyteArray bytes = env->NewByteArray(s.size());
    env->SetByteArrayRegion(bytes, 0, s.size(), reinterpret_cast<const jbyte *>(s.data()));
    jstring cs = env->NewStringUTF("UTF-8");
    auto out = static_cast<jstring>(env->NewObject(cls, m, bytes, cs));
    if (failed(env)) out = nullptr;
    env->DeleteLocalRef(cs);
    env->DeleteLocalRef(bytes);
    env->DeleteLocalRef(cls);
    return out;
}

std::string dump(const json &j) {
    return j.dump(-1, ' ', false, json::error_handler_t::replace);
}

Response http(JNIEnv *env, const std::string &method, const std::string &url, const json &headers,
              const std::string &body) {
    Response r{false, 0, ""};
    jclass cls = env->FindClass("app/syrevia/playet/Utils");
    if (failed(env) || !cls) return r;
    jmethodID m = env->GetStaticMethodID(cls, "nativeRequest",
        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    if (!failed(env) && m) {
        jstring args[] = {jstr(env, method), jstr(env, url), jstr(env, dump(headers)), jstr(env, body)};
        auto res = static_cast<jstring>(env->CallStaticObjectMethod(cls, m, args[0], args[1], args[2], args[3]));
        json j = failed(env) ? json() : json::parse(str(env, res), nullptr, false);
        if (j.is_object()) {
            r.success = j.value("success", false);
            r.code = j.value("code", 0);
            r.body = j.value("res", "");
        }
        if (res) env->DeleteLocalRef(res);
        for (jstring a : args) env->DeleteLocalRef(a);
    }
    env->DeleteLocalRef(cls);
    return r;
}

Response postJson(JNIEnv *env, const std::string &url, const json &body, json headers) {
    headers["Content-Type"] = "application/json";
    return http(env, "POST", url, headers, dump(body));
}

std::string getString(JNIEnv *env, const char *name) {
    jobject res = nullptr;
    callGlobals(env, name, "()Ljava/lang/String;", nullptr, &res);
    std::string out = str(env, static_cast<jstring>(res));
    if (res) env->DeleteLocalRef(res);
    return out;
}

void setString(JNIEnv *env, const char *name, const std::string &value) {
    jvalue arg;
    arg.l = jstr(env, value);
    callGlobals(env, name, "(Ljava/lang/String;)V", &arg, nullptr);
    env->DeleteLocalRef(arg.l);
}

void setBool(JNIEnv *env, const char *name, bool value) {
    jvalue arg;
    arg.z = value ? JNI_TRUE : JNI_FALSE;
    callGlobals(env, name, "(Z)V", &arg, nullptr);
}

}  // namespace weyd

WEYD_EXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *) {
    weyd::vm = vm;
    return JNI_VERSION_1_6;
}
