// Stand-in for the Bukkit server API: the biomes of the stand-in worlds, and CUSTOM.
package org.bukkit.block;

public enum Biome {
    PLAINS,
    FOREST,
    DESERT,
    OCEAN,
    NETHER_WASTES,
    CUSTOM
}
