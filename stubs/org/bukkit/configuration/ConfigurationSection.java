// Stand-in for the Paper API: a section of a configuration, read and written by dotted paths.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    Object get(String path);
    void set(String path, Object value);
    boolean getBoolean(String path, boolean def);
    int getInt(String path, int def);
    long getLong(String path, long def);
    double getDouble(String path, double def);
    String getString(String path, String def);
    List<String> getStringList(String path);
    List<Integer> getIntegerList(String path);
    boolean isConfigurationSection(String path);
    ConfigurationSection getConfigurationSection(String path);
}
