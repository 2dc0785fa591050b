package org.braretec.pufferLike;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Tameable;
import org.junit.jupiter.api.Test;

class DabTest extends ServerTest {
    private Entity entity(int id) {
        return Bukkit.getWorld("world").getEntities().stream().filter(e -> e.getEntityId() == id).findFirst().orElseThrow();
    }

    private void assertPathfind(String expected, int... ids) {
        for (int id : ids) {
            String out = run("ai pathfind " + id);
            assertTrue(out.contains("pathfind #" + id + ": " + expected), out);
        }
    }

    @Test
    void farMobsHaveTheirPathfindTargetAngerBreedAndTransformThrottled() throws Exception {
        start();
        int alex = spawn("join Alex 0 64 0");
        int near = spawn("summon ZOMBIE 4 64 0");
        int far = spawn("summon ZOMBIE 60 64 0");
        int piglin = spawn("summon ZOMBIFIED_PIGLIN 60 64 5");
        int cowA = spawn("summon COW 60 64 -5");
        int cowB = spawn("summon COW 61 64 -5");
        String[] lines = {"ai target " + far + " " + alex, "ai anger " + piglin, "breed " + cowA + " " + cowB, "ai transform " + far};
        assertPathfind("went through", near, far);
        for (String line : lines) assertTrue(run(line).contains("went through"), line);
        tick(1);
        assertPathfind("went through", near);
        assertPathfind("cancelled", far);
        for (String line : lines) assertTrue(run(line).contains("cancelled"), line);
        assertTrue(run("kinetic status").contains("pathfindCancelled=1, targetDenied=1, piglinAngerGated=1, breedDeferred=1, transformDeferred=1"));
    }

    @Test
    void periodGrowsWithDistanceToThePowerAndIsClamped() throws Exception {
        start("dab.jitter.enabled", false);
        run("join Alex 0 64 0");
        int mid = spawn("summon ZOMBIE 16 64 0"); // (16 / 8)^2 = 4 ticks
        int far = spawn("summon ZOMBIE 60 64 0"); // (60 / 8)^2 = 56, clamped to 40
        assertPathfind("went through", mid, far);
        tick(3);
        assertPathfind("cancelled", mid);
        tick(1);
        assertPathfind("went through", mid);
        assertPathfind("cancelled", far);
        tick(35);
        assertPathfind("cancelled", far);
        tick(1);
        assertPathfind("went through", far);
    }

    @Test
    void blacklistedNameTaggedTamedMobsAndPlayersAreExempt() throws Exception {
        start("dab.blacklist-entities", List.of("COW"));
        int alex = spawn("join Alex 0 64 0");
        int zombie = spawn("summon ZOMBIE 60 64 0");
        int cow = spawn("summon COW 60 64 5");
        int named = spawn("summon ZOMBIE 60 64 10");
        int wolf = spawn("summon WOLF 60 64 15");
        entity(named).setCustomName("Bob");
        ((Tameable) entity(wolf)).setTamed(true);
        assertPathfind("went through", zombie, cow, named, wolf, alex);
        assertPathfind("cancelled", zombie);
        assertPathfind("went through", cow, named, wolf, alex);
    }

    @Test
    void aWhitelistLeavesEveryOtherTypeAlone() throws Exception {
        start("dab.whitelist-entities", List.of("COW"));
        run("join Alex 0 64 0");
        int zombie = spawn("summon ZOMBIE 60 64 0");
        int cow = spawn("summon COW 60 64 5");
        assertPathfind("went through", zombie, cow, zombie);
        assertPathfind("cancelled", cow);
    }

    @Test
    void theSharedBudgetCapsActionsPerTick() throws Exception {
        start("performance.shared-budget.enabled", true, "performance.tick-budget-per-tick", 100);
        run("join Alex 0 64 0");
        int a = spawn("summon ZOMBIE 4 64 0"), b = spawn("summon ZOMBIE 5 64 0"), c = spawn("summon ZOMBIE 6 64 0");
        assertPathfind("went through", a, b); // 40 units each
        assertPathfind("cancelled", c);
        assertTrue(run("kinetic budgetstats").contains("currentBudgetUsed=80/100"));
        tick(1);
        assertPathfind("went through", c);
    }

    @Test
    void worldBudgetsCapActionsPerWorldAndTick() throws Exception {
        start("dab.per-world-budgets.enabled", true, "dab.per-world-budgets.worlds.world", 100);
        run("join Alex 0 64 0");
        int a = spawn("summon ZOMBIE 4 64 0"), b = spawn("summon ZOMBIE 5 64 0"), c = spawn("summon ZOMBIE 6 64 0");
        assertPathfind("went through", a, b);
        assertPathfind("cancelled", c);
        assertTrue(run("kinetic worldbudget world").contains("Per-world budget for world: 80/100"));
        assertTrue(run("kinetic budgetstats world").contains("Per-world budget: 80/100"));
        assertTrue(run("kinetic worldbudget world 40").contains("Per-world budget for world set to 40"));
        tick(1);
        assertPathfind("went through", c);
        assertPathfind("cancelled", a);
        assertTrue(run("kinetic worldbudget world -5").contains("Budget must be non-negative"));
        assertTrue(run("kinetic worldbudget world lots").contains("Invalid budget value: lots"));
        assertTrue(run("kinetic worldbudget mars").contains("World not found: mars"));
        assertTrue(run("kinetic worldbudget").contains("Usage: /kinetic worldbudget <world> [budget]"));
    }

    @Test
    void budgetStatsAndEntityInfoReportTheEngine() throws Exception {
        start();
        run("join Alex 0 64 0");
        int far = spawn("summon ZOMBIE 60 64 0");
        assertPathfind("went through", far);
        assertPathfind("cancelled", far);
        String stats = run("kinetic budgetstats");
        assertTrue(stats.contains("BudgetEngine: trackedEntities=1, currentBudgetUsed=0/0"));
        assertTrue(stats.contains("- PATHFIND total=1 throttled=1 ratio=100.00%"));
        assertTrue(run("kinetic budgetstats world").contains("No per-world budget (using shared budget)"));
        assertTrue(run("kinetic budgetstats mars").contains("World not found: mars"));
        assertTrue(run("kinetic budgetentity Alex").contains("BudgetEntity: target is exempt."));
        assertTrue(run("kinetic budgetentity").contains("Specify a player or run in-game."));
    }

    @Test
    void playerExemptionsByOpNameAndPattern() throws Exception {
        start("dab.player-exemptions.enabled", true);
        run("join Ops 0 64 0 op", "join Bob 5 64 0", "join vip7 9 64 0");
        String notExempt = "BudgetEntity: distNearest=0.00, currentPeriod(PATHFIND)=1";
        assertTrue(run("kinetic budgetentity Ops").contains("target is exempt"));
        assertTrue(run("kinetic budgetentity Bob").contains(notExempt));
        assertTrue(run("kinetic playerexempt add Bob").contains("Added player exemption for Bob"));
        assertTrue(run("kinetic budgetentity Bob").contains("target is exempt"));
        assertTrue(run("kinetic playerexempt list").contains("Name exemptions: [Bob]"));
        assertTrue(run("kinetic playerexempt remove Bob").contains("Removed player exemption for Bob"));
        assertTrue(run("kinetic playerexempt remove Bob").contains("Player exemption not found for Bob"));
        assertTrue(run("kinetic budgetentity vip7").contains(notExempt));
        assertTrue(run("kinetic playerexempt pattern add vip\\d+").contains("Added player exemption pattern: vip\\d+"));
        assertTrue(run("kinetic budgetentity vip7").contains("target is exempt"));
        assertTrue(run("kinetic budgetstats").contains("Player exemptions: names=0, permissions=1, patterns=1"));
        assertTrue(run("kinetic playerexempt pattern remove vip\\d+").contains("Removed player exemption pattern"));
        assertTrue(run("kinetic playerexempt pattern remove vip\\d+").contains("Pattern not found"));
        assertTrue(run("kinetic playerexempt pattern drop x").contains("Usage: /kinetic playerexempt pattern <add|remove> <regex>"));
        assertTrue(run("kinetic playerexempt").contains("Usage: /kinetic playerexempt <add|remove|list|pattern> [player]"));
        run("kinetic reload"); // the built-in exempt permission stays
        assertTrue(run("kinetic budgetstats").contains("Player exemptions: names=0, permissions=1, patterns=0"));
    }

    @Test
    void budgetStateIsDroppedOnDeathAndAfterChunkUnload() throws Exception {
        start("dab.cleanup-interval-ticks", 200);
        run("join Alex 0 64 0");
        int dies = spawn("summon ZOMBIE 60 64 0");
        int unloaded = spawn("summon ZOMBIE 60 64 40"); // chunk 3 2
        assertPathfind("went through", dies, unloaded);
        assertTrue(run("kinetic budgetstats").contains("trackedEntities=2"));
        assertTrue(run("damage " + dies + " 100").contains("died"));
        assertTrue(run("kinetic budgetstats").contains("trackedEntities=1"));
        run("unload 3 2");
        tick(199);
        assertTrue(run("kinetic budgetstats").contains("trackedEntities=1"));
        tick(1);
        assertTrue(run("kinetic budgetstats").contains("trackedEntities=0"));
    }

    @Test
    void budgetStateIdleForFiveCleanupIntervalsIsDroppedButOneThatActedAgainIsKept() throws Exception {
        start("dab.cleanup-interval-ticks", 4); // five intervals of 50 ms ticks: 1 s
        run("join Alex 0 64 0");
        int idle = spawn("summon ZOMBIE 60 64 0");
        int active = spawn("summon ZOMBIE 60 64 10");
        assertPathfind("went through", idle, active);
        Thread.sleep(700);
        tick(40); // the far period is clamped to 40 ticks
        assertPathfind("went through", active);
        Thread.sleep(700);
        tick(200); // the maintenance task runs every 200 ticks
        assertTrue(run("kinetic budgetstats").contains("trackedEntities=1"));
    }
}
