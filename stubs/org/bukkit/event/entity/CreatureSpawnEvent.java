// Stand-in for the Paper API: a living entity about to enter the world.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

public class CreatureSpawnEvent extends EntitySpawnEvent {
    private final SpawnReason spawnReason;

    public CreatureSpawnEvent(LivingEntity spawnee, SpawnReason spawnReason) {
        super(spawnee);
        this.spawnReason = spawnReason;
    }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }

    public SpawnReason getSpawnReason() { return spawnReason; }

    public enum SpawnReason { NATURAL, COMMAND, CUSTOM }
}
