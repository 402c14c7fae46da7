// Stand-in for the Bukkit server API: a task handed to the scheduler, which can be cancelled.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    private final Plugin owner;
    private final Runnable task;
    private final long period;
    private volatile long nextTick;
    private volatile boolean cancelled;

    /**
     * A period of 0 or less runs the task once.
     */
    public BukkitTask(Plugin owner, Runnable task, long firstTick, long period) {
        this.owner = owner;
        this.task = task;
        // On a Bukkit server a period of 0 repeats every tick instead.
        this.nextTick = firstTick;
        this.period = period;
    }

    public Plugin getOwner() {
        return owner;
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Runs the task when it is due at the given tick; returns false once it will never run again.
     */
    public boolean runIfDue(long tick) {
        if (!cancelled && tick >= nextTick) {
            task.run();
            if (period > 0) {
                nextTick = tick + period;
            } else {
                cancelled = true;
            }
        }
        return !cancelled;
    }
}
