// Stand-in for the Paper API: a configuration kept as YAML (through SnakeYAML).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * This class is concrete, with its own YAML loading and saving, whereas Bukkit's FileConfiguration
 * is abstract and YamlConfiguration supplies that work.
 */
public class FileConfiguration implements ConfigurationSection {
    private final Map<String, Object> map;

    public FileConfiguration() { this(new LinkedHashMap<>()); }

    private FileConfiguration(Map<String, Object> map) { this.map = map; }

    public void loadFromString(String contents) {
        map.clear();
        // A top level that is not a map leaves the section empty, instead of throwing
        // InvalidConfigurationException as YamlConfiguration does.
        if (new Yaml().load(contents) instanceof Map<?, ?> root) map.putAll(copy(root));
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return map.isEmpty() ? "" : new Yaml(options).dump(map);
    }

    public void load(File file) throws IOException { loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8)); }

    public void save(File file) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    // YAML keys may load as numbers or booleans; paths are strings
    private static Map<String, Object> copy(Map<?, ?> source) {
        Map<String, Object> out = new LinkedHashMap<>();
        source.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> m ? copy(m) : v));
        return out;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof Map) new FileConfiguration(section(v)).getKeys(true).forEach(sub -> keys.add(k + "." + sub));
        });
        return keys;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Object value) { return (Map<String, Object>) value; }

    @Override
    public Object get(String path) {
        Object current = map;
        for (String key : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> m)) return null;
            current = m.get(key);
        }
        return current;
    }

    @Override
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> current = map;
        for (int i = 0; i < keys.length - 1; i++) {
            current = section(current.compute(keys[i], (k, v) -> v instanceof Map ? v : new LinkedHashMap<String, Object>()));
        }
        if (value == null) current.remove(keys[keys.length - 1]);
        else current.put(keys[keys.length - 1], value);
    }

    @Override
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    @Override
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    @Override
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }

    @Override
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        // Turns every non-null element into text, including lists and maps, whereas Bukkit keeps
        // only strings and primitive wrappers.
        if (get(path) instanceof List<?> list) for (Object o : list) if (o != null) out.add(o.toString());
        return out;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Number n) out.add(n.intValue());
                else if (o != null) try { out.add(Integer.valueOf(o.toString().trim())); } catch (NumberFormatException ignored) {}
            }
        }
        return out;
    }

    @Override
    public boolean isConfigurationSection(String path) { return get(path) instanceof Map; }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof Map ? new FileConfiguration(section(value)) : null;
    }
}
