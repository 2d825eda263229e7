/*
 * Works out a player's rank by turning selected statistics into a weighted, log-scaled activity
 * score, subtracting a stored death penalty, and mapping the result onto an ordered list of
 * material stages. A repeating sync task compares each online player's current stage with the last
 * one seen and sends promotion or demotion messages and dashboard records. Death events add a
 * penalty, limited by a cooldown. Join and quit events seed and clear the per-player maps. Results
 * are cached per player for one second, and reload clears that cache. The constructor loads config
 * and registers events, but start must be called for the monitor to run.
 */
package com.selsator.basicstats.services;

import com.selsator.basicstats.Main;
import com.selsator.basicstats.api.StatsSnapshot;
import com.selsator.basicstats.dashboard.DashboardService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class RankService implements Listener {
    /**
     * One active scoring factor: the statistic key, its relative weight, and the stat value at
     * which it reaches full credit.
     */
    private record Factor(String key, int weight, double target) {}
    private record FactorDefault(String key, int weight, double target) {}
    /**
     * progress is a 0–100 percentage of the target; contribution is the same share expressed in
     * score points.
     */
    public record FactorInfo(String key, String label, int weight, double target, int progress, int contribution) {}
    private record StageDefinition(String rankKey, String id, Material material) {}
    /**
     * startScore and endScore are both inclusive, so each stage covers exactly pointsPerSublevel
     * points.
     */
    public record RankStage(String rankKey, String name, String sublevel, int index, int startScore, int endScore, Material material) {}
    private record CachedRank(long timestamp, RankInfo rank) {}

    /**
     * Ordered from lowest to highest; a stage's list index is its division and stageIndex. Several
     * stages share one rankKey, and id selects a stage-specific name. There are 27 entries, so
     * with 100 points per sublevel the maximum score is 2700.
     */
    private static final List<StageDefinition> STAGE_DEFINITIONS = List.of(
        new StageDefinition("stone", "cobblestone", Material.COBBLESTONE),
        new StageDefinition("stone", "stone", Material.STONE),
        new StageDefinition("coal", "coal-block", Material.COAL_BLOCK),
        new StageDefinition("coal", "coal", Material.COAL),
        new StageDefinition("copper", "copper-block", Material.COPPER_BLOCK),
        new StageDefinition("copper", "raw-copper", Material.RAW_COPPER),
        new StageDefinition("copper", "copper-ingot", Material.COPPER_INGOT),
        new StageDefinition("iron", "iron-block", Material.IRON_BLOCK),
        new StageDefinition("iron", "raw-iron", Material.RAW_IRON),
        new StageDefinition("iron", "iron-ingot", Material.IRON_INGOT),
        new StageDefinition("gold", "gold-block", Material.GOLD_BLOCK),
        new StageDefinition("gold", "raw-gold", Material.RAW_GOLD),
        new StageDefinition("gold", "gold-ingot", Material.GOLD_INGOT),
        new StageDefinition("redstone", "redstone-block", Material.REDSTONE_BLOCK),
        new StageDefinition("redstone", "redstone", Material.REDSTONE),
        new StageDefinition("lapis", "lapis-block", Material.LAPIS_BLOCK),
        new StageDefinition("lapis", "lapis", Material.LAPIS_LAZULI),
        new StageDefinition("quartz", "quartz-block", Material.QUARTZ_BLOCK),
        new StageDefinition("quartz", "quartz", Material.QUARTZ),
        new StageDefinition("emerald", "emerald-block", Material.EMERALD_BLOCK),
        new StageDefinition("emerald", "emerald", Material.EMERALD),
        new StageDefinition("diamond", "diamond-block", Material.DIAMOND_BLOCK),
        new StageDefinition("diamond", "diamond", Material.DIAMOND),
        new StageDefinition("ancient-debris", "ancient-debris", Material.ANCIENT_DEBRIS),
        new StageDefinition("ancient-debris", "netherite-scrap", Material.NETHERITE_SCRAP),
        new StageDefinition("netherite", "netherite-block", Material.NETHERITE_BLOCK),
        new StageDefinition("netherite", "netherite-ingot", Material.NETHERITE_INGOT)
    );
    /**
     * Used when config gives no value, and as a whole when every configured factor is rejected.
     * These weights sum to 100.
     */
    private static final List<FactorDefault> DEFAULT_FACTORS = List.of(
        new FactorDefault("playtime-hours", 10, 100d),
        new FactorDefault("blocks-broken", 15, 10000d),
        new FactorDefault("blocks-placed", 10, 5000d),
        new FactorDefault("items-crafted", 8, 2000d),
        new FactorDefault("player-kills", 10, 100d),
        new FactorDefault("mob-kills", 10, 500d),
        new FactorDefault("walked-km", 10, 100d),
        new FactorDefault("damage-dealt", 10, 10000d),
        new FactorDefault("damage-taken", 7, 5000d),
        new FactorDefault("jumps", 10, 10000d)
    );

    private final Main plugin;

    private final DataStore dataStore;

    private List<Factor> factors = List.of();

    private int pointsPerSublevel = 100;

    private int deathPenalty = 50;

    /**
     * 300000 ms is five minutes, the config default of 300 seconds.
     */
    private long deathCooldownMillis = 300_000L;

    private boolean enabled = true;

    /**
     * -1 means no monitor task is scheduled.
     */
    private int monitorTask = -1;

    private static final long RANK_CACHE_MILLIS = 1_000L;

    /**
     * Last stage index seen per online player; the monitor compares against it to detect stage
     * changes.
     */
    private final Map<UUID, Integer> observedStages = new LinkedHashMap<>();

    /**
     * Penalty applied by the player's most recent death, kept for only 20 ticks after a penalized
     * death.
     */
    private final Map<UUID, Integer> lastDeathLoss = new LinkedHashMap<>();

    private final Map<UUID, CachedRank> rankCache = new LinkedHashMap<>();

    /**
     * Time each death was last handled, used to skip repeat handling of the same death within one
     * second.
     */
    private final Map<UUID, Long> processedDeaths = new LinkedHashMap<>();

    public RankService(Main plugin, DataStore dataStore) {
        this.plugin = plugin;
        this.dataStore = dataStore;
        // Config is loaded before events are registered, so the handlers never see the empty
        // factor list.
        reload();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void start() {
        // Stopping first ensures a second start never leaves two repeating tasks, and also resets
        // the observed stages and caches.
        stop();
        // Runs every 40 ticks after a 40-tick delay, normally two seconds.
        monitorTask = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::checkRankChanges, 40L, 40L);
    }

    public void stop() {
        if (monitorTask != -1) {
            Bukkit.getScheduler().cancelTask(monitorTask);
            monitorTask = -1;
        }
        observedStages.clear();
        rankCache.clear();
        processedDeaths.clear();
    }

    public void reload() {
        enabled = plugin.getConfig().getBoolean("ranks.enabled", true);
        // The lower bound of 1 keeps the divisions and modulo by pointsPerSublevel in getRank from
        // dividing by zero.
        pointsPerSublevel = Math.max(1, Math.min(10_000, plugin.getConfig().getInt("ranks.points-per-sublevel", 100)));
        deathPenalty = Math.max(0, Math.min(10_000, plugin.getConfig().getInt("ranks.death-penalty", 50)));
        // Negative values become 0, and a cooldown of 0 turns the cooldown check in onDeath off.
        long cooldownSeconds = Math.max(0L, plugin.getConfig().getLong("ranks.death-cooldown-seconds", 300L));
        deathCooldownMillis = cooldownSeconds * 1000L;
        ConfigurationSection configured = plugin.getConfig().getConfigurationSection("ranks.factors");
        List<Factor> loaded = new ArrayList<>();
        for (FactorDefault fallback : DEFAULT_FACTORS) {
            String path = fallback.key();
            int weight = configured == null ? fallback.weight() : configured.getInt(path + ".weight", fallback.weight());
            double target = configured == null ? fallback.target() : configured.getDouble(path + ".target", fallback.target());
            // Factors with a non-positive weight or target are dropped, so normalized never
            // receives a zero target from here.
            if (weight > 0 && target > 0) loaded.add(new Factor(path, weight, target));
        }
        // If every factor was dropped, the defaults are used instead, so the factor list is never
        // empty.
        factors = loaded.isEmpty()
            ? DEFAULT_FACTORS.stream().map(value -> new Factor(value.key(), value.weight(), value.target())).toList()
            : List.copyOf(loaded);
        // Cached ranks were computed with the old settings and would otherwise live for up to
        // another second.
        rankCache.clear();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getDeathPenalty() {
        return deathPenalty;
    }

    public RankInfo getRank(OfflinePlayer player) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        CachedRank cached = rankCache.get(uuid);
        // A cached result younger than 1000 ms is returned as is, so stats and penalty changes may
        // take up to a second to show unless invalidate is called.
        if (cached != null && now - cached.timestamp() < RANK_CACHE_MILLIS) return cached.rank();

        int activityScore = activityScore(plugin.getStatsService().getStats(player));
        long penalty = dataStore.getRankPenalty(uuid);
        int maxScore = maxScore();
        // The score is clamped to 0..maxScore-1, so a large penalty cannot go negative and a full
        // score lands inside the last stage. For example, 2700 becomes 2699, which gives division
        // 26, the last stage.
        int score = (int) Math.max(0, Math.min(maxScore - 1, activityScore - penalty));
        // Example: with 100 points per sublevel, a score of 1350 gives division 13, the
        // redstone-block stage. progress is then 50, and pointsToNext is 50.
        int division = Math.min(STAGE_DEFINITIONS.size() - 1, score / pointsPerSublevel);
        StageDefinition stage = STAGE_DEFINITIONS.get(division);
        int progress = score % pointsPerSublevel;
        boolean maxRank = division >= STAGE_DEFINITIONS.size() - 1;
        // Viimeisellä tasolla ei ole seuraavaa tasoa, joten pisteitä seuraavaan ei ole.
        int pointsToNext = maxRank ? 0 : pointsPerSublevel - progress;
        String rankName = stageName(stage);
        String nextRankName = maxRank ? rankName : stageName(STAGE_DEFINITIONS.get(division + 1));

        // progressPercent uses integer division, so 50 * 100 / 100 gives 50, and fractions are
        // truncated.
        RankInfo result = new RankInfo(stage.rankKey(), rankName, nextRankName,
            score, maxScore, progress, pointsPerSublevel, pointsToNext,
            progress * 100 / pointsPerSublevel, Math.max(0, penalty), activityScore,
            maxRank, division, stage.material());
        rankCache.put(uuid, new CachedRank(now, result));

        return result;
    }

    public void invalidate(UUID uuid) {
        rankCache.remove(uuid);
    }

    /**
     * Maps each active factor key to its rounded percentage of the target, in factor order.
     */
    public Map<String, Integer> getFactorProgress(OfflinePlayer player) {
        StatsSnapshot stats = plugin.getStatsService().getStats(player);
        Map<String, Integer> result = new LinkedHashMap<>();
        for (Factor factor : factors) {
            result.put(factor.key(), (int) Math.round(normalized(stats.value(factor.key()), factor.target()) * 100D));
        }
        return Collections.unmodifiableMap(result);
    }

    public List<FactorInfo> getFactorInfo(OfflinePlayer player) {
        StatsSnapshot stats = plugin.getStatsService().getStats(player);
        int maxScore = maxScore();
        int totalWeight = factors.stream().mapToInt(Factor::weight).sum();
        List<FactorInfo> result = new ArrayList<>();
        // Näytetty osuus vastaa suoraan pistelaskun osuutta.
        for (Factor factor : factors) {
            // Example: a stat of 9 against a target of 100 gives log1p(9)/log1p(100), about 0.499,
            // which rounds to 50.
            int progress = (int) Math.round(normalized(stats.value(factor.key()), factor.target()) * 100D);
            // Same formula as activityScore split per factor, so the contributions add up to the
            // activity score apart from rounding. Example: weight 15 of 100, normalized 0.5, and
            // maxScore 2700 give 202.5, which rounds to 203.
            int contribution = totalWeight <= 0 ? 0 : (int) Math.round(
                normalized(stats.value(factor.key()), factor.target()) * factor.weight() * maxScore / totalWeight
            );
            result.add(new FactorInfo(
                factor.key(),
                plugin.getMessageService().raw("rank.factors." + factor.key(), factor.key()),
                factor.weight(), factor.target(), progress, contribution
            ));
        }
        return List.copyOf(result);
    }

    /**
     * Recomputed on each call from the current pointsPerSublevel. For example, division 3 covers
     * 300..399 when pointsPerSublevel is 100.
     */
    public List<RankStage> getRankStages() {
        List<RankStage> result = new ArrayList<>();
        for (int division = 0; division < STAGE_DEFINITIONS.size(); division++) {
            StageDefinition stage = STAGE_DEFINITIONS.get(division);
            int start = division * pointsPerSublevel;
            result.add(new RankStage(stage.rankKey(), stageName(stage), stage.id(), division,
                start, start + pointsPerSublevel - 1, stage.material()));
        }
        return List.copyOf(result);
    }

    public int getLastDeathLoss(UUID uuid) {
        return lastDeathLoss.getOrDefault(uuid, 0);
    }

    private void checkRankChanges() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            RankInfo rank = getRank(player);
            // put returns the previous stage, so the first observation of a player yields null and
            // sends no message.
            Integer previous = observedStages.put(player.getUniqueId(), rank.stageIndex());
            if (previous == null || previous == rank.stageIndex()) continue;
            String key = rank.stageIndex() > previous ? "rank.promoted" : "rank.demoted";
            // Messages are sent when no preference service exists, or when the player has the rank
            // category enabled.
            if (plugin.getNotificationPreferenceService() == null || plugin.getNotificationPreferenceService().isEnabled(player, "rank")) {
                plugin.getMessageService().send(player, key, Map.of(
                "rank", rank.rankName(),
                "previous", getRankName(previous),
                "score", rank.score(),
                "points", rank.pointsToNext()
                ));
            }
            DashboardService dashboard = plugin.getDashboardService();
            if (dashboard != null) dashboard.recordRankChange(plugin.getPlayerDisplayName(player), rank.rankName(), getRankName(previous), rank.stageIndex() > previous);
        }
    }

    /**
     * Clamps out-of-range divisions to the first or last stage, then takes the name from a freshly
     * built stage list.
     */
    private String getRankName(int division) {
        int safe = Math.max(0, Math.min(STAGE_DEFINITIONS.size() - 1, division));
        return getRankStages().get(safe).name();
    }

    /**
     * Runs at MONITOR priority and skips cancelled events, so it reacts only to deaths that
     * actually happen.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        UUID uuid = player.getUniqueId();
        plugin.invalidatePlayerCache(uuid);
        // Reset to 0 so a death that is skipped by the guards below reports no loss.
        lastDeathLoss.put(uuid, 0);
        DashboardService dashboard = plugin.getDashboardService();
        if (dashboard != null) dashboard.recordDeath(plugin.getPlayerDisplayName(player), event.getDeathMessage());
        if (!enabled || deathPenalty <= 0) return;

        // Saman kuoleman toistuva käsittely sekunnin sisällä ohitetaan.
        long now = System.currentTimeMillis();
        Long processedAt = processedDeaths.get(uuid);
        if (processedAt != null && now - processedAt < 1_000L) return;
        // The handling time is recorded before the cooldown check, so a repeat within one second
        // is ignored even when no penalty was applied.
        processedDeaths.put(uuid, now);

        long lastPenalty = dataStore.getLastRankPenalty(uuid);
        // A lastPenalty of 0 counts as never penalized. Otherwise a second death inside the
        // cooldown adds nothing.
        if (deathCooldownMillis > 0 && lastPenalty > 0 && now - lastPenalty < deathCooldownMillis) return;

        dataStore.setLastRankPenalty(uuid, now);
        dataStore.addRankPenalty(uuid, deathPenalty);
        // Dropping the cached rank makes the next getRank include the new penalty immediately.
        invalidate(uuid);
        lastDeathLoss.put(uuid, deathPenalty);
        // The message is sent on the next tick, and only if the player is still online.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) return;
            RankInfo rank = getRank(player);
            if (plugin.getNotificationPreferenceService() == null || plugin.getNotificationPreferenceService().isEnabled(player, "rank")) {
                plugin.getMessageService().send(player, "rank.death-penalty", Map.of(
                    "penalty", deathPenalty,
                    "rank", rank.rankName(),
                    "score", rank.score(),
                    "next", rank.nextRankName(),
                    "points", rank.pointsToNext()
                ));
            }
        });
        // The recorded loss is cleared 20 ticks later, so getLastDeathLoss reports it only
        // briefly.
        Bukkit.getScheduler().runTaskLater(plugin, () -> lastDeathLoss.remove(uuid), 20L);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        DashboardService dashboard = plugin.getDashboardService();
        if (dashboard != null) dashboard.recordPlayerJoin(plugin.getPlayerDisplayName(event.getPlayer()));
        // Deferred to the next tick. It seeds the baseline stage so that the monitor's first pass
        // after a join does not announce a promotion or demotion.
        Bukkit.getScheduler().runTask(plugin, () -> observedStages.put(event.getPlayer().getUniqueId(), getRank(event.getPlayer()).stageIndex()));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        observedStages.remove(event.getPlayer().getUniqueId());
        rankCache.remove(event.getPlayer().getUniqueId());
        processedDeaths.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Weighted mean of the normalized factors scaled to maxScore. If every factor is at half its
     * target, the result is 0.5 * 2700 = 1350.
     */
    private int activityScore(StatsSnapshot stats) {
        double weighted = 0D;
        int totalWeight = 0;
        for (Factor factor : factors) {
            weighted += normalized(stats.value(factor.key()), factor.target()) * factor.weight();
            totalWeight += factor.weight();
        }
        // Guards the division when the weights sum to zero.
        if (totalWeight <= 0) return 0;
        return (int) Math.round(weighted / totalWeight * maxScore());
    }

    private int maxScore() {
        // Stage count times points per stage, so 27 * 100 = 2700 by default.
        return STAGE_DEFINITIONS.size() * pointsPerSublevel;
    }

    private double normalized(double value, double target) {
        // Non-positive values and targets give no credit.
        if (value <= 0 || target <= 0) return 0D;
        // The log scale gives early progress more weight than later progress. For example,
        // reaching 9 of a 100 target already yields about half. Values at or above the target are
        // capped at 1.
        return Math.min(1D, Math.log1p(value) / Math.log1p(target));
    }

    private String stageName(StageDefinition stage) {
        // Looks up a stage-specific name first. If there is none, it uses the rank's shared name,
        // and then the raw rank key.
        String fallback = plugin.getMessageService().raw("rank.names." + stage.rankKey(), stage.rankKey());
        return plugin.getMessageService().raw("rank.stage-names." + stage.id(), fallback);
    }

    /**
     * Snapshot returned by getRank. Here deathPenalty is the accumulated stored penalty, not the
     * per-death amount, and stageIndex is the division into STAGE_DEFINITIONS.
     */
    public record RankInfo(String rankKey, String rankName, String nextRankName, int score, int maxScore,
                           int progress, int pointsPerSublevel, int pointsToNext, int progressPercent,
                           long deathPenalty, int activityScore, boolean maxRank,
                           int stageIndex, Material material) {}
}
