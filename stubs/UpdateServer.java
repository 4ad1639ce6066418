/*
 * Stand-in for the app's update server on app-help.example: the release catalog the app reads
 * (/tv/curry-app.json) and the APK file a release names. It is not the real service: publish()
 * makes StubServers answer that host with a catalog of one release for the APK file it is given,
 * whose size and SHA-256 it computes from that file, and serves the file as it is at each request.
 */
package stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;

public final class UpdateServer {
    public static final String HOST = "app-help.example";
    private static final String CATALOG = "/tv/curry-app.json";

    private UpdateServer() {
    }

    /** Serves a catalog whose one release of packageName is apk, and apk at /tv/<its name>. */
    public static void publish(String packageName, long versionCode, String versionName, int minSdk, File apk)
            throws Exception {
        StringBuilder sha256 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()))) {
            sha256.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        String path = "/tv/" + apk.getName();
        byte[] catalog = String.format(Locale.ROOT, "{\"releases\":[{\"package\":\"%s\",\"versionCode\":%d,"
                        + "\"versionName\":\"%s\",\"minSdk\":%d,\"size\":%d,\"sha256\":\"%s\",\"url\":\"https://%s%s\"}]}",
                packageName, versionCode, versionName, minSdk, apk.length(), sha256, HOST, path)
                .getBytes(StandardCharsets.UTF_8);
        StubServers.start();
        StubServers.handle(HOST, exchange -> {
            String requested = exchange.getRequestURI().getPath();
            if (requested.equals(CATALOG)) StubServers.send(exchange, 200, "application/json", catalog);
            else if (requested.equals(path)) StubServers.serveFile(exchange, apk);
            else StubServers.send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        });
    }
}
