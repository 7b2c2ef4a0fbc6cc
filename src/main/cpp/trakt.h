// The Trakt API client shared by trakt.cpp (TraktHelper) and traktupdate.cpp (TraktUpdateService).
// The token JSON lives in the "trakt-auth" preference (WeydGlobals.getTraktAuth/setTraktAuth).
#pragma once

#include "weyd.h"

namespace trakt {

// A call to https://api.trakt.tv<path> with the app's key and the stored access token, which is
// refreshed first when it has expired. A null body sends none.
weyd::Response call(JNIEnv *env, const std::string &method, const std::string &path, const json &body = nullptr);

// GET path: the reply as JSON, or null when the call failed.
json get(JNIEnv *env, const std::string &path);

// "movies" for a movie type ("movie", "movies"), else "shows".
std::string plural(const std::string &videoType);

// The value at a path of object keys, or null.
const json &at(const json &j, std::initializer_list<const char *> path);

// A JSON value as text: strings as they are, numbers in decimal, null as "".
std::string text(const json &j);

}  // namespace trakt
