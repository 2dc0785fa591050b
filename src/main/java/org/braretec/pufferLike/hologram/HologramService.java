/*
 * Keeps one floating name tag per merged item, experience orb or mob as a small invisible marker
 * armor stand that rides the owner entity and is tracked by the owner's UUID. Each show method
 * renders the count through a format template, then queues a main-thread task that reuses the
 * tracked stand, or spawns and mounts a new one, and sets its name; a count of one or less queues
 * a removal instead. refreshConfig fills the cached settings and can be called again to reload
 * them. A repeating task drops stands that are gone or no longer ride a live owner, and shutdown
 * cancels that task and removes every tracked stand.
 */
package org.braretec.pufferLike.hologram;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Holograms: spawn a tiny invisible armor stand as a passenger of the owner
 * entity and set its customName to display counts. Supports per-material and
 * per-entity-type formats and amount formatting (compact/thousands).
 */
public class HologramService {
    private final Plugin plugin;

    /**
     * Maps the owner's UUID to its stand. The scheduled tasks and the prune timer write it, but
     * the per-player visibility methods read it directly, so they do not see a stand whose spawn
     * task has not run yet.
     */
    private final Map<UUID, ArmorStand> stands = new ConcurrentHashMap<>();
    /**
     * Kept so shutdown can cancel the repeating prune timer; it is null once cancelled.
     */
    private BukkitTask pruneTask;

    // Config caches
    private boolean itemsEnabled;
    private boolean xpEnabled;
    private boolean mobsEnabled;

    /**
     * Height above the owner's location where a new stand spawns; showOrUpdate clamps negative
     * values to zero.
     */
    private double itemsOffset;
    private double xpOffset;
    private double mobsOffset;

    private String itemsFormat;
    private String xpFormat;
    private String mobsFormat;

    /**
     * Amount styles are matched case-insensitively: "compact", "thousands", and anything else
     * prints the plain number.
     */
    private String itemsStyle;
    private String xpStyle;
    private String mobsStyle;

    /**
     * Keys are upper-cased on load, so a config key "diamond" matches the Material name DIAMOND;
     * each value replaces the section-wide format for that key.
     */
    private Map<String, String> perMaterialFormats = new ConcurrentHashMap<>();
    private Map<String, String> perEntityTypeFormats = new ConcurrentHashMap<>();

    public HologramService(Plugin plugin, FileConfiguration cfg) {
        this.plugin = plugin;
        // Config is cached before the prune timer starts.
        refreshConfig(cfg);
        startPruneTask();
    }

    public void refreshConfig(FileConfiguration cfg) {
        itemsEnabled = cfg.getBoolean("merging.items.hologram.enabled", true);
        itemsOffset = cfg.getDouble("merging.items.hologram.offset", 0.75);
        itemsFormat = cfg.getString("merging.items.hologram.format", "x{amount}");
        itemsStyle = cfg.getString("merging.items.hologram.format-style", "plain");
        // Cleared before refilling so a reload drops keys removed from the config; keys whose
        // value reads as null are skipped.
        perMaterialFormats.clear();
        if (cfg.isConfigurationSection("merging.items.hologram.per-material")) { // NOSONAR
            for (String key : cfg.getConfigurationSection("merging.items.hologram.per-material").getKeys(false)) { // NOSONAR
                String fmt = cfg.getString("merging.items.hologram.per-material." + key, null); // NOSONAR
                if (fmt != null) perMaterialFormats.put(key.toUpperCase(), fmt);
            }
        }

        xpEnabled = cfg.getBoolean("merging.xp.hologram.enabled", true);
        xpOffset = cfg.getDouble("merging.xp.hologram.offset", 0.75);
        xpFormat = cfg.getString("merging.xp.hologram.format", "{amount} xp");
        xpStyle = cfg.getString("merging.xp.hologram.format-style", "plain");

        mobsEnabled = cfg.getBoolean("merging.entities.hologram.enabled", true);
        mobsOffset = cfg.getDouble("merging.entities.hologram.offset", 0.75);
        mobsFormat = cfg.getString("merging.entities.hologram.format", "x{amount}");
        mobsStyle = cfg.getString("merging.entities.hologram.format-style", "plain");
        perEntityTypeFormats.clear();
        if (cfg.isConfigurationSection("merging.entities.hologram.per-type")) { // NOSONAR
            for (String key : cfg.getConfigurationSection("merging.entities.hologram.per-type").getKeys(false)) { // NOSONAR
                String fmt = cfg.getString("merging.entities.hologram.per-type." + key, null); // NOSONAR
                if (fmt != null) perEntityTypeFormats.put(key.toUpperCase(), fmt);
            }
        }
    }

    public void clearAll() {
        // Remove all spawned holograms and clear tracking map
        for (ArmorStand as : stands.values()) {
            // Failures are ignored so one bad stand does not stop the others from being removed;
            // this runs at once on the caller's thread, unlike hide.
            try { as.remove(); } catch (Throwable ignored) {}
        }
        stands.clear();
    }

    public void shutdown() {
        if (pruneTask != null) {
            try { pruneTask.cancel(); } catch (Throwable ignored) {}
            pruneTask = null;
        }
        // The timer is cancelled before the map is emptied.
        clearAll();
    }

    public void hide(Entity owner) {
        if (owner == null) return;
        // Queued behind any pending show, so a stand that show still has to spawn is removed too
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The entry is removed even when the stand is already dead, so tracking never keeps
            // it.
            ArmorStand as = stands.remove(owner.getUniqueId());
            if (as != null && !as.isDead()) as.remove();
        });
    }

    public void showItem(Item item, int amount) {
        if (!itemsEnabled) return;
        // A count of one or less means nothing is merged, so the tag is removed instead of showing
        // a count of 1.
        if (amount <= 1) { hide(item); return; }
        String text = buildItemText(item.getItemStack(), amount);
        showOrUpdate(item, text, itemsOffset);
    }

    public void showXp(ExperienceOrb orb, int amount) {
        if (!xpEnabled) return;
        if (amount <= 1) { hide(orb); return; }
        // XP has no per-type formats, so {type} is always replaced with "XP".
        String text = replaceCommon(xpFormat, amount, xpStyle).replace("{type}", "XP");
        showOrUpdate(orb, text, xpOffset);
    }

    public void showMob(LivingEntity le, int count) {
        if (!mobsEnabled) return;
        if (count <= 1) { hide(le); return; }
        // Looked up by the exact EntityType name; a per-type key "zombie", stored as ZOMBIE,
        // applies to zombies.
        String base = perEntityTypeFormats.getOrDefault(le.getType().name(), mobsFormat);
        String text = replaceCommon(base, count, mobsStyle).replace("{type}", prettyEnum(le.getType().name()));
        showOrUpdate(le, text, mobsOffset);
    }

    private void showOrUpdate(Entity owner, String text, double yOffset) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            ArmorStand as = stands.get(owner.getUniqueId());
            // A stand is respawned when it is missing, dead or invalid, and put then overwrites
            // the stale entry.
            if (as == null || as.isDead() || !as.isValid()) {
                Location at = owner.getLocation().clone().add(0, Math.max(0.0, yOffset), 0);
                as = owner.getWorld().spawn(at, ArmorStand.class, s -> {
                    s.setMarker(true);
                    s.setInvisible(true);
                    s.setSmall(true);
                    s.setGravity(false);
                    s.setCustomNameVisible(true);
                });
                // ride the owner so it moves with entity
                try { owner.addPassenger(as); } catch (Throwable ignored) {}
                stands.put(owner.getUniqueId(), as);
            }
            // Runs on every call, so an existing stand only gets its text updated.
            try { as.setCustomName(text); } catch (Throwable ignored) {}
        });
    }

    public void hideForPlayer(Player p, Entity owner) {
        if (p == null || owner == null) return;
        // If no stand is tracked yet, nothing happens; a later spawn will not inherit this
        // visibility.
        ArmorStand as = stands.get(owner.getUniqueId());
        if (as != null) {
            try { p.hideEntity(plugin, as); } catch (Throwable ignored) {}
        }
    }

    public void showForPlayer(Player p, Entity owner) {
        if (p == null || owner == null) return;
        ArmorStand as = stands.get(owner.getUniqueId());
        if (as != null) {
            try { p.showEntity(plugin, as); } catch (Throwable ignored) {}
        }
    }

    // ------------- Helpers -------------
    private String buildItemText(ItemStack stack, int amount) {
        String materialKey = stack.getType().name();
        String fmt = perMaterialFormats.getOrDefault(materialKey, itemsFormat);
        String prettyMat = prettyEnum(materialKey);
        String name = prettyMat;
        ItemMeta meta = stack.getItemMeta();
        // {name} uses the item's custom display name when it has one, otherwise the readable
        // material name.
        if (meta != null && meta.hasDisplayName()) {
            try { name = meta.getDisplayName(); } catch (Throwable ignored) {}
        }
        // For example, the format "{name} x{amount}" with 64 plain DIRT gives "Dirt x64".
        return replaceCommon(fmt, amount, itemsStyle).replace("{material}", prettyMat).replace("{name}", name);
    }

    private String replaceCommon(String fmt, int amount, String style) {
        return fmt.replace("{amount}", formatAmount(amount, style));
    }

    private String formatAmount(int amount, String style) {
        // A null style is treated as plain.
        switch (style == null ? "plain" : style.toLowerCase()) {
            case "compact":
                return compact(amount);
            case "thousands": {
                // For example, 12345 becomes "12,345".
                NumberFormat nf = NumberFormat.getInstance(Locale.US);
                nf.setGroupingUsed(true);
                return nf.format(amount);
            }
            case "plain":
            default:
                return String.valueOf(amount);
        }
    }

    private String compact(long n) {
        // 1,000 -> 1k, 1,000,000 -> 1M
        double v = n; String suffix = "";
        // Thresholds are checked from largest to smallest so the biggest suffix wins; for example,
        // 2,345,678 gives v = 2.345678 and "M", which formats as "2.3M".
        if (n >= 1_000_000_000) { v = n / 1_000_000_000d; suffix = "B"; }
        else if (n >= 1_000_000) { v = n / 1_000_000d; suffix = "M"; }
        else if (n >= 1_000) { v = n / 1_000d; suffix = "k"; }
        // Values below 1,000 are printed unchanged.
        if (suffix.isEmpty()) return String.valueOf(n);
        DecimalFormat df = new DecimalFormat("#.#");
        return df.format(v) + suffix;
    }

    private String prettyEnum(String name) {
        StringBuilder sb = new StringBuilder();
        // For example, "ZOMBIE_VILLAGER" becomes "Zombie Villager"; empty pieces from repeated
        // underscores are skipped.
        for (String part : name.split("_")) {
            if (part.isEmpty()) continue;
            sb.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) sb.append(part.substring(1).toLowerCase());
            sb.append(' ');
        }
        return sb.toString().trim();
    }

    private void startPruneTask() {
        // The first run is after 200 ticks, and it then repeats every 200 ticks.
        pruneTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Iterator<Map.Entry<UUID, ArmorStand>> it = stands.entrySet().iterator(); it.hasNext();) {
                Map.Entry<UUID, ArmorStand> e = it.next();
                ArmorStand as = e.getValue();
                if (as == null) { it.remove(); continue; }
                Entity vehicle = as.getVehicle();
                // A stand counts as an orphan when it is gone, or when it no longer rides a live
                // vehicle, for example because the owner died or it was dismounted.
                boolean orphan = as.isDead() || !as.isValid() || vehicle == null || vehicle.isDead() || !vehicle.isValid();
                if (orphan) {
                    try { as.remove(); } catch (Throwable ignored) {}
                    it.remove();
                }
            }
        }, 20L * 10, 20L * 10); // every 10s
    }
}
