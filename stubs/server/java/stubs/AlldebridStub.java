// Server stand-in (test side): AllDebrid API v4 (api.alldebrid.com/v4). The PIN sign-in
// (pin/get, pin/check) and the calls the app makes: magnet/status, magnet/delete, user/links,
// user/links/delete, link/unlock and hosts/domains. One account of magnets and saved links, seeded
// from stubs/data/alldebrid.json, held in memory and changed by the calls; a PIN is activated on
// its second check.
package stubs;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class AlldebridStub implements StubServer.Service {

    public static final String HOST = "api.alldebrid.com";

    /** The app's agent name (its placeholder constant in alldebrid.cpp). */
    public static final String AGENT = "PLAYET_AD_AGENT";

    /** Magnets by id: {id, filename, hash, status "Ready"|"Downloading", progress (percent), files}. */
    private final Map<String, Map<String, Object>> magnets = new LinkedHashMap<>();
    /** Saved links by link: {link, filename, size, host}. */
    private final Map<String, Map<String, Object>> links = new LinkedHashMap<>();
    private final List<Object> hosts;
    private final Set<String> keys = new HashSet<>();
    /** Checks seen per PIN check code: {pin, count}. */
    private final Map<String, Object[]> pins = new HashMap<>();

    public AlldebridStub() {
        Map<String, Object> d = (Map<String, Object>) StubServer.readData("alldebrid.json");
        keys.add((String) d.get("apikey"));
        hosts = (List<Object>) d.get("hosts");
        for (Object o : (List<Object>) d.get("magnets")) magnets.put(String.valueOf(((Map<String, Object>) o).get("id")), (Map<String, Object>) o);
        for (Object o : (List<Object>) d.get("links")) links.put((String) ((Map<String, Object>) o).get("link"), (Map<String, Object>) o);
    }

    private static StubServer.Reply ok(Object data) {
        return StubServer.Reply.json(Map.of("status", "success", "data", data));
    }

    private static StubServer.Reply fail(int status, String code, String message) {
        return StubServer.Reply.json(status, Map.of("status", "error", "error", Map.of("code", code, "message", message)));
    }

    @Override
    public synchronized StubServer.Reply serve(StubServer.Request r) {
        if (!r.path.startsWith("/v4/")) return StubServer.Reply.notFound();
        if (!AGENT.equals(r.query.get("agent"))) return fail(400, "AUTH_MISSING_AGENT", "You must send a meaningful agent parameter");
        String p = r.path.substring(4), id = r.query.getOrDefault("id", ""), link = r.query.getOrDefault("link", "");
        if (p.equals("pin/get")) {
            String pin = RealDebridStub.code(4), check = RealDebridStub.code(40);
            pins.put(check, new Object[]{pin, 0});
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("pin", pin);
            out.put("check", check);
            // Only reported: a PIN in this stub never lapses and stays valid until its second
            // check, while the API's PINs expire after that many seconds.
            out.put("expires_in", 600);
            out.put("user_url", "https://alldebrid.com/pin/?pin=" + pin);
            out.put("base_url", "https://alldebrid.com/pin/");
            out.put("check_url", "https://api.alldebrid.com/v4/pin/check?agent=" + AGENT + "&check=" + check + "&pin=" + pin);
            return ok(out);
        }
        if (p.equals("pin/check")) {
            Object[] pin = pins.get(r.query.getOrDefault("check", ""));
            if (pin == null || !pin[0].equals(r.query.get("pin"))) return fail(400, "PIN_INVALID", "The pin is invalid");
            pin[1] = (Integer) pin[1] + 1;
            if ((Integer) pin[1] == 1) return ok(Map.of("activated", false, "expires_in", 590));
            pins.remove(r.query.get("check"));
            String key = RealDebridStub.code(20);
            keys.add(key);
            return ok(Map.of("activated", true, "apikey", key, "expires_in", 580));
        }
        String key = RealDebridStub.bearer(r).isEmpty() ? r.query.getOrDefault("apikey", "") : RealDebridStub.bearer(r);
        if (!keys.contains(key)) return fail(401, "AUTH_BAD_APIKEY", "The auth apikey is invalid");
        switch (p) {
            case "magnet/status":
                if (!id.isEmpty())
                    return magnets.containsKey(id) ? ok(Map.of("magnets", magnet(magnets.get(id)))) : fail(400, "MAGNET_INVALID_ID", "This magnet ID does not exists or is invalid");
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> m : magnets.values()) list.add(magnet(m));
                return ok(Map.of("magnets", list));
            case "magnet/delete":
                return magnets.remove(id) == null ? fail(400, "MAGNET_INVALID_ID", "This magnet ID does not exists or is invalid")
                        : ok(Map.of("message", "Magnet was successfully deleted"));
            case "user/links":
                return ok(Map.of("links", new ArrayList<>(links.values())));
            case "user/links/delete":
                return links.remove(link) == null ? fail(400, "LINK_NOT_SAVED", "This link is not saved")
                        : ok(Map.of("message", "Link was successfully deleted"));
            case "link/unlock":
                return unlock(link);
            case "hosts/domains":
                return ok(Map.of("hosts", hosts, "streams", List.of(), "redirectors", List.of()));
            default:
                return StubServer.Reply.notFound();
        }
    }

    /** The link of a magnet's file, which unlock turns into a download URL. */
    private static String fileLink(Map<String, Object> m, int k) {
        return "https://alldebrid.com/f/M" + m.get("id") + "F" + k;
    }

    /** A magnet as magnet/status shows it: size, downloaded bytes and links come from its files. */
    private static Map<String, Object> magnet(Map<String, Object> m) {
        List<Object> files = (List<Object>) m.get("files"), out = new ArrayList<>();
        boolean ready = "Ready".equals(m.get("status"));
        long size = 0;
        for (int k = 0; k < files.size(); k++) {
            Map<String, Object> f = (Map<String, Object>) files.get(k);
            size += ((Number) f.get("size")).longValue();
            if (ready) out.add(Map.of("link", fileLink(m, k), "filename", f.get("filename"), "size", f.get("size"),
                    "files", List.of(Map.of("n", f.get("filename"), "s", f.get("size")))));
        }
        Map<String, Object> v = new LinkedHashMap<>();
        for (String k : new String[]{"id", "filename", "hash", "status"}) v.put(k, m.get(k));
        v.put("statusCode", ready ? 4 : 1);
        v.put("size", size);
        v.put("downloaded", size * ((Number) m.get("progress")).longValue() / 100);
        // Uploaded bytes, seeders, speeds and both timestamps are fixed numbers in this stub,
        // whatever the magnet; the API reports each torrent's own figures.
        v.put("uploaded", 0);
        v.put("seeders", ready ? 0 : 12);
        v.put("downloadSpeed", ready ? 0 : 1048576);
        v.put("uploadSpeed", 0);
        v.put("uploadDate", 1704067200);
        v.put("completionDate", ready ? 1704070800 : 0);
        v.put("links", out);
        return v;
    }

    /** Unlocks a magnet file link, a saved link or a link of a supported hoster. */
    private StubServer.Reply unlock(String link) {
        String name = null;
        Object size = 0;
        for (Map<String, Object> m : magnets.values()) {
            List<Object> files = (List<Object>) m.get("files");
            for (int k = 0; k < files.size(); k++)
                if ("Ready".equals(m.get("status")) && link.equals(fileLink(m, k))) {
                    name = (String) ((Map<String, Object>) files.get(k)).get("filename");
                    size = ((Map<String, Object>) files.get(k)).get("size");
                }
        }
        if (links.containsKey(link)) {
            name = (String) links.get(link).get("filename");
            size = links.get(link).get("size");
        }
        URI u = URI.create(link.isEmpty() ? "x:" : link);
        String host = u.getHost() == null ? "" : u.getHost().replaceFirst("^www\\.", "");
        // A link on a supported host is unlocked from its text alone: the file takes the last path
        // segment as its name and size stays 0. The stub contacts no hoster, where the service
        // gets the file's real name and size from it.
        if (name == null && hosts.contains(host) && u.getPath() != null && u.getPath().length() > 1)
            name = u.getPath().substring(u.getPath().lastIndexOf('/') + 1);
        if (name == null) return fail(400, "LINK_HOST_NOT_SUPPORTED", "This host or link is not supported");
        String id = RealDebridStub.code(12).toLowerCase();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("link", "https://download.alldebrid.com/dl/" + id + "/" + name);
        out.put("host", host.isEmpty() ? "alldebrid" : host);
        out.put("filename", name);
        out.put("streaming", List.of());
        out.put("paws", false);
        out.put("filesize", size);
        out.put("id", id);
        return ok(out);
    }
}
