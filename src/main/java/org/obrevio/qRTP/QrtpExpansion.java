/*
 * Serves PlaceholderAPI placeholders under the "qrtp" identifier by reading a YAML tree whose
 * top-level keys are player UUIDs, each with rtp_count and rtp_blocks entries. It reads the same
 * YamlConfiguration object the caller passes in, so values reflect that object's in-memory
 * contents at request time. Global totals are summed across every top-level key, while per-player
 * values need a non-null player.
 */
package org.obrevio.qRTP;

import java.io.File;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class QrtpExpansion extends PlaceholderExpansion {

    private final JavaPlugin plugin;
    private final YamlConfiguration playerData;
    private final File playerDataFile;

    public QrtpExpansion(JavaPlugin plugin, YamlConfiguration playerData, File playerDataFile) {
        this.plugin = plugin;
        this.playerData = playerData;
        this.playerDataFile = playerDataFile;
    }

    @Override
    public String getIdentifier() {
        return "qrtp";
    }

    @Override
    public String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public String getVersion() {
        // The expansion version is taken from the owning plugin's descriptor rather than fixed
        // here.
        return plugin.getDescription().getVersion();
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        // Global placeholders are answered before the null-player check, so they work even when no
        // player context is given.
        if (params.equalsIgnoreCase("global_usage_count")) {
            int totalUsageCount = 0;
            for (String uuid : playerData.getKeys(false)) {
                // A player entry without rtp_count adds 0 to the total.
                totalUsageCount += playerData.getInt(uuid + ".rtp_count", 0);
            }
            return String.valueOf(totalUsageCount);
        } else if (params.equalsIgnoreCase("global_blocks_count")) {
            int totalBlocksTraveled = 0;
            for (String uuid : playerData.getKeys(false)) {
                // Each player's double is truncated to int before adding, so fractions are dropped
                // per player: 10.7 and 5.6 give 15, not 16.
                totalBlocksTraveled += (int) playerData.getDouble(uuid + ".rtp_blocks", 0);
            }
            return String.valueOf(totalBlocksTraveled);
        }

        if (player == null) return "";
        String uuid = player.getUniqueId().toString();

        // Two aliases map to the same stored count.
        if (params.equalsIgnoreCase("player_usage_count") || params.equalsIgnoreCase("rtp_count")) {
            return String.valueOf(playerData.getInt(uuid + ".rtp_count", 0));
        }

        if (params.equalsIgnoreCase("player_blocks_count") || params.equalsIgnoreCase("rtp_blocks")) {
            return String.valueOf((int) playerData.getDouble(uuid + ".rtp_blocks", 0));
        }

        // Unrecognised params yield an empty string.
        return "";
    }
}
