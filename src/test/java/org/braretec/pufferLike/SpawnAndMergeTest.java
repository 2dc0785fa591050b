/*
 * Drives spawn limits and merging through text commands on a test server and checks the replies.
 * Natural spawns far from players or past a per-chunk cap are aborted. Items and xp orbs lying
 * close together merge under a hologram that shows the count, styled by configuration. With entity
 * merging on, mobs stack when they spawn and come apart on lethal damage.
 */
package org.braretec.pufferLike;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class SpawnAndMergeTest extends ServerTest {
    @Test
    void farSpawnsAreDeniedAndEachCategoryIsCappedPerChunk() throws Exception {
        start("spawns.per-chunk-soft-cap.MONSTER", 2, "spawns.per-chunk-soft-cap.CREATURE", 1);
        run("join Alex 0 64 0");
        assertTrue(run("summon ZOMBIE 200 64 0 natural").contains("Natural spawn of ZOMBIE aborted"));
        assertTrue(run("summon ZOMBIE 200 64 0").contains("Spawned ZOMBIE")); // commands, eggs, breeding and plug-ins are left alone
        // Chunk 0 0 now holds a natural zombie and one from a command, which fills the monster cap
        // of 2, so command spawns count toward the cap.
        assertTrue(run("summon ZOMBIE 2 64 2 natural", "summon ZOMBIE 3 64 3").contains("Spawned ZOMBIE"));
        assertTrue(run("summon ZOMBIE 4 64 4 natural").contains("aborted"));
        assertTrue(run("summon ZOMBIE 4 64 4").contains("Spawned ZOMBIE"));
        assertTrue(run("summon COW 5 64 5 natural").contains("Spawned COW"));
        assertTrue(run("summon BAT 6 64 6 natural").contains("aborted")); // ambient counts as a creature
        // The squid passes although the cow has filled the creature cap, so it is not counted as a
        // creature.
        assertTrue(run("summon SQUID 7 64 7 natural").contains("Spawned SQUID"));
        assertTrue(run("summon ZOMBIE 20 64 4 natural").contains("Spawned ZOMBIE")); // chunk 1 0
        // The three denials are the far zombie, the third natural zombie in chunk 0 0 and the bat.
        assertTrue(run("kinetic status").contains("spawnsDenied=3"));
    }

    @Test
    void nearbyItemsAndXpMergeWithACountHologram() throws Exception {
        start();
        run("join Alex 0 64 0");
        int first = spawn("drop STONE 10 1 64 1");
        int second = spawn("drop STONE 5 2 64 1");
        int dirt = spawn("drop DIRT 1 2 64 2");
        // Merging waits for ticks: after two, the first stack's 10 stone have joined the second,
        // 10 + 5 = 15, and the dirt stays apart.
        tick(2);
        assertFalse(run("list").contains("#" + first + " "));
        assertTrue(listed(second).contains("amount=15"));
        assertTrue(listed(dirt).contains("amount=1"));
        assertFalse(listed(dirt).contains("passengers"));
        String stand = listed(second).replaceAll(".*passengers=\\[#(\\d+)].*", "$1");
        // The hologram is a stand at the stack's position, riding it and named with the count.
        assertTrue(listed(Integer.parseInt(stand)).contains("ARMOR_STAND 2.0 64.0 1.0 ai=on name=\"x15\" vehicle=#" + second));

        int orb = spawn("xp 5 1 64 8");
        // Unlike items, the second orb merges as it spawns, not on a tick.
        assertTrue(run("xp 4 2 64 8").contains("did not stay"));
        tick(1);
        assertTrue(listed(orb).matches(".*passengers=\\[#\\d+] xp=9"));
        assertTrue(run("list").contains("name=\"9 xp\" vehicle=#" + orb));
        assertTrue(run("kinetic status").contains("itemMerged=1, xpMerged=1"));

        assertTrue(run("pickup Alex " + second).contains("picked up"));
        assertTrue(run("despawn " + dirt).contains("despawned"));
        tick(200); // the stand of the picked-up item is pruned
        assertFalse(run("list").contains("name=\"x15\""));
    }

    @Test
    void hologramsFollowTheirFormatsAndStyles() throws Exception {
        start("merging.items.allow-oversize", true, "merging.items.max-entity-stack", 5000,
                "merging.items.hologram.format-style", "compact",
                "merging.items.hologram.per-material.DIRT", "{amount} of {material}",
                "merging.xp.max-orb-size", 5000, "merging.xp.hologram.format-style", "thousands",
                "merging.entities.enabled", true, "merging.entities.show-name", false,
                "merging.entities.hologram.per-type.ZOMBIE", "{type} x{amount}");
        run("join Alex 0 64 0");
        run("drop STONE 1000 1 64 1", "drop STONE 500 2 64 1", "drop DIRT 2 8 64 8", "drop DIRT 3 9 64 8", "xp 1000 1 64 -8", "xp 234 2 64 -8");
        run("summon ZOMBIE 20 64 20", "summon ZOMBIE 21 64 20");
        tick(2);
        String list = run("list");
        // 1000 + 500 stone in compact style gives x1.5k, 2 + 3 dirt through its template gives 5
        // of Dirt, and 1000 + 234 xp in thousands style gives 1,234 xp.
        for (String name : new String[] {"x1.5k", "5 of Dirt", "1,234 xp", "Zombie x2"}) {
            assertTrue(list.contains("name=\"" + name + "\""), name + " in\n" + list);
        }
    }

    @Test
    void mobsStackOnSpawnAndUnstackOnLethalDamage() throws Exception {
        start("merging.entities.enabled", true);
        run("join Alex 0 64 0");
        int zombie = spawn("summon ZOMBIE 10 64 0");
        assertTrue(run("summon ZOMBIE 12 64 0").contains("did not stay"));
        int cow = spawn("summon COW 11 64 0");
        int rex = spawn("summon ZOMBIE 30 64 0");
        Bukkit.getWorld("world").getEntities().stream().filter(e -> e.getEntityId() == rex).findFirst().orElseThrow().setCustomName("Rex");
        assertTrue(run("summon ZOMBIE 31 64 0").contains("Spawned ZOMBIE")); // a mob a player named is no stack
        tick(1);
        assertTrue(listed(rex).contains("name=\"Rex\""));
        assertTrue(listed(zombie).contains("name=\"Zombie x2\" passengers="));
        assertFalse(listed(cow).contains("name="));
        // Lethal damage to the stack of 2 is cancelled. Two ticks later it has no label and no
        // stand, so it is a single mob again and the next hit kills it.
        assertTrue(run("damage " + zombie + " 100").contains("cancelled"));
        tick(2);
        assertFalse(listed(zombie).contains("name="));
        assertFalse(run("list").contains("ARMOR_STAND"));
        assertTrue(run("damage " + zombie + " 100").contains("died"));
    }
}
