/*
 * Covers hard freeze, which turns off the AI of mobs that are far from and out of sight of players
 * until damage or targeting wakes them. It also covers per-player hiding of far entities,
 * nearest-player lookup over a grid of cells, and idle tracking by last move. Some tests read the
 * running plug-in's counters, and others build a service on their own configuration so they can
 * reload, stop or shut it down.
 */
package org.braretec.pufferLike;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import org.braretec.pufferLike.engine.HardFreezeService;
import org.braretec.pufferLike.players.IdleTracker;
import org.braretec.pufferLike.proximity.ProximityService;
import org.braretec.pufferLike.tracker.VisibilityCullingService;
import org.braretec.pufferLike.util.Exemptions;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

class TrackingTest extends ServerTest {
    @Test
    void farMobsAreFrozenOutOfSightAndWokenByDamageAndTargeting() throws Exception {
        start("dab.hard-freeze.enabled", true, "spawns.far-deny.enabled", false);
        int alex = spawn("join Alex 0 64 0"); // looking along +z
        int hit = spawn("summon ZOMBIE 80 64 0");
        int aimed = spawn("summon ZOMBIE -80 64 0");
        int seen = spawn("summon ZOMBIE 0 64 80");
        int near = spawn("summon COW 10 64 0");
        int behind = spawn("summon ZOMBIE 0 64 -80");
        tick(40);
        // 80 blocks out on Alex's sides, away from his view along +z, both zombies lose their AI
        // within 40 ticks.
        assertTrue(listed(hit).contains("ai=off"));
        assertTrue(listed(aimed).contains("ai=off"));
        assertTrue(listed(seen).contains("ai=on"));
        assertTrue(listed(near).contains("ai=on"));
        run("damage " + hit + " 1 " + alex, "ai target " + aimed + " " + alex);
        // Damage and targeting wake a frozen mob at once, with no tick in between.
        assertTrue(listed(hit).contains("ai=on"));
        assertTrue(listed(aimed).contains("ai=on"));
        tick(20);
        assertTrue(listed(hit).contains("ai=on"));
        // Three freezes (the two side zombies and the one behind) and two wakes.
        assertTrue(run("kinetic trackerinfo").contains("aiFrozen=3, aiUnfrozen=2"));
        assertTrue(listed(behind).contains("ai=off"));
        server.stop(); // disabling the plug-in gives frozen mobs their AI back
        assertTrue(listed(behind).contains("ai=on"));
        server = null;
    }

    @Test
    void hardFreezeTurnedOffOrStoppedGivesFrozenMobsTheirAiBack() throws Exception {
        start("spawns.far-deny.enabled", false);
        run("join Alex 0 64 0");
        int far = spawn("summon ZOMBIE 0 64 -80");
        Plugin plugin = Bukkit.getPluginManager().getPlugin("PufferLike");
        FileConfiguration cfg = new FileConfiguration();
        cfg.set("dab.hard-freeze.enabled", true);
        HardFreezeService freeze = new HardFreezeService(plugin, new ProximityService(plugin, cfg), new Exemptions(cfg), cfg);
        freeze.start();
        tick(40);
        assertTrue(listed(far).contains("ai=off"));
        cfg.set("dab.hard-freeze.enabled", false);
        // Reload rereads the flag; with it off, the zombie has its AI back within 20 ticks.
        freeze.reload();
        tick(20);
        assertTrue(listed(far).contains("ai=on"));

        cfg.set("dab.hard-freeze.enabled", true);
        freeze.reload();
        tick(20);
        assertTrue(listed(far).contains("ai=off"));
        freeze.stop();
        assertTrue(listed(far).contains("ai=on"));
        tick(40); // its loop is gone
        assertTrue(listed(far).contains("ai=on"));
    }

    @Test
    void farEntitiesAreHiddenPerPlayerAndShownWhenNear() throws Exception {
        start("tracker.visibility.enabled", true, "spawns.far-deny.enabled", false);
        run("join Alex 0 64 0", "join Bea 150 64 0");
        int far = spawn("summon ZOMBIE 150 64 5");
        int near = spawn("summon COW 10 64 0");
        tick(40);
        // Alex hides only the far zombie, not Bea 150 blocks off, and Bea hides only the cow 140
        // blocks from her.
        assertTrue(run("list").contains("player Alex #1 0.0 64.0 0.0 op=false hides=[" + far + "]"));
        assertTrue(run("list").contains("player Bea #2 150.0 64.0 0.0 op=false hides=[" + near + "]"));
        run("tp Alex 140 64 0");
        tick(20);
        assertTrue(run("list").contains("player Alex #1 140.0 64.0 0.0 op=false hides=[" + near + "]"));
        // After the teleport, each of the two players hides the cow. There was one show, the
        // zombie to Alex, and three hides: the zombie from Alex, then the cow from Bea and from
        // Alex.
        assertTrue(run("kinetic trackerinfo").contains("playersTracked=2, hiddenSetSize=2, showOps=1, hideOps=3"));
    }

    @Test
    void hiddenEntitiesAreShownAgainWhenVisibilityIsTurnedOff() throws Exception {
        start("spawns.far-deny.enabled", false);
        run("join Alex 0 64 0");
        int far = spawn("summon ZOMBIE 150 64 0");
        FileConfiguration cfg = new FileConfiguration();
        cfg.set("tracker.visibility.enabled", true);
        VisibilityCullingService visibility = new VisibilityCullingService(Bukkit.getPluginManager().getPlugin("PufferLike"), cfg, null);
        visibility.start();
        tick(40);
        assertTrue(run("list").contains("hides=[" + far + "]"));
        cfg.set("tracker.visibility.enabled", false);
        visibility.reload();
        tick(20);
        // Reloading with the flag off shows the hidden zombie again within 20 ticks.
        assertTrue(run("list").contains("hides=[]"));
    }

    @Test
    void nearestPlayerIsSoughtInTheNeighbourCellsOfTheSameWorldOnly() throws Exception {
        start();
        run("join Alex 0 64 0", "join Bea -40 64 0");
        Plugin plugin = Bukkit.getPluginManager().getPlugin("PufferLike");
        ProximityService proximity = new ProximityService(plugin, plugin.getConfig());
        World world = Bukkit.getWorld("world");
        // A 3-4-5 triangle: Alex at the origin is 5 blocks from (3, 4).
        assertEquals(5.0, proximity.nearestPlayerDistance(new Location(world, 3, 64, 4)).getAsDouble(), 1e-9);
        // Both players are found from the origin; Bea's cell is -2 because -40 / 32 = -1.25 rounds
        // down.
        assertEquals(2, proximity.onlinePlayersInNeighborCells(new Location(world, 0, 64, 0)));
        // 32-block cells, two cells around: x 95 is in cell 2 (Alex is in 0), x 96 in cell 3; x -128 in cell -4 (Bea is in -2), x -129 in -5
        assertEquals(95.0, proximity.nearestPlayerDistance(new Location(world, 95, 64, 0)).getAsDouble(), 1e-9);
        // Alex is only 96 blocks away but three cells off, so the search covers cells rather than
        // a radius.
        assertTrue(proximity.nearestPlayerDistance(new Location(world, 96, 64, 0)).isEmpty());
        // 88 = 128 - 40, the distance to Bea; Alex is four cells off and is not searched.
        assertEquals(88.0, proximity.nearestPlayerDistance(new Location(world, -128, 64, 0)).getAsDouble(), 1e-9);
        assertTrue(proximity.nearestPlayerDistance(new Location(world, -129, 64, 0)).isEmpty());
        // This world answers every call with its name string, so it differs from the real world at
        // the same coordinates.
        World nether = (World) Proxy.newProxyInstance(World.class.getClassLoader(), new Class<?>[] {World.class}, (p, m, a) -> "world_nether");
        assertTrue(proximity.nearestPlayerDistance(new Location(nether, 0, 64, 0)).isEmpty());
        assertEquals(0, proximity.onlinePlayersInNeighborCells(new Location(nether, 0, 64, 0)));
        proximity.shutdown();
        assertTrue(proximity.nearestPlayerDistance(new Location(world, 0, 64, 0)).isEmpty());

        // the plug-in's own cache follows teleports and quits
        run("tp Bea 300 64 0");
        // Bea at 300 is out of Alex's cells, which leaves Alex as the only one counted.
        assertTrue(run("sudo Alex kinetic probe").contains("neighbor-cells player count=1"));
        run("tp Bea 10 64 0", "quit Alex");
        // Bea, back near the origin, counts only herself once Alex has quit.
        assertTrue(run("sudo Bea kinetic probe").contains("neighbor-cells player count=1"));
    }

    @Test
    void playersAreIdleAfterTheThresholdSinceTheirLastMove() throws Exception {
        start();
        run("join Early 0 64 0");
        Plugin plugin = Bukkit.getPluginManager().getPlugin("PufferLike");
        // A fresh tracker registered after Early joined, so it never saw Early.
        IdleTracker idle = new IdleTracker(plugin);
        Bukkit.getPluginManager().registerEvents(idle, plugin);
        tick(5);
        run("join Alex 0 64 0");
        Player alex = Bukkit.getPlayerExact("Alex");
        assertFalse(idle.isIdle(Bukkit.getPlayerExact("Early"), 10_000, 1)); // never seen: not idle
        // Alex joined at tick 5; with a threshold of 10 he is idle from 200 ticks after that, not
        // at 199.
        assertFalse(idle.isIdle(alex, 5 + 199, 10));
        assertTrue(idle.isIdle(alex, 5 + 200, 10));
        tick(100);
        // The teleport at tick 105 counts as a move, so the 200 ticks start over from there.
        run("tp Alex 1 64 1");
        assertFalse(idle.isIdle(alex, 105 + 199, 10));
        assertTrue(idle.isIdle(alex, 105 + 200, 10));
        run("quit Alex");
        assertFalse(idle.isIdle(alex, 100_000, 10));
    }
}
