// Server stand-in (test side): the TorBox API (api.torbox.app/v1/api). One account, seeded from
// stubs/data/torbox.json, holds torrents and their files in memory; deletes remove them. Only the
// endpoints the app calls: user/me, torrents/mylist, torrents/requestdl, torrents/controltorrent.
package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers TorBox API calls from one seeded account: a request under the base path must carry the
 * seeded key, as a bearer header or, for requestdl only, a token query, and answers other than
 * not-found use the success, error, detail and data envelope. Unlike the real service,
 * controltorrent accepts only the delete operation and answers reannounce or resume with
 * INVALID_OPERATION, download links follow a fixed pattern built from hash, file id and short
 * name, and download_present just mirrors download_finished.
 */
public final class TorboxStub implements StubServer.Service {

    public static final String HOST = "api.torbox.app";

    private static final String BASE = "/v1/api/";

    /** The account's API key. */
    public final String apiKey;

    private final Map<String, Object> user;

    /** The account's torrents, as seeded: id, hash, name, download_state, progress, files. */
    public final List<Map<String, Object>> torrents = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public TorboxStub() {
        Map<String, Object> seed = (Map<String, Object>) StubServer.readData("torbox.json");
        apiKey = (String) seed.get("api_key");
        user = (Map<String, Object>) seed.get("user");
        for (Object t : (List<Object>) seed.get("torrents")) torrents.add((Map<String, Object>) t);
    }

    @Override
    public synchronized StubServer.Reply serve(StubServer.Request r) {
        if (!r.path.startsWith(BASE)) return StubServer.Reply.notFound();
        String path = r.path.substring(BASE.length());
        String auth = r.header("Authorization");
        String key = path.equals("torrents/requestdl") ? r.query.get("token") : auth == null ? null : auth.replaceFirst("^Bearer ", "");
        if (!apiKey.equals(key)) return reply(401, false, "BAD_TOKEN", null);
        switch (r.method + " " + path) {
            case "GET user/me":
                return reply(200, true, null, user);
            case "GET torrents/mylist": {
                String id = r.query.get("id");
                if (id == null) {
                    List<Object> list = new ArrayList<>();
                    for (Map<String, Object> t : torrents) list.add(view(t));
                    return reply(200, true, null, list);
                }
                Map<String, Object> t = find(id);
                return t == null ? reply(404, false, "ITEM_NOT_FOUND", null) : reply(200, true, null, view(t));
            }
            case "GET torrents/requestdl": {
                Map<String, Object> t = find(r.query.get("torrent_id"));
                Map<String, Object> f = t == null ? null : file(t, r.query.get("file_id"));
                if (f == null) return reply(404, false, "ITEM_NOT_FOUND", null);
                if (!finished(t)) return reply(400, false, "DOWNLOAD_NOT_FINISHED", null);
                return reply(200, true, null, "https://store-1.torbox.app/dl/" + t.get("hash") + "/" + f.get("id") + "/" + f.get("short_name"));
            }
            case "POST torrents/controltorrent": {
                Map<String, Object> in = r.json();
                Map<String, Object> t = find(String.valueOf(in.get("torrent_id")));
                if (t == null) return reply(404, false, "ITEM_NOT_FOUND", null);
                if (!"delete".equals(in.get("operation"))) return reply(400, false, "INVALID_OPERATION", null);
                torrents.remove(t);
                return reply(200, true, null, null);
            }
            default:
                return StubServer.Reply.notFound();
        }
    }

    private Map<String, Object> find(String id) {
        for (Map<String, Object> t : torrents)
            if (String.valueOf(t.get("id")).equals(id)) return t;
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> file(Map<String, Object> t, String id) {
        for (Object f : (List<Object>) t.get("files"))
            if (String.valueOf(((Map<String, Object>) f).get("id")).equals(id)) return (Map<String, Object>) f;
        return null;
    }

    private static boolean finished(Map<String, Object> t) {
        return ((Number) t.get("progress")).doubleValue() >= 1.0;
    }

    /** A torrent as the API shows it: size summed from its files, file names under the torrent. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> view(Map<String, Object> t) {
        Map<String, Object> v = new LinkedHashMap<>(t);
        long size = 0;
        List<Object> files = new ArrayList<>();
        for (Object o : (List<Object>) t.get("files")) {
            Map<String, Object> f = new LinkedHashMap<>((Map<String, Object>) o);
            size += ((Number) f.get("size")).longValue();
            f.put("name", t.get("name") + "/" + f.get("short_name"));
            f.put("hash", t.get("hash"));
            files.add(f);
        }
        v.put("size", size);
        v.put("files", files);
        v.put("download_finished", finished(t));
        v.put("download_present", finished(t));
        return v;
    }

    private static StubServer.Reply reply(int status, boolean success, String error, Object data) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", success);
        out.put("error", error);
        out.put("detail", success ? "OK" : error);
        out.put("data", data);
        return StubServer.Reply.json(status, out);
    }
}
