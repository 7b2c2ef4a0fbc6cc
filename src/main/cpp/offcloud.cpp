// Natives of app.syrevia.playet.data.OffcloudHelper: the Offcloud API (offcloud.com/api) with the
// user's API key, stored as {"api_key": ...} through WeydGlobals' off-cloud-auth upcalls.
#include "weyd.h"

using namespace weyd;

namespace {

const std::string API = "https://offcloud.com/api/";

std::string apiKey(JNIEnv *env) {
    json a = json::parse(getString(env, "getOffCloudAuth"), nullptr, false);
    return a.is_object() && a.contains("api_key") && a["api_key"].is_string() ? a["api_key"].get<std::string>() : "";
}

std::string encode(const std::string &s, bool keepSlash = false) {
    std::string out;
    for (unsigned char c : s) {
        if (isalnum(c) || c == '-' || c == '_' || c == '.' || c == '~' || (keepSlash && c == '/')) out += c;
        else { char b[4]; snprintf(b, sizeof b, "%%%02X", c); out += b; }
    }
    return out;
}

std::string decode(const std::string &s) {
    std::string out;
    for (size_t i = 0; i < s.size(); i++) {
        if (s[i] == '%' && i + 2 < s.size()) {
            out += (char) std::stoi(s.substr(i + 1, 2), nullptr, 16);
            i += 2;
        } else {
            out += s[i];
        }
    }
    return out;
}

// A successful reply as JSON, else null. Offcloud takes the key as a query parameter.
json get(JNIEnv *env, const std::string &key, const std::string &path) {
    Response r = http(env, "GET", API + path + "?key=" + encode(key));
    return r.success ? json::parse(r.body, nullptr, false) : json();
}

// A cloud request as a row: directories are folders, single files play from their download URL.
json requestRow(const json &q) {
    std::string id = q.value("requestId", ""), name = q.value("fileName", ""), origin = q.value("originalLink", "");
    bool dir = q.value("isDirectory", false);
    size_t btih = origin.find("btih:");
    std::string hash = btih == std::string::npos ? "" : origin.substr(btih + 5, origin.find('&', btih) - btih - 5);
    return {{"debridId", id}, {"name", name}, {"hash", hash}, {"size", q.value("fileSize", 0LL)},
            {"progress", q.value("amount", 0LL)}, {"status", q.value("status", "")},
            {"link", dir ? "" : "https://" + q.value("server", "") + ".offcloud.com/cloud/download/" + id + "/" + encode(name)},
            {"provider", "OC"}, {"sequence", 0}, {"type", dir ? "Folder" : "Item"}};
}

}  // namespace

WEYD_EXPORT jboolean JNICALL Java_app_syrevia_playet_data_OffcloudHelper_saveOcAuth(JNIEnv *env, jclass, jstring auth) {
    try {
        // {"raw_api":true,"api_key_raw":key} from the sign-in, or {"api_key":key}.
        json a = json::parse(str(env, auth));
        std::string key = a.value("raw_api", false) ? a.value("api_key_raw", "") : a.value("api_key", "");
        if (key.empty() || !get(env, key, "account/stats").is_object()) return JNI_FALSE;
        setString(env, "setOffCloudAuth", dump({{"api_key", key}}));
        setBool(env, "setIsOffCloudEnabled", true);
        return JNI_TRUE;
    } catch (...) {
        return JNI_FALSE;
    }
}

WEYD_EXPORT void JNICALL Java_app_syrevia_playet_data_OffcloudHelper_logout(JNIEnv *env, jclass) {
    setString(env, "setOffCloudAuth", "{}");
    setBool(env, "setIsOffCloudEnabled", false);
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_OffcloudHelper_getDebridFolderList(JNIEnv *env, jclass) {
    // progress is the downloaded byte count; the parser turns it into a percentage.
    json rows = json::array();
    try {
        json history = get(env, apiKey(env), "cloud/history");
        for (const json &q : history.is_array() ? history : json::array()) rows.push_back(requestRow(q));
    } catch (...) {
        rows = json::array();
    }
    return jstr(env, dump(rows));
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_OffcloudHelper_getFolderContents(JNIEnv *env, jclass, jstring requestId) {
    // The folder's own row first, then one playable row per file URL that explore lists.
    json rows = json::array();
    try {
        std::string id = str(env, requestId), key = apiKey(env);
        json history = get(env, key, "cloud/history");
        for (const json &q : history.is_array() ? history : json::array()) {
            if (q.value("requestId", "") != id) continue;
            json folder = requestRow(q);
            folder["parentId"] = "";
            folder["progress"] = 100;
            rows.push_back(folder);
        }
        json urls = get(env, key, "cloud/explore/" + encode(id));
        std::string marker = "/cloud/download/" + id + "/";
        int sequence = 1;
        for (const json &u : urls.is_array() ? urls : json::array()) {
            std::string url = u.get<std::string>();
            size_t at = url.find(marker);
            std::string name = decode(at == std::string::npos ? url.substr(url.rfind('/') + 1) : url.substr(at + marker.size()));
            rows.push_back({{"debridId", id + "/" + std::to_string(sequence)}, {"parentId", id}, {"name", name},
                            {"hash", ""}, {"size", 0}, {"progress", 100}, {"status", "downloaded"}, {"link", url},
                            {"provider", "OC"}, {"sequence", sequence}, {"type", "Item"}});
            sequence++;
        }
    } catch (...) {
        rows = json::array();
    }
    return jstr(env, dump(rows));
}

WEYD_EXPORT jboolean JNICALL Java_app_syrevia_playet_data_OffcloudHelper_deleteResource(JNIEnv *env, jclass, jstring requestId) {
    try {
        json r = get(env, apiKey(env), "cloud/remove/" + encode(str(env, requestId)));
        return r.is_object() && r.value("success", false) ? JNI_TRUE : JNI_FALSE;
    } catch (...) {
        return JNI_FALSE;
    }
}
