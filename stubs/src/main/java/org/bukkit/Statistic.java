/*
 * Stand-in for the Bukkit server API: the player statistics the plug-in reads.
 */
package org.bukkit;

public enum Statistic {
    PLAY_ONE_MINUTE,
    MINE_BLOCK,
    USE_ITEM,
    CRAFT_ITEM,
    PLAYER_KILLS,
    MOB_KILLS,
    WALK_ONE_CM,
    DAMAGE_DEALT,
    DAMAGE_TAKEN,
    JUMP
}
