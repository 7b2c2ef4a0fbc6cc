// Server stand-in (test side): devauth.app, the device sign-in host of TorBox, Offcloud and
// EasyDebrid. Seeded from stubs/data/devauth.json: the registered clients (id, secret, RSA public
// key) and, per service id, the seed file of the service account whose api_key it hands out.
// getCode starts a session and issues a code; the first checkCode poll of a session is pending,
// a later one authorises it and returns {"api_key"} RSA-OAEP (SHA-256, MGF1 SHA-256) encrypted
// with the client's public key, Base64. Sessions are held in memory.
package stubs;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public final class DevAuthStub implements StubServer.Service {

    public static final String HOST = "devauth.app";

    private final Map<String, Object> seed;

    /** Open sessions by refresh token: client_id, service_id, code and the polls seen. */
    public final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<>();

    private final SecureRandom random = new SecureRandom();

    @SuppressWarnings("unchecked")
    public DevAuthStub() {
        seed = (Map<String, Object>) StubServer.readData("devauth.json");
    }

    @Override
    public StubServer.Reply serve(StubServer.Request r) throws Exception {
        if (!r.method.equals("POST")) return StubServer.Reply.notFound();
        Map<String, Object> in = r.json();
        Map<String, Object> client = client(in);
        boolean start = r.path.equals("/api/getCode");
        if (!start && !r.path.equals("/api/checkCode")) return StubServer.Reply.notFound();
        if (client == null) return fail(401, "invalid client");
        String service = String.valueOf(in.get("service_id"));
        if (!((Map<?, ?>) seed.get("services")).containsKey(service)) return fail(404, "unknown service");
        Map<String, Object> out = new LinkedHashMap<>();
        if (start) {
            String code = token("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 8);
            String refresh = token("0123456789abcdef", 40);
            sessions.put(refresh, new ConcurrentHashMap<>(Map.of("client_id", client.get("id"), "service_id", service, "code", code, "polls", 0)));
            out.put("code", code);
            out.put("auth_url", seed.get("auth_url"));
            out.put("direct_url", seed.get("auth_url") + "?code=" + code);
            out.put("service_id", service);
            out.put("refresh_token", refresh);
            out.put("expires_in", 300);
            return StubServer.Reply.json(out);
        }
        String refresh = String.valueOf(in.get("refresh_token"));
        Map<String, Object> s = sessions.get(refresh);
        if (s == null || !s.get("client_id").equals(client.get("id")) || !s.get("service_id").equals(service))
            return fail(404, "unknown session");
        int polls = (Integer) s.merge("polls", 1, (a, b) -> (Integer) a + (Integer) b);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("auth_processed", polls > 1);
        if (polls > 1) {
            sessions.remove(refresh);
            data.put("auth_data", encrypt((String) client.get("public_key"), Json.write(Map.of("api_key", apiKey(service)))));
        }
        out.put("success", true);
        out.put("data", data);
        return StubServer.Reply.json(out);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> client(Map<String, Object> in) {
        for (Object o : (List<Object>) seed.get("clients")) {
            Map<String, Object> c = (Map<String, Object>) o;
            if (c.get("id").equals(in.get("client_id")) && c.get("secret").equals(in.get("client_secret"))) return c;
        }
        return null;
    }

    private String apiKey(String service) {
        Map<?, ?> account = (Map<?, ?>) StubServer.readData((String) ((Map<?, ?>) seed.get("services")).get(service));
        return (String) account.get("api_key");
    }

    private static String encrypt(String publicKey, String text) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private String token(String alphabet, int length) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return b.toString();
    }

    private static StubServer.Reply fail(int status, String error) {
        return StubServer.Reply.json(status, Map.of("success", false, "error", error));
    }
}
