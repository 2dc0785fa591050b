// Stand-in for a Paper server: one flat world (ground at y 64) that keeps its entities and counts particles and sounds.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.util.BoundingBox;

final class StandInWorld implements World {
    static final int GROUND_Y = 64;

    private final StandInServer server;
    private final String name;
    final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    private int nextEntityId = 1;
    long particles;
    long sounds;

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    private record StandInBlock(World getWorld, int getX, int getY, int getZ) implements Block {
        @Override
        public Location getLocation() { return new Location(getWorld, getX, getY, getZ); }
    }

    private record StandInChunk(StandInWorld world, int getX, int getZ) implements Chunk {
        @Override
        public Entity[] getEntities() {
            return world.entities.values().stream()
                    .filter(e -> e.getLocation().getBlockX() >> 4 == getX && e.getLocation().getBlockZ() >> 4 == getZ)
                    .toArray(Entity[]::new);
        }
    }

    @Override public String getName() { return name; }
    @Override public List<Entity> getEntities() { return new ArrayList<>(entities.values()); }

    @Override
    public Collection<Entity> getNearbyEntities(BoundingBox box) {
        return entities.values().stream().filter(e -> {
            Location l = e.getLocation();
            return box.contains(l.getX(), l.getY(), l.getZ());
        }).collect(Collectors.toList());
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        return getNearbyEntities(BoundingBox.of(location, x, y, z));
    }

    @Override
    public Collection<Player> getNearbyPlayers(Location location, double radius) {
        return getNearbyEntities(location, radius, radius, radius).stream()
                .filter(e -> e instanceof Player).map(e -> (Player) e).collect(Collectors.toList());
    }

    Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(Arrays.asList(x, y, z), k -> new StandInBlock(this, x, y, z));
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public Block getHighestBlockAt(Location location) {
        // Always returns the block at y 63, whatever blocks exist there, while Paper returns the
        // highest non-air block in that column.
        return getBlockAt(location.getBlockX(), GROUND_Y - 1, location.getBlockZ());
    }

    @Override
    public Chunk getChunkAt(int x, int z) { return new StandInChunk(this, x, z); }

    @Override
    public Entity spawnEntity(Location location, EntityType type, boolean randomizeData) {
        // Ignores randomizeData, which in Paper decides whether the new entity gets randomized
        // data.
        return spawn(location, type, e -> {}, SpawnReason.CUSTOM);
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        EntityType type = Arrays.stream(EntityType.values()).filter(t -> t.getEntityClass() == clazz).findFirst().orElseThrow();
        return clazz.cast(spawn(location, type, e -> function.accept(clazz.cast(e)), SpawnReason.CUSTOM));
    }

    /** Creates the entity, lets init set it up, fires its spawn event, and adds it unless that was cancelled. */
    Entity spawn(Location location, EntityType type, Consumer<Entity> init, SpawnReason reason) {
        Entity e = StandInEntity.create(server, this, type, nextEntityId++, location, null);
        init.accept(e);
        Event event = e instanceof Item item ? new ItemSpawnEvent(item)
                : e instanceof LivingEntity living ? new CreatureSpawnEvent(living, reason) : new EntitySpawnEvent(e);
        server.getPluginManager().callEvent(event);
        if (!((Cancellable) event).isCancelled() && !e.isDead()) add(e);
        return e;
    }

    Player join(String playerName, Location location) {
        Player p = (Player) StandInEntity.create(server, this, EntityType.PLAYER, nextEntityId++, location, playerName);
        add(p);
        return p;
    }

    private void add(Entity e) {
        entities.put(e.getEntityId(), e);
        StandInEntity.of(e).inWorld = true;
    }

    @Override
    public void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        // Only adds count to a tally and shows nothing, whereas Paper sends the particles to
        // players in range.
        particles += count;
    }

    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        // Only counts the call, whereas Paper plays the sound to nearby players.
        sounds++;
    }
}
