// Server stand-in (test side): the Offcloud API (offcloud.com/api). One account, seeded from
// stubs/data/offcloud.json, holds cloud requests (single files or folders of files) in memory;
// removes delete them. Only the endpoints the app calls: account/stats, cloud/history,
// cloud/explore/{id}, cloud/remove/{id}, each with ?key=.
package stubs;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class OffcloudStub implements StubServer.Service {

    public static final String HOST = "offcloud.com";

    /** The account's API key. */
    public final String apiKey;

    private final Map<String, Object> account;

    private final String server;

    /** The account's cloud requests, as seeded; a folder lists its file paths in "files". */
    public final List<Map<String, Object>> requests = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public OffcloudStub() {
        Map<String, Object> seed = (Map<String, Object>) StubServer.readData("offcloud.json");
        apiKey = (String) seed.get("api_key");
        account = (Map<String, Object>) seed.get("account");
        server = (String) seed.get("server");
        for (Object q : (List<Object>) seed.get("requests")) requests.add((Map<String, Object>) q);
    }

    @Override
    public synchronized StubServer.Reply serve(StubServer.Request r) {
        if (!r.method.equals("GET") || !r.path.startsWith("/api/")) return StubServer.Reply.notFound();
        if (!apiKey.equals(r.query.get("key"))) return StubServer.Reply.json(401, Map.of("error", "NOAUTH"));
        String path = r.path.substring("/api/".length());
        if (path.equals("account/stats")) return StubServer.Reply.json(account);
        if (path.equals("cloud/history")) {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> q : requests) {
                Map<String, Object> v = new LinkedHashMap<>(q);
                v.remove("files");
                v.put("site", "BitTorrent");
                v.put("server", server);
                list.add(v);
            }
            return StubServer.Reply.json(list);
        }
        String[] parts = path.split("/", 3);
        Map<String, Object> q = parts.length == 3 && parts[0].equals("cloud") ? find(parts[2]) : null;
        if (q == null) return StubServer.Reply.json(404, Map.of("error", "NOTFOUND"));
        switch (parts[1]) {
            case "explore": {
                if (!Boolean.TRUE.equals(q.get("isDirectory"))) return StubServer.Reply.json(400, Map.of("error", "Bad archive"));
                List<Object> urls = new ArrayList<>();
                for (Object f : (List<?>) q.get("files")) {
                    String p = String.valueOf(f);
                    // Paths inside the request folder, below its own name.
                    String inside = p.startsWith(q.get("fileName") + "/") ? p.substring(String.valueOf(q.get("fileName")).length() + 1) : p;
                    urls.add("https://" + server + ".offcloud.com/cloud/download/" + q.get("requestId") + "/"
                            + URLEncoder.encode(inside, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/"));
                }
                return StubServer.Reply.json(urls);
            }
            case "remove":
                requests.remove(q);
                return StubServer.Reply.json(Map.of("success", true));
            default:
                return StubServer.Reply.notFound();
        }
    }

    private Map<String, Object> find(String id) {
        for (Map<String, Object> q : requests)
            if (q.get("requestId").equals(id)) return q;
        return null;
    }
}
