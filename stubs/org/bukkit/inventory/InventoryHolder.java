// Stand-in for the Paper API: something that holds an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {
}
