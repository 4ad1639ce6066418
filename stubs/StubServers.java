/*
 * Stand-in for the outside servers the app talks to (catalog, guide, sports, licence, media and
 * update hosts). It is not the real service: one HTTPS server on port 443 of the address that
 * stubs/hosts gives those names (the JVM reads that file through -Djdk.net.hosts.file), with a
 * self-signed certificate made by keytool, which this JVM is then told to trust. Each host
 * answers through the handler a test registered for it, else through its stand-in in STAND_INS,
 * else from the files under stubs/files/<host>/.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StubServers {
    public static final String[] HOSTS = {"catalog.example", "guide-host.example", "tv-service.example",
            "streaming.example", "media.example", "site.api.espn.com", "app-help.example"};
    public static final File FILES = new File(System.getProperty("stubs.dir", "stubs"), "files");
    static final String GUIDE_START = "stubs.guide.start";
    private static final char[] PASSWORD = "stubs-only".toCharArray();
    // Robolectric loads this class again in each sandbox: the server and its handlers are kept
    // in the JVM's system properties, so every copy of the class shares them.
    private static final Map<String, HttpHandler> HANDLERS = shared("stubs.handlers", new ConcurrentHashMap<>());
    private static final Map<String, HttpHandler> STAND_INS = Map.of("tv-service.example", new LicenceServer(),
            "catalog.example", new CatalogGateway(), "guide-host.example", new GuideHost(),
            "site.api.espn.com", new Scoreboard());

    private StubServers() {
    }

    @SuppressWarnings("unchecked")
    private static <T> T shared(String key, T initial) {
        synchronized (System.getProperties()) {
            Object value = System.getProperties().putIfAbsent(key, initial);
            return value == null ? initial : (T) value;
        }
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static void start() throws Exception {
        synchronized (System.getProperties()) {
            if (System.getProperties().get("stubs.server") == null) startServer();
        }
    }

    private static void startServer() throws Exception {
        File keystore = new File(System.getProperty("java.io.tmpdir"), "currytv-stubs.p12");
        if (!keystore.isFile()) makeKeystore(keystore);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOSTS[0]), 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newFixedThreadPool(8, runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", StubServers::dispatch);
        server.start();
        System.getProperties().put("stubs.server", server);
    }

    public static void stop() {
        synchronized (System.getProperties()) {
            Object server = System.getProperties().remove("stubs.server");
            if (server != null) ((HttpsServer) server).stop(0);
        }
    }

    /** Answers every request for host with handler, in place of its files. */
    public static void handle(String host, HttpHandler handler) {
        HANDLERS.put(host, handler);
    }

    /** Back to answering host through its stand-in or from its files; for catalog.example, with no guide. */
    public static void reset(String host) {
        HANDLERS.remove(host);
        if (host.equals(HOSTS[0])) System.clearProperty(GUIDE_START);
    }

    /** catalog.example's guide scripts answer, with the current programs begun at startMs. */
    public static void serveGuide(long startMs) {
        System.setProperty(GUIDE_START, String.valueOf(startMs));
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
                    .replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            HttpHandler handler = HANDLERS.getOrDefault(host, STAND_INS.get(host));
            if (handler != null) handler.handle(exchange);
            else serveFile(exchange, new File(new File(FILES, host), exchange.getRequestURI().getPath()));
        } finally {
            exchange.close();
        }
    }

    /** Sends file, or 404 when there is none. */
    public static void serveFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || file.getPath().contains("..")) {
            send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".json") ? "application/json"
                : name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : name.endsWith(".ts") ? "video/mp2t"
                : name.endsWith(".gz") ? "application/gzip"
                : name.endsWith(".xml") ? "application/xml" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void makeKeystore(File keystore) throws Exception {
        StringBuilder names = new StringBuilder("SAN=dns:localhost");
        for (String host : HOSTS) names.append(",dns:").append(host);
        File partial = new File(keystore.getPath() + "." + ProcessHandle.current().pid());
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=Curry TV stand-in servers", "-ext", names.toString(), "-storetype", "PKCS12",
                "-keystore", partial.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        if (!partial.renameTo(keystore)) throw new IOException("Could not keep " + keystore);
    }
}
