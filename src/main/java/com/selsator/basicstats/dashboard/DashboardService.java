/*
 * The activity feed: each join, death and rank change becomes one line in the plug-in's log.
 */
package com.selsator.basicstats.dashboard;

import com.selsator.basicstats.Main;

public final class DashboardService {
    private final Main plugin;

    public DashboardService(Main plugin) {
        this.plugin = plugin;
    }

    public void recordPlayerJoin(String name) {
        plugin.getLogger().info("[activity] " + name + " joined");
    }

    public void recordDeath(String name, String deathMessage) {
        plugin.getLogger().info("[activity] " + name + " died: " + deathMessage);
    }

    public void recordRankChange(String name, String rank, String previous, boolean promoted) {
        plugin.getLogger().info("[activity] " + name + (promoted ? " was promoted to " : " was demoted to ") + rank + " from " + previous);
    }
}
