// Natives of app.syrevia.playet.data.TraktUpdateService: the collection, watchlist, watched,
// hidden and history reads of its syncs, through the Trakt client of trakt.h. Ids are written as
// text, as the service reads them with getString; a failed call gives "" (or "ERROR"), so the
// service stops before it prunes anything.
#include "trakt.h"

using namespace weyd;
using namespace trakt;

#define TUS(name) Java_app_syrevia_playet_data_TraktUpdateService_##name

namespace {

// "shows" or "movies" from the service's type, and the key of one title in Trakt's replies.
std::string single(const std::string &type) {
    return plural(type) == "movies" ? "movie" : "show";
}

json row(const json &o, json fields) {
    fields["traktid"] = text(at(o, {"ids", "trakt"}));
    fields["tmdbid"] = text(at(o, {"ids", "tmdb"}));
    return fields;
}

// Adds one row per title of a sync list; false when the call failed.
bool addRows(JNIEnv *env, json &out, const std::string &path, const std::string &key, int type, const char *date) {
    json r = get(env, path);
    if (!r.is_array()) return false;
    for (const json &i : r) {
        const json &o = at(i, {key.c_str()});
        if (at(o, {"ids", "tmdb"}).is_null()) continue;
        json fields = {{"type", type}, {"collected", text(at(i, {date}))}};
        if (type == 2) fields["rank"] = at(i, {"rank"}).is_number() ? i["rank"] : json(0);
        out.push_back(row(o, fields));
    }
    return true;
}

// Hidden titles of a section: [{type, hidden (Trakt id)}].
bool addHidden(JNIEnv *env, json &out, const std::string &section, const std::string &key, int type) {
    json r = get(env, "/users/hidden/" + section + "?type=" + key + "&limit=1000");
    if (!r.is_array()) return false;
    for (const json &i : r) out.push_back({{"type", type}, {"hidden", at(i, {key.c_str(), "ids", "trakt"})}});
    return true;
}

}  // namespace

// [{type (1 collected, 2 watchlist, 3 watched), traktid, tmdbid, collected (date), rank (type 2)}].
WEYD_EXPORT jstring JNICALL TUS(getCollection)(JNIEnv *env, jclass, jstring type) {
    std::string p = plural(str(env, type)), key = single(p);
    json out = json::array();
    bool ok = addRows(env, out, "/sync/watched/" + p + "?extended=noseasons", key, 3, "last_watched_at") &&
              addRows(env, out, "/sync/watchlist/" + p + "/rank", key, 2, "listed_at") &&
              addRows(env, out, "/sync/collection/" + p, key, 1, p == "movies" ? "collected_at" : "last_collected_at");
    return jstr(env, ok ? dump(out) : "");
}

// Titles hidden from progress: type 1 watched progress, type 2 collected progress.
WEYD_EXPORT jstring JNICALL TUS(getHidden)(JNIEnv *env, jclass, jstring type) {
    std::string key = single(str(env, type));
    json out = json::array();
    bool ok = addHidden(env, out, "progress_watched", key, 1) && addHidden(env, out, "progress_collected", key, 2);
    return jstr(env, ok ? dump(out) : "");
}

WEYD_EXPORT jstring JNICALL TUS(getHiddenWatched)(JNIEnv *env, jclass, jstring type) {
    json out = json::array();
    return jstr(env, addHidden(env, out, "progress_watched", single(str(env, type)), 1) ? dump(out) : "");
}

// Watched items: [{traktid, tmdbid, season, episode (0 for movies), lastwatched}]. syncAll reads
// everything watched; otherwise the history of the title traktId. "ERROR" when the call failed.
WEYD_EXPORT jstring JNICALL TUS(getHistory)(JNIEnv *env, jclass, jstring traktId, jstring type, jboolean syncAll) {
    std::string p = plural(str(env, type)), key = single(p);
    json r = get(env, syncAll ? "/sync/watched/" + p : "/sync/history/" + p + "/" + str(env, traktId) + "?limit=10000");
    if (!r.is_array()) return jstr(env, "ERROR");
    json out = json::array();
    for (const json &i : r) {
        const json &o = at(i, {key.c_str()});
        if (!syncAll) {
            out.push_back(row(o, {{"season", text(at(i, {"episode", "season"}))}, {"episode", text(at(i, {"episode", "number"}))},
                                  {"lastwatched", text(at(i, {"watched_at"}))}}));
            if (key == "movie") out.back()["season"] = out.back()["episode"] = "0";
        } else if (key == "movie") {
            out.push_back(row(o, {{"season", "0"}, {"episode", "0"}, {"lastwatched", text(at(i, {"last_watched_at"}))}}));
        } else {
            for (const json &s : at(i, {"seasons"}).is_array() ? i["seasons"] : json::array())
                for (const json &e : at(s, {"episodes"}).is_array() ? s["episodes"] : json::array())
                    out.push_back(row(o, {{"season", text(at(s, {"number"}))}, {"episode", text(at(e, {"number"}))},
                                          {"lastwatched", text(at(e, {"last_watched_at"}))}}));
        }
    }
    return jstr(env, dump(out));
}
