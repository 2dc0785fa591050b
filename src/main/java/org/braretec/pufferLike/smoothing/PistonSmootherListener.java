/*
 * Caps piston extend and retract events at a configured number per server tick, cancelling the
 * excess and counting each cancellation in stats. Both handlers draw on one shared counter through
 * allowOne, so extends and retracts use the same per-tick budget. The counter resets whenever
 * TickService reports a tick different from the last one seen. A limit of zero or below turns the
 * cap off.
 */
package org.braretec.pufferLike.smoothing;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.braretec.pufferLike.engine.TickService;
import org.braretec.pufferLike.telemetry.StatsService;

/**
 * Reduces piston macro spikes by limiting push/pull operations per global tick.
 */
public class PistonSmootherListener implements Listener {
    private final FileConfiguration cfg;
    private final TickService ticks;
    private final StatsService stats;

    private long lastTick = -1L;
    private int opsThisTick = 0;

    public PistonSmootherListener(FileConfiguration cfg, TickService ticks, StatsService stats) {
        this.cfg = cfg;
        this.ticks = ticks;
        this.stats = stats;
    }

    /**
     * Returns whether one more piston operation fits in this tick's budget and consumes it if so.
     * With a limit of 2 on tick 100, the first two calls return true and the third returns false;
     * the first call on tick 101 resets the count. A denied call does not increment the counter.
     */
    private boolean allowOne() {
        int limit = Math.max(0, cfg.getInt("blocks.pistons.limit-per-tick", 0));
        if (limit <= 0) return true;
        long now = ticks.currentTick();
        if (now != lastTick) {
            lastTick = now;
            opsThisTick = 0;
        }
        if (opsThisTick >= limit) return false;
        opsThisTick++;
        return true;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onExtend(BlockPistonExtendEvent e) {
        if (!allowOne()) {
            e.setCancelled(true);
            stats.increment("pistonsLimited");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onRetract(BlockPistonRetractEvent e) {
        if (!allowOne()) {
            e.setCancelled(true);
            stats.increment("pistonsLimited");
        }
    }
}
