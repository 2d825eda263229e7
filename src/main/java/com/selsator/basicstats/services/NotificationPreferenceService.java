/*
 * Whether a player receives a category of notifications. plugin.yml grants
 * basicstats.notifications.<category> by default, so a permissions setup can turn a category off
 * per player.
 */
package com.selsator.basicstats.services;

import org.bukkit.entity.Player;

public final class NotificationPreferenceService {
    public boolean isEnabled(Player player, String category) {
        return player.hasPermission("basicstats.notifications." + category);
    }
}
