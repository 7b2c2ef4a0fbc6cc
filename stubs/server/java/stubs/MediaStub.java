// Server stand-in (test side): the file hosts the debrid services' download links point at
// (download.real-debrid.com, cdn.premiumize.me, ...). Every path answers with one generated
// Matroska file, no fetched media: two minutes long, two audio tracks (English "Stereo Mix",
// German "Kommentar") holding a one-second silent intro of 8 kHz 16-bit PCM, and an English text
// track with a line every ten seconds. Robolectric's audio track takes audio at once rather than
// in real time, so the audio is kept short: past it the player keeps time by its own clock. A cue
// per cluster makes the file seekable. A Range request gets the whole file with 200, which the
// player's HTTP source skips into.
package stubs;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class MediaStub implements StubServer.Service {

    public static final String[] HOSTS = {"download.real-debrid.com", "cdn.premiumize.me", "download.alldebrid.com", "store-1.torbox.app"};
    /** Length in ms, and of a cluster. */
    public static final int DURATION_MS = 120000, CLUSTER_MS = 5000;
    private static final int RATE = 8000;
    private static byte[] file;

    @Override
    public StubServer.Reply serve(StubServer.Request r) {
        // The method and path are never looked at. A HEAD request also gets the whole body, where
        // HTTP sends none for HEAD, and a link whose name ends in .mp4 still gets Matroska bytes
        // and the Matroska type.
        return new StubServer.Reply(200, "video/x-matroska", file());
    }

    public static synchronized byte[] file() {
        if (file != null) return file;
        byte[] tracks = el(0x1654AE6B, cat(audio(1, "eng", "Stereo Mix"), audio(2, "ger", "Kommentar"),
                el(0xAE, cat(uint(0xD7, 3), uint(0x73C5, 3), uint(0x83, 17), str(0x86, "S_TEXT/UTF8"), str(0x22B59C, "eng"), str(0x536E, "English")))));
        byte[] info = el(0x1549A966, cat(uint(0x2AD7B1, 1000000), el(0x4489, ByteBuffer.allocate(8).putDouble(DURATION_MS).array())));
        ByteArrayOutputStream clusters = new ByteArrayOutputStream(), cues = new ByteArrayOutputStream();
        int n = DURATION_MS / CLUSTER_MS;
        // Cues are written before the clusters, so their size is known first: each cue has the
        // same size, and so has each cluster.
        byte[][] cluster = new byte[n][];
        for (int c = 0; c < n; c++) cluster[c] = cluster(c * CLUSTER_MS);
        int cueSize = cue(0, 0).length, headSize = info.length + tracks.length + 12 + n * cueSize;
        long offset = headSize;
        for (int c = 0; c < n; c++) {
            cues.writeBytes(cue(c * CLUSTER_MS, offset));
            offset += cluster[c].length;
        }
        for (byte[] b : cluster) clusters.writeBytes(b);
        byte[] segment = cat(info, tracks, el(0x1C53BB6B, cues.toByteArray()), clusters.toByteArray());
        byte[] ebml = el(0x1A45DFA3, cat(uint(0x4286, 1), uint(0x42F7, 1), uint(0x42F2, 4), uint(0x42F3, 8), str(0x4282, "matroska"), uint(0x4287, 4), uint(0x4285, 2)));
        return file = cat(ebml, el(0x18538067, segment));
    }

    private static byte[] audio(int number, String language, String name) {
        byte[] format = el(0xE1, cat(el(0xB5, ByteBuffer.allocate(8).putDouble(RATE).array()), uint(0x9F, 1), uint(0x6264, 16)));
        return el(0xAE, cat(uint(0xD7, number), uint(0x73C5, number), uint(0x83, 2), str(0x86, "A_PCM/INT/LIT"), str(0x22B59C, language), str(0x536E, name), format));
    }

    /** A cluster: in the first second 200 ms blocks of both audio tracks, and a three-second line every ten seconds. */
    private static byte[] cluster(int startMs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(uint(0xE7, startMs));
        for (int t = 0; t < CLUSTER_MS; t += 200) {
            for (int track = 1; track <= 2 && startMs + t < 1000; track++) out.writeBytes(el(0xA3, block(track, t, new byte[RATE * 2 / 5])));
            if ((startMs + t) % 10000 == 0) {
                byte[] text = ("Line " + (startMs + t) / 10000).getBytes(StandardCharsets.UTF_8);
                out.writeBytes(el(0xA0, cat(el(0xA1, block(3, t, text)), uint(0x9B, 3000))));
            }
        }
        return el(0x1F43B675, out.toByteArray());
    }

    private static byte[] block(int track, int relativeMs, byte[] data) {
        return cat(new byte[]{(byte) (0x80 | track), (byte) (relativeMs >> 8), (byte) relativeMs, (byte) 0x80}, data);
    }

    private static byte[] cue(int timeMs, long clusterPosition) {
        return el(0xBB, cat(el(0xB3, be(timeMs, 4)), el(0xB7, cat(uint(0xF7, 3), el(0xF1, be(clusterPosition, 8))))));
    }

    /** An element: its id, its size as an 8-byte vint, then the data. */
    private static byte[] el(int id, byte[] data) {
        int idLength = id > 0xFFFFFF ? 4 : id > 0xFFFF ? 3 : id > 0xFF ? 2 : 1;
        byte[] size = be(data.length, 8);
        size[0] = 1;
        return cat(be(id, idLength), size, data);
    }

    private static byte[] uint(int id, long value) {
        return el(id, be(value, 4));
    }

    private static byte[] str(int id, String value) {
        return el(id, value.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] be(long value, int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) b[i] = (byte) (value >> (8 * (length - 1 - i)));
        return b;
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }
}
