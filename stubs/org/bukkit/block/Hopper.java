// Stand-in for the Paper API: a hopper's block state, which holds an inventory.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public interface Hopper extends InventoryHolder {
    Block getBlock();
}
