// Stand-in for a Paper server: runs plug-in tasks on the main thread, by server ticks.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    private static final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;

        Task(Plugin plugin, Runnable runnable, long nextRun, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        Task t = new Task(plugin, task, server.getCurrentTick() + Math.max(1L, delay), period);
        tasks.add(t);
        return t;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 1L, 0L); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, 0L); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A zero or negative period becomes 1 here, so the task repeats every tick; Paper also
        // raises 0 to 1, but it runs a task with a negative period only once.
        return schedule(plugin, task, delay, Math.max(1L, period));
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (t.plugin == plugin) t.cancel();
    }

    /** Runs the tasks that are due at this tick; a one-shot task counts as cancelled once it has run. */
    void runDue(long tick) {
        List<Task> due;
        synchronized (this) {
            tasks.removeIf(Task::isCancelled);
            due = tasks.stream().filter(t -> t.nextRun <= tick).toList();
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            try {
                t.runnable.run();
            } catch (Throwable e) {
                server.getLogger().log(Level.WARNING, "Task of " + t.plugin.getName() + " generated an exception", e);
            }
            if (t.period > 0) t.nextRun = tick + t.period;
            else t.cancel();
        }
    }
}
