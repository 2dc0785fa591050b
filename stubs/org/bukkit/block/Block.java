// Stand-in for the Paper API: a block of a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.World;

public interface Block {
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
}
