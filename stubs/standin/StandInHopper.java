// Stand-in for a Paper server: a hopper at a block, which is its own inventory.
package standin;

import org.bukkit.block.Block;
import org.bukkit.block.Hopper;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

record StandInHopper(Block getBlock) implements Hopper, Inventory {
    @Override public InventoryHolder getHolder() { return this; }
}
