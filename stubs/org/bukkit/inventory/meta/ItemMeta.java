// Stand-in for the Paper API: the extra data of an item stack.
package org.bukkit.inventory.meta;

public interface ItemMeta {
    boolean hasDisplayName();
    String getDisplayName();
}
