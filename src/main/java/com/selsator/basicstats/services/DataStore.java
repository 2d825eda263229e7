/*
 * Per-player data kept in data.yml in the plug-in's data folder: the accumulated rank penalty and
 * the time of the last penalty. Each change is saved at once, so it survives a restart.
 */
package com.selsator.basicstats.services;

import com.selsator.basicstats.Main;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;

public final class DataStore {
    private final Main plugin;
    private final File file;
    private final YamlConfiguration data;

    public DataStore(Main plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "data.yml");
        this.data = YamlConfiguration.loadConfiguration(file);
    }

    public long getRankPenalty(UUID uuid) {
        return data.getLong(path(uuid, "rank-penalty"), 0L);
    }

    public void addRankPenalty(UUID uuid, int amount) {
        data.set(path(uuid, "rank-penalty"), getRankPenalty(uuid) + amount);
        save();
    }

    public long getLastRankPenalty(UUID uuid) {
        return data.getLong(path(uuid, "last-rank-penalty"), 0L);
    }

    public void setLastRankPenalty(UUID uuid, long timestamp) {
        data.set(path(uuid, "last-rank-penalty"), timestamp);
        save();
    }

    private static String path(UUID uuid, String key) {
        return "players." + uuid + "." + key;
    }

    private void save() {
        try {
            data.save(file);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not save data.yml", exception);
        }
    }
}
