/*
 * Decides whether an entity is excluded from processing: players always are, while name-tagged or
 * tamed entities are only when their config flags, which default to true, are set.
 */
package org.braretec.pufferLike.util;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;

public class Exemptions {
    private final boolean exemptNametagged;
    private final boolean exemptTamed;

    /**
     * Flags are read once here, so later config changes need a new instance.
     */
    public Exemptions(FileConfiguration cfg) {
        this.exemptNametagged = cfg.getBoolean("dab.exempt-nametagged", true);
        this.exemptTamed = cfg.getBoolean("dab.exempt-tamed", true);
    }

    public boolean isExempt(Entity e) {
        if (e instanceof Player) return true;
        if (exemptNametagged && e.getCustomName() != null) return true;
        // An untamed Tameable, such as a wild wolf, fails isTamed and is not exempt.
        if (exemptTamed && e instanceof Tameable tameable && tameable.isTamed()) return true;
        return false;
    }
}
