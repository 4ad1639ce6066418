/*
 * Stand-in for site.api.espn.com, the scoreboard API of SportsRepository
 * (/apis/site/v2/sports/<sport>/<league>/scoreboard?dates=yyyyMMdd): each league answers from
 * files/site.api.espn.com/<path>.json, whose games are written on 2000-01-01 and are moved to the
 * requested date (today without one), so a schedule shows games on any day.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

final class Scoreboard implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File file = new File(new File(StubServers.FILES, "site.api.espn.com"), exchange.getRequestURI().getPath() + ".json");
        String query = String.valueOf(exchange.getRequestURI().getRawQuery());
        LocalDate date = query.matches("dates=[0-9]{8}")
                ? LocalDate.parse(query.substring(6), DateTimeFormatter.BASIC_ISO_DATE) : LocalDate.now(ZoneOffset.UTC);
        if (!file.isFile()) {
            StubServers.serveFile(exchange, file);
            return;
        }
        String games = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .replace("2000-01-01", date.toString())
                .replace("20000101", date.format(DateTimeFormatter.BASIC_ISO_DATE));
        StubServers.send(exchange, 200, "application/json", games.getBytes(StandardCharsets.UTF_8));
    }
}
