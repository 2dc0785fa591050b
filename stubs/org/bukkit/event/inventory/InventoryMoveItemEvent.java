// Stand-in for the Paper API: an item about to move between inventories, such as by a hopper.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public class InventoryMoveItemEvent extends Event implements Cancellable {
    private final Inventory source;

    public InventoryMoveItemEvent(Inventory source) { this.source = source; }

    public Inventory getSource() { return source; }

    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
