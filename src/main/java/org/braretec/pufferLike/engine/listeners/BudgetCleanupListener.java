package org.braretec.pufferLike.engine.listeners;

import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.braretec.pufferLike.engine.BudgetEngine;

/**
 * Drops DAB budget state of entities that die, and schedules cleanup for those of unloading chunks.
 */
public class BudgetCleanupListener implements Listener {
    private final BudgetEngine budget;

    public BudgetCleanupListener(BudgetEngine budget) {
        this.budget = budget;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(EntityDeathEvent e) {
        budget.clear(e.getEntity());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkUnload(ChunkUnloadEvent e) {
        for (Entity entity : e.getChunk().getEntities()) {
            budget.scheduleCleanup(entity);
        }
    }
}
