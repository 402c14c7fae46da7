// Stand-in for the Bukkit server API: how a YamlConfiguration is saved.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private String header;
    private boolean copyDefaults;

    public YamlConfigurationOptions header(String value) {
        this.header = value;
        return this;
    }

    public YamlConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }

    String header() {
        return header;
    }

    boolean copyDefaults() {
        return copyDefaults;
    }
}
