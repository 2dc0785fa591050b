// Stand-in for the Paper API: an entity that lives: health, eyes and AI.
package org.bukkit.entity;

import org.bukkit.Location;

public interface LivingEntity extends Entity {
    double getHealth();
    void setHealth(double health);
    double getMaxHealth();
    Location getEyeLocation();
    boolean hasLineOfSight(Entity other);
    void setAI(boolean ai);
    boolean hasAI();
    void setInvisible(boolean invisible);
}
