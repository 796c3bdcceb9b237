/*
 * Each method picks one scheduler by the FOLIA flag, which is fixed once when the class loads. On
 * Folia, each method wraps the Runnable in a consumer that ignores the task handle. Delays and
 * periods are passed through unchanged as ticks.
 */
package com.Welbetix.coinflipz;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

// Runs tasks on Bukkit's scheduler, or on Folia's region, entity and async schedulers when the server is Folia
public final class SchedulingUtil {
    /**
     * The flag is true only when this Folia-only class can be loaded by name.
     */
    private static final boolean FOLIA = classExists("io.papermc.paper.threadedregions.RegionizedServer");

    private SchedulingUtil() {
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isFolia() {
        return FOLIA;
    }

    public static void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        if (FOLIA) {
            Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, scheduled -> task.run(), delay, period);
        } else {
            Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period);
        }
    }

    public static void runTaskLater(Plugin plugin, Runnable task, long delay) {
        if (FOLIA) {
            Bukkit.getGlobalRegionScheduler().runDelayed(plugin, scheduled -> task.run(), delay);
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, task, delay);
        }
    }

    public static void runForPlayer(Plugin plugin, Player player, Runnable task) {
        if (FOLIA) {
            // The retired callback is null, so if the player is gone by then, nothing runs in the
            // task's place.
            player.getScheduler().run(plugin, scheduled -> task.run(), null);
        } else {
            // Off Folia, the player argument is unused and the task runs on the main thread on the
            // next tick.
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    public static void runForPlayerLater(Plugin plugin, Player player, Runnable task, long delay) {
        if (FOLIA) {
            player.getScheduler().runDelayed(plugin, scheduled -> task.run(), null, delay);
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, task, delay);
        }
    }

    public static void runAsync(Plugin plugin, Runnable task) {
        if (FOLIA) {
            Bukkit.getAsyncScheduler().runNow(plugin, scheduled -> task.run());
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
        }
    }
}
