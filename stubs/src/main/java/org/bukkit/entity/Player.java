// Stand-in for Bukkit's org.bukkit.entity.Player, with Folia's per-entity scheduler.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    EntityScheduler getScheduler();
}
