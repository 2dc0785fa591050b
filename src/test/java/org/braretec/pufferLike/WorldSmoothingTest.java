/*
 * Checks that block updates and hoppers are smoothed: each command's reply must say whether the
 * change went through or was cancelled, and kinetic status must count each smoothing. The tests
 * cover a per-block physics cooldown, one piston move per tick, and fluid and redstone throttling.
 * They also cover deferral of growth and leaf decay far from players, and hopper batching, pickup
 * radius and a shared per-tick budget.
 */
package org.braretec.pufferLike;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WorldSmoothingTest extends ServerTest {
    private void expect(String result, String... lines) {
        for (String line : lines) {
            String out = run(line);
            assertTrue(out.contains(result), line + " -> " + out);
        }
    }

    @Test
    void blockChurnIsSmoothedAndFarGrowthDeferred() throws Exception {
        start("blocks.physics-cooldown-ticks", 3, "blocks.pistons.limit-per-tick", 1);
        run("join Alex 0 64 0");
        // a source spreads to all its sides in one tick
        expect("went through", "block physics 1 64 1", "block flow 2 64 2", "block flow 2 64 2", "block extend 5 64 5");
        // The physics update is still inside the 3-tick cooldown, and the retract is a second
        // piston move this tick, over the limit of 1.
        expect("cancelled", "block physics 1 64 1", "block retract 6 64 6");
        expect("new current 15", "block redstone 1 64 3");
        expect("new current 0", "block redstone 1 64 3");
        tick(1);
        expect("cancelled", "block flow 2 64 2");
        tick(2);
        // Three ticks after the first events, the cooldown and the per-tick limits let all three
        // through.
        expect("went through", "block physics 1 64 1", "block flow 2 64 2", "block retract 6 64 6");
        expect("cancelled", "block leaves 200 64 0", "block grow 200 64 0", "block tree 0 64 200");
        expect("went through", "block leaves 60 64 0", "block grow 60 64 0", "block tree 0 64 60");
        assertTrue(run("kinetic status").contains("blockPhysicsSmoothed=1, redstoneSmoothed=1, pistonsLimited=1, fluidsThrottled=1, leavesDeferred=1, growthDeferred=2"));
    }

    @Test
    void hoppersAreBatchedKeptToTheirPickupRadiusAndToTheSharedBudget() throws Exception {
        start();
        run("join Alex 0 64 0");
        expect("went through", "hopper 0 64 0 move");
        expect("cancelled", "hopper 0 64 0 move");
        tick(3);
        expect("cancelled", "hopper 0 64 0 move");
        tick(1);
        expect("went through", "hopper 0 64 0 move");
        int far = spawn("drop STONE 1 10 64 10");
        int near = spawn("drop DIRT 1 3.5 64.5 3.5");
        expect("cancelled", "hopper 0 64 0 pickup " + far);
        expect("went through", "hopper 3 64 3 pickup " + near);
        expect("cancelled", "hopper 3 64 3 pickup " + near);

        run("kinetic set performance.shared-budget.enabled true", "kinetic set performance.tick-budget-per-tick 2");
        tick(1);
        expect("went through", "hopper 10 64 10 move", "hopper 20 64 20 move");
        expect("cancelled", "hopper 30 64 30 move");
        tick(1);
        run("kinetic set performance.priorities.HOPPERS 2");
        // With the HOPPERS priority set to 2, only one hopper fits in this tick instead of two.
        expect("went through", "hopper 40 64 40 move");
        expect("cancelled", "hopper 50 64 50 move");
        // Six cancellations in all, including the far pickup and the budget refusals, are each
        // counted as batched.
        assertTrue(run("kinetic status").contains("hopperBatched=6"));
    }
}
