// Stand-in for the server's scheduler: 20 ticks a second on one main thread, driven by
// StandInServer (or by a test); tasks handed in from any thread run on the main thread.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class Scheduler implements BukkitScheduler {
    private final ConcurrentLinkedQueue<BukkitTask> handedIn = new ConcurrentLinkedQueue<>();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "standin-async");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0, 0);
    }

    /**
     * A delay of 0 runs the task on the next tick.
     */
    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(plugin, task, currentTick + Math.max(1, delay), period);
        handedIn.add(scheduled);
        return scheduled;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask scheduled = new BukkitTask(plugin, task, 0, 0);
        async.execute(() -> scheduled.runIfDue(0));
        return scheduled;
    }

    long getCurrentTick() {
        return currentTick;
    }

    /**
     * One tick: every due task runs once, in the order it was scheduled. A task that throws is
     * reported and the tick goes on.
     */
    void tick() {
        currentTick++;
        for (BukkitTask task; (task = handedIn.poll()) != null; ) {
            tasks.add(task);
        }
        for (BukkitTask task : List.copyOf(tasks)) {
            try {
                if (!task.runIfDue(currentTick)) {
                    tasks.remove(task);
                }
            } catch (RuntimeException exception) {
                // A repeating task that throws is dropped here; Bukkit logs the error and keeps
                // running it.
                tasks.remove(task);
                exception.printStackTrace();
            }
        }
    }

    void cancelTasks(Plugin plugin) {
        for (BukkitTask task : List.copyOf(tasks)) {
            if (task.getOwner() == plugin) {
                task.cancel();
            }
        }
        handedIn.removeIf(task -> task.getOwner() == plugin);
    }
}
