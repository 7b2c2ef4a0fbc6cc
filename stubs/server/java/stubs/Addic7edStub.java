// Server stand-in (test side): the subtitle site www.addic7ed.com, its pages computed from
// stubs/data/addic7ed.json. An episode page (/serie/Show_Name/season/episode/1) or a movie page
// (/movie/<id>) has a block per release version, each with an English and a French subtitle;
// /search.php lists the movies whose title the query holds. A subtitle (/updated/1/<id>/<n> or
// /original/<id>/<n>) is an SRT made from its page, and is sent only with the site's Referer, as
// the site does.
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public final class Addic7edStub implements StubServer.Service {

    public static final String HOST = "www.addic7ed.com";

    @SuppressWarnings("unchecked")
    private final Map<String, Object> seed = (Map<String, Object>) StubServer.readData("addic7ed.json");

    @Override
    @SuppressWarnings("unchecked")
    public StubServer.Reply serve(StubServer.Request r) {
        String[] p = r.path.substring(1).split("/");
        List<Map<String, Object>> shows = (List<Map<String, Object>>) seed.get("shows"), movies = (List<Map<String, Object>>) seed.get("movies");
        if (p[0].equals("search.php")) {
            StringBuilder page = new StringBuilder("<html><body><table class=\"tabel\">");
            String query = r.query.getOrDefault("search", "").toLowerCase();
            for (Map<String, Object> m : movies)
                if (query.contains(((String) m.get("title")).toLowerCase()))
                    page.append("<tr><td><a href=\"movie/").append(m.get("id")).append("\">").append(m.get("title")).append(" (").append(m.get("year")).append(")</a></td></tr>");
            return html(page.append("</table></body></html>").toString());
        }
        if (p[0].equals("serie") && p.length == 5) {
            for (int s = 0; s < shows.size(); s++) {
                Map<String, Object> show = shows.get(s);
                int season = Integer.parseInt(p[2]), episode = Integer.parseInt(p[3]);
                if (show.get("title").toString().replace(' ', '_').equals(p[1]) && season <= num(show.get("seasons")) && episode <= num(show.get("episodes")))
                    return html(page(String.format("%s - %02dx%02d - Episode %d", show.get("title"), season, episode, episode), (s + 1) * 10000 + season * 100 + episode));
            }
            return html("<html><body>Couldn't find any subs with the specified language. Filter ignored</body></html>");
        }
        if (p[0].equals("movie"))
            for (Map<String, Object> m : movies)
                if (String.valueOf(m.get("id")).equals(p[1])) return html(page(m.get("title") + " (" + m.get("year") + ")", num(m.get("id"))));
        if ((p[0].equals("updated") || p[0].equals("original")) && p.length >= 3) {
            if (!String.valueOf(r.header("Referer")).contains(HOST)) return StubServer.Reply.text(403, "");
            String id = p[p.length - 2], version = ((List<Object>) seed.get("versions")).get(Integer.parseInt(p[p.length - 1]) % 3).toString();
            StringBuilder srt = new StringBuilder();
            for (int i = 1; i <= 6; i++)
                srt.append(i).append("\n00:00:").append(String.format("%02d", i * 5)).append(",000 --> 00:00:").append(String.format("%02d", i * 5 + 3))
                        .append(",000\nSubtitle ").append(id).append(" ").append(version).append(" line ").append(i).append("\n\n");
            return new StubServer.Reply(200, "text/srt", srt.toString().getBytes(StandardCharsets.UTF_8));
        }
        return StubServer.Reply.notFound();
    }

    /** A subtitle page: the title, then per version a block with each language and its download. */
    @SuppressWarnings("unchecked")
    private String page(String title, int id) {
        StringBuilder page = new StringBuilder("<html><body><span class=\"titulo\">").append(title.replace("&", "&amp;")).append(" <small>Subtitle</small></span>");
        List<Object> versions = (List<Object>) seed.get("versions"), languages = (List<Object>) seed.get("languages");
        for (int v = 0; v < versions.size(); v++) {
            page.append("<table><tr><td class=\"NewsTitle\">Version ").append(versions.get(v)).append(", 0.00 MBs</td></tr>");
            for (int l = 0; l < languages.size(); l++)
                page.append("<tr><td class=\"language\">").append(languages.get(l)).append("</td><td><a class=\"buttonDownload\" href=\"")
                        .append(l == 0 ? "/updated/1/" : "/original/").append(id * 10 + l).append('/').append(v).append("\">Download</a></td></tr>");
            page.append("</table>");
        }
        return page.append("</body></html>").toString();
    }

    private static StubServer.Reply html(String page) {
        return new StubServer.Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static int num(Object o) {
        return ((Number) o).intValue();
    }
}
