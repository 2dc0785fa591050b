/*
 * Answers whether a player or location lies inside any WorldGuard region whose id is listed under
 * regions.worldguard.exempt-packets. It reaches WorldGuard and WorldEdit only through reflection.
 * The constructor records once whether a plugin named WorldGuard is loaded and copies the
 * configured id list, so later config changes are not seen. Both isPacketsExempt overloads return
 * false straight away when WorldGuard is absent, the list is empty or the input is unusable. Only
 * then do they run the reflective lookup, which also reports false on any error.
 */
package org.braretec.pufferLike.integration;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class WorldGuardHook {
    private final Plugin plugin;
    private final boolean available;
    /**
     * Region ids are matched by exact, case-sensitive string equality against the ids WorldGuard
     * returns.
     */
    private final Set<String> exemptPacketRegions = new HashSet<>();
    /**
     * Limits the lookup-failure warning to the first failure, so a lookup that keeps failing on
     * every call does not flood the log.
     */
    private volatile boolean lookupFailureLogged;

    public WorldGuardHook(Plugin plugin, FileConfiguration cfg) {
        this.plugin = plugin;
        this.available = plugin.getServer().getPluginManager().getPlugin("WorldGuard") != null;
        List<String> names = cfg.getStringList("regions.worldguard.exempt-packets");
        if (names != null) exemptPacketRegions.addAll(names);
        if (available) {
            plugin.getLogger().info("WorldGuard detected; enabling soft region exemptions (" + exemptPacketRegions.size() + " regions configured).");
        }
    }

    public boolean isAvailable() { return available; }

    public boolean isPacketsExempt(Player player) {
        // Offline players are treated as not exempt, so no region query runs for them.
        if (!available || exemptPacketRegions.isEmpty() || player == null || !player.isOnline()) return false;
        return isLocationInAnyRegion(player.getLocation(), exemptPacketRegions);
    }

    public boolean isPacketsExempt(Location loc) {
        if (!available || exemptPacketRegions.isEmpty() || loc == null) return false;
        return isLocationInAnyRegion(loc, exemptPacketRegions);
    }

    // Soft-reflective query to avoid hard dependency on WorldGuard API at compile time
    private boolean isLocationInAnyRegion(Location loc, Set<String> regionNames) {
        // Any Throwable from class loading, method lookup, invocation or the casts below ends in
        // the catch block and yields false.
        try {
            World world = loc.getWorld();
            if (world == null) return false;

            // Adapt Bukkit world and location to WorldEdit types
            Class<?> bukkitAdapter = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter");
            Object adaptedWorld = bukkitAdapter.getMethod("adapt", World.class).invoke(null, world);
            Object adaptedLoc = bukkitAdapter.getMethod("adapt", Location.class).invoke(null, loc);
            Method toBlockPoint = adaptedLoc.getClass().getMethod("toBlockPoint");
            Object blockVector3 = toBlockPoint.invoke(adaptedLoc); // com.sk89q.worldedit.math.BlockVector3

            // Get RegionContainer
            Class<?> wgClass = Class.forName("com.sk89q.worldguard.WorldGuard");
            Object wgInstance = wgClass.getMethod("getInstance").invoke(null);
            Object platform = wgClass.getMethod("getPlatform").invoke(wgInstance);
            Object regionContainer = platform.getClass().getMethod("getRegionContainer").invoke(platform);

            // Resolves the RegionManager for the adapted world. A null manager means the world has
            // no regions, so the location counts as outside all of them.
            Object regionManager = regionContainer.getClass().getMethod("get", Class.forName("com.sk89q.worldedit.world.World")).invoke(regionContainer, adaptedWorld);
            if (regionManager == null) return false;

            Object applicable = regionManager.getClass()
                    .getMethod("getApplicableRegions", Class.forName("com.sk89q.worldedit.math.BlockVector3"))
                    .invoke(regionManager, blockVector3);

            Iterable<?> regions = (Iterable<?>) applicable.getClass().getMethod("getRegions").invoke(applicable);
            // Returns on the first applicable region whose id is in the set, so matching any one
            // listed id is enough.
            for (Object region : regions) {
                String id = (String) region.getClass().getMethod("getId").invoke(region);
                if (id != null && regionNames.contains(id)) return true;
            }
            return false;
        } catch (Throwable t) {
            if (!lookupFailureLogged) {
                lookupFailureLogged = true;
                plugin.getLogger().warning("WorldGuard region lookup failed, taken as outside every region: " + t);
            }
            return false;
        }
    }
}
