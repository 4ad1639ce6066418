/*
 * Stand-in for guide-host.example, the XMLTV guide host of PlaylistGuideRepository: a request for
 * <name>.gz (dl/carnage_epg_low_cache.xml.gz) is answered with files/guide-host.example/<name>
 * gzipped at request time, its programme times moved by whole days so that the template's
 * 2000-01-01 becomes today (UTC) and the listings are current on any day.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

final class GuideHost implements HttpHandler {
    private static final Pattern TIME = Pattern.compile("(start|stop)=\"(\\d{14})");
    private static final DateTimeFormatter XMLTV = DateTimeFormatter.ofPattern("uuuuMMddHHmmss");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File file = new File(new File(StubServers.FILES, "guide-host.example"),
                exchange.getRequestURI().getPath().replaceFirst("\\.gz$", ""));
        if (!file.isFile()) {
            StubServers.serveFile(exchange, file);
            return;
        }
        long days = LocalDate.now(ZoneOffset.UTC).toEpochDay() - LocalDate.of(2000, 1, 1).toEpochDay();
        Matcher time = TIME.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        StringBuffer xml = new StringBuffer();
        while (time.find()) {
            time.appendReplacement(xml, time.group(1) + "=\""
                    + LocalDateTime.parse(time.group(2), XMLTV).plusDays(days).format(XMLTV));
        }
        time.appendTail(xml);
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
            out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
        }
        StubServers.send(exchange, 200, "application/gzip", gzipped.toByteArray());
    }
}
