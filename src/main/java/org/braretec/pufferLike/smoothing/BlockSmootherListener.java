package org.braretec.pufferLike.smoothing;

import java.util.Map;
import java.util.HashMap;

import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.braretec.pufferLike.engine.TickService;
import org.braretec.pufferLike.telemetry.StatsService;

/**
 * Smooths block-related noise that can spike TPS in busy builds/farms:
 * - Cancels rapid repeated BlockPhysics/BlockRedstone updates per block when a configured cadence is exceeded.
 *
 * Cadence is controlled by `blocks.physics-cooldown-ticks` in config.yml.
 */
public class BlockSmootherListener implements Listener {
    /**
     * Settings are read from this config on every event, so changes to it apply without
     * re-registering the listener.
     */
    private final FileConfiguration cfg;
    private final TickService ticks;
    private final StatsService stats;

    // Bounded memory: remember the last tick a block was processed for physics/redstone; entries past the cooldown are dropped.
    private final Map<Block, Long> lastUpdateTick = new HashMap<>();
    private long lastPruneTick = -1;

    public BlockSmootherListener(FileConfiguration cfg, TickService ticks, StatsService stats) {
        this.cfg = cfg;
        this.ticks = ticks;
        this.stats = stats;
    }

    /**
     * Returns true when this block was processed less than the cooldown ago. A throttled event
     * does not move the timestamp, so the window counts from the last event let through.
     */
    private boolean shouldSmooth(Block block) {
        int cooldown = cfg.getInt("blocks.physics-cooldown-ticks", 0);
        // A cooldown of 0 or less (the default) turns smoothing off and leaves the map untouched.
        if (cooldown <= 0) return false;
        long now = ticks.currentTick();
        long min = Math.max(1, cooldown);
        // Prune at most once per tick. Pruned entries are ones that would pass the check anyway,
        // so pruning never changes the outcome.
        if (now != lastPruneTick) {
            lastPruneTick = now;
            lastUpdateTick.values().removeIf(t -> now - t >= min);
        }
        Long last = lastUpdateTick.get(block);
        // Example with cooldown 3: a block let through at tick 10 is throttled at ticks 10, 11 and
        // 12, including repeats within tick 10, and let through again at 13.
        if (last != null && (now - last) < min) {
            return true; // throttle this block for this event
        }
        // Record and process
        lastUpdateTick.put(block, now);
        return false;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPhysics(BlockPhysicsEvent e) {
        if (shouldSmooth(e.getBlock())) {
            e.setCancelled(true);
            stats.increment("blockPhysicsSmoothed");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onRedstone(BlockRedstoneEvent e) {
        if (shouldSmooth(e.getBlock())) {
            // Keep the current to avoid flicker; noop on this tick.
            e.setNewCurrent(e.getOldCurrent());
            stats.increment("redstoneSmoothed");
        }
    }
}
