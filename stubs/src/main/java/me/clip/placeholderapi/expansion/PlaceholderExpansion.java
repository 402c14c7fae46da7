// Stand-in for PlaceholderAPI: an expansion answers %identifier_params% placeholders once
// registered with the PlaceholderAPI plugin of the running server.
package me.clip.placeholderapi.expansion;

import java.util.Locale;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    public boolean register() {
        PlaceholderAPIPlugin placeholderApi = (PlaceholderAPIPlugin) Bukkit.getServer().getPluginManager().getPlugin("PlaceholderAPI");
        placeholderApi.expansions.put(getIdentifier().toLowerCase(Locale.ROOT), this);
        return true;
    }
}
