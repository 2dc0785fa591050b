package org.braretec.pufferLike;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/** Runs the plug-in on the stand-in server, as the start does, and reads what the console prints. */
abstract class ServerTest {
    @TempDir
    Path dir;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    StandInServer server;

    File dataFolder() { return dir.resolve("plugins/PufferLike").toFile(); }

    /** Starts the server with the default config.yml, changed by path/value pairs. */
    void start(Object... settings) throws Exception {
        if (settings.length > 0) {
            FileConfiguration cfg = new FileConfiguration();
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
                cfg.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            for (int i = 0; i < settings.length; i += 2) cfg.set((String) settings[i], settings[i + 1]);
            cfg.save(new File(dataFolder(), "config.yml"));
        }
        server = new StandInServer(dir.toFile(), new PrintStream(buffer, true, StandardCharsets.UTF_8));
        server.start();
    }

    /** Runs console lines and returns what they printed. */
    String run(String... lines) {
        int from = output().length();
        for (String line : lines) server.execute(line);
        return output().substring(from);
    }

    /** Lets ticks pass and returns what was printed meanwhile. */
    String tick(int ticks) {
        int from = output().length();
        server.tick(ticks);
        return output().substring(from);
    }

    String output() { return buffer.toString(StandardCharsets.UTF_8); }

    /** Runs a line that spawns or joins something and returns the entity id it printed. */
    int spawn(String line) {
        Matcher m = Pattern.compile("#(\\d+)").matcher(run(line));
        if (!m.find()) throw new AssertionError("no entity id printed by " + line);
        return Integer.parseInt(m.group(1));
    }

    /** The console line of 'list' that describes an entity. */
    String listed(int id) {
        return run("list").lines().filter(l -> l.startsWith("#" + id + " ") || l.contains(" #" + id + " ")).findFirst().orElse("");
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }
}
