// Server stand-in (test side): the TMDB API v3 (api.themoviedb.org/3/...), its image host
// (image.tmdb.org/t/p/{size}/{file}) and the flag host (flagsapi.com/{CC}/{style}/{size}.png).
// Only the routes the app requests: search/multi, the home lists, movie, show and person details
// with the parts the app appends, a season with its episodes, similar and recommended titles, and
// title images.
// Every answer is computed from the seed catalogue stubs/data/tmdb.json (dates are day offsets
// from today); images are generated solid-colour PNGs.
package stubs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

@SuppressWarnings("unchecked")
public final class TmdbStub implements StubServer.Service {

    public static final String HOST = "api.themoviedb.org", IMAGE_HOST = "image.tmdb.org", FLAGS_HOST = "flagsapi.com";

    private static final Pattern IMAGE = Pattern.compile("/t/p/([wh])?(\\d+|original)/([^/]+\\.(?:jpg|jpeg|png|svg))");
    private static final Pattern FLAG = Pattern.compile("/([A-Z]{2})/(flat|shiny)/(16|24|32|48|64)\\.png");

    /** The seed, read at the first request. */
    private Map<String, Object> seed;
    private List<Map<String, Object>> movies, shows, people;

    /** An error answer in TMDB's shape. */
    private static final class Fail extends RuntimeException {
        final int status, code;

        Fail(int status, int code, String message) {
            super(message, null, false, false);
            this.status = status;
            this.code = code;
        }
    }

    private static Fail missing() {
        return new Fail(404, 34, "The resource you requested could not be found.");
    }

    @Override
    public StubServer.Reply serve(StubServer.Request r) {
        synchronized (this) {
            if (seed == null) {
                Map<String, Object> d = (Map<String, Object>) StubServer.readData("tmdb.json");
                movies = list(d, "movies");
                shows = list(d, "shows");
                people = list(d, "people");
                seed = d;
            }
        }
        try {
            Object out = route(r.path.replaceAll("/+$", "").split("/"), r.query);
            if (out == null) throw missing();
            return StubServer.Reply.json(out);
        } catch (Fail f) {
            return StubServer.Reply.json(f.status, map("status_code", f.code, "status_message", f.getMessage(), "success", false));
        }
    }

    private Object route(String[] p, Map<String, String> q) {
        if (p.length < 4 || !p[1].equals("3")) return null;
        String kind = p[2], a = p[3];
        boolean movie = kind.equals("movie");
        switch (kind) {
            case "movie":
            case "tv":
                if (p.length == 4) {
                    List<Map<String, Object>> l = lists(movie, a);
                    if (l != null) return page(l, q);
                }
                Map<String, Object> t = find(movie ? movies : shows, a);
                if (p.length == 4) return appended(kind, t, details(movie, t), q);
                if (movie || !p[4].equals("season")) return p.length == 5 ? part(kind, t, p[4], q) : null;
                if (p.length != 6) return null;
                int s = number(p, 5);
                seasonOf(t, s);
                return season(t, s);
            case "person":
                if (p.length != 4) return null;
                Map<String, Object> who = find(people, a);
                return appended(kind, who, person(who), q);
            case "search":
                return p.length == 4 && a.equals("multi") ? page(search(q), q) : null;
            default:
                return null;
        }
    }

    // ---- lists, search ----

    private List<Map<String, Object>> lists(boolean movie, String name) {
        if (movie) {
            switch (name) {
                case "popular": return sorted(movies.stream(), "popularity", true, this::movieItem);
                case "top_rated": return sorted(movies.stream().filter(m -> dbl(m, "votes") > 0), "vote_average", true, this::movieItem);
                case "upcoming": return sorted(movies.stream().filter(m -> between(num(m, "date"), 1, 90)), "popularity", true, this::movieItem);
                default: return null;
            }
        }
        switch (name) {
            case "popular": return sorted(shows.stream(), "popularity", true, this::tvItem);
            case "top_rated": return sorted(shows.stream().filter(m -> dbl(m, "votes") > 0), "vote_average", true, this::tvItem);
            case "airing_today": return sorted(shows.stream().filter(airs(0, 0)), "popularity", true, this::tvItem);
            default: return null;
        }
    }

    /** Shows with an episode airing between the day offsets from and to. */
    private Predicate<Map<String, Object>> airs(int from, int to) {
        return t -> episodeOffsets(t).stream().anyMatch(o -> between(o[2], from, to));
    }

    /** search/multi: movies, shows and people with a name containing the query. */
    private List<Map<String, Object>> search(Map<String, String> q) {
        String query = q.getOrDefault("query", "").trim().toLowerCase();
        if (query.isEmpty()) return List.of();
        // A title or person matches when the query is a case-insensitive substring of one of its
        // seeded names, and the hits are then ordered only by popularity, not by the relevance
        // ranking of the real search.
        Predicate<Map<String, Object>> match = t -> names(t).stream().anyMatch(n -> n.toLowerCase().contains(query));
        List<Map<String, Object>> out = new ArrayList<>();
        movies.stream().filter(match).forEach(m -> out.add(media(movieItem(m), "movie")));
        shows.stream().filter(match).forEach(t -> out.add(media(tvItem(t), "tv")));
        people.stream().filter(match).forEach(w -> out.add(media(personRef(w), "person")));
        out.sort(Comparator.comparing((Map<String, Object> m) -> (Double) m.get("popularity")).reversed());
        return out;
    }

    private List<String> names(Map<String, Object> t) {
        List<String> n = new ArrayList<>();
        for (String k : new String[]{"title", "name", "original"}) if (t.get(k) != null) n.add(str(t, k, ""));
        for (Object o : list(t, "alt")) n.add(String.valueOf(((List<?>) o).get(1)));
        for (Object o : list(t, "aka")) n.add(String.valueOf(o));
        return n;
    }

    private Map<String, Object> page(List<Map<String, Object>> all, Map<String, String> q) {
        int page;
        try {
            page = Integer.parseInt(q.getOrDefault("page", "1"));
        } catch (NumberFormatException e) {
            page = 0;
        }
        if (page < 1 || page > 500) throw new Fail(400, 22, "Invalid page: Pages start at 1 and max at 500. They are expected to be an integer.");
        int from = Math.min(all.size(), (page - 1) * 20);
        return map("page", page, "results", all.subList(from, Math.min(all.size(), from + 20)),
                "total_pages", Math.max(1, (all.size() + 19) / 20), "total_results", all.size());
    }

    // ---- objects ----

    private Map<String, Object> movieItem(Map<String, Object> m) {
        return map("adult", false, "backdrop_path", path(m, "backdrop"), "genre_ids", list(m, "genres"), "id", id(m),
                "original_language", str(m, "lang", "en"), "original_title", str(m, "original", str(m, "title", "")),
                "overview", m.get("overview"), "popularity", dbl(m, "pop"), "poster_path", path(m, "poster"),
                "release_date", date(num(m, "date")), "title", m.get("title"), "video", false,
                "vote_average", dbl(m, "vote"), "vote_count", num(m, "votes"));
    }

    private Map<String, Object> tvItem(Map<String, Object> t) {
        return map("adult", false, "backdrop_path", path(t, "backdrop"), "genre_ids", list(t, "genres"), "id", id(t),
                "origin_country", List.of(country(t)), "original_language", str(t, "lang", "en"),
                "original_name", str(t, "original", str(t, "name", "")), "overview", t.get("overview"),
                "popularity", dbl(t, "pop"), "poster_path", path(t, "poster"), "first_air_date", date(num(t, "date", "seasons")),
                "name", t.get("name"), "vote_average", dbl(t, "vote"), "vote_count", num(t, "votes"));
    }

    private Map<String, Object> personRef(Map<String, Object> w) {
        return map("adult", false, "gender", num(w, "gender"), "id", id(w), "known_for_department", w.get("dept"),
                "name", w.get("name"), "original_name", w.get("name"), "popularity", dbl(w, "pop"), "profile_path", path(w, "profile"));
    }

    private Map<String, Object> details(boolean movie, Map<String, Object> t) {
        Map<String, Object> out = movie ? movieItem(t) : tvItem(t);
        out.remove("genre_ids");
        out.put("genres", genres(movie ? "movie" : "tv", list(t, "genres")));
        // Homepage, production companies, budget, revenue and collection are fixed empty or zero
        // values for every title, whatever the seed holds.
        out.put("homepage", "");
        out.put("tagline", str(t, "tagline", ""));
        out.put("production_companies", List.of());
        out.put("spoken_languages", List.of(map("iso_639_1", str(t, "lang", "en"))));
        if (movie) {
            out.put("belongs_to_collection", null);
            out.put("budget", 0);
            out.put("imdb_id", imdb("tt", t));
            out.put("origin_country", List.of(country(t)));
            out.put("production_countries", List.of(map("iso_3166_1", country(t))));
            out.put("revenue", 0);
            out.put("runtime", num(t, "runtime"));
            // A movie's status is only ever Released or Post Production, and a show's type is
            // always Scripted.
            out.put("status", num(t, "date") <= 0 ? "Released" : "Post Production");
            return out;
        }
        List<int[]> eps = episodeOffsets(t);
        int[] last = null, next = null;
        for (int[] o : eps) if (o[2] <= 0) last = o; else if (next == null) next = o;
        List<Object> creators = new ArrayList<>();
        for (Object c : list(t, "creators")) {
            Map<String, Object> w = find(people, String.valueOf(c));
            creators.add(map("id", id(w), "credit_id", creditId(t, w, "creator"), "name", w.get("name"), "gender", num(w, "gender"), "profile_path", path(w, "profile")));
        }
        List<Object> seasons = new ArrayList<>();
        for (int s = 1; s <= list(t, "seasons").size(); s++) seasons.add(seasonSummary(t, s));
        out.put("created_by", creators);
        out.put("episode_run_time", List.of(num(t, "runtime")));
        out.put("in_production", next != null);
        out.put("languages", List.of(str(t, "lang", "en")));
        out.put("last_air_date", last == null ? null : date(last[2]));
        out.put("last_episode_to_air", last == null ? null : episode(t, last[0], last[1], false));
        out.put("next_episode_to_air", next == null ? null : episode(t, next[0], next[1], false));
        out.put("number_of_episodes", eps.size());
        out.put("number_of_seasons", seasons.size());
        out.put("production_countries", List.of(map("iso_3166_1", country(t))));
        out.put("seasons", seasons);
        out.put("status", next != null ? "Returning Series" : "Ended");
        out.put("type", "Scripted");
        return out;
    }

    private Map<String, Object> seasonSummary(Map<String, Object> t, int s) {
        // Every season has exactly three episodes, a week apart, starting on the season's seeded
        // day offset, so episode counts and air dates follow this fixed pattern.
        return map("air_date", date(seasonStart(t, s)), "episode_count", 3, "id", id(t) * 10 + s, "name", "Season " + s,
                "overview", "", "poster_path", path(t, "s" + s + "-poster"), "season_number", s,
                "vote_average", seasonStart(t, s) <= 0 ? dbl(t, "vote") : 0.0);
    }

    private Map<String, Object> season(Map<String, Object> t, int s) {
        Map<String, Object> out = map("_id", String.format("%024x", id(t) * 10L + s));
        out.putAll(seasonSummary(t, s));
        out.remove("episode_count");
        List<Object> eps = new ArrayList<>();
        for (int e = 1; e <= 3; e++) eps.add(episode(t, s, e, true));
        out.put("episodes", eps);
        return out;
    }

    private Map<String, Object> episode(Map<String, Object> t, int s, int e, boolean full) {
        int day = seasonStart(t, s) + 7 * (e - 1);
        boolean aired = day <= 0;
        Map<String, Object> out = map("id", episodeId(t, s, e), "name", "Episode " + e,
                "overview", t.get("name") + ", season " + s + ", episode " + e + ".",
                "vote_average", aired ? Math.round((dbl(t, "vote") + (e - 2) * 0.2) * 10) / 10.0 : 0.0,
                "vote_count", aired ? num(t, "votes") / 20 : 0, "air_date", date(day), "episode_number", e,
                "episode_type", e == 3 ? "finale" : "standard", "production_code", "", "runtime", num(t, "runtime"),
                "season_number", s, "show_id", id(t), "still_path", aired ? path(t, "s" + s + "e" + e + "-still") : null);
        if (full) {
            out.put("crew", crew(t, "tv"));
            // Guest stars are always an empty list, and the crew of every episode is the show's
            // creators listed as executive producers.
            out.put("guest_stars", List.of());
        }
        return out;
    }

    private Map<String, Object> person(Map<String, Object> w) {
        return map("adult", false, "also_known_as", list(w, "aka"), "biography", str(w, "bio", ""), "birthday", w.get("born"),
                "deathday", w.get("died"), "gender", num(w, "gender"), "homepage", null, "id", id(w), "imdb_id", imdb("nm", w),
                "known_for_department", w.get("dept"), "name", w.get("name"), "place_of_birth", w.get("place"),
                "popularity", dbl(w, "pop"), "profile_path", path(w, "profile"));
    }

    /** Details with the parts named in append_to_response. */
    private Map<String, Object> appended(String kind, Map<String, Object> t, Map<String, Object> out, Map<String, String> q) {
        for (String name : q.getOrDefault("append_to_response", "").split(",")) {
            Object v = name.isBlank() ? null : part(kind, t, name.trim(), Map.of());
            if (v != null) out.put(name.trim(), v);
        }
        return out;
    }

    /**
     * A sub-resource of a movie, show or person, or null when the kind has none under that name.
     */
    private Object part(String kind, Map<String, Object> t, String name, Map<String, String> q) {
        boolean movie = kind.equals("movie");
        long id = id(t);
        switch (kind + "/" + name) {
            case "movie/credits": case "tv/aggregate_credits":
                return map("cast", cast(t, movie ? "movie" : "aggregate"), "crew", crew(t, movie ? "movie" : "tv"), "id", id);
            case "movie/videos": case "tv/videos":
                List<Object> v = new ArrayList<>();
                for (Object o : list(t, "videos")) {
                    List<?> k = (List<?>) o;
                    // Each video is reported as a 1080 YouTube clip in en/US, published a fixed 30
                    // days before the title's date or its last season's start.
                    v.add(map("iso_639_1", "en", "iso_3166_1", "US", "name", k.get(1), "key", k.get(0), "site", "YouTube",
                            "size", 1080, "type", k.get(2), "official", true,
                            "published_at", date((movie ? num(t, "date") : seasonStart(t, list(t, "seasons").size())) - 30) + "T16:00:00.000Z",
                            "id", String.format("%024x", Math.abs((long) k.get(0).hashCode()))));
                }
                return map("id", id, "results", v);
            case "movie/similar": case "tv/similar": case "movie/recommendations": case "tv/recommendations":
                return page(related(movie, t, name.equals("similar")), q);
            case "tv/external_ids":
                return map("id", id, "imdb_id", imdb("tt", t), "freebase_mid", null, "freebase_id", null,
                        "tvrage_id", null, "wikidata_id", null, "facebook_id", null, "instagram_id", null, "twitter_id", null);
            case "movie/images": case "tv/images":
                return map("backdrops", images(path(t, "backdrop"), null), "id", id,
                        "logos", images(Boolean.TRUE.equals(t.get("logo")) ? path(t, "logo") : null, "en"), "posters", images(path(t, "poster"), "en"));
            case "movie/release_dates":
                String cert = str(t, "cert", "");
                return map("id", id, "results", List.of(map("iso_3166_1", country(t), "release_dates", List.of(map("certification", cert,
                        "descriptors", List.of(), "iso_639_1", "", "note", "", "release_date", date(num(t, "date")) + "T00:00:00.000Z", "type", 3)))));
            case "tv/content_ratings":
                return map("id", id, "results", t.get("cert") == null ? List.of()
                        : List.of(map("descriptors", List.of(), "iso_3166_1", country(t), "rating", t.get("cert"))));
            case "movie/alternative_titles": case "tv/alternative_titles":
                List<Object> alt = new ArrayList<>();
                for (Object o : list(t, "alt")) alt.add(map("iso_3166_1", ((List<?>) o).get(0), "title", ((List<?>) o).get(1), "type", ""));
                return map("id", id, movie ? "titles" : "results", alt);
            case "person/movie_credits": case "person/tv_credits":
                return credits(t, name);
            default:
                return null;
        }
    }

    private List<Object> images(String file, String lang) {
        if (file == null) return List.of();
        double ratio = file.contains("backdrop") || file.contains("still") ? 16 / 9.0 : file.contains("logo") ? 4.0 : 2 / 3.0;
        int w = ratio > 1 ? 1920 : 1000;
        // At most one image per kind is returned, always with the same vote values, so an image
        // list never holds alternatives.
        return List.of(map("aspect_ratio", Math.round(ratio * 1000) / 1000.0, "height", (int) Math.round(w / ratio), "iso_639_1", lang,
                "file_path", file, "vote_average", 5.3, "vote_count", 2, "width", w));
    }

    private List<Map<String, Object>> related(boolean movie, Map<String, Object> t, boolean similar) {
        Set<Object> g = Set.copyOf(list(t, "genres"));
        List<String> cast = people(t);
        Stream<Map<String, Object>> s = (movie ? movies : shows).stream().filter(o -> o != t);
        if (similar) return sorted(s.filter(o -> list(o, "genres").stream().anyMatch(g::contains)), "popularity", true, movie ? this::movieItem : this::tvItem);
        return sorted(s.filter(o -> list(o, "genres").stream().anyMatch(g::contains) || people(o).stream().anyMatch(cast::contains)),
                "vote_average", true, movie ? this::movieItem : this::tvItem);
    }

    private List<Object> cast(Map<String, Object> t, String form) {
        List<Object> out = new ArrayList<>();
        List<Object> cast = list(t, "cast");
        for (int i = 0; i < cast.size(); i++) {
            List<?> c = (List<?>) cast.get(i);
            Map<String, Object> w = find(people, String.valueOf(c.get(0)));
            Map<String, Object> m = personRef(w);
            String credit = creditId(t, w, String.valueOf(c.get(1)));
            if (form.equals("movie")) m.put("cast_id", i + 1);
            if (form.equals("aggregate")) {
                m.put("roles", List.of(map("credit_id", credit, "character", c.get(1), "episode_count", episodeOffsets(t).size())));
                m.put("total_episode_count", episodeOffsets(t).size());
            } else {
                m.put("character", c.get(1));
                m.put("credit_id", credit);
            }
            m.put("order", i);
            out.add(m);
        }
        return out;
    }

    private List<Object> crew(Map<String, Object> t, String form) {
        List<Object> out = new ArrayList<>();
        List<Object> crew = form.equals("movie") ? list(t, "crew") : new ArrayList<>();
        if (!form.equals("movie")) for (Object c : list(t, "creators")) crew.add(List.of(c, "Executive Producer"));
        for (Object o : crew) {
            List<?> c = (List<?>) o;
            Map<String, Object> w = find(people, String.valueOf(c.get(0)));
            Map<String, Object> m = personRef(w);
            m.put("credit_id", creditId(t, w, String.valueOf(c.get(1))));
            m.put("department", department(String.valueOf(c.get(1))));
            m.put("job", c.get(1));
            out.add(m);
        }
        return out;
    }

    /** A person's movie_credits or tv_credits. */
    private Map<String, Object> credits(Map<String, Object> w, String name) {
        List<Object> cast = new ArrayList<>(), crew = new ArrayList<>();
        String pid = String.valueOf(id(w));
        boolean movie = name.startsWith("movie");
        for (Map<String, Object> t : movie ? movies : shows) {
            int order = 0;
            for (Object o : list(t, "cast")) {
                List<?> c = (List<?>) o;
                if (String.valueOf(c.get(0)).equals(pid)) {
                    Map<String, Object> m = movie ? movieItem(t) : tvItem(t);
                    m.put("character", c.get(1));
                    m.put("credit_id", creditId(t, w, String.valueOf(c.get(1))));
                    if (movie) m.put("order", order);
                    else m.put("episode_count", episodeOffsets(t).size());
                    cast.add(m);
                }
                order++;
            }
            List<Object> jobs = movie ? list(t, "crew") : new ArrayList<>();
            if (!movie) for (Object c : list(t, "creators")) jobs.add(List.of(c, "Executive Producer"));
            for (Object o : jobs) {
                List<?> c = (List<?>) o;
                if (!String.valueOf(c.get(0)).equals(pid)) continue;
                Map<String, Object> m = movie ? movieItem(t) : tvItem(t);
                m.put("credit_id", creditId(t, w, String.valueOf(c.get(1))));
                m.put("department", department(String.valueOf(c.get(1))));
                m.put("job", c.get(1));
                crew.add(m);
            }
        }
        return map("cast", cast, "crew", crew, "id", id(w));
    }

    private static String department(String job) {
        return job.equals("Director") ? "Directing" : job.matches("Writer|Screenplay") ? "Writing" : "Production";
    }

    private List<Object> genres(String type, List<Object> ids) {
        List<Object> out = new ArrayList<>();
        for (Object o : list((Map<String, Object>) seed.get("genres"), type)) {
            List<?> g = (List<?>) o;
            if (ids.contains(g.get(0))) out.add(map("id", g.get(0), "name", g.get(1)));
        }
        return out;
    }

    // ---- seed helpers ----

    private Map<String, Object> find(List<Map<String, Object>> from, String id) {
        Matcher m = Pattern.compile("(\\d+)(-.*)?").matcher(id);
        if (m.matches()) for (Map<String, Object> t : from) if (String.valueOf(t.get("id")).equals(m.group(1))) return t;
        throw missing();
    }

    private int number(String[] p, int i) {
        try {
            return Integer.parseInt(p[i]);
        } catch (NumberFormatException e) {
            throw missing();
        }
    }

    /** Checks that season s exists. */
    private void seasonOf(Map<String, Object> t, int s) {
        if (s < 1 || s > list(t, "seasons").size()) throw missing();
    }

    private int seasonStart(Map<String, Object> t, int s) {
        return ((Number) list(t, "seasons").get(s - 1)).intValue();
    }

    /** All episodes of a show in air order as {season, episode, day offset}. */
    private List<int[]> episodeOffsets(Map<String, Object> t) {
        List<int[]> out = new ArrayList<>();
        for (int s = 1; s <= list(t, "seasons").size(); s++)
            for (int e = 1; e <= 3; e++) out.add(new int[]{s, e, seasonStart(t, s) + 7 * (e - 1)});
        return out;
    }

    /** Ids of the people credited on a title, in the cast or the crew. */
    private List<String> people(Map<String, Object> t) {
        List<String> out = new ArrayList<>();
        for (String k : new String[]{"cast", "crew", "creators"})
            for (Object o : list(t, k)) out.add(String.valueOf(o instanceof List ? ((List<?>) o).get(0) : o));
        return out;
    }

    private static boolean between(int v, int from, int to) {
        return v >= from && v <= to;
    }

    private List<Map<String, Object>> sorted(Stream<Map<String, Object>> s, String key, boolean desc, java.util.function.Function<Map<String, Object>, Map<String, Object>> item) {
        Comparator<Map<String, Object>> c = Comparator.comparing(m -> (Comparable<Object>) m.getOrDefault(key, m.get("popularity")));
        return s.map(item).sorted(desc ? c.reversed() : c).collect(Collectors.toList());
    }

    private static Map<String, Object> media(Map<String, Object> m, String type) {
        m.put("media_type", type);
        return m;
    }

    private static String path(Map<String, Object> t, String what) {
        if (Boolean.FALSE.equals(t.get("photo"))) return null;
        String prefix = t.containsKey("born") ? "p" : t.containsKey("seasons") ? "tv" : "m";
        return "/" + prefix + t.get("id") + "-" + what + (what.equals("logo") ? ".png" : ".jpg");
    }

    private static String creditId(Map<String, Object> t, Map<String, Object> w, String role) {
        return String.format("%08x%016x", ((Number) t.get("id")).intValue() * 31 + ((Number) w.get("id")).intValue(), (long) role.hashCode() & 0xffffffffL);
    }

    private static String imdb(String prefix, Map<String, Object> t) {
        return prefix + (9000000 + id(t));
    }

    private static long episodeId(Map<String, Object> t, int s, int e) {
        return id(t) * 100L + s * 10 + e;
    }

    private static String country(Map<String, Object> t) {
        return str(t, "lang", "en").equals("fr") ? "FR" : "US";
    }

    private static long id(Map<String, Object> t) {
        return ((Number) t.get("id")).longValue();
    }

    /** A day offset (key), or the first of a list (fallback key), as a number. */
    private static int num(Map<String, Object> t, String... keys) {
        for (String k : keys) {
            Object v = t.get(k);
            if (v instanceof List) v = ((List<?>) v).get(0);
            if (v != null) return ((Number) v).intValue();
        }
        return 0;
    }

    private static double dbl(Map<String, Object> t, String k) {
        return t.get(k) == null ? 0 : ((Number) t.get(k)).doubleValue();
    }

    private static String str(Map<String, Object> t, String k, String def) {
        return t.get(k) == null ? def : String.valueOf(t.get(k));
    }

    private static <T> List<T> list(Map<String, Object> t, String k) {
        return t.get(k) == null ? List.of() : (List<T>) t.get(k);
    }

    private static String date(int offset) {
        return LocalDate.now().plusDays(offset).toString();
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ---- image hosts ----

    /**
     * image.tmdb.org: /t/p/{w500|h632|original}/{file}. A solid PNG coloured from the file name; a
     * file name with "backdrop" or "still" is 16:9, with "logo" 4:1, any other 2:3.
     */
    public static StubServer.Reply image(StubServer.Request r) throws IOException {
        Matcher m = IMAGE.matcher(r.path);
        // Any w or h number from 1 to 4000 is served, while the real image host only serves its
        // configured sizes.
        if (!m.matches() || (m.group(1) == null) != m.group(2).equals("original")) return StubServer.Reply.text(404, "Not Found");
        String f = m.group(3);
        double ratio = f.contains("backdrop") || f.contains("still") ? 16 / 9.0 : f.contains("logo") ? 4.0 : 2 / 3.0;
        int n = m.group(1) == null ? (ratio > 1 ? 1920 : 1000) : Integer.parseInt(m.group(2));
        if (n < 1 || n > 4000) return StubServer.Reply.text(404, "Not Found");
        boolean byHeight = "h".equals(m.group(1));
        return png(byHeight ? (int) Math.round(n * ratio) : n, byHeight ? n : (int) Math.max(1, Math.round(n / ratio)), f);
    }

    /** flagsapi.com: /{CC}/{flat|shiny}/{16..64}.png, a square solid PNG coloured from the code. */
    public static StubServer.Reply flag(StubServer.Request r) throws IOException {
        Matcher m = FLAG.matcher(r.path);
        if (!m.matches()) return StubServer.Reply.text(404, "Not Found");
        int size = Integer.parseInt(m.group(3));
        // The flag comes back as a square of one colour, never a picture of the country's flag.
        return png(size, size, m.group(1));
    }

    private static StubServer.Reply png(int w, int h, String key) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[w * h];
        // Every image is a single flat colour chosen from the file name or country code; the real
        // hosts return the actual artwork or flag.
        Arrays.fill(px, Color.HSBtoRGB((key.hashCode() & 0xffff) / 65536f, 0.45f, 0.6f));
        img.setRGB(0, 0, w, h, px, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new StubServer.Reply(200, "image/png", out.toByteArray());
    }
}
