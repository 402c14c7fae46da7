// Stand-in for the Bukkit server API: the worlds, players, plugins and scheduler of the running
// server. standin.StandInServer runs it.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    protected final List<World> worlds = new ArrayList<>();
    protected final Map<String, Player> players = new LinkedHashMap<>();
    protected final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler;

    protected Server(BukkitScheduler scheduler) {
        this.scheduler = scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    public World getWorld(String name) {
        for (World world : worlds) {
            if (world.getName().equals(name)) {
                return world;
            }
        }
        return null;
    }

    public Player getPlayer(String name) {
        // Exact names only, with lowercased keys; Bukkit's getPlayer also falls back to a name
        // prefix.
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    public Player getPlayer(UUID id) {
        for (Player player : players.values()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public String getName() {
        return "StandIn";
    }

    public String getVersion() {
        return "stand-in";
    }

    public boolean getOnlineMode() {
        return false;
    }

    /**
     * Prints one line of the server's output: chat, titles and sounds sent to players, and log
     * lines.
     */
    public void print(String line) {
        System.out.println(line);
    }

    /**
     * plugin.yml permission defaults: true, false, op and "not op". Nodes that no plugin declares
     * are granted to operators only.
     */
    public boolean permissionDefault(String permission, boolean op) {
        Object value = pluginManager.permissionDefault(permission);
        if (value == null) {
            return op;
        }
        return switch (String.valueOf(value).toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "op" -> op;
            case "not op" -> !op;
            default -> false;
        };
    }
}
