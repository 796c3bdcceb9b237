/*
 * Main class of a Bukkit plugin that runs player-versus-player coin flips and roulette games, paid
 * for through a Vault economy. onEnable builds the message and stats managers, looks up the
 * economy, and only then registers the listener, the command executor and a repeating cleanup
 * task. The /coinflipz command either opens inventory menus or creates a coin-flip game here,
 * passing joins, roulette, stats and admin actions on to the listener. The pending coin flip,
 * active roulette and cooldown maps are shared with other classes through getters that return the
 * live maps. onDisable refunds the stakes still held in those maps.
 */
package com.Welbetix.coinflipz;

import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class CoinFlipZ extends JavaPlugin {

    /**
     * Static so other classes can reach the economy without a plugin reference. It is set only by
     * setupEconomy and stays null when that lookup fails.
     */
    private static Economy econ = null;
    private MessageManager messageManager;
    private StatsManager statsManager;
    /**
     * Maps a player's UUID to the time in epoch milliseconds of their last successful coin-flip
     * creation. Entries are added in createCoinFlipGame and are not removed anywhere in this
     * class.
     */
    private final ConcurrentHashMap<UUID, Long> coinflipCooldowns = new ConcurrentHashMap<>();
    private CoinFlipZListener listener;
    /**
     * Keyed by the creator's UUID, so each player has at most one pending coin flip. Each game's
     * stake has already been withdrawn when it is put here.
     */
    private final ConcurrentHashMap<UUID, CoinFlipGame> pendingCoinFlips = new ConcurrentHashMap<>();
    /**
     * Each game's combined stake is refunded to its creator in onDisable.
     */
    private final ConcurrentHashMap<UUID, RouletteGame> activeRoulettes = new ConcurrentHashMap<>();
    private final Random random = new Random();

    @Override
    public void onEnable() {
        // The default config is saved first so that every getConfig read below and in the managers
        // finds the bundled values.
        saveDefaultConfig();

        messageManager = new MessageManager(this);

        statsManager = new StatsManager(this);

        // On failure the method returns before the listener is built, so listener stays null. This
        // is why the command paths check listener for null.
        if (!setupEconomy()) {
            getLogger().severe("Vault or compatible economy plugin not found! Plugin will be disabled.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        listener = new CoinFlipZListener(this);
        getServer().getPluginManager().registerEvents(listener, this);
        getCommand("coinflipz").setExecutor(this);

        // Started last, after listener is assigned, because the task reads it.
        startCleanupTask();

        getLogger().info("CoinFlipZ has been enabled!");
        getLogger().info("MiniMessage support: ENABLED (Always)");
        getLogger().info("Adventure API: " + (messageManager.hasNativeAdventureSupport() ? "NATIVE" : "COMPATIBILITY"));
        getLogger().info("Stats system loaded successfully!");
        getLogger().info("Folia compatibility: " + (SchedulingUtil.isFolia() ? "ENABLED" : "DISABLED (Paper/spigot/Bukkit)"));
    }

    @Override
    public void onDisable() {
        // Bukkit.getPlayer returns null for an offline creator, so only online creators get the
        // deposit and the message in this loop. If enable failed, both maps are still empty and
        // the null econ is never used.
        for (CoinFlipGame game : pendingCoinFlips.values()) {
            Player player = Bukkit.getPlayer(game.getCreator());
            if (player != null) {
                econ.depositPlayer(player, game.getBetAmount());
                messageManager.sendMessageNoPrefix(player, "coinflip.game-cancelled-shutdown");
            }
        }
        pendingCoinFlips.clear();
        // getOfflinePlayer is used here, so a roulette creator is credited whether or not they are
        // online. The credit is the sum of every bet placed in that game.
        for (RouletteGame roulette : activeRoulettes.values()) {
            econ.depositPlayer(Bukkit.getOfflinePlayer(roulette.getCreator()), roulette.getTotalBetAmount());
        }
        activeRoulettes.clear();
        getLogger().info("CoinFlipZ has been disabled!");
    }

    /**
     * Returns false when the Vault plugin is absent, when no Economy service is registered, or
     * when the registered provider is null.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        econ = rsp.getProvider();
        return econ != null;
    }

    public static Economy getEconomy() {
        return econ;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public StatsManager getStatsManager() {
        return statsManager;
    }

    public CoinFlipZListener getListener() {
        return listener;
    }

    /**
     * The first run is after 600 ticks and it repeats every 600 ticks, which is 30 seconds at the
     * standard 20 ticks per second.
     */
    private void startCleanupTask() {
        SchedulingUtil.runTaskTimer(this, () -> {
            if (listener != null) {
                listener.cleanupExpiredGames();

                // 300000 ms is five minutes. Bet-input entries whose isExpired returns true for
                // this span are dropped from the listener's map.
                long timeout = 300000L;
                listener.getBetInputStates().entrySet().removeIf(entry -> entry.getValue().isExpired(timeout));
            }
        }, 600L, 600L);
    }

    /**
     * Every branch returns true, so Bukkit never prints the command's usage text. Non-player
     * senders get a message and nothing else runs.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messageManager.getMessage("player-only"));
            return true;
        }

        Player player = (Player) sender;

        if (args.length == 0) {
            openMainMenu(player);
            return true;
        }

        // Only the sub-command name is lowercased, so "CoinFlip" matches but later arguments keep
        // their case.
        switch (args[0].toLowerCase()) {
            case "coinflip":
                if (!getConfig().getBoolean("features.coinflip-enabled", true)) {
                    messageManager.sendMessage(player, "feature-disabled");
                    return true;
                }
                // With no amount given, the player is shown the minimum-bet message as a hint.
                if (args.length < 2) {
                    messageManager.sendMessage(player, "coinflip.min-bet-error", "min_bet", messageManager.formatCurrency(getConfig().getDouble("coinflip.min-bet", 10)));
                    return true;
                }
                try {
                    double amount = Double.parseDouble(args[1]);
                    // parseDouble accepts "NaN", and NaN compares false against both the minimum
                    // and the maximum, so it would pass both checks. It is rejected here instead.
                    // "Infinity" needs no such check, because it fails the max-bet test.
                    if (Double.isNaN(amount)) throw new NumberFormatException(args[1]);
                    createCoinFlipGame(player, amount);
                } catch (NumberFormatException e) {
                    messageManager.sendMessage(player, "invalid-number");
                }
                return true;
            case "join":
                if (!getConfig().getBoolean("features.coinflip-enabled", true)) {
                    messageManager.sendMessage(player, "feature-disabled");
                    return true;
                }
                if (args.length < 2) {
                    messageManager.sendMessage(player, "coinflip.no-active-games");
                    return true;
                }
                if (listener != null) {
                    listener.handleJoinCommand(player, args[1]);
                }
                return true;
            case "roulette":
                if (!getConfig().getBoolean("features.roulette-enabled", true)) {
                    messageManager.sendMessage(player, "feature-disabled");
                    return true;
                }
                openRouletteMenu(player);
                return true;
            case "stats":
                showPlayerStats(player);
                return true;
            case "help":
                showHelp(player);
                return true;
            case "admin":
                if (!player.hasPermission("coinflipz.admin")) {
                    messageManager.sendMessage(player, "no-permission");
                    return true;
                }
                // The action is args[1] and the target is args[2], or null when it is missing.
                // With no action, the admin panel opens instead.
                if (args.length > 1) {
                    String action = args[1];
                    String target = args.length > 2 ? args[2] : null;
                    listener.handleAdminAction(player, action, target);
                } else {
                    openAdminPanel(player);
                }
                return true;
            case "reload":
                if (!player.hasPermission("coinflipz.admin")) {
                    messageManager.sendMessage(player, "no-permission");
                    return true;
                }
                // Config is reloaded first, then messages, then stats.
                reloadConfig();
                messageManager.reloadMessages();
                statsManager.loadStats();
                messageManager.sendMessage(player, "admin.config-reloaded");
                return true;
            default:
                messageManager.sendMessage(player, "unknown-command");
                return true;
        }
    }

    /**
     * Builds a three-row, 27-slot menu filled with the same gray pane item, then overwrites slots
     * according to the feature flags. With both games on, coin flip is at 11, stats at 13 and
     * roulette at 15. With one game on, that game is at 11 and stats at 15. With none, only stats
     * is at 13.
     */
    private void openMainMenu(Player player) {
        String title = messageManager.getMessage("gui.main-menu-title");
        Inventory menu = Bukkit.createInventory(null, 27, title);

        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);

        for (int i = 0; i < 27; i++) {
            menu.setItem(i, filler);
        }

        boolean coinflipEnabled = getConfig().getBoolean("features.coinflip-enabled", true);
        boolean rouletteEnabled = getConfig().getBoolean("features.roulette-enabled", true);

        if (coinflipEnabled && rouletteEnabled) {
            ItemStack coinflipItem = new ItemStack(Material.GOLD_INGOT);
            ItemMeta coinflipMeta = coinflipItem.getItemMeta();
            coinflipMeta.setDisplayName(messageManager.getMessage("gui.coinflip-item-name"));
            coinflipMeta.setLore(messageManager.getMessageList("gui.coinflip-item-lore"));
            coinflipItem.setItemMeta(coinflipMeta);
            menu.setItem(11, coinflipItem);

            ItemStack rouletteItem = new ItemStack(Material.EMERALD);
            ItemMeta rouletteMeta = rouletteItem.getItemMeta();
            rouletteMeta.setDisplayName(messageManager.getMessage("gui.roulette-item-name"));
            rouletteMeta.setLore(messageManager.getMessageList("gui.roulette-item-lore"));
            rouletteItem.setItemMeta(rouletteMeta);
            menu.setItem(15, rouletteItem);

            ItemStack statsItem = new ItemStack(Material.BOOK);
            ItemMeta statsMeta = statsItem.getItemMeta();
            statsMeta.setDisplayName(messageManager.getMessage("gui.stats-item-name"));
            statsMeta.setLore(messageManager.getMessageList("gui.stats-item-lore"));
            statsItem.setItemMeta(statsMeta);
            menu.setItem(13, statsItem);
        } else if (coinflipEnabled) {
            ItemStack coinflipItem = new ItemStack(Material.GOLD_INGOT);
            ItemMeta coinflipMeta = coinflipItem.getItemMeta();
            coinflipMeta.setDisplayName(messageManager.getMessage("gui.coinflip-item-name"));
            coinflipMeta.setLore(messageManager.getMessageList("gui.coinflip-item-lore"));
            coinflipItem.setItemMeta(coinflipMeta);
            menu.setItem(11, coinflipItem);

            ItemStack statsItem = new ItemStack(Material.BOOK);
            ItemMeta statsMeta = statsItem.getItemMeta();
            statsMeta.setDisplayName(messageManager.getMessage("gui.stats-item-name"));
            statsMeta.setLore(messageManager.getMessageList("gui.stats-item-lore"));
            statsItem.setItemMeta(statsMeta);
            menu.setItem(15, statsItem);
        } else if (rouletteEnabled) {
            ItemStack rouletteItem = new ItemStack(Material.EMERALD);
            ItemMeta rouletteMeta = rouletteItem.getItemMeta();
            rouletteMeta.setDisplayName(messageManager.getMessage("gui.roulette-item-name"));
            rouletteMeta.setLore(messageManager.getMessageList("gui.roulette-item-lore"));
            rouletteItem.setItemMeta(rouletteMeta);
            menu.setItem(11, rouletteItem);

            ItemStack statsItem = new ItemStack(Material.BOOK);
            ItemMeta statsMeta = statsItem.getItemMeta();
            statsMeta.setDisplayName(messageManager.getMessage("gui.stats-item-name"));
            statsMeta.setLore(messageManager.getMessageList("gui.stats-item-lore"));
            statsItem.setItemMeta(statsMeta);
            menu.setItem(15, statsItem);
        } else {
            ItemStack statsItem = new ItemStack(Material.BOOK);
            ItemMeta statsMeta = statsItem.getItemMeta();
            statsMeta.setDisplayName(messageManager.getMessage("gui.stats-item-name"));
            statsMeta.setLore(messageManager.getMessageList("gui.stats-item-lore"));
            statsItem.setItemMeta(statsMeta);
            menu.setItem(13, statsItem);
        }

        player.openInventory(menu);
    }

    /**
     * Checks run in this order: cooldown, minimum, maximum, balance. Money is withdrawn and the
     * cooldown recorded only after all of them pass, so a rejected attempt neither charges the
     * player nor starts the cooldown. A cooldown of zero or less skips the check.
     */
    private void createCoinFlipGame(Player player, double amount) {
        int cooldownSeconds = getConfig().getInt("coinflip.creation-cooldown", 60);
        if (cooldownSeconds > 0) {
            if (coinflipCooldowns.containsKey(player.getUniqueId())) {
                // Example: with a 60-second cooldown, a last creation at 1,000,000 ms and now at
                // 1,030,500 ms, timeLeft is 1,000,000 + 60,000 - 1,030,500 = 29,500. That is shown
                // as "29s".
                long timeLeft = coinflipCooldowns.get(player.getUniqueId()) + (cooldownSeconds * 1000L) - System.currentTimeMillis();
                if (timeLeft > 0) {
                    String timeFormatted = formatTime(timeLeft);
                    messageManager.sendMessage(player, "coinflip.cooldown-active", "time", timeFormatted);
                    return;
                }
            }
        }

        double minBet = getConfig().getDouble("coinflip.min-bet", 10);
        if (amount < minBet) {
            messageManager.sendMessage(player, "coinflip.min-bet-error", "min_bet", messageManager.formatCurrency(minBet));
            return;
        }

        double maxBet = getConfig().getDouble("coinflip.max-bet", 10000);
        if (amount > maxBet) {
            messageManager.sendMessage(player, "coinflip.max-bet-error", "max_bet", messageManager.formatCurrency(maxBet));
            return;
        }

        if (!econ.has(player, amount)) {
            messageManager.sendMessage(player, "not-enough-money");
            return;
        }

        econ.withdrawPlayer(player, amount);
        coinflipCooldowns.put(player.getUniqueId(), System.currentTimeMillis());

        CoinFlipGame game = new CoinFlipGame(player.getUniqueId(), amount);
        // put replaces any game this player already had pending. The replaced game's stake is
        // refunded, so only the new stake stays held.
        CoinFlipGame previous = pendingCoinFlips.put(player.getUniqueId(), game);
        if (previous != null) {
            econ.depositPlayer(player, previous.getBetAmount());
        }

        // The text is built once and sent to every online player, the creator included.
        if (getConfig().getBoolean("coinflip.broadcast-new-games", true)) {
            String broadcast = messageManager.getMessage("coinflip.game-created-broadcast",
                    "player", player.getName(), "amount", messageManager.formatCurrency(amount));
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                onlinePlayer.sendMessage(broadcast);
            }
        }

        messageManager.sendMessage(player, "coinflip.waiting-opponent");
    }

    private void openRouletteMenu(Player player) {
        if (listener != null) {
            listener.openRouletteMenu(player);
        }
    }

    private void showPlayerStats(Player player) {
        if (listener != null) {
            listener.showPlayerStats(player);
        }
    }

    /**
     * Integer division truncates. 29,500 ms gives "29s", 125,000 ms gives "2m 5s", 120,000 ms
     * gives "2m", and anything under 1,000 ms gives "0s".
     */
    private String formatTime(long milliseconds) {
        long seconds = milliseconds / 1000;
        if (seconds < 60) {
            return seconds + "s";
        } else {
            long minutes = seconds / 60;
            seconds = seconds % 60;
            return seconds > 0 ? minutes + "m " + seconds + "s" : minutes + "m";
        }
    }

    private void showHelp(Player player) {
        messageManager.sendMessageNoPrefix(player, "help.header");
        messageManager.sendMessageNoPrefix(player, "help.main-menu");
        messageManager.sendMessageNoPrefix(player, "help.coinflip");
        messageManager.sendMessageNoPrefix(player, "help.join");
        messageManager.sendMessageNoPrefix(player, "help.roulette");
        messageManager.sendMessageNoPrefix(player, "help.stats");

        // The admin and reload help lines are shown only to holders of the same permission that
        // those sub-commands check.
        if (player.hasPermission("coinflipz.admin")) {
            messageManager.sendMessageNoPrefix(player, "help.admin");
            messageManager.sendMessageNoPrefix(player, "help.reload");
        }
    }

    /**
     * Uses the same 27-slot, pane-filled layout as the main menu, with a stats book at slot 11 and
     * a player head at slot 15.
     */
    private void openAdminPanel(Player player) {
        String title = messageManager.getMessage("gui.admin-panel-title");
        Inventory menu = Bukkit.createInventory(null, 27, title);

        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);

        for (int i = 0; i < 27; i++) {
            menu.setItem(i, filler);
        }

        ItemStack statsItem = new ItemStack(Material.BOOK);
        ItemMeta statsMeta = statsItem.getItemMeta();
        statsMeta.setDisplayName(messageManager.getMessage("gui.admin-stats-name"));
        statsMeta.setLore(messageManager.getMessageList("gui.admin-stats-lore"));
        statsItem.setItemMeta(statsMeta);
        menu.setItem(11, statsItem);

        ItemStack leaderboardItem = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta leaderboardMeta = leaderboardItem.getItemMeta();
        leaderboardMeta.setDisplayName(messageManager.getMessage("gui.leaderboard-name"));
        leaderboardMeta.setLore(messageManager.getMessageList("gui.leaderboard-lore"));
        leaderboardItem.setItemMeta(leaderboardMeta);
        menu.setItem(15, leaderboardItem);

        player.openInventory(menu);
    }

    /**
     * These return the plugin's own map instances, not copies, so changes made by callers change
     * the plugin's state directly.
     */
    public ConcurrentHashMap<UUID, CoinFlipGame> getPendingCoinFlips() {
        return pendingCoinFlips;
    }

    public ConcurrentHashMap<UUID, RouletteGame> getActiveRoulettes() {
        return activeRoulettes;
    }

    public ConcurrentHashMap<UUID, Long> getCoinflipCooldowns() {
        return coinflipCooldowns;
    }

    /**
     * A non-static inner class, so creating one needs a CoinFlipZ instance. Creator, stake and
     * creation time are fixed at construction. The opponent is null until set, and it is volatile
     * so a write is visible to other threads.
     */
    public class CoinFlipGame {
        private final UUID creator;
        private final double betAmount;
        private final long creationTime;
        private volatile UUID opponent;

        public CoinFlipGame(UUID creator, double betAmount) {
            this.creator = creator;
            this.betAmount = betAmount;
            this.creationTime = System.currentTimeMillis();
        }

        public UUID getCreator() { return creator; }
        public double getBetAmount() { return betAmount; }
        public long getCreationTime() { return creationTime; }
        public UUID getOpponent() { return opponent; }
        public void setOpponent(UUID opponent) { this.opponent = opponent; }
    }

    /**
     * Holds one creator's bets in a plain ArrayList. The spinning flag starts false and is
     * volatile so changes are seen across threads.
     */
    public class RouletteGame {
        private final UUID creator;
        private final ArrayList<RouletteBet> bets;
        private volatile boolean isSpinning;

        public RouletteGame(UUID creator) {
            this.creator = creator;
            this.bets = new ArrayList<>();
            this.isSpinning = false;
        }

        public UUID getCreator() { return creator; }
        public ArrayList<RouletteBet> getBets() { return bets; }
        public boolean isSpinning() { return isSpinning; }
        public void setSpinning(boolean spinning) { this.isSpinning = spinning; }

        public void addBet(RouletteBet bet) {
            bets.add(bet);
        }

        /**
         * Recomputed by summing on every call. For example, bets of 50 and 25.5 give 75.5, and an
         * empty list gives 0.0.
         */
        public double getTotalBetAmount() {
            return bets.stream().mapToDouble(RouletteBet::getAmount).sum();
        }
    }

    /**
     * An immutable record of a single roulette bet: its type string, a number and a stake amount.
     */
    public class RouletteBet {
        private final String betType;
        private final int number;
        private final double amount;

        public RouletteBet(String betType, int number, double amount) {
            this.betType = betType;
            this.number = number;
            this.amount = amount;
        }

        public String getBetType() { return betType; }
        public int getNumber() { return number; }
        public double getAmount() { return amount; }
    }
}
