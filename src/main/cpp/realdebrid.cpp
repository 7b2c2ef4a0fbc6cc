// Natives of app.syrevia.playet.data.RealDebridHelper: Real-Debrid's device sign-in for
// open-source apps (api.real-debrid.com/oauth/v2) and its REST API 1.0. The auth
// {client_id, client_secret, access_token, refresh_token} is kept through WeydGlobals'
// get/setRealDebridAuth, the device code of a sign-in in progress through get/setRealDebridCode.
// Also defines the small helpers that the other debrid natives share (debridkit.h).
#include "debridkit.h"

using namespace weyd;

namespace debridkit {

// One value URL-encoded for a query or a form body.
std::string enc(const std::string &s) {
    std::string out;
    for (unsigned char c : s) {
        if (isalnum(c) || c == '-' || c == '_' || c == '.' || c == '~') out += c;
        else { char b[4]; snprintf(b, sizeof b, "%%%02X", c); out += b; }
    }
    return out;
}

// A JSON value as text: strings as they are, numbers as digits, null as "".
std::string text(const json &v) {
    return v.is_string() ? v.get<std::string>() : v.is_null() ? "" : v.dump();
}

// A key of an object as text ("" when missing), and as a number (0 when missing or not a number).
std::string field(const json &o, const char *key) {
    return o.is_object() && o.contains(key) ? text(o[key]) : "";
}

double number(const json &o, const char *key) {
    return o.is_object() && o.contains(key) && o[key].is_number() ? o[key].get<double>() : 0;
}

// An application/x-www-form-urlencoded body (or query) from a JSON object.
std::string form(const json &fields) {
    std::string out;
    for (auto &f : fields.items()) out += (out.empty() ? "" : "&") + enc(f.key()) + "=" + enc(text(f.value()));
    return out;
}

// A POST with a form body.
Response postForm(JNIEnv *env, const std::string &url, const json &fields, json headers) {
    headers["Content-Type"] = "application/x-www-form-urlencoded";
    return http(env, "POST", url, headers, form(fields));
}

// A reply body parsed as JSON, null when it is not JSON.
json parse(const std::string &body) {
    json j = json::parse(body, nullptr, false);
    return j.is_discarded() ? json() : j;
}

// A static boolean getter of WeydGlobals, such as isLicenseValid.
bool flag(JNIEnv *env, const char *name) {
    jclass cls = env->FindClass("app/syrevia/playet/WeydGlobals");
    if (failed(env) || !cls) return false;
    jmethodID m = env->GetStaticMethodID(cls, name, "()Z");
    bool v = !failed(env) && m && env->CallStaticBooleanMethod(cls, m);
    if (failed(env)) v = false;
    env->DeleteLocalRef(cls);
    return v;
}

// f() as a Java string; "" (which the parsers reject, so the table keeps its rows) if it throws.
jstring guard(JNIEnv *env, const std::function<std::string()> &f) {
    std::string out;
    try {
        out = f();
    } catch (...) {
        out = "";
    }
    return jstr(env, out);
}

// One row of the debrid table as the helpers' parsers read it.
json row(const std::string &id, const std::string &name, const std::string &hash, double size, double progress,
         const std::string &status, const std::string &link, const char *provider, int sequence, const char *type) {
    return {{"debridId", id}, {"name", name}, {"hash", hash}, {"size", (long long) size}, {"progress", (int) progress},
            {"status", status}, {"link", link}, {"provider", provider}, {"sequence", sequence}, {"type", type}};
}

}  // namespace debridkit

using namespace debridkit;

namespace {

const std::string OAUTH = "https://api.real-debrid.com/oauth/v2/";
const std::string API = "https://api.real-debrid.com/rest/1.0/";
// The app's client id for Real-Debrid's device sign-in. A placeholder: the id Real-Debrid issues
// to the app goes here; the stand-in accepts this one.
const std::string CLIENT_ID = "PLAYET_RD_CLIENT_ID";
const char *GRANT = "http://oauth.net/grant_type/device/1.0";

json auth(JNIEnv *env) {
    json a = parse(getString(env, "getRealDebridAuth"));
    return a.is_object() ? a : json::object();
}

// Exchanges a device code (or a refresh token) for a token and stores the auth.
bool token(JNIEnv *env, const std::string &id, const std::string &secret, const std::string &code) {
    json t = parse(postForm(env, OAUTH + "token", {{"client_id", id}, {"client_secret", secret}, {"code", code}, {"grant_type", GRANT}}).body);
    if (!t.is_object() || !t.contains("access_token")) return false;
    setString(env, "setRealDebridAuth", dump({{"client_id", id}, {"client_secret", secret},
                                              {"access_token", t["access_token"]}, {"refresh_token", field(t, "refresh_token")}}));
    return true;
}

// A REST call with the stored token. An expired token (401) is refreshed once and the call repeated.
Response api(JNIEnv *env, const std::string &method, const std::string &path, const json &fields = json()) {
    for (bool retry = true;; retry = false) {
        json a = auth(env);
        json h = {{"Authorization", "Bearer " + field(a, "access_token")}};
        Response r = fields.is_null() ? http(env, method, API + path, h) : postForm(env, API + path, fields, h);
        if (r.code != 401 || !retry || !token(env, field(a, "client_id"), field(a, "client_secret"), field(a, "refresh_token"))) return r;
    }
}

// The reply of a GET as JSON (null unless it succeeded).
json get(JNIEnv *env, const std::string &path) {
    Response r = api(env, "GET", path);
    return r.success ? parse(r.body) : json();
}

std::string deleted(JNIEnv *env, const std::string &path) {
    return dump({{"success", api(env, "DELETE", path).success}});
}

}  // namespace

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_RealDebridHelper_authorizeUser(JNIEnv *env, jclass) {
    return guard(env, [&]() -> std::string {
        if (!flag(env, "isLicenseValid")) return dump({{"code", "INVALID LICENSE"}});
        json d = parse(http(env, "GET", OAUTH + "device/code?client_id=" + enc(CLIENT_ID) + "&new_credentials=yes").body);
        if (!d.is_object() || !d.contains("user_code")) return "{}";
        setString(env, "setRealDebridCode", field(d, "device_code"));
        return dump({{"code", d["user_code"]}, {"url", d["verification_url"]},
                     {"expires_seconds", d["expires_in"]}, {"refresh_interval_seconds", d["interval"]}});
    });
}

WEYD_EXPORT jint JNICALL Java_app_syrevia_playet_data_RealDebridHelper_pollAuthorization(JNIEnv *env, jclass) {
    try {
        std::string code = getString(env, "getRealDebridCode");
        if (code.empty()) return -1;
        // Until the user enters the code, the credentials request fails: keep polling.
        Response r = http(env, "GET", OAUTH + "device/credentials?client_id=" + enc(CLIENT_ID) + "&code=" + enc(code));
        json c = r.success ? parse(r.body) : json();
        if (!c.is_object() || !c.contains("client_secret")) return 0;
        if (!token(env, field(c, "client_id"), field(c, "client_secret"), code)) return -1;
        setString(env, "setRealDebridCode", "");
        setBool(env, "setIsRealDebridEnabled", true);
        return 1;
    } catch (...) {
        return -1;
    }
}

WEYD_EXPORT jboolean JNICALL Java_app_syrevia_playet_data_RealDebridHelper_saveRdAuth(JNIEnv *env, jclass, jstring authData) {
    // The pushed auth has the stored shape: {client_id, client_secret, access_token, refresh_token}.
    json a = parse(str(env, authData));
    if (!a.is_object() || !a.contains("access_token") || !a["access_token"].is_string()) return JNI_FALSE;
    setString(env, "setRealDebridAuth", dump(a));
    setBool(env, "setIsRealDebridEnabled", true);
    return JNI_TRUE;
}

WEYD_EXPORT void JNICALL Java_app_syrevia_playet_data_RealDebridHelper_logout(JNIEnv *env, jclass) {
    setString(env, "setRealDebridAuth", "{}");
    setString(env, "setRealDebridCode", "");
    setBool(env, "setIsRealDebridEnabled", false);
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_RealDebridHelper_getTorrentFolders(JNIEnv *env, jclass) {
    // One top-level "Folder" row (sequence 0) per torrent.
    return guard(env, [&]() -> std::string {
        json list = get(env, "torrents"), rows = json::array();
        if (!list.is_array()) return "";
        for (const json &t : list)
            rows.push_back(row(field(t, "id"), field(t, "filename"), field(t, "hash"), number(t, "bytes"), number(t, "progress"),
                               field(t, "status"), "", "RD", 0, "Folder"));
        return dump(rows);
    });
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_RealDebridHelper_getTorrentFolderItems(JNIEnv *env, jclass, jstring id) {
    // One "Item" row per selected file of the torrent; its link is the file's restricted link,
    // which getDownloadLink unrestricts. Real-Debrid lists the links in the order of the selected
    // files.
    return guard(env, [&]() -> std::string {
        std::string tid = str(env, id);
        json t = get(env, "torrents/info/" + enc(tid)), rows = json::array();
        if (!t.is_object()) return "";
        json links = t.contains("links") && t["links"].is_array() ? t["links"] : json::array();
        size_t k = 0;
        for (const json &f : t.contains("files") && t["files"].is_array() ? t["files"] : json::array()) {
            if (number(f, "selected") != 1) continue;
            std::string path = field(f, "path");
            json r = row(field(f, "id"), path.substr(path.rfind('/') + 1), field(t, "hash"), number(f, "bytes"),
                         number(t, "progress"), field(t, "status"), k < links.size() ? text(links[k]) : "", "RD",
                         (int) k + 1, "Item");
            r["parentId"] = tid;
            rows.push_back(r);
            k++;
        }
        return dump(rows);
    });
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_RealDebridHelper_getLinkItems(JNIEnv *env, jclass) {
    // One "Download" row per unrestricted link; its link plays as it is.
    return guard(env, [&]() -> std::string {
        json list = get(env, "downloads"), rows = json::array();
        if (!list.is_array()) return "";
        int sequence = 1;
        for (const json &d : list)
            rows.push_back(row(field(d, "id"), field(d, "filename"), "", number(d, "filesize"), 100, "downloaded",
                               field(d, "download"), "RD", sequence++, "Download"));
        return dump(rows);
    });
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_RealDebridHelper_getDownloadLink(JNIEnv *env, jclass, jstring link) {
    return guard(env, [&]() -> std::string {
        Response r = api(env, "POST", "unrestrict/link", {{"link", str(env, link)}});
        json d = r.success ? parse(r.body) : json();
        return field(d, "download");
    });
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_RealDebridHelper_deleteTorrent(JNIEnv *env, jclass, jstring id) {
    return guard(env, [&]() -> std::string { return deleted(env, "torrents/delete/" + enc(str(env, id))); });
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_RealDebridHelper_deleteDownloadLink(JNIEnv *env, jclass, jstring id) {
    return guard(env, [&]() -> std::string { return deleted(env, "downloads/delete/" + enc(str(env, id))); });
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_RealDebridHelper_getValidHosters(JNIEnv *env, jclass) {
    // A JSON array of the supported hoster domains.
    return guard(env, [&]() -> std::string {
        json h = get(env, "hosts/domains");
        return h.is_array() ? dump(h) : "";
    });
}
