// Natives of app.syrevia.playet.ui.OauthActivity: the app's credentials for the devauth.app
// sign-in used by TorBox, Offcloud and EasyDebrid. Each getter returns Base64 of a JSON text.
#include "weyd.h"

using namespace weyd;

namespace {

// The RSA private key (JWK) that decrypts the api_key devauth.app returns; its public half is
// registered with devauth.app for DEVAUTH_CLIENT (stubs/data/devauth.json).
const char *PRIVATE_KEY = R"({"kty":"RSA",
"n":"4rMAq5OLMoCfvnf5waz3zVkk61iW7EScw4sEBRv7Gvu1-YB67CQXlAPVF_x_riNVnUj90aVmRxl4emxrHhuDMMBJ-XYlauyFp5ewoNwqH-7icBQ5AE8-_7FSqGbobMdn3JHgsBC9l6dpfrtTgtiUvmFYVFZcwA9qnxHfGjD-3lIjUu-aZgv3asnc42K1MQY6tNETR9ZTQUn7uXM9Fu6SQxiQtzjY4I-_ohZO0BDKYI2xZgr2e0S7P1kDe83uZyajHxZicpCQ87yBahYD_7BBaYHFcEkHlcq2AO_TDM_1BqzXxjn5xHXq4t62yoO2M3WS0Gr04OLfkvgkitjYS8jnSQ",
"e":"AQAB",
"d":"JToT4BkIgLCSiuqUvvMydiwvXd5cWkwiGhJYBKbFo3a2OVSZ2vFKVeoTMi8qoGP5CS0VUToCA6bxG9l19am672SEQUzfdCGHCTBltuSwnjHSSWlout5IkCCEXFcZz9MnAReLeB4npCG_tyn32sLKGkFOCftsm7VsYtbCdkCZedRgDGl5P9Hzw_-mJpvxCtEUxVSXxYJR9fsNE9AO3en6ZDuofaDfOUvQR03-rAzjuyLeoqLwd-86oJvkayLQFwzvOaLNGdKFoEZ27Gni9RkyDYnsVJp7zc8QhARKWwS_yrOzou65tPG3tsESfyGbDCtcXSHmZNialjby3N3tWOnbKQ",
"p":"87__E7QZu7sXIw0mzssnzXGAbrnR4fVQt1T1EsWM7BrwfUt5O4WCianG2QUpmxLVwqCQcWpjPzNx4p9cJBE5GOcGjnh5Q91OaF7vgfUgOSFfLV1h0QrdLxu7MQ2bOTYqzvDc_Xe76NxrfK9GezCQw9UW98EN3iOX8snQ7KVL6SM",
"q":"7hejFRpwgauGhn9cNimvDVelA6eD6Hbo4FJ7iFOMvpr0DzQmEg164X-C78X3OQIbm3rL2K6A2MYM-TTzsCAMgSqMyh01z0fn3F1jUtLZUVbWGMx5HYLqJDMQ_YwYpS6TS82-Hjp4uDm3j-0vMRLSVjmlEUc_caUA7Il-CywlEqM",
"dp":"gOzElj9kfQ9wJXIHXMnHu7qVG_vdL475qn6dQdiLuTZmjV8mOH1dlkLekltQrl1AAzm6LMMAy6UCT8PKkKkrciiAJ0tBmMutdTcBp9Nnv9AO74e8_Typ0Qjx8fgoahJkgiCUQtzZ30j28XQj63S8nVhQVasfEqfw7tIgV4r2o9E",
"dq":"sUbeQc9O5-3sG2bnJNkCoz-X-VGYUNWA7c3cdxQmnqFHia59jkGFNjO4LYnMWyErpyfWcf70pvNII6H-tCwYw3AIJlF7iFv00sqiMsAV2Y97mDlfEM8yQUPYqcDPdOZp_C40GdPVoO4wtDSZR8PI4zTGqEfRgG-ocXaqZ-01qVs",
"qi":"Mr3h00nvksgAeHZe4zGx58mNIc5VOdlijWZwgFIUMi_9zDDo_ZLvZVOUW-jSpEp7Cd52Lqa2Y68VWy8vuAaR6jok4wMKpts4WgWh0NBsVFq_S0dmOf_OQ02czi02I2aeeo0tzsPYzjNSgFiMj7Ttyw6ISjQmEhm3d5NbgSrjrSQ"})";

// The app's devauth.app client: a placeholder id and secret that the stand-in accepts.
const char *DEVAUTH_CLIENT = R"({"id":"playet-tv","secret":"playet-tv-devauth-secret"})";

// devauth.app service ids of TorBox, Offcloud and EasyDebrid (placeholders the stand-in accepts).
const char *TORBOX_SERVICE = R"({"id":"torbox"})";
const char *OFFCLOUD_SERVICE = R"({"id":"offcloud"})";
const char *EASYDEBRID_SERVICE = R"({"id":"easydebrid"})";

jstring base64(JNIEnv *env, const std::string &s) {
    static const char *abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    std::string out;
    for (size_t i = 0; i < s.size(); i += 3) {
        unsigned v = (unsigned char) s[i] << 16;
        if (i + 1 < s.size()) v |= (unsigned char) s[i + 1] << 8;
        if (i + 2 < s.size()) v |= (unsigned char) s[i + 2];
        out += abc[v >> 18 & 63];
        out += abc[v >> 12 & 63];
        out += i + 1 < s.size() ? abc[v >> 6 & 63] : '=';
        out += i + 2 < s.size() ? abc[v & 63] : '=';
    }
    return jstr(env, out);
}

}  // namespace

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_ui_OauthActivity_getNative1(JNIEnv *env, jclass) {
    return base64(env, PRIVATE_KEY);
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_ui_OauthActivity_getNative2(JNIEnv *env, jclass) {
    return base64(env, DEVAUTH_CLIENT);
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_ui_OauthActivity_getNative3(JNIEnv *env, jclass) {
    return base64(env, TORBOX_SERVICE);
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_ui_OauthActivity_getNative4(JNIEnv *env, jclass) {
    return base64(env, OFFCLOUD_SERVICE);
}

WEYD_EXPORT jstring JNICALL Java_app_syrevia_playet_ui_OauthActivity_getNative5(JNIEnv *env, jclass) {
    return base64(env, EASYDEBRID_SERVICE);
}
