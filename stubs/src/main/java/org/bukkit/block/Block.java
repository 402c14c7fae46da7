// Stand-in for the Bukkit server API: one block of a world, answered from the world's terrain.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return world.getTypeAt(x, y, z);
    }

    public Biome getBiome() {
        return world.getBiome(x, y, z);
    }

    public boolean isLiquid() {
        return getType() == Material.WATER || getType() == Material.LAVA;
    }

    public boolean isPassable() {
        return !getType().isSolid();
    }

    /**
     * No block of the stand-in terrain can hold water, so the data is never Waterlogged.
     */
    public BlockData getBlockData() {
        // Always a bare BlockData, whatever the block; Bukkit's reflects the block's type and
        // state.
        return new BlockData() {
        };
    }
}
