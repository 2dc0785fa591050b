/*
 * Bukkit plugin entry point that builds each service from the loaded config, wires them into event
 * listeners and the /kinetic command, then starts the background services and a recurring budget
 * maintenance task. Services are built in dependency order: the proximity and tick services come
 * first, because the budget engine, freeze service, packet optimizer and several listeners take
 * them as arguments. The packet optimizer is created only when a plugin named ProtocolLib is
 * loaded, so it may stay null for the plugin's whole life. onDisable stops services roughly in
 * reverse order and tolerates fields that a failed enable left null.
 */
package org.braretec.pufferLike;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.braretec.pufferLike.ai.AIThrottleListener;
import org.braretec.pufferLike.async.WorkerPool;
import org.braretec.pufferLike.commands.PPCommand;
import org.braretec.pufferLike.engine.BudgetEngine;
import org.braretec.pufferLike.engine.HardFreezeService;
import org.braretec.pufferLike.engine.TickService;
import org.braretec.pufferLike.engine.listeners.BudgetCleanupListener;
import org.braretec.pufferLike.hologram.HologramService;
import org.braretec.pufferLike.hoppers.HopperCoordinatorListener;
import org.braretec.pufferLike.integration.WorldGuardHook;
import org.braretec.pufferLike.merging.EntityStackerListener;
import org.braretec.pufferLike.merging.MergingListener;
import org.braretec.pufferLike.packets.PacketOptimizer;
import org.braretec.pufferLike.performance.SharedBudgetService;
import org.braretec.pufferLike.players.IdleTracker;
import org.braretec.pufferLike.proximity.ProximityListener;
import org.braretec.pufferLike.proximity.ProximityService;
import org.braretec.pufferLike.smoothing.BlockSmootherListener;
import org.braretec.pufferLike.smoothing.PistonSmootherListener;
import org.braretec.pufferLike.smoothing.WorldSmootherListener;
import org.braretec.pufferLike.spawns.SpawnControllerListener;
import org.braretec.pufferLike.telemetry.StatsService;
import org.braretec.pufferLike.tools.StressTester;
import org.braretec.pufferLike.tracker.VisibilityCullingService;
import org.braretec.pufferLike.util.Exemptions;

public final class PufferLike extends JavaPlugin {

    /**
     * Service references are kept as fields so onDisable can stop them; each stays null until
     * onEnable reaches its assignment.
     */
    private ProximityService proximityService;
    private TickService tickService;
    private BudgetEngine budgetEngine;
    private StatsService statsService;
    private Exemptions exemptions;

    private WorkerPool workerPool;
    private SharedBudgetService sharedBudget;
    /**
     * Null when ProtocolLib was not loaded at enable time; start and stop both check for this, and
     * PPCommand is handed the value as is.
     */
    private PacketOptimizer packetOptimizer;
    private IdleTracker idleTracker;
    private WorldGuardHook worldGuardHook;
    private StressTester stressTester;
    private HardFreezeService hardFreezeService;
    private VisibilityCullingService visibilityCullingService;
    private HologramService hologramService;

    @Override
    public void onEnable() {
        // --- Save default config if it doesn't exist ---
        saveDefaultConfig();
        // Reloading right after saving the default makes getConfig read the file on disk, so the
        // cfg snapshot below is the one every service receives.
        reloadConfig();
        FileConfiguration cfg = getConfig();

        // Core services
        proximityService = new ProximityService(this, cfg);
        tickService = new TickService(this);
        // BudgetEngine takes both services built just above, so they must exist first.
        budgetEngine = new BudgetEngine(this, proximityService, tickService, cfg);
        statsService = new StatsService();
        // One Exemptions instance is shared by the AI throttle listener and the hard-freeze
        // service, so both apply the same exemption rules.
        exemptions = new Exemptions(cfg);

        workerPool = new WorkerPool(this, cfg);

        sharedBudget = new SharedBudgetService(this, cfg);
        idleTracker = new IdleTracker(this);
        worldGuardHook = new WorldGuardHook(this, cfg);

        // PacketOptimizer also uses the idle tracker and the WorldGuard hook
        if (Bukkit.getPluginManager().getPlugin("ProtocolLib") != null)
            packetOptimizer = new PacketOptimizer(this, cfg, statsService, proximityService, idleTracker, worldGuardHook);
        // The stress tester runs on the worker pool created above.
        stressTester = new StressTester(this, workerPool);
        hardFreezeService = new HardFreezeService(this, proximityService, exemptions, cfg);
        hologramService = new HologramService(this, cfg);
        // The culling service takes the hologram service as a dependency, and the merging and
        // stacking listeners share this same instance.
        visibilityCullingService = new VisibilityCullingService(this, cfg, hologramService);

        // Register Listeners
        Bukkit.getPluginManager().registerEvents(new ProximityListener(this, proximityService), this);
        Bukkit.getPluginManager().registerEvents(new BudgetCleanupListener(budgetEngine), this);

        // Defaults to true. The flag goes into the listener, which stays registered but returns
        // early from every handler when it is false.
        boolean dabEnabled = cfg.getBoolean("dab.enabled", true);
        Bukkit.getPluginManager().registerEvents(new AIThrottleListener(budgetEngine, exemptions, statsService, dabEnabled), this);
        Bukkit.getPluginManager().registerEvents(new SpawnControllerListener(cfg, proximityService, statsService), this);
        Bukkit.getPluginManager().registerEvents(new MergingListener(this, cfg, statsService, hologramService), this);
        Bukkit.getPluginManager().registerEvents(new EntityStackerListener(this, cfg, statsService, hologramService), this);
        Bukkit.getPluginManager().registerEvents(new BlockSmootherListener(cfg, tickService, statsService), this);
        Bukkit.getPluginManager().registerEvents(new PistonSmootherListener(cfg, tickService, statsService), this);
        Bukkit.getPluginManager().registerEvents(new WorldSmootherListener(cfg, tickService, proximityService, statsService), this);
        Bukkit.getPluginManager().registerEvents(new HopperCoordinatorListener(cfg, tickService, sharedBudget, statsService), this);

        // The idle tracker is also a listener
        Bukkit.getPluginManager().registerEvents(idleTracker, this);

        // Command Executor
        PPCommand kineticCommand = new PPCommand(
                this,
                proximityService,
                budgetEngine,
                tickService,
                statsService,
                packetOptimizer,
                workerPool,
                stressTester,
                visibilityCullingService,
                hardFreezeService
        );

        // getCommand returns null when plugin.yml does not declare the command; the plugin still
        // enables, only without /kinetic.
        if (getCommand("kinetic") != null) {
            getCommand("kinetic").setExecutor(kineticCommand);
            getCommand("kinetic").setTabCompleter(kineticCommand);
        } else {
            getLogger().warning("Command /kinetic not registered in plugin.yml");
        }

        // Warn about conflicting entity-hiding settings
        boolean pktEnabled = cfg.getBoolean("packets.enabled", false);
        boolean pktHideFar = cfg.getBoolean("packets.hide-far-entities.enabled", true);
        boolean trackerVis = cfg.getBoolean("tracker.visibility.enabled", false);
        // This only logs a warning, and both hiding paths still run. With the defaults, packets
        // and tracker visibility are off, so the warning needs explicit opt-in to both.
        if (pktEnabled && pktHideFar && trackerVis) {
            getLogger().warning("Both packets.hide-far-entities and tracker.visibility are enabled; this may cause double-hiding. Consider disabling one.");
        }

        // Start services after listeners and commands are registered
        if (packetOptimizer != null) try { packetOptimizer.start(); } catch (Throwable t) { getLogger().warning("Failed to start PacketOptimizer: " + t.getMessage()); }
        // Each start is wrapped on its own, so a failing service is logged and the rest still
        // start; catching Throwable also covers errors, not just exceptions.
        try { hardFreezeService.start(); } catch (Throwable t) { getLogger().warning("Failed to start HardFreezeService: " + t.getMessage()); }
        try { visibilityCullingService.start(); } catch (Throwable t) { getLogger().warning("Failed to start VisibilityCullingService: " + t.getMessage()); }

        // Periodic budget engine maintenance
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            try { budgetEngine.performMaintenance(); } catch (Throwable t) { getLogger().warning("Budget maintenance failed: " + t.getMessage()); }
        }, 200L, 200L); // Run every 10 seconds
    }

    @Override
    public void onDisable() {
        // The first four stops swallow any Throwable so the later shutdowns still run; the null
        // checks cover an onEnable that failed before an assignment.
        if (packetOptimizer != null) {
            try { packetOptimizer.stop(); } catch (Throwable ignored) {}
        }
        if (stressTester != null) {
            try { stressTester.stopAll(); } catch (Throwable ignored) {}
        }
        if (hardFreezeService != null) {
            try { hardFreezeService.stop(); } catch (Throwable ignored) {}
        }
        if (hologramService != null) {
            try { hologramService.shutdown(); } catch (Throwable ignored) {}
        }
        // The worker pool, tick and proximity services shut down last, after the services and the
        // stress tester that were built on top of them.
        if (workerPool != null) {
            workerPool.shutdown();
        }
        if (tickService != null) {
            tickService.shutdown();
        }
        if (proximityService != null) {
            proximityService.shutdown();
        }
    }
}
