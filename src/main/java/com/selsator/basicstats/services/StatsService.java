/*
 * Reads the server's own statistics of a player and converts them to the units of the rank
 * factors. Nothing is cached, so each call sees the current values.
 */
package com.selsator.basicstats.services;

import com.selsator.basicstats.api.StatsSnapshot;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;

public final class StatsService {
    public StatsSnapshot getStats(OfflinePlayer player) {
        Map<String, Double> values = new LinkedHashMap<>();
        // PLAY_ONE_MINUTE counts ticks despite its name: 72000 ticks are one hour.
        values.put("playtime-hours", player.getStatistic(Statistic.PLAY_ONE_MINUTE) / 72_000D);
        values.put("blocks-broken", (double) sumOverMaterials(player, Statistic.MINE_BLOCK, true));
        values.put("blocks-placed", (double) sumOverMaterials(player, Statistic.USE_ITEM, true));
        values.put("items-crafted", (double) sumOverMaterials(player, Statistic.CRAFT_ITEM, false));
        values.put("player-kills", (double) player.getStatistic(Statistic.PLAYER_KILLS));
        values.put("mob-kills", (double) player.getStatistic(Statistic.MOB_KILLS));
        values.put("walked-km", player.getStatistic(Statistic.WALK_ONE_CM) / 100_000D);
        // Damage is counted in tenths of a point.
        values.put("damage-dealt", player.getStatistic(Statistic.DAMAGE_DEALT) / 10D);
        values.put("damage-taken", player.getStatistic(Statistic.DAMAGE_TAKEN) / 10D);
        values.put("jumps", (double) player.getStatistic(Statistic.JUMP));
        return new StatsSnapshot(values);
    }

    /**
     * USE_ITEM of a block is a placement, so placements sum over blocks only.
     */
    private long sumOverMaterials(OfflinePlayer player, Statistic statistic, boolean blocksOnly) {
        long total = 0L;
        for (Material material : Material.values()) {
            if (!blocksOnly || material.isBlock()) total += player.getStatistic(statistic, material);
        }
        return total;
    }
}
