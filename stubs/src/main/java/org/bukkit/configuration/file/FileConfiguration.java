// Stand-in for the Bukkit server API: a configuration kept in a file, with defaults.
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
    private ConfigurationSection defaults;

    @Override
    protected ConfigurationSection getDefaultSection() {
        return defaults;
    }

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new ConfigurationSection();
        }
        defaults.set(path, value);
    }
}
