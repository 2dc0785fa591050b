// Stand-in for the Paper API: sound kinds.
package org.bukkit;

public enum Sound {
    ENTITY_ARROW_HIT_PLAYER,
    ENTITY_ZOMBIE_AMBIENT,
    BLOCK_ANVIL_LAND
}
