/*
 * Stand-in for the Bukkit server API: a task queued on the scheduler.
 */
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
}
