/*
 * Stand-in for the Bukkit server API: an online player kept by standin.StandInServer. Statistics
 * and permissions are set by the host; messages sent to the player are printed and kept.
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;

public class Player implements OfflinePlayer {
    private final String name;
    private final UUID uniqueId;
    private final Map<Statistic, Integer> statistics = new EnumMap<>(Statistic.class);
    private final Map<Statistic, Map<Material, Integer>> materialStatistics = new EnumMap<>(Statistic.class);
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private boolean online;

    public Player(String name) {
        this.name = name;
        // Offline-mode servers derive the id from the name the same way, so it survives restarts.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean value) {
        online = value;
    }

    @Override
    public int getStatistic(Statistic statistic) {
        return statistics.getOrDefault(statistic, 0);
    }

    @Override
    public int getStatistic(Statistic statistic, Material material) {
        return materialStatistics.getOrDefault(statistic, Map.of()).getOrDefault(material, 0);
    }

    public void setStatistic(Statistic statistic, int value) {
        statistics.put(statistic, value);
    }

    public void setStatistic(Statistic statistic, Material material, int value) {
        materialStatistics.computeIfAbsent(statistic, key -> new EnumMap<>(Material.class)).put(material, value);
    }

    /**
     * A permission set for this player wins; otherwise the default a loaded plugin.yml declares.
     */
    public boolean hasPermission(String permission) {
        Boolean value = permissions.get(permission);
        return value != null ? value : Bukkit.getServer().getPluginManager().getDefaultPermission(permission);
    }

    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    public void sendMessage(String message) {
        synchronized (messages) {
            messages.add(message);
        }
        System.out.println("[to " + name + "] " + message);
    }

    public List<String> getMessages() {
        synchronized (messages) {
            return List.copyOf(messages);
        }
    }
}
