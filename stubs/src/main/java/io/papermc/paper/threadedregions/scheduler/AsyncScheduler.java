// Stand-in for Folia's AsyncScheduler: tasks off the server's threads.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface AsyncScheduler {
    void runNow(Plugin plugin, Consumer<ScheduledTask> task);
}
