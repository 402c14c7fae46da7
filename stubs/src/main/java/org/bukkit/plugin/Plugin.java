// Stand-in for the Bukkit server API: what the server and libraries such as bStats know of a plugin.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    File getDataFolder();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    boolean isEnabled();
}
