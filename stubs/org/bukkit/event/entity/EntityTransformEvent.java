// Stand-in for the Paper API: an entity about to turn into another kind.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityTransformEvent extends EntityEvent implements Cancellable {
    public EntityTransformEvent(Entity original) { super(original); }

    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
