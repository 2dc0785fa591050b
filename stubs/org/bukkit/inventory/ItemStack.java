// Stand-in for the Paper API: a stack of items of one material.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private int amount;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    /** Same material and meta, whatever the amount; stand-in stacks carry no meta. */
    public boolean isSimilar(ItemStack other) { return other != null && other.type == type; }

    /**
     * Never has a display name, unlike Paper's named stacks.
     */
    public ItemMeta getItemMeta() {
        return new ItemMeta() {
            @Override public boolean hasDisplayName() { return false; }
            @Override public String getDisplayName() { return null; }
        };
    }
}
