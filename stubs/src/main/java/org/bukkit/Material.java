// Stand-in for the Bukkit server API: the block types that qRTP names and the stand-in world uses.
package org.bukkit;

public enum Material {
    AIR(false),
    STONE(true),
    DIRT(true),
    GRASS_BLOCK(true),
    SAND(true),
    BEDROCK(true),
    NETHERRACK(true),
    OAK_LEAVES(true),
    WATER(false),
    LAVA(false),
    FIRE(false),
    SOUL_FIRE(false),
    CAMPFIRE(true),
    SOUL_CAMPFIRE(true),
    CACTUS(true),
    MAGMA_BLOCK(true),
    POWDER_SNOW(false),
    SWEET_BERRY_BUSH(false),
    POINTED_DRIPSTONE(true),
    COBWEB(false),
    BUBBLE_COLUMN(false),
    KELP(false),
    KELP_PLANT(false),
    SEAGRASS(false),
    TALL_SEAGRASS(false);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isSolid() {
        return solid;
    }
}
