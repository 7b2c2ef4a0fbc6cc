/*
 * Holds one account's identity and its settings JSON. Builder fills a single instance through
 * chained setters.
 */
package model;

/** A signed-in Trakt account as stored in the account table; settings holds its trakt* prefs as JSON. */
public class TraktProfile {
    public String uuid;
    public String username;
    public String profileUrl;
    public String settings;

    public static class Builder {
        /**
         * build returns this same instance rather than a copy. A setter called after build
         * therefore changes the profile that was already returned.
         */
        private final TraktProfile p = new TraktProfile();

        public Builder setUuid(String uuid) { p.uuid = uuid; return this; }
        public Builder setUsername(String username) { p.username = username; return this; }
        public Builder setProfileUrl(String profileUrl) { p.profileUrl = profileUrl; return this; }
        public Builder setSettings(String settings) { p.settings = settings; return this; }

        public TraktProfile build() { return p; }
    }
}
