// Natives of app.syrevia.playet.data.PremiumizeHelper: Premiumize's device sign-in
// (www.premiumize.me/token) and its API (www.premiumize.me/api). The auth {access_token} is kept
// through WeydGlobals' get/setPremiumizeAuth, the device code of a sign-in in progress through
// get/setPremiumizeCode.
#include "debridkit.h"

using namespace weyd;
using namespace debridkit;

namespace {

const std::string BASE = "https://www.premiumize.me/";
// The app's client id for Premiumize's device sign-in. A placeholder: the id Premiumize issues to
// the app goes here; the stand-in accepts this one.
const std::string CLIENT_ID = "PLAYET_PM_CLIENT_ID";

// An array member of a reply (empty when missing).
json list(const json &o, const char *key) {
    return o.is_object() && o.contains(key) && o[key].is_array() ? o[key] : json::array();
}

json bearer(JNIEnv *env) {
    json a = parse(getString(env, "getPremiumizeAuth"));
    return {{"Authorization", "Bearer " + field(a, "access_token")}};
}

// A reply object that is not {"status":"error"}, else null. fields make it a form POST.
json api(JNIEnv *env, const std::string &path, const json &fields = json()) {
    Response r = fields.is_null() ? http(env, "GET", BASE + "api/" + path, bearer(env))
                                  : postForm(env, BASE + "api/" + path, fields, bearer(env));
    json j = r.success ? parse(r.body) : json();
    return j.is_object() && field(j, "status") != "error" ? j : json();
}

std::string status(const json &j) {
    return dump({{"success", !j.is_null()}});
}

// The link a file plays from: the stream link when stream optimisation is set and there is one.
std::string fileLink(JNIEnv *env, const json &f) {
    std::string stream = field(f, "stream_link");
    return !stream.empty() && flag(env, "getPremiumizeUseStreamOptimized") ? stream : field(f, "link");
}

// The rows of a folder: sub-folders as "Folder" rows that open, files as "Item" rows.
std::string folder(JNIEnv *env, const std::string &id) {
    json l = api(env, id.empty() ? "folder/list" : "folder/list?id=" + enc(id)), rows = json::array();
    if (l.is_null()) return "";
    int sequence = id.empty() ? 0 : 1;
    for (const json &c : list(l, "content")) {
        bool isFolder = field(c, "type") == "folder";
        json r = row(field(c, "id"), field(c, "name"), "", number(c, "size"), 100, "finished",
                     isFolder ? "" : fileLink(env, c), "PM", sequence, isFolder ? "Folder" : "Item");
        if (!id.empty()) {
            r["parentId"] = id;
            sequence++;
        }
        rows.push_back(r);
    }
    return dump(rows);
}

// Deletes a folder or a file (action), and the transfers that made it (their folder_id or file_id).
std::string deleteWithTransfers(JNIEnv *env, const char *action, const char *madeBy, const std::string &id) {
    json done = api(env, action, {{"id", id}});
    for (const json &t : list(api(env, "transfer/list"), "transfers"))
        if (field(t, madeBy) == id) api(env, "transfer/delete", {{"id", field(t, "id")}});
    return status(done);
}

}  // namespace

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_PremiumizeHelper_authorizeUser(JNIEnv *env, jclass) {
    return guard(env, [&]() -> std::string {
        if (!flag(env, "isLicenseValid")) return dump({{"code", "INVALID LICENSE"}});
        json d = parse(postForm(env, BASE + "token", {{"client_id", CLIENT_ID}, {"response_type", "device_code"}}).body);
        if (!d.is_object() || !d.contains("user_code")) return "{}";
        setString(env, "setPremiumizeCode", field(d, "device_code"));
        return dump({{"code", d["user_code"]}, {"url", d["verification_uri"]},
                     {"expires_seconds", d["expires_in"]}, {"refresh_interval_seconds", d["interval"]}});
    });
}

WEYD_EXPORT jint JNICALL Java_app_syrevia_playet_data_PremiumizeHelper_pollAuthorization(JNIEnv *env, jclass) {
    try {
        std::string code = getString(env, "getPremiumizeCode");
        if (code.empty()) return -1;
        Response r = postForm(env, BASE + "token", {{"client_id", CLIENT_ID}, {"grant_type", "device_code"}, {"code", code}});
        json t = parse(r.body);
        if (r.success && t.is_object() && t.contains("access_token")) {
            setString(env, "setPremiumizeAuth", dump({{"access_token", t["access_token"]}}));
            setString(env, "setPremiumizeCode", "");
            setBool(env, "setIsPremiumizeEnabled", true);
            return 1;
        }
        // Pending (or no reply): keep polling; a denied or expired code ends the sign-in.
        std::string error = field(t, "error");
        return r.code == 0 || error == "authorization_pending" || error == "slow_down" ? 0 : -1;
    } catch (...) {
        return -1;
    }
}

WEYD_EXPORT jboolean JNICALL Java_app_syrevia_playet_data_PremiumizeHelper_savePmAuth(JNIEnv *env, jclass, jstring authData) {
    // The pushed auth has the stored shape: {access_token}.
    json a = parse(str(env, authData));
    if (!a.is_object() || !a.contains("access_token") || !a["access_token"].is_string()) return JNI_FALSE;
    setString(env, "setPremiumizeAuth", dump({{"access_token", a["access_token"]}}));
    setBool(env, "setIsPremiumizeEnabled", true);
    return JNI_TRUE;
}

WEYD_EXPORT void JNICALL Java_app_syrevia_playet_data_PremiumizeHelper_logout(JNIEnv *env, jclass) {
    setString(env, "setPremiumizeAuth", "{}");
    setString(env, "setPremiumizeCode", "");
    setBool(env, "setIsPremiumizeEnabled", false);
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_PremiumizeHelper_getTorrentFolders(JNIEnv *env, jclass) {
    // One top-level row per transfer. A finished transfer is shown by its content: its folder
    // (a "Folder" row that opens) or its single file (an "Item" row); any other is shown by the
    // transfer id, which deleteTransferLink takes.
    return guard(env, [&]() -> std::string {
        json l = api(env, "transfer/list"), rows = json::array();
        if (l.is_null()) return "";
        for (const json &t : list(l, "transfers")) {
            std::string state = field(t, "status"), folderId = field(t, "folder_id"), fileId = field(t, "file_id"),
                        src = field(t, "src");
            bool finished = state == "finished" && !(folderId.empty() && fileId.empty());
            size_t h = src.find("btih:");
            std::string hash = h == std::string::npos ? "" : src.substr(h + 5, src.find('&', h) - h - 5);
            rows.push_back(row(finished ? (folderId.empty() ? fileId : folderId) : field(t, "id"), field(t, "name"), hash, 0,
                               number(t, "progress") * 100, state, "", "PM", 0,
                               finished && folderId.empty() ? "Item" : "Folder"));
        }
        return dump(rows);
    });
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_PremiumizeHelper_getMyFiles(JNIEnv *env, jclass) {
    return guard(env, [&] { return folder(env, ""); });
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_PremiumizeHelper_getFolderContents(JNIEnv *env, jclass, jstring id) {
    return guard(env, [&] { return folder(env, str(env, id)); });
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_PremiumizeHelper_getPlayLink(JNIEnv *env, jclass, jstring fileId) {
    return guard(env, [&]() -> std::string {
        json f = api(env, "item/details?id=" + enc(str(env, fileId)));
        return f.is_null() ? "" : fileLink(env, f);
    });
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_PremiumizeHelper_deleteTorrent(JNIEnv *env, jclass, jstring id) {
    // A finished transfer's folder: the folder goes, and so do the transfers that made it.
    return guard(env, [&] { return deleteWithTransfers(env, "folder/delete", "folder_id", str(env, id)); });
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_PremiumizeHelper_deleteTransferLink(JNIEnv *env, jclass, jstring id) {
    return guard(env, [&] { return status(api(env, "transfer/delete", {{"id", str(env, id)}})); });
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_PremiumizeHelper_deleteDownloadLink(JNIEnv *env, jclass, jstring id) {
    // A file in the cloud: the file goes, and so does a transfer that made it (a single-file row).
    return guard(env, [&] { return deleteWithTransfers(env, "item/delete", "file_id", str(env, id)); });
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_PremiumizeHelper_getValidHosters(JNIEnv *env, jclass) {
    // A JSON array of the hosters Premiumize downloads from.
    return guard(env, [&]() -> std::string {
        json s = api(env, "services/list");
        return s.is_null() ? "" : dump(list(s, "directdl"));
    });
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_data_PremiumizeHelper_getLinkFromMagnet(JNIEnv *env, jclass, jstring magnet, jint,
                                                                                            jboolean fileUrlOnly) {
    // The largest video file of a torrent Premiumize has cached (transfer/directdl): its file link,
    // or with fileUrlOnly false the link it plays from. The reply holds no subtitle data, so
    // withSubtitles changes nothing. "" when the torrent is not cached or on failure.
    return guard(env, [&]() -> std::string {
        json best;
        for (const json &f : list(api(env, "transfer/directdl", {{"src", str(env, magnet)}}), "content")) {
            std::string path = field(f, "path"), ext = path.substr(path.rfind('.') + 1);
            for (char &c : ext) c = (char) tolower(c);
            bool video = std::string(" mkv mp4 avi m4v mov wmv webm ts mpg mpeg ").find(" " + ext + " ") != std::string::npos;
            if (video && (best.is_null() || number(f, "size") > number(best, "size"))) best = f;
        }
        return best.is_null() ? "" : fileUrlOnly ? field(best, "link") : fileLink(env, best);
    });
}
