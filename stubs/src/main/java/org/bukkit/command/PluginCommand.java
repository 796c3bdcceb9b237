// Stand-in for Bukkit's org.bukkit.command.PluginCommand: a command of plugin.yml, run by its executor (the plug-in itself until one is set).
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginCommand extends Command {
    private final JavaPlugin owner;
    private CommandExecutor executor;

    public PluginCommand(String name, JavaPlugin owner) {
        super(name);
        this.owner = owner;
        this.executor = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor == null ? owner : executor;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + owner.getName() + " - plugin is disabled.");
            return true;
        }
        return executor.onCommand(sender, this, label, args);
    }
}
