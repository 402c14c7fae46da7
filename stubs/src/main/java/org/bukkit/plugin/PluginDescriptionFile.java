// Stand-in for the Bukkit server API: a plugin's plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<String, Object> values;

    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> loaded = new Yaml().load(stream);
        this.values = loaded == null ? Map.of() : loaded;
    }

    public PluginDescriptionFile(String name, String version) {
        this.values = Map.of("name", name, "version", version);
    }

    public String getName() {
        // A missing key gives the text "null" here, whereas Bukkit rejects a plugin.yml without a
        // name, version or main when it loads the plugin.
        return String.valueOf(values.get("name"));
    }

    public String getVersion() {
        return String.valueOf(values.get("version"));
    }

    public String getMain() {
        return String.valueOf(values.get("main"));
    }

    /**
     * Command name to its settings (description, usage, aliases).
     */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return (Map<String, Map<String, Object>>) values.getOrDefault("commands", Map.of());
    }

    /**
     * Permission node to its settings (description, default).
     */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissions() {
        return (Map<String, Map<String, Object>>) values.getOrDefault("permissions", Map.of());
    }
}
