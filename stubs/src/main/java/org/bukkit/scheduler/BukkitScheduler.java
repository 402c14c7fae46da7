// Stand-in for the Bukkit server API: runs plugin tasks on the server's main thread, tick by tick,
// or on another thread. standin.Scheduler implements it.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
}
