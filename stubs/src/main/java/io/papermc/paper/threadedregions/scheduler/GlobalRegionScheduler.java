// Stand-in for Folia's GlobalRegionScheduler: tasks on the global region, in ticks.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface GlobalRegionScheduler {
    void runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks);

    void runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks);
}
