// Stand-in for Bukkit's org.bukkit.scheduler.BukkitScheduler: delays and periods are in ticks, 20 to a second.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    void runTask(Plugin plugin, Runnable task);

    void runTaskLater(Plugin plugin, Runnable task, long delay);

    void runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    void runTaskAsynchronously(Plugin plugin, Runnable task);
}
