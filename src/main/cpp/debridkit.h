// Small helpers the debrid natives share (realdebrid.cpp, premiumize.cpp, alldebrid.cpp, orion.cpp,
// torbox.cpp), defined in realdebrid.cpp.
#pragma once

#include <functional>

#include "weyd.h"

namespace debridkit {

// One value URL-encoded for a query or a form body.
std::string enc(const std::string &s);

// A JSON value as text: strings as they are, numbers as digits, null as "".
std::string text(const json &v);

// A key of an object as text ("" when missing), and as a number (0 when missing or not a number).
std::string field(const json &o, const char *key);
double number(const json &o, const char *key);

// A POST with an application/x-www-form-urlencoded body.
weyd::Response postForm(JNIEnv *env, const std::string &url, const json &fields, json headers = json::object());

// A reply body parsed as JSON, null when it is not JSON.
json parse(const std::string &body);

// A static boolean getter of WeydGlobals, such as isLicenseValid.
bool flag(JNIEnv *env, const char *name);

// f() as a Java string; "" (which the parsers reject, so the table keeps its rows) if it throws.
jstring guard(JNIEnv *env, const std::function<std::string()> &f);

// One row of the debrid table as the helpers' parsers read it.
json row(const std::string &id, const std::string &name, const std::string &hash, double size, double progress,
         const std::string &status, const std::string &link, const char *provider, int sequence, const char *type);

}  // namespace debridkit
