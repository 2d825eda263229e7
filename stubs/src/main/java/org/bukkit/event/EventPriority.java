/*
 * Stand-in for the Bukkit server API: handler order, from first called to last.
 */
package org.bukkit.event;

public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
