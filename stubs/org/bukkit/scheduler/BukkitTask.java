// Stand-in for the Paper API: a task that the scheduler runs.
package org.bukkit.scheduler;

public interface BukkitTask {
    boolean isCancelled();
    void cancel();
}
