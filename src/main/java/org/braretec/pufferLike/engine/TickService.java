package org.braretec.pufferLike.engine;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Minimal server tick service scheduled on the main thread.
 *
 * <p>Uses AtomicLong for thread-safe access to tick count.</p>
 *
 * <p>Millisecond conversions assume 50ms per tick (20 TPS nominal).</p>
 */
public class TickService {

    private final Plugin plugin;
    private final FileConfiguration config;
    private final AtomicLong currentTick = new AtomicLong(0);
    private volatile boolean started = false;
    private volatile BukkitTask tickTask;
    
    // TPS monitoring for adaptive throttling
    private final AtomicLong[] tpsHistory = new AtomicLong[20]; // Track last 20 seconds
    /**
     * Ring index into tpsHistory; each slot counts the ticks seen in one second.
     */
    private volatile int tpsHistoryIndex = 0;
    private volatile double currentTPS = 20.0;
    private volatile long lastTPSUpdate = System.currentTimeMillis();
    
    // Health monitoring
    private final AtomicLong totalTicks = new AtomicLong(0);
    private final AtomicLong missedTicks = new AtomicLong(0);
    private volatile long startTime = System.currentTimeMillis();
    private volatile long lastTickTime = System.currentTimeMillis();
    private volatile boolean healthWarningIssued = false;
    
    // Configuration
    private final boolean enableTPSMonitoring;
    private final boolean enableHealthChecks;
    private final double tpsWarningThreshold;
    private final int maxMissedTicks;

    /**
     * Creates a TickService bound to the provided plugin.
     *
     * @param plugin owning plugin
     */
    public TickService(Plugin plugin) {
        this(plugin, plugin.getConfig());
    }

    /**
     * Creates a TickService with configuration support.
     *
     * @param plugin owning plugin
     * @param config configuration for tuning behavior
     */
    public TickService(Plugin plugin, FileConfiguration config) {
        this.plugin = plugin;
        this.config = config;
        
        // Load configuration
        ConfigurationSection tickConfig = config.getConfigurationSection("tick-service");
        // Without a tick-service section, both checks are on and thresholds default to 15 TPS and
        // 100 ticks.
        this.enableTPSMonitoring = tickConfig == null || tickConfig.getBoolean("tps-monitoring.enabled", true);
        this.enableHealthChecks = tickConfig == null || tickConfig.getBoolean("health-checks.enabled", true);
        this.tpsWarningThreshold = tickConfig != null ? tickConfig.getDouble("tps-monitoring.warning-threshold", 15.0) : 15.0;
        this.maxMissedTicks = tickConfig != null ? tickConfig.getInt("health-checks.max-missed-ticks", 100) : 100;
        
        // Initialize TPS history
        for (int i = 0; i < tpsHistory.length; i++) {
            // Seeding with 20 lets the average start at nominal before real seconds replace the
            // seeds.
            tpsHistory[i] = new AtomicLong(20); // Start with 20 TPS
        }
        
        // Scheduling starts in the constructor, so counting begins as soon as the object exists.
        start();
    }

    private void start() {
        // Keeps a second call from scheduling another timer.
        if (started) return;
        started = true;
        startTime = System.currentTimeMillis();
        
        tickTask = new BukkitRunnable() {
            private long expectedTick = currentTick.get() + 1;
            
            @Override
            public void run() {
                try {
                    long currentTime = System.currentTimeMillis();
                    long actualTick = currentTick.incrementAndGet();
                    totalTicks.incrementAndGet();
                    
                    // Check for missed ticks
                    if (actualTick > expectedTick) {
                        long missed = actualTick - expectedTick;
                        missedTicks.addAndGet(missed);
                        
                        // Logs at most once, because the flag stays set until missedTicks is back
                        // to 0.
                        if (enableHealthChecks && missed > maxMissedTicks && !healthWarningIssued) {
                            plugin.getLogger().warning("TickService: Detected " + missed + " missed ticks (threshold: " + maxMissedTicks + ")");
                            healthWarningIssued = true;
                        }
                    }
                    
                    expectedTick = actualTick + 1;
                    lastTickTime = currentTime;
                    
                    // TPS monitoring
                    if (enableTPSMonitoring) {
                        updateTPS(currentTime);
                    }
                    
                    // Clear health warning once missed ticks have been reset
                    if (healthWarningIssued && missedTicks.get() == 0) {
                        healthWarningIssued = false;
                    }
                    
                } catch (Exception e) {
                    plugin.getLogger().log(Level.SEVERE, "TickService task encountered an error", e);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }
    
    /**
     * Update TPS calculation for adaptive throttling.
     *
     * @param currentTime current time in milliseconds
     */
    private void updateTPS(long currentTime) {
        // lastTPSUpdate starts at construction time, so the first average is taken about a second
        // after creation.
        if (currentTime - lastTPSUpdate >= 1000) { // Update every second
            // Calculate TPS from last 20 seconds
            double totalTPS = 0;
            int validSamples = 0;
            
            for (AtomicLong tps : tpsHistory) {
                long value = tps.get();
                // Empty slots are skipped; the current slot is always at least 1 because it is
                // counted right after advancing.
                if (value > 0) {
                    totalTPS += value;
                    validSamples++;
                }
            }
            
            if (validSamples > 0) {
                // Capped at 20. Nineteen slots of 20 plus a current slot of 10 give 390 / 20 =
                // 19.5.
                currentTPS = Math.min(20.0, totalTPS / validSamples);
                
                // Logs again every second while the average stays below the threshold.
                if (currentTPS < tpsWarningThreshold) {
                    plugin.getLogger().warning(String.format(
                        "TickService: Low TPS detected: %.2f (threshold: %.2f)", 
                        currentTPS, tpsWarningThreshold));
                }
            }
            
            // Advancing overwrites the oldest second, keeping a 20-second window.
            tpsHistoryIndex = (tpsHistoryIndex + 1) % tpsHistory.length;
            tpsHistory[tpsHistoryIndex].set(0);
            lastTPSUpdate = currentTime;
        }
        
        // Increment current second's tick count
        tpsHistory[tpsHistoryIndex].incrementAndGet();
    }

    /**
     * Gets the tick counter since the service was created.
     *
     * @return current tick counter
     */
    public long currentTick() { 
        return currentTick.get(); 
    }
    
    /**
     * Gets current TPS (Ticks Per Second).
     *
     * @return current TPS ranging from 0 to 20
     */
    public double getCurrentTPS() {
        return currentTPS;
    }
    
    /**
     * Checks if TPS is healthy.
     *
     * @return true if TPS is at or above warning threshold
     */
    public boolean isTPSHealthy() {
        return currentTPS >= tpsWarningThreshold;
    }

    /**
     * Checks if at least the given number of ticks have passed since lastTick.
     *
     * @param lastTick last recorded tick
     * @param requiredTicks number of ticks to pass
     * @return true if enough ticks have elapsed
     */
    public boolean hasTicksPassed(long lastTick, int requiredTicks) {
        // A requiredTicks of 0 or less is always satisfied.
        return currentTick() - lastTick >= requiredTicks;
    }

    /**
     * Checks if approximately {@code milliseconds} have passed since {@code lastTick}.
     * Converted using 50ms per tick (20 TPS nominal).
     *
     * @param lastTick last recorded tick
     * @param milliseconds milliseconds to pass
     * @return true if enough time has elapsed
     */
    public boolean hasTimePassed(long lastTick, long milliseconds) {
        // Integer division truncates: 120 ms needs 2 ticks, and anything under 50 ms needs none.
        long requiredTicks = milliseconds / 50;
        return hasTicksPassed(lastTick, (int) requiredTicks);
    }

    /**
     * Returns milliseconds elapsed since a given {@code tick}.
     *
     * @param tick starting tick
     * @return milliseconds since tick
     */
    public long getMillisecondsSinceTick(long tick) {
        // Negative when tick lies ahead of the counter.
        return (currentTick() - tick) * 50; // 50ms per tick
    }

    /**
     * Returns milliseconds remaining until a given {@code targetTick} is reached.
     *
     * @param targetTick target tick
     * @return milliseconds until target tick (0 if already passed)
     */
    public long getMillisecondsUntilTick(long targetTick) {
        long ticksRemaining = targetTick - currentTick();
        // A target already reached or passed gives 0 instead of a negative value.
        return Math.max(0, ticksRemaining * 50); // 50ms per tick
    }

    /**
     * Calculates adaptive cooldown based on current TPS.
     *
     * @param baseCooldownTicks base cooldown in ticks
     * @return adaptive cooldown adjusted for TPS health
     */
    public int getAdaptiveCooldown(int baseCooldownTicks) {
        if (!enableTPSMonitoring) {
            return baseCooldownTicks;
        }
        
        // Increase cooldown if TPS is low
        double tpsRatio = currentTPS / 20.0;
        if (tpsRatio < 0.75) { // Below 75% TPS
            // At 10 TPS the ratio is 0.5 and the factor 3, so 20 ticks becomes 60; just under 15
            // TPS the factor jumps to about 2, and it never exceeds 30.
            return (int) (baseCooldownTicks * (1.5 / tpsRatio));
        }
        
        return baseCooldownTicks;
    }
    
    /**
     * Gets comprehensive service statistics.
     *
     * @return service statistics
     */
    public TickServiceStats getStats() {
        long uptime = System.currentTimeMillis() - startTime;
        return new TickServiceStats(
            currentTick.get(),
            totalTicks.get(),
            missedTicks.get(),
            currentTPS,
            uptime,
            isHealthy(),
            enableTPSMonitoring,
            enableHealthChecks
        );
    }
    
    /**
     * Checks if the service is healthy.
     *
     * @return true if service is healthy
     */
    public boolean isHealthy() {
        // With the default threshold of 15, TPS must stay at 12 or above.
        return started && 
               currentTPS >= tpsWarningThreshold * 0.8 && // Allow some tolerance
               missedTicks.get() < maxMissedTicks &&
               System.currentTimeMillis() - lastTickTime < 5000; // Ticked within the last 5 seconds
    }
    
    /**
     * Resets statistics.
     */
    public void resetStats() {
        // currentTick is left alone, so tick marks callers already stored stay comparable.
        totalTicks.set(0);
        missedTicks.set(0);
        startTime = System.currentTimeMillis();
        healthWarningIssued = false;
        
        // Reset TPS history
        for (AtomicLong tps : tpsHistory) {
            tps.set(20);
        }
        currentTPS = 20.0;
        
        plugin.getLogger().info("TickService statistics reset");
    }
    
    /**
     * Shuts down the tick service.
     */
    public void shutdown() {
        if (tickTask != null && !tickTask.isCancelled()) {
            tickTask.cancel();
        }
        // Clearing started lets start() schedule a fresh timer.
        started = false;
        plugin.getLogger().info("TickService shutdown completed");
    }
    
    /**
     * Restarts the tick service.
     */
    public void restart() {
        shutdown();
        started = false;
        // The new runnable picks up from the current counter, and start() resets startTime.
        start();
        plugin.getLogger().info("TickService restarted");
    }
    
    /**
     * Statistics for the tick service.
     */
    public static class TickServiceStats {
        private final long currentTick;
        private final long totalTicks;
        private final long missedTicks;
        private final double currentTPS;
        private final long uptimeMs;
        private final boolean isHealthy;
        private final boolean tpsMonitoringEnabled;
        private final boolean healthChecksEnabled;
        
        public TickServiceStats(long currentTick, long totalTicks, long missedTicks, 
                              double currentTPS, long uptimeMs, boolean isHealthy,
                              boolean tpsMonitoringEnabled, boolean healthChecksEnabled) {
            this.currentTick = currentTick;
            this.totalTicks = totalTicks;
            this.missedTicks = missedTicks;
            this.currentTPS = currentTPS;
            this.uptimeMs = uptimeMs;
            this.isHealthy = isHealthy;
            this.tpsMonitoringEnabled = tpsMonitoringEnabled;
            this.healthChecksEnabled = healthChecksEnabled;
        }
        
        // Getters
        public long getCurrentTick() { return currentTick; }
        public long getTotalTicks() { return totalTicks; }
        public long getMissedTicks() { return missedTicks; }
        public double getCurrentTPS() { return currentTPS; }
        public long getUptimeMs() { return uptimeMs; }
        public boolean isHealthy() { return isHealthy; }
        public boolean isTpsMonitoringEnabled() { return tpsMonitoringEnabled; }
        public boolean isHealthChecksEnabled() { return healthChecksEnabled; }
        
        public double getMissedTickRate() {
            // A percentage of all counted ticks; it is 0 before any tick.
            return totalTicks > 0 ? (double) missedTicks / totalTicks * 100 : 0.0;
        }
        
        public double getAverageTPSOverUptime() {
            // Ticks per second of uptime; 1200 ticks over 60000 ms give 20.0.
            return uptimeMs > 0 ? (totalTicks / (uptimeMs / 1000.0)) : 0.0;
        }
        
        @Override
        public String toString() {
            return String.format("TickServiceStats{tick=%d, totalTicks=%d, missedTicks=%d (%.2f%%), currentTPS=%.2f, uptime=%ds, healthy=%s}",
                currentTick, totalTicks, missedTicks, getMissedTickRate(), currentTPS, uptimeMs / 1000, isHealthy);
        }
    }
}
