// Natives of app.syrevia.playet.WeydGlobals: the licence and the device account on the app's own
// server.
#include <mutex>

#include "weyd.h"

using namespace weyd;

namespace {

const std::string API = "https://api.syrevia.app/playet/v1/";

// The device code issued by authorizeDevice, polled by pollAuthorization.
std::mutex codeLock;
std::string deviceCode;

Response post(JNIEnv *env, const char *path, json body) {
    body["uuid"] = getString(env, "getUUID");
    return postJson(env, API + path, body);
}

// The body of a successful reply as a JSON object, else null.
json reply(const Response &r) {
    json j = r.success ? json::parse(r.body, nullptr, false) : json();
    return j.is_object() ? j : json();
}

std::string toString(JNIEnv *env, jobject o) {
    jclass cls = env->FindClass("java/lang/Object");
    auto s = static_cast<jstring>(env->CallObjectMethod(o, env->GetMethodID(cls, "toString", "()Ljava/lang/String;")));
    std::string out = failed(env) ? "" : str(env, s);
    if (s) env->DeleteLocalRef(s);
    env->DeleteLocalRef(cls);
    return out;
}

bool isA(JNIEnv *env, jobject o, const char *name) {
    jclass cls = env->FindClass(name);
    bool is = env->IsInstanceOf(o, cls);
    env->DeleteLocalRef(cls);
    return is;
}

// Collection.toArray() as a local ref.
jobjectArray toArray(JNIEnv *env, jobject collection) {
    jclass cls = env->FindClass("java/util/Collection");
    auto a = static_cast<jobjectArray>(env->CallObjectMethod(collection, env->GetMethodID(cls, "toArray", "()[Ljava/lang/Object;")));
    env->DeleteLocalRef(cls);
    return failed(env) ? nullptr : a;
}

// A preference value as JSON: strings, booleans, numbers and string sets keep their types.
json prefValue(JNIEnv *env, jobject v) {
    if (!v) return nullptr;
    if (isA(env, v, "java/lang/Boolean")) return toString(env, v) == "true";
    if (isA(env, v, "java/lang/Number")) {
        json n = json::parse(toString(env, v), nullptr, false);
        return n.is_number() ? n : json();
    }
    if (isA(env, v, "java/util/Collection")) {
        json out = json::array();
        jobjectArray a = toArray(env, v);
        for (jsize i = 0, n = a ? env->GetArrayLength(a) : 0; i < n; i++) {
            jobject e = env->GetObjectArrayElement(a, i);
            out.push_back(toString(env, e));
            env->DeleteLocalRef(e);
        }
        if (a) env->DeleteLocalRef(a);
        return out;
    }
    return toString(env, v);
}

// All entries of WeydGlobals.prefs.
json allPrefs(JNIEnv *env) {
    json out = json::object();
    jclass globals = env->FindClass("app/syrevia/playet/WeydGlobals");
    jclass sp = env->FindClass("android/content/SharedPreferences");
    jclass entry = env->FindClass("java/util/Map$Entry");
    jclass map = env->FindClass("java/util/Map");
    if (failed(env)) return out;
    jobject prefs = env->GetStaticObjectField(globals, env->GetStaticFieldID(globals, "prefs", "Landroid/content/SharedPreferences;"));
    jobject all = prefs ? env->CallObjectMethod(prefs, env->GetMethodID(sp, "getAll", "()Ljava/util/Map;")) : nullptr;
    jobject set = !failed(env) && all ? env->CallObjectMethod(all, env->GetMethodID(map, "entrySet", "()Ljava/util/Set;")) : nullptr;
    jobjectArray entries = !failed(env) && set ? toArray(env, set) : nullptr;
    jmethodID getKey = env->GetMethodID(entry, "getKey", "()Ljava/lang/Object;");
    jmethodID getValue = env->GetMethodID(entry, "getValue", "()Ljava/lang/Object;");
    for (jsize i = 0, n = entries ? env->GetArrayLength(entries) : 0; i < n; i++) {
        jobject e = env->GetObjectArrayElement(entries, i);
        jobject k = env->CallObjectMethod(e, getKey);
        jobject v = failed(env) ? nullptr : env->CallObjectMethod(e, getValue);
        if (!failed(env) && k) out[toString(env, k)] = prefValue(env, v);
        for (jobject o : {e, k, v})
            if (o) env->DeleteLocalRef(o);
    }
    failed(env);
    for (jobject o : {(jobject) globals, (jobject) sp, (jobject) entry, (jobject) map, prefs, all, set, (jobject) entries})
        if (o) env->DeleteLocalRef(o);
    return out;
}

}  // namespace

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_WeydGlobals_getLicense(JNIEnv *env, jclass, jboolean) {
    // The server is always asked; its reply is stored and applied. Without a reply the stored
    // licence is returned.
    json device = {{"manufacturer", getString(env, "getDeviceManufacturer")},
                   {"model", getString(env, "getDeviceModel")},
                   {"release", getString(env, "getDeviceReleaseVersion")},
                   {"sdk", getString(env, "getDeviceSdkVersion")}};
    json license = reply(post(env, "license", {{"version", getString(env, "getVersion")},
                                               {"key", getString(env, "getLicenseKey")},
                                               {"device", device},
                                               {"ip", getString(env, "getIPAddress")}}));
    if (license.is_null()) {
        std::string stored = getString(env, "getLicensePref");
        return jstr(env, stored.empty() || stored == "{}" ? "{\"error\":true}" : stored);
    }
    setString(env, "setLicensePref", dump(license));
    setBool(env, "setIsLicenseValid", license.value("valid", false));
    setBool(env, "setIsAlphaAllowed", license.value("alpha", false));
    setBool(env, "setIsBetaAllowed", license.value("beta", false));
    return jstr(env, dump(license));
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_WeydGlobals_authorizeDevice(JNIEnv *env, jclass) {
    json r = reply(post(env, "device/code", json::object()));
    if (r.is_null() || !r.contains("code") || !r["code"].is_string()) return jstr(env, "{}");
    std::lock_guard<std::mutex> lock(codeLock);
    deviceCode = r["code"];
    return jstr(env, dump(r));
}

WEYD_EXPORT jint JNICALL Java_app_syrevia_playet_WeydGlobals_pollAuthorization(JNIEnv *env, jclass) {
    std::string code;
    {
        std::lock_guard<std::mutex> lock(codeLock);
        code = deviceCode;
    }
    if (code.empty()) return -1;
    json r = reply(post(env, "device/token", {{"code", code}}));
    std::string status = r.is_null() ? "" : r.value("status", "");
    if (status == "authorized") {
        setString(env, "setWeydAuth", dump({{"token", r.value("token", json())}}));
        return 1;
    }
    return status == "pending" ? 0 : -1;
}

WEYD_EXPORT void JNICALL Java_app_syrevia_playet_WeydGlobals_updateToken(JNIEnv *env, jclass, jstring token) {
    post(env, "token", {{"token", str(env, token)}});
}

WEYD_EXPORT void JNICALL Java_app_syrevia_playet_WeydGlobals_uploadSettingsNative(JNIEnv *env, jclass) {
    post(env, "settings", {{"settings", allPrefs(env)}});
}

WEYD_EXPORT void JNICALL Java_app_syrevia_playet_WeydGlobals_logout(JNIEnv *env, jclass) {
    post(env, "logout", json::object());
    setString(env, "setWeydAuth", "{}");
}
