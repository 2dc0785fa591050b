package org.braretec.pufferLike.performance;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Shared per-tick work budget for categories outside the DAB engine (such as "HOPPERS").
 * Reads the same keys as BudgetEngine's shared budget, live, so /kinetic set takes effect at once.
 */
public class SharedBudgetService {
    private final FileConfiguration cfg;

    private long budgetTick = Long.MIN_VALUE;
    private int usedThisTick = 0;

    public SharedBudgetService(Plugin plugin, FileConfiguration cfg) {
        this.cfg = cfg;
    }

    /**
     * Spends amount x the category's priority from this tick's units.
     *
     * @return true if the tick's units covered it (always, while the shared budget is disabled)
     */
    public synchronized boolean tryConsume(String category, int amount) {
        if (!cfg.getBoolean("performance.shared-budget.enabled", false)) return true;
        long now = Bukkit.getCurrentTick();
        if (now != budgetTick) {
            budgetTick = now;
            usedThisTick = 0;
        }
        int cost = amount * cfg.getInt("performance.priorities." + category, 1);
        if (usedThisTick + cost > cfg.getInt("performance.tick-budget-per-tick", 5000)) return false;
        usedThisTick += cost;
        return true;
    }
}
