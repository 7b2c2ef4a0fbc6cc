// Server stand-in (test side): the scraper-script host, scrapers.syrevia.app, the default of the
// scraper URL setting. It serves the script's files from stubs/data/scraper/ (scraper.json and the
// scraper configs it names, which point at the torrent index stand-in); any other path is 404.
package stubs;

import java.nio.file.Files;
import java.nio.file.Path;

public final class ScraperScriptStub implements StubServer.Service {

    public static final String HOST = "scrapers.syrevia.app";

    @Override
    public StubServer.Reply serve(StubServer.Request r) throws Exception {
        Path file = StubServer.data("scraper").resolve(r.path.substring(1)).normalize();
        // Only GET passes, so a HEAD request gets 404 here, although HTTP servers answer HEAD for
        // any resource they serve by GET.
        if (!r.method.equals("GET") || !file.startsWith(StubServer.data("scraper")) || !Files.isRegularFile(file))
            return StubServer.Reply.notFound();
        return new StubServer.Reply(200, "application/json", Files.readAllBytes(file));
    }
}
