// Stand-in for the host: a scheduler driven only by ticks.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Runs due tasks on each tick in (due tick, task id) order; async tasks run inline like sync ones. */
public class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    /** One scheduled task. */
    final class Task implements BukkitTask {
        private final int id;
        private final Plugin owner;
        private final Runnable runnable;
        private final boolean sync;
        private final long period;
        private long nextRun;
        private boolean cancelled;

        Task(int id, Plugin owner, Runnable runnable, boolean sync, long nextRun, long period) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelTask(id);
        }
    }

    private Task add(Plugin plugin, Runnable r, boolean sync, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (r == null) throw new IllegalArgumentException("Task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        long p = period == 0 ? 1 : period < 0 ? -1 : period;
        Task t = new Task(nextId++, plugin, r, sync, currentTick + Math.max(0, delay), p);
        tasks.add(t);
        return t;
    }

    /** Advances one tick and runs the tasks due by then (tasks added meanwhile wait for the next tick). */
    public void tick() {
        currentTick++;
        List<Task> due = tasks.stream().filter(t -> !t.cancelled && t.nextRun <= currentTick)
                .sorted(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id)).toList();
        for (Task t : due) {
            if (t.cancelled) continue;
            try {
                t.runnable.run();
            } catch (Throwable e) {
                server.hostError("Task #" + t.id + " for " + t.owner.getDescription().getFullName() + " generated an exception", e);
            }
            if (t.period > 0 && !t.cancelled) t.nextRun = currentTick + t.period;
            else t.cancelled = true;
        }
        tasks.removeIf(t -> t.cancelled);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, true, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, true, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, true, delay, period);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return add(plugin, task, false, 0, -1);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, false, delay, period);
    }

    @Override
    public void cancelTask(int taskId) {
        for (Task t : tasks) {
            if (t.id == taskId) t.cancelled = true;
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task t : tasks) {
            if (t.owner == plugin) t.cancelled = true;
        }
    }
}
