// Stand-in for the Bukkit server API: a configuration read from and written to YAML with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() {
        return options;
    }

    /**
     * A missing or unreadable file gives an empty configuration, as on a server.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (FileNotFoundException | java.nio.file.NoSuchFileException exception) {
            return new YamlConfiguration();
        } catch (IOException exception) {
            Logger.getLogger("Server").warning("Cannot load " + file + ": " + exception.getMessage());
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            Object loaded = new Yaml().load(reader);
            if (loaded instanceof Map<?, ?> map) {
                fill(config, map);
            }
        } catch (YAMLException exception) {
            Logger.getLogger("Server").warning("Cannot load configuration: " + exception.getMessage());
        }
        return config;
    }

    private static void fill(ConfigurationSection section, Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> child) {
                fill(section.createSection(key), child);
            } else if (entry.getValue() != null) {
                section.set(key, entry.getValue());
            }
        }
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /**
     * With copyDefaults, defaults that the file does not set are written as well.
     */
    public String saveToString() {
        ConfigurationSection defaults = getDefaultSection();
        // Unlike Bukkit, which merges defaults only into the dumped text, this stub writes them
        // into the configuration itself, so afterwards isSet is true for those paths.
        if (options.copyDefaults() && defaults != null) {
            for (String path : defaults.getKeys(true)) {
                if (!defaults.isConfigurationSection(path) && !isSet(path)) {
                    set(path, defaults.get(path));
                }
            }
        }
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setIndent(2);
        dumperOptions.setWidth(Integer.MAX_VALUE);
        String body = values.isEmpty() ? "" : new Yaml(dumperOptions).dump(toMap(this));
        StringBuilder header = new StringBuilder();
        if (options.header() != null) {
            for (String line : options.header().split("\n")) {
                header.append("# ").append(line).append('\n');
            }
        }
        return header + body;
    }

    private static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            map.put(key, value instanceof ConfigurationSection child ? toMap(child) : value);
        }
        return map;
    }
}
