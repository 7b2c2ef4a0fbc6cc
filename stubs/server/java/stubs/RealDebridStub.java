// Server stand-in (test side): Real-Debrid (api.real-debrid.com). The device sign-in for
// open-source apps (/oauth/v2/device/code, /oauth/v2/device/credentials, /oauth/v2/token) and the
// REST API 1.0 calls the app makes: torrents, torrents/info, torrents/delete, downloads,
// downloads/delete, unrestrict/link and hosts/domains. One account, seeded from
// stubs/data/realdebrid.json, held in memory and changed by the calls; a device code is
// authorised on its second poll. Also holds the form and id helpers the other debrid stand-ins use.
package stubs;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class RealDebridStub implements StubServer.Service {

    public static final String HOST = "api.real-debrid.com";

    /** The app's client id (its placeholder constant in realdebrid.cpp). */
    public static final String CLIENT_ID = "PLAYET_RD_CLIENT_ID";

    private static final String GRANT = "http://oauth.net/grant_type/device/1.0";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, Map<String, Object>> torrents = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> downloads = new LinkedHashMap<>();
    private final List<Object> hosts;
    private final Set<String> tokens = new HashSet<>();
    /** Polls seen per device code. */
    private final Map<String, Integer> polls = new HashMap<>();
    /** Per issued client id: {secret, device code}. */
    private final Map<String, String[]> clients = new HashMap<>();
    /** Refresh token → client id. */
    private final Map<String, String> refresh = new HashMap<>();

    public RealDebridStub() {
        Map<String, Object> d = (Map<String, Object>) StubServer.readData("realdebrid.json");
        tokens.add((String) d.get("token"));
        hosts = (List<Object>) d.get("hosts");
        for (Object t : (List<Object>) d.get("torrents")) torrents.put((String) ((Map<String, Object>) t).get("id"), (Map<String, Object>) t);
        for (Object l : (List<Object>) d.get("downloads")) {
            Map<String, Object> m = (Map<String, Object>) l;
            download((String) m.get("id"), (String) m.get("filename"), ((Number) m.get("filesize")).longValue(), (String) m.get("link"), (String) m.get("host"));
        }
    }

    /** A form body (application/x-www-form-urlencoded) as a map. */
    static Map<String, String> form(String body) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : body == null || body.isEmpty() ? new String[0] : body.split("&")) {
            int eq = pair.indexOf('=');
            out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** A random code of n letters and digits. */
    static String code(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(RANDOM.nextInt(32)));
        return b.toString();
    }

    /** The token of an "Authorization: Bearer ..." header, or "". */
    static String bearer(StubServer.Request r) {
        String h = r.header("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7) : "";
    }

    private static StubServer.Reply error(int status, String error, int code) {
        return StubServer.Reply.json(status, Map.of("error", error, "error_code", code));
    }

    @Override
    public synchronized StubServer.Reply serve(StubServer.Request r) {
        if (r.path.startsWith("/oauth/v2/")) return oauth(r, r.path.substring(10));
        if (!r.path.startsWith("/rest/1.0/")) return StubServer.Reply.notFound();
        // Every seeded or issued access token stays valid for as long as the process runs,
        // although the token answer announces expires_in 3600; the real service stops accepting an
        // access token once it expires.
        if (!tokens.contains(bearer(r))) return error(401, "bad_token", 8);
        String p = r.method + " " + r.path.substring(10);
        if (p.equals("GET torrents")) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> t : torrents.values()) out.add(torrent(t, false));
            return StubServer.Reply.json(out);
        }
        if (p.startsWith("GET torrents/info/")) {
            Map<String, Object> t = torrents.get(p.substring(18));
            return t == null ? error(404, "unknown_ressource", 7) : StubServer.Reply.json(torrent(t, true));
        }
        if (p.startsWith("DELETE torrents/delete/"))
            return torrents.remove(p.substring(23)) == null ? error(404, "unknown_ressource", 7) : new StubServer.Reply(204, "application/json", new byte[0]);
        if (p.equals("GET downloads")) return StubServer.Reply.json(new ArrayList<>(downloads.values()));
        if (p.startsWith("DELETE downloads/delete/"))
            return downloads.remove(p.substring(24)) == null ? error(404, "unknown_ressource", 7) : new StubServer.Reply(204, "application/json", new byte[0]);
        // Only the link field of the form is read, so password and remote options the real
        // unrestrict call accepts have no effect here.
        if (p.equals("POST unrestrict/link")) return unrestrict(form(r.body).getOrDefault("link", ""));
        if (p.equals("GET hosts/domains")) return StubServer.Reply.json(hosts);
        return StubServer.Reply.notFound();
    }

    private StubServer.Reply oauth(StubServer.Request r, String p) {
        Map<String, String> in = r.method.equals("POST") ? form(r.body) : r.query;
        if (p.equals("token")) {
            String id = in.getOrDefault("client_id", ""), code = in.getOrDefault("code", "");
            String[] client = clients.get(id);
            if (client == null || !client[0].equals(in.get("client_secret")) || !GRANT.equals(in.get("grant_type"))
                    || !(code.equals(client[1]) || id.equals(refresh.remove(code))))
                return error(400, "invalid_grant", 9);
            String token = code(32), refreshToken = code(32);
            tokens.add(token);
            refresh.put(refreshToken, id);
            return StubServer.Reply.json(Map.of("access_token", token, "expires_in", 3600, "token_type", "Bearer", "refresh_token", refreshToken));
        }
        if (!CLIENT_ID.equals(in.get("client_id"))) return error(403, "invalid_client", 9);
        if (p.equals("device/code")) {
            String device = code(40), user = code(8);
            polls.put(device, 0);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("device_code", device);
            out.put("user_code", user);
            out.put("interval", 5);
            out.put("expires_in", 600);
            out.put("verification_url", "https://real-debrid.com/device");
            out.put("direct_verification_url", "https://real-debrid.com/authorize?client_id=" + CLIENT_ID + "&device_id=" + user);
            return StubServer.Reply.json(out);
        }
        if (p.equals("device/credentials")) {
            String device = in.getOrDefault("code", "");
            Integer n = polls.computeIfPresent(device, (k, v) -> v + 1);
            // Device codes never lapse here, even though the code answer states expires_in 600,
            // and a poll sooner than the stated interval is answered like any other poll.
            if (n == null) return error(403, "unknown_ressource", 7);
            if (n == 1) return error(403, "authorization_pending", 9);
            String id = clients.entrySet().stream().filter(e -> e.getValue()[1].equals(device)).map(Map.Entry::getKey).findFirst().orElse(null);
            if (id == null) {
                id = "UC" + code(14);
                clients.put(id, new String[]{code(40), device});
            }
            return StubServer.Reply.json(Map.of("client_id", id, "client_secret", clients.get(id)[0]));
        }
        return StubServer.Reply.notFound();
    }

    private static List<Map<String, Object>> selected(Map<String, Object> t) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object f : (List<Object>) t.get("files"))
            if (((Number) ((Map<String, Object>) f).get("selected")).intValue() == 1) out.add((Map<String, Object>) f);
        return out;
    }

    /** The restricted link of a selected file. */
    private static String fileLink(Map<String, Object> t, Map<String, Object> f) {
        return "https://real-debrid.com/d/" + t.get("id") + f.get("id");
    }

    /** A torrent as the API shows it: size and links come from its selected files. */
    private static Map<String, Object> torrent(Map<String, Object> t, boolean info) {
        Map<String, Object> out = new LinkedHashMap<>();
        long bytes = 0;
        List<Object> links = new ArrayList<>();
        for (Map<String, Object> f : selected(t)) {
            bytes += ((Number) f.get("bytes")).longValue();
            if ("downloaded".equals(t.get("status"))) links.add(fileLink(t, f));
        }
        for (String k : new String[]{"id", "filename", "hash"}) out.put(k, t.get(k));
        out.put("bytes", bytes);
        out.put("host", "real-debrid.com");
        out.put("split", 2000);
        out.put("progress", t.get("progress"));
        out.put("status", t.get("status"));
        // Every torrent reports this same fixed added time rather than the moment it was added.
        out.put("added", "2024-01-01T00:00:00.000Z");
        out.put("links", links);
        if (info) {
            out.put("original_filename", t.get("filename"));
            out.put("original_bytes", bytes);
            out.put("files", t.get("files"));
        }
        return out;
    }

    /** Unrestricts a torrent file link or a supported hoster link; the result joins the downloads. */
    private StubServer.Reply unrestrict(String link) {
        for (Map<String, Object> d : downloads.values())
            if (link.equals(d.get("link"))) return StubServer.Reply.json(d);
        String name = null, host = null;
        long size = 0;
        for (Map<String, Object> t : torrents.values())
            for (Map<String, Object> f : selected(t))
                if ("downloaded".equals(t.get("status")) && link.equals(fileLink(t, f))) {
                    String path = (String) f.get("path");
                    name = path.substring(path.lastIndexOf('/') + 1);
                    size = ((Number) f.get("bytes")).longValue();
                    host = "real-debrid.com";
                }
        if (name == null) {
            URI u = URI.create(link.isEmpty() ? "x:" : link);
            host = u.getHost() == null ? "" : u.getHost().replaceFirst("^www\\.", "");
            if (!hosts.contains(host) || u.getPath() == null || u.getPath().length() < 2) return error(503, "hoster_unsupported", 16);
            name = u.getPath().substring(u.getPath().lastIndexOf('/') + 1);
        }
        return StubServer.Reply.json(download(code(13), name, size, link, host));
    }

    /** A new entry of the downloads list. */
    private Map<String, Object> download(String id, String name, long size, String link, String host) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", id);
        d.put("filename", name);
        // The MIME type comes only from the name's ending: anything that does not end in .mp4,
        // even a non-video file, is reported as Matroska video instead of its real type.
        d.put("mimeType", name.endsWith(".mp4") ? "video/mp4" : "video/x-matroska");
        d.put("filesize", size);
        d.put("link", link);
        d.put("host", host);
        // The chunks, streamable and generated values are fixed for every link, whatever the host
        // or file.
        d.put("chunks", 32);
        d.put("download", "https://download.real-debrid.com/d/" + id + "/" + name);
        d.put("streamable", 1);
        d.put("generated", "2024-01-01T00:00:00.000Z");
        downloads.put(id, d);
        return d;
    }
}
