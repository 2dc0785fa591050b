// Stand-in for the Paper API: two living entities about to breed.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

/**
 * getEntity is not overridden here, so it returns Entity rather than LivingEntity.
 */
public class EntityBreedEvent extends EntityEvent implements Cancellable {
    private final LivingEntity mother;
    private final LivingEntity father;

    public EntityBreedEvent(LivingEntity child, LivingEntity mother, LivingEntity father) {
        super(child);
        this.mother = mother;
        this.father = father;
    }

    public LivingEntity getMother() { return mother; }

    public LivingEntity getFather() { return father; }

    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
