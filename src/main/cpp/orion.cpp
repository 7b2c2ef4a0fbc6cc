// Natives of app.syrevia.playet.data.OrionHelper: Orion's API (POST https://api.orionoid.com) with
// its device sign-in (mode "user", action "authenticate"), which gives the user token the app
// runs on. The auth {token} is kept through WeydGlobals' get/setOrionAuth, the code of a sign-in
// in progress through get/setOrionCode. The app key is OrionHelper.getAppApiKey().
#include "debridkit.h"

using namespace weyd;
using namespace debridkit;

namespace {

const std::string API = "https://api.orionoid.com";

std::string appKey(JNIEnv *env) {
    jclass cls = env->FindClass("app/syrevia/playet/data/OrionHelper");
    if (failed(env) || !cls) return "";
    jmethodID m = env->GetStaticMethodID(cls, "getAppApiKey", "()Ljava/lang/String;");
    auto key = failed(env) || !m ? nullptr : static_cast<jstring>(env->CallStaticObjectMethod(cls, m));
    std::string out = failed(env) ? "" : str(env, key);
    if (key) env->DeleteLocalRef(key);
    env->DeleteLocalRef(cls);
    return out;
}

// An authenticate call (with the code of a sign-in in progress, if any): the whole reply, or null.
json authenticate(JNIEnv *env, const std::string &code = "") {
    json body = {{"mode", "user"}, {"action", "authenticate"}, {"keyapp", appKey(env)}};
    if (!code.empty()) body["code"] = code;
    Response r = postJson(env, API, body);
    return r.code ? parse(r.body) : json();
}

}  // namespace

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_OrionHelper_authorizeUser(JNIEnv *env, jclass) {
    return guard(env, [&]() -> std::string {
        if (!flag(env, "isLicenseValid")) return dump({{"code", "INVALID LICENSE"}});
        json j = authenticate(env);
        json d = j.is_object() && j.contains("data") ? j["data"] : json();
        if (field(d, "code").empty()) return "{}";
        setString(env, "setOrionCode", field(d, "code"));
        // Orion gives no poll interval; it is polled every 5 s.
        return dump({{"code", d["code"]}, {"url", field(d, "link")}, {"direct", field(d, "direct")}, {"refresh_interval_seconds", 5}});
    });
}

WEYD_EXPORT jint JNICALL Java_app_syrevia_playet_data_OrionHelper_pollAuthorization(JNIEnv *env, jclass) {
    try {
        std::string code = getString(env, "getOrionCode");
        if (code.empty()) return -1;
        json j = authenticate(env, code);
        // No reply: try again on the next poll. A pending sign-in is an error of a "pending" type.
        if (!j.is_object() || !j.contains("result")) return 0;
        std::string token = j.contains("data") ? field(j["data"], "token") : "";
        if (field(j["result"], "status") != "success" || token.empty())
            return field(j["result"], "type").find("pending") != std::string::npos ? 0 : -1;
        setString(env, "setOrionAuth", dump({{"token", token}}));
        setString(env, "setOrionCode", "");
        setBool(env, "setIsOrionEnabled", true);
        return 1;
    } catch (...) {
        return -1;
    }
}

WEYD_EXPORT jboolean JNICALL Java_app_syrevia_playet_data_OrionHelper_saveOrionAuth(JNIEnv *env, jclass, jstring authData) {
    // The pushed auth has the stored shape: {token}.
    json a = parse(str(env, authData));
    if (field(a, "token").empty()) return JNI_FALSE;
    setString(env, "setOrionAuth", dump({{"token", a["token"]}}));
    setBool(env, "setIsOrionEnabled", true);
    return JNI_TRUE;
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_OrionHelper_getToken(JNIEnv *env, jclass) {
    return jstr(env, field(parse(getString(env, "getOrionAuth")), "token"));
}

WEYD_EXPORT void JNICALL Java_app_syrevia_playet_data_OrionHelper_logoutNew(JNIEnv *env, jclass) {
    // Orion keeps no session to end: the token and any sign-in in progress are dropped.
    setString(env, "setOrionAuth", "{}");
    setString(env, "setOrionCode", "");
}
