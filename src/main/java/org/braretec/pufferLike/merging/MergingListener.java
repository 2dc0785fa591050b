/*
 * Combines dropped items and experience orbs that land near each other, and keeps floating count
 * holograms in step with the results. Item spawns read their settings once, then run mergeNearby
 * either one scheduler tick later or at once. mergeNearby moves the new drop's amount into
 * matching nearby items until it is used up, then removes it. XP orb spawns merge immediately in
 * the same way, capped by an orb size limit. Pickup and despawn events only refresh or hide
 * holograms, and every hologram call swallows its own errors so a display failure never stops a
 * merge.
 */
package org.braretec.pufferLike.merging;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;
import org.braretec.pufferLike.hologram.HologramService;
import org.braretec.pufferLike.telemetry.StatsService;

public class MergingListener implements Listener {
    private final Plugin plugin;
    private final FileConfiguration cfg;
    private final StatsService stats;

    private final HologramService holograms;

    public MergingListener(Plugin plugin, FileConfiguration cfg, StatsService stats, HologramService holograms) { this.plugin = plugin; this.cfg = cfg; this.stats = stats; this.holograms = holograms; }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemDespawn(ItemDespawnEvent e) {
        // Runs at MONITOR and only when the despawn was not cancelled, so the hologram is removed
        // together with the item.
        try { holograms.hide(e.getEntity()); } catch (Throwable ignored) { }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemPickup(EntityPickupItemEvent e) {
        // on the next tick, refresh or hide the hologram of whatever is left of the item
        Bukkit.getScheduler().runTask(plugin, () -> {
            Item item = e.getItem();
            // After a full pickup the item entity is dead, so there is nothing left to display.
            if (item == null || item.isDead()) return;
            ItemStack st = item.getItemStack();
            if (st == null) {
                try { holograms.hide(item); } catch (Throwable ignored) { }
                return;
            }
            int amt = st.getAmount();
            // A single remaining item needs no count display.
            if (amt <= 1) {
                try { holograms.hide(item); } catch (Throwable ignored) { }
            } else {
                try { holograms.showItem(item, amt); } catch (Throwable ignored) { }
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onItemSpawn(ItemSpawnEvent e) {
        if (!cfg.getBoolean("merging.items.enabled", true)) return;
        // Radius and stack size are floored at 0.5 and 1, so bad settings cannot give an empty
        // search box or zero capacity.
        double radius = Math.max(0.5, cfg.getDouble("merging.items.radius", 2.5));
        boolean respectMeta = cfg.getBoolean("merging.items.respect-metadata", true);
        boolean allowOversize = cfg.getBoolean("merging.items.allow-oversize", false);
        int maxEntityStack = Math.max(1, cfg.getInt("merging.items.max-entity-stack", 512));
        boolean asyncDefer = cfg.getBoolean("merging.items.async-scan", true);
        Item spawned = e.getEntity();
        ItemStack stack = spawned.getItemStack();
        // Empty drops are skipped before any scan is scheduled.
        if (stack == null || stack.getAmount() <= 0) return;

        // optionally defer the scan by one tick
        Runnable work = () -> mergeNearby(spawned, radius, respectMeta, allowOversize, maxEntityStack);
        // Deferring lets the spawn finish first; mergeNearby then checks again that the item is
        // still alive and non-empty.
        if (asyncDefer) {
            Bukkit.getScheduler().runTaskLater(plugin, work, 1L);
        } else {
            work.run();
        }
    }

    private void mergeNearby(Item spawned, double radius, boolean respectMeta, boolean allowOversize, int maxEntityStack) {
        if (spawned == null || spawned.isDead()) return;
        ItemStack stack = spawned.getItemStack();
        if (stack == null || stack.getAmount() <= 0) return;

        // Searches a box reaching radius blocks from the item along each axis, not a sphere.
        BoundingBox box = BoundingBox.of(spawned.getLocation(), radius, radius, radius);
        List<Item> neighbors = spawned.getWorld().getNearbyEntities(box).stream()
                .filter(ent -> ent instanceof Item)
                .map(ent -> (Item) ent)
                .collect(Collectors.toList());

        for (Item other : neighbors) {
            if (other == spawned || other.isDead()) continue;
            // With respect-metadata on, items must match in everything except amount. Otherwise
            // only the material must match, so differently named or enchanted items of one
            // material merge.
            if (!canMerge(stack, other.getItemStack(), respectMeta)) continue;
            int max = other.getItemStack().getMaxStackSize();
            // Oversize lets a target exceed its normal stack limit up to max-entity-stack; e.g. an
            // item with a limit of 64 can hold up to 512 with the default setting.
            if (allowOversize) max = Math.max(max, maxEntityStack);
            int space = max - other.getItemStack().getAmount();
            if (space <= 0) continue;
            // Moves as much as fits. E.g. a target at 50 of 64 and a new drop of 20 give move 14,
            // leaving 64 and 6, and the loop tries the next neighbour with the 6.
            int move = Math.min(space, stack.getAmount());
            other.getItemStack().setAmount(other.getItemStack().getAmount() + move);
            stack.setAmount(stack.getAmount() - move);
            stats.increment("itemMerged");
            // update hologram on the survivor
            try { holograms.showItem(other, other.getItemStack().getAmount()); } catch (Throwable ignored) { }
            // Once the new drop is empty, it is removed and the scan stops.
            if (stack.getAmount() <= 0) {
                // clean up hologram of merged item
                try { holograms.hide(spawned); } catch (Throwable ignored) { }
                spawned.remove();
                break;
            }
        }
        // if there is still remaining stack, refresh its display
        if (!spawned.isDead()) {
            // Shows the leftover amount on the new drop when it survived the loop, including when
            // nothing merged.
            try { holograms.showItem(spawned, stack.getAmount()); } catch (Throwable ignored) { }
        }
    }

    private boolean canMerge(ItemStack a, ItemStack b, boolean respectMeta) {
        if (a == null || b == null) return false;
        if (respectMeta) return a.isSimilar(b);
        return a.getType() == b.getType();
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onXpSpawn(EntitySpawnEvent e) {
        if (!cfg.getBoolean("merging.xp.enabled", true)) return;
        if (!(e.getEntity() instanceof ExperienceOrb spawned)) return;
        double radius = Math.max(0.5, cfg.getDouble("merging.xp.radius", 3.0));
        // Orbs merge only up to max-orb-size experience; neighbours at or above it are skipped as
        // targets.
        int maxOrb = Math.max(1, cfg.getInt("merging.xp.max-orb-size", 11));
        Location loc = spawned.getLocation();
        BoundingBox box = BoundingBox.of(loc, radius, radius, radius);
        List<ExperienceOrb> neighbors = spawned.getWorld().getNearbyEntities(box).stream()
                .filter(ent -> ent instanceof ExperienceOrb)
                .map(ent -> (ExperienceOrb) ent)
                .collect(Collectors.toList());
        for (ExperienceOrb other : neighbors) {
            if (other == spawned || other.isDead()) continue;
            int space = Math.max(0, maxOrb - other.getExperience());
            if (space <= 0) continue;
            // E.g. with limit 11, a neighbour holding 7 and a new orb holding 10: space is 4, the
            // neighbour becomes 11, and the new orb keeps 6 for the next neighbour.
            int move = Math.min(space, spawned.getExperience());
            other.setExperience(other.getExperience() + move);
            spawned.setExperience(spawned.getExperience() - move);
            stats.increment("xpMerged");
            // update hologram on the survivor
            try { holograms.showXp(other, other.getExperience()); } catch (Throwable ignored) { }
            // An orb drained to zero is removed and the scan ends.
            if (spawned.getExperience() <= 0) {
                try { holograms.hide(spawned); } catch (Throwable ignored) { }
                spawned.remove();
                break;
            }
        }
        if (!spawned.isDead()) {
            try { holograms.showXp(spawned, spawned.getExperience()); } catch (Throwable ignored) { }
        }
    }
}
