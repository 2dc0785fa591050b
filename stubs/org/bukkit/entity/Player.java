// Stand-in for the Paper API: a player.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public interface Player extends LivingEntity, CommandSender {
    boolean isOnline();
    void hideEntity(Plugin plugin, Entity entity);
    void showEntity(Plugin plugin, Entity entity);
}
