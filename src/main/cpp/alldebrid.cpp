// Natives of app.syrevia.playet.data.AlldebridHelper: AllDebrid's API v4 (api.alldebrid.com/v4)
// with its PIN sign-in. The auth {apikey} is kept through WeydGlobals' get/setAlldebridAuth, the
// PIN of a sign-in in progress ({pin, check}) through get/setAlldebridCode.
#include "debridkit.h"

using namespace weyd;
using namespace debridkit;

namespace {

const std::string API = "https://api.alldebrid.com/v4/";
// The app's agent name, which AllDebrid asks of every call. A placeholder: the name registered
// for the app goes here; the stand-in accepts this one.
const std::string AGENT = "PLAYET_AD_AGENT";

// The "data" of a reply with status "success", else null. query is "" or "key=value&...".
json api(JNIEnv *env, const std::string &path, const std::string &query = "") {
    json a = parse(getString(env, "getAlldebridAuth"));
    Response r = http(env, "GET", API + path + "?agent=" + enc(AGENT) + (query.empty() ? "" : "&" + query),
                      {{"Authorization", "Bearer " + field(a, "apikey")}});
    json j = r.success ? parse(r.body) : json();
    return field(j, "status") == "success" && j.contains("data") ? j["data"] : json();
}

std::string status(const json &j) {
    return dump({{"success", !j.is_null()}});
}

json list(const json &o, const char *key) {
    return o.is_object() && o.contains(key) && o[key].is_array() ? o[key] : json::array();
}

}  // namespace

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_AlldebridHelper_authorizeUser(JNIEnv *env, jclass) {
    return guard(env, [&]() -> std::string {
        if (!flag(env, "isLicenseValid")) return dump({{"code", "INVALID LICENSE"}});
        json d = api(env, "pin/get");
        if (!d.is_object() || !d.contains("pin")) return "{}";
        setString(env, "setAlldebridCode", dump({{"pin", d["pin"]}, {"check", d["check"]}}));
        return dump({{"code", d["pin"]}, {"url", d["base_url"]}, {"expires_seconds", d["expires_in"]}});
    });
}

WEYD_EXPORT jint JNICALL Java_app_syrevia_playet_data_AlldebridHelper_pollAuthorization(JNIEnv *env, jclass) {
    try {
        json pin = parse(getString(env, "getAlldebridCode"));
        if (field(pin, "pin").empty()) return -1;
        // An expired or unknown PIN is an error reply.
        json d = api(env, "pin/check", "check=" + enc(field(pin, "check")) + "&pin=" + enc(field(pin, "pin")));
        if (d.is_null()) return -1;
        if (!d.value("activated", false) || field(d, "apikey").empty()) return 0;
        setString(env, "setAlldebridAuth", dump({{"apikey", d["apikey"]}}));
        setString(env, "setAlldebridCode", "");
        setBool(env, "setIsAlldebridEnabled", true);
        return 1;
    } catch (...) {
        return -1;
    }
}

WEYD_EXPORT jboolean JNICALL Java_app_syrevia_playet_data_AlldebridHelper_saveAdAuth(JNIEnv *env, jclass, jstring response) {
    // The pushed auth has the stored shape: {apikey}.
    json a = parse(str(env, response));
    if (field(a, "apikey").empty()) return JNI_FALSE;
    setString(env, "setAlldebridAuth", dump({{"apikey", a["apikey"]}}));
    setBool(env, "setIsAlldebridEnabled", true);
    return JNI_TRUE;
}

WEYD_EXPORT void JNICALL Java_app_syrevia_playet_data_AlldebridHelper_logout(JNIEnv *env, jclass) {
    setString(env, "setAlldebridAuth", "{}");
    setString(env, "setAlldebridCode", "");
    setBool(env, "setIsAlldebridEnabled", false);
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_AlldebridHelper_getTorrentFolders(JNIEnv *env, jclass) {
    // One top-level "Folder" row per magnet; progress is the bytes downloaded, which the parser
    // scales against size.
    return guard(env, [&]() -> std::string {
        json d = api(env, "magnet/status"), rows = json::array();
        if (d.is_null()) return "";
        for (const json &m : list(d, "magnets"))
            rows.push_back(row(field(m, "id"), field(m, "filename"), field(m, "hash"), number(m, "size"),
                               number(m, "downloaded"), field(m, "status"), "", "AD", 0, "Folder"));
        return dump(rows);
    });
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_AlldebridHelper_getTorrentFolderItems(JNIEnv *env, jclass, jstring id) {
    // One "Item" row per link of the magnet; getDownloadLink unlocks it.
    return guard(env, [&]() -> std::string {
        std::string mid = str(env, id);
        json d = api(env, "magnet/status", "id=" + enc(mid)), rows = json::array();
        json m = d.is_object() && d.contains("magnets") ? d["magnets"] : json();
        if (!m.is_object()) return "";
        int sequence = 1;
        for (const json &l : list(m, "links")) {
            json r = row(field(l, "link"), field(l, "filename"), field(m, "hash"), number(l, "size"), 100,
                         field(m, "status"), field(l, "link"), "AD", sequence++, "Item");
            r["parentId"] = mid;
            rows.push_back(r);
        }
        return dump(rows);
    });
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_AlldebridHelper_getLinkItems(JNIEnv *env, jclass) {
    // One "Download" row per saved link, keyed by the link, which deleteLink takes.
    return guard(env, [&]() -> std::string {
        json d = api(env, "user/links"), rows = json::array();
        if (d.is_null()) return "";
        int sequence = 1;
        for (const json &l : list(d, "links"))
            rows.push_back(row(field(l, "link"), field(l, "filename"), "", number(l, "size"), 100, "Ready",
                               field(l, "link"), "AD", sequence++, "Download"));
        return dump(rows);
    });
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_AlldebridHelper_getDownloadLink(JNIEnv *env, jclass, jstring link) {
    return guard(env, [&] { return field(api(env, "link/unlock", "link=" + enc(str(env, link))), "link"); });
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_AlldebridHelper_deleteTorrent(JNIEnv *env, jclass, jstring id) {
    return guard(env, [&] { return status(api(env, "magnet/delete", "id=" + enc(str(env, id)))); });
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_AlldebridHelper_deleteLink(JNIEnv *env, jclass, jstring urlLink) {
    return guard(env, [&] { return status(api(env, "user/links/delete", "link=" + enc(str(env, urlLink)))); });
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_AlldebridHelper_getValidHosters(JNIEnv *env, jclass) {
    // A JSON array of the supported hoster domains.
    return guard(env, [&]() -> std::string {
        json d = api(env, "hosts/domains");
        return d.is_null() ? "" : dump(list(d, "hosts"));
    });
}
