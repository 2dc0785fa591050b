// Stand-in for the Paper API: a golem.
package org.bukkit.entity;

public interface Golem extends Mob {
}
