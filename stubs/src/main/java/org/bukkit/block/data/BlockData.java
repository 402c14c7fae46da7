// Stand-in for the Bukkit server API: the state of a block.
package org.bukkit.block.data;

public interface BlockData {
}
