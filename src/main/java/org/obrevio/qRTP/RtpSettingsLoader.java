/*
 * Builds a new RtpSettings from the plugin configuration on each call. Invalid values are reported
 * as a logged warning and replaced with a default, so a bad config never stops loading. Several
 * keys fall back to older flat keys when the newer nested key is absent. Cross-field rules are
 * applied after the fields involved are read. Sound names and world names are checked only by
 * warning, and the configured values are kept unchanged.
 */
package org.obrevio.qRTP;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Biome;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

final class RtpSettingsLoader {
    /**
     * Built-in hazards that configuration can only add to; parseDangerousBlocks copies this set,
     * so the constant itself is never modified.
     */
    private static final Set<Material> DEFAULT_DANGEROUS_BLOCKS = EnumSet.of(
        Material.LAVA,
        Material.FIRE,
        Material.SOUL_FIRE,
        Material.CAMPFIRE,
        Material.SOUL_CAMPFIRE,
        Material.CACTUS,
        Material.MAGMA_BLOCK,
        Material.POWDER_SNOW,
        Material.SWEET_BERRY_BUSH,
        Material.POINTED_DRIPSTONE,
        Material.COBWEB
    );

    private RtpSettingsLoader() {
    }

    static RtpSettings load(JavaPlugin plugin) {
        FileConfiguration config = plugin.getConfig();
        RtpSettings loaded = new RtpSettings();
        // The lookup is nested: search.max-radius first, then the legacy radius key, then 1000.
        // For example, radius: 500 with no search.max-radius gives 500, and a value of 0 or less
        // becomes 1000.
        loaded.radius = readPositiveInt(plugin, "search.max-radius", config.getInt("search.max-radius", config.getInt("radius", 1000)), 1000);
        loaded.minRadius = readNonNegativeInt(plugin, "search.min-radius", config.getInt("search.min-radius", 0), 0);
        // Runs after both values have been validated, and equal values are allowed; for example, a
        // min of 2000 with a max of 1000 resets the min to 0.
        if (loaded.minRadius > loaded.radius) {
            plugin.getLogger().warning("search.min-radius is larger than search.max-radius/radius. Falling back to min-radius 0.");
            loaded.minRadius = 0;
        }
        loaded.cooldownSeconds = readNonNegativeInt(plugin, "cooldown-seconds", config.getInt("cooldown-seconds", 30), 30);
        loaded.countdownSeconds = readNonNegativeInt(plugin, "countdown-seconds", config.getInt("countdown-seconds", 5), 5);
        // isSet separates an explicit false from an absent key, so safety.enabled: false wins over
        // safe-teleport: true, while an absent key falls back to safe-teleport and then to true.
        loaded.safeTeleportEnabled = config.isSet("safety.enabled")
            ? config.getBoolean("safety.enabled")
            : config.getBoolean("safe-teleport", true);
        loaded.maxAttempts = readPositiveInt(plugin, "search.max-attempts", config.getInt("search.max-attempts", 30), 30);
        loaded.timeoutMillis = readPositiveLong(plugin, "search.timeout-ms", config.getLong("search.timeout-ms", 5000L), 5000L);
        loaded.maxConcurrentSearches = readPositiveInt(plugin, "search.max-concurrent-searches", config.getInt("search.max-concurrent-searches", 2), 2);
        // Unlike the concurrent-search limit, a queue size of 0 is accepted.
        loaded.queueSize = readNonNegativeInt(plugin, "search.queue-size", config.getInt("search.queue-size", 16), 16);
        loaded.attemptsPerTick = readPositiveInt(plugin, "search.attempts-per-tick", config.getInt("search.attempts-per-tick", 4), 4);
        loaded.respectWorldBorder = config.getBoolean("search.respect-world-border", true);
        loaded.loadedChunksOnly = config.getBoolean("search.loaded-chunks-only", false);
        loaded.generateChunks = config.getBoolean("search.generate-chunks", true);
        // By default this is the inverse of generate-chunks, so turning off generation alone also
        // turns on generated-only.
        loaded.generatedChunksOnly = config.getBoolean("search.generated-chunks-only", !loaded.generateChunks);
        // When both flags are true, generated-only wins and generation is switched off.
        if (loaded.generatedChunksOnly && loaded.generateChunks) {
            plugin.getLogger().warning("search.generated-chunks-only is enabled, so search.generate-chunks will be treated as false.");
            loaded.generateChunks = false;
        }
        // This combination is allowed and only triggers a warning; both flags stay set.
        if (loaded.loadedChunksOnly && loaded.generatedChunksOnly) {
            plugin.getLogger().warning("Both search.loaded-chunks-only and search.generated-chunks-only are enabled. Loaded-chunks-only is stricter and may bias RTP toward active areas.");
        }
        loaded.searchCenterMode = readSearchCenterMode(plugin, config.getString("search.center.mode", "WORLD_SPAWN"));
        loaded.searchCenterX = readFiniteDouble(plugin, "search.center.x", config.getDouble("search.center.x", 0.0D), 0.0D);
        loaded.searchCenterZ = readFiniteDouble(plugin, "search.center.z", config.getDouble("search.center.z", 0.0D), 0.0D);
        // An unset bound takes the int extreme, so only a bound that is actually configured
        // narrows the range.
        loaded.minY = config.getInt("safety.min-y", Integer.MIN_VALUE);
        loaded.maxY = config.getInt("safety.max-y", Integer.MAX_VALUE);
        // A min equal to the max also fails, and both bounds are then reset together; for example,
        // 100 and 100 become the two int extremes.
        if (loaded.minY >= loaded.maxY) {
            plugin.getLogger().warning("safety.min-y must be lower than safety.max-y. Falling back to server world height limits.");
            loaded.minY = Integer.MIN_VALUE;
            loaded.maxY = Integer.MAX_VALUE;
        }
        loaded.requireSolidGround = config.getBoolean("safety.require-solid-ground", true);
        loaded.avoidWater = config.getBoolean("safety.avoid-water", true);
        loaded.avoidOceanBiomes = config.getBoolean("safety.avoid-ocean-biomes", true);
        loaded.biomeBlacklist = parseBiomeBlacklist(plugin, config.getStringList("safety.biome-blacklist"));
        loaded.avoidLeaves = config.getBoolean("safety.avoid-leaves", true);
        loaded.avoidFencesAndWalls = config.getBoolean("safety.avoid-fences-and-walls", true);
        loaded.dangerousBlocks = parseDangerousBlocks(plugin, config.getStringList("safety.dangerous-blocks"));
        loaded.neighborhoodCheckEnabled = config.getBoolean("safety.neighborhood-check.enabled", true);
        // Only 0, 1 or 2 is accepted; any other value becomes 1.
        loaded.neighborhoodRadius = readIntInRange(plugin, "safety.neighborhood-check.radius", config.getInt("safety.neighborhood-check.radius", 1), 0, 2, 1);
        loaded.neighborhoodMaxDrop = config.getInt("safety.neighborhood-check.max-drop", 4);
        // -1 is the lowest accepted value; anything below it resets to 4, and there is no upper
        // limit.
        if (loaded.neighborhoodMaxDrop < -1) {
            plugin.getLogger().warning("safety.neighborhood-check.max-drop cannot be lower than -1. Falling back to 4.");
            loaded.neighborhoodMaxDrop = 4;
        }
        loaded.neighborhoodAvoidNearLiquid = config.getBoolean("safety.neighborhood-check.avoid-near-liquid", true);
        loaded.neighborhoodMinOpenNeighbors = readIntInRange(plugin, "safety.neighborhood-check.min-open-neighbors", config.getInt("safety.neighborhood-check.min-open-neighbors", 1), 0, 8, 1);
        // This relies on the radius already being validated: a radius of 0 with min-open-neighbors
        // 1 forces the neighbor count to 0.
        if (loaded.neighborhoodRadius == 0 && loaded.neighborhoodMinOpenNeighbors > 0) {
            plugin.getLogger().warning("safety.neighborhood-check.min-open-neighbors requires a radius greater than 0. Falling back to 0 open neighbors.");
            loaded.neighborhoodMinOpenNeighbors = 0;
        }
        loaded.countdownCancelOnMove = config.getBoolean("countdown.cancel-on-move", true);
        loaded.countdownCancelOnDamage = config.getBoolean("countdown.cancel-on-damage", true);
        // There is no upper bound; only negative values are reset.
        loaded.countdownMovementThreshold = config.getDouble("countdown.movement-threshold", 0.0D);
        if (loaded.countdownMovementThreshold < 0.0D) {
            plugin.getLogger().warning("countdown.movement-threshold cannot be negative. Falling back to 0.0.");
            loaded.countdownMovementThreshold = 0.0D;
        }
        // Each sound resolves from the nested key, then the legacy flat key, then the named
        // default.
        loaded.teleportSoundName = config.getString("sounds.teleport", config.getString("sound", "ENTITY_PLAYER_LEVELUP"));
        loaded.countdownSoundName = config.getString("sounds.countdown", config.getString("countdown-sound", "BLOCK_NOTE_BLOCK_PLING"));
        loaded.worldFilterMode = readWorldFilterMode(plugin, config.getString("world-filter.mode", "BLACKLIST"));
        // List.copyOf stores an unmodifiable copy, so later changes to the config list do not
        // affect the settings.
        loaded.worldFilterWorlds = List.copyOf(config.getStringList("world-filter.worlds"));
        // When the specific debug flag is absent, the general debug.enabled flag decides.
        loaded.debugValidationRejections = config.getBoolean("debug.log-validation-rejections", config.getBoolean("debug.enabled", false));
        // Validation runs only after every field is set and only logs; an invalid name is still
        // returned in the settings.
        validateSound(plugin, "sounds.teleport", loaded.teleportSoundName);
        validateSound(plugin, "sounds.countdown", loaded.countdownSoundName);
        validateWorldList(plugin, "world-filter.worlds", loaded.worldFilterWorlds);
        return loaded;
    }

    /**
     * The validators below share one pattern: return the value if it passes, otherwise log the
     * path and return the fallback. Here 0 is rejected, whereas readNonNegativeInt accepts it.
     */
    private static int readPositiveInt(JavaPlugin plugin, String path, int value, int fallback) {
        if (value <= 0) {
            plugin.getLogger().warning(path + " must be greater than 0. Falling back to " + fallback + ".");
            return fallback;
        }
        return value;
    }

    private static int readNonNegativeInt(JavaPlugin plugin, String path, int value, int fallback) {
        if (value < 0) {
            plugin.getLogger().warning(path + " cannot be negative. Falling back to " + fallback + ".");
            return fallback;
        }
        return value;
    }

    private static int readIntInRange(JavaPlugin plugin, String path, int value, int min, int max, int fallback) {
        if (value < min || value > max) {
            plugin.getLogger().warning(path + " must be between " + min + " and " + max + ". Falling back to " + fallback + ".");
            return fallback;
        }
        return value;
    }

    private static long readPositiveLong(JavaPlugin plugin, String path, long value, long fallback) {
        if (value <= 0L) {
            plugin.getLogger().warning(path + " must be greater than 0. Falling back to " + fallback + ".");
            return fallback;
        }
        return value;
    }

    /**
     * Rejects NaN and both infinities.
     */
    private static double readFiniteDouble(JavaPlugin plugin, String path, double value, double fallback) {
        if (!Double.isFinite(value)) {
            plugin.getLogger().warning(path + " must be a finite number. Falling back to " + fallback + ".");
            return fallback;
        }
        return value;
    }

    /**
     * Normalizes the mode by upper-casing it in the root locale and turning hyphens and spaces
     * into underscores, so "world-spawn" becomes WORLD_SPAWN. A null value becomes WORLD_SPAWN
     * without a warning.
     */
    private static String readSearchCenterMode(JavaPlugin plugin, String configuredMode) {
        String normalizedMode = configuredMode == null
            ? "WORLD_SPAWN"
            : configuredMode.toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        if (!normalizedMode.equals("WORLD_SPAWN")
            && !normalizedMode.equals("ZERO")
            && !normalizedMode.equals("PLAYER")
            && !normalizedMode.equals("CUSTOM")) {
            plugin.getLogger().warning("search.center.mode must be WORLD_SPAWN, ZERO, PLAYER, or CUSTOM. Falling back to WORLD_SPAWN.");
            return "WORLD_SPAWN";
        }
        return normalizedMode;
    }

    /**
     * Starts from the defaults, so configured entries can only add materials. Null or blank
     * entries are skipped silently. Names are normalized like the center mode, so "soul sand"
     * becomes SOUL_SAND, and a name that valueOf rejects is logged and skipped.
     */
    private static Set<Material> parseDangerousBlocks(JavaPlugin plugin, List<String> configuredBlocks) {
        Set<Material> dangerousBlocks = EnumSet.copyOf(DEFAULT_DANGEROUS_BLOCKS);
        for (String configuredBlock : configuredBlocks) {
            if (configuredBlock == null || configuredBlock.isBlank()) {
                continue;
            }

            String materialName = configuredBlock.toUpperCase(Locale.ROOT)
                .replace('-', '_')
                .replace(' ', '_');
            try {
                dangerousBlocks.add(Material.valueOf(materialName));
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Invalid material in safety.dangerous-blocks: " + configuredBlock);
            }
        }
        return dangerousBlocks;
    }

    /**
     * Unlike dangerous blocks, this set starts empty. Entries are normalized the same way, and any
     * name whose valueOf throws IllegalArgumentException is logged and left out.
     */
    private static Set<Biome> parseBiomeBlacklist(JavaPlugin plugin, List<String> configuredBiomes) {
        Set<Biome> biomes = new HashSet<>();
        for (String configuredBiome : configuredBiomes) {
            if (configuredBiome == null || configuredBiome.isBlank()) {
                continue;
            }

            String biomeName = configuredBiome.toUpperCase(Locale.ROOT)
                .replace('-', '_')
                .replace(' ', '_');
            try {
                biomes.add(Biome.valueOf(biomeName));
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Invalid biome in safety.biome-blacklist: " + configuredBiome);
            }
        }
        return biomes;
    }

    /**
     * A null or blank name is skipped without a warning. Other names are passed to valueOf as
     * given, without the upper-casing or hyphen replacement used for materials and biomes, so
     * "entity-player-levelup" produces a warning.
     */
    private static void validateSound(JavaPlugin plugin, String path, String soundName) {
        if (soundName == null || soundName.isBlank()) {
            return;
        }

        try {
            Sound.valueOf(soundName);
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Invalid sound configured at " + path + ": " + soundName);
        }
    }

    /**
     * Uses the same normalization as the center mode; a null value becomes BLACKLIST without a
     * warning.
     */
    private static String readWorldFilterMode(JavaPlugin plugin, String configuredMode) {
        String normalizedMode = configuredMode == null
            ? "BLACKLIST"
            : configuredMode.toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        if (!normalizedMode.equals("WHITELIST") && !normalizedMode.equals("BLACKLIST")) {
            plugin.getLogger().warning("world-filter.mode must be WHITELIST or BLACKLIST. Falling back to BLACKLIST.");
            return "BLACKLIST";
        }
        return normalizedMode;
    }

    /**
     * Checks only the worlds loaded at the moment load runs; a name that is not found is logged
     * but kept in the list.
     */
    private static void validateWorldList(JavaPlugin plugin, String path, List<String> worldNames) {
        for (String worldName : worldNames) {
            if (plugin.getServer().getWorld(worldName) == null) {
                plugin.getLogger().warning("World listed in " + path + " is not loaded: " + worldName);
            }
        }
    }
}
