/*
 * Pairs the location where a countdown began with its scheduled Bukkit task, which cancel stops.
 */
package org.obrevio.qRTP;

import org.bukkit.Location;
import org.bukkit.scheduler.BukkitTask;

final class CountdownSession {
    final Location startLocation;
    private final BukkitTask task;

    CountdownSession(Location startLocation, BukkitTask task) {
        this.startLocation = startLocation;
        this.task = task;
    }

    void cancel() {
        task.cancel();
    }
}
