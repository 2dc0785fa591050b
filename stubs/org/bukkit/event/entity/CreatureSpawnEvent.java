// Stand-in for the Paper API: a living entity about to enter the world.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

public class CreatureSpawnEvent extends EntitySpawnEvent {
    public CreatureSpawnEvent(LivingEntity spawnee) { super(spawnee); }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }
}
