package org.braretec.pufferLike.engine;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;
import org.braretec.pufferLike.proximity.ProximityService;
import org.braretec.pufferLike.util.Exemptions;

/**
 * Hard AI freeze for distant entities (setAI(false)), with wake-ups on damage and targeting.
 * Execution is distributed across ticks via per-world bounded iterators.
 */
public class HardFreezeService {
    private final Plugin plugin;
    private final ProximityService proximity;
    private final Exemptions exemptions;
    private final FileConfiguration cfg;

    // Per-world entity iterators
    private final Deque<Iterator<Entity>> worldEntityIters = new ArrayDeque<>();

    // Config
    private boolean enabled;
    private double minFreezeDistance;
    private int maxEntitiesPerTick;

    private boolean fovEnabled;
    private double fovMaxDistance;
    private double fovCosHalfAngle;
    private boolean fovRequireLos;

    private boolean wakeOnDamageEnabled;
    private long wakeDurationMs;

    // Wake state
    private final Map<UUID, Long> wakeUntilMs = new HashMap<>();
    private final Set<String> alwaysActiveTypes = new HashSet<>();
    // Mobs whose AI this service turned off; given back when the service is disabled or stopped
    private final Set<UUID> frozen = ConcurrentHashMap.newKeySet();
    private BukkitTask task;
    private Listener wakeListener;

    // Metrics
    private long aiFrozen = 0;
    private long aiUnfrozen = 0;

    /**
     * Construct freeze service.
     *
     * @param plugin plugin
     * @param proximity player proximity service
     * @param exemptions exemptions
     * @param cfg configuration
     */
    public HardFreezeService(Plugin plugin, ProximityService proximity, Exemptions exemptions, FileConfiguration cfg) {
        this.plugin = plugin;
        this.proximity = proximity;
        this.exemptions = exemptions;
        this.cfg = cfg;
        // Loads every cached setting so the fields are filled before start() runs.
        reload();
    }

    /**
     * Reload configuration and cache values.
     */
    public void reload() {
        this.enabled = cfg.getBoolean("dab.hard-freeze.enabled", false);
        this.minFreezeDistance = cfg.getDouble("dab.hard-freeze.min-player-distance", 64.0);
        // The per-tick budget is floored at 50, so a configured 10 still scans 50 mobs.
        this.maxEntitiesPerTick = Math.max(50, cfg.getInt("dab.hard-freeze.max-entities-per-tick", 400));

        this.fovEnabled = cfg.getBoolean("dab.hard-freeze.fov.enabled", true);
        this.fovMaxDistance = Math.max(8.0, cfg.getDouble("dab.hard-freeze.fov.max-distance", 96.0));
        // The angle is clamped to 10–180 degrees and halved for the cosine test, so 110° gives
        // cos(55°) ≈ 0.574.
        double fovDegrees = Math.max(10.0, Math.min(180.0, cfg.getDouble("dab.hard-freeze.fov.fov-degrees", 110.0)));
        this.fovCosHalfAngle = Math.cos(Math.toRadians(fovDegrees / 2.0));
        this.fovRequireLos = cfg.getBoolean("dab.hard-freeze.fov.require-los", true);

        this.wakeOnDamageEnabled = cfg.getBoolean("dab.hard-freeze.wake-on-damage.enabled", true);
        long ticks = Math.max(1, cfg.getLong("dab.hard-freeze.wake-on-damage.duration-ticks", 80));
        // With a floor of 1 tick, the default 80 ticks gives a 4000 ms window and the minimum is
        // 50 ms.
        this.wakeDurationMs = ticks * 50L; // Map ticks -> ms

        alwaysActiveTypes.clear();
        for (String s : cfg.getStringList("dab.hard-freeze.always-active-types")) {
            // Upper-cased with Locale.ROOT so names compare against mob.getType().name() whatever
            // the server locale.
            alwaysActiveTypes.add(s.toUpperCase(Locale.ROOT));
        }
    }

    /**
     * Start the freeze loop and wake listener.
     */
    public void start() {
        resetWorldIterators();
        long period = Math.max(1L, cfg.getLong("dab.hard-freeze.recheck-period-ticks", 20L));
        // The first run waits 40 ticks, and the period is at least 1 tick.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 40L, period);
        wakeListener = new WakeListener();
        Bukkit.getPluginManager().registerEvents(wakeListener, plugin);
    }

    /**
     * Stop service: cancel the loop, drop the wake listener and give frozen mobs their AI back.
     */
    public void stop() {
        if (task != null) task.cancel();
        if (wakeListener != null) HandlerList.unregisterAll(wakeListener);
        unfreezeAll();
    }

    private void unfreezeAll() {
        // Iterating the concurrent key set while ensureAi removes entries does not throw
        // ConcurrentModificationException.
        for (UUID id : frozen) {
            if (Bukkit.getEntity(id) instanceof Mob mob) ensureAi(mob); // one that isn't loaded keeps its entry for a later pass
        }
    }

    /**
     * Takes the world list as it is now; a world loaded later is only scanned after the next
     * reset.
     */
    private void resetWorldIterators() {
        worldEntityIters.clear();
        for (World w : Bukkit.getWorlds()) {
            worldEntityIters.add(w.getEntities().iterator());
        }
    }

    private void tick() {
        long now = System.currentTimeMillis();
        // Expired wake deadlines are pruned on every run, even when disabled, so the map only
        // holds live windows.
        wakeUntilMs.values().removeIf(until -> until <= now);
        if (!enabled) {
            // While disabled, each run hands AI back to tracked mobs until all are loaded and
            // restored.
            unfreezeAll();
            return;
        }
        int processed = 0;
        // Allows at most one reset per run; non-mobs don't spend budget, so without this a
        // mob-free server would loop forever.
        boolean wrapped = false;

        while (processed < maxEntitiesPerTick) {
            if (worldEntityIters.isEmpty()) {
                if (wrapped) return; // full pass already done this tick
                resetWorldIterators();
                wrapped = true;
                if (worldEntityIters.isEmpty()) return; // no worlds loaded
            }
            Iterator<Entity> it = worldEntityIters.peekFirst();
            if (it == null) return;

            if (!it.hasNext()) {
                worldEntityIters.pollFirst(); // this world is exhausted; move on to the next
                continue;
            }

            // Iterators live across runs, so an entity may have died or unloaded since its
            // iterator was made.
            Entity e = it.next();
            // Non-mobs and invalid mobs do not count towards the per-tick budget
            if (!(e instanceof Mob mob) || !mob.isValid()) {
                continue;
            }

            if (exemptions.isExempt(mob)) {
                processed++;
                continue;
            }

            // With no player around, the distance is infinite, which always exceeds
            // minFreezeDistance.
            double dist = proximity.nearestPlayerDistance(mob).orElse(Double.POSITIVE_INFINITY);

            // Always-active types keep AI but still count as processed
            if (alwaysActiveTypes.contains(mob.getType().name())) {
                ensureAi(mob);
                processed++;
                continue;
            }

            Long until = wakeUntilMs.get(mob.getUniqueId());
            boolean temporarilyAwake = until != null && until > now;

            boolean seenByPlayer = fovEnabled && isInAnyPlayerFov(mob);

            // A mob freezes only when it is far, outside any wake window and seen by no player.
            boolean shouldFreeze = dist > minFreezeDistance && !temporarilyAwake && !seenByPlayer;

            try {
                if (shouldFreeze) {
                    // Only mobs whose AI was on are recorded, so frozen holds just the mobs this
                    // service turned off.
                    if (mob.hasAI()) {
                        mob.setAI(false);
                        frozen.add(mob.getUniqueId());
                        aiFrozen++;
                    }
                } else {
                    ensureAi(mob);
                }
            } catch (Throwable ignored) {
            }

            // Counts against the budget even when setAI threw.
            processed++;
        }
    }

    /**
     * Turns AI on whenever it is off, including for mobs missing from frozen; the counter rises
     * only on an actual change.
     */
    private void ensureAi(Mob mob) {
        try {
            if (!mob.hasAI()) {
                mob.setAI(true);
                aiUnfrozen++;
            }
            // The entry is dropped even when AI was already on.
            frozen.remove(mob.getUniqueId());
        } catch (Throwable ignored) {}
    }

    private boolean isInAnyPlayerFov(Mob mob) {
        Location mobLoc = mob.getLocation();
        // Only players within fovMaxDistance of the mob are tested.
        for (Player p : mob.getWorld().getNearbyPlayers(mobLoc, fovMaxDistance)) {
            if (!p.isOnline()) continue;
            // Face direction
            Vector view = p.getEyeLocation().getDirection();
            Vector toMob = mob.getEyeLocation().toVector().subtract(p.getEyeLocation().toVector()).normalize();
            // Both vectors are unit length, so dot is the cosine of the angle off the view line;
            // with 110°, a mob 50° off centre (0.643) passes 0.574.
            double dot = view.dot(toMob);
            if (dot >= fovCosHalfAngle) {
                if (fovRequireLos) {
                    // The line-of-sight test runs only for players whose view cone already holds
                    // the mob.
                    if (p.hasLineOfSight(mob)) return true;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    // Wake triggers: event-driven.
    private class WakeListener implements Listener {
        /**
         * Cancelled damage or target events wake nothing.
         */
        @EventHandler(ignoreCancelled = true)
        public void onDamage(EntityDamageByEntityEvent event) {
            if (!wakeOnDamageEnabled) return;
            if (event.getEntity() instanceof Mob mob) {
                wake(mob);
            }
            // Also wake the damager if it is a monster
            if (event.getDamager() instanceof Monster monster) {
                wake(monster);
            }
        }

        @EventHandler(ignoreCancelled = true)
        public void onTarget(EntityTargetEvent event) {
            // Targeting wakes are gated by the same wake-on-damage flag.
            if (!wakeOnDamageEnabled) return;
            if (event.getEntity() instanceof Monster monster) {
                wake(monster);
            }
        }

        private void wake(Mob mob) {
            long until = System.currentTimeMillis() + wakeDurationMs;
            // Each hit replaces the deadline, so repeated hits keep extending the window.
            wakeUntilMs.put(mob.getUniqueId(), until);
            // AI comes back at once instead of waiting for the scan to reach this mob.
            ensureAi(mob);
        }
    }

    /**
     * Gets how many times AI was set false.
     *
     * @return count
     */
    public long getAiFrozenCount() { return aiFrozen; }

    /**
     * Gets how many times AI was set true.
     *
     * @return count
     */
    public long getAiUnfrozenCount() { return aiUnfrozen; }
}
