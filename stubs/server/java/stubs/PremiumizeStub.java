// Server stand-in (test side): Premiumize (www.premiumize.me). The device sign-in (/token) and the
// API calls the app makes: transfer/list, transfer/delete, transfer/directdl, folder/list, folder/delete,
// item/details, item/delete and services/list. One account of folders, files and transfers,
// seeded from stubs/data/premiumize.json, held in memory and changed by the calls; a device code
// is authorised on its second poll.
package stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class PremiumizeStub implements StubServer.Service {

    public static final String HOST = "www.premiumize.me";

    /** The app's client id (its placeholder constant in premiumize.cpp). */
    public static final String CLIENT_ID = "PLAYET_PM_CLIENT_ID";

    /** Folders, files and transfers by id; a folder or file in the root has folder "". */
    private final Map<String, Map<String, Object>> folders = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> files = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> transfers = new LinkedHashMap<>();
    private final List<Object> hosts;
    private final Set<String> tokens = new HashSet<>();
    /** Polls seen per device code. */
    private final Map<String, Integer> polls = new HashMap<>();

    public PremiumizeStub() {
        Map<String, Object> d = (Map<String, Object>) StubServer.readData("premiumize.json");
        tokens.add((String) d.get("token"));
        hosts = (List<Object>) d.get("hosts");
        for (String k : new String[]{"folders", "files", "transfers"})
            for (Object o : (List<Object>) d.get(k))
                (k.equals("folders") ? folders : k.equals("files") ? files : transfers).put((String) ((Map<String, Object>) o).get("id"), (Map<String, Object>) o);
    }

    private static StubServer.Reply ok(Map<String, Object> out) {
        out.put("status", "success");
        return StubServer.Reply.json(out);
    }

    private static StubServer.Reply fail(String message) {
        return StubServer.Reply.json(Map.of("status", "error", "message", message));
    }

    @Override
    public synchronized StubServer.Reply serve(StubServer.Request r) {
        if (r.path.equals("/token") && r.method.equals("POST")) return token(RealDebridStub.form(r.body));
        if (!r.path.startsWith("/api/")) return StubServer.Reply.notFound();
        // Only a bearer token from the request is checked. The Premiumize API also accepts an
        // apikey parameter, which gets 401 here.
        if (!tokens.contains(RealDebridStub.bearer(r))) return StubServer.Reply.json(401, Map.of("status", "error", "message", "Not logged in."));
        Map<String, String> in = r.method.equals("POST") ? RealDebridStub.form(r.body) : r.query;
        String id = in.getOrDefault("id", "");
        Map<String, Object> out = new LinkedHashMap<>();
        switch (r.method + " " + r.path.substring(5)) {
            case "GET transfer/list":
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> t : transfers.values()) {
                    Map<String, Object> v = new LinkedHashMap<>();
                    for (String k : new String[]{"id", "name", "status", "progress"}) v.put(k, t.get(k));
                    v.put("message", "finished".equals(t.get("status")) ? "Download finished." : "Downloading");
                    v.put("src", "magnet:?xt=urn:btih:" + t.get("hash") + "&dn=" + t.get("name"));
                    v.put("folder_id", t.get("folder"));
                    v.put("file_id", t.get("file"));
                    list.add(v);
                }
                out.put("transfers", list);
                return ok(out);
            case "POST transfer/delete":
                return transfers.remove(id) == null ? fail("Transfer not found") : ok(out);
            case "POST transfer/directdl":
                // The cache is the finished transfers: a torrent is cached when one has its hash.
                String src = in.getOrDefault("src", "").toLowerCase();
                for (Map<String, Object> t : transfers.values()) {
                    if (!"finished".equals(t.get("status")) || !src.contains("btih:" + t.get("hash"))) continue;
                    List<Object> cached = new ArrayList<>();
                    for (Map<String, Object> f : files.values())
                        if (f.get("id").equals(t.get("file")) || inFolder(f.get("folder"), t.get("folder"))) {
                            Map<String, Object> v = file(f), c = new LinkedHashMap<>();
                            c.put("path", t.get("name") + "/" + f.get("name"));
                            for (String k : new String[]{"size", "link", "stream_link", "transcode_status"}) c.put(k, v.get(k));
                            cached.add(c);
                        }
                    out.put("content", cached);
                    return ok(out);
                }
                return fail("Not in cache");
            case "GET folder/list":
                if (!id.isEmpty() && !folders.containsKey(id)) return fail("Folder not found");
                List<Object> content = new ArrayList<>();
                for (Map<String, Object> f : folders.values())
                    if (id.equals(f.get("parent"))) content.add(Map.of("id", f.get("id"), "name", f.get("name"), "type", "folder", "created_at", 1704067200));
                for (Map<String, Object> f : files.values())
                    if (id.equals(f.get("folder"))) content.add(file(f));
                out.put("content", content);
                out.put("name", id.isEmpty() ? "root" : folders.get(id).get("name"));
                out.put("parent_id", id.isEmpty() ? null : folders.get(id).get("parent"));
                out.put("folder_id", id);
                return ok(out);
            case "POST folder/delete":
                if (!folders.containsKey(id)) return fail("Folder not found");
                deleteFolder(id);
                return ok(out);
            case "GET item/details":
                return files.containsKey(id) ? ok(file(files.get(id))) : fail("File not found");
            case "POST item/delete":
                return files.remove(id) == null ? fail("File not found") : ok(out);
            case "GET services/list":
                out.put("directdl", hosts);
                out.put("cache", hosts);
                out.put("queue", List.of());
                out.put("aliases", Map.of());
                return StubServer.Reply.json(out);
            default:
                return StubServer.Reply.notFound();
        }
    }

    private StubServer.Reply token(Map<String, String> in) {
        if (!CLIENT_ID.equals(in.get("client_id"))) return StubServer.Reply.json(400, Map.of("error", "invalid_client"));
        Map<String, Object> out = new LinkedHashMap<>();
        if ("device_code".equals(in.get("response_type"))) {
            String device = RealDebridStub.code(32);
            polls.put(device, 0);
            out.put("device_code", device);
            out.put("user_code", RealDebridStub.code(6));
            out.put("verification_uri", "https://www.premiumize.me/device");
            out.put("expires_in", 600);
            out.put("interval", 5);
            return StubServer.Reply.json(out);
        }
        if (!"device_code".equals(in.get("grant_type"))) return StubServer.Reply.json(400, Map.of("error", "unsupported_grant_type"));
        Integer n = polls.computeIfPresent(in.getOrDefault("code", ""), (k, v) -> v + 1);
        if (n == null) return StubServer.Reply.json(400, Map.of("error", "invalid_grant"));
        if (n == 1) return StubServer.Reply.json(400, Map.of("error", "authorization_pending"));
        polls.remove(in.get("code"));
        String token = RealDebridStub.code(32);
        tokens.add(token);
        out.put("access_token", token);
        out.put("token_type", "Bearer");
        out.put("expires_in", 315360000);
        out.put("scope", null);
        return StubServer.Reply.json(out);
    }

    /** A file as folder/list and item/details show it; videos have a stream link. */
    private static Map<String, Object> file(Map<String, Object> f) {
        String name = (String) f.get("name");
        boolean video = name.matches(".*\\.(mkv|mp4|avi)");
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("id", f.get("id"));
        v.put("name", name);
        v.put("type", "file");
        v.put("size", f.get("size"));
        v.put("created_at", 1704067200);
        v.put("folder_id", f.get("folder"));
        v.put("mime_type", name.endsWith(".mp4") ? "video/mp4" : video ? "video/x-matroska" : "text/plain");
        v.put("transcode_status", video ? "finished" : "not_applicable");
        v.put("link", "https://cdn.premiumize.me/dl/" + f.get("id") + "/" + name);
        v.put("stream_link", video ? "https://cdn.premiumize.me/stream/" + f.get("id") + "/index.m3u8" : null);
        return v;
    }

    /** Whether folder id lies in (or is) folder top. */
    private boolean inFolder(Object id, Object top) {
        for (; id != null && !"".equals(id); id = folders.containsKey(id) ? folders.get(id).get("parent") : null)
            if (id.equals(top)) return true;
        return false;
    }

    /** Removes a folder with everything in it. */
    private void deleteFolder(String id) {
        folders.remove(id);
        files.values().removeIf(f -> id.equals(f.get("folder")));
        for (String sub : new ArrayList<>(folders.keySet()))
            if (folders.containsKey(sub) && id.equals(folders.get(sub).get("parent"))) deleteFolder(sub);
    }
}
