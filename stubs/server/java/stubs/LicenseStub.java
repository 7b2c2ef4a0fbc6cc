// Server stand-in (test side): the app's own licence and device server. It always refuses the
// licence; device codes are issued but never authorised. State is held in memory.
package stubs;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LicenseStub implements StubServer.Service {

    public static final String HOST = "api.syrevia.app";

    private static final String BASE = "/playet/v1/";

    /** Licence requests per device uuid. */
    public static final Map<String, Integer> licenseRequests = new ConcurrentHashMap<>();

    /** Uploaded settings per device uuid. */
    public static final Map<String, Object> settings = new ConcurrentHashMap<>();

    /** Push tokens per device uuid. */
    public static final Map<String, String> tokens = new ConcurrentHashMap<>();

    /** Issued device codes and the number of polls each has seen. */
    private final Map<String, Integer> codes = new ConcurrentHashMap<>();

    private final SecureRandom random = new SecureRandom();

    @Override
    public StubServer.Reply serve(StubServer.Request r) {
        if (!r.method.equals("POST") || !r.path.startsWith(BASE)) return StubServer.Reply.notFound();
        Map<String, Object> in;
        try {
            in = r.json();
        } catch (RuntimeException e) {
            return StubServer.Reply.json(400, Map.of("error", "invalid JSON"));
        }
        String uuid = String.valueOf(in.get("uuid"));
        Map<String, Object> out = new LinkedHashMap<>();
        switch (r.path.substring(BASE.length())) {
            case "license":
                licenseRequests.merge(uuid, 1, Integer::sum);
                for (String k : new String[]{"valid", "error", "locked", "lifetime", "alpha", "beta"})
                    out.put(k, false);
                Map<?, ?> releases = (Map<?, ?>) StubServer.readData("releases.json");
                for (String k : new String[]{"version", "version_beta", "version_alpha"})
                    out.put(k, releases.get(k));
                out.put("message", "No active subscription for this device");
                break;
            case "device/code":
                String code;
                do {
                    StringBuilder b = new StringBuilder();
                    for (int i = 0; i < 8; i++)
                        b.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
                    code = b.toString();
                } while (codes.putIfAbsent(code, 0) != null);
                out.put("code", code);
                out.put("url", "https://syrevia.app/activate");
                out.put("expires_seconds", 600);
                out.put("refresh_interval_seconds", 5);
                break;
            case "device/token":
                Integer polls = codes.computeIfPresent(String.valueOf(in.get("code")), (k, n) -> n + 1);
                out.put("status", polls == null ? "invalid" : polls == 1 ? "pending" : "denied");
                break;
            case "settings":
                settings.put(uuid, in.getOrDefault("settings", Map.of()));
                out.put("success", true);
                break;
            case "token":
                tokens.put(uuid, String.valueOf(in.get("token")));
                out.put("success", true);
                break;
            case "logout":
                tokens.remove(uuid);
                out.put("success", true);
                break;
            default:
                return StubServer.Reply.notFound();
        }
        return StubServer.Reply.json(out);
    }
}
