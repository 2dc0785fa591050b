// Stand-in for the Paper API: a water mob.
package org.bukkit.entity;

public interface WaterMob extends Mob {
}
