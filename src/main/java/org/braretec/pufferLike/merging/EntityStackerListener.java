/*
 * Merges newly spawned mobs into a nearby mob of the same type and removes the newcomer. The
 * merged count is an integer stored under the puffer_stack persistent data key. A lethal hit on a
 * mob whose count is above one is cancelled instead: the count drops by one and the mob is healed,
 * so each stacked member dies in turn. Every setting is read from the configuration on each event.
 * Every count change goes through setStack, which clamps to the per-type cap, followed by
 * updateName, which refreshes the visible name and the hologram.
 */
package org.braretec.pufferLike.merging;

import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.braretec.pufferLike.hologram.HologramService;
import org.braretec.pufferLike.telemetry.StatsService;

public class EntityStackerListener implements Listener {
    private final Plugin plugin;
    private final FileConfiguration cfg;
    private final StatsService stats;
    private final NamespacedKey stackKey;
    private final HologramService holograms;

    public EntityStackerListener(Plugin plugin, FileConfiguration cfg, StatsService stats, HologramService holograms) {
        this.plugin = plugin;
        this.cfg = cfg;
        this.stats = stats;
        this.stackKey = new NamespacedKey(plugin, "puffer_stack");
    this.holograms = holograms;
    }

    private boolean enabled() { return cfg.getBoolean("merging.entities.enabled", false); }
    private double radius() { return cfg.getDouble("merging.entities.radius", 8.0); }
    /**
     * Floored at 1 so a zero or negative configured size still allows a stack of a single mob.
     */
    private int defaultMaxStack() { return Math.max(1, cfg.getInt("merging.entities.max-stack-size", 32)); }
    private boolean showName() { return cfg.getBoolean("merging.entities.show-name", true); }

    /**
     * A non-empty whitelist decides alone and the blacklist is then ignored; with both lists
     * empty, every type is allowed.
     */
    private boolean isAllowedType(EntityType type) {
        List<String> whitelist = cfg.getStringList("merging.entities.whitelist-types");
        if (whitelist != null && !whitelist.isEmpty()) {
            return whitelist.contains(type.name());
        }
        List<String> blacklist = cfg.getStringList("merging.entities.blacklist-types");
        if (blacklist != null && !blacklist.isEmpty()) {
            return !blacklist.contains(type.name());
        }
        return true;
    }

    private int maxStackFor(EntityType type) {
        int def = defaultMaxStack();
        // A per-type value overrides the default; e.g. per-type.ZOMBIE.max-stack-size 10 caps
        // zombies at 10 while other types keep the default 32.
        String path = "merging.entities.per-type." + type.name() + ".max-stack-size";
        return Math.max(1, cfg.getInt(path, def));
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent e) {
        if (!enabled()) return;
        if (!(e.getEntity() instanceof Mob spawned)) return;
        if (!isAllowedType(spawned.getType())) return;
        // Named mobs are left alone when skip-named is true, which is the default.
        if (spawned.getCustomName() != null && cfg.getBoolean("merging.entities.skip-named", true)) return;

        // find nearby same-type mobs
        List<LivingEntity> nearby = spawned.getLocation().getNearbyLivingEntities(radius()).stream()
                .filter(le -> le.getType() == spawned.getType() && le.isValid() && le != spawned)
                .filter(le -> le.getCustomName() == null || getStack(le) > 1 || !cfg.getBoolean("merging.entities.skip-named", true)).toList();

        // pick best candidate with capacity
        LivingEntity best = null; int bestStack = 0;
        // Chooses the nearby mob with the largest count still below the cap, so fuller stacks are
        // filled first. E.g. with cap 32 and neighbours holding 5, 32 and 12, the full 32 is
        // skipped and the 12 becomes 13.
        for (LivingEntity le : nearby) {
            int s = getStack(le);
            if (s < maxStackFor(spawned.getType()) && (best == null || s > bestStack)) {
                best = le; bestStack = s;
            }
        }
        if (best != null) {
            setStack(best, bestStack + 1);
            updateName(best);
            spawned.remove();
            stats.increment("entityMerged");
        } else {
            // first of its stack, ensure stack tag and optional name
            setStack(spawned, Math.min(getStack(spawned), maxStackFor(spawned.getType())));
            updateName(spawned);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLethalDamage(EntityDamageEvent e) {
        if (!enabled()) return;
        if (!(e.getEntity() instanceof LivingEntity le)) return;
        if (e.getEntity() instanceof Player) return; // do not unstack players
        int stack = getStack(le);
        if (stack <= 1) return;
        double health = le.getHealth();
        double finalDamage = e.getFinalDamage();
        // Compares damage after modifiers with current health. E.g. a stack of 3 at 4 health hit
        // for 6 becomes a stack of 2 at full health, and the hit is cancelled.
        if (finalDamage >= health) {
            // cancel death, unstack one and heal
            setStack(le, stack - 1);
            updateName(le);
            le.setHealth(Math.min(le.getMaxHealth(), Math.max(0.5, le.getMaxHealth())));
            e.setCancelled(true);
            stats.increment("entityUnstacked");
        }
    }

    private int getStack(LivingEntity le) {
        PersistentDataContainer pdc = le.getPersistentDataContainer();
        Integer n = pdc.get(stackKey, PersistentDataType.INTEGER);
        // Missing or non-positive stored values read as 1, so untagged mobs count as single.
        if (n == null || n < 1) n = 1;
        return n;
    }

    private void setStack(LivingEntity le, int n) {
        PersistentDataContainer pdc = le.getPersistentDataContainer();
        int cap = maxStackFor(le.getType());
        // Clamps the stored value to the range 1 to the cap for the mob's type.
        pdc.set(stackKey, PersistentDataType.INTEGER, Math.max(1, Math.min(n, cap)));
    }

    private void updateName(LivingEntity le) {
        int n = getStack(le);
        if (showName()) {
            // Turns the enum name into a readable label; e.g. ZOMBIE_VILLAGER becomes Zombie
            // villager and is shown as Zombie villager x3. At a count of one, the custom name is
            // cleared and hidden.
            String base = le.getType().name().toLowerCase().replace('_', ' ');
            base = Character.toUpperCase(base.charAt(0)) + base.substring(1);
            String name = n > 1 ? base + " x" + n : null;
            le.setCustomName(name);
            le.setCustomNameVisible(n > 1);
        }
        // update hologram above mob
        try { holograms.showMob(le, n); } catch (Throwable ignored) { }
    }
}
