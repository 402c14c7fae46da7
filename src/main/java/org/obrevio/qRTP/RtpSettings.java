/*
 * Holds the full set of loaded configuration values as package-private mutable fields, each filled
 * by RtpSettingsLoader.load. The class sets no defaults of its own, so a bare instance holds
 * zeros, false and nulls until the loader populates it.
 */
package org.obrevio.qRTP;

import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.Biome;

final class RtpSettings {
    int radius;
    int minRadius;
    int cooldownSeconds;
    int countdownSeconds;
    boolean safeTeleportEnabled;
    int maxAttempts;
    long timeoutMillis;
    int maxConcurrentSearches;
    int queueSize;
    int attemptsPerTick;
    boolean respectWorldBorder;
    boolean loadedChunksOnly;
    boolean generatedChunksOnly;
    boolean generateChunks;
    /**
     * After loading, this is one of WORLD_SPAWN, ZERO, PLAYER or CUSTOM.
     */
    String searchCenterMode;
    double searchCenterX;
    double searchCenterZ;
    /**
     * When unconfigured or invalid, minY and maxY hold the int minimum and maximum rather than
     * world limits.
     */
    int minY;
    int maxY;
    boolean requireSolidGround;
    boolean avoidWater;
    boolean avoidOceanBiomes;
    Set<Biome> biomeBlacklist;
    boolean avoidLeaves;
    boolean avoidFencesAndWalls;
    Set<Material> dangerousBlocks;
    boolean neighborhoodCheckEnabled;
    int neighborhoodRadius;
    int neighborhoodMaxDrop;
    boolean neighborhoodAvoidNearLiquid;
    int neighborhoodMinOpenNeighbors;
    boolean countdownCancelOnMove;
    boolean countdownCancelOnDamage;
    double countdownMovementThreshold;
    String teleportSoundName;
    String countdownSoundName;
    /**
     * After loading, this is either WHITELIST or BLACKLIST.
     */
    String worldFilterMode;
    List<String> worldFilterWorlds;
    boolean debugValidationRejections;
}
