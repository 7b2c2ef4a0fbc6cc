// Natives of app.syrevia.playet.data.EasyDebridHelper: sign-in and sign-out against the EasyDebrid
// API (easydebrid.com/api/v1) with the user's API key, stored as {"api_key": ...} through
// WeydGlobals' easy-debrid-auth upcalls.
#include "weyd.h"

using namespace weyd;

WEYD_EXPORT jboolean JNICALL Java_app_syrevia_playet_data_EasyDebridHelper_saveEdAuth(JNIEnv *env, jclass, jstring auth) {
    try {
        // {"raw_api":true,"api_key_raw":key} from the sign-in, or {"api_key":key}. The key is kept
        // only if the account details accept it.
        json a = json::parse(str(env, auth));
        std::string key = a.value("raw_api", false) ? a.value("api_key_raw", "") : a.value("api_key", "");
        if (key.empty()) return JNI_FALSE;
        Response r = http(env, "GET", "https://easydebrid.com/api/v1/user/details", {{"Authorization", "Bearer " + key}});
        json user = r.success ? json::parse(r.body, nullptr, false) : json();
        if (!user.is_object() || !user.contains("id")) return JNI_FALSE;
        setString(env, "setEasyDebridAuth", dump({{"api_key", key}}));
        setBool(env, "setIsEasyDebridEnabled", true);
        return JNI_TRUE;
    } catch (...) {
        return JNI_FALSE;
    }
}

WEYD_EXPORT void JNICALL Java_app_syrevia_playet_data_EasyDebridHelper_logout(JNIEnv *env, jclass) {
    setString(env, "setEasyDebridAuth", "{}");
    setBool(env, "setIsEasyDebridEnabled", false);
}
