// Server stand-in (test side): Orion's API (POST JSON to api.orionoid.com), seeded from
// stubs/data/orion.json. Device sign-in (user/authenticate: a code, pending on its first poll,
// then a token), the account (user/retrieve) and streams (stream/retrieve), which are computed
// for each title of the TMDB seed from the stream templates. Codes and tokens are held in memory.
package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class OrionStub implements StubServer.Service {

    public static final String HOST = "api.orionoid.com";

    private final Map<String, Object> seed;

    /** Sign-in codes and the polls each has seen. */
    public final Map<String, Integer> codes = new ConcurrentHashMap<>();

    /** Valid user tokens. */
    public final Set<String> tokens = ConcurrentHashMap.newKeySet();

    @SuppressWarnings("unchecked")
    public OrionStub() {
        seed = (Map<String, Object>) StubServer.readData("orion.json");
        tokens.add((String) seed.get("token"));
    }

    private static StubServer.Reply reply(String status, String type, Object data) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("name", "Orion");
        out.put("result", Map.of("status", status, "type", type, "description", type));
        if (data != null) out.put("data", data);
        return StubServer.Reply.json(out);
    }

    @Override
    @SuppressWarnings("unchecked")
    public StubServer.Reply serve(StubServer.Request r) throws Exception {
        if (!r.method.equals("POST") || !r.path.equals("/")) return StubServer.Reply.notFound();
        Map<String, Object> in = r.json();
        String call = in.get("mode") + "/" + in.get("action");
        if (call.equals("user/authenticate")) {
            if (!((List<Object>) seed.get("apps")).contains(in.get("keyapp"))) return reply("error", "appkey", null);
            String code = (String) in.get("code");
            if (code == null) {
                code = UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT);
                codes.put(code, 0);
                return reply("success", "userauthrequest", Map.of("code", code, "link", "https://orionoid.com/authenticate",
                        "direct", "https://orionoid.com/authenticate/" + code));
            }
            Integer polls = codes.computeIfPresent(code, (k, n) -> n + 1);
            if (polls == null) return reply("error", "userauthinvalid", null);
            if (polls < 2) return reply("error", "userauthpending", null);
            codes.remove(code);
            String token = "orion-token-" + UUID.randomUUID();
            tokens.add(token);
            return reply("success", "userauthapprove", Map.of("token", token));
        }
        if (!tokens.contains(in.get("token"))) return reply("error", "usertoken", null);
        if (call.equals("user/retrieve")) return reply("success", "userretrieve", seed.get("user"));
        if (!call.equals("stream/retrieve")) return reply("error", "action", null);
        boolean show = "show".equals(in.get("type"));
        Map<String, Object> title = null;
        for (Object t : (List<Object>) ((Map<String, Object>) StubServer.readData("tmdb.json")).get(show ? "shows" : "movies"))
            if (String.valueOf(((Map<String, Object>) t).get("id")).equals(String.valueOf(in.get("idtmdb")))) title = (Map<String, Object>) t;
        List<Object> streams = new ArrayList<>();
        for (Object o : title == null ? List.of() : (List<Object>) seed.get("streams")) {
            Map<String, Object> s = (Map<String, Object>) o;
            String name = TorrentIndexStub.words((String) title.get(show ? "name" : "title")).replace(' ', '.')
                    + (show ? String.format(".S%02dE%02d", Integer.parseInt(String.valueOf(in.get("numberseason"))), Integer.parseInt(String.valueOf(in.get("numberepisode")))) : "")
                    + "." + s.get("tag") + ".mkv";
            String hash = TorrentIndexStub.sha1("orion/" + name);
            boolean torrent = s.get("type").equals("torrent");
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("hash", torrent ? hash : null);
            file.put("name", name);
            file.put("size", (long) (((Number) s.get("mb")).doubleValue() * (show ? 0.25 : 1) * 1024 * 1024));
            file.put("pack", false);
            streams.add(Map.of("id", hash.substring(0, 16), "links", List.of(torrent ? "magnet:?xt=urn:btih:" + hash : "https://" + s.get("source") + "/view/" + hash.substring(0, 12) + "/" + name),
                    "stream", Map.of("type", s.get("type"), "source", s.get("source"), "seeds", s.get("seeds")),
                    "file", file, "video", Map.of("quality", s.get("quality"))));
        }
        return reply("success", "streamretrieve", Map.of("type", show ? "show" : "movie", "count", Map.of("total", streams.size(), "retrieved", streams.size()), "streams", streams));
    }
}
