/*
 * Checks the kinetic tick commands: statistics and health after a run of ticks, reset and restart,
 * and the usage line for an unknown subcommand. It then runs the server at about ten ticks a
 * second in real time and expects the measured TPS and health to follow.
 */
package org.braretec.pufferLike;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class TickServiceTest extends ServerTest {
    @Test
    void tickCommandsReportAndControlTheTickService() throws Exception {
        start();
        tick(20);
        String stats = run("kinetic tickstats");
        assertTrue(stats.contains("Current Tick: 20 | Current TPS: 20.00 | Health: Healthy"), stats);
        assertTrue(run("kinetic tickhealth check").contains("TPS Healthy: Yes"));
        assertTrue(run("kinetic tickhealth reset").contains("TickService statistics and health status have been reset."));
        assertTrue(run("kinetic tickcontrol restart").contains("TickService has been restarted."));
        tick(5);
        stats = run("kinetic tickstats");
        // The tick count goes on from 20 to 25 across the reset and the restart, with no missed
        // ticks.
        assertTrue(stats.contains("Current Tick: 25") && stats.contains("Missed: 0 (") && stats.contains("Health: Healthy"), stats);
        assertTrue(run("kinetic tickcontrol bogus").contains("Usage: /kinetic tickcontrol <resetstats|restart>"));
    }

    @Test
    void currentTpsFollowsASlowServer() throws Exception {
        start();
        // about 10 ticks a second, long enough for every second of the 20-second history to be measured
        long end = System.currentTimeMillis() + 23_500;
        // Each pass ticks once and then sleeps 100 ms, so the rate stays a little under 10, within
        // the 1.5 tolerance.
        while (System.currentTimeMillis() < end) {
            server.tick();
            Thread.sleep(100);
        }
        String stats = run("kinetic tickstats");
        Matcher m = Pattern.compile("Current TPS: ([0-9.]+) \\| Health: (\\w+)").matcher(stats);
        assertTrue(m.find(), stats);
        assertEquals(10.0, Double.parseDouble(m.group(1)), 1.5);
        assertEquals("Unhealthy", m.group(2));
        assertTrue(output().contains("TickService: Low TPS detected"));
    }
}
