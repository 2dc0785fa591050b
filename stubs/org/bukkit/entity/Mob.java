// Stand-in for the Paper API: a living entity with a mind of its own.
package org.bukkit.entity;

public interface Mob extends LivingEntity {
    void setTarget(LivingEntity target);
    LivingEntity getTarget();
}
