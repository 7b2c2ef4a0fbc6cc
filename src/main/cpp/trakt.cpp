// Natives of app.syrevia.playet.data.TraktHelper and the Trakt API client (trakt.h): device
// sign-in, the user, lists, ratings, history, collection, watchlist, scrobbles and calendars.
// The device code waits in WeydGlobals' traktCode (getTraktCode/setTraktCode).
#include <cstdio>
#include <ctime>

#include "trakt.h"

using namespace weyd;
using namespace trakt;

#define TH(name) Java_app_syrevia_playet_data_TraktHelper_##name

namespace {

const std::string API = "https://api.trakt.tv";

// The app's Trakt registration (OAuth client id and secret). These are placeholders that the Trakt
// stand-in accepts; a release build puts the app's registered values here.
const char *const CLIENT_ID = "playet-trakt-client-id";
const char *const CLIENT_SECRET = "playet-trakt-client-secret";

json parse(const Response &r) {
    json j = r.success ? json::parse(r.body, nullptr, false) : json();
    return j.is_discarded() ? json() : j;
}

long long num(const json &j) {
    return j.is_number() ? j.get<long long>() : 0;
}

// The stored token, refreshed (and stored again) once it has expired.
json auth(JNIEnv *env) {
    json a = json::parse(getString(env, "getTraktAuth"), nullptr, false);
    if (!a.is_object()) return json::object();
    if (at(a, {"refresh_token"}).is_string() && num(at(a, {"expires_in"})) > 0 &&
        num(at(a, {"created_at"})) + num(at(a, {"expires_in"})) <= time(nullptr) + 60) {
        json t = parse(postJson(env, API + "/oauth/token", {{"refresh_token", a["refresh_token"]},
            {"client_id", CLIENT_ID}, {"client_secret", CLIENT_SECRET},
            {"redirect_uri", "urn:ietf:wg:oauth:2.0:oob"}, {"grant_type", "refresh_token"}}));
        if (at(t, {"access_token"}).is_string()) {
            setString(env, "setTraktAuth", dump(t));
            return t;
        }
    }
    return a;
}

bool post(JNIEnv *env, const std::string &path, const json &body) {
    return call(env, "POST", path, body).success;
}

json ids(const std::string &tmdbId) {
    json n = json::parse(tmdbId, nullptr, false);
    json out;
    out["tmdb"] = n.is_number_integer() ? n : json(tmdbId);
    return out;
}

// A sync body for one title, or for one episode of a show when season and episode are given.
json body(const std::string &tmdbId, const std::string &videoType, int season = -1, int episode = -1,
          json entry = json::object()) {
    entry["ids"] = ids(tmdbId);
    std::string p = plural(videoType);
    if (p == "shows" && season >= 0 && episode >= 0) {
        json ep, s;
        ep["number"] = episode;
        s["number"] = season;
        s["episodes"] = json::array({ep});
        entry["seasons"] = json::array({s});
    }
    json b;
    b[p] = json::array({entry});
    return b;
}

// The Trakt id of a title from its TMDb id, or "".
std::string lookup(JNIEnv *env, const std::string &tmdbId, const std::string &videoType) {
    std::string type = plural(videoType) == "movies" ? "movie" : "show";
    json r = get(env, "/search/tmdb/" + tmdbId + "?type=" + type);
    return r.is_array() && !r.empty() ? text(at(r[0], {type.c_str(), "ids", "trakt"})) : "";
}

// POST a title to a sync or list path; its Trakt id ("0" when unknown) on success, else "".
std::string add(JNIEnv *env, const std::string &path, const std::string &tmdbId, const std::string &videoType) {
    if (!post(env, path, body(tmdbId, videoType))) return "";
    std::string id = lookup(env, tmdbId, videoType);
    return id.empty() ? "0" : id;
}

// The watchlist, or a custom list named by slug.
std::string listPath(const std::string &listSlug) {
    return listSlug.empty() || listSlug == "watchlist" ? "/sync/watchlist" : "/users/me/lists/" + listSlug + "/items";
}

json listRow(const json &l, int liked, size_t index) {
    const json &user = at(l, {"user"});
    return {{"name", text(at(l, {"name"}))}, {"rank", index + 1}, {"description", text(at(l, {"description"}))},
            {"privacy", text(at(l, {"privacy"}))}, {"sortBy", text(at(l, {"sort_by"}))},
            {"sortHow", text(at(l, {"sort_how"}))}, {"created", text(at(l, {"created_at"}))},
            {"updated", text(at(l, {"updated_at"}))}, {"traktId", num(at(l, {"ids", "trakt"}))},
            {"traktSlug", text(at(l, {"ids", "slug"}))}, {"userUsername", text(at(user, {"username"}))},
            {"userSlug", text(at(user, {"ids", "slug"}))},
            {"userImageUrl", text(at(user, {"images", "avatar", "full"}))}, {"userName", text(at(user, {"name"}))},
            {"likedList", liked}, {"numItems", num(at(l, {"item_count"}))}};
}

// A list item; seasons and episodes are described by their show.
json itemRow(const json &i) {
    std::string type = text(at(i, {"type"}));
    const json &o = at(i, {type == "movie" ? "movie" : "show"});
    return {{"traktId", num(at(o, {"ids", "trakt"}))}, {"showVideoType", type}, {"showRank", num(at(i, {"rank"}))},
            {"showAdded", text(at(i, {"listed_at"}))}, {"showTitle", text(at(o, {"title"}))},
            {"showReleased", text(at(o, {type == "movie" ? "released" : "first_aired"}))},
            {"showRuntime", num(at(o, {"runtime"}))}, {"showVotes", num(at(o, {"votes"}))},
            {"showPopularity", text(at(o, {"rating"}))}, {"showTmdbId", at(o, {"ids", "tmdb"})}};
}

// A UTC time ("2024-05-01T01:00:00.000Z") as local date and time.
void localTime(const std::string &iso, std::string &date, std::string &hour) {
    std::tm t{};
    date = iso.substr(0, 10);
    if (sscanf(iso.c_str(), "%d-%d-%dT%d:%d:%d", &t.tm_year, &t.tm_mon, &t.tm_mday, &t.tm_hour, &t.tm_min, &t.tm_sec) != 6)
        return;
    t.tm_year -= 1900;
    t.tm_mon -= 1;
    time_t s = timegm(&t);
    std::tm l{};
    localtime_r(&s, &l);
    char d[16], h[8];
    strftime(d, sizeof d, "%Y-%m-%d", &l);
    strftime(h, sizeof h, "%H:%M", &l);
    date = d;
    hour = h;
}

// A calendar entry, {first_aired, episode, show} or {released, movie}, as a flat row.
json calendarRow(const json &e) {
    bool movie = e.contains("movie");
    const json &o = at(e, {movie ? "movie" : "show"});
    std::string date, hour;
    if (movie)
        date = text(at(e, {"released"}));
    else
        localTime(text(at(e, {"first_aired"})), date, hour);
    return {{"videotype", movie ? "movie" : "tv"}, {"tmdbid", text(at(o, {"ids", "tmdb"}))},
            {"traktid", text(at(o, {"ids", "trakt"}))}, {"title", text(at(o, {"title"}))},
            {"airdate", date}, {"airtime", hour}, {"season", num(at(e, {"episode", "season"}))},
            {"episode", num(at(e, {"episode", "number"}))}};
}

// The rows of a calendar with a TMDb id, or "" when the call failed.
jstring calendar(JNIEnv *env, const std::string &path) {
    json r = get(env, path);
    if (!r.is_array()) return jstr(env, "");
    json out = json::array();
    for (const json &e : r) {
        json row = calendarRow(e);
        if (!row["tmdbid"].get<std::string>().empty()) out.push_back(row);
    }
    return jstr(env, dump(out));
}

}  // namespace

namespace trakt {

Response call(JNIEnv *env, const std::string &method, const std::string &path, const json &body) {
    json headers = {{"trakt-api-version", "2"}, {"trakt-api-key", CLIENT_ID}, {"Content-Type", "application/json"}};
    std::string token = text(at(auth(env), {"access_token"}));
    if (!token.empty()) headers["Authorization"] = "Bearer " + token;
    return http(env, method, API + path, headers, body.is_null() ? "" : dump(body));
}

json get(JNIEnv *env, const std::string &path) {
    return parse(call(env, "GET", path));
}

std::string plural(const std::string &videoType) {
    return videoType.rfind("movie", 0) == 0 ? "movies" : "shows";
}

const json &at(const json &j, std::initializer_list<const char *> path) {
    static const json none;
    const json *p = &j;
    for (const char *k : path) {
        if (!p->is_object()) return none;
        auto it = p->find(k);
        if (it == p->end()) return none;
        p = &*it;
    }
    return *p;
}

std::string text(const json &j) {
    return j.is_string() ? j.get<std::string>() : j.is_null() ? "" : dump(j);
}

}  // namespace trakt

// Device sign-in: {code, url, expires_seconds, refresh_interval_seconds}, or {} on failure.
WEYD_EXPORT jstring JNICALL TH(authorizeUser)(JNIEnv *env, jclass) {
    json r = parse(postJson(env, API + "/oauth/device/code", {{"client_id", CLIENT_ID}}));
    if (!at(r, {"device_code"}).is_string()) return jstr(env, "{}");
    setString(env, "setTraktCode", r["device_code"]);
    return jstr(env, dump({{"code", text(at(r, {"user_code"}))}, {"url", text(at(r, {"verification_url"}))},
                           {"expires_seconds", num(at(r, {"expires_in"}))},
                           {"refresh_interval_seconds", num(at(r, {"interval"}))}}));
}

// 1 signed in (token stored, Trakt enabled), 0 pending, -1 refused, expired or no code.
WEYD_EXPORT jint JNICALL TH(pollAuthorization)(JNIEnv *env, jclass) {
    std::string code = getString(env, "getTraktCode");
    if (code.empty()) return -1;
    Response r = postJson(env, API + "/oauth/device/token",
                          {{"code", code}, {"client_id", CLIENT_ID}, {"client_secret", CLIENT_SECRET}});
    json t = parse(r);
    if (at(t, {"access_token"}).is_string()) {
        setString(env, "setTraktAuth", dump(t));
        setBool(env, "setIsTraktEnabled", true);
        setString(env, "setTraktCode", "");
        return 1;
    }
    // 400 pending, 429 polling too fast.
    if (r.code == 400 || r.code == 429) return 0;
    setString(env, "setTraktCode", "");
    return -1;
}

WEYD_EXPORT jboolean JNICALL TH(saveTraktAuth)(JNIEnv *env, jclass, jstring tokenJson) {
    json t = json::parse(str(env, tokenJson), nullptr, false);
    if (!at(t, {"access_token"}).is_string()) return false;
    setString(env, "setTraktAuth", dump(t));
    setBool(env, "setIsTraktEnabled", true);
    return true;
}

// {uuid, username, profileurl (avatar)}, or "".
WEYD_EXPORT jstring JNICALL TH(getUser)(JNIEnv *env, jclass) {
    json r = get(env, "/users/settings?extended=full");
    const json &u = at(r, {"user"});
    if (!u.is_object()) return jstr(env, "");
    return jstr(env, dump({{"uuid", text(at(u, {"ids", "uuid"}))}, {"username", text(at(u, {"username"}))},
                           {"profileurl", text(at(u, {"images", "avatar", "full"}))}}));
}

WEYD_EXPORT jboolean JNICALL TH(addCollectionAfterWatched)(JNIEnv *env, jclass, jstring tmdbId, jstring videoType, jint season, jint episode) {
    return post(env, "/sync/collection", body(str(env, tmdbId), str(env, videoType), season, episode));
}

WEYD_EXPORT jboolean JNICALL TH(addHistory)(JNIEnv *env, jclass, jstring tmdbId, jstring videoType, jint season, jint episode) {
    return post(env, "/sync/history", body(str(env, tmdbId), str(env, videoType), season, episode));
}

WEYD_EXPORT jboolean JNICALL TH(removeHistory)(JNIEnv *env, jclass, jstring tmdbId, jstring videoType, jint season, jint episode) {
    return post(env, "/sync/history/remove", body(str(env, tmdbId), str(env, videoType), season, episode));
}

// {season, episode} of the next episode to watch; {0, 0} when there is none.
WEYD_EXPORT jintArray JNICALL TH(getNextEpisode)(JNIEnv *env, jclass, jstring showTraktId) {
    json r = get(env, "/shows/" + str(env, showTraktId) + "/progress/watched");
    const json &next = at(r, {"next_episode"});
    jint out[] = {(jint) num(at(next, {"season"})), (jint) num(at(next, {"number"}))};
    jintArray a = env->NewIntArray(2);
    env->SetIntArrayRegion(a, 0, 2, out);
    return a;
}

// Paused playback: [{traktid, tmdbid (of the movie or show), season, episode, percent, lastwatched}],
// or "". type is "shows" or "movies".
WEYD_EXPORT jstring JNICALL TH(getScrobbleEvents)(JNIEnv *env, jclass, jstring type) {
    bool movies = plural(str(env, type)) == "movies";
    json r = get(env, movies ? "/sync/playback/movies" : "/sync/playback/episodes");
    if (!r.is_array()) return jstr(env, "");
    json out = json::array();
    for (const json &p : r) {
        const json &o = at(p, {movies ? "movie" : "show"});
        out.push_back({{"traktid", text(at(o, {"ids", "trakt"}))}, {"tmdbid", text(at(o, {"ids", "tmdb"}))},
                       {"season", num(at(p, {"episode", "season"}))}, {"episode", num(at(p, {"episode", "number"}))},
                       {"percent", at(p, {"progress"}).is_number() ? p["progress"].get<double>() : 0.0},
                       {"lastwatched", text(at(p, {"paused_at"}))}});
    }
    return jstr(env, dump(out));
}

// POST /scrobble/{start|pause|stop}. 409 means Trakt already has this scrobble.
WEYD_EXPORT jboolean JNICALL TH(saveScrobbleEvent)(JNIEnv *env, jclass, jstring status, jstring type, jstring tmdbId, jint season, jint episode, jdouble progress) {
    json b = {{"progress", progress}};
    if (plural(str(env, type)) == "movies") {
        b["movie"] = {{"ids", ids(str(env, tmdbId))}};
    } else {
        b["show"] = {{"ids", ids(str(env, tmdbId))}};
        b["episode"] = {{"season", season}, {"number", episode}};
    }
    Response r = call(env, "POST", "/scrobble/" + str(env, status), b);
    return r.success || r.code == 409;
}

// Removes the paused playback of a movie, or of one episode of a show.
WEYD_EXPORT jboolean JNICALL TH(deleteScrobbleEvent)(JNIEnv *env, jclass, jstring type, jstring tmdbId, jint season, jint episode) {
    bool movies = plural(str(env, type)) == "movies";
    std::string id = str(env, tmdbId);
    json r = get(env, movies ? "/sync/playback/movies" : "/sync/playback/episodes");
    if (!r.is_array()) return false;
    bool ok = true;
    for (const json &p : r) {
        if (text(at(p, {movies ? "movie" : "show", "ids", "tmdb"})) != id ||
            (!movies && (num(at(p, {"episode", "season"})) != season || num(at(p, {"episode", "number"})) != episode)))
            continue;
        ok = call(env, "DELETE", "/sync/playback/" + text(at(p, {"id"}))).success && ok;
    }
    return ok;
}

// The Trakt id of the title when it is on the watchlist (or the custom list listSlug), else "".
WEYD_EXPORT jstring JNICALL TH(checkWatchListWithTmdbId)(JNIEnv *env, jclass, jstring tmdbId, jstring videoType, jstring listSlug) {
    std::string p = plural(str(env, videoType)), id = str(env, tmdbId);
    json r = get(env, listPath(str(env, listSlug)) + "/" + p);
    for (const json &i : r.is_array() ? r : json::array()) {
        const json &o = at(i, {p == "movies" ? "movie" : "show"});
        if (text(at(o, {"ids", "tmdb"})) == id) return jstr(env, text(at(o, {"ids", "trakt"})));
    }
    return jstr(env, "");
}

WEYD_EXPORT jstring JNICALL TH(addWatchlist)(JNIEnv *env, jclass, jstring tmdbId, jstring videoType, jstring listSlug) {
    return jstr(env, add(env, listPath(str(env, listSlug)), str(env, tmdbId), str(env, videoType)));
}

WEYD_EXPORT jboolean JNICALL TH(removeWatchlist)(JNIEnv *env, jclass, jstring tmdbId, jstring videoType) {
    return post(env, "/sync/watchlist/remove", body(str(env, tmdbId), str(env, videoType)));
}

WEYD_EXPORT jstring JNICALL TH(addCollection)(JNIEnv *env, jclass, jstring tmdbId, jstring videoType) {
    return jstr(env, add(env, "/sync/collection", str(env, tmdbId), str(env, videoType)));
}

WEYD_EXPORT jboolean JNICALL TH(removeCollection)(JNIEnv *env, jclass, jstring tmdbId, jstring videoType) {
    return post(env, "/sync/collection/remove", body(str(env, tmdbId), str(env, videoType)));
}

// Whether Trakt stored the rating: its reply counts what was added, and a rating it refuses adds nothing.
WEYD_EXPORT jboolean JNICALL TH(addRating)(JNIEnv *env, jclass, jstring tmdbId, jstring videoType, jint rating) {
    json added = at(parse(call(env, "POST", "/sync/ratings", body(str(env, tmdbId), str(env, videoType), -1, -1,
        {{"rating", rating}}))), {"added"});
    long long n = 0;
    for (const json &count : added.is_object() ? added : json::object()) n += num(count);
    return n > 0;
}

WEYD_EXPORT jboolean JNICALL TH(removeRating)(JNIEnv *env, jclass, jstring tmdbId, jstring videoType) {
    return post(env, "/sync/ratings/remove", body(str(env, tmdbId), str(env, videoType)));
}

// Trakt's own shape: [{rated_at, rating, type, movie|show: {title, year, ids}}], or "".
WEYD_EXPORT jstring JNICALL TH(getRatings)(JNIEnv *env, jclass, jstring videoType) {
    Response r = call(env, "GET", "/sync/ratings/" + plural(str(env, videoType)));
    return jstr(env, r.success ? r.body : "");
}

WEYD_EXPORT jstring JNICALL TH(getListItems)(JNIEnv *env, jclass, jstring userSlug, jstring listId) {
    std::string user = str(env, userSlug);
    json r = get(env, "/users/" + (user.empty() ? "me" : user) + "/lists/" + str(env, listId) + "/items?extended=full");
    if (!r.is_array()) return jstr(env, "");
    json out = json::array();
    for (const json &i : r) out.push_back(itemRow(i));
    return jstr(env, dump(out));
}

WEYD_EXPORT jstring JNICALL TH(getLikedLists)(JNIEnv *env, jclass) {
    json r = get(env, "/users/likes/lists?limit=100");
    if (!r.is_array()) return jstr(env, "");
    json out = json::array();
    for (const json &l : r) out.push_back(listRow(at(l, {"list"}), 1, out.size()));
    return jstr(env, dump(out));
}

WEYD_EXPORT jstring JNICALL TH(getCustomLists)(JNIEnv *env, jclass) {
    json r = get(env, "/users/me/lists");
    if (!r.is_array()) return jstr(env, "");
    json out = json::array();
    for (const json &l : r) out.push_back(listRow(l, 0, out.size()));
    return jstr(env, dump(out));
}

// The calendars: [{videotype "tv"|"movie", tmdbid, traktid, title, airdate (local yyyy-MM-dd),
// airtime (local HH:mm, "" for movies), season, episode (0 for movies)}], or "". region is not
// used: Trakt's calendars take no region.
WEYD_EXPORT jstring JNICALL TH(getCalendarMovies)(JNIEnv *env, jclass, jstring startDate, jint, jstring days) {
    return calendar(env, "/calendars/all/movies/" + str(env, startDate) + "/" + str(env, days));
}

WEYD_EXPORT jstring JNICALL TH(getNewShows)(JNIEnv *env, jclass, jstring startDate, jint, jstring days) {
    return calendar(env, "/calendars/all/shows/new/" + str(env, startDate) + "/" + str(env, days));
}

WEYD_EXPORT jstring JNICALL TH(getNewPremieres)(JNIEnv *env, jclass, jstring startDate, jint, jstring days) {
    return calendar(env, "/calendars/all/shows/premieres/" + str(env, startDate) + "/" + str(env, days));
}

WEYD_EXPORT jstring JNICALL TH(getMyCalendar)(JNIEnv *env, jclass, jstring startDate, jint days) {
    return calendar(env, "/calendars/my/shows/" + str(env, startDate) + "/" + std::to_string(days));
}

// The next airing of a show (its next episode) or the release of a movie, as one calendar row;
// {} when there is none, or it comes after endDate (yyyy-MM-dd, "" for no limit).
WEYD_EXPORT jstring JNICALL TH(getAirDate)(JNIEnv *env, jclass, jstring tmdbId, jstring videoType, jstring endDate) {
    std::string type = str(env, videoType), id = lookup(env, str(env, tmdbId), type), end = str(env, endDate);
    if (id.empty()) return jstr(env, "{}");
    json e;
    if (plural(type) == "movies") {
        e["movie"] = get(env, "/movies/" + id + "?extended=full");
        e["released"] = at(e["movie"], {"released"});
    } else {
        json next = get(env, "/shows/" + id + "/next_episode?extended=full");
        e["episode"] = next;
        e["first_aired"] = at(next, {"first_aired"});
        e["show"] = {{"ids", {{"trakt", json::parse(id, nullptr, false)}, {"tmdb", ids(str(env, tmdbId))["tmdb"]}}}};
    }
    json row = calendarRow(e);
    std::string date = row["airdate"];
    if (date.empty() || (!end.empty() && date > end)) return jstr(env, "{}");
    return jstr(env, dump(row));
}

WEYD_EXPORT jstring JNICALL TH(lookupTraktId)(JNIEnv *env, jclass, jstring tmdbId, jstring videoType) {
    return jstr(env, lookup(env, str(env, tmdbId), str(env, videoType)));
}

WEYD_EXPORT jboolean JNICALL TH(addToList)(JNIEnv *env, jclass, jstring listId, jstring tmdbId, jstring videoType, jstring userSlug) {
    std::string user = str(env, userSlug);
    return post(env, "/users/" + (user.empty() ? "me" : user) + "/lists/" + str(env, listId) + "/items",
                body(str(env, tmdbId), str(env, videoType)));
}

WEYD_EXPORT jboolean JNICALL TH(removeFromList)(JNIEnv *env, jclass, jstring listId, jstring tmdbId, jstring videoType, jstring userSlug) {
    std::string user = str(env, userSlug);
    return post(env, "/users/" + (user.empty() ? "me" : user) + "/lists/" + str(env, listId) + "/items/remove",
                body(str(env, tmdbId), str(env, videoType)));
}

// Revokes the token, then forgets it and turns Trakt off.
WEYD_EXPORT void JNICALL TH(logout)(JNIEnv *env, jclass) {
    std::string token = text(at(json::parse(getString(env, "getTraktAuth"), nullptr, false), {"access_token"}));
    if (!token.empty())
        postJson(env, API + "/oauth/revoke", {{"token", token}, {"client_id", CLIENT_ID}, {"client_secret", CLIENT_SECRET}});
    setString(env, "setTraktAuth", "{}");
    setString(env, "setTraktCode", "");
    setBool(env, "setIsTraktEnabled", false);
}
