/*
 * Stand-in for tv-service.example, the licence (Help activation) server: activation, status,
 * playlists (curry-playlists.php), library (curry-vod.php) and the channel lease
 * (curry-demand-9.php, curry-view-event.php). It knows no device, so it refuses every request,
 * whatever it carries, with 403 and the body of files/tv-service.example/refusal.json.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

final class LicenceServer implements HttpHandler {
    private static final File REFUSAL = new File(StubServers.FILES, "tv-service.example/refusal.json");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        StubServers.send(exchange, 403, "application/json", Files.readAllBytes(REFUSAL.toPath()));
    }
}
