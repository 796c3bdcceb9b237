// Stand-in for Bukkit's org.bukkit.plugin.PluginManager: the loaded plug-ins and their event listeners.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    Plugin getPlugin(String name);

    void disablePlugin(Plugin plugin);

    void registerEvents(Listener listener, Plugin plugin);
}
