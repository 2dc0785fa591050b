/*
 * Hides entities from each player once they leave a configured box around them, and shows them
 * again when they come back inside, using per-plugin showEntity and hideEntity. A repeating tick
 * works through online players in round-robin order, capped per tick by a player count and a
 * combined show-and-hide operation budget, and records for each player which entities it has
 * hidden. Join and quit events keep the rotation and the hidden sets current. When disabled, each
 * tick instead shows back what it had hidden, and a hologram service, if given and enabled in
 * config, is shown and hidden alongside each entity.
 */
package org.braretec.pufferLike.tracker;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.braretec.pufferLike.hologram.HologramService;

/**
 * Budget-based client-side visibility culling using Bukkit.showEntity/hideEntity.
 */
public class VisibilityCullingService {

    private final Plugin plugin;
    private final FileConfiguration cfg;

    // Config
    private boolean enabled;
    /**
     * Half-size of the box searched around each player on each axis; entities inside are shown,
     * and those out to twice this are candidates for hiding.
     */
    private double radius;
    private boolean exemptPlayers;
    /**
     * Entity type names as EntityType enum names; typeAllowed combines this list with
     * excludeTypes.
     */
    private Set<String> includeTypes;
    private Set<String> excludeTypes;
    private int maxPlayersPerTick;
    private int maxOpsPerTick; // combined hide+show ops budget
    private long periodTicks;
    private boolean integrateHolograms;

    private final HologramService holograms;

    // playerUUID -> set of hidden entity UUIDs
    private final Map<UUID, Set<UUID>> hiddenByPlayer = new ConcurrentHashMap<>();
    // Round-robin player order
    private final Deque<UUID> playerRoundRobin = new ArrayDeque<>();

    // Counters
    private long totalHideOps = 0;
    /**
     * Running totals since construction; reload does not reset them.
     */
    private long totalShowOps = 0;

    public VisibilityCullingService(Plugin plugin, FileConfiguration cfg, HologramService holograms) {
        this.plugin = plugin;
        this.cfg = cfg;
        this.holograms = holograms;
        reload();
    }

    /**
     * Values are clamped: radius at least 8, at least 1 player and 50 operations per tick, period
     * at least 1 tick; e.g. max-ops-per-tick 10 becomes 50.
     */
    public void reload() {
        this.enabled = cfg.getBoolean("tracker.visibility.enabled", false);
        this.radius = Math.max(8.0, cfg.getDouble("tracker.visibility.radius", 96.0));
        this.exemptPlayers = cfg.getBoolean("tracker.visibility.exempt-players", true);
        this.includeTypes = new HashSet<>(cfg.getStringList("tracker.visibility.include-types"));
        this.excludeTypes = new HashSet<>(cfg.getStringList("tracker.visibility.exclude-types"));
        this.maxPlayersPerTick = Math.max(1, cfg.getInt("tracker.visibility.max-players-per-tick", 4));
        this.maxOpsPerTick = Math.max(50, cfg.getInt("tracker.visibility.max-ops-per-tick", 400));
        // Only start passes this to the scheduler, so a later reload changes the field but not the
        // timer already running.
        this.periodTicks = Math.max(1L, cfg.getLong("tracker.visibility.period-ticks", 20L));
        this.integrateHolograms = cfg.getBoolean("tracker.visibility.integrate-holograms", true);
    }

    /**
     * Each call schedules another tick timer and registers another listener, so it is meant to run
     * once after construction; the first tick comes 40 ticks after start.
     */
    public void start() {
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 40L, periodTicks);
        Bukkit.getPluginManager().registerEvents(new PlayerLifecycleListener(), plugin);
    }

    public void stop() {
        // Nothing to release; the tick task no-ops when disabled.
    }

    /**
     * Refills the rotation from online players only when it is empty, e.g. on the first tick or
     * after every queued player has gone offline.
     */
    private void ensurePlayerList() {
        if (playerRoundRobin.isEmpty()) {
            for (Player p : Bukkit.getOnlinePlayers()) playerRoundRobin.add(p.getUniqueId());
        }
    }

    /**
     * A non-empty include list admits only the types it names, and the exclude list then removes
     * its types; with include empty and exclude holding ZOMBIE, every type but zombies is culled.
     */
    private boolean typeAllowed(EntityType type) {
        String name = type.name();
        if (!includeTypes.isEmpty() && !includeTypes.contains(name)) return false;
        if (!excludeTypes.isEmpty() && excludeTypes.contains(name)) return false;
        return true;
    }

    private void tick() {
        if (!enabled) {
            // Turned off: show again what was hidden; an entity that isn't loaded keeps its entry for a later pass
            hiddenByPlayer.forEach((puid, hidden) -> {
                Player p = Bukkit.getPlayer(puid);
                for (UUID id : hidden) {
                    Entity e = Bukkit.getEntity(id);
                    if (p == null || e == null) continue;
                    try { p.showEntity(plugin, e); } catch (Throwable ignored) {}
                    if (integrateHolograms && holograms != null) {
                        try { holograms.showForPlayer(p, e); } catch (Throwable ignored) {}
                    }
                    hidden.remove(id);
                    totalShowOps++;
                }
            });
            return;
        }
        ensurePlayerList();
        int playersProcessed = 0;
        int ops = 0;

        // Stops once maxPlayersPerTick online players are handled, the queue empties, or the
        // budget is spent; with 10 online players and 4 per tick, one pass over everyone takes
        // three ticks.
        while (playersProcessed < maxPlayersPerTick && !playerRoundRobin.isEmpty() && ops < maxOpsPerTick) {
            UUID puid = playerRoundRobin.pollFirst();
            Player p = Bukkit.getPlayer(puid);
            if (p == null || !p.isOnline()) continue; // dropped from the rotation
            playerRoundRobin.addLast(puid); // rotate
            playersProcessed++;

            Set<UUID> hidden = hiddenByPlayer.computeIfAbsent(puid, k -> ConcurrentHashMap.newKeySet());
            // Collects every allowed entity inside the radius box on this pass so the hide pass
            // below skips them.
            Set<UUID> visible = new HashSet<>();

            // Show entities newly within radius
            for (Entity e : p.getWorld().getNearbyEntities(p.getLocation(), radius, radius, radius)) {
                // The scan is an axis-aligned box, not a sphere: with radius 96 it reaches 96
                // blocks along each axis. Players are skipped when exempt, so they are never
                // hidden.
                if (exemptPlayers && (e instanceof Player)) continue;
                if (!typeAllowed(e.getType())) continue;
                visible.add(e.getUniqueId());
                if (hidden.contains(e.getUniqueId())) {
                    try {
                        p.showEntity(plugin, e);
                    } catch (Throwable ignored) {}
                    if (integrateHolograms && holograms != null) {
                        try { holograms.showForPlayer(p, e); } catch (Throwable ignored) {}
                    }
                    hidden.remove(e.getUniqueId());
                    ops++;
                    totalShowOps++;
                    if (ops >= maxOpsPerTick) break;
                }
            }
            // A spent budget ends the whole tick, so this player's hide pass and any remaining
            // players wait for a later tick.
            if (ops >= maxOpsPerTick) return;

            // Hide entities in the doubled scan area that are outside the radius
            for (Entity e : p.getWorld().getNearbyEntities(p.getLocation(), radius * 2.0, radius * 2.0, radius * 2.0)) {
                // Only the shell between the radius box and a box twice as large is considered;
                // entities farther out that are already hidden stay hidden until they return
                // inside radius, and ones never hidden there are left visible.
                if (exemptPlayers && (e instanceof Player)) continue;
                if (!typeAllowed(e.getType())) continue;
                UUID id = e.getUniqueId();
                if (visible.contains(id)) continue; // still near
                // Entities already hidden cost no budget.
                if (hidden.contains(id)) continue;
                try {
                    p.hideEntity(plugin, e);
                } catch (Throwable ignored) {}
                if (integrateHolograms && holograms != null) {
                    try { holograms.hideForPlayer(p, e); } catch (Throwable ignored) {}
                }
                hidden.add(id);
                ops++;
                totalHideOps++;
                if (ops >= maxOpsPerTick) break;
            }
        }
    }

    // Exposed metrics
    public int getPlayersTrackedCount() { return hiddenByPlayer.size(); }
    /**
     * Sums the sizes of the per-player sets, so an entity hidden from several players counts once
     * for each.
     */
    public long getTotalHiddenCount() {
        long sum = 0; for (Set<UUID> s : hiddenByPlayer.values()) sum += s.size(); return sum;
    }
    public long getTotalHideOps() { return totalHideOps; }
    public long getTotalShowOps() { return totalShowOps; }

    /**
     * Registered by start; keeps the rotation and the hidden sets in step with players connecting
     * and leaving.
     */
    private class PlayerLifecycleListener implements Listener {
        @EventHandler
        public void onJoin(PlayerJoinEvent e) {
            UUID id = e.getPlayer().getUniqueId();
            // Joining players go to the back of the rotation, so players already queued keep their
            // turn order.
            playerRoundRobin.addLast(id);
            hiddenByPlayer.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet());
        }
        @EventHandler
        public void onQuit(PlayerQuitEvent e) {
            UUID id = e.getPlayer().getUniqueId();
            // Drops the hidden set without showing anything, and removes every copy of the UUID
            // from the queue.
            hiddenByPlayer.remove(id);
            playerRoundRobin.removeIf(u -> u.equals(id));
        }
    }
}
