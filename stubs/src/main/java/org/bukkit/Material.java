/*
 * Stand-in for the Bukkit server API: the materials the plug-in names, and whether each one is a
 * placeable block.
 */
package org.bukkit;

public enum Material {
    COBBLESTONE(true),
    STONE(true),
    COAL_BLOCK(true),
    COAL(false),
    COPPER_BLOCK(true),
    RAW_COPPER(false),
    COPPER_INGOT(false),
    IRON_BLOCK(true),
    RAW_IRON(false),
    IRON_INGOT(false),
    GOLD_BLOCK(true),
    RAW_GOLD(false),
    GOLD_INGOT(false),
    REDSTONE_BLOCK(true),
    REDSTONE(false),
    LAPIS_BLOCK(true),
    LAPIS_LAZULI(false),
    QUARTZ_BLOCK(true),
    QUARTZ(false),
    EMERALD_BLOCK(true),
    EMERALD(false),
    DIAMOND_BLOCK(true),
    DIAMOND(false),
    ANCIENT_DEBRIS(true),
    NETHERITE_SCRAP(false),
    NETHERITE_BLOCK(true),
    NETHERITE_INGOT(false);

    private final boolean block;

    Material(boolean block) {
        this.block = block;
    }

    public boolean isBlock() {
        return block;
    }
}
