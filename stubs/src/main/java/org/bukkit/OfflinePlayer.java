/*
 * Stand-in for the Bukkit server API: a player known to the server, online or not.
 */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();

    int getStatistic(Statistic statistic);

    int getStatistic(Statistic statistic, Material material);
}
