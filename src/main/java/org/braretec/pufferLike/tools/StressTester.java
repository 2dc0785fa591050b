/*
 * Runs named load patterns on the server scheduler: mob swarms and concentric bands that keep
 * targeting a player, dense spawns, particle and sound bursts, and a circular teleport path. Each
 * pattern is registered under a fixed key in runningTasks, and starting a pattern first stops any
 * earlier run under the same key, so at most one run per key is tracked. Mob-spawning patterns
 * record entity UUIDs in spawned under their key so stop can remove those entities. The move
 * pattern records each player's starting location so stop can send them back. Timed patterns
 * schedule a delayed stop that acts only if the same task is still registered.
 */
package org.braretec.pufferLike.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.braretec.pufferLike.async.WorkerPool;

/**
 * Orchestrates server-side stress patterns driven by scheduled tasks.
 */
public class StressTester {

    private final Plugin plugin;
    private final WorkerPool workerPool;
    /**
     * Keys used are ai, dab-bands and vis-dense; cleanupSpawned detaches the whole set for a key
     * before removing its entities, so a restarted pattern starts with a fresh set.
     */
    private final Map<String, Set<UUID>> spawned = new ConcurrentHashMap<>(); // pattern key -> its mobs
    /**
     * Holds at most one task per pattern key; the delayed stops compare against the value here by
     * identity to tell whether their run is still the current one.
     */
    private final Map<String, BukkitTask> runningTasks = new HashMap<>();
    /**
     * Player UUID to the cloned location where startMovePath found them; stop("move") drains this
     * map.
     */
    private final Map<UUID, Location> moveOriginal = new ConcurrentHashMap<>();

    public StressTester(Plugin plugin, WorkerPool workerPool) {
        this.plugin = plugin;
        this.workerPool = workerPool;
    }

    /**
     * Turns false on its own for the burst patterns, which call stop once their count runs out.
     */
    public boolean hasRunning(String key) { return runningTasks.containsKey(key); }

    /**
     * For a key with nothing registered, remove returns null, so the cancel is skipped and only
     * the key-specific cleanup runs.
     */
    public void stop(String key) {
        BukkitTask t = runningTasks.remove(key);
        if (t != null) t.cancel();
        // Only the three mob-spawning patterns own entities in spawned; other keys have nothing to
        // remove.
        if (key.equals("ai") || key.equals("dab-bands") || key.equals("vis-dense")) cleanupSpawned(key);
        if (key.equals("move")) {
            // return all moved players to original spot
            for (var e : new ArrayList<>(moveOriginal.entrySet())) {
                UUID id = e.getKey(); Location back = e.getValue();
                var p = Bukkit.getPlayer(id);
                if (p != null && p.isOnline()) Bukkit.getScheduler().runTask(plugin, () -> p.teleport(back));
                moveOriginal.remove(id);
            }
        }
    }

    /**
     * Stops the move pattern first so moved players are sent back, then cancels every remaining
     * task and deletes every tracked mob; ConcurrentHashMap allows cleanupSpawned to remove keys
     * while its key set is being iterated.
     */
    public void stopAll() {
        stop("move");
        for (BukkitTask t : runningTasks.values()) t.cancel();
        runningTasks.clear();
        for (String key : spawned.keySet()) cleanupSpawned(key);
    }

    /**
     * Detaches the key's UUID set, then on the next tick scans every entity returned by each
     * world's getEntities and removes those whose UUID is in the set. An absent or empty set
     * schedules nothing.
     */
    private void cleanupSpawned(String key) {
        Set<UUID> ids = spawned.remove(key);
        if (ids == null || ids.isEmpty()) return;
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (var w : Bukkit.getWorlds()) {
                for (var e : w.getEntities()) {
                    if (ids.contains(e.getUniqueId())) {
                        e.remove();
                    }
                }
            }
        });
    }

    // ---- Patterns ----

    /** Spawn count mobs around the player and then target them for 'seconds'. */
    public void startAiSwarm(Player target, EntityType type, int count, int seconds, double radius) {
        // Stopping first removes the previous swarm's mobs and cancels its retarget timer before
        // the new timer is registered.
        stop("ai");
        // Spawning runs as a next-tick task; the retarget timer below is registered right away but
        // first fires 40 ticks later, after this task has run.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Location base = target.getLocation();
            var world = base.getWorld();
            if (world == null) return;
            int spawnedNow = 0;
            for (int i = 0; i < count; i++) {
                double ang = ThreadLocalRandom.current().nextDouble(0, 2 * Math.PI);
                // Distance is drawn from [radius/2, radius), so mobs land in a ring rather than on
                // the player; for radius 10 each mob is 5 to 10 blocks out horizontally.
                double dist = ThreadLocalRandom.current().nextDouble(radius * 0.5, radius);
                var at = base.clone().add(Math.cos(ang) * dist, 0, Math.sin(ang) * dist);
                // Snaps the point to the top block of its column and moves to the middle of the
                // block above it, e.g. top block (12, 63, -4) gives (12.5, 64, -3.5), so mobs
                // spawn standing on the surface.
                at = world.getHighestBlockAt(at).getLocation().add(0.5, 1, 0.5);
                try {
                    // A failed spawn throws into the empty catch and is not counted, so spawnedNow
                    // reports only entities that were created.
                    var e = world.spawnEntity(at, type, false);
                    spawned.computeIfAbsent("ai", k -> ConcurrentHashMap.newKeySet()).add(e.getUniqueId());
                    spawnedNow++;
                    // Only Mob subtypes can take a target; other entity types are still tracked
                    // for removal.
                    if (e instanceof Mob mob) {
                        mob.setTarget(target);
                    }
                } catch (Throwable ignored) {}
            }
            target.sendMessage("§e[stress]§7 AI swarm spawned: §b" + spawnedNow + "§7 of type §b" + type);
        });

        // re-target periodically in case they lose target
        var task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!target.isOnline()) return;
            for (var w : Bukkit.getWorlds()) {
                for (var e : w.getEntities()) {
                    if (spawned.getOrDefault("ai", Set.of()).contains(e.getUniqueId())) {
                        if (e instanceof Mob m) {
                            if (m.isDead()) continue;
                            if (m.getTarget() == null || !m.getTarget().equals(target)) {
                                m.setTarget(target);
                            }
                        }
                    }
                }
            }
        }, 40L, 40L);
        runningTasks.put("ai", task);
        // Ends the run after seconds * 20 ticks, e.g. 30 seconds is 600 ticks. The identity check
        // keeps an expiry from an earlier run from stopping a newer swarm started under the same
        // key.
        Bukkit.getScheduler().runTaskLater(plugin, () -> { if (runningTasks.get("ai") == task) stop("ai"); }, seconds * 20L);
    }

    /** Send bursts of particle effects around a player. */
    public void startParticleBursts(Player center, int bursts, int perBurst, double radius, int periodTicks) {
        stop("particles");
        var task = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            int remaining = bursts;
            @Override public void run() {
                // Post-decrement: with bursts 3 the runs see 3, 2 and 1 and emit, and the fourth
                // run sees 0 and stops, so exactly bursts bursts fire; zero or negative bursts
                // stop on the first run.
                if (remaining-- <= 0) { stop("particles"); return; }
                World w = center.getWorld();
                if (w == null) return;
                // Read on every run, so bursts follow the player as they move.
                Location base = center.getLocation();
                for (int i = 0; i < perBurst; i++) {
                    double ang = ThreadLocalRandom.current().nextDouble(0, 2*Math.PI);
                    double r = ThreadLocalRandom.current().nextDouble(0, radius);
                    double x = base.getX() + Math.cos(ang) * r;
                    double z = base.getZ() + Math.sin(ang) * r;
                    // Heights fall within 2 blocks above the player's feet, at a horizontal
                    // distance uniform from 0 to radius.
                    double y = base.getY() + ThreadLocalRandom.current().nextDouble(0, 2.0);
                    try {
                        // Each point emits 20 crit and 10 smoke particles with 0.2 block spread,
                        // so a burst with perBurst 50 sends 1500 particles.
                        w.spawnParticle(Particle.CRIT, x, y, z, 20, 0.2, 0.2, 0.2, 0.01);
                        w.spawnParticle(Particle.SMOKE, x, y, z, 10, 0.2, 0.2, 0.2, 0.01);
                    } catch (Throwable ignored) {}
                }
            }
        }, 1L, Math.max(1, periodTicks));
        runningTasks.put("particles", task);
    }

    /** Send bursts of sounds around a player. */
    public void startSoundBursts(Player center, int bursts, int perBurst, double radius, int periodTicks) {
        stop("sounds");
        var task = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            int remaining = bursts;
            // Each sound is picked from these three with equal odds.
            final Sound[] pool = new Sound[]{Sound.ENTITY_ARROW_HIT_PLAYER, Sound.ENTITY_ZOMBIE_AMBIENT, Sound.BLOCK_ANVIL_LAND};
            @SuppressWarnings("deprecation")
            @Override public void run() {
                // Same countdown as the particle bursts: exactly bursts runs emit before the task
                // stops itself.
                if (remaining-- <= 0) { stop("sounds"); return; }
                World w = center.getWorld();
                if (w == null) return;
                Location base = center.getLocation();
                for (int i = 0; i < perBurst; i++) {
                    double ang = ThreadLocalRandom.current().nextDouble(0, 2*Math.PI);
                    double r = ThreadLocalRandom.current().nextDouble(0, radius);
                    double x = base.getX() + Math.cos(ang) * r;
                    double z = base.getZ() + Math.sin(ang) * r;
                    double y = base.getY();
                    var s = pool[ThreadLocalRandom.current().nextInt(pool.length)];
                    try {
                        // Plays at the player's own height with volume and pitch 1 in the players
                        // sound category.
                        w.playSound(new Location(w, x, y, z), s, SoundCategory.PLAYERS, 1.0f, 1.0f);
                    } catch (Throwable ignored) {}
                }
            }
        }, 1L, Math.max(1, periodTicks));
        runningTasks.put("sounds", task);
    }

    /** Spawn DAB-like concentric bands and pin them to a target for 'seconds'. */
    public void startDabBands(Player target, EntityType type, int perBand, int seconds, List<Double> radii) {
        // Stopping removes earlier band mobs before new ones spawn.
        stop("dab-bands");
        Bukkit.getScheduler().runTask(plugin, () -> {
            Location base = target.getLocation();
            var world = base.getWorld();
            if (world == null) return;
            int spawnedNow = 0;
            // Each entry in radii is one ring: perBand mobs at exactly that horizontal distance
            // and random angles, so 3 rings with perBand 20 attempt 60 spawns.
            for (double ring : radii) {
                for (int i = 0; i < perBand; i++) {
                    double ang = ThreadLocalRandom.current().nextDouble(0, 2 * Math.PI);
                    var at = base.clone().add(Math.cos(ang) * ring, 0, Math.sin(ang) * ring);
                    at = world.getHighestBlockAt(at).getLocation().add(0.5, 1, 0.5);
                    try {
                        var e = world.spawnEntity(at, type, false);
                        spawned.computeIfAbsent("dab-bands", k -> ConcurrentHashMap.newKeySet()).add(e.getUniqueId());
                        spawnedNow++;
                        if (e instanceof Mob mob) {
                            mob.setTarget(target);
                        }
                    } catch (Throwable ignored) {}
                }
            }
            target.sendMessage("§e[stress]§7 DAB bands spawned: §b" + spawnedNow + "§7 entities in §b" + radii.size() + "§7 rings.");
        });

        // Same two-second retarget loop as the swarm, reading the dab-bands set.
        var task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!target.isOnline()) return;
            for (var w : Bukkit.getWorlds()) {
                for (var e : w.getEntities()) {
                    if (spawned.getOrDefault("dab-bands", Set.of()).contains(e.getUniqueId())) {
                        if (e instanceof Mob m) {
                            if (m.isDead()) continue;
                            if (m.getTarget() == null || !m.getTarget().equals(target)) {
                                m.setTarget(target);
                            }
                        }
                    }
                }
            }
        }, 40L, 40L);
        runningTasks.put("dab-bands", task);
        // Expiry after seconds * 20 ticks, skipped when a newer dab-bands run has replaced this
        // task.
        Bukkit.getScheduler().runTaskLater(plugin, () -> { if (runningTasks.get("dab-bands") == task) stop("dab-bands"); }, seconds * 20L);
    }

    /**
     * Densely spawn many entities around a center for 'seconds' to test client-side visibility/ingame rendering.
     */
    public void startVisibilityDense(Player center, EntityType type, int count, double radius, int seconds) {
        stop("vis-dense");
        Bukkit.getScheduler().runTask(plugin, () -> {
            Location base = center.getLocation();
            var world = base.getWorld();
            if (world == null) return;
            int spawnedNow = 0;
            for (int i = 0; i < count; i++) {
                double ang = ThreadLocalRandom.current().nextDouble(0, 2*Math.PI);
                // Unlike the swarm, distance starts at 0 and no target is set, so entities may
                // stand right beside the center and wander freely.
                double dist = ThreadLocalRandom.current().nextDouble(0, radius);
                var at = base.clone().add(Math.cos(ang) * dist, 0, Math.sin(ang) * dist);
                at = world.getHighestBlockAt(at).getLocation().add(0.5, 1, 0.5);
                try {
                    var e = world.spawnEntity(at, type, false);
                    spawned.computeIfAbsent("vis-dense", k -> ConcurrentHashMap.newKeySet()).add(e.getUniqueId());
                    spawnedNow++;
                } catch (Throwable ignored) {}
            }
            // Locale.US fixes the decimal point, so radius 12.25 prints as 12.3.
            center.sendMessage("§e[stress]§7 Visibility dense spawn: §b" + spawnedNow + "§7 within r=§b" + String.format(Locale.US, "%.1f", radius));
        });
        // The timer does nothing; it only gives the pattern an entry in runningTasks, so
        // hasRunning reports it and the delayed stop can match it by identity.
        var task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {}, 1L, 20L);
        runningTasks.put("vis-dense", task);
        Bukkit.getScheduler().runTaskLater(plugin, () -> { if (runningTasks.get("vis-dense") == task) stop("vis-dense"); }, seconds * 20L);
    }

    /** Teleport a player along a circular path to stress distance-based updates and view re-sends. */
    public void startMovePath(Player target, double radius, int seconds, int periodTicks) {
        // Stopping first sends back any player moved by an earlier run before the new origin is
        // recorded.
        stop("move");
        // Cloned so the center stays fixed while the player is teleported around it.
        Location origin = target.getLocation().clone();
        moveOriginal.put(target.getUniqueId(), origin);
        World world = origin.getWorld();
        if (world == null) return;

        var task = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            int tick = 0;
            @Override public void run() {
                // A player who leaves ends the run; since they are offline, stop only drops their
                // saved origin.
                if (!target.isOnline()) { stop("move"); return; }
                // tick tracks server ticks elapsed at the scheduled rate, so the angle follows
                // time rather than the number of runs.
                tick += Math.max(1, periodTicks);
                // Advances π/4 radians per second, one lap every 8 seconds: with periodTicks 5,
                // tick 40 gives theta π/2 and tick 160 gives 2π. Angle 0 lies radius blocks along
                // +x, so the first run already moves the player off the start point.
                double theta = (tick / 20.0) * (Math.PI / 4.0);
                double x = origin.getX() + Math.cos(theta) * radius;
                double z = origin.getZ() + Math.sin(theta) * radius;
                double y = origin.getY();
                // Keeps the player's current yaw and pitch, and holds y at the origin height, so
                // the path ignores terrain.
                var to = new Location(world, x, y, z, target.getLocation().getYaw(), target.getLocation().getPitch());
                target.teleport(to);
            }
        }, 1L, Math.max(1, periodTicks));
        runningTasks.put("move", task);
        // Expiry after seconds * 20 ticks, skipped when a newer move run has replaced this task.
        Bukkit.getScheduler().runTaskLater(plugin, () -> { if (runningTasks.get("move") == task) stop("move"); }, seconds * 20L);
    }
}
