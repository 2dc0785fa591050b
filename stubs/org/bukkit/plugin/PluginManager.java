// Stand-in for the Paper API: the server's plug-ins, permissions and event listeners.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public interface PluginManager {
    Plugin getPlugin(String name);
    void registerEvents(Listener listener, Plugin plugin);
    void callEvent(Event event);
    void addPermission(Permission permission);
    Permission getPermission(String name);
}
