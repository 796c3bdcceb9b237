// Stand-in for Folia's EntityScheduler: tasks that follow one entity; retired runs instead when the entity is gone.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface EntityScheduler {
    void run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);

    void runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks);
}
