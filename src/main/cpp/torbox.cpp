// Natives of app.syrevia.playet.data.TorboxHelper: the TorBox API (api.torbox.app/v1/api) with the
// user's API key, stored as {"api_key": ...} through WeydGlobals' torbox-auth upcalls.
#include "debridkit.h"

using namespace weyd;
using debridkit::enc;

namespace {

const std::string API = "https://api.torbox.app/v1/api/";

std::string apiKey(JNIEnv *env) {
    json a = json::parse(getString(env, "getTorboxAuth"), nullptr, false);
    return a.is_object() && a.contains("api_key") && a["api_key"].is_string() ? a["api_key"].get<std::string>() : "";
}

// The "data" of a successful reply, else null.
json get(JNIEnv *env, const std::string &key, const std::string &path) {
    Response r = http(env, "GET", API + path, {{"Authorization", "Bearer " + key}});
    json j = r.success ? json::parse(r.body, nullptr, false) : json();
    return j.is_object() && j.value("success", false) ? j["data"] : json();
}

std::string id(const json &v) {
    return v.is_string() ? v.get<std::string>() : v.dump();
}

// A torrent as a top-level row: its files open once it is fully downloaded.
json folderRow(const json &t) {
    bool done = t.value("download_finished", false) && t.value("download_present", false);
    return {{"debridId", id(t["id"])}, {"name", t.value("name", "")}, {"hash", t.value("hash", "")},
            {"size", t.value("size", 0LL)}, {"progress", (int) (t.value("progress", 0.0) * 100)},
            {"status", done ? "downloaded" : t.value("download_state", "")}, {"link", ""},
            {"provider", "TB"}, {"sequence", 0}, {"type", "Folder"}};
}

}  // namespace

WEYD_EXPORT jboolean JNICALL Java_app_syrevia_playet_data_TorboxHelper_saveTbAuth(JNIEnv *env, jclass, jstring auth) {
    try {
        // {"raw_api":true,"api_key_raw":key} from the sign-in, or {"api_key":key}.
        json a = json::parse(str(env, auth));
        std::string key = a.value("raw_api", false) ? a.value("api_key_raw", "") : a.value("api_key", "");
        if (key.empty() || get(env, key, "user/me").is_null()) return JNI_FALSE;
        setString(env, "setTorboxAuth", dump({{"api_key", key}}));
        setBool(env, "setIsTorboxEnabled", true);
        return JNI_TRUE;
    } catch (...) {
        return JNI_FALSE;
    }
}

WEYD_EXPORT void JNICALL Java_app_syrevia_playet_data_TorboxHelper_logout(JNIEnv *env, jclass) {
    setString(env, "setTorboxAuth", "{}");
    setBool(env, "setIsTorboxEnabled", false);
}

// A failed request or reply gives "", which the parsers reject, so the table keeps its rows.
WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_TorboxHelper_getTorrentFolders(JNIEnv *env, jclass) {
    std::string out;
    try {
        json list = get(env, apiKey(env), "torrents/mylist?bypass_cache=true"), rows = json::array();
        if (list.is_array()) {
            for (const json &t : list) rows.push_back(folderRow(t));
            out = dump(rows);
        }
    } catch (...) {
        out = "";
    }
    return jstr(env, out);
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_TorboxHelper_getTorrentFolderItems(JNIEnv *env, jclass, jstring torrentId) {
    // One playable "Item" row per file (the torrent's own row is already in the table from the
    // top-level list); a file's link is "<torrent id>/<file id>", which requestDownloadLink turns
    // into a URL.
    std::string out;
    try {
        std::string tid = str(env, torrentId);
        json t = get(env, apiKey(env), "torrents/mylist?bypass_cache=true&id=" + enc(tid)), rows = json::array();
        if (t.is_object()) {
            json folder = folderRow(t);
            int sequence = 1;
            for (const json &f : t.value("files", json::array())) {
                std::string link = tid + "/" + id(f["id"]);
                rows.push_back({{"debridId", link}, {"parentId", tid}, {"name", f.value("short_name", f.value("name", ""))},
                                {"hash", folder["hash"]}, {"size", f.value("size", 0LL)}, {"progress", folder["progress"]},
                                {"status", folder["status"]}, {"link", link}, {"provider", "TB"},
                                {"sequence", sequence++}, {"type", "Item"}});
            }
            out = dump(rows);
        }
    } catch (...) {
        out = "";
    }
    return jstr(env, out);
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_TorboxHelper_requestDownloadLink(JNIEnv *env, jclass, jstring sourceId, jstring link) {
    // link is "<torrent id>/<file id>"; a bare file id takes the torrent id from sourceId.
    try {
        std::string l = str(env, link), tid = str(env, sourceId), fid = l;
        size_t slash = l.find('/');
        if (slash != std::string::npos) {
            tid = l.substr(0, slash);
            fid = l.substr(slash + 1);
        }
        json url = get(env, apiKey(env), "torrents/requestdl?token=" + enc(apiKey(env)) + "&torrent_id=" + enc(tid) + "&file_id=" + enc(fid));
        return jstr(env, url.is_string() ? url.get<std::string>() : "");
    } catch (...) {
        return jstr(env, "");
    }
}

WEYD_EXPORT jboolean JNICALL Java_app_syrevia_playet_data_TorboxHelper_deleteLink(JNIEnv *env, jclass, jstring torrentId) {
    try {
        std::string tid = str(env, torrentId);
        json body = {{"operation", "delete"}};
        json n = json::parse(tid, nullptr, false);
        body["torrent_id"] = n.is_number_integer() ? n : json(tid);
        Response r = postJson(env, API + "torrents/controltorrent", body, {{"Authorization", "Bearer " + apiKey(env)}});
        json j = r.success ? json::parse(r.body, nullptr, false) : json();
        return j.is_object() && j.value("success", false) ? JNI_TRUE : JNI_FALSE;
    } catch (...) {
        return JNI_FALSE;
    }
}
