// Stand-in for the Paper API: an item about to enter the world.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;

public class ItemSpawnEvent extends EntitySpawnEvent {
    public ItemSpawnEvent(Item spawnee) { super(spawnee); }

    @Override
    public Item getEntity() { return (Item) entity; }
}
