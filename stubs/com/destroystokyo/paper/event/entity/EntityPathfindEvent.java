// Stand-in for the Paper API: a mob about to find a path.
package com.destroystokyo.paper.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.entity.EntityEvent;

public class EntityPathfindEvent extends EntityEvent implements Cancellable {
    /**
     * Takes only the entity; Paper's constructor also takes a location and target.
     */
    public EntityPathfindEvent(Entity entity) { super(entity); }

    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
