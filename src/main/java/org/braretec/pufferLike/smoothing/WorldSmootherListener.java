/*
 * Throttles fluid flow per source block and cancels leaf decay, block growth and structure growth
 * far from players, counting each cancellation in stats. onFluid keeps the last allowed tick per
 * source block in a map, which is pruned at most once per tick. The leaf and growth handlers share
 * isFar, which asks ProximityService for the nearest player's distance from the block's center.
 * Every handler reads its config keys again on each event.
 */
package org.braretec.pufferLike.smoothing;

import java.util.Map;
import java.util.HashMap;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.braretec.pufferLike.engine.TickService;
import org.braretec.pufferLike.proximity.ProximityService;
import org.braretec.pufferLike.telemetry.StatsService;

/**
 * Smooths frequent world updates that can cause transient TPS dips:
 * - Fluids: light-touch throttle per source block via configurable cadence.
 * - Plant growth (block growth and structure growth) far from players: defer (cancel).
 * - Leaves decay: defer (cancel) the decay far from players.
 */
public class WorldSmootherListener implements Listener {
    private final FileConfiguration cfg;
    private final TickService ticks;
    private final ProximityService proximity;
    private final StatsService stats;

    // remember last tick per fluid source; entries past the cooldown are dropped
    private final Map<Block, Long> fluidCooldown = new HashMap<>();
    private long lastPruneTick = -1;

    public WorldSmootherListener(FileConfiguration cfg, TickService ticks, ProximityService proximity, StatsService stats) {
        this.cfg = cfg;
        this.ticks = ticks;
        this.proximity = proximity;
        this.stats = stats;
    }

    /**
     * The distance threshold reuses the spawn far-deny key but is floored at 64 blocks, so a
     * configured 40 still acts as 64. When ProximityService returns no value, the distance is
     * infinite and the block counts as far.
     */
    private boolean isFar(Block b) {
        double minDist = Math.max(64.0, cfg.getDouble("spawns.far-deny.min-player-dist", 96.0));
        // Measure from the block center
        Location loc = new Location(b.getWorld(), b.getX() + 0.5, b.getY() + 0.5, b.getZ() + 0.5);
        double d = proximity.nearestPlayerDistance(loc).orElse(Double.POSITIVE_INFINITY);
        return d > minDist || d < 0; // negative distance is treated as far
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFluid(BlockFromToEvent e) {
        if (!cfg.getBoolean("blocks.throttle-fluids", true)) return;
        Block src = e.getBlock();
        // The cooldown is floored at 1. With a cooldown of 1, nothing is ever throttled, because
        // the check below needs a different tick that is also less than one tick away.
        int cooldown = Math.max(1, cfg.getInt("blocks.physics-cooldown-ticks", 3));
        long now = ticks.currentTick();
        Long last = fluidCooldown.get(src);
        // Repeated flows from the same source within one tick all pass, because now equals last.
        // With a cooldown of 3 and a record at tick 10, ticks 11 and 12 are cancelled and tick 13
        // passes and re-records. Cancelled updates do not refresh the stored tick.
        if (last != null && now != last && (now - last) < cooldown) {
            // Defer this fluid update
            e.setCancelled(true);
            stats.increment("fluidsThrottled");
            return;
        }
        // Pruning runs only on allowed updates and at most once per tick. It drops entries at
        // least a full cooldown old, since those would pass the check anyway.
        if (now != lastPruneTick) {
            lastPruneTick = now;
            fluidCooldown.values().removeIf(t -> now - t >= cooldown);
        }
        fluidCooldown.put(src, now);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLeaves(LeavesDecayEvent e) {
        String mode = cfg.getString("blocks.leaves-decay", "defer_far");
        // Mode names are compared without regard to case. Any value other than defer_far leaves
        // the event untouched.
        if (!"defer_far".equalsIgnoreCase(mode)) return;
        if (isFar(e.getBlock())) {
            e.setCancelled(true);
            stats.increment("leavesDeferred");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onGrow(BlockGrowEvent e) {
        String mode = cfg.getString("blocks.plant-growth", "defer_far");
        if (!"defer_far".equalsIgnoreCase(mode)) return;
        if (isFar(e.getBlock())) {
            e.setCancelled(true);
            stats.increment("growthDeferred");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onStructure(StructureGrowEvent e) {
        String mode = cfg.getString("blocks.plant-growth", "defer_far");
        if (!"defer_far".equalsIgnoreCase(mode)) return;
        // A structure's distance is judged from the block at its growth origin only.
        Block base = e.getLocation().getBlock();
        if (isFar(base)) {
            e.setCancelled(true);
            stats.increment("growthDeferred");
        }
    }
}
