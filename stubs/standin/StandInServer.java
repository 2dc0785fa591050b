// Stand-in for a Paper server: loads the plug-in that plugin.yml names, ticks 20 times a second, and runs console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.destroystokyo.paper.event.entity.EntityPathfindEvent;
import com.destroystokyo.paper.event.entity.PreCreatureSpawnEvent;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.PigZombie;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.entity.PigZombieAngerEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInServer implements Server {
    private static final String END_OF_INPUT = "\u0000end";

    final PrintStream out;
    private final File workDir;
    private final Logger logger = Logger.getAnonymousLogger();
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInWorld world = new StandInWorld(this, "world");
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final ArrayDeque<Long> tickTimes = new ArrayDeque<>();
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { out.println(strip(message)); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean isOp() { return true; }
        @Override public boolean hasPermission(String name) { return true; }
    };
    private volatile int currentTick;
    private JavaPlugin plugin;
    private String pluginVersion;

    /** A server whose plug-ins keep their data under workDir/plugins, printing to out. */
    public StandInServer(File workDir, PrintStream out) {
        this.workDir = workDir;
        this.out = out;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String level = r.getLevel() == Level.INFO ? "" : r.getLevel() + ": ";
                out.println(level + r.getMessage() + (r.getThrown() != null ? " (" + r.getThrown() + ")" : ""));
            }

            @Override public void flush() { out.flush(); }
            @Override public void close() {}
        });
    }

    static String strip(String message) { return message.replaceAll("§.", ""); }

    /** Loads the plug-in named by plugin.yml, as a server does, and enables it. */
    public void start() throws IOException, ReflectiveOperationException {
        Bukkit.setServer(this);
        ClassLoader loader = StandInServer.class.getClassLoader();
        FileConfiguration description = new FileConfiguration();
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("plugin.yml not found");
            description.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String name = description.getString("name", null);
        pluginVersion = description.getString("version", "");
        plugin = (JavaPlugin) Class.forName(description.getString("main", null), true, loader).getConstructor().newInstance();
        plugin.init(this, name, new File(workDir, "plugins/" + name));
        ConfigurationSection declared = description.getConfigurationSection("commands");
        if (declared != null) for (String command : declared.getKeys(false)) commands.put(command.toLowerCase(Locale.ROOT), new PluginCommand(command, plugin));
        ConfigurationSection perms = description.getConfigurationSection("permissions");
        if (perms != null) {
            for (String perm : perms.getKeys(false)) {
                PermissionDefault def = PermissionDefault.valueOf(perms.getString(perm + ".default", "op").toUpperCase(Locale.ROOT));
                pluginManager.addPermission(new Permission(perm, perms.getString(perm + ".description", ""), def));
            }
        }
        pluginManager.addPlugin(plugin);
        plugin.getLogger().info("Enabling " + name + " v" + pluginVersion);
        plugin.onEnable();
        out.println("Done! Type console lines; 'stop' ends the server.");
    }

    public void stop() {
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + pluginVersion);
        plugin.onDisable();
        scheduler.cancelTasks(plugin);
        out.println("Server stopped.");
    }

    /** One server tick: the tick counter moves on, and due tasks run. */
    public void tick() {
        long now = System.nanoTime();
        synchronized (tickTimes) {
            tickTimes.addLast(now);
            while (now - tickTimes.peekFirst() > 900_000_000_000L) tickTimes.pollFirst();
        }
        currentTick++;
        scheduler.runDue(currentTick);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    @Override public int getCurrentTick() { return currentTick; }

    /** Ticks per second over the last 1, 5 and 15 minutes (over the time since start while that is shorter). */
    @Override
    public double[] getTPS() {
        long now = System.nanoTime();
        long[] windows = {60, 300, 900};
        double[] tps = new double[windows.length];
        synchronized (tickTimes) {
            for (int i = 0; i < windows.length; i++) {
                long from = now - windows[i] * 1_000_000_000L;
                long first = -1;
                int count = 0;
                for (long t : tickTimes) {
                    if (t < from) continue;
                    if (count++ == 0) first = t;
                }
                tps[i] = count < 2 ? 20.0 : Math.min(20.0, (count - 1) * 1e9 / (tickTimes.peekLast() - first));
            }
        }
        return tps;
    }

    @Override public StandInPluginManager getPluginManager() { return pluginManager; }
    @Override public StandInScheduler getScheduler() { return scheduler; }
    @Override public List<World> getWorlds() { return List.of(world); }
    @Override public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    @Override public Player getPlayerExact(String name) { return players.get(name); }
    @Override public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }
    @Override public Logger getLogger() { return logger; }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Entity getEntity(UUID id) {
        return world.entities.values().stream().filter(e -> e.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** Whether a sender holds a permission by its declared default (undeclared ones default to op). */
    boolean hasPermission(boolean op, String name) {
        Permission perm = pluginManager.getPermission(name);
        return (perm == null ? PermissionDefault.OP : perm.getDefault()).getValue(op);
    }

    private void say(String line) { out.println(line); }

    /** Runs one console line on the main thread, between ticks. */
    public void execute(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            if (!runLine(w, line.stripLeading())) {
                say("Unknown line. Lines: <plug-in command>, sudo, complete, join, quit, tp, summon, drop, xp, ai, breed, damage, pickup, despawn, block, hopper, unload, wait, list, stop");
            }
        } catch (RuntimeException e) {
            say("Error: " + e);
        }
    }

    private boolean runLine(String[] w, String line) {
        if (dispatch(console, line)) return true;
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "sudo" -> {
                if (!dispatch(player(w[1]), line.split("\\s+", 3)[2])) say("Unknown command.");
            }
            case "complete" -> complete(line.substring("complete".length()).stripLeading());
            case "join" -> {
                if (players.containsKey(w[1])) { say(w[1] + " is already online"); return true; }
                Player p = world.join(w[1], at(w, 2));
                StandInEntity.of(p).op = w.length > 5 && w[5].equalsIgnoreCase("op");
                players.put(w[1], p);
                pluginManager.callEvent(new PlayerJoinEvent(p));
                say(w[1] + " joined the game (#" + p.getEntityId() + ")");
            }
            case "quit" -> {
                Player p = player(w[1]);
                pluginManager.callEvent(new PlayerQuitEvent(p));
                StandInEntity.of(p).online = false;
                StandInEntity.of(p).remove();
                players.remove(w[1]);
                say(w[1] + " left the game");
            }
            case "tp" -> say(player(w[1]).teleport(at(w, 2)) ? "Teleported " + w[1] : "Teleport of " + w[1] + " cancelled");
            case "summon" -> {
                EntityType type = EntityType.valueOf(w[1].toUpperCase(Locale.ROOT));
                Location loc = at(w, 2);
                boolean natural = w.length > 5 && w[5].equalsIgnoreCase("natural");
                if (natural) {
                    PreCreatureSpawnEvent pre = new PreCreatureSpawnEvent(loc, type);
                    pluginManager.callEvent(pre);
                    if (pre.shouldAbortSpawn() || pre.isCancelled()) { say("Natural spawn of " + type + " aborted"); return true; }
                }
                spawned(world.spawn(loc, type, e -> {}, natural ? SpawnReason.NATURAL : SpawnReason.COMMAND));
            }
            case "drop" -> spawned(world.spawn(at(w, 3), EntityType.ITEM,
                    e -> ((Item) e).setItemStack(new ItemStack(Material.valueOf(w[1].toUpperCase(Locale.ROOT)), Integer.parseInt(w[2]))), SpawnReason.CUSTOM));
            case "xp" -> spawned(world.spawn(at(w, 2), EntityType.EXPERIENCE_ORB, e -> ((ExperienceOrb) e).setExperience(Integer.parseInt(w[1])), SpawnReason.CUSTOM));
            case "ai" -> {
                Entity e = entity(w[2]);
                Entity target = w.length > 3 ? entity(w[3]) : null;
                Event event = switch (w[1].toLowerCase(Locale.ROOT)) {
                    case "pathfind" -> new EntityPathfindEvent(e);
                    case "target" -> new EntityTargetEvent(e);
                    case "anger" -> new PigZombieAngerEvent((PigZombie) e);
                    case "transform" -> new EntityTransformEvent(e);
                    default -> throw new IllegalArgumentException("ai takes pathfind, target, anger or transform");
                };
                boolean allowed = fire(event);
                if (allowed && event instanceof EntityTargetEvent && e instanceof Mob mob) mob.setTarget((LivingEntity) target);
                say(w[1] + " #" + e.getEntityId() + ": " + (allowed ? "went through" : "cancelled"));
            }
            case "breed" -> {
                boolean allowed = fire(new EntityBreedEvent(null, (LivingEntity) entity(w[1]), (LivingEntity) entity(w[2])));
                say("breed #" + w[1] + " #" + w[2] + ": " + (allowed ? "went through" : "cancelled"));
            }
            case "damage" -> damage(w);
            case "pickup" -> {
                Item item = (Item) entity(w[2]);
                boolean allowed = fire(new EntityPickupItemEvent(player(w[1]), item));
                if (allowed) item.remove();
                say("pickup #" + w[2] + " by " + w[1] + ": " + (allowed ? "picked up" : "cancelled"));
            }
            case "despawn" -> {
                Item item = (Item) entity(w[1]);
                boolean allowed = fire(new ItemDespawnEvent(item));
                if (allowed) item.remove();
                say("despawn #" + w[1] + ": " + (allowed ? "despawned" : "cancelled"));
            }
            case "block" -> block(w);
            case "hopper" -> {
                StandInHopper hopper = new StandInHopper(world.getBlockAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])));
                Event event = w[4].equalsIgnoreCase("pickup")
                        ? new InventoryPickupItemEvent(hopper, (Item) entity(w[5]))
                        : new InventoryMoveItemEvent(hopper);
                say("hopper " + w[4] + ": " + (fire(event) ? "went through" : "cancelled"));
            }
            case "unload" -> {
                pluginManager.callEvent(new ChunkUnloadEvent(world.getChunkAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]))));
                say("Chunk " + w[1] + " " + w[2] + " unloaded");
            }
            case "list" -> list();
            default -> { return false; }
        }
        return true;
    }

    private boolean dispatch(CommandSender sender, String line) {
        String[] w = line.trim().split("\\s+");
        PluginCommand command = commands.get(w[0].toLowerCase(Locale.ROOT));
        if (command == null || command.getExecutor() == null) return false;
        try {
            command.getExecutor().onCommand(sender, command, w[0], Arrays.copyOfRange(w, 1, w.length));
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Command '" + line + "' failed", e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    private void complete(String line) {
        String[] w = line.split(" ", -1);
        PluginCommand command = commands.get(w[0].toLowerCase(Locale.ROOT));
        if (command == null || command.getTabCompleter() == null) { say("No completions"); return; }
        List<String> options = command.getTabCompleter().onTabComplete(console, command, w[0], Arrays.copyOfRange(w, 1, w.length));
        say("Completions: " + String.join(", ", options));
    }

    private boolean fire(Event event) {
        pluginManager.callEvent(event);
        return !(event instanceof Cancellable c && c.isCancelled());
    }

    private void spawned(Entity e) {
        say(e.isValid() ? "Spawned " + e.getType() + " #" + e.getEntityId()
                : e.getType() + " #" + e.getEntityId() + " did not stay in the world (cancelled or merged)");
    }

    private void damage(String[] w) {
        LivingEntity target = (LivingEntity) entity(w[1]);
        double amount = Double.parseDouble(w[2]);
        EntityDamageEvent event = w.length > 3 ? new EntityDamageByEntityEvent(entity(w[3]), target, amount) : new EntityDamageEvent(target, amount);
        if (!fire(event)) { say("damage #" + w[1] + ": cancelled"); return; }
        double health = target.getHealth() - event.getFinalDamage();
        if (health > 0) {
            target.setHealth(health);
            say("damage #" + w[1] + ": health now " + health);
            return;
        }
        target.setHealth(0.0);
        pluginManager.callEvent(new EntityDeathEvent(target));
        target.remove();
        say("damage #" + w[1] + ": died");
    }

    private void block(String[] w) {
        Block b = world.getBlockAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
        if (w[1].equalsIgnoreCase("redstone")) {
            BlockRedstoneEvent event = new BlockRedstoneEvent(b, 0, 15);
            pluginManager.callEvent(event);
            say("block redstone: new current " + event.getNewCurrent());
            return;
        }
        Event event = switch (w[1].toLowerCase(Locale.ROOT)) {
            case "physics" -> new BlockPhysicsEvent(b);
            case "extend" -> new BlockPistonExtendEvent(b);
            case "retract" -> new BlockPistonRetractEvent(b);
            case "flow" -> new BlockFromToEvent(b);
            case "leaves" -> new LeavesDecayEvent(b);
            case "grow" -> new BlockGrowEvent(b);
            case "tree" -> new StructureGrowEvent(b.getLocation());
            default -> throw new IllegalArgumentException("block takes physics, redstone, extend, retract, flow, leaves, grow or tree");
        };
        say("block " + w[1] + ": " + (fire(event) ? "went through" : "cancelled"));
    }

    private void list() {
        for (Entity e : world.getEntities()) {
            if (e instanceof Player) continue;
            StandInEntity s = StandInEntity.of(e);
            Location l = e.getLocation();
            StringBuilder line = new StringBuilder(String.format(Locale.US, "#%d %s %.1f %.1f %.1f", e.getEntityId(), e.getType(), l.getX(), l.getY(), l.getZ()));
            if (e instanceof LivingEntity le) line.append(" ai=").append(le.hasAI() ? "on" : "off");
            if (e.getCustomName() != null) line.append(" name=\"").append(strip(e.getCustomName())).append('"');
            if (s.vehicle != null) line.append(" vehicle=#").append(s.vehicle.getEntityId());
            if (!s.passengers.isEmpty()) line.append(" passengers=").append(s.passengers.stream().map(p -> "#" + p.getEntityId()).toList());
            if (e instanceof Item item) line.append(" amount=").append(item.getItemStack().getAmount());
            if (e instanceof ExperienceOrb orb) line.append(" xp=").append(orb.getExperience());
            say(line.toString());
        }
        for (Player p : players.values()) {
            Location l = p.getLocation();
            say(String.format(Locale.US, "player %s #%d %.1f %.1f %.1f op=%s hides=%s", p.getName(), p.getEntityId(), l.getX(), l.getY(), l.getZ(), p.isOp(), StandInEntity.of(p).hidden));
        }
        say("world: particles=" + world.particles + " sounds=" + world.sounds);
    }

    private Location at(String[] w, int from) {
        return new Location(world, Double.parseDouble(w[from]), Double.parseDouble(w[from + 1]), Double.parseDouble(w[from + 2]));
    }

    private Player player(String name) {
        Player p = players.get(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    private Entity entity(String id) {
        Entity e = world.entities.get(Integer.parseInt(id.replace("#", "")));
        if (e == null) throw new IllegalArgumentException("no entity #" + id);
        return e;
    }

    /** Starts the server in ./run (or the folder given) and runs standard input's lines until 'stop' or its end. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "run"), System.out);
        server.start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // end of input
            }
            lines.add(END_OF_INPUT);
        }, "console");
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        int resumeAt = 0;
        while (true) {
            server.tick();
            while (server.currentTick >= resumeAt && !lines.isEmpty()) {
                String raw = lines.poll();
                String line = raw.trim();
                if (raw.equals(END_OF_INPUT) || line.equalsIgnoreCase("stop")) {
                    server.stop();
                    System.exit(0);
                }
                if (line.toLowerCase(Locale.ROOT).startsWith("wait ")) resumeAt = server.currentTick + Integer.parseInt(line.substring(5).trim());
                else if (!line.isEmpty()) server.execute(raw);
            }
            nextTick += 50_000_000L;
            long sleep = nextTick - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000));
        }
    }
}
