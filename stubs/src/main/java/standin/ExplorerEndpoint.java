/*
 * Stand-in for the hosted explorer that receives the plug-in's public snapshots; the real service
 * cannot be had here. It serves HTTPS on localhost with a key store it makes with the JDK's
 * keytool. POST /api/publish/v1/summary records a server id's bearer secret on its first post and
 * answers 401 to a different one later; it keeps and prints the latest snapshot with its claim
 * code and answers {"claimed": true|false}. GET /claim?serverId=&code=&address= claims the server
 * when the code is the one it last sent.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ExplorerEndpoint {
    public static final String KEY_STORE_PASSWORD = "changeit";

    private final HttpsServer server;
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final Map<String, String> claimCodes = new ConcurrentHashMap<>();
    private final Map<String, String> claimedAddresses = new ConcurrentHashMap<>();
    private volatile Received latest;

    /**
     * What the last accepted post carried.
     */
    public record Received(String serverId, String authorization, String claimCode, String body) {
    }

    /**
     * Arguments: the port, then the key store path; the key store is made when it is missing.
     */
    public static void main(String[] args) throws Exception {
        ExplorerEndpoint endpoint = new ExplorerEndpoint(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Explorer stand-in listening on https://localhost:" + endpoint.getPort());
    }

    public ExplorerEndpoint(int port, File keyStoreFile) throws Exception {
        char[] password = KEY_STORE_PASSWORD.toCharArray();
        if (!keyStoreFile.exists()) makeKeyStore(keyStoreFile);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        // Bound to the address "localhost" resolves to, so a client on this machine finds it.
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/api/publish/v1/summary", this::publish);
        server.createContext("/claim", this::claim);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public Received getLatest() {
        return latest;
    }

    public void stop() {
        server.stop(0);
    }

    private static void makeKeyStore(File file) throws IOException, InterruptedException {
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "explorer", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "365", "-dname", "CN=localhost", "-ext", "san=dns:localhost",
                "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", KEY_STORE_PASSWORD, "-keypass", KEY_STORE_PASSWORD).inheritIO().start();
        if (process.waitFor() != 0) throw new IOException("keytool could not make " + file);
    }

    private void publish(HttpExchange exchange) throws IOException {
        String serverId = exchange.getRequestHeaders().getFirst("X-BasicStats-Server-Id");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(exchange.getRequestMethod()) || serverId == null || authorization == null) {
            answer(exchange, 400, "{\"error\": \"bad-request\"}");
            return;
        }
        // The first post of a server id records its secret; later posts must carry the same one.
        if (!authorization.equals(secrets.computeIfAbsent(serverId, id -> authorization))) {
            answer(exchange, 401, "{\"error\": \"unauthorized\"}");
            return;
        }
        String claimCode = exchange.getRequestHeaders().getFirst("X-BasicStats-Claim-Code");
        if (claimCode != null) claimCodes.put(serverId, claimCode);
        latest = new Received(serverId, authorization, claimCode, body);
        System.out.println("Explorer stand-in received from " + serverId + " (claim code " + claimCode + "): " + body);
        answer(exchange, 200, "{\"claimed\": " + claimedAddresses.containsKey(serverId) + "}");
    }

    private void claim(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        String serverId = query.getOrDefault("serverId", "");
        String address = query.getOrDefault("address", "");
        String code = claimCodes.get(serverId);
        if (code == null || !code.equals(query.get("code")) || address.isBlank()) {
            answer(exchange, 404, "Unknown server or claim code\n");
            return;
        }
        claimedAddresses.put(serverId, address);
        System.out.println("Explorer stand-in: server " + serverId + " claimed for " + address);
        answer(exchange, 200, "Claimed " + address + "\n");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
