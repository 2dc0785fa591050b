// Stand-in for the Paper API: a hostile mob.
package org.bukkit.entity;

public interface Monster extends Mob {
}
