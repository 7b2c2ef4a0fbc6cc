// Server stand-in (test side): the EasyDebrid API (easydebrid.com/api/v1). One account, seeded from
// stubs/data/easydebrid.json. EasyDebrid keeps no cloud of its own; the app only checks the key
// through user/details (Bearer auth).
package stubs;

import java.util.Map;

public final class EasyDebridStub implements StubServer.Service {

    public static final String HOST = "easydebrid.com";

    /** The account's API key. */
    public final String apiKey;

    private final Map<String, Object> user;

    @SuppressWarnings("unchecked")
    public EasyDebridStub() {
        Map<String, Object> seed = (Map<String, Object>) StubServer.readData("easydebrid.json");
        apiKey = (String) seed.get("api_key");
        user = (Map<String, Object>) seed.get("user");
    }

    @Override
    public StubServer.Reply serve(StubServer.Request r) {
        if (!r.method.equals("GET") || !r.path.equals("/api/v1/user/details")) return StubServer.Reply.notFound();
        if (!("Bearer " + apiKey).equals(r.header("Authorization")))
            return StubServer.Reply.json(401, Map.of("error", "Unauthorized"));
        return StubServer.Reply.json(user);
    }
}
