// Stand-in harness (test side): one local HTTP server on 127.0.0.1 that plays every outside
// service the app calls. Each service host has a handler (a Service); start() also routes every
// http/https URL the app opens to this server, so product code keeps its real URLs.
//
// Routing needs the JDK's own http handler (sun.net.www.protocol.http.Handler): javac and the
// test JVM need --add-exports java.base/sun.net.www.protocol.http=ALL-UNNAMED.
// Seed files are read from the folder named by the system property "stubs.data", by default
// stubs/data relative to the working directory (the project root under Maven).
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StubServer {

    /**
     * A service stand-in: answers the requests sent to one original host.
     */
    public interface Service {
        Reply serve(Request r) throws Exception;
    }

    /**
     * One request as the app sent it.
     */
    public static final class Request {
        public final String method, host, path, body;
        public final Map<String, String> query;
        public final Headers headers;
        /** The caller's address. */
        public final String client;

        Request(String method, String host, String path, Map<String, String> query, Headers headers, String body, String client) {
            this.method = method;
            this.client = client;
            this.host = host;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        /** First value of a request header, or null. */
        public String header(String name) {
            return headers.getFirst(name);
        }

        /** The body as a JSON object (empty when there is no body). */
        public Map<String, Object> json() {
            return Json.object(body);
        }
    }

    /**
     * A reply: status, content type and body.
     */
    public static final class Reply {
        public final int status;
        public final String type;
        public final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply json(int status, Object value) {
            return new Reply(status, "application/json", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        public static Reply json(Object value) {
            return json(200, value);
        }

        public static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply notFound() {
            return json(404, Map.of("error", "not found"));
        }
    }

    private static StubServer instance;

    private final HttpServer server;
    private final Map<String, Service> services = new ConcurrentHashMap<>();

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
    }

    /**
     * Start the server and the URL routing, once per JVM; later calls return the same instance.
     * @return The server
     */
    public static synchronized StubServer start() {
        if (instance != null) return instance;
        try {
            StubServer s = new StubServer();
            // Started from a daemon thread, so the dispatcher thread is a daemon and never keeps
            // the JVM alive.
            Thread t = new Thread(s.server::start);
            t.setDaemon(true);
            t.start();
            t.join();
            s.register(LicenseStub.HOST, new LicenseStub());
            s.register(TmdbStub.HOST, new TmdbStub());
            s.register(TraktStub.HOST, new TraktStub());
            s.register(TmdbStub.IMAGE_HOST, TmdbStub::image);
            s.register(TmdbStub.FLAGS_HOST, TmdbStub::flag);
            s.register(TorboxStub.HOST, new TorboxStub());
            s.register(OffcloudStub.HOST, new OffcloudStub());
            s.register(EasyDebridStub.HOST, new EasyDebridStub());
            s.register(DevAuthStub.HOST, new DevAuthStub());
            s.register(RealDebridStub.HOST, new RealDebridStub());
            s.register(PremiumizeStub.HOST, new PremiumizeStub());
            s.register(AlldebridStub.HOST, new AlldebridStub());
            s.register(ScraperScriptStub.HOST, new ScraperScriptStub());
            s.register(TorrentIndexStub.HOST, new TorrentIndexStub());
            s.register(OrionStub.HOST, new OrionStub());
            s.register(Addic7edStub.HOST, new Addic7edStub());
            for (String host : MediaStub.HOSTS) s.register(host, new MediaStub());
            for (String host : IpEchoStub.HOSTS) s.register(host, new IpEchoStub());
            System.setProperty("stubs.port", Integer.toString(s.port()));
            installRouting();
            instance = s;
            return s;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The local port. */
    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * Register the stand-in for an original host name, such as "api.trakt.tv".
     */
    public StubServer register(String host, Service s) {
        services.put(host.toLowerCase(), s);
        return this;
    }

    /**
     * The folder of seed files.
     */
    public static Path data(String file) {
        return Path.of(System.getProperty("stubs.data", "stubs/data"), file);
    }

    /**
     * Read a seed file as a JSON value.
     */
    public static Object readData(String file) {
        try {
            return Json.parse(Files.readString(data(file)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            // The path is /<original host><original path>
            String raw = ex.getRequestURI().getRawPath();
            int slash = raw.indexOf('/', 1);
            String host = (slash < 0 ? raw.substring(1) : raw.substring(1, slash)).toLowerCase();
            String path = URLDecoder.decode(slash < 0 ? "/" : raw.substring(slash), StandardCharsets.UTF_8);
            Map<String, String> query = new LinkedHashMap<>();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null && !q.isEmpty()) {
                for (String pair : q.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Service s = services.get(host);
            reply = s == null ? Reply.notFound()
                    : s.serve(new Request(ex.getRequestMethod(), host, path, query, ex.getRequestHeaders(), body,
                    ex.getRemoteAddress().getAddress().getHostAddress()));
            if (reply == null) reply = Reply.notFound();
        } catch (Exception e) {
            reply = Reply.json(500, Map.of("error", String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        boolean empty = reply.body.length == 0 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    /**
     * Send every http and https URL to this server. The factory may be set once per JVM only; if
     * it is already set (another class loader started a server), the port is read from the
     * system property "stubs.port" at each connection, so the latest server takes the traffic.
     */
    private static void installRouting() {
        URLStreamHandler plain = new sun.net.www.protocol.http.Handler();
        URLStreamHandler routed = new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return openConnection(u, Proxy.NO_PROXY);
            }

            @Override
            protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                String file = u.getFile().isEmpty() ? "/" : u.getFile();
                // The request always goes out through the JDK's plain http handler, so an https
                // URL yields a plain HttpURLConnection with no TLS instead of an
                // HttpsURLConnection; code that casts the connection or reads its certificates
                // behaves differently from a real https call.
                URL local = new URL(null, "http://127.0.0.1:" + System.getProperty("stubs.port") + "/" + u.getHost() + file, plain);
                return local.openConnection(Proxy.NO_PROXY);
            }
        };
        try {
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") || protocol.equals("https") ? routed : null);
        } catch (Error alreadySet) {
            // Set by an earlier start() in another class loader; it reads the same property.
        }
    }
}
