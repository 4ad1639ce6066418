/*
 * Stand-in for catalog.example's channel gateway scripts (tv/gateway.php, gateway-network.php,
 * gateway-sac.php, gateway-priority.php and gateway-nfl.php with ?c=<channel id>, as
 * CatalogRepository.gatewayUrl builds them): each answers with a live HLS media playlist, the same
 * for every channel. Its window slides with the wall clock over the segments that
 * files/media.example/tv/live/index.m3u8 lists, played in a loop that restarts with a
 * discontinuity; the segments are media.example's files. While a test asks for it
 * (StubServers.serveGuide), the guide scripts (tv/curry-guide.php, tv/tv-curry-guide.json) answer
 * a guide made at request time from the served tv/channels.json: for each channel "NAME now"
 * (an hour from the given start), "NAME next" (the hour after) and "NAME tomorrow" (1:00 to 2:00
 * tomorrow). tv/curry-playback-map.json is the app's own bundled map. Other catalog.example paths
 * are answered from files/catalog.example/.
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
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CatalogGateway implements HttpHandler {
    private static final File TEMPLATE = new File(StubServers.FILES, "media.example/tv/live/index.m3u8");
    /** A minute of live window, so a 30 s rewind stays inside it. */
    private static final long WINDOW_MS = 60_000;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String guideStart = System.getProperty(StubServers.GUIDE_START);
        if (uri.getPath().matches("/tv/(curry-guide\\.php|tv-curry-guide\\.json)") && guideStart != null) {
            StubServers.send(exchange, 200, "application/json", guide(Long.parseLong(guideStart)));
        } else if (uri.getPath().equals("/tv/curry-playback-map.json")) {
            StubServers.serveFile(exchange, new File(StubServers.FILES.getAbsoluteFile().getParentFile().getParentFile(),
                    "src/main/assets/curry-playback-map.json"));
        } else if (!uri.getPath().matches("/tv/gateway(-network|-sac|-priority|-nfl)?\\.php")) {
            StubServers.serveFile(exchange, new File(new File(StubServers.FILES, "catalog.example"), uri.getPath()));
        } else if (uri.getRawQuery() == null || !uri.getRawQuery().matches("c=[0-9]+")) {
            StubServers.send(exchange, 404, "text/plain", "Unknown channel".getBytes(StandardCharsets.UTF_8));
        } else {
            StubServers.send(exchange, 200, "application/vnd.apple.mpegurl",
                    live(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] guide(long startMs) throws IOException {
        try {
            JSONArray catalog = new JSONArray(new String(Files.readAllBytes(
                    new File(StubServers.FILES, "catalog.example/tv/channels.json").toPath()), StandardCharsets.UTF_8));
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DATE, 1);
            tomorrow.set(Calendar.HOUR_OF_DAY, 1);
            tomorrow.set(Calendar.MINUTE, 0);
            long start = startMs / 1000, hour = 3600, late = tomorrow.getTimeInMillis() / 1000;
            JSONArray rows = new JSONArray();
            JSONObject programs = new JSONObject();
            for (int i = 0; i < catalog.length(); i++) {
                String id = catalog.getJSONObject(i).getString("sid"), name = catalog.getJSONObject(i).getString("n");
                rows.put(new JSONObject().put("i", i).put("id", id));
                programs.put(id, new JSONArray().put(program(start, name + " now"))
                        .put(program(start + hour, name + " next")).put(program(late, name + " tomorrow")));
            }
            return new JSONObject().put("generated", System.currentTimeMillis() / 1000).put("channels", rows)
                    .put("programs", programs).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    private static JSONObject program(long start, String title) throws JSONException {
        return new JSONObject().put("start", start).put("end", start + 3600).put("title", title);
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
