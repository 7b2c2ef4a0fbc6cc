// Server stand-in (test side): torrentindex.example, the torrent index the stand-in scraper script
// points at. Pages are computed from the query (seed stubs/data/torrentindex.json): a query that
// starts with a known title finds a release per seeded quality, named from the title and the rest
// of the query (a year, S01E02 or a season pack S01). /search lists torrents (name, size, seeds,
// magnet), /files direct files (link, name, size).
package stubs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TorrentIndexStub implements StubServer.Service {

    public static final String HOST = "torrentindex.example";

    private final Map<String, Object> seed;

    @SuppressWarnings("unchecked")
    public TorrentIndexStub() {
        seed = (Map<String, Object>) StubServer.readData("torrentindex.json");
    }

    /** Lower case without accents or punctuation, words single-spaced. */
    static String words(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ").trim();
    }

    static String sha1(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
        return b.toString();
    }

    @Override
    @SuppressWarnings("unchecked")
    public StubServer.Reply serve(StubServer.Request r) throws Exception {
        boolean files = r.path.equals("/files");
        if (!r.method.equals("GET") || !files && !r.path.equals("/search")) return StubServer.Reply.notFound();
        String q = words(r.query.getOrDefault("q", ""));
        StringBuilder page = new StringBuilder("<html><body><h1>Results for " + q + "</h1>" + (files ? "<ul>" : "<table>"));
        for (Object t : (List<Object>) seed.get("titles")) {
            String title = words((String) t);
            if (!(q + " ").startsWith(title + " ")) continue;
            String rest = q.substring(title.length()).trim();
            Matcher ep = Pattern.compile("s(\\d+)e(\\d+)").matcher(rest), season = Pattern.compile("s(\\d+)").matcher(rest);
            boolean episode = ep.find(), pack = !episode && season.find();
            if (episode && ((List<Object>) seed.get("packs_only")).contains(t)) break;
            String tag = episode ? String.format("S%02dE%02d", Integer.parseInt(ep.group(1)), Integer.parseInt(ep.group(2)))
                    : pack ? String.format("S%02d", Integer.parseInt(season.group(1))) : rest.replaceAll("\\D", "");
            String base = title.replace(' ', '.') + (tag.isEmpty() ? "" : "." + tag);
            for (Object o : (List<Object>) seed.get(files ? "files" : "releases")) {
                Map<String, Object> rel = (Map<String, Object>) o;
                String name = base + "." + rel.get("quality") + "." + rel.get("tag") + (files ? ".mkv" : "-" + rel.get("group"));
                double mb = ((Number) rel.get("mb")).doubleValue() * (episode ? 0.25 : pack ? 2 : 1);
                String size = mb >= 1024 ? String.format(Locale.US, "%.2f GB", mb / 1024) : String.format(Locale.US, "%.0f MB", mb);
                page.append(files ? "<li><a class=\"file\" href=\"https://" + HOST + "/dl/" + sha1(name).substring(0, 12) + "/" + name + "\">" + name
                        + "</a> <span class=\"size\">" + size + "</span></li>"
                        : "<tr><td class=\"name\">" + name + "</td><td class=\"size\">" + size + "</td><td class=\"seeds\">" + rel.get("seeds")
                        + "</td><td><a href=\"magnet:?xt=urn:btih:" + sha1(name) + "&amp;dn=" + name + "\">Magnet</a></td></tr>");
            }
            break;
        }
        return new StubServer.Reply(200, "text/html; charset=utf-8", (page + (files ? "</ul>" : "</table>") + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
