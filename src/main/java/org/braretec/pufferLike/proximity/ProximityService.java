package org.braretec.pufferLike.proximity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Player-position cache: online players indexed per world in square x/z cells,
 * so that distance lookups only scan the cells around a location.
 */
public class ProximityService {
    private final int cellSize;
    private final int neighborRadiusCells;

    // world name -> cell key -> players in that cell
    private final Map<String, Map<Long, Set<UUID>>> cells = new ConcurrentHashMap<>();
    // player -> last indexed position
    private final Map<UUID, Location> positions = new ConcurrentHashMap<>();

    public ProximityService(Plugin plugin, FileConfiguration cfg) {
        this.cellSize = Math.max(1, cfg.getInt("proximity.cell-size", 32));
        this.neighborRadiusCells = Math.max(0, cfg.getInt("proximity.neighbor-radius-cells", 2));
        for (Player p : Bukkit.getOnlinePlayers()) update(p, p.getLocation());
    }

    private long cellKey(int cx, int cz) {
        return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
    }

    private int cellOf(double coord) {
        return Math.floorDiv((int) Math.floor(coord), cellSize);
    }

    /** Indexes the player at the given location, moving it out of its previous cell. */
    public void update(Player player, Location to) {
        if (to == null || to.getWorld() == null) return;
        remove(player);
        Location at = to.clone();
        positions.put(player.getUniqueId(), at);
        cells.computeIfAbsent(at.getWorld().getName(), w -> new ConcurrentHashMap<>())
                .computeIfAbsent(cellKey(cellOf(at.getX()), cellOf(at.getZ())), k -> ConcurrentHashMap.newKeySet())
                .add(player.getUniqueId());
    }

    public void remove(Player player) {
        Location old = positions.remove(player.getUniqueId());
        if (old == null) return;
        Map<Long, Set<UUID>> world = cells.get(old.getWorld().getName());
        if (world == null) return;
        long key = cellKey(cellOf(old.getX()), cellOf(old.getZ()));
        Set<UUID> cell = world.get(key);
        if (cell != null) {
            cell.remove(player.getUniqueId());
            if (cell.isEmpty()) world.remove(key);
        }
    }

    public OptionalDouble nearestPlayerDistance(Entity entity) {
        return nearestPlayerDistance(entity.getLocation());
    }

    /** Distance to the nearest indexed player of the same world in the neighbour cells; empty when none is there. */
    public OptionalDouble nearestPlayerDistance(Location loc) {
        double best = Double.POSITIVE_INFINITY;
        for (Location p : playersInNeighborCells(loc)) {
            best = Math.min(best, p.distanceSquared(loc));
        }
        return best == Double.POSITIVE_INFINITY ? OptionalDouble.empty() : OptionalDouble.of(Math.sqrt(best));
    }

    public int onlinePlayersInNeighborCells(Location loc) {
        return playersInNeighborCells(loc).size();
    }

    private List<Location> playersInNeighborCells(Location loc) {
        List<Location> found = new ArrayList<>();
        World world = loc == null ? null : loc.getWorld();
        Map<Long, Set<UUID>> worldCells = world == null ? null : cells.get(world.getName());
        if (worldCells == null) return found;
        int cx = cellOf(loc.getX());
        int cz = cellOf(loc.getZ());
        for (int dx = -neighborRadiusCells; dx <= neighborRadiusCells; dx++) {
            for (int dz = -neighborRadiusCells; dz <= neighborRadiusCells; dz++) {
                Set<UUID> cell = worldCells.get(cellKey(cx + dx, cz + dz));
                if (cell == null) continue;
                for (UUID id : cell) {
                    Location p = positions.get(id);
                    if (p != null) found.add(p);
                }
            }
        }
        return found;
    }

    public void shutdown() {
        cells.clear();
        positions.clear();
    }
}
