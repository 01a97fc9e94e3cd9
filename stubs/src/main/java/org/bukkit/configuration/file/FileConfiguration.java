// Stand-in for the Bukkit API's FileConfiguration (with MemorySection's logic: maps, dotted paths, defaults).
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

import org.bukkit.configuration.Configuration;

/**
 * Sections are nested LinkedHashMaps, so get on a section path returns a Map here, where Bukkit
 * returns a ConfigurationSection.
 */
public abstract class FileConfiguration implements Configuration {
    Map<String, Object> map = new LinkedHashMap<>();
    FileConfiguration defaults;
    boolean copyDefaults;

    public abstract String saveToString();

    public void save(File file) throws IOException {
        if (file.getAbsoluteFile().getParentFile() != null) {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        Files.write(file.toPath(), saveToString().getBytes(StandardCharsets.UTF_8));
    }

    public void setDefaults(Configuration defaults) {
        // Null is accepted, and a Configuration that is not a FileConfiguration fails with
        // ClassCastException, whereas Bukkit rejects null with IllegalArgumentException.
        this.defaults = (FileConfiguration) defaults;
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new YamlConfiguration();
        }
        defaults.set(path, value);
    }

    /** The values as saved: with the defaults under them when copyDefaults is on. */
    Map<String, Object> values() {
        return copyDefaults && defaults != null ? merge(defaults.values(), map) : map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> base, Map<String, Object> over) {
        Map<String, Object> out = new LinkedHashMap<>(base);
        over.forEach((k, v) -> out.put(k, v instanceof Map && out.get(k) instanceof Map
                ? merge((Map<String, Object>) out.get(k), (Map<String, Object>) v) : v));
        return out;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        keys(values(), "", deep, keys);
        return keys;
    }

    @SuppressWarnings("unchecked")
    private static void keys(Map<String, Object> m, String prefix, boolean deep, Set<String> keys) {
        m.forEach((k, v) -> {
            keys.add(prefix + k);
            if (deep && v instanceof Map) {
                keys(((Map<String, Object>) v), prefix + k + ".", true, keys);
            }
        });
    }

    public Object get(String path) {
        return get(path, defaults == null ? null : defaults.get(path));
    }

    public Object get(String path, Object def) {
        Object node = map;
        // An empty path splits to one empty key and gives def, whereas Bukkit returns the section
        // itself for an empty path.
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map)) {
                return def;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node == null ? def : node;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> node = map;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = node.get(keys[i]);
            if (!(child instanceof Map)) {
                if (value == null) {
                    return;
                }
                child = new LinkedHashMap<String, Object>();
                node.put(keys[i], child);
            }
            node = (Map<String, Object>) child;
        }
        if (value == null) {
            node.remove(keys[keys.length - 1]);
        } else {
            node.put(keys[keys.length - 1], copy(value));
        }
    }

    /** Maps become sections of their own (string keys, copied), as Bukkit does when loading. */
    static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        ((Map<?, ?>) value).forEach((k, v) -> out.put(String.valueOf(k), copy(v)));
        return out;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isSet(String path) {
        return copyDefaults ? contains(path) : get(path, null) != null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof Map;
    }

    public String getString(String path) {
        Object def = get(path);
        return def == null ? null : def.toString();
    }

    public String getString(String path, String def) {
        Object val = get(path, def);
        return val != null ? val.toString() : def;
    }

    public int getInt(String path, int def) {
        Object val = get(path, def);
        return val instanceof Number ? ((Number) val).intValue() : def;
    }

    public long getLong(String path, long def) {
        Object val = get(path, def);
        return val instanceof Number ? ((Number) val).longValue() : def;
    }

    public double getDouble(String path, double def) {
        Object val = get(path, def);
        return val instanceof Number ? ((Number) val).doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        Object val = get(path, def);
        return val instanceof Boolean ? (Boolean) val : def;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        Object list = get(path);
        if (list instanceof List) {
            for (Object o : (List<?>) list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    out.add(String.valueOf(o));
                }
            }
        }
        return out;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        Object list = get(path);
        if (list instanceof List) {
            for (Object o : (List<?>) list) {
                if (o instanceof Map) {
                    out.add((Map<?, ?>) o);
                }
            }
        }
        return out;
    }
}
