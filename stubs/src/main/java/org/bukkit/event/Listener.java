/*
 * Stand-in for the Bukkit server API: marks a class whose @EventHandler methods are registered.
 */
package org.bukkit.event;

public interface Listener {
}
