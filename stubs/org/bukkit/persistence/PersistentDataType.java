// Stand-in for the Paper API: a kind of value kept in a persistent data container.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Integer, Integer> INTEGER = new PersistentDataType<>() {};
}
