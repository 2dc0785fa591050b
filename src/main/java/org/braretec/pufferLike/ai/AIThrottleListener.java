/*
 * Gates entity AI events through the shared BudgetEngine for pathfinding, targeting, piglin anger,
 * breeding and transformation. For a non-exempt entity, either the engine says to throttle and the
 * event is cancelled, with a named StatsService counter bumped, or the action is recorded with
 * markAndGetNext so the engine can space out the next one. Nothing happens when dab is disabled or
 * the entity is exempt.
 */
package org.braretec.pufferLike.ai;

import com.destroystokyo.paper.event.entity.EntityPathfindEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.PigZombieAngerEvent;
import org.jetbrains.annotations.NotNull;
import org.braretec.pufferLike.engine.Action;
import org.braretec.pufferLike.engine.BudgetEngine;
import org.braretec.pufferLike.telemetry.StatsService;
import org.braretec.pufferLike.util.Exemptions;

public class AIThrottleListener implements Listener {
    private final BudgetEngine budget;
    private final Exemptions exemptions;
    private final StatsService stats;
    /**
     * Fixed at construction, so changing dab.enabled takes effect only when a new listener is
     * built.
     */
    private final boolean dabEnabled;

    public AIThrottleListener(@NotNull BudgetEngine budget, @NotNull Exemptions exemptions, @NotNull StatsService stats, boolean dabEnabled) {
        this.budget = budget;
        this.exemptions = exemptions;
        this.stats = stats;
        this.dabEnabled = dabEnabled;
    }

    /**
     * HIGH priority runs after LOW and NORMAL handlers, and ignoreCancelled skips events another
     * handler already cancelled, so those spend no budget.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityPathfind(EntityPathfindEvent e) {
        if (!dabEnabled) return;
        if (exemptions.isExempt(e.getEntity())) return;

        if (budget.shouldThrottle(e.getEntity(), Action.PATHFIND)) {
            e.setCancelled(true);
            stats.increment("pathfindCancelled");
            return;
        }
        // The action is recorded only on the allowed path; the value markAndGetNext returns is not
        // used here.
        budget.markAndGetNext(e.getEntity(), Action.PATHFIND);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityTarget(EntityTargetEvent e) {
        if (!dabEnabled) return;
        if (e.getEntity() == null) return;
        if (exemptions.isExempt(e.getEntity())) return;

        if (budget.shouldThrottle(e.getEntity(), Action.TARGET)) {
            e.setCancelled(true);
            stats.increment("targetDenied");
            return;
        }
        budget.markAndGetNext(e.getEntity(), Action.TARGET);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPigZombieAnger(PigZombieAngerEvent e) {
        if (!dabEnabled) return;
        if (exemptions.isExempt(e.getEntity())) return;

        if (budget.shouldThrottle(e.getEntity(), Action.ANGER)) {
            e.setCancelled(true);
            stats.increment("piglinAngerGated");
            return;
        }
        budget.markAndGetNext(e.getEntity(), Action.ANGER);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreed(EntityBreedEvent e) {
        if (!dabEnabled) return;
        // If either parent is exempt, breeding goes ahead without checking or marking either
        // parent's budget.
        if (exemptions.isExempt(e.getMother()) || exemptions.isExempt(e.getFather())) return;

        // One throttled parent is enough to cancel. Neither parent is then marked, so both keep
        // their budget state unchanged.
        if (budget.shouldThrottle(e.getMother(), Action.BREED) || budget.shouldThrottle(e.getFather(), Action.BREED)) {
            e.setCancelled(true);
            stats.increment("breedDeferred");
            return;
        }
        // Both parents are charged for the breed, each on its own BREED budget.
        if (e.getMother() != null) budget.markAndGetNext(e.getMother(), Action.BREED);
        if (e.getFather() != null) budget.markAndGetNext(e.getFather(), Action.BREED);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTransform(EntityTransformEvent e) {
        if (!dabEnabled) return;
        if (e.getEntity() == null) return;
        if (exemptions.isExempt(e.getEntity())) return;

        // Transformations are checked and recorded under Action.BREED, so they draw on the same
        // per-entity budget as breeding rather than a separate one.
        if (budget.shouldThrottle(e.getEntity(), Action.BREED)) {
            e.setCancelled(true);
            stats.increment("transformDeferred");
            return;
        }
        budget.markAndGetNext(e.getEntity(), Action.BREED);
    }
}
