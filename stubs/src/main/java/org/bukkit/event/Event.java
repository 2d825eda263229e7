/*
 * Stand-in for the Bukkit server API: the base of every event a plug-in can handle.
 */
package org.bukkit.event;

public abstract class Event {
}
