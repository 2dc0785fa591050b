/*
 * Throttles hopper traffic by cancelling item moves and hopper pickups that go over a per-hopper
 * rate or a shared budget. Both handlers share one map holding the last tick each hopper block
 * acted, so a move out of a hopper and a pickup into it count against the same window. A hopper
 * that acted less than batch-window-ticks ago is cancelled; otherwise the current tick is recorded
 * for it. Each cancellation increments the hopperBatched counter. Settings are read from the
 * config on every event, so changes take effect without rebuilding the listener.
 */
package org.braretec.pufferLike.hoppers;

import java.util.Map;
import java.util.HashMap;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.Hopper;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.inventory.InventoryHolder;
import org.braretec.pufferLike.engine.TickService;
import org.braretec.pufferLike.performance.SharedBudgetService;
import org.braretec.pufferLike.telemetry.StatsService;

/**
 * Coordinator for hoppers: simple anti-overlap window + anti-churn.
 * If the same hopper location attempts multiple move/push/pull within the batch window, we cancel extra moves.
 */
public class HopperCoordinatorListener implements Listener {
    private final FileConfiguration cfg;
    private final TickService ticks;
    private final SharedBudgetService budget;
    private final StatsService stats;

    // last move tick per hopper location; entries past the batch window are dropped
    private final Map<Location, Long> lastMoveTick = new HashMap<>();
    /**
     * Pruning runs at most once per tick, however many events arrive in that tick.
     */
    private long lastPruneTick = -1;

    public HopperCoordinatorListener(FileConfiguration cfg, TickService ticks, SharedBudgetService budget, StatsService stats) {
        this.cfg = cfg;
        this.ticks = ticks;
        this.budget = budget;
        this.stats = stats;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryMove(InventoryMoveItemEvent e) {
        if (!cfg.getBoolean("hoppers.enabled", true)) return;
        long now = ticks.currentTick();
        // A negative window is clamped to 0, which turns the per-hopper throttle off.
        int window = Math.max(0, cfg.getInt("hoppers.batch-window-ticks", 4));

        if (now != lastPruneTick) {
            lastPruneTick = now;
            // With a window of 4, an entry from tick 10 survives through tick 13 and is dropped at
            // tick 14; with a window of 0, every entry is dropped.
            lastMoveTick.values().removeIf(t -> now - t >= window);
        }
        // Only the source side is checked, so a move whose source is not a hopper skips the window
        // and is only charged to the budget.
        InventoryHolder srcHolder = e.getSource().getHolder();
        Location hopperLoc = holderToHopperLocation(srcHolder);
        if (hopperLoc != null && window > 0) {
            Long last = lastMoveTick.get(hopperLoc);
            // With a window of 4 and a move recorded at tick 10, a move at tick 12 is cancelled,
            // and one at tick 14 is allowed and recorded.
            if (last != null && (now - last) < window) {
                e.setCancelled(true);
                stats.increment("hopperBatched");
                return;
            }
            lastMoveTick.put(hopperLoc, now);
        }

        // The budget is charged only for moves that passed the window check, because cancelled
        // moves return above.
        if (!budget.tryConsume("HOPPERS", 1)) {
            e.setCancelled(true);
            stats.increment("hopperBatched");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHopperPickup(InventoryPickupItemEvent e) {
        if (!cfg.getBoolean("hoppers.enabled", true)) return;
        // Pickups are charged before the distance and window checks, so a pickup rejected later
        // has still used one unit.
        if (!budget.tryConsume("HOPPERS", 1)) {
            e.setCancelled(true);
            stats.increment("hopperBatched");
            return;
        }
        // Pickup scan: only up to the configured radius from the hopper center
        double radius = Math.max(0.1, cfg.getDouble("hoppers.pickup-scan-radius", 1.0));
        InventoryHolder invHolder = e.getInventory().getHolder();
        if (invHolder instanceof Hopper hop) {
            // Distance is measured from the block's centre, 0.5 in on each axis.
            Location hLoc = hop.getBlock() != null ? hop.getBlock().getLocation().add(0.5, 0.5, 0.5) : null;
            if (hLoc != null) {
                double distSq = hLoc.distanceSquared(e.getItem().getLocation());
                // Squared distances are compared to avoid a square root; a radius of 1.0 accepts
                // items within one block of the centre.
                if (distSq > radius * radius) {
                    e.setCancelled(true);
                    stats.increment("hopperBatched");
                    return;
                }
            }
        }
        int window = Math.max(0, cfg.getInt("hoppers.batch-window-ticks", 4));
        // A window of 0 or less turns pickup throttling off after the budget and distance checks.
        if (window <= 0) return;
        // Identify hopper target inventory if destination is a hopper
        InventoryHolder holder = e.getInventory().getHolder();
        if (holder instanceof Hopper h) {
            Block block = h.getBlock();
            if (block == null) return;
            Location loc = block.getLocation();
            long now = ticks.currentTick();
            Long last = lastMoveTick.get(loc);
            if (last != null && (now - last) < window) {
                e.setCancelled(true);
                stats.increment("hopperBatched");
                return;
            }
            // Recording the pickup also blocks a move out of this hopper until the window passes.
            lastMoveTick.put(loc, now);
        }
    }

    /**
     * Returns the block location only for hopper blocks; any other holder gives null.
     */
    private Location holderToHopperLocation(InventoryHolder holder) {
        if (holder instanceof Hopper hopper) {
            Block b = hopper.getBlock();
            return b != null ? b.getLocation() : null;
        }
        return null; // only handle hopper-to-container here
    }
}
