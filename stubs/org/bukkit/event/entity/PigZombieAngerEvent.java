// Stand-in for the Paper API: a zombified piglin about to get angry.
package org.bukkit.event.entity;

import org.bukkit.entity.PigZombie;
import org.bukkit.event.Cancellable;

public class PigZombieAngerEvent extends EntityEvent implements Cancellable {
    public PigZombieAngerEvent(PigZombie pigZombie) { super(pigZombie); }

    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
