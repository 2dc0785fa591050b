// Stand-in for the Paper API: a mob about to find a path.
package com.destroystokyo.paper.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.entity.EntityEvent;

public class EntityPathfindEvent extends EntityEvent implements Cancellable {
    private final Location location;
    private final Entity targetEntity;

    public EntityPathfindEvent(Entity entity, Location location, Entity targetEntity) {
        super(entity);
        this.location = location;
        this.targetEntity = targetEntity;
    }

    public Location getLoc() { return location; }

    public Entity getTargetEntity() { return targetEntity; }

    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
