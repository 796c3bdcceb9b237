// Stand-in for the Minecraft server that hosts CoinFlipZ, not a game server: it loads the plug-in from plugin.yml, holds
// the players, the Vault plug-in with (or without) an economy, and the scheduler, and hands the plug-in commands, inventory
// clicks, chat and quits as a real server does. What a real server shows on its console goes to the given output.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, ServicesManager {
    private final File pluginsFolder;
    private final Consumer<String> output;
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Listener, Plugin> listeners = new LinkedHashMap<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new HashMap<>();
    private final Map<UUID, StandInPlayer> players = new LinkedHashMap<>();
    /** The economy behind Vault, or null when the server has none. */
    public final StandInEconomy economy;
    /** The server console as a command sender: it has every permission. */
    public final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[CONSOLE] " + plain(message));
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };

    /** A server whose plug-ins keep their data under pluginsFolder; Vault is there, with an economy when withEconomy. */
    public StandInServer(File pluginsFolder, boolean withEconomy, Consumer<String> output) {
        this.pluginsFolder = pluginsFolder;
        this.output = output;
        Bukkit.setServer(this);
        plugins.put("Vault", new Plugin() {
            @Override
            public String getName() {
                return "Vault";
            }

            @Override
            public boolean isEnabled() {
                return true;
            }
        });
        economy = withEconomy ? new StandInEconomy() : null;
        if (withEconomy) {
            services.put(Economy.class, new RegisteredServiceProvider<>(economy));
        }
    }

    /** Text without its colour codes. */
    public static String plain(String text) {
        return text.replaceAll("(?i)\u00a7[0-9a-fk-orx]", "");
    }

    /** Loads the plug-in that plugin.yml on the classpath names, gives it its data folder and commands, and enables it. */
    public JavaPlugin loadPlugin() throws ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalStateException("No plugin.yml on the classpath");
            }
            description = new Yaml().load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read plugin.yml", e);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + name + "] " + (record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ") + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Map<?, ?> commands = (Map<?, ?>) description.getOrDefault("commands", Map.of());
        plugin.init(this, name, new File(pluginsFolder, name), logger,
                commands.keySet().stream().map(String::valueOf).collect(Collectors.toList()));
        plugins.put(name, plugin);
        print("[" + name + "] Enabling " + name + " v" + description.get("version"));
        plugin.setEnabled(true);
        return plugin;
    }

    /** Disables every plug-in, last loaded first, and stops the async threads. */
    public void stop() {
        List<Plugin> loaded = new ArrayList<>(plugins.values());
        for (int i = loaded.size() - 1; i >= 0; i--) {
            disablePlugin(loaded.get(i));
        }
        scheduler.shutdown();
    }

    public StandInPlayer join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer player = players.computeIfAbsent(id, key -> new StandInPlayer(this, key, name));
        player.online = true;
        print(name + " joined the game");
        return player;
    }

    public void quit(StandInPlayer player) {
        callEvent(new PlayerQuitEvent(player));
        player.online = false;
        player.closeInventory();
        print(player.getName() + " left the game");
    }

    /** Runs a command line, such as "/coinflipz join Alice", as the sender. */
    public void dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        for (Plugin plugin : plugins.values()) {
            PluginCommand command = plugin instanceof JavaPlugin ? ((JavaPlugin) plugin).getCommand(words[0]) : null;
            if (command != null) {
                try {
                    command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
                } catch (RuntimeException e) {
                    report("An internal error occurred while running /" + line, e);
                }
                return;
            }
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
    }

    /** A click on a slot of the inventory the player has open. */
    public void click(StandInPlayer player, int slot) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            print(player.getName() + " has no inventory open");
        } else if (slot < 0 || slot >= view.getTopInventory().getSize()) {
            print("The inventory open for " + player.getName() + " has no slot " + slot);
        } else {
            callEvent(new InventoryClickEvent(view, slot));
        }
    }

    /** A line typed in chat; when no listener cancels it, everyone sees it. */
    public void chat(StandInPlayer player, String text) {
        if (!callEvent(new AsyncPlayerChatEvent(player, text)).isCancelled()) {
            String line = "<" + player.getName() + "> " + text;
            print(line);
            getOnlinePlayers().forEach(online -> online.sendMessage(line));
        }
    }

    /** Advances the given number of ticks, running the tasks that come due. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    /** Waits for the async tasks to finish. */
    public void awaitAsync() throws InterruptedException, ExecutionException {
        scheduler.awaitAsync();
    }

    /** The player online under this name, ignoring case, or null. */
    @Override
    public StandInPlayer getPlayer(String name) {
        return getOnlinePlayers().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public StandInPlayer getPlayer(UUID id) {
        StandInPlayer player = players.get(id);
        return player != null && player.online ? player : null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.computeIfAbsent(id, key -> new StandInPlayer(this, key, null));
    }

    @Override
    public List<StandInPlayer> getOnlinePlayers() {
        return players.values().stream().filter(player -> player.online).collect(Collectors.toList());
    }

    @Override
    public int broadcastMessage(String message) {
        print("[Broadcast] " + plain(message));
        List<StandInPlayer> online = getOnlinePlayers();
        online.forEach(player -> player.sendMessage(message));
        return online.size();
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    @Override
    public StandInScheduler getAsyncScheduler() {
        return scheduler;
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin && plugin.isEnabled()) {
            print("[" + plugin.getName() + "] Disabling " + plugin.getName());
            ((JavaPlugin) plugin).setEnabled(false);
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.put(listener, plugin);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    /** Hands the event to each @EventHandler method, of an enabled plug-in's listener, that takes it. */
    public <E extends Event> E callEvent(E event) {
        for (Map.Entry<Listener, Plugin> entry : listeners.entrySet()) {
            for (Method method : entry.getKey().getClass().getMethods()) {
                if (entry.getValue().isEnabled() && method.isAnnotationPresent(EventHandler.class)
                        && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(entry.getKey(), event);
                    } catch (InvocationTargetException e) {
                        report("Could not pass " + event.getClass().getSimpleName() + " to " + entry.getValue().getName(), e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return event;
    }

    /** Shows on the console the inventory a player opened: its title, then each slot whose item has a name. */
    void show(InventoryView view) {
        print("[" + view.getPlayer().getName() + "] opened \"" + plain(view.getTitle()) + "\"");
        for (int slot = 0; slot < view.getTopInventory().getSize(); slot++) {
            ItemStack item = view.getTopInventory().getItem(slot);
            ItemMeta meta = item == null ? null : item.getItemMeta();
            if (meta != null && meta.getDisplayName() != null && !meta.getDisplayName().isBlank()) {
                StringBuilder line = new StringBuilder("  " + slot + " " + item.getType() + " " + plain(meta.getDisplayName()));
                meta.getLore().forEach(lore -> line.append(" | ").append(plain(lore)));
                print(line.toString());
            }
        }
    }

    void print(String line) {
        output.accept(line);
    }

    void report(String what, Throwable error) {
        print(what + ": " + error);
        error.printStackTrace();
    }
}
