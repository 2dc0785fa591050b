// Stand-in for the Paper API: an inventory of items.
package org.bukkit.inventory;

public interface Inventory {
    InventoryHolder getHolder();
}
