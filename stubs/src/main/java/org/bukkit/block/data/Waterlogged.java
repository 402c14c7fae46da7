// Stand-in for the Bukkit server API: the state of a block that can hold water.
package org.bukkit.block.data;

public interface Waterlogged extends BlockData {
    boolean isWaterlogged();
}
