// Stand-in for the Paper API: an entity of a world.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Declares only some of the many methods of Paper's Entity interface.
 */
public interface Entity {
    UUID getUniqueId();
    int getEntityId();
    EntityType getType();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    List<Entity> getNearbyEntities(double x, double y, double z);
    String getCustomName();
    void setCustomName(String name);
    void setCustomNameVisible(boolean flag);
    void setGravity(boolean gravity);
    boolean isDead();
    boolean isValid();
    void remove();
    boolean addPassenger(Entity passenger);
    Entity getVehicle();
    int getTicksLived();
    PersistentDataContainer getPersistentDataContainer();
}
