/*
 * Routes the /kinetic subcommands to the plugin's services and reports each result to the sender
 * as colour-coded chat lines. It also supplies tab completion for the same words. onCommand
 * lowercases the first argument and switches on it. Each branch checks its own permission and
 * argument count, parses numbers or enum names, then calls one service or reads and writes the
 * plugin config. All services are handed in once through the constructor, so these commands change
 * live shared state such as budgets, exemptions, stress scenarios and the packet module.
 * onTabComplete mirrors the argument positions that onCommand reads and filters fixed or live
 * lists by prefix.
 */
package org.braretec.pufferLike.commands;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.OptionalDouble;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.braretec.pufferLike.async.WorkerPool;
import org.braretec.pufferLike.engine.Action;
import org.braretec.pufferLike.engine.BudgetEngine;
import org.braretec.pufferLike.engine.HardFreezeService;
import org.braretec.pufferLike.engine.TickService;
import org.braretec.pufferLike.packets.PacketOptimizer;
import org.braretec.pufferLike.proximity.ProximityService;
import org.braretec.pufferLike.telemetry.StatsService;
import org.braretec.pufferLike.tools.StressTester;
import org.braretec.pufferLike.tracker.VisibilityCullingService;

/**
 * Bukkit calls onCommand when the command runs and onTabComplete while it is being typed; both
 * read the same service references held below.
 */
public class PPCommand implements CommandExecutor, TabCompleter {
	/**
	 * workerPool, tickService, packetOptimizer, visibilityService and hardFreezeService are
	 * null-checked before use, so they may be absent. proximity, budget, stats and stressTester
	 * are used directly and must be non-null whenever a subcommand that uses them runs.
	 */
	private final Plugin plugin;
	private final ProximityService proximity;
	private final BudgetEngine budget;
	private final TickService tickService;
	private final StatsService stats;
	private final PacketOptimizer packetOptimizer;
	private final WorkerPool workerPool;
	private final StressTester stressTester;
	private final VisibilityCullingService visibilityService;
	private final HardFreezeService hardFreezeService;

	/**
	 * Stores the references as given, without null checks. The null-tolerant services degrade to
	 * "not initialized" or "not available" messages when a command runs, rather than failing here.
	 */
	public PPCommand(Plugin plugin, ProximityService proximity, BudgetEngine budget, TickService tickService, StatsService stats, PacketOptimizer packetOptimizer, WorkerPool workerPool, StressTester stressTester, VisibilityCullingService visibilityService, HardFreezeService hardFreezeService) {
		this.plugin = plugin;
		this.proximity = proximity;
		this.budget = budget;
		this.tickService = tickService;
		this.stats = stats;
		this.packetOptimizer = packetOptimizer;
		this.workerPool = workerPool;
		this.stressTester = stressTester;
		this.visibilityService = visibilityService;
		this.hardFreezeService = hardFreezeService;
	}

	/**
	 * Returns true on every path, including unknown or malformed input, so Bukkit never falls back
	 * to printing the plugin.yml usage line; all errors are reported through sendMessage.
	 */
	@Override
	public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
		// With no arguments only a pointer to help is sent. Past this check args[0] always exists.
		if (args.length == 0) {
			sender.sendMessage("§eKinetic§7: use §b/kinetic help§7 for a list of commands.");
			return true;
		}
		// Locale.ROOT keeps case mapping independent of the server's default locale, so "HELP" and
		// "help" reach the same branch everywhere.
		String sub = args[0].toLowerCase(Locale.ROOT);
		switch (sub) {
			// Static listing that needs no permission. The permissions it names must be kept in
			// step with the checks in the branches below.
			case "help" -> {
				sender.sendMessage("§6Kinetic commands:");
				sender.sendMessage("§7- §b/kinetic help§7 — show this help");
				sender.sendMessage("§7- §b/kinetic status§7 — module counters and TPS snapshot");
				sender.sendMessage("§7- §b/kinetic probe §f[player|@nearest]§7 — nearest-player distance at a location");
				sender.sendMessage("§7- §b/kinetic probeperiod §f<ACTION> [player]§7 — compute DAB period for an action");
				sender.sendMessage("§7- §b/kinetic workerstats§7 — async worker pool stats §8(perm: kinetic.admin)");
				sender.sendMessage("§7- §b/kinetic workerhealth §f<check|reset>§7 — worker pool health management §8(perm: kinetic.admin)");
				sender.sendMessage("§7- §b/kinetic workercontrol §f<resetstats|pause|resume>§7 — worker pool control §8(perm: kinetic.admin)");
				sender.sendMessage("§7- §b/kinetic tickstats§7 — server tick service statistics §8(perm: kinetic.admin)");
				sender.sendMessage("§7- §b/kinetic tickhealth §f<check|reset>§7 — tick service health management §8(perm: kinetic.admin)");
				sender.sendMessage("§7- §b/kinetic tickcontrol §f<resetstats|restart>§7 — tick service control §8(perm: kinetic.admin)");
				sender.sendMessage("§7- §b/kinetic budgetstats §f[world]§7 — DAB engine stats §8(perm: kinetic.admin)");
				sender.sendMessage("§7- §b/kinetic budgetentity §f[player]§7 — per-entity budget info");
				sender.sendMessage("§7- §b/kinetic packets §f<on|off>§7 — toggle packet optimizer §8(perm: kinetic.packets)");
				sender.sendMessage("§7- §b/kinetic heatmap §f[limit]§7 or §bexport [limit]§7 — chunk suppression report §8(perm: kinetic.admin)");
				sender.sendMessage("§7- §b/kinetic trackerinfo§7 — visibility/hard-freeze info §8(perm: kinetic.admin)");
				sender.sendMessage("§7- §b/kinetic reload§7 — reload config §8(perm: kinetic.admin)");
				sender.sendMessage("§7- §b/kinetic set §f<path> <value>§7 — live-tune config §8(perm: kinetic.admin)");
				sender.sendMessage("§7- §b/kinetic worldbudget §f<world> [budget]§7 — manage per-world budgets §8(perm: kinetic.admin)");
				sender.sendMessage("§7- §b/kinetic playerexempt §f<add|remove|list|pattern> [player]§7 — manage player exemptions §8(perm: kinetic.admin)");
				sender.sendMessage("§7- §b/kinetic stress §f<ai|particles|sounds|dab|visdense|path|snapshot|stop|status> ... §8(perm: kinetic.admin)");
			}
			// Requires both kinetic.admin and an in-game sender, because every scenario is started
			// with the Player bound by the pattern below as its centre.
			case "stress" -> {
				if (!sender.hasPermission("kinetic.admin")) { sender.sendMessage("§cYou lack permission: kinetic.admin"); return true; }
				if (!(sender instanceof Player p)) { sender.sendMessage("§cRun stress commands in-game as a player."); return true; }
				if (args.length < 2) {
					sender.sendMessage("§7Usage: §b/kinetic stress ai <type> <count> <seconds> [radius]§7 | §bparticles <bursts> <perBurst> [radius] [period]§7 | §bsounds <bursts> <perBurst> [radius] [period]§7 | §bdab <type> <perBand> <seconds> <r1,r2,...>§7 | §bvisdense <type> <count> <radius> <seconds>§7 | §bpath <radius> <seconds> [periodTicks]§7 | §bsnapshot§7 | §bstop [all|ai|particles|sounds|dab-bands|vis-dense|move]§7 | §bstatus");
					return true;
				}
				String mode = args[1].toLowerCase(Locale.ROOT);
				// One catch covers all modes. NumberFormatException from the parse calls and the
				// exception EntityType.valueOf throws for an unknown name both extend
				// IllegalArgumentException, so bad input ends as one "Error:" line instead of
				// escaping the command.
				try {
					switch (mode) {
						case "ai" -> {
							// Type, count and seconds are required and radius is optional. For
							// example "stress ai zombie 50 30" calls startAiSwarm with ZOMBIE, 50,
							// 30 and a radius of 16.0.
							if (args.length < 5) { sender.sendMessage("§7Usage: §b/kinetic stress ai <type> <count> <seconds> [radius]"); return true; }
							// Names are matched against enum constants after uppercasing, so
							// "zombie" becomes ZOMBIE. A name with no constant throws and is
							// reported by the catch below.
							EntityType type = EntityType.valueOf(args[2].toUpperCase(Locale.ROOT));
							int count = Integer.parseInt(args[3]);
							int seconds = Integer.parseInt(args[4]);
							double radius = args.length >= 6 ? Double.parseDouble(args[5]) : 16.0;
							stressTester.startAiSwarm(p, type, count, seconds, radius);
							sender.sendMessage("§a[stress]§7 AI swarm started for §b" + seconds + "§7s.");
						}
						case "path" -> {
							// Radius and seconds are required; the move period defaults to 5 ticks
							// when the fifth argument is absent.
							if (args.length < 4) { sender.sendMessage("§7Usage: §b/kinetic stress path <radius> <seconds> [periodTicks]"); return true; }
							double radius = Double.parseDouble(args[2]);
							int seconds = Integer.parseInt(args[3]);
							int period = args.length >= 5 ? Integer.parseInt(args[4]) : 5;
							stressTester.startMovePath(p, radius, seconds, period);
							sender.sendMessage("§a[stress]§7 moving path started for §b" + seconds + "§7s.");
						}
						case "particles" -> {
							// bursts and perBurst are required. The radius defaults to 12.0 and
							// the period to 10 ticks, and the sounds mode below uses the same
							// layout and defaults.
							if (args.length < 4) { sender.sendMessage("§7Usage: §b/kinetic stress particles <bursts> <perBurst> [radius] [periodTicks]"); return true; }
							int bursts = Integer.parseInt(args[2]);
							int perBurst = Integer.parseInt(args[3]);
							double radius = args.length >= 5 ? Double.parseDouble(args[4]) : 12.0;
							int period = args.length >= 6 ? Integer.parseInt(args[5]) : 10;
							stressTester.startParticleBursts(p, bursts, perBurst, radius, period);
							sender.sendMessage("§a[stress]§7 particle bursts scheduled.");
						}
						case "sounds" -> {
							if (args.length < 4) { sender.sendMessage("§7Usage: §b/kinetic stress sounds <bursts> <perBurst> [radius] [periodTicks]"); return true; }
							int bursts = Integer.parseInt(args[2]);
							int perBurst = Integer.parseInt(args[3]);
							double radius = args.length >= 5 ? Double.parseDouble(args[4]) : 12.0;
							int period = args.length >= 6 ? Integer.parseInt(args[5]) : 10;
							stressTester.startSoundBursts(p, bursts, perBurst, radius, period);
							sender.sendMessage("§a[stress]§7 sound bursts scheduled.");
						}
						case "dab" -> {
							// Needs type, perBand, seconds and a comma-separated radius list, all
							// in one argument with no spaces.
							if (args.length < 6) { sender.sendMessage("§7Usage: §b/kinetic stress dab <type> <perBand> <seconds> <r1,r2,...>"); return true; }
							EntityType type = EntityType.valueOf(args[2].toUpperCase(Locale.ROOT));
							int perBand = Integer.parseInt(args[3]);
							int seconds = Integer.parseInt(args[4]);
							List<Double> radii = new ArrayList<>();
							// Each piece is parsed on its own and bad pieces are dropped silently,
							// so "8,16,x,32" yields [8.0, 16.0, 32.0]. Only a list with no valid
							// piece at all is rejected on the next line.
							for (String s : args[5].split(",")) { try { radii.add(Double.parseDouble(s)); } catch (NumberFormatException ignored) {} }
							if (radii.isEmpty()) { sender.sendMessage("§cNo valid radii provided."); return true; }
							stressTester.startDabBands(p, type, perBand, seconds, radii);
							sender.sendMessage("§a[stress]§7 DAB bands scheduled for §b" + seconds + "§7s.");
						}
						case "visdense" -> {
							// The argument order here is type, count, radius, seconds. This
							// differs from ai, where seconds comes before an optional radius.
							if (args.length < 6) { sender.sendMessage("§7Usage: §b/kinetic stress visdense <type> <count> <radius> <seconds>"); return true; }
							EntityType type = EntityType.valueOf(args[2].toUpperCase(Locale.ROOT));
							int count = Integer.parseInt(args[3]);
							double radius = Double.parseDouble(args[4]);
							int seconds = Integer.parseInt(args[5]);
							stressTester.startVisibilityDense(p, type, count, radius, seconds);
							sender.sendMessage("§a[stress]§7 visibility dense scenario started for §b" + seconds + "§7s.");
						}
						case "snapshot" -> {
							// Writes a small JSON summary of the visibility and hard-freeze
							// counters. The writer opens in overwrite mode, so each snapshot
							// replaces the previous file.
							File outFile = new File(plugin.getDataFolder(), "tracker_snapshot.json");
							// Creates the plugin data folder if needed so that the FileWriter can
							// open the file.
							outFile.getParentFile().mkdirs();
							try (FileWriter fw = new FileWriter(outFile, false)) {
								// The enabled flags come from config, not from the services. A
								// snapshot can therefore show enabled=true with no counters when
								// the service object is null.
								boolean visEnabled = plugin.getConfig().getBoolean("tracker.visibility.enabled", false);
								boolean hfEnabled = plugin.getConfig().getBoolean("dab.hard-freeze.enabled", false);
								fw.write("{\n");
								fw.write("  \"visibility\": {\n");
								// The comma after enabled is written only when more fields follow,
								// which keeps the hand-built JSON valid in both cases; the
								// hardFreeze block repeats this pattern.
								fw.write("    \"enabled\": " + visEnabled + (visibilityService != null ? ",\n" : "\n"));
								if (visibilityService != null) {
									fw.write("    \"playersTracked\": " + visibilityService.getPlayersTrackedCount() + ",\n");
									fw.write("    \"hiddenSetSize\": " + visibilityService.getTotalHiddenCount() + ",\n");
									fw.write("    \"showOps\": " + visibilityService.getTotalShowOps() + ",\n");
									fw.write("    \"hideOps\": " + visibilityService.getTotalHideOps() + "\n");
								}
								fw.write("  },\n");
								fw.write("  \"hardFreeze\": {\n");
								fw.write("    \"enabled\": " + hfEnabled + (hardFreezeService != null ? ",\n" : "\n"));
								if (hardFreezeService != null) {
									fw.write("    \"aiFrozen\": " + hardFreezeService.getAiFrozenCount() + ",\n");
									fw.write("    \"aiUnfrozen\": " + hardFreezeService.getAiUnfrozenCount() + "\n");
								}
								fw.write("  }\n");
								fw.write("}\n");
							} catch (IOException ioe) {
								sender.sendMessage("§cFailed to write snapshot: " + ioe.getMessage());
								// break leaves the stress switch, skipping the success line below,
								// so the sender sees only the failure message.
								break;
							}
							sender.sendMessage("§aSnapshot written to §b" + outFile.getAbsolutePath());
						}
						// With no third argument, or with "all", every scenario is stopped. Any
						// other word is passed on as a scenario key, matching the keys that status
						// queries: ai, particles, sounds, dab-bands, vis-dense and move.
						case "stop" -> {
							if (args.length >= 3) {
								String what = args[2].toLowerCase(Locale.ROOT);
								if (what.equals("all")) stressTester.stopAll(); else stressTester.stop(what);
							} else {
								stressTester.stopAll();
							}
							sender.sendMessage("§e[stress]§7 stopped.");
						}
						// Asks the tester once per scenario key, using the same keys that stop
						// accepts.
						case "status" -> sender.sendMessage("§e[stress]§7 running: ai=" + stressTester.hasRunning("ai") + ", particles=" + stressTester.hasRunning("particles") + ", sounds=" + stressTester.hasRunning("sounds") + ", dab-bands=" + stressTester.hasRunning("dab-bands") + ", vis-dense=" + stressTester.hasRunning("vis-dense") + ", move=" + stressTester.hasRunning("move"));
						default -> sender.sendMessage("§7Unknown stress mode. Use §bai|particles|sounds|dab|visdense|path|snapshot|stop|status");
					}
				} catch (IllegalArgumentException ex) {
					sender.sendMessage("§cError: " + ex.getMessage());
				}
			}
		// Read-only report built from one stats object fetched from the pool. Rates are fractions
		// scaled by 100 for display, so a success rate of 0.975 prints as 97.5%.
		case "workerstats" -> {
			if (!sender.hasPermission("kinetic.admin")) { sender.sendMessage("§cYou lack permission: kinetic.admin"); return true; }
			if (workerPool == null) { sender.sendMessage("§eWorker pool not initialized."); return true; }
			
			WorkerPool.WorkerPoolStats s = workerPool.getStats();
			sender.sendMessage("§e=== WorkerPool Statistics ===");
			// Locale.US fixes the decimal separator to a dot whatever the server locale is.
			sender.sendMessage(String.format(Locale.US,
				"§7Thread Pool: §b%d§7/§b%d§7 threads (§b%d§7 active), queue: §b%d§7/§b%d§7 (§b%.1f%%§7 full)",
				s.getPoolSize(), s.getMaxPoolSize(), s.getActiveThreads(), s.getQueueSize(), s.getMaxQueueSize(), s.getQueueUtilization() * 100));
			sender.sendMessage(String.format(Locale.US,
				"§7Tasks: §b%d§7 submitted, §b%d§7 completed (§b%.1f%%§7 success rate)",
				s.getTasksSubmitted(), s.getTasksCompleted(), s.getSuccessRate() * 100));
			sender.sendMessage(String.format(Locale.US,
				"§7Failed: §c%d§7 (§c%.1f%%§7), Timed out: §6%d§7 (§6%.1f%%§7), Rejected: §c%d§7 (§c%.1f%%§7)",
				s.getTasksFailed(), s.getFailureRate() * 100, s.getTasksTimedOut(), s.getTimeoutRate() * 100, s.getTasksRejected(), s.getRejectionRate() * 100));
			sender.sendMessage("§7Health: " + (s.isHealthy() ? "§aHealthy" : "§cUnhealthy"));
			if (s.getLastError() != null) sender.sendMessage("§7Last Error: §c" + s.getLastError());
			
			// Ages are printed in milliseconds since the stored times. A stored time of zero or
			// less suppresses its line, so a pool with no recorded submission shows no "Last
			// Submission" entry.
			long now = System.currentTimeMillis();
			if (s.getLastTaskSubmissionTime() > 0) {
				sender.sendMessage("§7Last Submission: §b" + (now - s.getLastTaskSubmissionTime()) + "ms ago");
			}
			if (s.getLastTaskCompletionTime() > 0) {
				sender.sendMessage("§7Last Completion: §b" + (now - s.getLastTaskCompletionTime()) + "ms ago");
			}
		}
			// The three guards run in this order, so a sender without permission learns nothing
			// about pool state or usage.
			case "workerhealth" -> {
				if (!sender.hasPermission("kinetic.admin")) { sender.sendMessage("§cYou lack permission: kinetic.admin"); return true; }
				if (workerPool == null) { sender.sendMessage("§eWorker pool not initialized."); return true; }
				if (args.length < 2) { sender.sendMessage("§7Usage: §b/kinetic workerhealth <check|reset>"); return true; }
				
				String action = args[1].toLowerCase(Locale.ROOT);
				switch (action) {
					case "check" -> {
						// check runs performHealthCheck and reads the pool's last error only when
						// the result is unhealthy. It then prints three rates from a fresh stats
						// object.
						boolean healthy = workerPool.performHealthCheck();
						sender.sendMessage("§eWorkerPool Health Check:");
						sender.sendMessage("§7Status: " + (healthy ? "§aHealthy" : "§cUnhealthy"));
						if (!healthy && workerPool.getLastError() != null) {
							sender.sendMessage("§7Issue: §c" + workerPool.getLastError());
						}
						
						// This local named stats shadows the StatsService field only inside this
						// case block.
						WorkerPool.WorkerPoolStats stats = workerPool.getStats();
						sender.sendMessage(String.format(Locale.US,
							"§7Metrics: Success=§b%.1f%%§7, Rejection=§c%.1f%%§7, Timeout=§6%.1f%%§7",
							stats.getSuccessRate() * 100, stats.getRejectionRate() * 100, stats.getTimeoutRate() * 100));
					}
					case "reset" -> {
						// reset delegates to resetHealth and confirms; the counters are not
						// touched here.
						workerPool.resetHealth();
						sender.sendMessage("§aWorkerPool health status has been reset to healthy.");
					}
					default -> sender.sendMessage("§7Usage: §b/kinetic workerhealth <check|reset>");
				}
			}
			case "workercontrol" -> {
				if (!sender.hasPermission("kinetic.admin")) { sender.sendMessage("§cYou lack permission: kinetic.admin"); return true; }
				if (workerPool == null) { sender.sendMessage("§eWorker pool not initialized."); return true; }
				// Only resetstats is handled. Any other word, and a missing one, prints the usage
				// line.
				if (args.length < 2) { sender.sendMessage("§7Usage: §b/kinetic workercontrol <resetstats>"); return true; }
				
				String action = args[1].toLowerCase(Locale.ROOT);
				switch (action) {
					case "resetstats" -> {
						workerPool.resetStats();
						sender.sendMessage("§aWorkerPool statistics have been reset.");
					}
					default -> sender.sendMessage("§7Usage: §b/kinetic workercontrol <resetstats>");
				}
			}
			// Same guard order as the worker commands: permission, then service presence.
			case "tickstats" -> {
				if (!sender.hasPermission("kinetic.admin")) { sender.sendMessage("§cYou lack permission: kinetic.admin"); return true; }
				if (tickService == null) { sender.sendMessage("§eTickService not initialized."); return true; }
				
				// The missed-tick rate is printed exactly as returned, with no scaling by 100. %,d
				// groups thousands, so 1234567 prints as 1,234,567.
				TickService.TickServiceStats stats = tickService.getStats();
				sender.sendMessage("§e=== TickService Statistics ===");
				sender.sendMessage(String.format(Locale.US, 
					"§7Current Tick: §b%,d§7 | Current TPS: §b%.2f§7 | Health: %s",
					stats.getCurrentTick(), stats.getCurrentTPS(), stats.isHealthy() ? "§aHealthy" : "§cUnhealthy"));
				sender.sendMessage(String.format(Locale.US,
					"§7Total Ticks: §b%,d§7 | Missed: §c%,d§7 (§c%.3f%%§7)",
					stats.getTotalTicks(), stats.getMissedTicks(), stats.getMissedTickRate()));
				// Uptime is converted from milliseconds to whole seconds by integer division, so
				// 5999 ms shows as 5s.
				sender.sendMessage(String.format(Locale.US,
					"§7Uptime: §b%d§7s | Average TPS: §b%.2f",
					stats.getUptimeMs() / 1000, stats.getAverageTPSOverUptime()));
				sender.sendMessage("§7Features: TPS Monitoring=" + (stats.isTpsMonitoringEnabled() ? "§aEnabled" : "§cDisabled") +
					"§7, Health Checks=" + (stats.isHealthChecksEnabled() ? "§aEnabled" : "§cDisabled"));
			}
			case "tickhealth" -> {
				if (!sender.hasPermission("kinetic.admin")) { sender.sendMessage("§cYou lack permission: kinetic.admin"); return true; }
				if (tickService == null) { sender.sendMessage("§eTickService not initialized."); return true; }
				if (args.length < 2) { sender.sendMessage("§7Usage: §b/kinetic tickhealth <check|reset>"); return true; }
				
				String action = args[1].toLowerCase(Locale.ROOT);
				switch (action) {
					case "check" -> {
						// check combines the overall health flag with the current TPS and the
						// separate TPS-health flag, then the missed-tick metrics from a fresh
						// stats object.
						boolean healthy = tickService.isHealthy();
						sender.sendMessage("§e=== TickService Health Check ===");
						sender.sendMessage("§7Status: " + (healthy ? "§aHealthy" : "§cUnhealthy"));
						sender.sendMessage("§7Current TPS: §b" + String.format("%.2f", tickService.getCurrentTPS()));
						sender.sendMessage("§7TPS Healthy: " + (tickService.isTPSHealthy() ? "§aYes" : "§cNo"));
						
						TickService.TickServiceStats stats = tickService.getStats();
						sender.sendMessage(String.format(Locale.US,
							"§7Metrics: Missed Ticks=§c%,d§7 (§c%.3f%%§7), Uptime=§b%ds",
							stats.getMissedTicks(), stats.getMissedTickRate(), stats.getUptimeMs() / 1000));
					}
					case "reset" -> {
						// reset calls resetStats, which is the same call that tickcontrol
						// resetstats makes.
						tickService.resetStats();
						sender.sendMessage("§aTickService statistics and health status have been reset.");
					}
					default -> sender.sendMessage("§7Usage: §b/kinetic tickhealth <check|reset>");
				}
			}
			case "tickcontrol" -> {
				if (!sender.hasPermission("kinetic.admin")) { sender.sendMessage("§cYou lack permission: kinetic.admin"); return true; }
				if (tickService == null) { sender.sendMessage("§eTickService not initialized."); return true; }
				if (args.length < 2) { sender.sendMessage("§7Usage: §b/kinetic tickcontrol <resetstats|restart>"); return true; }
				
				String action = args[1].toLowerCase(Locale.ROOT);
				switch (action) {
					case "resetstats" -> {
						tickService.resetStats();
						sender.sendMessage("§aTickService statistics have been reset.");
					}
					case "restart" -> {
						// restart is delegated entirely to TickService.restart; this branch only
						// confirms afterwards.
						tickService.restart();
						sender.sendMessage("§aTickService has been restarted.");
					}
					default -> sender.sendMessage("§7Usage: §b/kinetic tickcontrol <resetstats|restart>");
				}
			}
			case "budgetstats" -> {
				if (!sender.hasPermission("kinetic.admin")) { sender.sendMessage("§cYou lack permission: kinetic.admin"); return true; }
				// Both views below read from this single statistics object.
				BudgetEngine.BudgetStatistics bs = budget.getStatistics();
				// An optional second argument selects a world. It must name a world Bukkit has
				// loaded, and the text as typed is the key used for the per-world maps.
				String worldFilter = args.length >= 2 ? args[1] : null;
				
				if (worldFilter != null && !worldFilter.isEmpty()) {
					// Show world-specific stats
					World world = Bukkit.getWorld(worldFilter);
					if (world == null) {
						sender.sendMessage("§cWorld not found: " + worldFilter);
						return true;
					}
					
					sender.sendMessage("§eBudgetEngine Stats for World §b" + worldFilter + "§e:");
					// A missing usage entry prints as 0, but only a missing budget entry switches
					// to the shared-budget message.
					Integer worldBudget = bs.getPerWorldBudgets().get(worldFilter);
					Integer worldUsage = bs.getPerWorldBudgetUsed().get(worldFilter);
					if (worldBudget != null) {
						sender.sendMessage("§7Per-world budget: §b" + (worldUsage != null ? worldUsage : 0) + "§7/§b" + worldBudget);
					} else {
						sender.sendMessage("§7No per-world budget (using shared budget)");
					}
					
					sender.sendMessage("§7World action counts:");
					// Missing per-world maps default to empty EnumMaps, so a world with no
					// recorded actions prints only the header. The ratio is throttled over total:
					// 50 of 200 gives 0.25 and prints 25.00%, and a total of zero prints 0.00%
					// instead of dividing.
					for (var entry : bs.getPerWorldActionCounts().getOrDefault(worldFilter, new EnumMap<>(Action.class)).entrySet()) {
						long throttled = bs.getPerWorldThrottledCounts().getOrDefault(worldFilter, new EnumMap<>(Action.class)).getOrDefault(entry.getKey(), 0L);
						double ratio = entry.getValue() > 0 ? (double) throttled / entry.getValue() : 0.0;
						sender.sendMessage("§7- §b" + entry.getKey() + "§7 total=§b" + entry.getValue() + "§7 throttled=§b" + throttled + String.format(Locale.US, "§7 ratio=§b%.2f%%", ratio * 100.0));
					}
				} else {
					// Show overall stats
					sender.sendMessage("§eBudgetEngine§7: trackedEntities=§b" + bs.getTrackedEntities() + "§7, currentBudgetUsed=§b" + bs.getCurrentBudgetUsed() + "§7/§b" + bs.getMaxBudgetPerTick());
					sender.sendMessage("§7Player exemptions: §bnames=" + bs.getPlayerExemptionsByName().size() + "§7, permissions=" + bs.getPlayerExemptionsByPermission().size() + "§7, patterns=" + bs.getPlayerExemptionsByPattern().size());
					sender.sendMessage("§7Action counts:");
					for (var entry : bs.getActionCounts().entrySet()) {
						sender.sendMessage("§7- §b" + entry.getKey() + "§7 total=§b" + entry.getValue() +
							"§7 throttled=§b" + bs.getThrottledCounts().getOrDefault(entry.getKey(), 0L) + String.format(Locale.US, "§7 ratio=§b%.2f%%", bs.getThrottleRatio(entry.getKey()) * 100.0));
					}
					
					// Show per-world stats if any exist
					if (!bs.getPerWorldBudgets().isEmpty()) {
						// Per-world lines appear only when at least one world has its own budget;
						// usage missing from the map shows as 0.
						sender.sendMessage("§7Per-world budgets:");
						for (var entry : bs.getPerWorldBudgets().entrySet()) {
							Integer usage = bs.getPerWorldBudgetUsed().getOrDefault(entry.getKey(), 0);
							sender.sendMessage("§7- §b" + entry.getKey() + "§7: §b" + usage + "§7/§b" + entry.getValue());
						}
					}
				}
			}
			// Needs no permission. The target is the named online player if found, otherwise the
			// sender when in-game, so an unknown name typed by a player falls back to that player.
			case "budgetentity" -> {
				Player target = null;
				if (args.length >= 2) target = Bukkit.getPlayerExact(args[1]);
				if (target == null && sender instanceof Player p) target = p;
				if (target == null) { sender.sendMessage("§cSpecify a player or run in-game."); return true; }
				BudgetEngine.EntityBudgetInfo info = budget.getEntityInfo(target);
				// Exempt targets return early, so the period and per-action lines are printed only
				// for targets the engine budgets.
				if (info.isExempt()) { sender.sendMessage("§eBudgetEntity§7: target is exempt."); return true; }
				sender.sendMessage(String.format(Locale.US, "§eBudgetEntity§7: distNearest=§b%.2f§7, currentPeriod(PATHFIND)=§b%d", info.getDistanceToNearestPlayer(), info.getCurrentPeriod()));
				long now = Bukkit.getCurrentTick();
				// idx walks getNextAllowedTicks in step with Action.values(). The array must
				// therefore be ordered by action ordinal and hold at least one entry per action,
				// or the loop goes out of bounds.
				int idx = 0;
				for (Action a : Action.values()) {
					long next = info.getNextAllowedTicks()[idx++];
					// Remaining ticks clamp at zero: next=1200 at now=1150 gives 50, while
					// next=1000 gives 0, meaning the action is already allowed.
					long rem = Math.max(0, next - now);
					sender.sendMessage("§7- §b" + a + "§7 next=§b" + next + "§7 (in §b" + rem + "§7 ticks)");
				}
			}
			// For a player: no argument probes their own position, "@nearest" probes the closest
			// entity around them, and a name probes that online player's position.
			case "probe" -> {
				if (sender instanceof Player p) {
					if (args.length >= 2) {
						String targetArg = args[1];
						// @nearest is tested before the player lookup and case-insensitively, so
						// it is never treated as a player name.
						if (targetArg.equalsIgnoreCase("@nearest")) {
							Entity nearest = findNearestEntity(p);
							if (nearest == null) { sender.sendMessage("§7No nearby entities found."); return true; }
							probeLocation(sender, nearest.getLocation(), "entity:" + nearest.getType());
							return true;
						}
						// The lookup needs an exact online name; partial names fall through to
						// "Target not found".
						Player target = Bukkit.getPlayerExact(targetArg);
						if (target != null) {
							probeLocation(sender, target.getLocation(), "player:" + target.getName());
							return true;
						}
						sender.sendMessage("§cTarget not found: " + targetArg);
						return true;
					}
					probeLocation(sender, p.getLocation(), "self");
				} else if (args.length >= 2 && Bukkit.getPlayerExact(args[1]) != null) {
					Player target = Bukkit.getPlayerExact(args[1]);
					probeLocation(sender, target.getLocation(), "player:" + target.getName());
				} else {
					sender.sendMessage("Only players can use probe without a target.");
				}
			}
			case "probeperiod" -> {
				// Action names are enum constant names. Both the usage text and the error line
				// list them from actionNames().
				if (args.length < 2) { sender.sendMessage("§7Usage: §b/kinetic probeperiod <ACTION> [player]\n§7Actions: " + String.join(", ", actionNames())); return true; }
				Action action;
				// Input is uppercased before valueOf, so any casing of a constant name matches.
				try { action = Action.valueOf(args[1].toUpperCase(Locale.ROOT)); }
				catch (IllegalArgumentException ex) { sender.sendMessage("§cUnknown action. Valid: " + String.join(", ", actionNames())); return true; }
				// Target rules mirror budgetentity: the named online player first, then the sender
				// if in-game.
				Player target = null;
				if (args.length >= 3) target = Bukkit.getPlayerExact(args[2]);
				if (target == null && sender instanceof Player p) target = p;
				if (target == null) { sender.sendMessage("§cYou must specify a player when using from console."); return true; }
				// Both values come from the engine: the period in ticks for this action and
				// target, and the absolute tick at which the action may next run.
				long period = budget.computeAllowedPeriod(target, action);
				long next = budget.getNextAllowed(target, action);
				sender.sendMessage("§a[budget]§7 action=§b" + action + "§7 period=§b" + period + "§7 ticks, nextAllowedTick=§b" + next);
			}
			case "reload" -> {
				if (!sender.hasPermission("kinetic.admin")) { sender.sendMessage("§cYou lack permission: kinetic.admin"); return true; }
				// The config is reloaded first so that BudgetEngine and the packet check below
				// read the new file. Each later step has its own guard, so a failure in one still
				// lets the other run.
				plugin.reloadConfig();
				
				// Auto-reload BudgetEngine configuration on /kinetic reload
				try {
					budget.reloadConfiguration(plugin.getConfig());
					sender.sendMessage("§aBudgetEngine configuration reloaded successfully.");
				} catch (Exception e) {
					sender.sendMessage("§cFailed to reload BudgetEngine config: " + e.getMessage());
				}
				
				try {
					if (packetOptimizer != null && packetOptimizer.isAvailable()) {
						// The optimizer is always stopped and restarted only when packets.enabled
						// is true in the reloaded config, so editing that flag in the file takes
						// effect here. Throwable is caught so that any error, not only exceptions,
						// becomes a chat message.
						packetOptimizer.stop();
						if (plugin.getConfig().getBoolean("packets.enabled", false)) {
							packetOptimizer.start();
						}
					}
				} catch (Throwable t) {
					sender.sendMessage("§cFailed to reload packets: " + t.getMessage());
				}
				// This line is sent even when one of the steps above reported a failure.
				sender.sendMessage("§aConfig reloaded (including BudgetEngine settings).");
			}
			case "set" -> {
				if (!sender.hasPermission("kinetic.admin")) { sender.sendMessage("§cYou lack permission: kinetic.admin"); return true; }
				if (args.length < 3) { sender.sendMessage("§7Usage: §b/kinetic set <path> <value>"); return true; }
				String path = args[1];
				// Everything after the path is joined with single spaces, so a value may contain
				// spaces: "set some.path hello world" gives the value "hello world".
				String value = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
				Object parsed = value;
				// Parsing tries boolean, then int, then double, and keeps the raw text if none
				// fit. "true" becomes a Boolean, "42" an Integer, "2.5" a Double and "abc" stays a
				// String, while words such as "yes" also stay strings.
				if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) parsed = Boolean.parseBoolean(value);
				else {
					try { parsed = Integer.parseInt(value); } catch (NumberFormatException n1) {
						try { parsed = Double.parseDouble(value); } catch (NumberFormatException n2) { parsed = value; }
					}
				}
				// An unknown path is created with whatever type the value parsed to; only an
				// existing path is type-checked.
				Object existing = plugin.getConfig().get(path);
				if (existing == null) {
					sender.sendMessage("§eWarning: Unknown config path §b" + path + "§e. Creating it.");
				} else {
					// A whole number fits a decimal path, and any text fits a string path
					if (existing instanceof Double && parsed instanceof Integer i) parsed = i.doubleValue();
					if (existing instanceof String) parsed = value;
					// Remaining mismatches reject the change without saving, for example "2.5" on
					// an Integer path or "yes" on a Boolean path. Existing values of any other
					// type, such as lists, pass these four tests and are overwritten.
					boolean mismatch = (existing instanceof Boolean && !(parsed instanceof Boolean))
						|| (existing instanceof Integer && !(parsed instanceof Integer))
						|| (existing instanceof Double && !(parsed instanceof Double))
						|| (existing instanceof String && !(parsed instanceof String));
					if (mismatch) {
						sender.sendMessage("§cType mismatch. Existing type is §b" + existing.getClass().getSimpleName() + "§c, but provided value looks like §b" + parsed.getClass().getSimpleName() + "§c. No change made.");
						return true;
					}
				}
				// The value is written and the file saved before any live effect is applied, so
				// the change persists even if applying it fails.
				plugin.getConfig().set(path, parsed);
				plugin.saveConfig();
				// The reply echoes the raw text, not the parsed object.
				sender.sendMessage("§aSet §b" + path + " §7= §b" + value);

				// Live effect for certain paths
				if (path.equalsIgnoreCase("packets.enabled")) {
					// Only packets.enabled gets a live effect here. The new state comes from
					// Boolean.parseBoolean on the raw text, so only "true" in any case starts the
					// optimizer again after the stop.
					if (packetOptimizer != null && packetOptimizer.isAvailable()) {
						try {
							packetOptimizer.stop();
							if (Boolean.parseBoolean(value)) packetOptimizer.start();
						} catch (Throwable t) {
							sender.sendMessage("§cFailed to apply packets change: " + t.getMessage());
						}
					}
				}
			}
			// Only worlds Bukkit has loaded are accepted. With a third argument a new budget is
			// set; without one the current usage and budget are shown.
			case "worldbudget" -> {
				if (!sender.hasPermission("kinetic.admin")) { sender.sendMessage("§cYou lack permission: kinetic.admin"); return true; }
				if (args.length < 2) { sender.sendMessage("§7Usage: §b/kinetic worldbudget <world> [budget]"); return true; }
				
				String worldName = args[1];
				World world = Bukkit.getWorld(worldName);
				if (world == null) { sender.sendMessage("§cWorld not found: " + worldName); return true; }
				
				if (args.length >= 3) {
					// Set world budget
					try {
						int newBudget = Integer.parseInt(args[2]);
						// Zero is accepted as a budget; only negative numbers are refused, and a
						// non-number is caught below.
						if (newBudget >= 0) {
							budget.setPerWorldBudget(worldName, newBudget);
							sender.sendMessage("§aPer-world budget for §b" + worldName + "§a set to §b" + newBudget);
						} else {
							sender.sendMessage("§cBudget must be non-negative");
						}
					} catch (NumberFormatException e) {
						sender.sendMessage("§cInvalid budget value: " + args[2]);
					}
				} else {
					// Show world budget
					BudgetEngine.BudgetStatistics stats = budget.getStatistics();
					Integer currentBudget = stats.getPerWorldBudgets().get(worldName);
					Integer currentUsage = stats.getPerWorldBudgetUsed().get(worldName);
					if (currentBudget != null) {
						sender.sendMessage("§ePer-world budget for §b" + worldName + "§e: §b" + currentUsage + "§e/§b" + currentBudget);
					} else {
						sender.sendMessage("§eNo per-world budget set for §b" + worldName + "§e (using shared budget)");
					}
				}
			}
			case "playerexempt" -> {
				if (!sender.hasPermission("kinetic.admin")) { sender.sendMessage("§cYou lack permission: kinetic.admin"); return true; }
				if (args.length < 2) { sender.sendMessage("§7Usage: §b/kinetic playerexempt <add|remove|list|pattern> [player]"); return true; }
				
				String action = args[1].toLowerCase(Locale.ROOT);
				switch (action) {
					// add takes the name as typed and does not check that the player is online.
					case "add" -> {
						if (args.length < 3) { sender.sendMessage("§7Usage: §b/kinetic playerexempt add <player>"); return true; }
						String playerName = args[2];
						budget.addPlayerExemption(playerName);
						sender.sendMessage("§aAdded player exemption for §b" + playerName);
					}
					case "remove" -> {
						if (args.length < 3) { sender.sendMessage("§7Usage: §b/kinetic playerexempt remove <player>"); return true; }
						String playerName = args[2];
						// The boolean returned by removePlayerExemption picks the reply, so
						// removing a name that was never added reports "not found".
						if (budget.removePlayerExemption(playerName)) {
							sender.sendMessage("§aRemoved player exemption for §b" + playerName);
						} else {
							sender.sendMessage("§cPlayer exemption not found for §b" + playerName);
						}
					}
					case "list" -> {
						// Prints the three exemption collections exactly as the statistics object
						// renders them.
						BudgetEngine.BudgetStatistics stats = budget.getStatistics();
						sender.sendMessage("§ePlayer Exemptions:");
						sender.sendMessage("§7Name exemptions: §b" + stats.getPlayerExemptionsByName());
						sender.sendMessage("§7Permission exemptions: §b" + stats.getPlayerExemptionsByPermission());
						sender.sendMessage("§7Pattern exemptions: §b" + stats.getPlayerExemptionsByPattern());
					}
					case "pattern" -> {
						// Needs both a sub-action and the pattern text, which must be one argument
						// without spaces.
						if (args.length < 4) { sender.sendMessage("§7Usage: §b/kinetic playerexempt pattern <add|remove> <regex>"); return true; }
						String patternAction = args[2].toLowerCase(Locale.ROOT);
						String pattern = args[3];
						if (patternAction.equals("add")) {
							// Any exception from adding the pattern is reported as an invalid
							// regex instead of escaping the command.
							try {
								budget.addPlayerExemptionPattern(pattern);
								sender.sendMessage("§aAdded player exemption pattern: §b" + pattern);
							} catch (Exception e) {
								sender.sendMessage("§cInvalid regex pattern: " + e.getMessage());
							}
						} else if (patternAction.equals("remove")) {
							if (budget.removePlayerExemptionPattern(pattern)) {
								sender.sendMessage("§aRemoved player exemption pattern: §b" + pattern);
							} else {
								sender.sendMessage("§cPattern not found: §b" + pattern);
							}
						} else {
							sender.sendMessage("§7Usage: §b/kinetic playerexempt pattern <add|remove> <regex>");
						}
					}
					default -> sender.sendMessage("§7Usage: §b/kinetic playerexempt <add|remove|list|pattern> [player]");
				}
			}
			// Needs no permission. Cell settings are read from config with defaults 32 and 2.
			case "status" -> {
				sender.sendMessage("§eKinetic§7: Proximity cache active. CellSize=§b" + getConfigInt("proximity.cell-size", 32) + "§7, NeighborRadiusCells=§b" + getConfigInt("proximity.neighbor-radius-cells", 2));
				double[] tps = Bukkit.getServer().getTPS();
				// Index 0 of getTPS is the one-minute average. A null or empty array falls back to
				// 20.0 so the line still prints.
				double tps1m = tps != null && tps.length > 0 ? tps[0] : 20.0;
				sender.sendMessage(String.format("§7TPS(1m)=§b%.2f", tps1m));
				// Here stats is the StatsService field, because the locals with that name exist
				// only inside other case blocks. Each counter is read by its string key, and the
				// bracketed ones share the packetsSuppressed prefix.
				sender.sendMessage("§7Counters: pathfindCancelled=§b" + stats.get("pathfindCancelled") +
					"§7, targetDenied=§b" + stats.get("targetDenied") +
					"§7, piglinAngerGated=§b" + stats.get("piglinAngerGated") +
					"§7, breedDeferred=§b" + stats.get("breedDeferred") +
					"§7, transformDeferred=§b" + stats.get("transformDeferred") +
					"§7, spawnsDenied=§b" + stats.get("spawnsDenied") +
					"§7, itemMerged=§b" + stats.get("itemMerged") +
					"§7, xpMerged=§b" + stats.get("xpMerged") +
					"§7, blockPhysicsSmoothed=§b" + stats.get("blockPhysicsSmoothed") +
					"§7, redstoneSmoothed=§b" + stats.get("redstoneSmoothed") +
					"§7, pistonsLimited=§b" + stats.get("pistonsLimited") +
					"§7, fluidsThrottled=§b" + stats.get("fluidsThrottled") +
					"§7, leavesDeferred=§b" + stats.get("leavesDeferred") +
					"§7, growthDeferred=§b" + stats.get("growthDeferred") +
					"§7, hopperBatched=§b" + stats.get("hopperBatched") +
					"§7, packetsSuppressed=§b" + stats.get("packetsSuppressed") +
					"§7 [sounds=§b" + stats.get("packetsSuppressed.sounds") +
					"§7, particles=§b" + stats.get("packetsSuppressed.particles") +
					"§7, metadata=§b" + stats.get("packetsSuppressed.metadata") +
					"§7, chunks=§b" + stats.get("packetsSuppressed.chunks") +
					"§7, spawn=§b" + stats.get("packetsSuppressed.spawn") +
					"§7]");
				boolean pktEnabled = plugin.getConfig().getBoolean("packets.enabled", false);
				// The module counts as enabled only when the config flag is set and the optimizer
				// exists and reports itself available. The parenthesised flag shows availability
				// alone.
				sender.sendMessage("§7Packets module: §b" + ((pktEnabled && packetOptimizer != null && packetOptimizer.isAvailable()) ? "enabled" : "disabled") + "§7 (ProtocolLib present=" + (packetOptimizer != null && packetOptimizer.isAvailable()) + ")");
			}
			case "trackerinfo" -> {
				if (!sender.hasPermission("kinetic.admin")) { sender.sendMessage("§cYou lack permission: kinetic.admin"); return true; }
				// Config defaults used when keys are missing: visibility off with a radius of
				// 96.0, hard freeze off with a distance of 64.0, and FOV and line of sight on.
				boolean visEnabled = plugin.getConfig().getBoolean("tracker.visibility.enabled", false);
				double visRadius = plugin.getConfig().getDouble("tracker.visibility.radius", 96.0);
				sender.sendMessage("§eTracker Visibility§7: enabled=§b" + visEnabled + "§7, radius=§b" + String.format(Locale.US, "%.1f", visRadius));
				if (visibilityService != null) {
					sender.sendMessage("§7- playersTracked=§b" + visibilityService.getPlayersTrackedCount() +
						"§7, hiddenSetSize=§b" + visibilityService.getTotalHiddenCount() +
						"§7, showOps=§b" + visibilityService.getTotalShowOps() +
						"§7, hideOps=§b" + visibilityService.getTotalHideOps());
				}
				boolean hfEnabled = plugin.getConfig().getBoolean("dab.hard-freeze.enabled", false);
				double hfDist = plugin.getConfig().getDouble("dab.hard-freeze.min-player-distance", 64.0);
				boolean fovEnabled = plugin.getConfig().getBoolean("dab.hard-freeze.fov.enabled", true);
				boolean requireLos = plugin.getConfig().getBoolean("dab.hard-freeze.fov.require-los", true);
				sender.sendMessage("§eHard Freeze§7: enabled=§b" + hfEnabled + "§7, minDist=§b" + String.format(Locale.US, "%.1f", hfDist) + "§7, FOV=§b" + fovEnabled + "§7 (LOS=" + requireLos + ")");
				// Counters are shown only when the service object exists; the config line above
				// prints either way.
				if (hardFreezeService != null) {
					sender.sendMessage("§7- aiFrozen=§b" + hardFreezeService.getAiFrozenCount() + "§7, aiUnfrozen=§b" + hardFreezeService.getAiUnfrozenCount());
				}
				// The conflict warning needs three things at once: packets enabled, far-entity
				// hiding on (default true) and tracker visibility on.
				boolean pktHideFar = plugin.getConfig().getBoolean("packets.enabled", false) && plugin.getConfig().getBoolean("packets.hide-far-entities.enabled", true);
				if (pktHideFar && visEnabled) {
					sender.sendMessage("§eGuard: §cBoth packets.hide-far-entities and tracker.visibility are enabled; may conflict (double-hiding). Consider disabling one.");
				}
			}
			case "heatmap" -> {
				if (!sender.hasPermission("kinetic.admin")) { sender.sendMessage("§cYou lack permission: kinetic.admin"); return true; }
				if (packetOptimizer == null) { sender.sendMessage("§ePacket optimizer not available."); return true; }
				
				// "export" writes JSON with a default limit of 50, and anything else shows lines
				// in chat with a default of 10. Export is tested first, so the word is never
				// parsed as a limit.
				if (args.length >= 2 && args[1].equalsIgnoreCase("export")) {
					// Export to file
					int limit = 50;
					if (args.length >= 3) {
						// A limit below 1 is raised to 1, and a non-number keeps the default:
						// "heatmap 0" shows 1 entry and "heatmap x" shows 10.
						try { limit = Math.max(1, Integer.parseInt(args[2])); } catch (NumberFormatException ignored) {}
					}
					
					List<PacketOptimizer.ChunkSuppression> entries = packetOptimizer.getTopChunkSuppressionEntries(limit);
					
					// Export to JSON file
					File outFile = new File(plugin.getDataFolder(), "heatmap.json");
					// Creates the data folder if needed; the file is overwritten on each export.
					outFile.getParentFile().mkdirs();
					try (FileWriter fw = new FileWriter(outFile, false)) {
						fw.write("[\n");
						for (int i = 0; i < entries.size(); i++) {
							var e = entries.get(i);
							// Double quotes in the world name get a backslash. A comma follows
							// every entry except the last, so three entries get commas after the
							// first two, and an empty list writes only the brackets.
							fw.write(String.format(Locale.US, "  {\"world\":\"%s\",\"cx\":%d,\"cz\":%d,\"count\":%d}%s\n",
								e.world.replace("\"","\\\""), e.cx, e.cz, e.count, (i+1<entries.size())?",":""));
						}
						fw.write("]\n");
					} catch (IOException ioe) {
						sender.sendMessage("§cFailed to write heatmap: " + ioe.getMessage());
						return true;
					}
					sender.sendMessage("§aHeatmap exported to §b" + outFile.getAbsolutePath());
				} else {
					// Show top chunks
					int limit = 10;
					if (args.length >= 2) {
						try { limit = Math.max(1, Integer.parseInt(args[1])); } catch (NumberFormatException ignored) {}
					}
					List<String> top = packetOptimizer.getTopChunkSuppressions(limit);
					// An empty result prints a single line instead of an empty header.
					if (top.isEmpty()) { sender.sendMessage("§7No chunk suppressions recorded."); return true; }
					sender.sendMessage("§eTop chunk suppressions:");
					for (String line : top) sender.sendMessage("§7- §b" + line);
				}
			}
			// Uses its own permission, kinetic.packets, rather than kinetic.admin.
			case "packets" -> {
				if (!sender.hasPermission("kinetic.packets")) { sender.sendMessage("§cYou lack permission: kinetic.packets"); return true; }
				if (args.length < 2) { sender.sendMessage("§7Usage: §b/kinetic packets <on|off>"); return true; }
				String mode = args[1].toLowerCase(Locale.ROOT);
				boolean enable;
				if (mode.equals("on")) enable = true; else if (mode.equals("off")) enable = false; else { sender.sendMessage("§7Usage: §b/kinetic packets <on|off>"); return true; }
				// The flag is set and saved before the optimizer is touched, so the choice
				// persists even when ProtocolLib is absent and the module cannot start now.
				plugin.getConfig().set("packets.enabled", enable);
				plugin.saveConfig();
				if (packetOptimizer != null && packetOptimizer.isAvailable()) {
					try {
						// Like reload and set, the module always goes through a stop before an
						// optional start, so "on" also restarts a running module.
						packetOptimizer.stop();
						if (enable) packetOptimizer.start();
						sender.sendMessage("§aPackets module " + (enable ? "enabled" : "disabled") + ".");
					} catch (Throwable t) {
						sender.sendMessage("§cFailed to toggle packets: " + t.getMessage());
					}
				} else {
					sender.sendMessage("§eProtocolLib not present; packets module requires it.");
				}
			}
			default -> sender.sendMessage("§7Unknown subcommand. Try §b/kinetic help§7");
		}
		return true;
	}

	/**
	 * Reads an int from the live config, returning def when the path is absent or holds no number.
	 */
	private int getConfigInt(String path, int def) {
		return plugin.getConfig().getInt(path, def);
	}

	/**
	 * Asks the proximity cache for the nearest-player distance and the player count in the
	 * neighbouring cells. An empty OptionalDouble prints "none" instead of a number, while the
	 * neighbour count is always shown.
	 */
	private void probeLocation(CommandSender sender, Location at, String label) {
		OptionalDouble dist = proximity.nearestPlayerDistance(at);
		int neighbors = proximity.onlinePlayersInNeighborCells(at);
		if (dist.isPresent()) {
			sender.sendMessage("§a[probe]§7 at §f" + label + "§7 nearest-player=§b" + String.format(Locale.US, "%.2f", dist.getAsDouble()) + "§7 blocks, neighbor-cells player count=§b" + neighbors);
		} else {
			sender.sendMessage("§a[probe]§7 at §f" + label + "§7 nearest-player=§bnone§7, neighbor-cells player count=§b" + neighbors);
		}
	}

	/**
	 * Scans the box Bukkit builds from these half-sizes, 32 blocks horizontally and 16 vertically,
	 * which excludes the player, and keeps the smallest squared distance. Squared distances keep
	 * the same order without a square root. Returns null when the box is empty, and the caller
	 * reports that.
	 */
	@Nullable
	private Entity findNearestEntity(Player p) {
		double best = Double.POSITIVE_INFINITY;
		Entity bestE = null;
		for (Entity e : p.getNearbyEntities(32, 16, 32)) {
			double d = e.getLocation().distanceSquared(p.getLocation());
			if (d < best) { best = d; bestE = e; }
		}
		return bestE;
	}

	/**
	 * Each branch matches one argument position of onCommand and filters its candidates by the
	 * typed prefix. Most compare lowercased text, while set, budget values and pattern samples
	 * compare as typed. Anything unmatched gets an empty list, so no suggestions appear.
	 */
	@Nullable
	@Override
	public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
		if (args.length == 1) {
			// This list must be kept in step with the switch in onCommand; a subcommand missing
			// from it still runs but is not suggested.
			List<String> base = List.of(
				"help", "probe", "probeperiod", "status", "trackerinfo", "packets", "heatmap", "reload", "set", "workerstats", "workerhealth", "workercontrol", "tickstats", "tickhealth", "tickcontrol", "budgetstats", "budgetentity", "worldbudget", "playerexempt", "stress");
			return base.stream().filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
		}
		// @nearest is offered first, then all online player names, matched case-insensitively.
		if (args.length == 2 && args[0].equalsIgnoreCase("probe")) {
			List<String> res = new ArrayList<>();
			res.add("@nearest");
			for (Player p : Bukkit.getOnlinePlayers()) res.add(p.getName());
			return res.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
		}
		if (args.length == 2 && args[0].equalsIgnoreCase("budgetentity")) {
			List<String> res = new ArrayList<>();
			for (Player p : Bukkit.getOnlinePlayers()) res.add(p.getName());
			return res.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
		}
		if (args.length == 2 && args[0].equalsIgnoreCase("workerhealth")) {
			return List.of("check", "reset").stream().filter(s -> s.startsWith(args[1].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
		}
		if (args.length == 2 && args[0].equalsIgnoreCase("workercontrol")) {
			return List.of("resetstats").stream().filter(s -> s.startsWith(args[1].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
		}
		if (args.length == 2 && args[0].equalsIgnoreCase("tickhealth")) {
			return List.of("check", "reset").stream().filter(s -> s.startsWith(args[1].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
		}
		if (args.length == 2 && args[0].equalsIgnoreCase("tickcontrol")) {
			return List.of("resetstats", "restart").stream().filter(s -> s.startsWith(args[1].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
		}
		if (args.length == 2 && args[0].equalsIgnoreCase("stress")) {
			return List.of("ai","particles","sounds","dab","visdense","path","snapshot","stop","status").stream().filter(s -> s.startsWith(args[1].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
		}
		if (args.length == 3 && args[0].equalsIgnoreCase("stress")) {
			String mode = args[1].toLowerCase(Locale.ROOT);
			if (mode.equals("ai")) {
				List<String> types = new ArrayList<>();
				// Only types that are both spawnable and alive are offered for ai, dab and
				// visdense, as lowercase names that onCommand uppercases again before valueOf.
				for (EntityType t : EntityType.values()) { if (t.isSpawnable() && t.isAlive()) types.add(t.name().toLowerCase(Locale.ROOT)); }
				return types.stream().filter(s -> s.startsWith(args[2].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
			} else if (mode.equals("dab") || mode.equals("visdense")) {
				List<String> types = new ArrayList<>();
				for (EntityType t : EntityType.values()) { if (t.isSpawnable() && t.isAlive()) types.add(t.name().toLowerCase(Locale.ROOT)); }
				return types.stream().filter(s -> s.startsWith(args[2].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
			} else if (mode.equals("stop")) {
				// These keys match the ones that stress status queries, plus "all".
				return List.of("all","ai","particles","sounds","dab-bands","vis-dense","move").stream().filter(s -> s.startsWith(args[2].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
			}
		}
		if (args.length == 2 && args[0].equalsIgnoreCase("heatmap")) {
			return List.of("export").stream().filter(s -> s.startsWith(args[1].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
		}
		if (args.length == 3 && args[0].equalsIgnoreCase("heatmap") && args[1].equalsIgnoreCase("export")) {
			// These limits are only samples; onCommand accepts any positive number.
			return List.of("10","25","50","100").stream().filter(s -> s.startsWith(args[2].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
		}
		if (args.length == 2 && args[0].equalsIgnoreCase("packets")) {
			return List.of("on","off").stream().filter(s -> s.startsWith(args[1].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
		}
		if (args.length == 2 && args[0].equalsIgnoreCase("set")) {
			// Only packet paths are suggested, matched case-sensitively; any other path can still
			// be typed by hand.
			return List.of(
				"packets.enabled",
				"packets.hide-far-entities.max-distance",
				"packets.sound-throttle.max-per-tick",
				"packets.particle-throttle.max-per-cluster",
				"packets.chunk-streaming.max-per-tick",
				"packets.chunk-streaming.prioritize-player-heading",
				"packets.metadata-rate-limit.enabled",
				"packets.metadata-rate-limit.interval-ticks"
			).stream().filter(s -> s.startsWith(args[1])).collect(Collectors.toList());
		}
		if (args.length == 2 && args[0].equalsIgnoreCase("probeperiod")) {
			// Action names are upper-case enum constants, so the typed prefix is uppercased
			// instead of lowercased.
			return actionNames().stream().filter(s -> s.startsWith(args[1].toUpperCase(Locale.ROOT))).collect(Collectors.toList());
		}
		if (args.length == 3 && args[0].equalsIgnoreCase("probeperiod")) {
			List<String> res = new ArrayList<>();
			for (Player p : Bukkit.getOnlinePlayers()) res.add(p.getName());
			return res.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(args[2].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
		}
		if (args.length == 2 && args[0].equalsIgnoreCase("worldbudget")) {
			// World names
			List<String> worlds = new ArrayList<>();
			for (World world : Bukkit.getWorlds()) worlds.add(world.getName());
			return worlds.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
		}
		if (args.length == 3 && args[0].equalsIgnoreCase("worldbudget")) {
			// Sample budget values only; any non-negative integer is accepted.
			return List.of("10", "25", "50", "100", "200").stream().filter(s -> s.startsWith(args[2])).collect(Collectors.toList());
		}
		if (args.length == 2 && args[0].equalsIgnoreCase("playerexempt")) {
			return List.of("add", "remove", "list", "pattern").stream().filter(s -> s.startsWith(args[1].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
		}
		if (args.length == 3 && args[0].equalsIgnoreCase("playerexempt")) {
			String action = args[1].toLowerCase(Locale.ROOT);
			if (action.equals("add") || action.equals("remove")) {
				List<String> players = new ArrayList<>();
				for (Player p : Bukkit.getOnlinePlayers()) players.add(p.getName());
				return players.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(args[2].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
			} else if (action.equals("pattern")) {
				return List.of("add", "remove").stream().filter(s -> s.startsWith(args[2].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
			}
		}
		if (args.length == 4 && args[0].equalsIgnoreCase("playerexempt") && args[1].equalsIgnoreCase("pattern")) {
			String patternAction = args[2].toLowerCase(Locale.ROOT);
			if (patternAction.equals("add")) {
				// Sample regex strings for adding a pattern. remove offers two fixed samples; the
				// stored patterns can be seen with playerexempt list.
				return List.of("admin.*", "mod_.+", ".*_test", "vip\\\\d+").stream().filter(s -> s.startsWith(args[3])).collect(Collectors.toList());
			} else if (patternAction.equals("remove")) {
				return List.of("admin.*", "mod_.+").stream().filter(s -> s.startsWith(args[3])).collect(Collectors.toList());
			}
		}
		if (args.length == 2 && args[0].equalsIgnoreCase("budgetstats")) {
			// Add world names for budgetstats command
			List<String> worlds = new ArrayList<>();
			for (World world : Bukkit.getWorlds()) worlds.add(world.getName());
			return worlds.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
		}
		// Empty rather than null, so no suggestions are shown for unmatched positions.
		return List.of();
	}

	/**
	 * Returns the enum constant names in declaration order; used for both usage text and tab
	 * completion.
	 */
	private List<String> actionNames() {
		List<String> list = new ArrayList<>();
		for (Action a : Action.values()) list.add(a.name());
		return list;
	}
}
