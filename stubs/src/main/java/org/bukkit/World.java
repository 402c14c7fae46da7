// Stand-in for the Bukkit server API: a world whose blocks come from one small deterministic
// terrain function, with chunk state and a world border. Spigot-like: no async chunk loading.
package org.bukkit;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;

public class World {
    private static final int SEA_LEVEL = 63;
    private static final int SPAWN_RADIUS = 48;

    private final String name;
    private final boolean nether;
    private final WorldBorder border;
    private final Set<Long> generatedChunks = new HashSet<>();
    private final Set<Long> loadedChunks = new HashSet<>();

    /**
     * The chunks within two of the spawn chunk are generated and loaded at start.
     */
    public World(String name, boolean nether, double borderSize) {
        this.name = name;
        this.nether = nether;
        this.border = new WorldBorder(new Location(this, 0, 0, 0), borderSize);
        for (int chunkX = -2; chunkX <= 2; chunkX++) {
            for (int chunkZ = -2; chunkZ <= 2; chunkZ++) {
                loadChunk(chunkX, chunkZ, true);
            }
        }
    }

    public String getName() {
        return name;
    }

    public int getMinHeight() {
        // Fixed for every world, the nether included; on a server the nether spans 0 to 256.
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, getHighestBlockYAt(0, 0) + 1, 0.5);
    }

    public WorldBorder getWorldBorder() {
        return border;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public int getHighestBlockYAt(int x, int z) {
        int y = surface(x, z) + 2;
        while (getTypeAt(x, y, z).isAir()) {
            y--;
        }
        return y;
    }

    public Biome getBiome(int x, int y, int z) {
        if (nether) {
            return Biome.NETHER_WASTES;
        }
        if (x * x + z * z < SPAWN_RADIUS * SPAWN_RADIUS) {
            return Biome.PLAINS;
        }
        if (x >= 0) {
            return z >= 0 ? Biome.PLAINS : Biome.FOREST;
        }
        return z >= 0 ? Biome.DESERT : Biome.OCEAN;
    }

    /**
     * Plains east of x 64 rise by six blocks on every other 32-block strip, so their edges are
     * cliffs.
     */
    private int surface(int x, int z) {
        Biome biome = getBiome(x, 0, z);
        if (biome == Biome.OCEAN) {
            return 48;
        }
        if (biome == Biome.PLAINS && x >= 64 && (Math.floorDiv(x, 32) & 1) == 1) {
            return 70;
        }
        return 64;
    }

    /**
     * Forest grows leaves on 8 by 8 clumps of columns in a checker pattern, and desert has
     * two-block cactus on every eighth column both ways.
     */
    public Material getTypeAt(int x, int y, int z) {
        if (y <= getMinHeight()) {
            return Material.BEDROCK;
        }
        Biome biome = getBiome(x, y, z);
        int surface = surface(x, z);
        if (y > surface) {
            if (biome == Biome.OCEAN && y <= SEA_LEVEL) {
                return Material.WATER;
            }
            if (biome == Biome.FOREST && y == surface + 1 && ((Math.floorDiv(x, 8) + Math.floorDiv(z, 8)) & 1) == 0) {
                return Material.OAK_LEAVES;
            }
            if (biome == Biome.DESERT && y <= surface + 2 && Math.floorMod(x, 8) == 0 && Math.floorMod(z, 8) == 0) {
                return Material.CACTUS;
            }
            return Material.AIR;
        }
        if (nether) {
            return Material.NETHERRACK;
        }
        if (y < surface - 3) {
            return Material.STONE;
        }
        if (biome == Biome.DESERT || biome == Biome.OCEAN) {
            return Material.SAND;
        }
        return y == surface ? Material.GRASS_BLOCK : Material.DIRT;
    }

    public boolean isChunkLoaded(int x, int z) {
        return loadedChunks.contains(chunkKey(x, z));
    }

    public boolean isChunkGenerated(int x, int z) {
        return generatedChunks.contains(chunkKey(x, z));
    }

    public boolean loadChunk(int x, int z, boolean generate) {
        long key = chunkKey(x, z);
        if (!generate && !generatedChunks.contains(key)) {
            return false;
        }
        generatedChunks.add(key);
        loadedChunks.add(key);
        return true;
    }

    private static long chunkKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }
}
