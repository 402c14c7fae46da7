// Stand-in for the Bukkit server API: a square world border given by its centre and side length.
package org.bukkit;

/**
 * Fixed at construction here; a Bukkit border can be resized and moved.
 */
public class WorldBorder {
    private final Location center;
    private final double size;

    public WorldBorder(Location center, double size) {
        this.center = center;
        this.size = size;
    }

    public Location getCenter() {
        return center.clone();
    }

    public double getSize() {
        return size;
    }
}
