// Stand-in for the Paper API: a tree or mushroom about to grow.
package org.bukkit.event.world;

import org.bukkit.Location;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class StructureGrowEvent extends Event implements Cancellable {
    private final Location location;

    public StructureGrowEvent(Location location) { this.location = location; }

    public Location getLocation() { return location; }

    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
