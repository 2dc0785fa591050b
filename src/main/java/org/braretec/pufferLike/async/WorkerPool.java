package org.braretec.pufferLike.async;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Worker pool for managing asynchronous operations with error handling,
 * monitoring, and fallback mechanisms.
 * 
 * <p>This class provides:</p>
 * <ul>
 *   <li>Thread pool management with configurable core and maximum threads</li>
 *   <li>Queue management with overflow protection</li>
 *   <li>Detailed performance metrics and monitoring</li>
 *   <li>Fallback execution on the main thread for rejected tasks</li>
 *   <li>Health monitoring and reset of health status</li>
 * </ul>
 */
public class WorkerPool {
    
    private final Plugin plugin;
    private final ExecutorService executor;
    private final ScheduledExecutorService scheduler;
    private final BlockingQueue<Runnable> workQueue;
    private final ThreadPoolExecutor threadPool;
    
    // Enhanced monitoring metrics with thread safety
    private final AtomicLong tasksSubmitted = new AtomicLong(0);
    private final AtomicLong tasksCompleted = new AtomicLong(0);
    private final AtomicLong tasksRejected = new AtomicLong(0);
    private final AtomicLong tasksFailed = new AtomicLong(0);
    private final AtomicLong tasksTimedOut = new AtomicLong(0);
    private volatile long lastTaskSubmissionTime = System.currentTimeMillis();
    private volatile long lastTaskCompletionTime = System.currentTimeMillis();
    
    // Health monitoring
    private volatile boolean isHealthy = true;
    private volatile String lastError = null;
    
    // Configuration with defaults
    private final int maxQueueSize;
    private final boolean enableMonitoring;
    private final long taskTimeoutMs;
    private final boolean enableFallbackExecution;
    private final long keepAliveTimeMs;
    private final double queueWarningThreshold; // Fraction of queue full to warn
    
    /**
     * Creates a new worker pool with configuration from FileConfiguration.
     *
     * @param plugin The plugin instance
     * @param config The configuration containing pool settings
     */
    public WorkerPool(Plugin plugin, FileConfiguration config) {
        this(plugin, 
             config != null ? config.getInt("async.core-threads", 4) : 4,
             config != null ? config.getInt("async.max-threads", 8) : 8,
             config != null ? config.getInt("async.max-queue-size", 100) : 100,
             config);
    }
    
    /**
     * Creates a new worker pool with specified parameters.
     *
     * @param plugin The plugin instance
     * @param coreThreads Core number of threads
     * @param maxThreads Maximum number of threads
     * @param maxQueueSize Maximum queue size
     */
    public WorkerPool(Plugin plugin, int coreThreads, int maxThreads, int maxQueueSize) {
        this(plugin, coreThreads, maxThreads, maxQueueSize, null);
    }
    
    /**
     * Creates a new worker pool with complete configuration support.
     *
     * @param plugin The plugin instance
     * @param coreThreads Core number of threads
     * @param maxThreads Maximum number of threads
     * @param maxQueueSize Maximum queue size
     * @param config Optional configuration for advanced settings
     */
    public WorkerPool(Plugin plugin, int coreThreads, int maxThreads, int maxQueueSize, FileConfiguration config) {
        this.plugin = plugin;
        // maxQueueSize must be at least 1, because ArrayBlockingQueue throws
        // IllegalArgumentException for a smaller capacity. The queue is bounded, so once it holds
        // this many tasks and all max threads are busy, further tasks go to
        // EnhancedRejectionHandler.
        this.maxQueueSize = maxQueueSize;
        
        // Load configuration settings with defaults
        this.enableMonitoring = config != null ? config.getBoolean("async.monitoring.enabled", true) : true;
        // The stall check in performHealthCheck uses twice this value; with the default 30000 ms,
        // a pool with outstanding tasks is flagged after 60000 ms without a completion.
        this.taskTimeoutMs = config != null ? config.getLong("async.task-timeout-ms", 30000) : 30000;
        this.enableFallbackExecution = config != null ? config.getBoolean("async.fallback-execution", true) : true;
        // Core threads are allowed to time out, so this must be greater than zero;
        // allowCoreThreadTimeOut(true) throws IllegalArgumentException when the keep-alive time is
        // zero.
        this.keepAliveTimeMs = config != null ? config.getLong("async.keep-alive-time-ms", 60000) : 60000;
        this.queueWarningThreshold = config != null ? config.getDouble("async.queue-warning-threshold", 0.8) : 0.8;
        
        // Create bounded queue with rejection handling
        this.workQueue = new ArrayBlockingQueue<>(maxQueueSize);
        
        // Create thread pool with enhanced rejection policy
        this.threadPool = new ThreadPoolExecutor(
            Math.max(1, coreThreads), // Ensure at least 1 thread
            Math.max(coreThreads, maxThreads), // Ensure maxThreads >= coreThreads
            keepAliveTimeMs,
            TimeUnit.MILLISECONDS,
            workQueue,
            new WorkerThreadFactory(),
            new EnhancedRejectionHandler()
        );
        
        // Enable core thread timeout for better resource management
        this.threadPool.allowCoreThreadTimeOut(true);
        
        // executor and threadPool refer to the same ThreadPoolExecutor. It only starts threads
        // beyond the core count once the queue is full.
        this.executor = threadPool;
        // A single daemon thread runs the health checks, so they never run on the server main
        // thread and never keep the JVM alive.
        this.scheduler = Executors.newScheduledThreadPool(1, r -> {
            Thread t = new Thread(r, "Kinetic-Scheduler");
            t.setDaemon(true);
            return t;
        });
        
        // Start periodic health checks
        if (enableMonitoring) {
            // Use a longer interval for periodic health checks (5 minutes)
            long healthCheckIntervalMs = config != null ? config.getLong("async.health-check-interval-ms", 300000) : 300000;
            // The first check runs one full interval after construction, not at startup. The
            // interval must be positive, or scheduleAtFixedRate throws IllegalArgumentException.
            scheduler.scheduleAtFixedRate(this::performHealthCheck, 
                                         healthCheckIntervalMs, 
                                         healthCheckIntervalMs, 
                                         TimeUnit.MILLISECONDS);
            
            // This guard avoids building the message string when FINE logging is off.
            if (plugin.getLogger().isLoggable(Level.FINE)) {
                plugin.getLogger().fine("Scheduled periodic health checks every " + healthCheckIntervalMs + "ms");
            }
        }
    }
    
    /**
     * Performs health check on the worker pool.
     *
     * @return true if healthy, false otherwise
     */
    public boolean performHealthCheck() {
        // Health is recomputed from the counters on every call and overwrites isHealthy. A false
        // value set by the rejection handler can therefore turn true again if the rates are below
        // the thresholds.
        long now = System.currentTimeMillis();
        // The stall check fires only while some task is outstanding (submitted > completed) and
        // the last completion is older than 2 × taskTimeoutMs.
        boolean healthy = true;
        
        // Check if pool is alive
        if (now - lastTaskCompletionTime > taskTimeoutMs * 2 && tasksSubmitted.get() > tasksCompleted.get()) {
            healthy = false;
            if (enableMonitoring) {
                plugin.getLogger().warning("WorkerPool health check failed: No task completion in " + (now - lastTaskCompletionTime) + "ms");
            }
        }
        
        // Check rejection rate
        long submitted = tasksSubmitted.get();
        long rejected = tasksRejected.get();
        // The rate check needs more than 100 submissions and a rate strictly above 10%. For
        // example, 200 submitted with 21 rejected (10.5%) fails, while 20 rejected (exactly 10%)
        // passes.
        if (submitted > 100 && (double) rejected / submitted > 0.1) {
            healthy = false;
            if (enableMonitoring) {
                plugin.getLogger().warning("WorkerPool health check failed: High rejection rate " + 
                                         String.format("%.2f%%", (double) rejected / submitted * 100));
            }
        }
        
        // Check timeout rate
        long timedOut = tasksTimedOut.get();
        // The rate check needs more than 50 submissions and a rate strictly above 5%. For example,
        // 60 submitted with 4 timed out (6.67%) fails, while 3 (exactly 5%) passes.
        if (submitted > 50 && (double) timedOut / submitted > 0.05) {
            healthy = false;
            if (enableMonitoring) {
                plugin.getLogger().warning("WorkerPool health check failed: High timeout rate " + 
                                         String.format("%.2f%%", (double) timedOut / submitted * 100));
            }
        }
        
        this.isHealthy = healthy;
        return healthy;
    }
    
    /**
     * Gets the last error that occurred.
     *
     * @return The last error message or null if no error
     */
    public String getLastError() {
        return lastError;
    }
    
    /**
     * Resets the health status (useful after fixing issues).
     */
    public void resetHealth() {
        // Only the flag and message are cleared, not the counters. The next scheduled health check
        // can set the pool unhealthy again from the same counts.
        this.isHealthy = true;
        this.lastError = null;
        if (enableMonitoring) {
            plugin.getLogger().info("WorkerPool health status reset");
        }
    }
    
    /**
     * Custom thread factory for better thread naming and management.
     */
    private static class WorkerThreadFactory implements ThreadFactory {
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "Kinetic-Worker-" + threadNumber.getAndIncrement());
            t.setDaemon(true);
            // Priority 4 is one below Thread.NORM_PRIORITY. Daemon status keeps worker threads
            // from blocking JVM exit.
            t.setPriority(4);
            return t;
        }
    }
    
    /**
     * Enhanced rejection handler with fallback execution and detailed logging.
     */
    private class EnhancedRejectionHandler implements RejectedExecutionHandler {
        
        /**
         * ThreadPoolExecutor calls this on the submitting thread when the queue is full and all
         * max threads are busy, and also for any task submitted after shutdown().
         */
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            tasksRejected.incrementAndGet();
            isHealthy = false;
            lastError = "Task rejected - pool overloaded";
            
            // Log detailed information about the rejection
            if (enableMonitoring) {
                plugin.getLogger().warning("Worker pool rejected task - queue full (" + 
                                         workQueue.size() + "/" + maxQueueSize + "), active threads: " + 
                                         threadPool.getActiveCount() + "/" + threadPool.getMaximumPoolSize());
            }
            
            // With fallback disabled, the rejected task is discarded here, and only the counter
            // and warning record it.
            if (enableFallbackExecution) {
                // Try fallback execution on main thread
                try {
                    if (enableMonitoring) {
                        plugin.getLogger().info("Executing rejected task on main thread as fallback");
                    }
                    
                    // The fallback runs synchronously on the server main thread on the next tick,
                    // so a long task stalls that tick.
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            try {
                                r.run();
                                if (enableMonitoring) {
                                    plugin.getLogger().fine("Fallback execution completed successfully");
                                }
                            } catch (Exception e) {
                                // Only Exception is caught; an Error thrown by the task propagates
                                // to the Bukkit scheduler.
                                tasksFailed.incrementAndGet();
                                if (enableMonitoring) {
                                    plugin.getLogger().log(Level.WARNING, 
                                                          "Fallback execution failed", e);
                                }
                            }
                        }
                    }.runTask(plugin);
                } catch (Exception e) {
                    // If scheduling throws, for example because the plugin is disabled, the task
                    // is logged and dropped.
                    if (enableMonitoring) {
                        plugin.getLogger().log(Level.SEVERE, 
                                              "Failed to schedule fallback execution", e);
                    }
                }
            }
        }
    }
    
    /**
     * Gets comprehensive statistics about the worker pool performance.
     *
     * @return Detailed worker pool statistics
     */
    public WorkerPoolStats getStats() {
        // Each value is read separately without a lock, so under load the snapshot can combine
        // values from slightly different moments.
        return new WorkerPoolStats(
            tasksSubmitted.get(),
            tasksCompleted.get(),
            tasksRejected.get(),
            tasksFailed.get(),
            tasksTimedOut.get(),
            threadPool.getActiveCount(),
            threadPool.getPoolSize(),
            threadPool.getMaximumPoolSize(),
            workQueue.size(),
            maxQueueSize,
            isHealthy,
            lastError,
            lastTaskSubmissionTime,
            lastTaskCompletionTime
        );
    }
    
    /**
     * Resets all statistics counters and health status.
     */
    public void resetStats() {
        // The counters are reset one by one, not as a group, so a concurrent getStats or health
        // check can see a partial reset.
        tasksSubmitted.set(0);
        tasksCompleted.set(0);
        tasksRejected.set(0);
        tasksFailed.set(0);
        tasksTimedOut.set(0);
        // With the times set to 0, the stall check in performHealthCheck treats the last
        // completion as infinitely old. It trips as soon as any task is outstanding, until a
        // completion time is recorded.
        lastTaskSubmissionTime = 0;
        lastTaskCompletionTime = 0;
        resetHealth();
        
        if (enableMonitoring) {
            plugin.getLogger().info("WorkerPool statistics reset");
        }
    }
    
    /**
     * Shuts down the worker pool gracefully with comprehensive cleanup.
     */
    public void shutdown() {
        plugin.getLogger().info("Shutting down Kinetic worker pool...");
        
        // shutdown() stops intake, but tasks already queued still run during the wait below.
        executor.shutdown();
        // By default a scheduled executor drops its periodic tasks on shutdown, so no health check
        // starts after this line.
        scheduler.shutdown();
        
        try {
            // Give tasks 5 seconds to complete gracefully
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Worker pool did not terminate gracefully, forcing shutdown...");
                // shutdownNow() interrupts running workers and drops queued tasks. Together with
                // the waits, the method blocks for at most about 5 + 2 + 2 = 9 seconds.
                executor.shutdownNow();
                
                // Wait a bit more for forced shutdown
                if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                    plugin.getLogger().severe("Worker pool did not terminate after forced shutdown!");
                }
            }
            
            // Shutdown scheduler
            if (!scheduler.awaitTermination(2, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
            
        } catch (InterruptedException ie) {
            executor.shutdownNow();
            scheduler.shutdownNow();
            // The interrupt flag is restored so callers up the stack still see the interruption.
            Thread.currentThread().interrupt();
        }
        
        plugin.getLogger().info("Kinetic worker pool shut down complete.");
    }
    
    /**
     * Comprehensive statistics about worker pool performance.
     */
    public static class WorkerPoolStats {
        private final long tasksSubmitted;
        private final long tasksCompleted;
        private final long tasksRejected;
        private final long tasksFailed;
        private final long tasksTimedOut;
        private final int activeThreads;
        private final int poolSize;
        private final int maxPoolSize;
        private final int queueSize;
        private final int maxQueueSize;
        private final boolean isHealthy;
        private final String lastError;
        private final long lastTaskSubmissionTime;
        private final long lastTaskCompletionTime;
        
        public WorkerPoolStats(long tasksSubmitted, long tasksCompleted, long tasksRejected, 
                              long tasksFailed, long tasksTimedOut, int activeThreads, 
                              int poolSize, int maxPoolSize, int queueSize, int maxQueueSize,
                              boolean isHealthy, String lastError, long lastTaskSubmissionTime,
                              long lastTaskCompletionTime) {
            this.tasksSubmitted = tasksSubmitted;
            this.tasksCompleted = tasksCompleted;
            this.tasksRejected = tasksRejected;
            this.tasksFailed = tasksFailed;
            this.tasksTimedOut = tasksTimedOut;
            this.activeThreads = activeThreads;
            this.poolSize = poolSize;
            this.maxPoolSize = maxPoolSize;
            this.queueSize = queueSize;
            this.maxQueueSize = maxQueueSize;
            this.isHealthy = isHealthy;
            this.lastError = lastError;
            this.lastTaskSubmissionTime = lastTaskSubmissionTime;
            this.lastTaskCompletionTime = lastTaskCompletionTime;
        }
        
        // Getters
        public long getTasksSubmitted() { return tasksSubmitted; }
        public long getTasksCompleted() { return tasksCompleted; }
        public long getTasksRejected() { return tasksRejected; }
        public long getTasksFailed() { return tasksFailed; }
        public long getTasksTimedOut() { return tasksTimedOut; }
        public int getActiveThreads() { return activeThreads; }
        public int getPoolSize() { return poolSize; }
        public int getMaxPoolSize() { return maxPoolSize; }
        public int getQueueSize() { return queueSize; }
        public int getMaxQueueSize() { return maxQueueSize; }
        public boolean isHealthy() { return isHealthy; }
        public String getLastError() { return lastError; }
        public long getLastTaskSubmissionTime() { return lastTaskSubmissionTime; }
        public long getLastTaskCompletionTime() { return lastTaskCompletionTime; }
        
        /**
         * Gets the success rate as a fraction.
         *
         * @return Success rate between 0 and 1
         */
        public double getSuccessRate() {
            // With no submissions, the rate is reported as full success rather than dividing by
            // zero.
            if (tasksSubmitted == 0) return 1.0;
            return (double) tasksCompleted / tasksSubmitted;
        }
        
        /**
         * Gets the rejection rate as a fraction.
         *
         * @return Rejection rate between 0 and 1
         */
        public double getRejectionRate() {
            if (tasksSubmitted == 0) return 0.0;
            return (double) tasksRejected / tasksSubmitted;
        }
        
        /**
         * Gets the failure rate as a fraction.
         *
         * @return Failure rate between 0 and 1
         */
        public double getFailureRate() {
            if (tasksSubmitted == 0) return 0.0;
            return (double) tasksFailed / tasksSubmitted;
        }
        
        /**
         * Gets the timeout rate as a fraction.
         *
         * @return Timeout rate between 0 and 1
         */
        public double getTimeoutRate() {
            if (tasksSubmitted == 0) return 0.0;
            return (double) tasksTimedOut / tasksSubmitted;
        }
        
        /**
         * Gets the queue utilization as a fraction.
         *
         * @return Queue utilization between 0 and 1
         */
        public double getQueueUtilization() {
            // This guard avoids division by zero when the maximum queue size is 0.
            if (maxQueueSize == 0) return 0.0;
            return (double) queueSize / maxQueueSize;
        }
        
        /**
         * Gets the number of submitted tasks not yet completed.
         *
         * @return Number of pending tasks
         */
        public long getTasksPending() {
            // Rejected, failed and timed-out tasks are not subtracted here, so they count as
            // pending.
            return tasksSubmitted - tasksCompleted;
        }
        
        @Override
        public String toString() {
            return String.format("WorkerPoolStats{submitted=%d, completed=%d, rejected=%d, failed=%d, " +
                               "timedOut=%d, activeThreads=%d/%d, queue=%d/%d, success=%.2f%%, healthy=%s}",
                               tasksSubmitted, tasksCompleted, tasksRejected, tasksFailed, tasksTimedOut,
                               activeThreads, maxPoolSize, queueSize, maxQueueSize,
                               getSuccessRate() * 100, isHealthy);
        }
    }
}
