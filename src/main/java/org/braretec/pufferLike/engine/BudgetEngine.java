/*
 * Decides how often each non-exempt entity may run each Action, stretching the wait between runs
 * as the entity gets farther from the nearest player and, when the server's TPS drops below a
 * threshold, as the tick rate falls. Callers are expected to ask shouldThrottle first. When it
 * returns false, they run the action and call markAndGetNext, which stores the next allowed tick
 * per entity and action and charges the shared and per-world tick budgets that shouldThrottle
 * checks. Settings come from the dab and performance sections of the configuration; most are final
 * and fixed at construction, while reloadConfiguration refreshes only the collections. Counters
 * kept along the way are copied into BudgetStatistics and EntityBudgetInfo snapshots, and
 * performMaintenance prunes per-entity data.
 */
package org.braretec.pufferLike.engine;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.braretec.pufferLike.proximity.ProximityService;

// Distance-based budgeting engine with config reload support and per-world statistics
public class BudgetEngine {
    /**
     * Source of the logger and of the server used to register the exempt permission and to read
     * TPS.
     */
    private final Plugin plugin;
    /**
     * Supplies the distance to the nearest player; an empty result is read as Double.MAX_VALUE,
     * meaning no player nearby, which yields the maximum period.
     */
    private final ProximityService proximity;
    /**
     * Tick clock whose currentTick drives the next-allowed comparisons, the once-per-tick budget
     * reset and the cleanup interval.
     */
    private final TickService ticks;

    /**
     * When false, every entity counts as exempt: computeAllowedPeriod and markAndGetNext return 1
     * and shouldThrottle returns false.
     */
    private final boolean enabled;
    /**
     * Distance unit in blocks, floored at 6: an entity within this distance of a player gets the
     * base period, and the period grows as a power of how many such units away it is.
     */
    private final double activationDistMod;
    /**
     * Exponent on the distance factor, at least 1; with 2, doubling the distance quadruples the
     * period.
     */
    private final double power;
    private final long basePeriodTicks;
    /**
     * Bounds for the final period; maxPeriod is raised to at least minPeriod at load, so the clamp
     * range is never inverted.
     */
    private final long minPeriod;
    private final long maxPeriod;
    /**
     * Per-action scale on the period, 1.0 unless per-action-multipliers has a key equal to the
     * action's enum constant name.
     */
    private final Map<Action, Double> actionMultipliers = new EnumMap<>(Action.class);
    private final boolean exemptNametagged;
    private final boolean exemptTamed;
    /**
     * A non-empty whitelist exempts every type not listed; the blacklist exempts every type
     * listed. Both are empty when the dab section is missing.
     */
    private final Set<EntityType> whitelistEntities;
    private final Set<EntityType> blacklistEntities;

     /**
      * When on and the measured TPS is under tpsThreshold, the period is scaled by (2 - tps/20) *
      * tpsMultiplier.
      */
     private final boolean tpsAdaptationEnabled;
     private final double tpsThreshold;
     private final double tpsMultiplier;

    // Shared tick budget
    private final boolean sharedBudgetEnabled;
    /**
     * Cost limit per tick shared by all entities and worlds; each recorded action adds its
     * priority value as cost.
     */
    private final int tickBudgetPerTick;
    /**
     * Doubles as the cost each action charges against both budgets; 50 unless the priorities
     * section overrides it.
     */
    private final Map<Action, Integer> actionPriorities = new EnumMap<>(Action.class);
    /**
     * Cost spent in the current tick; zeroed by the first shouldThrottle call of a new tick and
     * raised by markAndGetNext.
     */
    private int currentTickBudgetUsed = 0;
    /**
     * Tick at which the budgets were last zeroed; compared with the current tick so the reset
     * happens once per tick.
     */
    private long lastBudgetResetTick = 0;

    // Per-world budget management
    private final boolean perWorldBudgetEnabled;
    /**
     * Configured limit per world, floored at 100 on load; worlds absent here fall back to
     * defaultWorldBudget.
     */
    private final Map<String, Integer> perWorldBudgets = new ConcurrentHashMap<>();
    /**
     * Cost spent per world in the current tick; entries appear on load, through setWorldBudget, or
     * on the first charge in markAndGetNext.
     */
    private final Map<String, Integer> perWorldBudgetUsed = new ConcurrentHashMap<>();
    private final int defaultWorldBudget;

    // Player exemption system
    private final boolean playerExemptionsEnabled;
    /**
     * Exact, case-sensitive player names.
     */
    private final Set<String> exemptPlayerNames = ConcurrentHashMap.newKeySet();
    private final Set<String> exemptPlayerPermissions = ConcurrentHashMap.newKeySet();
    /**
     * Compiled patterns keyed by their source text so they can be removed by that same text;
     * matched case-insensitively against the whole name.
     */
    private final Map<String, Pattern> exemptPlayerPatterns = new ConcurrentHashMap<>();
    private final boolean exemptOps;

    // Per-entity budget data
    private final Map<UUID, EntityBudgetData> entityData = new ConcurrentHashMap<>();

    // Jitter using ThreadLocalRandom
    private final Random jitterRandom = ThreadLocalRandom.current();
    /**
     * Jitter multiplies the period by a Gaussian factor whose standard deviation is jitterPercent,
     * clamped at load to 0..0.5; the factor itself is bounded to 0.5..1.5.
     */
    private final boolean enableJitter;
    private final double jitterPercent;

    // Cleanup
    private final Set<UUID> entitiesToCleanup = ConcurrentHashMap.newKeySet();
    /**
     * Tick of the last cleanup pass; starting at 0 means the first pass runs once the tick counter
     * reaches cleanupIntervalTicks.
     */
    private long lastCleanupTick = 0;
    /**
     * Ticks between cleanup passes; also sets the idle age, five intervals, after which an
     * entity's data is dropped.
     */
    private final int cleanupIntervalTicks;

    // Statistics collection
    private final Map<Action, Long> actionCounts = new ConcurrentHashMap<>();
    /**
     * Counts shouldThrottle refusals, while actionCounts counts markAndGetNext calls;
     * getThrottleRatio divides the first by the second.
     */
    private final Map<Action, Long> throttledCounts = new ConcurrentHashMap<>();
    private final Map<String, Map<Action, Long>> perWorldActionCounts = new ConcurrentHashMap<>();
    private final Map<String, Map<Action, Long>> perWorldThrottledCounts = new ConcurrentHashMap<>();
    /**
     * Keyed by the player rule that matched first: ops, names, permissions or patterns. Each
     * matching isPlayerExempt call adds one, so repeated checks of the same player are counted
     * each time.
     */
    private final Map<String, Long> playerExemptionCounts = new ConcurrentHashMap<>();

    // Configuration reference for reloads
    private volatile FileConfiguration currentConfig;

    /**
     * Consolidated entity budget data for better memory locality
     */
    private static class EntityBudgetData {
        /**
         * One next-allowed tick per action, indexed by Action ordinal; zero means the action has
         * never been recorded for this entity.
         */
        final long[] nextAllowed = new long[Action.values().length];
        /**
         * Wall-clock time of the last setNextAllowed, used by performMaintenance to drop idle
         * entries.
         */
        long lastAccessed = System.currentTimeMillis();

        void updateAccess() {
            lastAccessed = System.currentTimeMillis();
        }
    }

    /**
     * Reads every setting once. Order matters here because the init helpers read fields set just
     * before them, and a final field read before its assignment still holds its default: the world
     * budgets need perWorldBudgetEnabled and defaultWorldBudget, and the exemption lists need
     * playerExemptionsEnabled.
     */
    public BudgetEngine(Plugin plugin, ProximityService proximity, TickService ticks, FileConfiguration cfg) {
        this.plugin = plugin;
        this.proximity = proximity;
        this.ticks = ticks;
        this.currentConfig = cfg;

        // Load configuration
        ConfigurationSection dab = cfg.getConfigurationSection("dab");
        // A missing dab section leaves the engine enabled, while the boolean options below default
        // to false in that case because they require the section.
        this.enabled = dab == null || dab.getBoolean("enabled", true);
        // Example: a configured 4 is raised to 6; a missing key gives 8.
        this.activationDistMod = dab != null ? Math.max(6.0, dab.getDouble("activation-dist-mod", 8.0)) : 8.0;
        this.power = dab != null ? Math.max(1.0, dab.getDouble("power", 2.0)) : 2.0;
        this.basePeriodTicks = dab != null ? Math.max(1, dab.getInt("base-period-ticks", 1)) : 1;
        this.minPeriod = dab != null ? Math.max(1, dab.getInt("min-period-ticks", 1)) : 1;
        // Example: min 10 with max 5 loads max as 10, so every period becomes 10.
        this.maxPeriod = dab != null ? Math.max(minPeriod, dab.getInt("max-period-ticks", 40)) : 40;
        this.exemptNametagged = dab != null && dab.getBoolean("exempt-nametagged", true);
        this.exemptTamed = dab != null && dab.getBoolean("exempt-tamed", true);

        // Entity type filtering
        this.whitelistEntities = parseEntityTypes(dab, "whitelist-entities");
        this.blacklistEntities = parseEntityTypes(dab, "blacklist-entities");

        // TPS adaptation
        this.tpsAdaptationEnabled = dab != null && dab.getBoolean("tps-adaptation.enabled", true);
        // The threshold is compared with the value from getCurrentTPS; neither threshold nor
        // multiplier is bounded here.
        this.tpsThreshold = dab != null ? dab.getDouble("tps-adaptation.threshold", 18.5) : 18.5;
        this.tpsMultiplier = dab != null ? dab.getDouble("tps-adaptation.multiplier", 1.5) : 1.5;

        // Performance settings
        ConfigurationSection perf = cfg.getConfigurationSection("performance");
        this.sharedBudgetEnabled = perf != null && perf.getBoolean("shared-budget.enabled", false);
        // Read regardless of the shared-budget flag because the TPS fallback in getCurrentTPS
        // divides by it.
        this.tickBudgetPerTick = perf != null ? perf.getInt("tick-budget-per-tick", 5000) : 5000;

        // Per-world budgets initialization
        this.perWorldBudgetEnabled = dab != null && dab.getBoolean("per-world-budgets.enabled", false);
        this.defaultWorldBudget = dab != null ? dab.getInt("per-world-budgets.default-budget", 2500) : 2500;
        // Must follow the two assignments above; it returns early unless per-world budgets are
        // enabled.
        initializePerWorldBudgets(dab);

        // Player exemption system initialization
        this.playerExemptionsEnabled = dab != null && dab.getBoolean("player-exemptions.enabled", false);
        // Once player exemptions are on, ops are exempt by default.
        this.exemptOps = dab != null && dab.getBoolean("player-exemptions.exempt-ops", true);
        initializePlayerExemptions(dab);

        // Jitter settings
        this.enableJitter = dab != null && dab.getBoolean("jitter.enabled", true);
        // Example: a configured 0.8 is cut to 0.5, and -0.1 is raised to 0.
        this.jitterPercent = dab != null ? Math.max(0.0, Math.min(0.5, dab.getDouble("jitter.percent", 0.1))) : 0.1;
        this.cleanupIntervalTicks = dab != null ? dab.getInt("cleanup-interval-ticks", 1200) : 1200;

        // Initialize multipliers and priorities
        initializeActionSettings(dab, perf);

        // Initialize statistics for all actions
        for (Action action : Action.values()) {
            // Seeding every action with 0 makes statistics list actions that were never used.
            actionCounts.put(action, 0L);
            throttledCounts.put(action, 0L);
        }

        // Register player exemption permissions dynamically if enabled
        registerDynamicPermissions();
    }

    /**
     * Every action starts at multiplier 1.0 and priority 50. Only a priorities section under
     * performance changes priorities, and only for the five actions set below, which all take the
     * single AI value.
     */
    private void initializeActionSettings(ConfigurationSection dab, ConfigurationSection perf) {
        // Initialize action multipliers
        for (Action a : Action.values()) {
            actionMultipliers.put(a, 1.0);
            actionPriorities.put(a, 50);
        }

        if (dab != null) {
            ConfigurationSection mult = dab.getConfigurationSection("per-action-multipliers");
            if (mult != null) {
                for (Action a : Action.values()) {
                    // The current 1.0 is the default, so an action missing from the section keeps
                    // it.
                    actionMultipliers.put(a, mult.getDouble(a.name(), actionMultipliers.get(a)));
                }
            }
        }

        // Action priorities
        if (perf != null) {
            ConfigurationSection priorities = perf.getConfigurationSection("priorities");
            if (priorities != null) {
                // All five read the same AI key, so they share one cost, 40 when the key is absent
                // but the section exists.
                actionPriorities.put(Action.PATHFIND, priorities.getInt("AI", 40));
                actionPriorities.put(Action.TARGET, priorities.getInt("AI", 40));
                actionPriorities.put(Action.BREED, priorities.getInt("AI", 40));
                actionPriorities.put(Action.REPLENISH, priorities.getInt("AI", 40));
                actionPriorities.put(Action.ANGER, priorities.getInt("AI", 40));
            }
        }
    }

    /**
     * Does nothing unless per-world budgets are enabled; worlds not listed are handled later
     * through defaultWorldBudget or setWorldBudget.
     */
    private void initializePerWorldBudgets(ConfigurationSection dab) {
        if (!perWorldBudgetEnabled || dab == null) return;

        ConfigurationSection worldBudgets = dab.getConfigurationSection("per-world-budgets.worlds");
        if (worldBudgets != null) {
            for (String worldName : worldBudgets.getKeys(false)) {
                // Each listed world's budget is floored at 100, so a configured 30 loads as 100.
                // Fresh counter maps are put for it, so on reload the statistics of listed worlds
                // restart at zero.
                int budget = worldBudgets.getInt(worldName, defaultWorldBudget);
                perWorldBudgets.put(worldName, Math.max(100, budget));
                perWorldBudgetUsed.put(worldName, 0);

                // Initialize per-world statistics
                perWorldActionCounts.put(worldName, new ConcurrentHashMap<>());
                perWorldThrottledCounts.put(worldName, new ConcurrentHashMap<>());

                for (Action action : Action.values()) {
                    perWorldActionCounts.get(worldName).put(action, 0L);
                    perWorldThrottledCounts.get(worldName).put(action, 0L);
                }
            }
        }
    }

    /**
     * Loads exact names, permission nodes and regex patterns; a pattern that fails to compile is
     * logged and skipped while the rest still load.
     */
    private void initializePlayerExemptions(ConfigurationSection dab) {
        if (!playerExemptionsEnabled || dab == null) return;

        ConfigurationSection playerExemptions = dab.getConfigurationSection("player-exemptions");
        if (playerExemptions == null) return;

        // Load exempt player names (exact match)
        List<String> names = playerExemptions.getStringList("exempt-names");
        exemptPlayerNames.addAll(names);

        // Load exempt permissions
        List<String> permissions = playerExemptions.getStringList("exempt-permissions");
        exemptPlayerPermissions.addAll(permissions);

        // Load exempt patterns (regex)
        List<String> patterns = playerExemptions.getStringList("exempt-patterns");
        for (String patternStr : patterns) {
            try {
                // Case-insensitive, and isPlayerExempt uses matches(), so a pattern must cover the
                // whole name: admin.* matches AdminBob but not BobAdmin.
                Pattern pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
                exemptPlayerPatterns.put(patternStr, pattern);
            } catch (Exception e) {
                plugin.getLogger().warning("Invalid player exemption pattern: " + patternStr + " - " + e.getMessage());
            }
        }
    }

    /**
     * Adds the exempt node to the checked list whenever player exemptions are on, even when
     * registering it with the plugin manager throws.
     */
    private void registerDynamicPermissions() {
        // Register pufferlike.budget.exempt permission if not already registered
        if (!playerExemptionsEnabled) return;

        try {
            // PermissionDefault.FALSE means no player, ops included, holds it unless it is granted
            // explicitly.
            Permission exemptPerm = new Permission(
                "pufferlike.budget.exempt",
                "Exempts player from budget restrictions",
                PermissionDefault.FALSE
            );

            // Try to register it, it might already exist
            plugin.getServer().getPluginManager().addPermission(exemptPerm);
        } catch (Exception e) {
            // Permission might already exist, that's fine
        }

        // Add the permission to our exempt list
        exemptPlayerPermissions.add("pufferlike.budget.exempt");
    }

    /**
     * Names are upper-cased before EntityType.valueOf, so zombie and Zombie both parse; unknown
     * names are logged and skipped. A missing section or key gives an empty set.
     */
    private Set<EntityType> parseEntityTypes(ConfigurationSection section, String key) {
        if (section == null) return EnumSet.noneOf(EntityType.class);

        List<String> names = section.getStringList(key);
        Set<EntityType> types = EnumSet.noneOf(EntityType.class);

        for (String name : names) {
            try {
                types.add(EntityType.valueOf(name.toUpperCase()));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid entity type in " + key + ": " + name);
            }
        }

        return types;
    }

    /**
     * Checks run in this order: engine off, player rules, whitelist, blacklist, name tag, tamed.
     * The first rule that applies decides.
     */
    public boolean isExempt(Entity entity) {
        if (!enabled) return true;

        // Check player exemptions first if it's a player
        if (entity instanceof Player player) {
            // Players never reach the type filters; their result comes only from the player rules.
            return isPlayerExempt(player);
        }

        EntityType type = entity.getType();

        // Check whitelist (inverted logic - if whitelist exists, everything else is exempt)
        if (!whitelistEntities.isEmpty() && !whitelistEntities.contains(type)) {
            return true;
        }

        // Check blacklist
        if (blacklistEntities.contains(type)) {
            return true;
        }

        // Check nametag exemption
        if (exemptNametagged && entity.getCustomName() != null) {
            return true;
        }

        // Check tamed exemption for animals
        if (exemptTamed && entity instanceof Tameable tameable && tameable.isTamed()) {
            return true;
        }

        return false;
    }

    /**
     * Check if a player is exempt from budget restrictions using various methods
     */
    private boolean isPlayerExempt(Player player) {
        // With player exemptions disabled every player is exempt, so players are budgeted only
        // when this feature is on and no rule matches.
        if (!playerExemptionsEnabled) return true; // If exemptions disabled, treat as exempt

        // Check OP exemption
        if (exemptOps && player.isOp()) {
            playerExemptionCounts.merge("ops", 1L, Long::sum);
            return true;
        }

        // Check exact name exemption
        if (exemptPlayerNames.contains(player.getName())) {
            playerExemptionCounts.merge("names", 1L, Long::sum);
            return true;
        }

        // Check permission exemption
        for (String perm : exemptPlayerPermissions) {
            if (player.hasPermission(perm)) {
                playerExemptionCounts.merge("permissions", 1L, Long::sum);
                return true;
            }
        }

        // Check pattern exemption
        String playerName = player.getName();
        for (Map.Entry<String, Pattern> entry : exemptPlayerPatterns.entrySet()) {
            if (entry.getValue().matcher(playerName).matches()) {
                playerExemptionCounts.merge("patterns", 1L, Long::sum);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns 0 for an entity with no stored data, so an untracked entity passes the temporal
     * check in shouldThrottle.
     */
    public long getNextAllowed(Entity entity, Action action) {
        EntityBudgetData data = entityData.get(entity.getUniqueId());
        if (data == null) return 0L;
        return data.nextAllowed[action.ordinal()];
    }

    /**
     * Creates the entity's data on first use and refreshes its access time, which keeps it from
     * being pruned as idle.
     */
    public void setNextAllowed(Entity entity, Action action, long tick) {
        EntityBudgetData data = entityData.computeIfAbsent(entity.getUniqueId(), k -> new EntityBudgetData());
        data.nextAllowed[action.ordinal()] = tick;
        data.updateAccess();
    }

    // Period grows with distance to the nearest player
    public long computeAllowedPeriod(Entity entity, Action action) {
        // Worked example with defaults (mod 8, power 2, base 1, multiplier 1): an entity 32 blocks
        // away gets factor 4 and 4^2 = 16 ticks. At TPS 15, below 18.5, that becomes 16 * (2 -
        // 0.75) * 1.5 = 30. Jitter then scales it within 0.5..1.5 before the 1..40 clamp.
        if (!enabled || isExempt(entity)) return 1L;

        // With no player, Double.MAX_VALUE drives the power to infinity; Math.round turns that
        // into Long.MAX_VALUE and the clamp brings it down to maxPeriod.
        double dist = proximity.nearestPlayerDistance(entity).orElse(Double.MAX_VALUE);
        if (dist == 0) return 1L; // Player at the entity, no throttling

        // Distances under activationDistMod give factor 1, so nearby entities get exactly
        // basePeriodTicks before the other scaling.
        double distanceFactor = Math.max(1.0, dist / activationDistMod);
        double allowed = basePeriodTicks * Math.pow(distanceFactor, power);
        allowed *= actionMultipliers.getOrDefault(action, 1.0);

        // TPS adaptation (only check if enabled)
        if (tpsAdaptationEnabled) {
            double currentTps = getCurrentTPS();
            if (currentTps < tpsThreshold) {
                double tpsRatio = currentTps / 20.0;
                // Example: at TPS 10, (2 - 0.5) * 1.5 = 2.25 times the period; lower TPS gives a
                // larger factor.
                allowed *= (2.0 - tpsRatio) * tpsMultiplier;
            }
        }

        // Jitter (only apply if enabled and value is above one tick)
        if (enableJitter && allowed > 1.0) {
            // nextGaussian has mean 0, so the factor centres on 1; with percent 0.1, about two
            // thirds of draws fall between 0.9 and 1.1.
            double jitter = 1.0 + (jitterRandom.nextGaussian() * jitterPercent);
            allowed *= Math.max(0.5, Math.min(1.5, jitter)); // Bound jitter
        }

        // Rounds to the nearest tick, then bounds the result into minPeriod..maxPeriod.
        return clamp(Math.round(allowed), minPeriod, maxPeriod);
     }

    /**
     * Only checks and counts; it charges no budget, since the cost is spent when markAndGetNext
     * records the action. Returns true when the entity must still wait or when the action's cost
     * would push a budget over its limit.
     */
    public boolean shouldThrottle(Entity entity, Action action) {
        if (!enabled || isExempt(entity)) return false;

        // Read once so every check in this call uses the same tick.
        long now = ticks.currentTick();
        // Keys both the per-world budget and the per-world refusal count.
        String worldName = entity.getWorld().getName();

        // Reset budgets once per tick
        boolean newTick = now > lastBudgetResetTick;
        if (sharedBudgetEnabled && newTick) {
            currentTickBudgetUsed = 0;
        }

        if (perWorldBudgetEnabled && newTick) {
            // Zeroes every world already present, including worlds that markAndGetNext added.
            perWorldBudgetUsed.replaceAll((k, v) -> 0);
        }

        if (newTick) {
            lastBudgetResetTick = now;
        }

        // Check basic temporal throttling first (fastest check)
        long next = getNextAllowed(entity, action);
        // Example: next allowed at 120 and now 115 means throttled for five more ticks.
        if (now < next) {
             throttledCounts.merge(action, 1L, Long::sum);
             updatePerWorldThrottledCount(worldName, action);
             return true;
        }

        // Multi-stage budget checking (only if budgets are enabled)
        if (sharedBudgetEnabled) {
            int actionCost = actionPriorities.getOrDefault(action, 50);
            // Strictly greater, so a cost that exactly fills the budget passes: with 5000 and cost
            // 40, 125 actions fit per tick.
            if (currentTickBudgetUsed + actionCost > tickBudgetPerTick) {
                throttledCounts.merge(action, 1L, Long::sum);
                updatePerWorldThrottledCount(worldName, action);
                return true;
            }
        }

        if (perWorldBudgetEnabled) {
            // Unlisted worlds get defaultWorldBudget, which has no 100 floor.
            int worldBudget = perWorldBudgets.getOrDefault(worldName, defaultWorldBudget);
            int actionCost = actionPriorities.getOrDefault(action, 50);
            int currentUsed = perWorldBudgetUsed.getOrDefault(worldName, 0);

            if (currentUsed + actionCost > worldBudget) {
                throttledCounts.merge(action, 1L, Long::sum);
                updatePerWorldThrottledCount(worldName, action);
                return true;
            }
        }

        return false;
    }

    // Records an action and returns the period until it is allowed again
    public long markAndGetNext(Entity entity, Action action) {
        // Exempt entities get 1 back without anything being stored or charged.
        if (!enabled || isExempt(entity)) return 1L;

        // The period is recomputed here, so jitter and TPS apply afresh on every call.
        long period = computeAllowedPeriod(entity, action);
        long now = ticks.currentTick();
        // Stored as an absolute tick; shouldThrottle compares the current tick against it.
        long next = now + period;
        String worldName = entity.getWorld().getName();

        // Update entity state
        setNextAllowed(entity, action, next);

        // Consume budgets (only if enabled)
        if (sharedBudgetEnabled) {
            int actionCost = actionPriorities.getOrDefault(action, 50);
            currentTickBudgetUsed += actionCost;
        }

        if (perWorldBudgetEnabled) {
            int actionCost = actionPriorities.getOrDefault(action, 50);
            // merge creates the world entry on its first charge, so the next tick's reset covers
            // it too.
            perWorldBudgetUsed.merge(worldName, actionCost, Integer::sum);
        }

        // Update statistics
        actionCounts.merge(action, 1L, Long::sum);
        updatePerWorldActionCount(worldName, action);

        return period;
    }

    /**
     * Marks for removal at the next cleanup pass rather than removing now.
     */
    public void scheduleCleanup(Entity entity) {
        entitiesToCleanup.add(entity.getUniqueId());
    }

    /**
     * Removes the entity's data and any pending cleanup mark immediately.
     */
    public void clear(Entity entity) {
        entityData.remove(entity.getUniqueId());
        entitiesToCleanup.remove(entity.getUniqueId());
    }

    // Periodic maintenance
    public void performMaintenance() {
        // Does work only once per cleanupIntervalTicks, however often it is called.
        long now = ticks.currentTick();

        // Cleanup scheduled entities
        if (now - lastCleanupTick >= cleanupIntervalTicks) {
            // Pending marks are removed first, then idle entries.
            for (UUID uuid : entitiesToCleanup) {
                entityData.remove(uuid);
            }
            entitiesToCleanup.clear();

            // Additional cleanup: remove old entries
            entityData.entrySet().removeIf(entry -> {
                EntityBudgetData data = entry.getValue();
                // The idle limit is five intervals at 50 ms per tick: with 1200 ticks that is 1200
                // * 5 * 50 = 300000 ms, five minutes of wall-clock time since the last
                // setNextAllowed.
                return System.currentTimeMillis() - data.lastAccessed > cleanupIntervalTicks * 5 * 50L;
            });

            lastCleanupTick = now;
        }
    }

    /**
     * Tracked only when per-world budgets are on; a world seen for the first time gets a map
     * seeded with 0 for every action before the increment.
     */
    private void updatePerWorldActionCount(String worldName, Action action) {
        if (!perWorldBudgetEnabled) return;

        perWorldActionCounts.computeIfAbsent(worldName, k -> {
            Map<Action, Long> map = new ConcurrentHashMap<>();
            for (Action a : Action.values()) {
                map.put(a, 0L);
            }
            return map;
        }).merge(action, 1L, Long::sum);
    }

    private void updatePerWorldThrottledCount(String worldName, Action action) {
        if (!perWorldBudgetEnabled) return;

        // Same seeding as updatePerWorldActionCount, applied to refusals.
        perWorldThrottledCounts.computeIfAbsent(worldName, k -> {
            Map<Action, Long> map = new ConcurrentHashMap<>();
            for (Action a : Action.values()) {
                map.put(a, 0L);
            }
            return map;
        }).merge(action, 1L, Long::sum);
    }

    /**
     * Reload configuration with safety checks
     */
    public synchronized void reloadConfiguration(FileConfiguration newConfig) {
        // Refreshes the exemption lists, per-world budgets, multipliers and priorities from
        // newConfig. The final fields, including the enabled flags, keep their constructor values,
        // so the helpers still test the original flags. synchronized serialises reloads with each
        // other only, since the other methods take no lock.
        plugin.getLogger().info("Reloading BudgetEngine configuration...");

        try {
            this.currentConfig = newConfig;

            // Clear existing data structures that depend on config
            perWorldBudgets.clear();
            // Clearing this also drops worlds that markAndGetNext had added; they return on their
            // next charge.
            perWorldBudgetUsed.clear();
            exemptPlayerNames.clear();
            exemptPlayerPermissions.clear();
            exemptPlayerPatterns.clear();

            // Reinitialize configuration-dependent data
            ConfigurationSection dab = newConfig.getConfigurationSection("dab");
            if (dab != null) {
                // A missing dab section skips this block, leaving the exemption lists and world
                // budgets empty.
                initializePerWorldBudgets(dab);
                initializePlayerExemptions(dab);
                registerDynamicPermissions();

                // Only the collections are reloaded; final settings keep their constructor values
                actionMultipliers.clear();
                for (Action a : Action.values()) {
                    actionMultipliers.put(a, 1.0);
                }

                ConfigurationSection mult = dab.getConfigurationSection("per-action-multipliers");
                if (mult != null) {
                    for (Action a : Action.values()) {
                        actionMultipliers.put(a, mult.getDouble(a.name(), actionMultipliers.get(a)));
                    }
                }
            }

            // Reinitialize action priorities
            ConfigurationSection perf = newConfig.getConfigurationSection("performance");
            if (perf != null) {
                ConfigurationSection priorities = perf.getConfigurationSection("priorities");
                if (priorities != null) {
                    for (Action a : Action.values()) {
                        // Unlike the constructor, this gives every action the AI value, not only
                        // the five actions set there.
                        actionPriorities.put(a, priorities.getInt("AI", 40));
                    }
                }
            }

            plugin.getLogger().info("BudgetEngine configuration reloaded successfully!");

        } catch (Exception e) {
            // Errors are logged rather than thrown; whatever was cleared before the failure stays
            // cleared.
            plugin.getLogger().severe("Failed to reload BudgetEngine configuration: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Add world to per-world budgets at runtime
     */
    public void setWorldBudget(String worldName, int budget) {
        // Floors the budget at 100 and keeps the world's used cost and statistics when they
        // already exist.
        if (!perWorldBudgetEnabled) {
            plugin.getLogger().warning("Per-world budgets are not enabled!");
            return;
        }

        perWorldBudgets.put(worldName, Math.max(100, budget));
        // putIfAbsent keeps cost already spent this tick.
        perWorldBudgetUsed.putIfAbsent(worldName, 0);

        // Initialize statistics for this world
        perWorldActionCounts.putIfAbsent(worldName, new ConcurrentHashMap<>());
        perWorldThrottledCounts.putIfAbsent(worldName, new ConcurrentHashMap<>());

        for (Action action : Action.values()) {
            perWorldActionCounts.get(worldName).putIfAbsent(action, 0L);
            perWorldThrottledCounts.get(worldName).putIfAbsent(action, 0L);
        }

        plugin.getLogger().info("Updated budget for world '" + worldName + "' to " + budget);
    }

    /**
     * Add player exemption at runtime
     */
    public void addPlayerExemption(String playerName) {
        // Names added here are case-sensitive and last until removed or until a reload clears the
        // set.
        if (!playerExemptionsEnabled) {
            plugin.getLogger().warning("Player exemptions are not enabled!");
            return;
        }

        exemptPlayerNames.add(playerName);
        plugin.getLogger().info("Added player exemption for: " + playerName);
    }

    /**
     * Remove player exemption at runtime
     */
    public boolean removePlayerExemption(String playerName) {
        // Works even when exemptions are disabled; returns false when the name was not present.
        boolean removed = exemptPlayerNames.remove(playerName);
        if (removed) {
            plugin.getLogger().info("Removed player exemption for: " + playerName);
        }
        return removed;
    }

    /**
     * Add player exemption pattern at runtime
     */
    public void addPlayerExemptionPattern(String pattern) {
        if (!playerExemptionsEnabled) {
            plugin.getLogger().warning("Player exemptions are not enabled!");
            return;
        }

        try {
            // Keyed by the raw text, so adding the same text again replaces the entry, and
            // removePlayerExemptionPattern must be given exactly this text.
            Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            exemptPlayerPatterns.put(pattern, compiledPattern);
            plugin.getLogger().info("Added player exemption pattern: " + pattern);
        } catch (Exception e) {
            plugin.getLogger().warning("Invalid player exemption pattern: " + pattern + " - " + e.getMessage());
        }
    }

    /**
     * Remove player exemption pattern at runtime
     */
    public boolean removePlayerExemptionPattern(String pattern) {
        // Matches on the exact source text, not on which names the pattern would match.
        boolean removed = exemptPlayerPatterns.remove(pattern) != null;
        if (removed) {
            plugin.getLogger().info("Removed player exemption pattern: " + pattern);
        }
        return removed;
    }

    // Statistics snapshot with per-world tracking
    public BudgetStatistics getStatistics() {
        // Copy the pattern strings into a separate set
        Set<String> patternStrings = new HashSet<>();
        // pattern() returns the source text, so these strings equal the map keys.
        for (Pattern pattern : exemptPlayerPatterns.values()) {
            patternStrings.add(pattern.pattern());
        }

        // Each map and set is copied so the snapshot stops changing as counting goes on; the
        // shared budget fields read 0 when that budget is off.
        return new BudgetStatistics(
            new HashMap<>(actionCounts),
            new HashMap<>(throttledCounts),
            entityData.size(),
            sharedBudgetEnabled ? currentTickBudgetUsed : 0,
            sharedBudgetEnabled ? tickBudgetPerTick : 0,
            perWorldBudgetEnabled,
            new HashMap<>(perWorldBudgets),
            new HashMap<>(perWorldBudgetUsed),
            deepCopyPerWorldStats(perWorldActionCounts),
            deepCopyPerWorldStats(perWorldThrottledCounts),
            new HashMap<>(playerExemptionCounts),
            playerExemptionsEnabled,
            exemptPlayerNames.size(),
            exemptPlayerPermissions.size(),
            exemptPlayerPatterns.size(),
            new HashSet<>(exemptPlayerNames),
            new HashSet<>(exemptPlayerPermissions),
            patternStrings
        );
    }

    /**
     * Copies the outer map and each inner map, so the snapshot's per-world counts are separate
     * from the live ones.
     */
    private Map<String, Map<Action, Long>> deepCopyPerWorldStats(Map<String, Map<Action, Long>> original) {
        Map<String, Map<Action, Long>> copy = new HashMap<>();
        for (Map.Entry<String, Map<Action, Long>> entry : original.entrySet()) {
            copy.put(entry.getKey(), new HashMap<>(entry.getValue()));
        }
        return copy;
    }

     public EntityBudgetInfo getEntityInfo(Entity entity) {
         // Exempt entities report distance 0.0, all-zero next ticks and period 1, without reading
         // proximity.
         if (isExempt(entity)) {
             return new EntityBudgetInfo(true, 0.0, new long[Action.values().length], 1L);
         }

         double distance = proximity.nearestPlayerDistance(entity).orElse(Double.MAX_VALUE);
         EntityBudgetData data = entityData.get(entity.getUniqueId());
         // Copied so callers cannot alter the stored ticks.
         long[] nextAllowed = data != null ? Arrays.copyOf(data.nextAllowed, data.nextAllowed.length)
                                          : new long[Action.values().length];
         // Uses PATHFIND as the reference action; because jitter is random, two calls can report
         // different periods for the same entity.
         long currentPeriod = computeAllowedPeriod(entity, Action.PATHFIND);

         return new EntityBudgetInfo(false, distance, nextAllowed, currentPeriod);
     }

        /**
         * Clears only the global counts; per-world and player exemption counts keep their values.
         */
        public void resetStatistics() {
            actionCounts.replaceAll((k, v) -> 0L);
            throttledCounts.replaceAll((k, v) -> 0L);
        }

    /**
     * Uses the first element of the server's getTPS array. NoSuchMethodError covers server APIs
     * without that method, and the fallback estimates TPS from budget use: 2500 of 5000 used gives
     * 20 * 0.5 = 10.
     */
    private double getCurrentTPS() {
        try {
            // Try to get TPS via Paper API if available
            return plugin.getServer().getTPS()[0];
        } catch (Exception | NoSuchMethodError e) {
            // Fallback calculation
            return Math.min(20.0, 20.0 * (1.0 - (double)currentTickBudgetUsed / tickBudgetPerTick));
        }
    }

    /**
     * Example: clamp(0, 1, 40) is 1 and clamp(55, 1, 40) is 40.
     */
    private long clamp(long v, long min, long max) {
        return Math.max(min, Math.min(max, v));
    }

     // Statistics snapshot class
     public static class BudgetStatistics {
         /**
          * Fields hold the references passed in; getStatistics passes fresh copies.
          */
         private final Map<Action, Long> actionCounts;
         private final Map<Action, Long> throttledCounts;
         private final int trackedEntities;
         private final int currentBudgetUsed;
         private final int maxBudgetPerTick;
         private final boolean perWorldBudgetEnabled;
         private final Map<String, Integer> perWorldBudgets;
         private final Map<String, Integer> perWorldBudgetUsed;
         private final Map<String, Map<Action, Long>> perWorldActionCounts;
         private final Map<String, Map<Action, Long>> perWorldThrottledCounts;

         // Player exemption statistics
         private final Map<String, Long> playerExemptionCounts;
         private final boolean playerExemptionsEnabled;
         private final int exemptPlayerNamesCount;
         private final int exemptPlayerPermissionsCount;
         private final int exemptPlayerPatternsCount;
         private final Set<String> playerExemptionsByName;
         private final Set<String> playerExemptionsByPermission;
         private final Set<String> playerExemptionsByPattern;

         /**
          * Stores the arguments as given, without copying.
          */
         public BudgetStatistics(Map<Action, Long> actionCounts, Map<Action, Long> throttledCounts,
                               int trackedEntities, int currentBudgetUsed, int maxBudgetPerTick,
                               boolean perWorldBudgetEnabled, Map<String, Integer> perWorldBudgets,
                               Map<String, Integer> perWorldBudgetUsed,
                               Map<String, Map<Action, Long>> perWorldActionCounts,
                               Map<String, Map<Action, Long>> perWorldThrottledCounts,
                               Map<String, Long> playerExemptionCounts,
                               boolean playerExemptionsEnabled,
                               int exemptPlayerNamesCount,
                               int exemptPlayerPermissionsCount,
                               int exemptPlayerPatternsCount,
                               Set<String> playerExemptionsByName,
                               Set<String> playerExemptionsByPermission,
                               Set<String> playerExemptionsByPattern) {
            this.actionCounts = actionCounts;
            this.throttledCounts = throttledCounts;
            this.trackedEntities = trackedEntities;
            this.currentBudgetUsed = currentBudgetUsed;
            this.maxBudgetPerTick = maxBudgetPerTick;
            this.perWorldBudgetEnabled = perWorldBudgetEnabled;
            this.perWorldBudgets = perWorldBudgets;
            this.perWorldBudgetUsed = perWorldBudgetUsed;
            this.perWorldActionCounts = perWorldActionCounts;
            this.perWorldThrottledCounts = perWorldThrottledCounts;
            this.playerExemptionCounts = playerExemptionCounts;
            this.playerExemptionsEnabled = playerExemptionsEnabled;
            this.exemptPlayerNamesCount = exemptPlayerNamesCount;
            this.exemptPlayerPermissionsCount = exemptPlayerPermissionsCount;
            this.exemptPlayerPatternsCount = exemptPlayerPatternsCount;
            this.playerExemptionsByName = playerExemptionsByName;
            this.playerExemptionsByPermission = playerExemptionsByPermission;
            this.playerExemptionsByPattern = playerExemptionsByPattern;
        }

         public Map<Action, Long> getActionCounts() { return actionCounts; }
         public Map<Action, Long> getThrottledCounts() { return throttledCounts; }
         public int getTrackedEntities() { return trackedEntities; }
         public int getCurrentBudgetUsed() { return currentBudgetUsed; }
         public int getMaxBudgetPerTick() { return maxBudgetPerTick; }
         public boolean isPerWorldBudgetEnabled() { return perWorldBudgetEnabled; }
         public Map<String, Integer> getPerWorldBudgets() { return perWorldBudgets; }
         public Map<String, Integer> getPerWorldBudgetUsed() { return perWorldBudgetUsed; }
         public Map<String, Map<Action, Long>> getPerWorldActionCounts() { return perWorldActionCounts; }
         public Map<String, Map<Action, Long>> getPerWorldThrottledCounts() { return perWorldThrottledCounts; }
         public Map<String, Long> getPlayerExemptionCounts() { return playerExemptionCounts; }
         public boolean isPlayerExemptionsEnabled() { return playerExemptionsEnabled; }
         public int getExemptPlayerNamesCount() { return exemptPlayerNamesCount; }
         public int getExemptPlayerPermissionsCount() { return exemptPlayerPermissionsCount; }
         public int getExemptPlayerPatternsCount() { return exemptPlayerPatternsCount; }
         public Set<String> getPlayerExemptionsByName() { return playerExemptionsByName; }
         public Set<String> getPlayerExemptionsByPermission() { return playerExemptionsByPermission; }
         public Set<String> getPlayerExemptionsByPattern() { return playerExemptionsByPattern; }

        /**
         * Refusals per recorded action: 30 refusals against 120 recorded actions gives 0.25. The
         * two counts come from different calls, so the ratio can exceed 1; it is 0 when nothing
         * was recorded.
         */
        public double getThrottleRatio(Action action) {
            long total = actionCounts.getOrDefault(action, 0L);
            long throttled = throttledCounts.getOrDefault(action, 0L);
            return total > 0 ? (double) throttled / total : 0.0;
        }

        /**
         * Returns 0 when per-world tracking is off or the world has no action counts.
         */
        public double getPerWorldThrottleRatio(String worldName, Action action) {
            if (!perWorldBudgetEnabled || !perWorldActionCounts.containsKey(worldName)) return 0.0;

            long total = perWorldActionCounts.get(worldName).getOrDefault(action, 0L);
            long throttled = perWorldThrottledCounts.get(worldName).getOrDefault(action, 0L);
            return total > 0 ? (double) throttled / total : 0.0;
        }

        public int getPerWorldBudgetUtilization(String worldName) {
            if (!perWorldBudgetEnabled) return 0;

            int budget = perWorldBudgets.getOrDefault(worldName, 0);
            int used = perWorldBudgetUsed.getOrDefault(worldName, 0);
            // Percentage truncated to an integer: 1250 used of 2500 gives 50; 0 for an unknown
            // world or a zero budget.
            return budget > 0 ? (int) (100.0 * used / budget) : 0;
        }
    }

    // Entity info class
    public static class EntityBudgetInfo {
        private final boolean exempt;
        private final double distanceToNearestPlayer;
        /**
         * Indexed by Action ordinal, like the stored per-entity data.
         */
        private final long[] nextAllowedTicks;
        private final long currentPeriod;

        public EntityBudgetInfo(boolean exempt, double distance, long[] nextAllowed, long currentPeriod) {
            this.exempt = exempt;
            this.distanceToNearestPlayer = distance;
            this.nextAllowedTicks = nextAllowed;
            this.currentPeriod = currentPeriod;
        }

        public boolean isExempt() { return exempt; }
        public double getDistanceToNearestPlayer() { return distanceToNearestPlayer; }
        public long[] getNextAllowedTicks() { return nextAllowedTicks; }
        public long getCurrentPeriod() { return currentPeriod; }
    }

    // Sets a world budget without the minimum or enabled check
    public void setPerWorldBudget(String worldName, int budget) {
        // Unlike setWorldBudget, the value is stored as given, with no 100 floor, no statistics
        // setup and no log; shouldThrottle reads it only when per-world budgets are on.
        perWorldBudgets.put(worldName, budget);
        perWorldBudgetUsed.putIfAbsent(worldName, 0);
    }
}
