// Stand-in for the Paper API: an ambient mob.
package org.bukkit.entity;

public interface Ambient extends Mob {
}
