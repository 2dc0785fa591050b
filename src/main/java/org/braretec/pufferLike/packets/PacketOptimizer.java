/*
 * Filters outgoing server packets per viewing player through ProtocolLib listeners that start
 * registers: it culls entity spawns and updates by distance, caps sounds and particles per tick by
 * position bucket, and holds back metadata per entity within an interval, merging what it holds.
 * It also counts chunk sends per tick, recording how often chunks go over the allowance without
 * cancelling them. Per-player state lives in weakly keyed synchronized maps; rollTick clears the
 * per-tick ones when the first packet of a new server tick arrives. The spawn and update culling
 * listeners share culledFor, so an entity hidden while far is refreshed for a viewer once an
 * update for it arrives within range. Nothing is filtered until start succeeds, and stop removes
 * the plugin's packet listeners.
 */
package org.braretec.pufferLike.packets;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.WrappedDataValue;
import com.comphenix.protocol.wrappers.WrappedWatchableObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;
import org.braretec.pufferLike.integration.WorldGuardHook;
import org.braretec.pufferLike.players.IdleTracker;
import org.braretec.pufferLike.proximity.ProximityService;
import org.braretec.pufferLike.telemetry.StatsService;

public class PacketOptimizer {
    private final Plugin plugin;
    private final FileConfiguration cfg;
    private final StatsService stats;
    private final ProximityService proximity;
    private final IdleTracker idleTracker;
    private final WorldGuardHook wgHook;

    /**
     * Set only by start, after the config flag and the ProtocolLib check pass; it stays null
     * otherwise, which stop checks before touching it.
     */
    private ProtocolManager protocolManager;
    /**
     * Guards start against registering every listener a second time; it is set only after all
     * registrations return.
     */
    private boolean started = false;

    // Per-tick throttles, by server tick; packets are sent from network threads as well as the main thread
    private final Map<Player, Integer> soundsThisTick = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Per player, sound position-bucket key "bx@by@bz" mapped to how many sounds in that bucket
     * passed during the current tick.
     */
    private final Map<Player, Map<String, Integer>> soundBucketsThisTick = Collections.synchronizedMap(new WeakHashMap<>());
    private final Map<Player, Integer> particlesThisTick = Collections.synchronizedMap(new WeakHashMap<>());
    private final Map<Player, Map<String, Integer>> particleBucketsThisTick = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Per player, the number of chunk packets counted within the allowance during the current
     * tick.
     */
    private final Map<Player, Integer> chunksThisTick = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Per player, entity id mapped to the tick its metadata last went out; rollTick does not clear
     * it, so the cooldown spans ticks.
     */
    private final Map<Player, Map<Integer, Long>> metadataCooldown = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Starts at -1 so the first real tick always differs; it is read and written only inside the
     * synchronized rollTick.
     */
    private long lastTickMark = -1L;
    // Viewer -> entity ids whose packets were culled; such an entity is sent anew once it is back within range
    private final Map<Player, Set<Integer>> culledFor = Collections.synchronizedMap(new WeakHashMap<>());
    // Viewer -> entity id -> metadata held back by the rate limit, sent when the interval ends
    private final Map<Player, Map<Integer, PacketContainer>> heldMetadata = Collections.synchronizedMap(new WeakHashMap<>());

    // Chunk packet suppression diagnostics (top offenders) stored as chunk key -> count
    private final ConcurrentHashMap<String, Integer> chunkSuppressHeat = new ConcurrentHashMap<>();

    /**
     * Only stores the collaborators; no listener exists until start runs. wgHook and idleTracker
     * are null-checked at each use, so either may be null.
     */
    public PacketOptimizer(Plugin plugin, FileConfiguration cfg,
                           StatsService stats, ProximityService proximity,
                           IdleTracker idleTracker, WorldGuardHook wgHook) {
        this.plugin = plugin;
        this.cfg = cfg;
        this.stats = stats;
        this.proximity = proximity;
        this.idleTracker = idleTracker;
        this.wgHook = wgHook;
    }

    /**
     * Availability means only that the plugin manager knows a plugin named ProtocolLib; it is not
     * checked whether that plugin is enabled.
     */
    public boolean isAvailable() {
        return Bukkit.getPluginManager().getPlugin("ProtocolLib") != null;
    }

    /**
     * Returns without effect when already started, when packets.enabled is false (the default), or
     * when ProtocolLib is absent. If any register method throws, started stays false and a later
     * call tries again.
     */
    public void start() {
        if (started) return;
        if (!cfg.getBoolean("packets.enabled", false)) return;
        if (!isAvailable()) {
            plugin.getLogger().warning("ProtocolLib not found; packets module disabled.");
            return;
        }
        // Must come before the register calls, which all add listeners through this manager.
        protocolManager = ProtocolLibrary.getProtocolManager();
        registerEntityVisibilityCulling();
    registerSpawnCulling();
        registerSoundThrottle();
        registerParticleThrottle();
        registerMetadataRateLimit();
        registerChunkStreamingPacing();
        registerIdleCompression();
        started = true;
        plugin.getLogger().info("PacketOptimizer started (ProtocolLib detected).");
    }

    /**
     * Does nothing unless start completed. The per-player maps and chunk heat are not cleared, so
     * state from the last run remains.
     */
    public void stop() {
        if (!started || protocolManager == null) return;
        try {
            // Any Throwable is swallowed so shutdown continues, and started is reset so start may
            // register the listeners again.
            protocolManager.removePacketListeners(plugin);
        } catch (Throwable ignored) {}
        started = false;
    }

    // Implementations
    private void registerEntityVisibilityCulling() {
        // Hide far entities unless exempt; broad packet lifecycle coverage for culling
        boolean hideEnabled = cfg.getBoolean("packets.hide-far-entities.enabled", true);
        if (!hideEnabled) return;
        // Distance is compared squared; the default of 96 blocks gives a limit of 9216.
        double maxDist = cfg.getDouble("packets.hide-far-entities.max-distance", 96);
        boolean exemptPlayers = cfg.getBoolean("packets.hide-far-entities.exempt-players", true);

        // Covers only update packets; spawn packets are culled by the separate listener from
        // registerSpawnCulling, which reads the same settings.
        protocolManager.addPacketListener(new PacketAdapter(plugin, ListenerPriority.NORMAL,
                PacketType.Play.Server.ENTITY_METADATA,
                PacketType.Play.Server.ENTITY_EQUIPMENT,
                PacketType.Play.Server.ENTITY_VELOCITY,
                PacketType.Play.Server.REL_ENTITY_MOVE,
                PacketType.Play.Server.REL_ENTITY_MOVE_LOOK,
                PacketType.Play.Server.ENTITY_LOOK) {
            @Override
            public void onPacketSending(PacketEvent event) {
                Player viewer = event.getPlayer();
                // A null or offline viewer means there is no position to measure from, so the
                // packet passes unchanged.
                if (viewer == null || !viewer.isOnline()) return;
                if (wgHook != null && wgHook.isPacketsExempt(viewer)) return;
                // With players exempt, any update about a player entity passes before the distance
                // test, so players are never added to culledFor here.
                if (exemptPlayers) {
                    // If entity id refers to a player, do not hide
                    Entity maybePlayer = event.getPacket().getEntityModifier(viewer.getWorld()).readSafely(0);
                    if (maybePlayer instanceof Player) return;
                }
                // Extract target entity by ID (packet field)
                Entity entity = event.getPacket().getEntityModifier(viewer.getWorld()).readSafely(0);
                // Entities that cannot be resolved, or that are in another world than the viewer,
                // pass untouched.
                if (entity == null || entity.getWorld() != viewer.getWorld()) return;
                if (wgHook != null && wgHook.isPacketsExempt(entity.getLocation())) return;
                // Example: viewer at (0,64,0) and entity at (100,64,0) give 10000, which exceeds
                // 9216, so the update is cancelled.
                double distSq = viewer.getLocation().distanceSquared(entity.getLocation());
                if (distSq > (maxDist * maxDist)) {
                    event.setCancelled(true);
                    stats.increment("packetsSuppressed");
                    // Recording the id lets a later in-range update detect that this viewer missed
                    // packets for the entity.
                    culled(viewer).add(entity.getEntityId());
                } else if (culled(viewer).remove(entity.getEntityId())) {
                    // Back within range: the client missed its spawn or moves, so respawn it there at its current state
                    Bukkit.getScheduler().runTask(plugin, () -> protocolManager.updateEntity(entity, List.of(viewer)));
                }
            }
        });
    }

    // The first packet of a new server tick clears the per-tick counts, once for all threads
    private synchronized void rollTick(long nowTick) {
        // Synchronized on this object, so only one thread clears the maps for a new tick and a
        // second thread sees the updated mark.
        if (nowTick != lastTickMark) {
            lastTickMark = nowTick;
            // Only the sound, particle and chunk counters reset per tick; culledFor, heldMetadata
            // and metadataCooldown persist.
            soundsThisTick.clear();
            soundBucketsThisTick.clear();
            particlesThisTick.clear();
            particleBucketsThisTick.clear();
            chunksThisTick.clear();
        }
    }

    /**
     * Creates a concurrent set per viewer on first use, because ids are added and removed from
     * network threads and the main thread.
     */
    private Set<Integer> culled(Player viewer) {
        return culledFor.computeIfAbsent(viewer, v -> ConcurrentHashMap.newKeySet());
    }

    private void registerSoundThrottle() {
        if (!cfg.getBoolean("packets.sound-throttle.enabled", true)) return;
        // Floored at 1, so a zero or negative setting still lets one sound per tick through.
        int maxPerTick = Math.max(1, cfg.getInt("packets.sound-throttle.max-per-tick", 5));
        boolean idleEnabled = cfg.getBoolean("packets.player-idle-compression.enabled", false);
        long idleThreshSec = Math.max(1, cfg.getInt("packets.player-idle-compression.idle-threshold-seconds", 60));
        // The idle scale is clamped to the range 0.05 to 1.0.
        double idleSoundScale = Math.max(0.05, Math.min(1.0, cfg.getDouble("packets.player-idle-compression.sound-scale", 0.5)));

        protocolManager.addPacketListener(new PacketAdapter(plugin, ListenerPriority.NORMAL,
                PacketType.Play.Server.NAMED_SOUND_EFFECT) {
            @Override
            public void onPacketSending(PacketEvent event) {
                Player p = event.getPlayer();
                if (p == null || !p.isOnline()) return;
                if (wgHook != null && wgHook.isPacketsExempt(p)) return;

                long nowTick = Bukkit.getCurrentTick();
                // Rolling first ensures the count read next belongs to the current tick and not a
                // stale one.
                rollTick(nowTick);
                int used = soundsThisTick.getOrDefault(p, 0);
                // Adjust maxPerTick dynamically for idle players
                int effectiveMax = maxPerTick;
                if (idleEnabled && idleTracker != null) {
                    if (idleTracker.isIdle(p, nowTick, idleThreshSec)) {
                        // Example: 5 sounds with scale 0.5 gives floor(2.5) = 2; with scale 0.05,
                        // floor(0.25) = 0 is raised back to 1.
                        effectiveMax = Math.max(1, (int)Math.floor(maxPerTick * idleSoundScale));
                    }
                }
                // Only sounds that pass are counted, so cancelled sounds do not use up the tick's
                // allowance.
                if (used >= effectiveMax) {
                    event.setCancelled(true);
                    stats.increment("packetsSuppressed");
                    stats.increment("packetsSuppressed.sounds");
                } else {
                    // The per-tick slot is taken before the bucket test, so a sound later
                    // cancelled by its bucket still counts against maxPerTick.
                    soundsThisTick.put(p, used + 1);
                    // De-duplicate sounds falling into the same position bucket
                    if (cfg.getBoolean("packets.sound-throttle.de-duplicate.enabled", true)) {
                        double bucket = Math.max(1.0, cfg.getDouble("packets.sound-throttle.de-duplicate.bucket-radius", 8));
                        int maxPerBucket = Math.max(1, cfg.getInt("packets.sound-throttle.de-duplicate.max-per-bucket", 2));
                        double sx = 0, sy = 0, sz = 0; boolean have = false;
                        // Try reading x,y,z as doubles first, then as integers
                        try {
                            // All three coordinates must be read as non-null doubles; otherwise
                            // the integer fields are tried and used as they stand, without
                            // scaling.
                            Double dx = event.getPacket().getDoubles().readSafely(0);
                            Double dy = event.getPacket().getDoubles().readSafely(1);
                            Double dz = event.getPacket().getDoubles().readSafely(2);
                            if (dx != null && dy != null && dz != null) {
                                sx = dx; sy = dy; sz = dz; have = true;
                            }
                        } catch (Throwable ignored) {}
                        if (!have) {
                            try {
                                Integer ix = event.getPacket().getIntegers().readSafely(0);
                                Integer iy = event.getPacket().getIntegers().readSafely(1);
                                Integer iz = event.getPacket().getIntegers().readSafely(2);
                                if (ix != null && iy != null && iz != null) {
                                    sx = ix; sy = iy; sz = iz; have = true;
                                }
                            } catch (Throwable ignored) {}
                        }
                        // With no readable position the bucket test is skipped, and the sound
                        // passes on the per-tick cap alone.
                        if (have) {
                            // Floor keeps negative coordinates in their own bucket. With a radius
                            // of 8, x = -3 gives -1 and x = 12 gives 1; a plain cast would put -3
                            // in bucket 0.
                            int bx = (int)Math.floor(sx / bucket);
                            int by = (int)Math.floor(sy / bucket);
                            int bz = (int)Math.floor(sz / bucket);
                            String key = bx + "@" + by + "@" + bz;
                            // Buckets are per player and are cleared with the other per-tick maps
                            // by rollTick.
                            Map<String, Integer> map = soundBucketsThisTick.computeIfAbsent(p, pp -> new HashMap<>());
                            int c = map.getOrDefault(key, 0);
                            // Example: with max-per-bucket 2, a third sound at the same bucket key
                            // in one tick is cancelled.
                            if (c >= maxPerBucket) {
                                event.setCancelled(true);
                                stats.increment("packetsSuppressed");
                                stats.increment("packetsSuppressed.sounds");
                            } else {
                                map.put(key, c + 1);
                            }
                        }
                    }
                }
            }
        });
    }

    private void registerParticleThrottle() {
        if (!cfg.getBoolean("packets.particle-throttle.enabled", true)) return;
        int maxCluster = Math.max(1, cfg.getInt("packets.particle-throttle.max-per-cluster", 20));
        // Floored at 1 block, so the division into buckets below never uses zero or a negative
        // size.
        double collapseRadius = Math.max(1, cfg.getDouble("packets.particle-throttle.collapse-radius", 16));
        double bucket = Math.max(1, collapseRadius);
        boolean idleEnabled = cfg.getBoolean("packets.player-idle-compression.enabled", false);
        long idleThreshSec = Math.max(1, cfg.getInt("packets.player-idle-compression.idle-threshold-seconds", 60));
        double idleParticleScale = Math.max(0.05, Math.min(1.0, cfg.getDouble("packets.player-idle-compression.particle-scale", 0.5)));

        protocolManager.addPacketListener(new PacketAdapter(plugin, ListenerPriority.NORMAL,
                PacketType.Play.Server.WORLD_PARTICLES) {
            @Override
            public void onPacketSending(PacketEvent event) {
                Player p = event.getPlayer();
                if (p == null || !p.isOnline()) return;
                if (wgHook != null && wgHook.isPacketsExempt(p)) return;

                long nowTick = Bukkit.getCurrentTick();
                rollTick(nowTick);
                // Derive a coarse cluster key from particle type + center position
                String typeName = "";
                try {
                    EnumWrappers.Particle particle = event.getPacket().getParticles().readSafely(0);
                    typeName = particle != null ? particle.name() : "unknown";
                } catch (Throwable ignored) {}
                // Attempt to read center x,y,z from float/double fields; best-effort
                double px = 0, py = 0, pz = 0;
                try {
                    // If the float read throws, doubles are tried instead; if both fail, the
                    // position stays (0,0,0), so all such particles of one type share one bucket.
                    px = event.getPacket().getFloat().read(0);
                    py = event.getPacket().getFloat().read(1);
                    pz = event.getPacket().getFloat().read(2);
                } catch (Throwable ignored) {
                    try {
                        px = event.getPacket().getDoubles().readSafely(0);
                        py = event.getPacket().getDoubles().readSafely(1);
                        pz = event.getPacket().getDoubles().readSafely(2);
                    } catch (Throwable ignored2) {}
                }
                int bx = (int)Math.floor(px / bucket);
                int by = (int)Math.floor(py / bucket);
                int bz = (int)Math.floor(pz / bucket);
                // Example: FLAME at (20, 70, -5) with bucket 16 gives floor values 1, 4 and -1, so
                // the key is "FLAME@1@4@-1".
                String key = typeName + "@" + bx + "@" + by + "@" + bz;
                Map<String, Integer> map = particleBucketsThisTick.computeIfAbsent(p, pp -> new HashMap<>());
                int count = map.getOrDefault(key, 0);
                // There is no overall per-tick particle cap here; each type and position cluster
                // is limited on its own.
                int effectiveMax = maxCluster;
                if (idleEnabled && idleTracker != null) {
                    if (idleTracker.isIdle(p, nowTick, idleThreshSec)) {
                        // Example: 20 per cluster with an idle scale of 0.5 lets 10 through for an
                        // idle player.
                        effectiveMax = Math.max(1, (int)Math.floor(maxCluster * idleParticleScale));
                    }
                }
                // Counts only particles that pass, as the sound throttle does.
                if (count >= effectiveMax) {
                    event.setCancelled(true);
                    stats.increment("packetsSuppressed");
                    stats.increment("packetsSuppressed.particles");
                } else {
                    map.put(key, count + 1);
                }
            }
        });
    }

    private void registerMetadataRateLimit() {
        if (!cfg.getBoolean("packets.metadata-rate-limit.enabled", false)) return;
        // Interval is in server ticks, at least 1.
        long interval = Math.max(1, cfg.getInt("packets.metadata-rate-limit.interval-ticks", 5));
        // An empty list means no packet is exempt by index.
        Set<Integer> whitelistIdx = new HashSet<>(cfg.getIntegerList("packets.metadata-rate-limit.whitelist-indexes"));

        protocolManager.addPacketListener(new PacketAdapter(plugin, ListenerPriority.NORMAL,
                PacketType.Play.Server.ENTITY_METADATA) {
            @Override
            public void onPacketSending(PacketEvent event) {
                Player p = event.getPlayer();
                if (p == null || !p.isOnline()) return;
                Entity entity = event.getPacket().getEntityModifier(p.getWorld()).readSafely(0);
                if (entity == null) return;
                // Exempt when either the viewer or the entity's location is exempt.
                if (wgHook != null && (wgHook.isPacketsExempt(p) || wgHook.isPacketsExempt(entity.getLocation()))) return;

                // No rollTick here; the cooldown compares absolute ticks, so it spans tick
                // boundaries.
                long nowTick = Bukkit.getCurrentTick();
                // Optional whitelist bypass: check watched updates for whitelisted indexes
                try {
                    // If this read throws or returns null, no whitelist bypass applies, and the
                    // packet goes on to the cooldown test.
                    List<WrappedWatchableObject> list = event.getPacket()
                            .getWatchableCollectionModifier().read(0);
                    if (list != null) {
                        for (WrappedWatchableObject w : list) {
                            if (whitelistIdx.contains(w.getIndex())) {
                                // A packet with any whitelisted index passes whole and leaves the
                                // cooldown tick unchanged.
                                return; // allow whitelisted indexes to pass
                            }
                        }
                    }
                } catch (Throwable ignored) {}

                // A concurrent map is used because the scheduled send below writes to it from the
                // main thread while listeners may read it on network threads.
                Map<Integer, Long> perEntity = metadataCooldown.computeIfAbsent(p, pp -> new ConcurrentHashMap<>());
                int id = entity.getEntityId();
                // Example: interval 5, last send at tick 100, now tick 102 gives 2 < 5, so the
                // packet is held; the send is scheduled 5 - 2 = 3 ticks later, at 105.
                long last = perEntity.getOrDefault(id, Long.MIN_VALUE);
                // Long.MIN_VALUE marks "never sent"; subtracting it would overflow
                if (last != Long.MIN_VALUE && (nowTick - last) < interval) {
                    event.setCancelled(true);
                    stats.increment("packetsSuppressed");
                    stats.increment("packetsSuppressed.metadata");
                    // Hold the values back, newest per index, and send them when the interval ends, so the client ends on the last state
                    Map<Integer, PacketContainer> held = heldMetadata.computeIfAbsent(p, pp -> new HashMap<>());
                    synchronized (held) {
                        // The packet is deep-cloned so the held copy is independent of the
                        // cancelled event's packet.
                        PacketContainer newer = event.getPacket().deepClone();
                        // A second suppressed packet merges into the held one. Example: held {0:a,
                        // 2:b} with newer {2:c, 5:d} becomes {0:a, 5:d, 2:c}. The method then
                        // returns because the first hold already scheduled the send.
                        PacketContainer earlier = held.put(id, newer);
                        if (earlier != null) {
                            List<WrappedDataValue> values = new ArrayList<>(earlier.getDataValueCollectionModifier().read(0));
                            List<WrappedDataValue> latest = newer.getDataValueCollectionModifier().read(0);
                            values.removeIf(v -> latest.stream().anyMatch(l -> l.getIndex() == v.getIndex()));
                            values.addAll(latest);
                            newer.getDataValueCollectionModifier().write(0, values);
                            return;
                        }
                    }
                    // Only the first held packet per entity schedules this task, which runs on the
                    // main thread.
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        PacketContainer pending;
                        // Removing under the lock means a concurrent arrival either merges in
                        // before removal or starts a new hold with its own task.
                        synchronized (held) { pending = held.remove(id); }
                        // If nothing is held or the viewer has left, the held values are dropped.
                        if (pending == null || !p.isOnline()) return;
                        // The cooldown restarts from the actual send tick, so the next update is
                        // measured from when this one went out.
                        perEntity.put(id, (long) Bukkit.getCurrentTick());
                        // With filters set to false, ProtocolLib sends without running listeners,
                        // so this packet is not held again or culled.
                        protocolManager.sendServerPacket(p, pending, false);
                    }, interval - (nowTick - last));
                } else {
                    // A packet that passes starts a new interval for that entity.
                    perEntity.put(id, nowTick);
                }
            }
        });
    }

    private void registerChunkStreamingPacing() {
        if (!cfg.getBoolean("packets.chunk-streaming.enabled", true)) return;
        // Floored at 1; it is the static allowance and also sets the heading boost and the ramp
        // defaults.
        int maxPerTick = Math.max(1, cfg.getInt("packets.chunk-streaming.max-per-tick", 2));
        // Default 200 ticks; zero disables warmup.
        int warmupTicks = Math.max(0, cfg.getInt("packets.chunk-streaming.warmup-ticks", 200));
        boolean prioritizeHeading = cfg.getBoolean("packets.chunk-streaming.prioritize-player-heading", true);
        boolean tpsGuardEnabled = cfg.getBoolean("packets.chunk-streaming.tps-guard.enabled", true);
        double tpsGuardThreshold = cfg.getDouble("packets.chunk-streaming.tps-guard.threshold", 18.5);
        boolean rampEnabled = cfg.getBoolean("packets.chunk-streaming.ramp.enabled", true);
        // With the default max-per-tick of 2, the ramp base defaults to min(4, 2) = 2, and the
        // ramp max below defaults to 2, so the default ramp stays flat.
        int rampBase = Math.max(1, cfg.getInt("packets.chunk-streaming.ramp.base", Math.min(4, maxPerTick)));
        int rampMax = Math.max(rampBase, cfg.getInt("packets.chunk-streaming.ramp.max", maxPerTick));
        int rampStep = Math.max(1, cfg.getInt("packets.chunk-streaming.ramp.step", 1));
        int rampPeriod = Math.max(1, cfg.getInt("packets.chunk-streaming.ramp.period-ticks", 40));

        protocolManager.addPacketListener(new PacketAdapter(plugin, ListenerPriority.NORMAL,
                PacketType.Play.Server.MAP_CHUNK) {
            @Override
            public void onPacketSending(PacketEvent event) {
                Player p = event.getPlayer();
                if (p == null || !p.isOnline()) return;
                if (wgHook != null && wgHook.isPacketsExempt(p)) return;
                long nowTick = Bukkit.getCurrentTick();
                // Session warmup: skip throttling early after join
                if (p.getTicksLived() < warmupTicks) return;
                // TPS guard: only pace chunks while TPS is below the threshold
                if (tpsGuardEnabled) {
                    try {
                        double[] tps = Bukkit.getServer().getTPS();
                        // Only the first entry of the TPS array is compared; if getTPS throws, the
                        // guard is skipped and pacing applies.
                        if (tps != null && tps.length > 0 && tps[0] >= tpsGuardThreshold) {
                            return; // healthy TPS: no limiting
                        }
                    } catch (Throwable ignored) {}
                }
                // Rolled only after the early returns, since skipped packets need no count.
                rollTick(nowTick);
                int used = chunksThisTick.getOrDefault(p, 0);
                // Compute current allowance (ramping or static)
                int allowance;
                if (rampEnabled) {
                    int ticksAfterWarmup = Math.max(0, p.getTicksLived() - warmupTicks);
                    // Example: base 1, step 1, max 4, period 40 and warmup 200; at 300 lived
                    // ticks, steps = 100 / 40 = 2, so the allowance is min(4, 3) = 3.
                    int steps = ticksAfterWarmup / rampPeriod;
                    allowance = Math.min(rampMax, rampBase + steps * rampStep);
                } else {
                    allowance = maxPerTick;
                }
                // Priority: raise allowance if player is heading toward the packet's chunk center
                if (prioritizeHeading) {
                    try {
                        // The first two integer fields are taken as the chunk coordinates.
                        Integer cx = event.getPacket().getIntegers().readSafely(0);
                        Integer cz = event.getPacket().getIntegers().readSafely(1);
                        if (cx != null && cz != null) {
                            // Shifting by 4 turns chunk coordinates into block coordinates, and +8
                            // reaches the centre: cx = 3 gives 56, and cx = -2 gives -24.
                            double centerX = (cx << 4) + 8;
                            double centerZ = (cz << 4) + 8;
                            Location eye = p.getEyeLocation();
                            // Both vectors are flattened to the horizontal plane, so only yaw
                            // decides whether the chunk lies ahead.
                            Vector to = new Vector(centerX - eye.getX(), 0, centerZ - eye.getZ()).normalize();
                            Vector dir = eye.getDirection().setY(0).normalize();
                            double dot = to.dot(dir);
                            // A chunk ahead raises the allowance to at least maxPerTick + 1 for
                            // this packet, even when the ramp is lower.
                            if (dot > 0.7) { // ~45 degrees cone
                                allowance = Math.max(allowance, maxPerTick + 1);
                            }
                        }
                    } catch (Throwable ignored) {}
                }
                // Once over the allowance the count stays fixed, so every further chunk packet
                // that tick is recorded as heat.
                if (used >= allowance) {
                    // Over allowance: record heat for diagnostics; the packet is not cancelled
                    try {
                        Integer cxH = event.getPacket().getIntegers().readSafely(0);
                        Integer czH = event.getPacket().getIntegers().readSafely(1);
                        if (cxH != null && czH != null) {
                            // The key format world@cx@cz is what getTopChunkSuppressionEntries
                            // splits back apart.
                            String key = p.getWorld().getName() + "@" + cxH + "@" + czH;
                            chunkSuppressHeat.merge(key, 1, Integer::sum);
                        }
                    } catch (Throwable ignored) {}
                } else {
                    // Only packets within the allowance increment the tick's count.
                    chunksThisTick.put(p, used + 1);
                }
            }
        });
    }

    private void registerSpawnCulling() {
        // Uses the same configuration keys as registerEntityVisibilityCulling, so spawn and update
        // culling switch on and off together and share one distance.
        if (!cfg.getBoolean("packets.hide-far-entities.enabled", true)) return;
        double maxDist = cfg.getDouble("packets.hide-far-entities.max-distance", 96);
        boolean exemptPlayers = cfg.getBoolean("packets.hide-far-entities.exempt-players", true);

        protocolManager.addPacketListener(new PacketAdapter(plugin, ListenerPriority.NORMAL,
                PacketType.Play.Server.SPAWN_ENTITY) {
            @Override
            public void onPacketSending(PacketEvent event) {
                Player viewer = event.getPlayer();
                if (viewer == null || !viewer.isOnline()) return;
                if (wgHook != null && wgHook.isPacketsExempt(viewer)) return;
                // Try to get entity directly if available
                Entity entity = event.getPacket().getEntityModifier(viewer.getWorld()).readSafely(0);
                if (exemptPlayers && entity instanceof Player) return; // the move listener, which sends culled ones anew, skips players
                if (entity == null) {
                    // Entity not resolvable (or not added yet); fallback to geometric distance using x,y,z
                    try {
                        // Spawn coordinates are read as doubles and taken as being in the viewer's
                        // world.
                        Double x = event.getPacket().getDoubles().readSafely(0);
                        Double y = event.getPacket().getDoubles().readSafely(1);
                        Double z = event.getPacket().getDoubles().readSafely(2);
                        if (x == null || y == null || z == null) return;
                        Location eloc = new Location(viewer.getWorld(), x, y, z);
                        if (wgHook != null && wgHook.isPacketsExempt(eloc)) return;
                        double distSq = viewer.getLocation().distanceSquared(eloc);
                        if (distSq > (maxDist * maxDist)) {
                            event.setCancelled(true);
                            stats.increment("packetsSuppressed");
                            stats.increment("packetsSuppressed.spawn");
                            // The first integer field is taken as the entity id, so a later
                            // in-range update for that id triggers a refresh.
                            culled(viewer).add(event.getPacket().getIntegers().read(0));
                        }
                        // Returns here in every case, whether or not the packet was cancelled,
                        // because there is no entity to measure below.
                        return;
                    } catch (Throwable ignored) {
                        return;
                    }
                }
                if (wgHook != null && wgHook.isPacketsExempt(entity.getLocation())) return;
                // Example: with a 96-block limit, an entity spawning 97 blocks away gives 9409 >
                // 9216, so the spawn is cancelled and remembered for the viewer.
                double distSq = viewer.getLocation().distanceSquared(entity.getLocation());
                if (distSq > (maxDist * maxDist)) {
                    event.setCancelled(true);
                    stats.increment("packetsSuppressed");
                    stats.increment("packetsSuppressed.spawn");
                    culled(viewer).add(entity.getEntityId());
                }
            }
        });
    }

    // Diagnostics API
    public List<String> getTopChunkSuppressions(int limit) {
        // Sorts a snapshot of the entries by count in descending order, so concurrent merges do
        // not disturb the sort.
        List<Map.Entry<String, Integer>> list = new ArrayList<>(chunkSuppressHeat.entrySet());
        list.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        // A limit of 0 returns an empty list; a limit above the entry count returns every entry.
        int n = Math.min(limit, list.size());
        List<String> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            var e = list.get(i);
            // Each line has the form "world@3@-2 = 17".
            out.add(e.getKey() + " = " + e.getValue());
        }
        return out;
    }


    /**
     * Immutable parsed form of one heat entry: world name, chunk coordinates and suppression
     * count.
     */
    public static final class ChunkSuppression {
        public final String world;
        public final int cx;
        public final int cz;
        public final int count;
        public ChunkSuppression(String world, int cx, int cz, int count) {
            this.world = world; this.cx = cx; this.cz = cz; this.count = count;
        }
    }

    /**
     * Same ordering as getTopChunkSuppressions, but each key is parsed into fields.
     */
    public List<ChunkSuppression> getTopChunkSuppressionEntries(int limit) {
        List<Map.Entry<String, Integer>> list = new ArrayList<>(chunkSuppressHeat.entrySet());
        list.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        int n = Math.min(limit, list.size());
        List<ChunkSuppression> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            var e = list.get(i);
            String key = e.getKey(); // world@cx@cz
            String[] parts = key.split("@");
            // Keys that do not split into exactly three parts, or whose coordinates do not parse,
            // are skipped, so the result can be shorter than limit even when more entries exist.
            if (parts.length == 3) {
                try {
                    String world = parts[0];
                    int cx = Integer.parseInt(parts[1]);
                    int cz = Integer.parseInt(parts[2]);
                    out.add(new ChunkSuppression(world, cx, cz, e.getValue()));
                } catch (NumberFormatException ignored) {}
            }
        }
        return out;
    }

    /**
     * Only logs when idle compression is enabled; the idle scaling itself is read separately by
     * the sound and particle throttles when they are registered.
     */
    private void registerIdleCompression() {
        if (!cfg.getBoolean("packets.player-idle-compression.enabled", false)) return;
        // Stub: idle scaling is applied inside the sound and particle throttles.
        plugin.getLogger().info("Player idle compression enabled (stub). No packets are altered yet.");
    }
}
