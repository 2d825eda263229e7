/*
 * Runs the explorer push inside a StandInServer against local HTTPS endpoints and checks what it
 * sends, the status it reports and what it saves to config.yml. Each test loads the plug-in from
 * its own folder, and a restart reuses that folder, so the identity and state saved by the first
 * run carry over. Time advances only through server.tick. The last test calls the static
 * scheduling, validation and comparison helpers directly with fixed numbers.
 */
package com.selsator.basicstats.publicapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsator.basicstats.Main;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ExplorerEndpoint;
import standin.StandInServer;

class PublicExplorerPushServiceTest {
    @TempDir
    static File keys;

    @TempDir
    File root;

    private ExplorerEndpoint endpoint;
    private StandInServer server;
    private Main plugin;

    /**
     * The JVM's default SSL context is made once, so one key store serves as the trust store for
     * the push and as the key store of the endpoint stand-in and the failing endpoint below.
     */
    @BeforeAll
    static void trustTheStandIn() throws Exception {
        // Starting and stopping one endpoint leaves explorer.p12 on disk before the properties
        // point to it; port 0 asks for any free port.
        File keyStore = new File(keys, "explorer.p12");
        new ExplorerEndpoint(0, keyStore).stop();
        // These must be set before SSLContext.getDefault is first called, because the default
        // context is built once from them.
        for (String store : new String[] {"trustStore", "keyStore"}) {
            System.setProperty("javax.net.ssl." + store, keyStore.getPath());
            System.setProperty("javax.net.ssl." + store + "Password", ExplorerEndpoint.KEY_STORE_PASSWORD);
        }
    }

    @BeforeEach
    void startEndpoint() throws Exception {
        endpoint = new ExplorerEndpoint(0, new File(keys, "explorer.p12"));
    }

    @AfterEach
    void stop() {
        // server is null when a test has already shut it down itself, which prevents a second
        // shutdown.
        if (server != null) server.shutdown();
        endpoint.stop();
    }

    /**
     * Writes config.yml only on the first call in a test. A restart keeps the file the previous
     * run saved, with its identity, state and endpoint, so restarts pass a null url.
     */
    private void start(boolean enabled, String url) throws Exception {
        File folder = new File(root, "plugins/BasicStats");
        if (!folder.isDirectory()) {
            folder.mkdirs();
            Files.writeString(new File(folder, "config.yml").toPath(), "explorer-push:\n  enabled: " + enabled
                + "\n  endpoint: " + url + "\n  public-address: play.example.org\n");
        }
        server = new StandInServer(root);
        plugin = (Main) server.loadPlugin();
    }

    private String summaryUrl(int port) {
        return "https://localhost:" + port + "/api/publish/v1/summary";
    }

    /**
     * Checks the condition before each tick, for at most 200 ticks. It returns the status either
     * way, so a timeout shows up in the next assertion.
     */
    private PublicExplorerPushService.Status tickUntil(BooleanSupplier done) throws Exception {
        for (int tick = 0; tick < 200 && !done.getAsBoolean(); tick++) server.tick(1);
        return plugin.getExplorerPushService().getStatus();
    }

    @Test
    void firstPushSendsTheSnapshotAndAClaimPairsTheServer() throws Exception {
        start(true, summaryUrl(endpoint.getPort()));
        server.join("Alice");
        PublicExplorerPushService.Status status = tickUntil(() -> !plugin.getExplorerPushService().getStatus().lastResult().equals("never"));
        assertEquals("http-200", status.lastResult());
        assertEquals("pending", status.pairing());
        FileConfiguration config = plugin.getConfig();
        ExplorerEndpoint.Received received = endpoint.getLatest();
        // The request carries the id, the secret as a bearer token and the claim code held in the
        // config.
        assertEquals(config.getString("explorer-push.server-id"), received.serverId());
        assertEquals("Bearer " + config.getString("explorer-push.publish-secret"), received.authorization());
        assertEquals(config.getString("explorer-push.claim-code"), received.claimCode());
        assertTrue(received.body().contains("\"address\":\"play.example.org\"") && received.body().contains("\"name\":\"Alice\""));
        // Read back from disk, to prove the state was saved and not only kept in memory.
        FileConfiguration saved = YamlConfiguration.loadConfiguration(new File(root, "plugins/BasicStats/config.yml"));
        assertEquals("http-200", saved.getString("explorer-push.state.last-result"));
        assertEquals(200, saved.getInt("explorer-push.state.last-http-status", 0));
        assertTrue(saved.getLong("explorer-push.state.last-success-at", 0L) > 0);

        // Opening the claim URL with a plain client, which trusts the endpoint through the default
        // SSL properties, is what the later wait for claimed depends on.
        HttpResponse<String> claim = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create(plugin.getExplorerPushService().getClaimUrl())).build(),
            HttpResponse.BodyHandlers.ofString());
        assertEquals(200, claim.statusCode());
        // A restart with no recorded success pushes at once instead of at the next slot.
        config.set("explorer-push.state.last-success-at", 0);
        plugin.saveConfig();
        server.shutdown();
        start(true, null);
        status = tickUntil(() -> plugin.getExplorerPushService().getStatus().pairing().equals("claimed"));
        assertEquals("claimed", status.pairing());
        // Once the server is claimed, the claim code in the config is emptied and the claim URL
        // becomes empty.
        assertEquals("", plugin.getConfig().getString("explorer-push.claim-code"));
        assertEquals("", plugin.getExplorerPushService().getClaimUrl());
        server.shutdown();
        // After shutdown the status reports the push as disabled. Clearing server keeps stop from
        // shutting down a second time.
        assertFalse(plugin.getExplorerPushService().getStatus().enabled());
        server = null;
    }

    @Test
    void transientFailuresAreRetriedAndFinalOnesAreNot() throws Exception {
        // Atomics are used because the HTTPS handler runs on the server's own thread while the
        // test reads and changes these values.
        AtomicInteger attempts = new AtomicInteger();
        AtomicInteger answer = new AtomicInteger(503);
        // Configured with the default SSL context, so it presents the certificate the push already
        // trusts.
        HttpsServer failing = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        failing.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        failing.createContext("/", exchange -> {
            attempts.incrementAndGet();
            exchange.sendResponseHeaders(answer.get(), -1);
            exchange.close();
        });
        failing.start();
        try {
            start(true, summaryUrl(failing.getAddress().getPort()));
            // Waits for the third attempt and for the status to record an HTTP code. A 503 is
            // expected to be tried three times in all and reported as http-503.
            assertEquals("http-503", tickUntil(() -> attempts.get() == 3 && plugin.getExplorerPushService().getStatus().lastHttpStatus() != 0).lastResult());
            assertEquals(3, attempts.get());

            server.shutdown();
            attempts.set(0);
            answer.set(400);
            start(true, null);
            assertEquals("http-400", tickUntil(() -> plugin.getExplorerPushService().getStatus().lastResult().equals("http-400")).lastResult());
            // Seventy more ticks still show a single attempt, so a 400 is not retried.
            server.tick(70);
            assertEquals(1, attempts.get());
        } finally {
            // Stopped in finally, so the port is released even when an assertion fails.
            failing.stop(0);
        }
    }

    @Test
    void invalidEndpointSendsNothing() throws Exception {
        // An http endpoint is rejected: the status reads invalid-endpoint and nothing reaches the
        // endpoint.
        start(true, "http://localhost:" + endpoint.getPort() + "/api/publish/v1/summary");
        server.tick(5);
        assertEquals("invalid-endpoint", plugin.getExplorerPushService().getStatus().lastResult());
        assertNull(endpoint.getLatest());
    }

    @Test
    void disabledPushStillSavesItsIdentity() throws Exception {
        start(false, summaryUrl(endpoint.getPort()));
        FileConfiguration saved = YamlConfiguration.loadConfiguration(new File(root, "plugins/BasicStats/config.yml"));
        assertEquals("pending", plugin.getExplorerPushService().getStatus().pairing());
        assertFalse(plugin.getExplorerPushService().getStatus().enabled());
        // fromString throws on a malformed id, so this call is the check.
        UUID.fromString(saved.getString("explorer-push.server-id"));
        assertEquals(43, saved.getString("explorer-push.publish-secret").length());
        assertEquals(16, saved.getString("explorer-push.claim-code").length());
        server.tick(5);
        assertNull(endpoint.getLatest());
    }

    @Test
    void schedulingAndRequestRules() {
        // Intervals are clamped to 900..86400 seconds: 0 and 60 become 900, 1800 stays, and 100000
        // becomes 86400.
        assertEquals(900, PublicExplorerPushService.clampIntervalSeconds(0));
        assertEquals(900, PublicExplorerPushService.clampIntervalSeconds(60));
        assertEquals(1800, PublicExplorerPushService.clampIntervalSeconds(1800));
        assertEquals(86_400, PublicExplorerPushService.clampIntervalSeconds(100_000));

        UUID id = UUID.randomUUID();
        // For a UUID, the jitter is floorMod of its low 64 bits by 301, which keeps even negative
        // bits in 0..300.
        assertEquals(Math.floorMod(id.getLeastSignificantBits(), 301L), PublicExplorerPushService.calculateJitterSeconds(id.toString()));
        // Null, empty and non-UUID ids still give a jitter in 0..300, and the same jitter on every
        // call.
        for (String other : new String[] {null, "", "not-a-uuid"}) {
            int jitter = PublicExplorerPushService.calculateJitterSeconds(other);
            assertTrue(jitter >= 0 && jitter <= 300);
            assertEquals(jitter, PublicExplorerPushService.calculateJitterSeconds(other));
        }

        // With a 900-second interval, slots fall on multiples of 900000 ms. 1000000 moves to
        // 1800000, and 1800000, already on a slot, moves on to 2700000.
        assertEquals(1_800_000L, PublicExplorerPushService.nextAlignedUploadMillis(1_000_000L, 900));
        assertEquals(2_700_000L, PublicExplorerPushService.nextAlignedUploadMillis(1_800_000L, 900));
        // The jitter is held to 0..300 seconds and added to the next slot. 500 acts as 300, giving
        // 1800000 + 300000 = 2100000, and -5 acts as 0, leaving 1800000.
        assertEquals(2_100_000L, PublicExplorerPushService.nextScheduledUploadMillis(1_000_000L, 900, 500));
        assertEquals(1_800_000L, PublicExplorerPushService.nextScheduledUploadMillis(1_000_000L, 900, -5));

        // An endpoint must be https, with a host and a path of bounded length and no user info,
        // query or fragment. The input doubles as the failure message.
        assertTrue(PublicExplorerPushService.isValidEndpoint("https://localhost:8443/api/publish/v1/summary"));
        for (String bad : new String[] {null, "http://localhost/api", "https://localhost/api?x=1", "https://user@localhost/api",
                                        "https://localhost/api#top", "https:///api", "https://localhost/" + "a".repeat(600)}) {
            assertFalse(PublicExplorerPushService.isValidEndpoint(bad), String.valueOf(bad));
        }

        // The limit is 32768 bytes in UTF-8, not 32768 characters. Each é takes two bytes, so
        // 16385 of them make 32770 bytes and fail.
        assertTrue(PublicExplorerPushService.payloadWithinLimit("x".repeat(32_768)));
        assertFalse(PublicExplorerPushService.payloadWithinLimit("x".repeat(32_769)));
        assertFalse(PublicExplorerPushService.payloadWithinLimit("é".repeat(16_385)));
        assertFalse(PublicExplorerPushService.payloadWithinLimit(null));

        // Only identical strings are equal. A case change or an extra character fails, and two
        // nulls count as unequal.
        assertTrue(PublicExplorerPushService.constantTimeEquals("secret", "secret"));
        assertFalse(PublicExplorerPushService.constantTimeEquals("secret", "secreT"));
        assertFalse(PublicExplorerPushService.constantTimeEquals("secret", "secret2"));
        assertFalse(PublicExplorerPushService.constantTimeEquals(null, null));
    }
}
