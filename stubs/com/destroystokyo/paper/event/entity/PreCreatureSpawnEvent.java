// Stand-in for the Paper API: a natural spawn about to be tried, before any entity exists.
package com.destroystokyo.paper.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class PreCreatureSpawnEvent extends Event implements Cancellable {
    private final Location location;
    private final EntityType type;
    private boolean shouldAbortSpawn;

    /**
     * Unlike Paper's event, this takes no spawn reason and does not reject a null location or
     * type.
     */
    public PreCreatureSpawnEvent(Location location, EntityType type) {
        this.location = location;
        this.type = type;
    }

    public Location getSpawnLocation() { return location; }

    public EntityType getType() { return type; }

    public boolean shouldAbortSpawn() { return shouldAbortSpawn; }

    public void setShouldAbortSpawn(boolean shouldAbortSpawn) { this.shouldAbortSpawn = shouldAbortSpawn; }

    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
