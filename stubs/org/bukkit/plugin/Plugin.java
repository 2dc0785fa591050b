// Stand-in for the Paper API: a plug-in.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Paper's Plugin declares many more methods.
 */
public interface Plugin {
    String getName();
    Server getServer();
    Logger getLogger();
    File getDataFolder();
    FileConfiguration getConfig();
    void reloadConfig();
    void saveConfig();
    void saveDefaultConfig();
}
