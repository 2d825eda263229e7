/*
 * Checks how the rank service turns statistics into a score and a stage, less a stored death
 * penalty, and how it reacts to ticks, joins, quits, deaths, restarts and config reloads. Each
 * test loads a fresh plug-in in its own folder. restart shuts it down and loads it again from the
 * same folder, so data.yml and config.yml carry over.
 */
package com.selsator.basicstats.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsator.basicstats.Main;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Statistic;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

class RankServiceTest {
    /**
     * Nine hours of play alone: log1p(9)/log1p(100) of the 10/100 playtime weight of 2700 is 135.
     */
    private static final int NINE_HOURS = 9 * 72_000;

    @TempDir
    File root;

    private StandInServer server;
    private Main plugin;
    private RankService ranks;

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(root);
        plugin = (Main) server.loadPlugin();
        ranks = plugin.getRankService();
    }

    private Player join(String name, int playTicks) {
        Player player = server.join(name);
        player.setStatistic(Statistic.PLAY_ONE_MINUTE, playTicks);
        return player;
    }

    private void restart() throws Exception {
        server.shutdown();
        start();
    }

    @Test
    void rankComesFromStatisticsLessTheStoredPenalty() throws Exception {
        File data = new File(root, "plugins/BasicStats/data.yml");
        // Written before the restart, so the new plug-in loads a 35-point penalty. The test relies
        // on a Player built with the same name having the same unique id as the one joined below.
        Files.writeString(data.toPath(), "players:\n  " + new Player("Alice").getUniqueId() + ":\n    rank-penalty: 35\n");
        restart();
        RankService.RankInfo rank = ranks.getRank(join("Alice", NINE_HOURS));
        assertEquals(135, rank.activityScore());
        // 135 activity less the 35-point penalty is 100, the first point of stage 1 (100..199), so
        // 100 points remain to 200.
        assertEquals(100, rank.score());
        assertEquals(35, rank.deathPenalty());
        assertEquals(1, rank.stageIndex());
        assertEquals("Stone", rank.rankName());
        assertEquals("Coal Block", rank.nextRankName());
        assertEquals(100, rank.pointsToNext());
    }

    @Test
    void factorInfoSplitsTheScoreAndStagesCoverEveryPoint() {
        List<RankService.FactorInfo> factors = ranks.getFactorInfo(join("Alice", NINE_HOURS));
        assertEquals(10, factors.size());
        RankService.FactorInfo playtime = factors.get(0);
        assertEquals("Playtime (hours)", playtime.label());
        // Progress is that log1p ratio, about 0.499, given as the percentage 50. No other
        // statistic is set, so every other factor contributes 0.
        assertEquals(50, playtime.progress());
        assertEquals(135, playtime.contribution());
        assertEquals(0, factors.get(1).contribution());

        List<RankService.RankStage> stages = ranks.getRankStages();
        // 27 stages of 100 points cover 0 to 2699.
        assertEquals(27, stages.size());
        assertEquals(100, stages.get(1).startScore());
        assertEquals(199, stages.get(1).endScore());
        assertEquals("Netherite Ingot", stages.get(26).name());
        assertEquals(2699, stages.get(26).endScore());
    }

    @Test
    void monitorAnnouncesPromotionAndDemotionUnlessNotificationsAreDenied() throws Exception {
        Player alice = join("Alice", NINE_HOURS);
        Player bob = join("Bob", NINE_HOURS);
        bob.setPermission("basicstats.notifications.rank", false);
        // These first ticks record each player's starting stage, which the later change is
        // compared against.
        server.tick(2);
        // A hundred hours give playtime its full weight of 270: stage 2, Coal Block (200..299), 30
        // points short of 300.
        alice.setStatistic(Statistic.PLAY_ONE_MINUTE, 100 * 72_000);
        bob.setStatistic(Statistic.PLAY_ONE_MINUTE, 100 * 72_000);
        server.tick(45);
        assertEquals(List.of("Rank up! You are now Coal Block (was Stone). Score 270, 30 points to the next stage."), alice.getMessages());
        // The denied permission leaves the second player with no message.
        assertEquals(List.of(), bob.getMessages());

        alice.setStatistic(Statistic.PLAY_ONE_MINUTE, 0);
        server.tick(41);
        // No playtime gives score 0, stage 0 Cobblestone, 100 points from the next stage.
        assertEquals("Rank down: you are now Cobblestone (was Coal Block). Score 0, 100 points to the next stage.", alice.getMessages().get(1));
    }

    @Test
    void joinSeedsTheBaselineAndQuitForgetsThePlayer() throws Exception {
        Player alice = join("Alice", 100 * 72_000);
        server.tick(45);
        server.quit(alice);
        alice.setStatistic(Statistic.PLAY_ONE_MINUTE, NINE_HOURS);
        server.tick(41);
        // Rejoining seeds a fresh baseline, so the drop from 100 to 9 hours made while offline
        // brings no rank-down message.
        server.join("Alice");
        server.tick(45);
        assertEquals(List.of(), alice.getMessages());
        assertEquals(1, ranks.getRank(alice).stageIndex());
    }

    @Test
    void deathCostsThePenaltyOncePerCooldownAndIsStored() throws Exception {
        Player alice = join("Alice", NINE_HOURS);
        server.kill(alice, "Alice fell");
        server.tick(2);
        // 135 less the 50-point penalty is 85, in stage 0, 15 points below Stone at 100.
        assertEquals(85, ranks.getRank(alice).score());
        assertEquals(50, ranks.getLastDeathLoss(alice.getUniqueId()));
        assertEquals(List.of("You died and lost 50 rank points. Rank Cobblestone, score 85, 15 points to Stone."), alice.getMessages());

        server.tick(21);
        // A second death 21 ticks later is still within the cooldown, so it costs 0 and the stored
        // penalty stays 50.
        server.kill(alice, "Alice fell again");
        server.tick(2);
        assertEquals(0, ranks.getLastDeathLoss(alice.getUniqueId()));
        YamlConfiguration data = YamlConfiguration.loadConfiguration(new File(root, "plugins/BasicStats/data.yml"));
        assertEquals(50, data.getLong("players." + alice.getUniqueId() + ".rank-penalty", 0L));
        assertTrue(data.getLong("players." + alice.getUniqueId() + ".last-rank-penalty", 0L) > 0);

        // The penalty survives a restart: the same nine hours again give 85.
        restart();
        assertEquals(85, ranks.getRank(join("Alice", NINE_HOURS)).score());
    }

    @Test
    void reloadDropsRejectedFactorsAndFallsBackWhenNoneRemain() throws Exception {
        Player alice = join("Alice", NINE_HOURS);
        // A zero weight and a negative target each drop their factor on reload, which leaves 8
        // factors.
        plugin.getConfig().set("ranks.factors.blocks-broken.weight", 0);
        plugin.getConfig().set("ranks.factors.jumps.target", -1);
        ranks.reload();
        List<String> keys = ranks.getFactorInfo(alice).stream().map(RankService.FactorInfo::key).toList();
        assertEquals(8, keys.size());
        assertTrue(!keys.contains("blocks-broken") && !keys.contains("jumps"));
        // Playtime is still the only statistic set, and with two factors dropped it now accounts
        // for 180 instead of 135.
        assertEquals(180, ranks.getRank(alice).score());

        // With every remaining weight at 0, no factor is valid, and reload falls back to all 10.
        for (String key : keys) plugin.getConfig().set("ranks.factors." + key + ".weight", 0);
        ranks.reload();
        assertEquals(10, ranks.getFactorInfo(alice).size());
    }
}
