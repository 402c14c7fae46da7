// Stand-in for the Bukkit server API: a section of a YAML configuration, addressed by dotted
// paths into nested sections. The root section may have defaults.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * The section that answers for paths that this one does not set; only a root has one.
     */
    protected ConfigurationSection getDefaultSection() {
        return null;
    }

    /**
     * Keys come only from values set in this section, while Bukkit also adds the defaults' keys
     * when the root copies defaults.
     */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection child) {
                for (String childKey : child.getKeys(true)) {
                    keys.add(entry.getKey() + "." + childKey);
                }
            }
        }
        return keys;
    }

    /**
     * The value set at path in this section itself, ignoring defaults.
     */
    private Object getOwn(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        Object child = values.get(path.substring(0, dot));
        return child instanceof ConfigurationSection section ? section.getOwn(path.substring(dot + 1)) : null;
    }

    public Object get(String path) {
        Object value = getOwn(path);
        ConfigurationSection defaults = getDefaultSection();
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    public Object get(String path, Object def) {
        Object value = getOwn(path);
        return value != null ? value : def;
    }

    public boolean contains(String path, boolean ignoreDefault) {
        return ignoreDefault ? isSet(path) : get(path) != null;
    }

    /**
     * Unlike Bukkit's MemorySection, where copyDefaults on the root makes a path held only by the
     * defaults count as set, this stub looks only at values set in the section itself.
     */
    public boolean isSet(String path) {
        return getOwn(path) != null;
    }

    /**
     * A null value removes the path. Missing sections on the way are created.
     */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                values.remove(path);
            } else {
                values.put(path, value);
            }
            return;
        }
        String key = path.substring(0, dot);
        Object child = values.get(key);
        if (!(child instanceof ConfigurationSection)) {
            if (value == null) {
                return;
            }
            child = new ConfigurationSection();
            values.put(key, child);
        }
        ((ConfigurationSection) child).set(path.substring(dot + 1), value);
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection section = new ConfigurationSection();
        set(path, section);
        return section;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    /**
     * When only the defaults hold a section at this path, this stub returns the defaults' own
     * section object, whereas Bukkit creates an empty section at that path in this configuration
     * and returns that.
     */
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        Object value = get(path);
        return value != null ? value.toString() : null;
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean bool && bool;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean bool ? bool : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            for (Object value : values) {
                if (value != null && !(value instanceof Map) && !(value instanceof List)) {
                    list.add(value.toString());
                }
            }
        }
        return list;
    }
}
