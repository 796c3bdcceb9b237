// Stand-in for the server's scheduler: counts ticks and runs each sync task on the server thread at its tick (a repeating
// one again after its period), and each async task on a thread of its own. It serves Bukkit's scheduler and, as Paper
// does, Folia's; here an entity's tasks are not tied to the entity.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInScheduler implements BukkitScheduler, GlobalRegionScheduler, EntityScheduler, AsyncScheduler {

    private static final class Task implements ScheduledTask {
        final Plugin plugin;
        final Consumer<ScheduledTask> work;
        final long period;
        long due;

        Task(Plugin plugin, Consumer<ScheduledTask> work, long due, long period) {
            this.plugin = plugin;
            this.work = work;
            this.due = due;
            this.period = period;
        }
    }

    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private final List<Future<?>> asyncRuns = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(work -> {
        Thread thread = new Thread(work, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    /** Advances one tick and runs the sync tasks that are due, those of disabled plug-ins being dropped. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            currentTick++;
            tasks.removeIf(task -> task.due <= currentTick && due.add(task));
        }
        for (Task task : due) {
            if (task.plugin.isEnabled()) {
                run(task);
                if (task.period > 0) {
                    schedule(task.plugin, task.work, task.period, task.period);
                }
            }
        }
    }

    /** Waits until every async task, and each that those start, has finished. */
    void awaitAsync() throws InterruptedException, ExecutionException {
        while (true) {
            Future<?> next;
            synchronized (asyncRuns) {
                if (asyncRuns.isEmpty()) {
                    return;
                }
                next = asyncRuns.remove(0);
            }
            next.get();
        }
    }

    void shutdown() {
        async.shutdown();
    }

    private void schedule(Plugin plugin, Consumer<ScheduledTask> work, long delay, long period) {
        synchronized (tasks) {
            tasks.add(new Task(plugin, work, currentTick + Math.max(1, delay), period));
        }
    }

    private void run(Task task) {
        try {
            task.work.accept(task);
        } catch (RuntimeException e) {
            server.report("A task of " + task.plugin.getName() + " failed", e);
        }
    }

    @Override
    public void runTask(Plugin plugin, Runnable task) {
        runTaskLater(plugin, task, 1);
    }

    @Override
    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        schedule(plugin, handle -> task.run(), delay, 0);
    }

    @Override
    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        schedule(plugin, handle -> task.run(), delay, period);
    }

    @Override
    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        runNow(plugin, handle -> task.run());
    }

    @Override
    public void runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        schedule(plugin, task, delayTicks, 0);
    }

    @Override
    public void runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        schedule(plugin, task, initialDelayTicks, periodTicks);
    }

    @Override
    public void run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        // The retired callback is ignored and never runs, whereas Folia runs it instead of the
        // task once the entity has been removed.
        schedule(plugin, task, 1, 0);
    }

    @Override
    public void runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        schedule(plugin, task, delayTicks, 0);
    }

    @Override
    public void runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        Task handle = new Task(plugin, task, currentTick, 0);
        synchronized (asyncRuns) {
            asyncRuns.add(async.submit(() -> run(handle)));
        }
    }
}
