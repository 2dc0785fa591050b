package org.braretec.pufferLike;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class LifecycleTest extends ServerTest {
    @Test
    void enableWritesConfigRegistersKineticAndDisableStopsServices() throws Exception {
        start();
        assertTrue(new File(dataFolder(), "config.yml").isFile());
        assertTrue(output().contains("[PufferLike] Enabling PufferLike v"));
        assertTrue(run("kinetic").contains("Kinetic: use /kinetic help for a list of commands."));

        server.stop();
        String out = output();
        assertTrue(out.contains("Kinetic worker pool shut down complete."));
        assertTrue(out.contains("TickService shutdown completed"));
        // the plug-in's tasks are gone: further ticks run nothing of it
        assertEquals("", tick(400));
        server = null;
    }
}
