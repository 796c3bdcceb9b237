// Stand-in for Bukkit's org.bukkit.OfflinePlayer: a player known to the server, online or not.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();

    /** The player's name, or null when the server has never seen the player. */
    String getName();

    boolean isOnline();

    /** The online player, or null when offline. */
    Player getPlayer();
}
