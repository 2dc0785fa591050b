package org.braretec.pufferLike;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class CommandTest extends ServerTest {
    @Test
    void helpListsTheSubcommandsAndUnknownOnesPointToIt() throws Exception {
        start();
        String help = run("kinetic help");
        assertTrue(help.contains("Kinetic commands:"));
        assertTrue(help.contains("- /kinetic stress <ai|particles|sounds|dab|visdense|path|snapshot|stop|status>"));
        assertEquals(21, help.lines().count());
        assertTrue(run("kinetic frobnicate").contains("Unknown subcommand. Try /kinetic help"));
    }

    @Test
    void statusShowsTheCacheTpsAndCounters() throws Exception {
        start();
        String status = run("kinetic status");
        assertTrue(status.contains("Proximity cache active. CellSize=32, NeighborRadiusCells=2"));
        assertTrue(status.contains("TPS(1m)=20.00"));
        assertTrue(status.contains("pathfindCancelled=0, targetDenied=0"));
        assertTrue(status.contains("[sounds=0, particles=0, metadata=0, chunks=0, spawn=0]"));
        assertTrue(status.contains("Packets module: disabled (ProtocolLib present=false)"));
    }

    @Test
    void probeMeasuresTheNearestPlayerAtSelfAPlayerOrTheNearestEntity() throws Exception {
        start();
        run("join Alex 0 64 0", "join Bea 30 64 40");
        spawn("summon COW 3 64 4");
        assertTrue(run("sudo Alex kinetic probe").contains("[to Alex] [probe] at self nearest-player=0.00 blocks, neighbor-cells player count=2"));
        assertTrue(run("sudo Alex kinetic probe Bea").contains("at player:Bea nearest-player=0.00"));
        assertTrue(run("sudo Alex kinetic probe @nearest").contains("at entity:COW nearest-player=5.00"));
        assertTrue(run("sudo Alex kinetic probe Nobody").contains("Target not found: Nobody"));
        assertTrue(run("kinetic probe").contains("Only players can use probe without a target."));
        run("tp Alex 500 64 500");
        assertTrue(run("sudo Alex kinetic probe @nearest").contains("No nearby entities found."));
        assertTrue(run("sudo Alex kinetic probe").contains("nearest-player=0.00"));
    }

    @Test
    void probePeriodComputesTheActionPeriodForAPlayer() throws Exception {
        start();
        run("join Alex 0 64 0");
        assertTrue(run("kinetic probeperiod PATHFIND Alex").contains("[budget] action=PATHFIND period=1 ticks, nextAllowedTick=0"));
        assertTrue(run("kinetic probeperiod jump Alex").contains("Unknown action. Valid: PATHFIND, TARGET, BREED, REPLENISH, ANGER"));
        assertTrue(run("kinetic probeperiod TARGET").contains("You must specify a player when using from console."));
        assertTrue(run("kinetic probeperiod").contains("Usage: /kinetic probeperiod <ACTION> [player]"));
    }

    @Test
    void workerCommandsReportAndResetThePool() throws Exception {
        start();
        String stats = run("kinetic workerstats");
        assertTrue(stats.contains("=== WorkerPool Statistics ==="));
        assertTrue(stats.contains("Thread Pool: 0/8 threads (0 active), queue: 0/100 (0.0% full)"));
        assertTrue(stats.contains("Health: Healthy"));
        assertTrue(run("kinetic workerhealth check").contains("Status: Healthy"));
        assertTrue(run("kinetic workerhealth reset").contains("WorkerPool health status has been reset to healthy."));
        assertTrue(run("kinetic workercontrol resetstats").contains("WorkerPool statistics have been reset."));
        assertTrue(run("kinetic workercontrol pause").contains("Usage: /kinetic workercontrol <resetstats>"));
        assertTrue(run("kinetic workerhealth").contains("Usage: /kinetic workerhealth <check|reset>"));
    }

    @Test
    void packetsToggleSavesTheSettingButTheModuleAndHeatmapNeedProtocolLib() throws Exception {
        start();
        assertTrue(run("kinetic packets on").contains("ProtocolLib not present; packets module requires it."));
        assertTrue(Files.readString(new File(dataFolder(), "config.yml").toPath()).contains("enabled: true"));
        assertTrue(run("kinetic status").contains("Packets module: disabled"));
        assertTrue(run("kinetic packets maybe").contains("Usage: /kinetic packets <on|off>"));
        assertTrue(run("kinetic heatmap export 5").contains("Packet optimizer not available."));
    }

    @Test
    void trackerInfoShowsVisibilityAndHardFreezeSettings() throws Exception {
        start("tracker.visibility.enabled", true, "packets.enabled", true);
        String info = run("kinetic trackerinfo");
        assertTrue(info.contains("Tracker Visibility: enabled=true, radius=96.0"));
        assertTrue(info.contains("- playersTracked=0, hiddenSetSize=0, showOps=0, hideOps=0"));
        assertTrue(info.contains("Hard Freeze: enabled=false, minDist=64.0, FOV=true (LOS=true)"));
        assertTrue(info.contains("Guard: Both packets.hide-far-entities and tracker.visibility are enabled"));
        assertTrue(output().contains("WARNING: [PufferLike] Both packets.hide-far-entities and tracker.visibility are enabled"));
    }

    @Test
    void setChangesTheSavedConfigAndReloadReadsItAgain() throws Exception {
        start();
        assertTrue(run("kinetic set merging.xp.max-orb-size 20").contains("Set merging.xp.max-orb-size = 20"));
        assertTrue(Files.readString(new File(dataFolder(), "config.yml").toPath()).contains("max-orb-size: 20"));
        assertTrue(run("kinetic set merging.xp.enabled 5").contains("Type mismatch. Existing type is Boolean, but provided value looks like Integer. No change made."));
        assertTrue(run("kinetic set some.new.path hello").contains("Warning: Unknown config path some.new.path. Creating it."));
        assertTrue(run("kinetic set spawns.far-deny.min-player-dist 50.5").contains("Set spawns.far-deny.min-player-dist = 50.5"));
        assertTrue(run("kinetic set x").contains("Usage: /kinetic set <path> <value>"));
        String reload = run("kinetic reload");
        assertTrue(reload.contains("BudgetEngine configuration reloaded successfully."));
        assertTrue(reload.contains("Config reloaded (including BudgetEngine settings)."));
        assertTrue(run("kinetic trackerinfo").contains("Tracker Visibility: enabled=false"));
    }

    @Test
    void stressModesRunAsAPlayerAndStop() throws Exception {
        start();
        run("join Alex 0 64 0 op");
        assertTrue(run("kinetic stress status").contains("Run stress commands in-game as a player."));
        assertTrue(run("sudo Alex kinetic stress ai ZOMBIE 3 60 8").contains("AI swarm started for 60s."));
        assertTrue(tick(1).contains("[to Alex] [stress] AI swarm spawned: 3 of type ZOMBIE"));
        assertEquals(3, run("list").lines().filter(l -> l.contains(" ZOMBIE ")).count());
        assertTrue(run("sudo Alex kinetic stress status").contains("running: ai=true, particles=false"));
        run("sudo Alex kinetic stress particles 2 3 5 1", "sudo Alex kinetic stress sounds 2 3 5 1");
        tick(5);
        assertTrue(run("list").contains("world: particles=180 sounds=6"));
        assertTrue(run("sudo Alex kinetic stress snapshot").contains("Snapshot written to"));
        assertTrue(Files.readString(new File(dataFolder(), "tracker_snapshot.json").toPath()).contains("\"aiFrozen\": 0"));
        assertTrue(run("sudo Alex kinetic stress stop").contains("[stress] stopped."));
        tick(1);
        assertFalse(run("list").contains(" ZOMBIE "));
        assertTrue(run("sudo Alex kinetic stress ai NOTAMOB 1 1").contains("Error: No enum constant"));
        assertTrue(run("sudo Alex kinetic stress dab ZOMBIE 1 1 x,y").contains("No valid radii provided."));
        assertTrue(run("sudo Alex kinetic stress warp").contains("Unknown stress mode."));
    }

    @Test
    void tabCompletionOffersSubcommandsAndTheirArguments() throws Exception {
        start();
        run("join Alex 0 64 0");
        assertTrue(run("complete kinetic st").contains("Completions: status, stress"));
        assertTrue(run("complete kinetic probe ").contains("Completions: @nearest, Alex"));
        assertTrue(run("complete kinetic probeperiod pa").contains("Completions: PATHFIND"));
        assertTrue(run("complete kinetic stress ai z").contains("Completions: zombie, zombified_piglin"));
        assertTrue(run("complete kinetic budgetstats w").contains("Completions: world"));
        assertTrue(run("complete kinetic playerexempt pattern ").contains("Completions: add, remove"));
    }

    @Test
    void adminSubcommandsNeedThePermissionWhichOpsHaveByDefault() throws Exception {
        start();
        run("join Bob 0 64 0", "join Ops 5 64 5 op");
        for (String sub : new String[] {"workerstats", "tickstats", "budgetstats", "trackerinfo", "heatmap", "reload", "set a b", "worldbudget world", "playerexempt list", "stress status"}) {
            assertTrue(run("sudo Bob kinetic " + sub).contains("[to Bob] You lack permission: kinetic.admin"), sub);
        }
        assertTrue(run("sudo Bob kinetic packets on").contains("You lack permission: kinetic.packets"));
        assertTrue(run("sudo Ops kinetic workerstats").contains("[to Ops] === WorkerPool Statistics ==="));
        assertTrue(run("sudo Bob kinetic status").contains("[to Bob] Kinetic: Proximity cache active."));
    }
}
