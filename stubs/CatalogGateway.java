/*
 * Stand-in for catalog.example's channel gateway scripts (tv/gateway.php, gateway-network.php,
 * gateway-sac.php, gateway-priority.php and gateway-nfl.php with ?c=<channel id>, as
 * CatalogRepository.gatewayUrl builds them): each answers with a live HLS media playlist, the same
 * for every channel. Its window slides with the wall clock over the segments that
 * files/media.example/tv/live/index.m3u8 lists, played in a loop that restarts with a
 * discontinuity; the segments are media.example's files. Other catalog.example paths are answered
 * from files/catalog.example/.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

final class CatalogGateway implements HttpHandler {
    private static final File TEMPLATE = new File(StubServers.FILES, "media.example/tv/live/index.m3u8");
    /** A minute of live window, so a 30 s rewind stays inside it. */
    private static final long WINDOW_MS = 60_000;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        if (!uri.getPath().matches("/tv/gateway(-network|-sac|-priority|-nfl)?\\.php")) {
            StubServers.serveFile(exchange, new File(new File(StubServers.FILES, "catalog.example"), uri.getPath()));
        } else if (uri.getRawQuery() == null || !uri.getRawQuery().matches("c=[0-9]+")) {
            StubServers.send(exchange, 404, "text/plain", "Unknown channel".getBytes(StandardCharsets.UTF_8));
        } else {
            StubServers.send(exchange, 200, "application/vnd.apple.mpegurl",
                    live(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Segment n (counted from the epoch in segment steps) is the template's segment n % count. */
    private static String live(long now) throws IOException {
        List<String> lines = Files.readAllLines(TEMPLATE.toPath());
        List<String> segments = new ArrayList<>();
        String target = "";
        double seconds = 0;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith("#EXT-X-TARGETDURATION:")) target = lines.get(i);
            if (lines.get(i).startsWith("#EXTINF:")) {
                seconds += Double.parseDouble(lines.get(i).substring(8).split(",")[0]);
                segments.add(lines.get(i) + "\n" + lines.get(i + 1));
            }
        }
        int count = segments.size();
        long step = Math.round(seconds * 1000 / count);
        long last = now / step - 1;
        long first = last - WINDOW_MS / step + 1;
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n").append(target)
                .append("\n#EXT-X-MEDIA-SEQUENCE:").append(first)
                .append("\n#EXT-X-DISCONTINUITY-SEQUENCE:").append(first / count)
                .append("\n#EXT-X-PROGRAM-DATE-TIME:").append(Instant.ofEpochMilli(first * step)).append('\n');
        for (long n = first; n <= last; n++) {
            if (n > first && n % count == 0) playlist.append("#EXT-X-DISCONTINUITY\n");
            playlist.append(segments.get((int) (n % count))).append('\n');
        }
        return playlist.toString();
    }
}
