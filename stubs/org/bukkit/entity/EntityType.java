// Stand-in for the Paper API: entity kinds, each with its API type.
package org.bukkit.entity;

/**
 * Maps several kinds to broad interfaces, such as COW to Animals, where Paper uses Cow.
 */
public enum EntityType {
    PLAYER(Player.class),
    ZOMBIE(Monster.class),
    ZOMBIFIED_PIGLIN(PigZombie.class),
    COW(Animals.class),
    WOLF(Wolf.class),
    VILLAGER(Villager.class),
    IRON_GOLEM(Golem.class),
    SQUID(WaterMob.class),
    BAT(Ambient.class),
    ITEM(Item.class),
    EXPERIENCE_ORB(ExperienceOrb.class),
    ARMOR_STAND(ArmorStand.class);

    private final Class<? extends Entity> clazz;

    EntityType(Class<? extends Entity> clazz) { this.clazz = clazz; }

    public Class<? extends Entity> getEntityClass() { return clazz; }

    public boolean isSpawnable() { return this != PLAYER && this != ITEM; }

    public boolean isAlive() { return LivingEntity.class.isAssignableFrom(clazz); }
}
