// Stand-in for the Paper API: an entity that a player can tame.
package org.bukkit.entity;

public interface Tameable extends Entity {
    boolean isTamed();
    void setTamed(boolean tame);
}
