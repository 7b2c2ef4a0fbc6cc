// Server stand-in (test side): the Trakt API (api.trakt.tv) for one account, seeded from
// stubs/data/trakt.json and held in memory. Replies are computed from that state, and the sync,
// list, rating and scrobble calls change it. Seed dates are day offsets from today, so history and
// calendars stay current. Device sign-in: a code is issued, its first poll answers 400 (pending)
// and a later one authorises it for the account named by approver (the seed user by default).
// The seed's "other_accounts" are further accounts with their own library (same catalogue); a
// request is served by the account its token belongs to. Registering a new instance starts again
// from the seed.
package stubs;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BinaryOperator;

public final class TraktStub implements StubServer.Service {

    public static final String HOST = "api.trakt.tv";

    /** The app's placeholder client registration (src/main/cpp/trakt.cpp). */
    public static final String CLIENT_ID = "playet-trakt-client-id", CLIENT_SECRET = "playet-trakt-client-secret";

    /** Scrobbles received since the latest instance was made: {action, progress, key}. */
    public static final List<Map<String, Object>> scrobbles = Collections.synchronizedList(new ArrayList<>());

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final BinaryOperator<Object> LATER = (a, b) -> String.valueOf(a).compareTo(String.valueOf(b)) >= 0 ? a : b;

    private final LocalDate today = LocalDate.now(ZoneOffset.UTC);
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Object> user;
    private final List<Map<String, Object>> shows, movies, lists = new ArrayList<>(), liked = new ArrayList<>();
    // Item keys: "movie:<tmdb>", "show:<tmdb>", "episode:<show tmdb>:<season>:<number>".
    private final Map<String, Map<String, Object>> watchlist = new LinkedHashMap<>(), collection = new LinkedHashMap<>(),
            ratings = new LinkedHashMap<>(), playback = new LinkedHashMap<>();
    private final List<Map<String, Object>> history = new ArrayList<>();
    private final Map<String, Map<String, Map<String, Object>>> hidden = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, Integer> deviceCodes = new HashMap<>();
    private long nextId = 1000;
    private final List<TraktStub> others = new ArrayList<>();

    /** The username of the account that approves the next device codes; null for the seed user. */
    public volatile String approver;

    public TraktStub() {
        this(map(StubServer.readData("trakt.json")), null);
        scrobbles.clear();
    }

    private TraktStub(Map<String, Object> catalogue, Map<String, Object> account) {
        Map<String, Object> seed = account == null ? catalogue : account;
        if (account == null) for (Map<String, Object> a : maps(seed.get("other_accounts"))) others.add(new TraktStub(seed, a));
        user = map(seed.get("user"));
        shows = maps(catalogue.get("shows"));
        movies = maps(catalogue.get("movies"));
        if (seed.get("token") != null) tokens.add(str(seed.get("token")));
        for (Map<String, Object> l : maps(seed.get("lists"))) lists.add(seedList(l, user));
        for (Map<String, Object> l : maps(seed.get("liked_lists"))) {
            Map<String, Object> list = seedList(l, map(l.get("user")));
            list.put("liked_at", time(l.get("liked"), "12:00"));
            liked.add(list);
        }
        for (Map<String, Object> e : maps(seed.get("watchlist"))) watchlist.put(key(e), entry("listed_at", time(e.get("listed"), "12:00")));
        for (Map<String, Object> e : maps(seed.get("collection"))) collection.put(key(e), entry("collected_at", time(e.get("collected"), "12:00")));
        for (Map<String, Object> e : maps(seed.get("ratings"))) ratings.put(key(e), entry("rating", e.get("rating"), "rated_at", time(e.get("rated"), "12:00")));
        for (Map<String, Object> e : maps(seed.get("playback"))) playback.put(key(e), entry("progress", e.get("progress"), "paused_at", time(e.get("paused"), "21:00")));
        for (Map<String, Object> e : maps(seed.get("history"))) {
            List<Object> eps = list(e.get("episodes"));
            if (eps.isEmpty()) history.add(entry("key", key(e), "watched_at", time(e.get("watched"), "20:00")));
            for (int i = 0; i < eps.size(); i++)
                history.add(entry("key", "episode:" + num(e.get("show")) + ":" + num(e.get("season")) + ":" + num(eps.get(i)),
                        "watched_at", ISO.format(today.plusDays(num(e.get("watched"))).atTime(LocalTime.of(18, 0).plusMinutes(50L * i)).toInstant(ZoneOffset.UTC))));
        }
        map(seed.get("hidden")).forEach((section, items) -> {
            for (Map<String, Object> e : maps(items))
                hidden.computeIfAbsent(section, s -> new LinkedHashMap<>()).put(key(e), entry("hidden_at", time(e.get("hidden"), "12:00")));
        });
    }

    @Override
    public synchronized StubServer.Reply serve(StubServer.Request r) {
        if (r.path.startsWith("/oauth/")) return oauth(r.path.substring(7), r.json());
        String auth = r.header("Authorization"), token = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
        for (TraktStub a : others) if (a.tokens.contains(token)) return a.answer(r, true);
        return answer(r, tokens.contains(token));
    }

    private StubServer.Reply answer(StubServer.Request r, boolean signedIn) {
        String[] p = r.path.substring(1).split("/");
        if (!CLIENT_ID.equals(r.header("trakt-api-key"))) return StubServer.Reply.json(403, Map.of("error", "invalid api key"));
        boolean personal = p[0].matches("users|sync|scrobble") || r.path.startsWith("/calendars/my") || r.path.endsWith("/progress/watched");
        if (personal && !signedIn) return StubServer.Reply.json(401, Map.of("error", "invalid token"));
        boolean full = "full".equals(r.query.get("extended"));
        if (p.length == 2 && p[0].matches("movies|shows") && p[1].matches("trending|popular")) return publicList(p[0].equals("movies"), p[1].equals("trending"), r.query, full);
        switch (p[0]) {
            case "users": return users(r, p, full);
            case "sync": return sync(r, p, full);
            case "scrobble": return scrobble(p[1], r.json());
            case "calendars": return calendar(p);
            case "search": {
                List<Object> out = new ArrayList<>();
                // The id type in the path (p[1]) is ignored here, and the id is always matched
                // against TMDB ids. Trakt's id lookup honours the trakt, imdb, tmdb or tvdb type
                // that it names. With no type query, only movies and shows are searched, where
                // Trakt would return every type.
                for (String kind : r.query.getOrDefault("type", "movie,show").split(",")) {
                    Map<String, Object> m = media(kind, num(p[2]));
                    if (m != null) out.add(obj("type", kind, "score", 1000, kind, summary(m, full)));
                }
                return StubServer.Reply.json(out);
            }
            case "movies": {
                Map<String, Object> m = find(movies, Map.of("trakt", p[1], "slug", p[1]));
                return m == null ? StubServer.Reply.notFound() : StubServer.Reply.json(summary(m, full));
            }
            case "shows": {
                Map<String, Object> s = find(shows, Map.of("trakt", p[1], "slug", p[1]));
                if (s == null) return StubServer.Reply.notFound();
                if (r.path.endsWith("/progress/watched")) return StubServer.Reply.json(progress(s));
                if (r.path.endsWith("/next_episode")) {
                    String now = ISO.format(Instant.now());
                    for (Map<String, Object> e : episodes(s))
                        if (str(e.get("first_aired")).compareTo(now) > 0) return StubServer.Reply.json(e);
                    return new StubServer.Reply(204, "application/json", new byte[0]);
                }
                return StubServer.Reply.json(summary(s, full));
            }
            default: return StubServer.Reply.notFound();
        }
    }

    /** The public lists /movies|shows/trending|popular: the seed titles by rating (trending) or votes, paged by page and limit (default 10). */
    private StubServer.Reply publicList(boolean movie, boolean trending, Map<String, String> q, boolean full) {
        List<Map<String, Object>> all = new ArrayList<>(movie ? movies : shows);
        all.sort(Comparator.comparingDouble((Map<String, Object> m) -> Double.parseDouble(String.valueOf(m.get(trending ? "rating" : "votes")))).reversed());
        int limit = Integer.parseInt(q.getOrDefault("limit", "10")), from = (Integer.parseInt(q.getOrDefault("page", "1")) - 1) * limit;
        List<Object> out = new ArrayList<>();
        for (int i = Math.max(from, 0); i < Math.min(from + limit, all.size()); i++) {
            Map<String, Object> m = summary(all.get(i), full);
            // watchers is not a live count here as it is on Trakt; it is the seed votes divided by
            // 10 in integer division, so 2,537 votes gives 253 watchers.
            out.add(trending ? obj("watchers", num(all.get(i).get("votes")) / 10, movie ? "movie" : "show", m) : m);
        }
        return StubServer.Reply.json(out);
    }

    // ---- sign-in

    private StubServer.Reply oauth(String what, Map<String, Object> in) {
        if (!CLIENT_ID.equals(in.get("client_id"))) return StubServer.Reply.json(401, Map.of("error", "invalid_client"));
        switch (what) {
            case "device/code":
                String code = hex(20);
                deviceCodes.put(code, 0);
                StringBuilder user = new StringBuilder();
                for (int i = 0; i < 8; i++) user.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
                return StubServer.Reply.json(obj("device_code", code, "user_code", user.toString(),
                        "verification_url", "https://trakt.tv/activate", "expires_in", 600, "interval", 5));
            case "device/token":
                if (!CLIENT_SECRET.equals(in.get("client_secret"))) return StubServer.Reply.json(401, Map.of("error", "invalid_client"));
                Integer polls = deviceCodes.computeIfPresent(str(in.get("code")), (k, n) -> n + 1);
                // An unknown or already-used code gets 404 here. Trakt instead answers 409 for a
                // code already used, 410 for an expired code, 418 when the user denies and 429
                // when polled too fast. This stub sends none of those and never expires a code,
                // whatever expires_in says.
                if (polls == null) return StubServer.Reply.json(404, Map.of("error", "invalid code"));
                if (polls == 1) return new StubServer.Reply(400, "application/json", new byte[0]);
                deviceCodes.remove(str(in.get("code")));
                for (TraktStub a : others) if (a.user.get("username").equals(approver)) return StubServer.Reply.json(a.token());
                return StubServer.Reply.json(token());
            case "token":
                // Only client_id (checked earlier) and grant_type are checked here. Trakt also
                // requires client_secret and redirect_uri for a refresh. The old access token
                // stops working at once, and the new pair is issued by the account that owned the
                // refresh token.
                if (!"refresh_token".equals(in.get("grant_type"))) return StubServer.Reply.json(401, Map.of("error", "invalid_grant"));
                for (TraktStub a : all()) {
                    String old = a.refreshTokens.remove(str(in.get("refresh_token")));
                    if (old != null) {
                        a.tokens.remove(old);
                        return StubServer.Reply.json(a.token());
                    }
                }
                return StubServer.Reply.json(401, Map.of("error", "invalid_grant"));
            case "revoke":
                for (TraktStub a : all()) a.tokens.remove(str(in.get("token")));
                return StubServer.Reply.json(Map.of());
            default:
                return StubServer.Reply.notFound();
        }
    }

    private List<TraktStub> all() {
        List<TraktStub> all = new ArrayList<>(others);
        all.add(this);
        return all;
    }

    private Map<String, Object> token() {
        String access = hex(32), refresh = hex(32);
        tokens.add(access);
        refreshTokens.put(refresh, access);
        return obj("access_token", access, "token_type", "bearer", "expires_in", 7776000, "refresh_token", refresh,
                "scope", "public", "created_at", Instant.now().getEpochSecond());
    }

    // ---- users: settings, lists, likes, hidden

    private StubServer.Reply users(StubServer.Request r, String[] p, boolean full) {
        if (p[1].equals("settings"))
            return StubServer.Reply.json(obj("user", userObject(user), "account", obj("timezone", "UTC", "time_24hr", true)));
        if (p[1].equals("likes")) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> l : liked) out.add(obj("liked_at", l.get("liked_at"), "type", "list", "list", listObject(l)));
            return StubServer.Reply.json(out);
        }
        if (p[1].equals("hidden")) {
            String kind = r.query.getOrDefault("type", "show");
            List<Object> out = new ArrayList<>();
            hidden.getOrDefault(p[2], Map.of()).forEach((k, e) -> {
                if (k.startsWith(kind + ":")) out.add(obj("hidden_at", e.get("hidden_at"), "type", kind, kind, item(k, false).get(kind)));
            });
            return StubServer.Reply.json(out);
        }
        if (p.length < 3 || !p[2].equals("lists")) return StubServer.Reply.notFound();
        boolean me = p[1].equals("me") || p[1].equals(user.get("slug"));
        List<Map<String, Object>> owned = new ArrayList<>();
        // For another user, only lists that this account has liked and that belong to that user
        // are found. Trakt returns any user's public lists, so an unliked owner here gets an empty
        // array and their list ids give 404.
        for (Map<String, Object> l : me ? lists : liked)
            if (me || p[1].equals(map(l.get("user")).get("slug"))) owned.add(l);
        if (p.length == 3) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> l : owned) out.add(listObject(l));
            return StubServer.Reply.json(out);
        }
        Map<String, Object> list = null;
        for (Map<String, Object> l : owned)
            if (p[3].equals(str(map(l.get("ids")).get("trakt"))) || p[3].equals(map(l.get("ids")).get("slug"))) list = l;
        if (list == null || p.length < 5 || !p[4].equals("items")) return StubServer.Reply.notFound();
        Map<String, Map<String, Object>> items = mapOfMaps(list.get("items"));
        if (r.method.equals("GET")) return StubServer.Reply.json(listed(items, p.length > 5 ? p[5] : "", full));
        if (!me) return StubServer.Reply.json(403, Map.of("error", "not your list"));
        list.put("updated_at", ISO.format(Instant.now()));
        return change(items, r, p.length > 5 && p[5].equals("remove"), "listed_at");
    }

    // ---- sync: watchlist, collection, watched, history, ratings, playback

    private StubServer.Reply sync(StubServer.Request r, String[] p, boolean full) {
        String type = p.length > 2 ? p[2] : "";
        Map<String, Map<String, Object>> store = p[1].equals("watchlist") ? watchlist : p[1].equals("collection") ? collection
                : p[1].equals("ratings") ? ratings : null;
        if (r.method.equals("POST") && (store != null || p[1].equals("history")))
            return change(store, r, type.equals("remove"), p[1].equals("collection") ? "collected_at" : "listed_at");
        if (r.method.equals("DELETE") && p[1].equals("playback")) {
            boolean gone = playback.values().removeIf(e -> str(e.get("id")).equals(type));
            return gone ? new StubServer.Reply(204, "application/json", new byte[0]) : StubServer.Reply.notFound();
        }
        List<Object> out = new ArrayList<>();
        String kind = type.equals("movies") ? "movie" : "show";
        switch (p[1]) {
            case "watchlist":
                return StubServer.Reply.json(listed(watchlist, type, full));
            case "ratings":
            case "playback":
                (store == null ? playback : store).forEach((k, e) -> {
                    if (type.isEmpty() || type.equals(k.split(":")[0] + "s")) {
                        Map<String, Object> o = new LinkedHashMap<>(e);
                        o.putAll(item(k, full));
                        out.add(o);
                    }
                });
                return StubServer.Reply.json(out);
            case "collection": {
                List<String[]> rows = new ArrayList<>();
                collection.forEach((k, e) -> rows.add(new String[]{k, str(e.get("collected_at"))}));
                return StubServer.Reply.json(kind.equals("movie") ? grouped("movie", rows, "collected_at", "updated_at", null, false)
                        : grouped("show", rows, "last_collected_at", "last_updated_at", "collected_at", false));
            }
            case "watched": {
                List<String[]> rows = new ArrayList<>();
                for (Map<String, Object> h : history) rows.add(new String[]{str(h.get("key")), str(h.get("watched_at"))});
                boolean seasons = kind.equals("show") && !"noseasons".equals(r.query.get("extended"));
                return StubServer.Reply.json(grouped(kind, rows, "last_watched_at", "last_updated_at", seasons ? "last_watched_at" : null, true));
            }
            case "history": {
                String id = p.length > 3 ? p[3] : null;
                List<Map<String, Object>> sorted = new ArrayList<>(history);
                sorted.sort(Comparator.comparing((Map<String, Object> h) -> str(h.get("watched_at"))).reversed());
                for (Map<String, Object> h : sorted) {
                    String k = str(h.get("key"));
                    Map<String, Object> it = item(k, full);
                    if (it == null || !type.isEmpty() && !k.startsWith(type.equals("movies") ? "movie:" : "episode:")) continue;
                    if (id != null && !id.equals(str(map(map(it.get(kind)).get("ids")).get("trakt")))) continue;
                    out.add(obj("id", h.get("id"), "watched_at", h.get("watched_at"), "action", "watch"));
                    map(out.get(out.size() - 1)).putAll(it);
                }
                int limit = Integer.parseInt(r.query.getOrDefault("limit", "10")), page = Integer.parseInt(r.query.getOrDefault("page", "1"));
                return StubServer.Reply.json(out.subList(Math.min(out.size(), (page - 1) * limit), Math.min(out.size(), page * limit)));
            }
            default:
                return StubServer.Reply.notFound();
        }
    }

    /** Adds the items of a sync body to a store (history when store is null), or removes them. */
    private StubServer.Reply change(Map<String, Map<String, Object>> store, StubServer.Request r, boolean remove, String dateField) {
        Map<String, Object> notFound = obj("movies", new ArrayList<>(), "shows", new ArrayList<>(), "seasons", new ArrayList<>(),
                "episodes", new ArrayList<>(), "people", new ArrayList<>());
        Map<String, Object> counts = obj("movies", 0L, "shows", 0L, "seasons", 0L, "episodes", 0L);
        for (Object[] t : targets(r.json(), notFound)) {
            String key = (String) t[0];
            Map<String, Object> e = map(t[1]);
            boolean done;
            if (remove && store == null) done = history.removeIf(h -> covers(key, str(h.get("key"))));
            else if (remove) done = store.keySet().removeIf(k -> covers(key, k));
            else if (store == null) done = history.add(entry("key", key, "watched_at", orNow(e.get("watched_at"))));
            else if (store == ratings) {
                long v = num(e.get("rating"));
                done = v >= 1 && v <= 10;
                if (done) ratings.put(key, entry("rating", v, "rated_at", orNow(e.get("rated_at"))));
            } else done = store.putIfAbsent(key, entry(dateField, orNow(e.get(dateField)))) == null;
            if (done) counts.merge(key.split(":")[0] + "s", 1L, (a, b) -> (Long) a + 1);
        }
        // Only added or deleted counts and not_found are reported. For watchlist and collection
        // adds, Trakt also reports an existing count (and an updated count for the collection).
        // Here an item that is already present simply isn't counted.
        return StubServer.Reply.json(remove ? 200 : 201, obj(remove ? "deleted" : "added", counts, "not_found", notFound));
    }

    /** The items of a sync body ({movies: [{ids}], shows: [{ids, seasons: [{number, episodes: [{number}]}]}]}) as {key, entry}. */
    private List<Object[]> targets(Map<String, Object> body, Map<String, Object> notFound) {
        List<Object[]> out = new ArrayList<>();
        // Only top-level movies and shows arrays are read. Top-level seasons and episodes arrays,
        // and the history ids array that Trakt accepts for removal, are ignored. A show entry
        // naming a season with no episodes yields no target at all, where Trakt would act on the
        // whole season.
        for (String kinds : new String[]{"movies", "shows"})
            for (Map<String, Object> e : maps(body.get(kinds))) {
                Map<String, Object> m = find(kinds.equals("movies") ? movies : shows, map(e.get("ids")));
                if (m == null) {
                    list(notFound.get(kinds)).add(e);
                    continue;
                }
                long tmdb = num(map(m.get("ids")).get("tmdb"));
                List<Map<String, Object>> seasons = maps(e.get("seasons"));
                if (seasons.isEmpty()) out.add(new Object[]{kinds.substring(0, kinds.length() - 1) + ":" + tmdb, e});
                for (Map<String, Object> s : seasons)
                    for (Map<String, Object> ep : maps(s.get("episodes")))
                        out.add(new Object[]{"episode:" + tmdb + ":" + num(s.get("number")) + ":" + num(ep.get("number")), e});
            }
        return out;
    }

    /** Whether a target key covers a stored one: the same item, or an episode of the target show. */
    private static boolean covers(String target, String stored) {
        return stored.equals(target) || target.startsWith("show:") && stored.startsWith("episode:" + target.substring(5) + ":");
    }

    // ---- scrobble: start (watching), pause (progress saved), stop (>= 80%: watched, else paused)

    private StubServer.Reply scrobble(String action, Map<String, Object> in) {
        Map<String, Object> body = new LinkedHashMap<>();
        Map<String, Object> ep = map(in.get("episode"));
        if (in.containsKey("show")) body.put("shows", List.of(obj("ids", map(map(in.get("show")).get("ids")),
                "seasons", List.of(obj("number", ep.get("season"), "episodes", List.of(obj("number", ep.get("number"))))))));
        else body.put("movies", List.of(map(in.get("movie"))));
        List<Object[]> t = targets(body, obj("movies", new ArrayList<>(), "shows", new ArrayList<>()));
        String key = t.isEmpty() ? "movie:-1" : (String) t.get(0)[0];
        Map<String, Object> it = item(key, false);
        if (it == null || !action.matches("start|pause|stop")) return StubServer.Reply.notFound();
        double progress = in.get("progress") instanceof Number ? ((Number) in.get("progress")).doubleValue() : 0;
        String done = action;
        // Trakt answers 409 when the same item was just scrobbled. Here every stop at 80% or more
        // adds another history row and returns 201. Start changes no state, so no watching status
        // is kept between calls.
        if (action.equals("stop") && progress >= 80) {
            done = "scrobble";
            playback.remove(key);
            history.add(entry("key", key, "watched_at", ISO.format(Instant.now())));
        } else if (!action.equals("start")) {
            done = "pause";
            playback.remove(key);
            playback.put(key, entry("progress", progress, "paused_at", ISO.format(Instant.now())));
        }
        scrobbles.add(obj("action", action, "progress", progress, "key", key));
        Map<String, Object> out = obj("id", nextId++, "action", done, "progress", progress,
                "sharing", obj("twitter", false, "mastodon", false, "tumblr", false));
        out.putAll(it);
        out.remove("type");
        return StubServer.Reply.json(201, out);
    }

    // ---- calendars: /calendars/{my|all}/{shows[/new|/premieres]|movies}[/start[/days]]

    private StubServer.Reply calendar(String[] p) {
        boolean my = p[1].equals("my");
        int i = 3;
        String only = p.length > 3 && p[3].matches("new|premieres") ? p[i++] : "";
        LocalDate from = p.length > i ? LocalDate.parse(p[i]) : today;
        long days = p.length > i + 1 ? Long.parseLong(p[i + 1]) : 7;
        String a = from.toString(), b = from.plusDays(days).toString();
        List<Map<String, Object>> out = new ArrayList<>();
        if (p[2].equals("movies")) {
            for (Map<String, Object> m : movies) {
                String released = date(m.get("released"));
                if ((!my || follows("movie:" + num(map(m.get("ids")).get("tmdb")))) && released.compareTo(a) >= 0 && released.compareTo(b) < 0)
                    out.add(obj("released", released, "movie", summary(m, false)));
            }
            out.sort(Comparator.comparing(e -> str(e.get("released"))));
        } else {
            for (Map<String, Object> s : shows) {
                if (my && !follows("show:" + num(map(s.get("ids")).get("tmdb")))) continue;
                for (Map<String, Object> e : episodes(s)) {
                    String aired = str(e.get("first_aired"));
                    boolean pick = only.isEmpty() || num(e.get("number")) == 1 && (only.equals("premieres") || num(e.get("season")) == 1);
                    if (pick && aired.compareTo(a) >= 0 && aired.compareTo(b) < 0)
                        out.add(obj("first_aired", aired, "episode", e, "show", summary(s, false)));
                }
            }
            out.sort(Comparator.comparing(e -> str(e.get("first_aired"))));
        }
        return StubServer.Reply.json(out);
    }

    /** Whether the user watches, collects or watchlists the item (for a show: any of its episodes). */
    private boolean follows(String key) {
        for (Map<String, Object> h : history) if (covers(key, str(h.get("key")))) return true;
        for (String k : watchlist.keySet()) if (covers(key, k)) return true;
        for (String k : collection.keySet()) if (covers(key, k)) return true;
        return false;
    }

    // ---- shows: watched progress

    private Map<String, Object> progress(Map<String, Object> show) {
        long tmdb = num(map(show.get("ids")).get("tmdb"));
        Map<String, Object> watched = new HashMap<>();
        for (Map<String, Object> h : history) {
            String k = str(h.get("key"));
            if (k.startsWith("episode:" + tmdb + ":")) watched.merge(k.substring(k.indexOf(':', 8) + 1), h.get("watched_at"), LATER);
        }
        String now = ISO.format(Instant.now());
        List<Map<String, Object>> aired = new ArrayList<>();
        for (Map<String, Object> e : episodes(show))
            if (num(e.get("season")) > 0 && str(e.get("first_aired")).compareTo(now) <= 0) aired.add(e);
        int last = -1;
        for (int i = 0; i < aired.size(); i++) if (watched.containsKey(aired.get(i).get("season") + ":" + aired.get(i).get("number"))) last = i;
        Map<String, Object> next = null;
        for (int i = last + 1; i < aired.size() && next == null; i++)
            if (!watched.containsKey(aired.get(i).get("season") + ":" + aired.get(i).get("number"))) next = aired.get(i);
        Map<Long, Map<String, Object>> seasons = new TreeMap<>();
        for (Map<String, Object> e : aired) {
            Object at = watched.get(e.get("season") + ":" + e.get("number"));
            Map<String, Object> s = seasons.computeIfAbsent(num(e.get("season")), n -> obj("number", n, "aired", 0L, "completed", 0L, "episodes", new ArrayList<>()));
            s.merge("aired", 1L, (x, y) -> (Long) x + 1);
            if (at != null) s.merge("completed", 1L, (x, y) -> (Long) x + 1);
            list(s.get("episodes")).add(obj("number", e.get("number"), "completed", at != null, "last_watched_at", at));
        }
        long completed = 0;
        for (Map<String, Object> s : seasons.values()) completed += num(s.get("completed"));
        return obj("aired", (long) aired.size(), "completed", completed,
                "last_watched_at", watched.values().stream().reduce(LATER).orElse(null), "reset_at", null,
                "seasons", new ArrayList<>(seasons.values()), "hidden_seasons", new ArrayList<>(),
                "next_episode", next, "last_episode", last < 0 ? null : aired.get(last));
    }

    // ---- objects

    /**
     * Groups item rows {key, date} of one kind by title: {kind, last, updated, plays?, seasons?}. each
     * names the episode date field and asks for seasons; plays counts rows.
     */
    private List<Object> grouped(String kind, List<String[]> rows, String last, String updated, String each, boolean plays) {
        Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
        Map<String, Map<Long, Map<Long, Map<String, Object>>>> episodes = new HashMap<>();
        for (String[] row : rows) {
            String[] k = row[0].split(":");
            Map<String, Object> m = media(k[0].equals("movie") ? "movie" : "show", Long.parseLong(k[1]));
            if (m == null || !kind.equals(k[0].equals("movie") ? "movie" : "show")) continue;
            Map<String, Object> g = groups.computeIfAbsent(k[1], x -> obj(kind, summary(m, false)));
            if (plays) g.merge("plays", 1L, (a, b) -> (Long) a + 1);
            g.merge(last, row[1], LATER);
            g.put(updated, g.get(last));
            if (each != null && k.length == 4) {
                Map<String, Object> e = episodes.computeIfAbsent(k[1], x -> new TreeMap<>()).computeIfAbsent(Long.parseLong(k[2]), x -> new TreeMap<>())
                        .computeIfAbsent(Long.parseLong(k[3]), n -> obj("number", n));
                if (plays) e.merge("plays", 1L, (a, b) -> (Long) a + 1);
                e.merge(each, row[1], LATER);
            }
        }
        if (each != null)
            groups.forEach((id, g) -> {
                List<Object> seasons = new ArrayList<>();
                episodes.getOrDefault(id, Map.of()).forEach((n, eps) -> seasons.add(obj("number", n, "episodes", new ArrayList<>(eps.values()))));
                g.put("seasons", seasons);
                if (plays) g.put("reset_at", null);
            });
        return new ArrayList<>(groups.values());
    }

    /** List or watchlist items of a type ("movies", "shows", "episodes"; "" for all), ranked in order. */
    private List<Object> listed(Map<String, Map<String, Object>> items, String type, boolean full) {
        List<Object> out = new ArrayList<>();
        int rank = 0;
        for (Map.Entry<String, Map<String, Object>> e : items.entrySet()) {
            rank++;
            Map<String, Object> it = item(e.getKey(), full);
            if (it == null || !type.isEmpty() && !type.startsWith(e.getKey().split(":")[0])) continue;
            Map<String, Object> o = obj("rank", rank, "id", e.getValue().get("id"), "listed_at", e.getValue().get("listed_at"), "notes", null);
            o.putAll(it);
            out.add(o);
        }
        return out;
    }

    /** The objects of an item key: {type, movie} | {type, show} | {type, episode, show}; null if unknown. */
    private Map<String, Object> item(String key, boolean full) {
        String[] k = key.split(":");
        Map<String, Object> m = media(k[0].equals("movie") ? "movie" : "show", Long.parseLong(k[1]));
        if (m == null) return null;
        Map<String, Object> out = obj("type", k[0]);
        if (k.length == 4) {
            for (Map<String, Object> e : episodes(m))
                if (num(e.get("season")) == Long.parseLong(k[2]) && num(e.get("number")) == Long.parseLong(k[3])) out.put("episode", e);
            if (!out.containsKey("episode")) return null;
        }
        out.put(k[0].equals("movie") ? "movie" : "show", summary(m, full));
        return out;
    }

    private Map<String, Object> summary(Map<String, Object> m, boolean full) {
        String first = movies.contains(m) ? date(m.get("released")) : str(episodes(m).get(0).get("first_aired"));
        Map<String, Object> s = obj("title", m.get("title"), "year", Long.parseLong(first.substring(0, 4)), "ids", m.get("ids"));
        if (full) {
            s.put(movies.contains(m) ? "released" : "first_aired", first);
            for (String k : new String[]{"runtime", "rating", "votes"}) s.put(k, m.get(k));
        }
        return s;
    }

    /** The episodes of a show: each seed season airs weekly ("every" days) from day "first". */
    private List<Map<String, Object>> episodes(Map<String, Object> show) {
        List<Map<String, Object>> out = new ArrayList<>();
        long trakt = num(map(show.get("ids")).get("trakt"));
        for (Map<String, Object> s : maps(show.get("seasons"))) {
            long season = num(s.get("number"));
            for (long n = 1; n <= num(s.get("episodes")); n++)
                out.add(obj("season", season, "number", n, "title", "Episode " + n,
                        "ids", obj("trakt", trakt * 1000 + season * 100 + n, "tvdb", null, "imdb", null, "tmdb", null),
                        "first_aired", time(num(s.get("first")) + (n - 1) * num(s.get("every")), str(show.get("airs")))));
        }
        return out;
    }

    private Map<String, Object> listObject(Map<String, Object> l) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (String k : new String[]{"name", "description", "privacy", "sort_by", "sort_how", "created_at", "updated_at"}) o.put(k, l.get(k));
        o.putAll(obj("type", "personal", "display_numbers", false, "allow_comments", true, "item_count", mapOfMaps(l.get("items")).size(),
                "comment_count", 0, "likes", 0, "ids", l.get("ids"), "user", userObject(map(l.get("user")))));
        return o;
    }

    private Map<String, Object> userObject(Map<String, Object> u) {
        Map<String, Object> ids = obj("slug", u.get("slug"));
        if (u.containsKey("uuid")) ids.put("uuid", u.get("uuid"));
        return obj("username", u.get("username"), "private", false, "name", u.get("name"), "vip", false, "vip_ep", false,
                "ids", ids, "images", obj("avatar", obj("full", u.get("avatar"))));
    }

    private Map<String, Object> seedList(Map<String, Object> l, Map<String, Object> owner) {
        Map<String, Object> list = new LinkedHashMap<>(l);
        list.put("user", owner);
        list.put("created_at", time(l.get("created"), "12:00"));
        list.put("updated_at", list.get("created_at"));
        Map<String, Map<String, Object>> items = new LinkedHashMap<>();
        for (Map<String, Object> e : maps(l.get("items"))) items.put(key(e), entry("listed_at", time(e.get("listed"), "12:00")));
        list.put("items", items);
        return list;
    }

    private Map<String, Object> media(String kind, long tmdb) {
        for (Map<String, Object> m : kind.equals("movie") ? movies : kind.equals("show") ? shows : List.<Map<String, Object>>of())
            if (num(map(m.get("ids")).get("tmdb")) == tmdb) return m;
        return null;
    }

    /** The title matching any of the given ids. */
    private static Map<String, Object> find(List<Map<String, Object>> all, Map<String, Object> want) {
        for (Map<String, Object> m : all)
            for (String k : new String[]{"trakt", "slug", "tmdb", "imdb", "tvdb"})
                if (want.get(k) != null && String.valueOf(want.get(k)).equals(String.valueOf(map(m.get("ids")).get(k)))) return m;
        return null;
    }

    /** A seed item reference ({movie: tmdb} | {show: tmdb} | {episode: show tmdb, season, number}) as a key. */
    private static String key(Map<String, Object> e) {
        if (e.containsKey("movie")) return "movie:" + num(e.get("movie"));
        if (e.containsKey("episode")) return "episode:" + num(e.get("episode")) + ":" + num(e.get("season")) + ":" + num(e.get("number"));
        return "show:" + num(e.get("show"));
    }

    private Map<String, Object> entry(Object... kv) {
        Map<String, Object> e = obj(kv);
        e.put("id", nextId++);
        return e;
    }

    private String time(Object days, String hhmm) {
        return ISO.format(today.plusDays(num(days)).atTime(LocalTime.parse(hhmm)).toInstant(ZoneOffset.UTC));
    }

    private String date(Object days) {
        return today.plusDays(num(days)).toString();
    }

    private static Object orNow(Object t) {
        return t != null ? t : ISO.format(Instant.now());
    }

    private String hex(int bytes) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < bytes; i++) b.append(String.format("%02x", random.nextInt(256)));
        return b.toString();
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> mapOfMaps(Object o) {
        return (Map<String, Map<String, Object>>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    private static List<Map<String, Object>> maps(Object o) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object e : list(o)) out.add(map(e));
        return out;
    }

    private static long num(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        try {
            return Long.parseLong(String.valueOf(o));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }
}
