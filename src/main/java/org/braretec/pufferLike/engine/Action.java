package org.braretec.pufferLike.engine;

/**
 * Enumeration of supported actions.
 */
public enum Action {
    /**
     * Constant order fixes each ordinal() and values() position, so reordering changes both.
     */
    PATHFIND,
    TARGET,
    BREED,
    REPLENISH,
    ANGER
}
