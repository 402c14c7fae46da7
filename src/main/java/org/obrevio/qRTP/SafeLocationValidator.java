/*
 * Decides whether a block position is somewhere a player can stand: acceptable solid ground below,
 * passable non-liquid feet and head blocks, and within the configured Y bounds. The public entry
 * points all funnel into one private validate method. It runs the cheap column checks first and
 * returns the first failing ValidationResult, which carries a reason. Biome filtering, the
 * adjacent water scan and the neighborhood survey are gated by the fullSafety flag, by whether a
 * target biome is given, and by whether expensive checks are included. All thresholds are read
 * from the shared RtpSettings.
 */
package org.obrevio.qRTP;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Waterlogged;

final class SafeLocationValidator {
    /**
     * Its fields are read on every validation, and no threshold is stored in this class.
     */
    private final RtpSettings settings;

    SafeLocationValidator(RtpSettings settings) {
        this.settings = settings;
    }

    /**
     * Full check with no target biome, so the biome filter and both expensive scans apply where
     * settings enable them.
     */
    boolean isSafeLocation(Location loc) {
        return validate(loc, true).safe();
    }

    ValidationResult validate(Location loc, boolean fullSafety) {
        return validate(loc, fullSafety, null);
    }

    ValidationResult validate(Location loc, boolean fullSafety, Biome targetBiome) {
        return validate(loc, fullSafety, targetBiome, true);
    }

    /**
     * Skips the water scan and the neighborhood survey, so only the three column blocks and the
     * biome are examined.
     */
    ValidationResult validateBase(Location loc, boolean fullSafety, Biome targetBiome) {
        return validate(loc, fullSafety, targetBiome, false);
    }

    /**
     * Checks run cheapest first (nulls, Y bounds, column blocks, biome, then block scans), and the
     * first failure is returned unchanged.
     */
    private ValidationResult validate(Location loc, boolean fullSafety, Biome targetBiome, boolean includeExpensiveChecks) {
        if (loc == null) {
            return ValidationResult.unsafe("location is null");
        }

        if (loc.getWorld() == null) {
            return ValidationResult.unsafe("world is null");
        }

        World world = loc.getWorld();
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();
        // The effective bounds are the tighter of the world limits and the settings. For example,
        // world minimum -64 with settings.minY 40 gives minY 40, so feet must be at y 41 or
        // higher.
        int minY = Math.max(world.getMinHeight(), settings.minY);
        int maxY = Math.min(world.getMaxHeight(), settings.maxY);

        if (y <= minY) {
            return ValidationResult.unsafe("feet Y " + y + " is at or below minimum safe Y " + minY);
        }
        // The head block must lie strictly below maxY: with maxY 320, feet y 318 passes and 319
        // fails.
        if (y + 1 >= maxY) {
            return ValidationResult.unsafe("head Y " + (y + 1) + " is above maximum safe Y " + maxY);
        }

        Block ground = world.getBlockAt(x, y - 1, z);
        Block feet = world.getBlockAt(x, y, z);
        Block head = world.getBlockAt(x, y + 1, z);

        ValidationResult groundResult = validateGround(ground);
        if (!groundResult.safe()) {
            return groundResult;
        }

        ValidationResult feetResult = validateSpace(feet, "feet");
        if (!feetResult.safe()) {
            return feetResult;
        }

        ValidationResult headResult = validateSpace(head, "head");
        if (!headResult.safe()) {
            return headResult;
        }

        // A non-null targetBiome bypasses both the blacklist and the ocean filter. The biome is
        // sampled at the ground block.
        if (fullSafety && targetBiome == null && isDisallowedBiome(ground.getBiome())) {
            return ValidationResult.unsafe("biome is disallowed: " + biomeName(ground.getBiome()));
        }

        // Radius 1 covers the 3x3 columns around the spot, from two blocks below the feet to head
        // height.
        if (includeExpensiveChecks && settings.avoidWater && hasWaterNear(world, x, y, z, 1)) {
            return ValidationResult.unsafe("water is adjacent to the landing position");
        }

        if (includeExpensiveChecks && fullSafety && settings.neighborhoodCheckEnabled) {
            ValidationResult neighborhoodResult = validateNeighborhood(world, x, y, z);
            if (!neighborhoodResult.safe()) {
                return neighborhoodResult;
            }
        }

        return ValidationResult.valid();
    }

    /**
     * Surveys the square of the given radius around the spot, excluding the centre; radius 2 gives
     * 24 neighbors. Liquid or an excessive drop at any neighbor fails at once. Otherwise,
     * neighbors that are standable at the same feet level count as open, and at least
     * neighborhoodMinOpenNeighbors of them are required.
     */
    private ValidationResult validateNeighborhood(World world, int x, int y, int z) {
        int openNeighbors = 0;
        for (int dx = -settings.neighborhoodRadius; dx <= settings.neighborhoodRadius; dx++) {
            for (int dz = -settings.neighborhoodRadius; dz <= settings.neighborhoodRadius; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }

                int neighborX = x + dx;
                int neighborZ = z + dz;

                // Radius 0 limits the liquid probe to this neighbor's own column, from y-1 to y+1.
                if (settings.neighborhoodAvoidNearLiquid && hasLiquidNear(world, neighborX, y, neighborZ, 0)) {
                    return ValidationResult.unsafe("liquid is adjacent in neighborhood at " + neighborX + "," + y + "," + neighborZ);
                }

                // A negative neighborhoodMaxDrop turns the drop check off.
                if (settings.neighborhoodMaxDrop >= 0 && !hasSafeSupportWithinDrop(world, neighborX, y, neighborZ, settings.neighborhoodMaxDrop)) {
                    return ValidationResult.unsafe("nearby drop is too high near " + neighborX + "," + y + "," + neighborZ);
                }

                Block neighborGround = world.getBlockAt(neighborX, y - 1, neighborZ);
                Block neighborFeet = world.getBlockAt(neighborX, y, neighborZ);
                Block neighborHead = world.getBlockAt(neighborX, y + 1, neighborZ);

                // The failure reasons here are discarded; only the pass or fail outcome is
                // counted.
                if (validateGround(neighborGround).safe()
                        && validateSpace(neighborFeet, "neighbor feet").safe()
                        && validateSpace(neighborHead, "neighbor head").safe()) {
                    openNeighbors++;
                }
            }
        }

        if (openNeighbors < settings.neighborhoodMinOpenNeighbors) {
            return ValidationResult.unsafe("not enough open safe neighbors: " + openNeighbors);
        }

        return ValidationResult.valid();
    }

    /**
     * Tries feet levels from feetY down to feetY-maxDrop and returns true at the first standable
     * one. maxDrop 0 tests only feetY itself. A solid block at feetY, such as a wall, a trunk or
     * a step up, leaves nothing to drop from, so it passes as well.
     */
    private boolean hasSafeSupportWithinDrop(World world, int x, int feetY, int z, int maxDrop) {
        if (world.getBlockAt(x, feetY, z).getType().isSolid()) {
            return true;
        }
        for (int drop = 0; drop <= maxDrop; drop++) {
            int candidateFeetY = feetY - drop;
            Block ground = world.getBlockAt(x, candidateFeetY - 1, z);
            Block feet = world.getBlockAt(x, candidateFeetY, z);
            Block head = world.getBlockAt(x, candidateFeetY + 1, z);
            if (validateGround(ground).safe()
                    && validateSpace(feet, "neighbor feet").safe()
                    && validateSpace(head, "neighbor head").safe()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The rules are checked in order, so the reason names the first one hit. Air is reported
     * before non-solid, even though air would also fail the solidity test.
     */
    private ValidationResult validateGround(Block block) {
        Material material = block.getType();
        if (material.isAir()) {
            return ValidationResult.unsafe("ground is air-like: " + material.name());
        }

        if (isWaterLike(block)) {
            return ValidationResult.unsafe("ground is water-like: " + material.name());
        }

        if (block.isLiquid()) {
            return ValidationResult.unsafe("ground is liquid: " + material.name());
        }

        if (!material.isSolid()) {
            return ValidationResult.unsafe("ground is not solid: " + material.name());
        }

        if (settings.dangerousBlocks.contains(material)) {
            return ValidationResult.unsafe("ground is dangerous: " + material.name());
        }

        if (settings.avoidLeaves && isLeaves(material)) {
            return ValidationResult.unsafe("ground is leaves: " + material.name());
        }

        if (settings.avoidFencesAndWalls && isFenceOrWall(material)) {
            return ValidationResult.unsafe("ground is fence/wall: " + material.name());
        }

        return ValidationResult.valid();
    }

    /**
     * Water-like is tested before passability, because kelp, seagrass or a waterlogged block can
     * be passable yet still hold water.
     */
    private ValidationResult validateSpace(Block block, String name) {
        Material material = block.getType();
        if (isWaterLike(block)) {
            return ValidationResult.unsafe(name + " block is water-like: " + material.name());
        }

        if (material == Material.LAVA || block.isLiquid()) {
            return ValidationResult.unsafe(name + " block is liquid: " + material.name());
        }

        if (settings.dangerousBlocks.contains(material)) {
            return ValidationResult.unsafe(name + " block is dangerous: " + material.name());
        }

        if (!block.isPassable()) {
            return ValidationResult.unsafe(name + " block is not passable: " + material.name());
        }

        return ValidationResult.valid();
    }

    /**
     * The vertical range dy -2..1 reaches one block below the ground as well as up to head level.
     */
    private boolean hasWaterNear(World world, int x, int y, int z, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -2; dy <= 1; dy++) {
                    if (isWaterLike(world.getBlockAt(x + dx, y + dy, z + dz))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean hasLiquidNear(World world, int x, int y, int z, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    Block block = world.getBlockAt(x + dx, y + dy, z + dz);
                    // The isWaterLike test adds waterlogged blocks and water plants, which
                    // isLiquid alone does not report.
                    if (block.isLiquid() || isWaterLike(block)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The Waterlogged branch catches blocks such as slabs or stairs holding water whose material
     * is not WATER.
     */
    private boolean isWaterLike(Block block) {
        Material material = block.getType();
        if (material == Material.WATER
                || material == Material.BUBBLE_COLUMN
                || material == Material.KELP
                || material == Material.KELP_PLANT
                || material == Material.SEAGRASS
                || material == Material.TALL_SEAGRASS) {
            return true;
        }

        BlockData blockData = block.getBlockData();
        return blockData instanceof Waterlogged waterlogged && waterlogged.isWaterlogged();
    }

    private boolean isDisallowedBiome(Biome biome) {
        // The ocean test is a substring match on the uppercased name, so any biome whose name
        // contains OCEAN is excluded.
        return settings.biomeBlacklist.contains(biome)
                || (settings.avoidOceanBiomes && biomeName(biome).contains("OCEAN"));
    }

    private String biomeName(Biome biome) {
        return biome.toString().toUpperCase();
    }

    private boolean isLeaves(Material material) {
        // The suffix match covers every wood type's leaves without listing them.
        return material.name().endsWith("_LEAVES");
    }

    private boolean isFenceOrWall(Material material) {
        String name = material.name();
        // Gate names end in _FENCE_GATE rather than _FENCE, so they need their own clause.
        return name.endsWith("_FENCE")
                || name.endsWith("_FENCE_GATE")
                || name.endsWith("_WALL");
    }
}
