// Stand-in for the Paper API: a world of blocks and entities.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

public interface World {
    String getName();
    List<Entity> getEntities();
    Collection<Entity> getNearbyEntities(BoundingBox box);
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);
    Collection<Player> getNearbyPlayers(Location location, double radius);
    Block getBlockAt(Location location);
    Block getHighestBlockAt(Location location);
    Chunk getChunkAt(int x, int z);
    Entity spawnEntity(Location location, EntityType type, boolean randomizeData);
    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);
    void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra);
    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);
}
