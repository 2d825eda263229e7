/*
 * Stand-in for the Bukkit server API: the main-thread scheduler. Tasks may be queued from any
 * thread; they run on the thread that calls tick, which standin.StandInServer paces at 20 ticks a
 * second.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private int nextId = 1;
    private long currentTick;

    private static final class Task implements BukkitTask {
        private final int id;
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long dueTick;

        private Task(int id, Plugin plugin, Runnable runnable, long dueTick, long period) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.dueTick = dueTick;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }
    }

    public synchronized BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0L);
    }

    /**
     * A delay below one tick runs the task on the next tick.
     */
    public synchronized BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1L);
    }

    public synchronized int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1L, period)).getTaskId();
    }

    public synchronized void cancelTask(int taskId) {
        tasks.remove(taskId);
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.values().removeIf(task -> task.plugin == plugin);
    }

    /**
     * Runs every task due on this tick, in the order they were queued.
     */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Iterator<Task> iterator = tasks.values().iterator(); iterator.hasNext(); ) {
                Task task = iterator.next();
                if (task.dueTick > currentTick) continue;
                due.add(task);
                if (task.period > 0) task.dueTick = currentTick + task.period;
                else iterator.remove();
            }
        }
        for (Task task : due) {
            // Only runtime exceptions are caught and logged, to the server logger; an Error
            // escapes tick and skips the remaining due tasks, whereas Bukkit catches any throwable
            // and logs it to the task's plug-in.
            try {
                task.runnable.run();
            } catch (RuntimeException exception) {
                Logger.getLogger("Server").log(Level.WARNING, "Task " + task.id + " failed", exception);
            }
        }
    }

    private Task schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        // The plug-in's enabled state is not checked here, unlike Bukkit, which refuses to
        // schedule a task for a disabled plug-in.
        Task task = new Task(nextId++, plugin, runnable, currentTick + Math.max(1L, delay), period);
        tasks.put(task.id, task);
        return task;
    }
}
