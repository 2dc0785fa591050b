/*
 * Denies creature spawns using three checks in order: a random TPS guard, a nearest-player
 * distance limit and a per-chunk soft cap by creature category. The Paper PreCreatureSpawnEvent is
 * the main path and aborts a spawn before any entity exists. CreatureSpawnEvent repeats the same
 * checks for NATURAL spawns, cancelling entities that have already been built. The boolean
 * screened links the two paths: a pre-spawn that passes sets it, and the next natural spawn event
 * clears it and skips its checks. All limits are read from config on each event.
 */
package org.braretec.pufferLike.spawns;

import com.destroystokyo.paper.event.entity.PreCreatureSpawnEvent;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Golem;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Villager;
import org.bukkit.entity.WaterMob;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.braretec.pufferLike.proximity.ProximityService;
import org.braretec.pufferLike.telemetry.StatsService;

/**
 * Smoothing for spawns: deny work when TPS dips, when far from players, and when chunks are over soft caps.
 */
public class SpawnControllerListener implements Listener {
    private final FileConfiguration cfg;
    private final ProximityService proximity;
    private final StatsService stats;
    // Set when the pre-spawn check lets a natural spawn through; its spawn event then skips the fallback
    private boolean screened;

    public SpawnControllerListener(FileConfiguration cfg, ProximityService proximity, StatsService stats) {
        this.cfg = cfg;
        this.proximity = proximity;
        this.stats = stats;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPreCreatureSpawn(PreCreatureSpawnEvent e) {
        if (!cfg.getBoolean("spawns.enabled", true)) return;

        // TPS guard: if 1m TPS is low, probabilistically deny spawns
        if (cfg.getBoolean("spawns.tps-guard.enabled", true)) {
            double threshold = cfg.getDouble("spawns.tps-guard.threshold", 18.5);
            double tps = currentTPS1m();
            if (tps < threshold) {
                // The value is used as a fraction and clamped to 0..1. The default 0.35 denies
                // about 35% of attempts while TPS is below the threshold. A configured 35 clamps
                // to 1, which denies every attempt.
                double denialPercent = Math.max(0, Math.min(1, cfg.getDouble("spawns.tps-guard.denial-percent", 0.35)));
                // Math.random returns a value in [0, 1), so a fraction of 0 never denies and 1
                // always does.
                if (Math.random() < denialPercent) {
                    e.setShouldAbortSpawn(true);
                    stats.increment("spawnsDenied");
                    return;
                }
            }
        }

        // Far-deny
        if (cfg.getBoolean("spawns.far-deny.enabled", true)) {
            double minDist = cfg.getDouble("spawns.far-deny.min-player-dist", 96.0);
            // With no players present, the distance is infinite, so every spawn is denied while
            // far-deny is enabled. Unlike the world smoother, this threshold has no floor.
            double dist = proximity.nearestPlayerDistance(e.getSpawnLocation()).orElse(Double.POSITIVE_INFINITY);
            if (dist > minDist) {
                e.setShouldAbortSpawn(true);
                stats.increment("spawnsDenied");
                return;
            }
        }

        // Per-chunk soft caps by category
        Chunk chunk = e.getSpawnLocation().getChunk();
        String cat = categoryOf(e.getType());
        // The OTHER category maps to Integer.MAX_VALUE, which means it has no cap and skips the
        // chunk scan.
        int softCap = switch (cat) {
            case "MONSTER" -> cfg.getInt("spawns.per-chunk-soft-cap.MONSTER", 70);
            case "CREATURE" -> cfg.getInt("spawns.per-chunk-soft-cap.CREATURE", 50);
            case "WATER_AMBIENT" -> cfg.getInt("spawns.per-chunk-soft-cap.WATER_AMBIENT", 30);
            default -> Integer.MAX_VALUE;
        };
        if (softCap != Integer.MAX_VALUE) {
            // The count covers the living entities already in the chunk that share the category.
            // With the MONSTER cap at 70, a chunk holding 70 monsters denies the next monster.
            int count = countCategoryInChunk(chunk, cat);
            if (count >= softCap) {
                e.setShouldAbortSpawn(true);
                stats.increment("spawnsDenied");
            }
        }
        // This line is reached only when the TPS and distance checks did not return early. Those
        // early returns leave screened at its previous value.
        screened = !e.shouldAbortSpawn();
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent e) {
        if (!cfg.getBoolean("spawns.enabled", true)) return;
        // The fallback covers natural spawns that no pre-spawn check saw; eggs, breeding, commands and plugins are left alone
        if (e.getSpawnReason() != CreatureSpawnEvent.SpawnReason.NATURAL) return;
        // Consuming the flag makes each screened pre-spawn excuse exactly one later natural spawn
        // event from the checks below.
        if (screened) {
            screened = false;
            return;
        }
        LivingEntity entity = e.getEntity();
        // TPS guard for CreatureSpawnEvent fallback
        if (cfg.getBoolean("spawns.tps-guard.enabled", true)) {
            double threshold = cfg.getDouble("spawns.tps-guard.threshold", 18.5);
            double tps = currentTPS1m();
            if (tps < threshold) {
                double denialPercent = Math.max(0, Math.min(1, cfg.getDouble("spawns.tps-guard.denial-percent", 0.35)));
                if (Math.random() < denialPercent) {
                    e.setCancelled(true);
                    stats.increment("spawnsDenied");
                    return;
                }
            }
        }
        // Far-deny in fallback
        if (cfg.getBoolean("spawns.far-deny.enabled", true)) {
            double minDist = cfg.getDouble("spawns.far-deny.min-player-dist", 96.0);
            // Distance is measured from the already created entity instead of a spawn location.
            double dist = proximity.nearestPlayerDistance(entity).orElse(Double.POSITIVE_INFINITY);
            if (dist > minDist) {
                e.setCancelled(true);
                stats.increment("spawnsDenied");
                return;
            }
        }
        // Per-chunk soft cap in fallback
        Chunk chunk = entity.getLocation().getChunk();
        String cat = categoryOf(entity);
        int softCap = switch (cat) {
            case "MONSTER" -> cfg.getInt("spawns.per-chunk-soft-cap.MONSTER", 70);
            case "CREATURE" -> cfg.getInt("spawns.per-chunk-soft-cap.CREATURE", 50);
            case "WATER_AMBIENT" -> cfg.getInt("spawns.per-chunk-soft-cap.WATER_AMBIENT", 30);
            default -> Integer.MAX_VALUE;
        };
        if (softCap != Integer.MAX_VALUE) {
            int count = countCategoryInChunk(chunk, cat);
            if (count >= softCap) {
                e.setCancelled(true);
                stats.increment("spawnsDenied");
            }
        }
    }

    /**
     * Scans every entity in the chunk on each spawn attempt that has a cap, so the cost grows with
     * the chunk's entity count. Entities that are not living are skipped.
     */
    private int countCategoryInChunk(Chunk chunk, String cat) {
        int count = 0;
        for (Entity ent : chunk.getEntities()) {
            if (!(ent instanceof LivingEntity le)) continue;
            if (categoryOf(le).equals(cat)) count++;
        }
        return count;
    }

    /**
     * Checks run in order, so a type matching several groups takes the first match. Golems,
     * villagers and ambient mobs are all counted as CREATURE.
     */
    private String categoryOf(Entity e) {
        if (e instanceof Monster) return "MONSTER";
        if (e instanceof Animals || e instanceof Golem || e instanceof Villager || e instanceof Ambient) return "CREATURE";
        if (e instanceof WaterMob) return "WATER_AMBIENT";
        return "OTHER";
    }

    /**
     * Mirrors the entity version through the type's entity class, so that pre-spawn types and
     * counted entities fall into the same categories.
     */
    private String categoryOf(EntityType type) {
        if (Monster.class.isAssignableFrom(type.getEntityClass())) return "MONSTER";
        if (Animals.class.isAssignableFrom(type.getEntityClass()) || Golem.class.isAssignableFrom(type.getEntityClass()) || Villager.class.isAssignableFrom(type.getEntityClass()) || Ambient.class.isAssignableFrom(type.getEntityClass()))
            return "CREATURE";
        if (WaterMob.class.isAssignableFrom(type.getEntityClass())) return "WATER_AMBIENT";
        return "OTHER";
    }

    /**
     * Index 0 of getTPS is the one-minute average. An empty array or any thrown error returns
     * 20.0, which keeps the guard from firing under the default threshold of 18.5.
     */
    private double currentTPS1m() {
        try {
            double[] tps = Bukkit.getServer().getTPS();
            if (tps == null || tps.length <= 0) return 20.0;
            return tps[0];
        } catch (Throwable ignored) {
            return 20.0;
        }
    }
}
