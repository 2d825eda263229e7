/*
 * Periodically posts a compact JSON snapshot of public stats to a configured HTTPS endpoint.
 * Scheduling happens on the Bukkit main thread, and sending happens on a private two-thread pool.
 * start loads and repairs configuration, validates the endpoint, builds the client and schedules
 * the first upload. Each run builds the payload, posts it with the bearer secret and an optional
 * claim code, and retries transient failures with backoff. It then returns to the main thread to
 * record the result, persist state and schedule the next slot. stop clears enabled and shuts the
 * pool down, so retries and completions still in flight return early.
 */
package com.selsator.basicstats.publicapi;

import com.selsator.basicstats.Main;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;

/**
 * Sends one compact public snapshot to the hosted explorer without opening any
 * server-side network listener.
 */
public final class PublicExplorerPushService {
    public static final String DEFAULT_ENDPOINT = "https://push.example/api/publish/v1/summary";
    public static final int DEFAULT_INTERVAL_SECONDS = 15 * 60;
    /**
     * The minimum equals the default, so clamping raises any smaller positive interval to 15
     * minutes; for example, 300 becomes 900.
     */
    public static final int MIN_INTERVAL_SECONDS = 15 * 60;
    public static final int MAX_INTERVAL_SECONDS = 24 * 60 * 60;
    /**
     * Measured in UTF-8 bytes, not characters, by payloadWithinLimit.
     */
    public static final int MAX_PAYLOAD_BYTES = 32768;
    /**
     * Allows up to three attempts in all: the first send, then retries after 1 s and 2 s.
     */
    public static final int MAX_RETRIES = 2;

    /**
     * The response body is cut to this many bytes before the claimed-flag regex runs on it.
     */
    private static final int MAX_RESPONSE_BYTES = 4096;
    private static final String CONFIG_ROOT = "explorer-push";
    /**
     * Runtime state is stored beside the config keys and rewritten by persistState after every
     * attempt.
     */
    private static final String STATE_ROOT = "explorer-push.state";

    private final Main plugin;
    private final SecureRandom secureRandom = new SecureRandom();
    private HttpClient httpClient;
    private ExecutorService executor;
    /**
     * Holds -1 when no Bukkit task is pending; beginPublish resets it as soon as its task fires.
     */
    private int scheduleTask = -1;
    private boolean enabled;
    private String endpoint = DEFAULT_ENDPOINT;
    private String publicAddress = "";
    private String serverId = "";
    private String publishSecret = "";
    private String claimCode = "";
    private int intervalSeconds = DEFAULT_INTERVAL_SECONDS;
    /**
     * A fixed offset in the range 0..300 seconds derived from serverId, so servers sharing an
     * interval do not all post at the same aligned moment.
     */
    private int jitterSeconds;
    private long lastSuccessfulUploadAt;
    /**
     * Reset to 0 by stop, so status shows nothing scheduled.
     */
    private long nextUploadAtMillis;
    private int lastHttpStatus;
    private String lastResult = "never";
    /**
     * Set once the endpoint answers 200 with "claimed": true; from then on no new claim code is
     * generated.
     */
    private boolean paired;

    public PublicExplorerPushService(Main plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Stopping first ensures a reload never leaves two scheduled tasks or two pools running.
        stop();
        enabled = plugin.getConfig().getBoolean("explorer-push.enabled", false);
        // Configuration is loaded even when the service is disabled, so a missing server id,
        // secret or claim code is still generated and saved.
        loadConfiguration();
        if (!enabled) {
            plugin.getLogger().info("Explorer push disabled in config; no outbound requests will be made.");
            return;
        }
        if (!isValidEndpoint(endpoint)) {
            plugin.getLogger().warning("Invalid explorer-push.endpoint. Use an HTTPS URL without query or fragment.");
            lastResult = "invalid-endpoint";
            return;
        }
        // This check only warns; pushing continues without a usable public address.
        if (publicAddress.isBlank() || !PublicWebApiService.isValidPublicAddress(publicAddress)) {
            plugin.getLogger().warning("Explorer push is enabled without a valid explorer-push.public-address. Snapshots may be pending, but the server cannot be claimed until a public address is configured.");
        }
        // The same pool runs the HttpClient's internal work, the completion callbacks and the
        // delayed retries, so shutting it down ends all three.
        executor = Executors.newFixedThreadPool(2, new PushThreadFactory());
        httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .executor(executor)
                .build();
        jitterSeconds = calculateJitterSeconds(serverId);
        long now = System.currentTimeMillis();
        // With no recorded success, the upload runs immediately. Otherwise it waits for the next
        // interval boundary plus jitter; for example, interval 900 and jitter 120 at 10:07 UTC
        // give 10:17.
        long nextRegular = lastSuccessfulUploadAt <= 0L ? now : nextScheduledUploadMillis(now, intervalSeconds, jitterSeconds);
        scheduleAt(nextRegular);
        plugin.getLogger().info("Explorer push enabled; first snapshot will be sent without opening a server port.");
    }

    public void stop() {
        // Cleared first so sendWithRetry and completePublish see the service as disabled for work
        // already in flight.
        enabled = false;
        if (scheduleTask != -1) {
            Bukkit.getScheduler().cancelTask(scheduleTask);
            scheduleTask = -1;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        httpClient = null;
        nextUploadAtMillis = 0L;
    }

    public void reload() {
        start();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Status getStatus() {
        // Reports "claimed" once paired, "pending" while a claim code exists, and "unconfigured"
        // otherwise.
        String pairing = paired ? "claimed" : claimCode.isBlank() ? "unconfigured" : "pending";
        return new Status(
                enabled,
                publicAddress,
                lastSuccessfulUploadAt,
            lastHttpStatus,
            nextUploadAtMillis,
            pairing,
            lastResult,
                intervalSeconds,
                jitterSeconds
        );
    }

    public String getClaimUrl() {
        if (!enabled || claimCode.isBlank() || publicAddress.isBlank() || !isValidEndpoint(endpoint)) {
            return "";
        }
        try {
            URI uri = URI.create(endpoint);
            String origin = uri.getScheme() + "://" + uri.getRawAuthority();
            return origin + "/claim?serverId=" + encode(serverId) + "&code=" + encode(claimCode) + "&address=" + encode(publicAddress);
        } catch (IllegalArgumentException exception) {
            return "";
        }
    }

    /**
     * A UUID yields its low 64 bits mod 301, and floorMod keeps negative bits non-negative. Any
     * other string, including null, falls back to String.hashCode of its SHA-256 hex. Either way
     * the result lies in 0..300.
     */
    public static int calculateJitterSeconds(String value) {
        try {
            UUID id = UUID.fromString(value);
            return (int) Math.floorMod(id.getLeastSignificantBits(), 301L);
        } catch (IllegalArgumentException | NullPointerException exception) {
            return Math.floorMod(hashSecret(value == null ? "" : value).hashCode(), 301);
        }
    }

    public static int clampIntervalSeconds(int value) {
        // A zero or negative value becomes the default; anything else is bounded to [900, 86400],
        // so 100000 becomes 86400.
        return Math.max(MIN_INTERVAL_SECONDS, Math.min(MAX_INTERVAL_SECONDS, value <= 0 ? DEFAULT_INTERVAL_SECONDS : value));
    }

    public static String generatePublishSecret(SecureRandom secureRandom) {
        // 32 random bytes encode to 43 unpadded base64url characters, which is exactly the minimum
        // that isValidPublishSecret accepts.
        return generateToken(secureRandom, 32);
    }

    public static String generateClaimCode(SecureRandom secureRandom) {
        // 12 bytes encode to 16 base64url characters.
        return generateToken(secureRandom, 12);
    }

    /**
     * Produces 64 lowercase hex characters. A null input is hashed as the empty string.
     */
    public static String hashSecret(String secret) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((secret == null ? "" : secret).getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                result.append(String.format("%02x", value & 0xff));
            }
            return result.toString();
        } catch (Exception exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * Scans up to the longer length whatever the contents, so timing does not reveal where the
     * first mismatch is. The length XOR stops a prefix from matching. Either argument being null
     * gives false.
     */
    public static boolean constantTimeEquals(String left, String right) {
        if (left == null || right == null) {
            return false;
        }
        int difference = left.length() ^ right.length();
        int length = Math.max(left.length(), right.length());
        for (int index = 0; index < length; index++) {
            char first = index < left.length() ? left.charAt(index) : 0;
            char second = index < right.length() ? right.charAt(index) : 0;
            difference |= first ^ second;
        }
        return difference == 0;
    }

    public static boolean payloadWithinLimit(String payload) {
        return payload != null && payload.getBytes(StandardCharsets.UTF_8).length <= MAX_PAYLOAD_BYTES;
    }

    public static boolean isValidEndpoint(String value) {
        // Length is capped before parsing. Only https URLs with a host and no user info, query or
        // fragment are accepted.
        if (value == null || value.length() > 512) {
            return false;
        }
        try {
            URI uri = URI.create(value.trim());
            return "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getHost() != null
                    && uri.getUserInfo() == null
                    && uri.getRawQuery() == null
                    && uri.getRawFragment() == null;
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    private void loadConfiguration() {
        // Each repaired value is written back to the config, and the file is saved once at the
        // end, only if something changed.
        boolean changed = false;
        endpoint = plugin.getConfig().getString(CONFIG_ROOT + ".endpoint", DEFAULT_ENDPOINT);
        if (endpoint == null || endpoint.isBlank()) {
            endpoint = DEFAULT_ENDPOINT;
            plugin.getConfig().set(CONFIG_ROOT + ".endpoint", endpoint);
            changed = true;
        }

        publicAddress = valueOrDefault(plugin.getConfig().getString(CONFIG_ROOT + ".public-address"), "");

        int configuredInterval = plugin.getConfig().getInt(CONFIG_ROOT + ".interval-seconds", DEFAULT_INTERVAL_SECONDS);
        intervalSeconds = clampIntervalSeconds(configuredInterval);
        // Compares the raw configured value with the clamped result, so 0 or 100000 gets
        // rewritten as 900 or 86400.
        if (configuredInterval != intervalSeconds) {
            plugin.getConfig().set(CONFIG_ROOT + ".interval-seconds", intervalSeconds);
            changed = true;
        }

        serverId = plugin.getConfig().getString(CONFIG_ROOT + ".server-id", "");
        if (!isValidServerId(serverId)) {
            serverId = UUID.randomUUID().toString();
            plugin.getConfig().set(CONFIG_ROOT + ".server-id", serverId);
            changed = true;
        }

        publishSecret = plugin.getConfig().getString(CONFIG_ROOT + ".publish-secret", "");
        if (!isValidPublishSecret(publishSecret)) {
            publishSecret = generatePublishSecret(secureRandom);
            plugin.getConfig().set(CONFIG_ROOT + ".publish-secret", publishSecret);
            changed = true;
        }

        paired = plugin.getConfig().getBoolean(STATE_ROOT + ".paired", false);
        claimCode = plugin.getConfig().getString(CONFIG_ROOT + ".claim-code", "");
        // A claim code is only generated while unpaired; after pairing the blank code stays blank.
        if (claimCode.isBlank() && !paired) {
            claimCode = generateClaimCode(secureRandom);
            plugin.getConfig().set(CONFIG_ROOT + ".claim-code", claimCode);
            changed = true;
        }

        // Negative stored values are read as 0, which start treats as never uploaded.
        lastSuccessfulUploadAt = Math.max(0L, plugin.getConfig().getLong(STATE_ROOT + ".last-success-at", 0L));
        lastHttpStatus = Math.max(0, plugin.getConfig().getInt(STATE_ROOT + ".last-http-status", 0));
        lastResult = valueOrDefault(plugin.getConfig().getString(STATE_ROOT + ".last-result"), "never");

        if (changed) {
            plugin.saveConfig();
        }
    }

    private void beginPublish() {
        // Runs as the Bukkit task itself, so the id is cleared before anything else; the client
        // and executor are copied into locals because stop may null the fields.
        scheduleTask = -1;
        HttpClient client = httpClient;
        ExecutorService worker = executor;
        if (!enabled || client == null || worker == null) {
            return;
        }
        String payload;
        try {
            payload = plugin.getPublicWebApiService().createSnapshotJson(publicAddress, "explorer-push");
        } catch (RuntimeException exception) {
            // A snapshot failure skips this slot and waits for the next regular one, without
            // sending anything.
            lastResult = "snapshot-error";
            persistState();
            scheduleNext();
            return;
        }
        if (!payloadWithinLimit(payload)) {
            // Records 413 locally even though no request was made.
            lastHttpStatus = 413;
            lastResult = "payload-too-large";
            persistState();
            scheduleNext();
            return;
        }

        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(URI.create(endpoint))
                .timeout(Duration.ofSeconds(10))
                .header("Accept", "application/json")
                .header("Content-Type", "application/json; charset=utf-8")
                .header("User-Agent", "BasicStats/" + plugin.getDescription().getVersion())
            .header("X-BasicStats-Server-Id", serverId)
            .header("Authorization", "Bearer " + publishSecret);
        // The claim code header is only sent while a code exists, which means until the endpoint
        // reports a claim.
        if (!claimCode.isBlank()) {
            requestBuilder.header("X-BasicStats-Claim-Code", claimCode);
        }
        HttpRequest request = requestBuilder
                .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                .build();
        sendWithRetry(request, 0);
    }

    private void sendWithRetry(HttpRequest request, int retry) {
        HttpClient client = httpClient;
        ExecutorService worker = executor;
        // Checked again on every attempt, because retries run later on pool threads, possibly
        // after stop.
        if (!enabled || client == null || worker == null || worker.isShutdown()) {
            return;
        }
        client.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .whenCompleteAsync((response, error) -> {
                    if (shouldRetry(response, error, retry)) {
                        // The backoff doubles per retry: retry 0 waits 1000 ms, and retry 1 waits
                        // 2000 ms.
                        long delay = 1000L << retry;
                        try {
                            CompletableFuture.delayedExecutor(delay, TimeUnit.MILLISECONDS, worker)
                                    .execute(() -> sendWithRetry(request, retry + 1));
                        } catch (RejectedExecutionException ignored) {
                            // The executor is shutting down; the retry is dropped.
                        }
                        return;
                    }
                    int status = response == null ? 0 : response.statusCode();
                    String body = response == null ? "" : limitResponse(response.body());
                    // Claim detection needs status 200 and a "claimed": true match in the
                    // truncated body. (?s) lets the pattern span newlines.
                    boolean claimed = status == 200 && body.matches("(?s).*\\\"claimed\\\"\\s*:\\s*true.*");
                    // The result label is "http-<status>" on a response, or the exception's simple
                    // class name on failure.
                    String result = error == null ? "http-" + status : error.getClass().getSimpleName();
                    // Handing the result to the main thread means fields, config and scheduling
                    // are only changed there.
                    Bukkit.getScheduler().runTask(plugin, () -> completePublish(status, claimed, result));
                }, worker);
    }

    private boolean shouldRetry(HttpResponse<String> response, Throwable error, int retry) {
        // retry counts retries already made, so the third attempt's outcome is always final.
        if (retry >= MAX_RETRIES) {
            return false;
        }
        if (error != null || response == null) {
            return true;
        }
        int status = response.statusCode();
        // Transport errors, 408, 425, 429 and any 5xx are retried; every other status is final.
        return status == 408 || status == 425 || status == 429 || status >= 500;
    }

    private void completePublish(int status, boolean claimed, String result) {
        // Results arriving after stop are discarded, so a disabled service never reschedules.
        if (!enabled) {
            return;
        }
        lastHttpStatus = Math.max(0, status);
        lastResult = result;
        // Only 200 counts as a success; any other status still persists state and schedules the
        // next slot.
        if (status == 200) {
            lastSuccessfulUploadAt = System.currentTimeMillis();
            if (claimed) {
                paired = true;
                claimCode = "";
                plugin.getConfig().set(CONFIG_ROOT + ".claim-code", "");
            }
        }
        persistState();
        scheduleNext();
    }

    private void scheduleNext() {
        scheduleAt(nextScheduledUploadMillis(System.currentTimeMillis(), intervalSeconds, jitterSeconds));
    }

    static long nextAlignedUploadMillis(long nowMillis, int intervalSeconds) {
        // Slots are multiples of the interval since the epoch, and a negative time is treated as
        // 0. For example, at now = 1,000,000 ms with 900 s, the bucket is 1 and the next slot is
        // 1,800,000 ms.
        long intervalMillis = Math.max(1L, clampIntervalSeconds(intervalSeconds) * 1000L);
        long currentBucket = Math.floorDiv(Math.max(0L, nowMillis), intervalMillis);
        long next = (currentBucket + 1L) * intervalMillis;
        return next > nowMillis ? next : nowMillis + intervalMillis;
    }

    static long nextScheduledUploadMillis(long nowMillis, int intervalSeconds, int jitterSeconds) {
        // Jitter is clamped to 0..300 seconds before being added.
        int safeJitter = Math.max(0, Math.min(300, jitterSeconds));
        return nextAlignedUploadMillis(nowMillis, intervalSeconds) + safeJitter * 1000L;
    }

    private void scheduleAt(long timestamp) {
        if (!enabled) {
            return;
        }
        // Any pending task is replaced, so only one upload is ever queued.
        if (scheduleTask != -1) {
            Bukkit.getScheduler().cancelTask(scheduleTask);
        }
        nextUploadAtMillis = Math.max(System.currentTimeMillis(), timestamp);
        long delayMillis = Math.max(1L, nextUploadAtMillis - System.currentTimeMillis());
        // Converts milliseconds to 50 ms ticks, rounding up, with a minimum of 1 and a cap at
        // Integer.MAX_VALUE; 900,000 ms becomes 18,000 ticks.
        long ticks = Math.max(1L, Math.min(Integer.MAX_VALUE, (delayMillis + 49L) / 50L));
        scheduleTask = Bukkit.getScheduler().runTaskLater(plugin, this::beginPublish, ticks).getTaskId();
    }

    private void persistState() {
        // Saves the whole config file on every call, together with any claim-code change made just
        // before.
        plugin.getConfig().set(STATE_ROOT + ".paired", paired);
        plugin.getConfig().set(STATE_ROOT + ".last-success-at", lastSuccessfulUploadAt);
        plugin.getConfig().set(STATE_ROOT + ".last-http-status", lastHttpStatus);
        plugin.getConfig().set(STATE_ROOT + ".last-result", lastResult);
        plugin.saveConfig();
    }

    private static String limitResponse(String value) {
        if (value == null) {
            return "";
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= MAX_RESPONSE_BYTES) {
            return value;
        }
        // A cut inside a multi-byte character decodes as a replacement character.
        return new String(bytes, 0, MAX_RESPONSE_BYTES, StandardCharsets.UTF_8);
    }

    private static String generateToken(SecureRandom secureRandom, int bytes) {
        byte[] value = new byte[bytes];
        secureRandom.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    /**
     * A null or malformed value is rejected, so loadConfiguration replaces it with a fresh random
     * UUID.
     */
    private static boolean isValidServerId(String value) {
        try {
            UUID.fromString(value);
            return true;
        } catch (IllegalArgumentException | NullPointerException exception) {
            return false;
        }
    }

    private static boolean isValidPublishSecret(String value) {
        // Requires 43..128 base64url characters that decode to at least 32 bytes; other alphabets
        // fail decoding and return false.
        if (value == null || value.length() < 43 || value.length() > 128) {
            return false;
        }
        try {
            return Base64.getUrlDecoder().decode(value).length >= 32;
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    private static String valueOrDefault(String value, String fallback) {
        // Non-blank values are trimmed; null or blank values give the fallback.
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    private static String encode(String value) {
        // URLEncoder uses form encoding, where a space becomes +. A literal + is already %2B, so
        // this replace only turns spaces into %20.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Threads are daemons so they never keep the JVM alive. The static counter is shared by every
     * factory, so numbering continues across restarts.
     */
    private static final class PushThreadFactory implements ThreadFactory {
        private static int counter;

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "BasicStats-Explorer-Push-" + (++counter));
            thread.setDaemon(true);
            return thread;
        }
    }

    /**
     * The immutable value getStatus returns; times are epoch milliseconds.
     */
    public record Status(boolean enabled, String publicAddress, long lastSuccessfulUploadAt, int lastHttpStatus,
                         long nextUploadAtMillis, String pairing, String lastResult, int intervalSeconds,
                         int jitterSeconds) {
    }
}
