// Stand-in for Paper's scheduler (org.bukkit.scheduler.BukkitScheduler): tasks on a tick clock that only tick() advances.
package standin;

import java.util.*;
import java.util.logging.*;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.*;

public class StandInScheduler implements BukkitScheduler {
    private final Logger logger;
    private final PriorityQueue<Task> queue =
            new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.due).thenComparingLong(t -> t.order));
    private long now, order;
    private int nextId = 1;

    StandInScheduler(Logger logger) { this.logger = logger; }

    /** One tick: runs every task due now, in the order they were scheduled. */
    void tick() {
        now++;
        for (Task t = queue.peek(); t != null && t.due <= now; t = queue.peek()) {
            queue.poll();
            if (t.cancelled) continue;
            try {
                t.body.run();
            } catch (Throwable e) {
                logger.log(Level.WARNING, "Task #" + t.id + " for " + (t.owner == null ? "the server" : t.owner.getName())
                        + " generated an exception", e);
            }
            if (t.period > 0 && !t.cancelled) queue.add(t.at(now + t.period));
        }
    }

    /** Delay 0 or 1 both mean the next tick, as on a server. */
    private Task schedule(Plugin plugin, Runnable body, long delay, long period) {
        // Tasks for a disabled plug-in are queued here, whereas a server's scheduler throws
        // IllegalPluginAccessException.
        Task t = new Task(plugin, body, period).at(now + Math.max(1, delay));
        queue.add(t);
        return t;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 1, 0); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, 0); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period makes the task repeat every tick here, while a server runs such a task
        // only once.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    void cancelTasks(Plugin plugin) { queue.forEach(t -> { if (t.owner == plugin) t.cancelled = true; }); }

    private final class Task implements BukkitTask {
        final int id = nextId++;
        final Plugin owner;
        final Runnable body;
        final long period;
        long due, order;
        boolean cancelled;

        Task(Plugin owner, Runnable body, long period) {
            this.owner = owner;
            this.body = body;
            this.period = period;
        }

        Task at(long tick) {
            due = tick;
            order = StandInScheduler.this.order++;
            return this;
        }

        @Override public int getTaskId() { return id; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }
}
