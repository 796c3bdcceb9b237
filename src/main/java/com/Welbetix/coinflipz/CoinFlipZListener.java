/*
 * Runs the coin-flip and roulette betting games through chest menus and chat input, and keeps the
 * per-player state both games share. A menu click is matched to a screen by its colour-stripped
 * title and dispatched to that screen's handler. Choosing a coin flip or a roulette bet stores a
 * BetInputState, so the player's next chat line is read as the stake rather than broadcast. Stakes
 * are withdrawn when a bet is made, and winnings are deposited when the game settles. Coin flips
 * wait in the plugin's pending map until a challenger joins, and roulette bets sit in the plugin's
 * active map until the wheel is spun. Quit handling, expiry cleanup and admin actions pay back
 * stakes that are still held before they drop that state.
 */
package com.Welbetix.coinflipz;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import com.Welbetix.coinflipz.CoinFlipZ.CoinFlipGame;
import com.Welbetix.coinflipz.CoinFlipZ.RouletteBet;
import com.Welbetix.coinflipz.CoinFlipZ.RouletteGame;

public class CoinFlipZListener implements Listener {
    private final CoinFlipZ plugin;
    /**
     * SecureRandom drives both the coin-flip winner and the roulette result, so every outcome in
     * this class comes from this one generator.
     */
    private final Random random = new SecureRandom();

    // Thread-safe collections
    private final ConcurrentHashMap<UUID, BetInputState> betInputStates = new ConcurrentHashMap<>();
    /**
     * Holds both players of a joined coin flip from the moment of joining until the delayed flip
     * runs. Quit handling reads it to tell an unjoined pending game from one already in play.
     */
    private final Set<UUID> playersInActiveGame = ConcurrentHashMap.newKeySet();
    /**
     * Time of the last accepted menu click per player. Ignored clicks do not update it.
     */
    private final ConcurrentHashMap<UUID, Long> lastClickTime = new ConcurrentHashMap<>();
    /**
     * Clicks closer together than this many milliseconds are dropped. For example, after a click
     * at 1000 ms, a click at 1050 ms is ignored and one at 1100 ms is accepted.
     */
    private static final long CLICK_DEBOUNCE_MS = 100;

    // Rate limiting for stats display
    private final ConcurrentHashMap<UUID, Long> lastStatsTime = new ConcurrentHashMap<>();
    /**
     * Minimum gap, in milliseconds, between two stats displays for one player.
     */
    private static final long STATS_COOLDOWN_MS = 3000;

    /**
     * Cached when the listener is built, so the plugin's message manager must exist before this
     * constructor runs.
     */
    private final MessageManager messageManager;

    public CoinFlipZListener(CoinFlipZ plugin) {
        this.plugin = plugin;
        this.messageManager = plugin.getMessageManager();
    }

    /**
     * Cancels clicks in any of the five plugin menus so items can't be taken out. The container
     * check uses contains, but dispatch uses equals, so only an exact title reaches a handler. A
     * leaderboard click is cancelled and goes no further.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only players carry the UUIDs and economy accounts the handlers need.
        if (!(event.getWhoClicked() instanceof Player)) return;

        String viewTitle = event.getView().getTitle();
        String strippedViewTitle = messageManager.stripColors(viewTitle);

        if (strippedViewTitle.contains(messageManager.stripColors(messageManager.getMessage("gui.main-menu-title"))) ||
                strippedViewTitle.contains(messageManager.stripColors(messageManager.getMessage("gui.roulette-menu-title"))) ||
                strippedViewTitle.contains(messageManager.stripColors(messageManager.getMessage("gui.admin-panel-title"))) ||
                strippedViewTitle.contains(messageManager.stripColors(messageManager.getMessage("gui.coinflip-menu-title"))) ||
                strippedViewTitle.contains(messageManager.stripColors(messageManager.getMessage("gui.leaderboard-title")))) {

            event.setCancelled(true);
            // Empty slots are ignored after the cancel, so clicking one still moves nothing.
            if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) return;

            // Debounce clicks
            UUID playerId = event.getWhoClicked().getUniqueId();
            long currentTime = System.currentTimeMillis();
            Long lastTime = lastClickTime.get(playerId);

            // Within 100 ms of the last accepted click the event stays cancelled and no handler
            // runs, which stops a double click from joining or betting twice.
            if (lastTime != null && (currentTime - lastTime) < CLICK_DEBOUNCE_MS) {
                return;
            }
            lastClickTime.put(playerId, currentTime);

            Player player = (Player) event.getWhoClicked();
            // Titles are compared in the same order as above, and the first exact match wins.
            if (strippedViewTitle.equals(messageManager.stripColors(messageManager.getMessage("gui.main-menu-title")))) {
                handleMainMenuClick(player, event.getCurrentItem().getType(), event.getSlot());
            } else if (strippedViewTitle.equals(messageManager.stripColors(messageManager.getMessage("gui.roulette-menu-title")))) {
                handleRouletteClick(player, event.getCurrentItem(), event.getSlot());
            } else if (strippedViewTitle.equals(messageManager.stripColors(messageManager.getMessage("gui.admin-panel-title")))) {
                handleAdminPanelClick(player, event.getCurrentItem().getType(), event.getSlot());
            } else if (strippedViewTitle.equals(messageManager.stripColors(messageManager.getMessage("gui.coinflip-menu-title")))) {
                handleCoinFlipGameSelectionClick(player, event.getCurrentItem(), event.getSlot());
            }
        }
    }

    /**
     * Reads a bet amount only from players with a pending BetInputState. For everyone else the
     * event passes through untouched.
     */
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        BetInputState betState = betInputStates.get(playerId);
        if (betState == null) return;

        // Cancelling the event keeps the typed amount or cancel word out of public chat.
        event.setCancelled(true);
        String rawInput = event.getMessage();
        String message = stripAllColorCodes(rawInput);

        // The cancel words are checked on the raw text, trimmed and case-insensitive, before any
        // cleaning. This is needed because cleaning strips letters and would turn "cancel" into an
        // empty string.
        if (rawInput.trim().equalsIgnoreCase("cancel") || rawInput.trim().equalsIgnoreCase("exit")) {
            betInputStates.remove(playerId);
            // Chat events can fire off the main server thread, so the message and any economy or
            // inventory work are handed to SchedulingUtil.runForPlayer instead of running here.
            SchedulingUtil.runForPlayer(plugin, player,
                    () -> messageManager.sendMessage(player, "roulette.bet-cancelled"));
            return;
        }

        try {
            // The cleaned text holds only digits, dots and minus signs. If it is empty or
            // malformed, such as "1.2.3", a NumberFormatException is thrown, and the state is kept
            // so the player can try again.
            double betAmount = Double.parseDouble(message);
            // Remove bet input state before processing
            betInputStates.remove(playerId);

            SchedulingUtil.runForPlayer(plugin, player, () -> {
                // The "coinflip" type creates a new coin flip. Every other type is a roulette bet,
                // and its number is used only for "number" bets.
                if (betState.getBetType().equals("coinflip")) {
                    processCoinFlipBetInput(player, betAmount);
                } else {
                    processRouletteBetInput(player, betState.getBetType(), betState.getNumber(), betAmount);
                }
            });
        } catch (NumberFormatException e) {
            SchedulingUtil.runForPlayer(plugin, player,
                    () -> messageManager.sendMessage(player, "invalid-number"));
        }
    }

    /**
     * Reduces a chat line to the characters a number can contain. Both section-sign and ampersand
     * colour codes are removed, including the hex forms, then zero-width and non-printable
     * characters. At the end anything other than digits, dots and minus signs is dropped. For
     * example, "&a1,000" loses "&a" and then the comma, which leaves "1000".
     */
    private String stripAllColorCodes(String message) {
        if (message == null) return null;

        plugin.getLogger().info("Original input: '" + message + "' (length: " + message.length() + ")");

        message = messageManager.stripColors(message);
        message = message.replaceAll("(?i)\u00a7[0-9A-FK-ORX]", "");
        message = message.replaceAll("(?i)&[0-9A-FK-ORX]", "");
        // The hex patterns run after the single-code patterns. By then "&x&f..." has already lost
        // its "&x", so these later passes catch only what is left over.
        message = message.replaceAll("(?i)&#[0-9A-F]{6}", "");
        message = message.replaceAll("(?i)(&x(&[0-9A-F]){6})", "");
        message = message.replaceAll("(?i)(\u00a7x(\u00a7[0-9A-F]){6})", "");
        message = message.replaceAll("[\\u200B-\\u200D\\uFEFF\\u00A0]", "");
        message = message.replaceAll("[^\\x20-\\x7E]", "");
        message = message.trim();
        // Any stray colour-code signs left after the code patterns are removed here, before the
        // final whitelist step.
        message = message.replaceAll("[&\u00a7]", "");
        message = message.replaceAll("[^0-9.\\-]", "");

        plugin.getLogger().info("Cleaned input: '" + message + "'");

        return message;
    }

    /**
     * Clears a leaving player's state and pays back any stake that no game will settle.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        String playerName = player.getName();

        lastClickTime.remove(playerId);
        lastStatsTime.remove(playerId);

        // A pending game is handled here only if its creator is not in an active game. A joined
        // game has already left the pending map, and its delayed flip refunds both players when
        // either one is offline.
        if (plugin.getPendingCoinFlips().containsKey(playerId) && !playersInActiveGame.contains(playerId)) {
            CoinFlipGame game = plugin.getPendingCoinFlips().get(playerId);
            if (game.getOpponent() == null) {
                // The game is removed at once so nobody can join it during the delay. The refund
                // and broadcast follow 20 ticks later, paid to the offline player record because
                // the creator is gone by then.
                plugin.getPendingCoinFlips().remove(playerId);

                SchedulingUtil.runTaskLater(plugin, () -> {
                    CoinFlipZ.getEconomy().depositPlayer(Bukkit.getOfflinePlayer(playerId), game.getBetAmount());
                    String cancelMessage = messageManager.getMessage("coinflip.game-cancelled-quit", "player", playerName);
                    Bukkit.broadcastMessage(cancelMessage);
                }, 20L);
            } else {
                // A pending entry that already has an opponent is dropped without a deposit here.
                plugin.getPendingCoinFlips().remove(playerId);
            }
        }

        playersInActiveGame.remove(playerId);
        betInputStates.remove(playerId);
        lastClickTime.remove(playerId);
        lastStatsTime.remove(playerId);
        // Only a roulette that is not spinning is refunded. A wheel that is already spinning pays
        // out through its own delayed task.
        refundUnspunBets(plugin.getActiveRoulettes().remove(playerId));

        // The coin-flip creation cooldown is cleared 1200 ticks, about 60 seconds, after leaving.
        // A player who rejoins within that time still faces their cooldown.
        SchedulingUtil.runTaskLater(plugin,
                () -> plugin.getCoinflipCooldowns().remove(playerId), 1200L);
    }

    /**
     * Dispatches by item material alone. The slot is unused, and the feature flags default to
     * enabled when missing from config.
     */
    private void handleMainMenuClick(Player player, Material material, int slot) {
        if (material == Material.GOLD_INGOT) {
            if (plugin.getConfig().getBoolean("features.coinflip-enabled", true)) {
                openCoinFlipGamesMenu(player);
            }
        } else if (material == Material.EMERALD) {
            if (plugin.getConfig().getBoolean("features.roulette-enabled", true)) {
                openRouletteMenu(player);
            }
        } else if (material == Material.BOOK) {
            showPlayerStats(player);
        }
    }

    /**
     * Builds a 54-slot menu filled with blank panes. The create button sits at slot 49, and
     * pending games fill the four inner rows of seven slots.
     */
    private void openCoinFlipGamesMenu(Player player) {
        player.closeInventory();

        int guiSize = 54;
        String title = messageManager.getMessage("gui.coinflip-menu-title");
        Inventory gui = Bukkit.createInventory(null, guiSize, title);

        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);

        for (int i = 0; i < guiSize; i++) {
            gui.setItem(i, filler);
        }

        ItemStack createButton = new ItemStack(Material.EMERALD_BLOCK);
        ItemMeta createMeta = createButton.getItemMeta();
        createMeta.setDisplayName(messageManager.getMessage("gui.coinflip-create-button"));
        List<String> createLore = new ArrayList<>();
        createLore.add(messageManager.getMessage("gui.coinflip-create-lore"));
        createMeta.setLore(createLore);
        createButton.setItemMeta(createMeta);
        gui.setItem(49, createButton);

        // If the map has entries but every creator is offline, each one is skipped, so the grid
        // stays empty and no barrier item is shown either.
        if (!plugin.getPendingCoinFlips().isEmpty()) {
            int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25,
                    28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
            int index = 0;

            // Only 28 slots exist, so games past the 28th shown are left out. Offline creators are
            // skipped without using up a slot.
            for (Map.Entry<UUID, CoinFlipGame> entry : plugin.getPendingCoinFlips().entrySet()) {
                if (index >= slots.length) break;

                UUID creatorId = entry.getKey();
                CoinFlipGame game = entry.getValue();
                Player creator = Bukkit.getPlayer(creatorId);
                if (creator == null) continue;

                ItemStack gameItem;
                // The viewer's own game shows as a player head and other games as gold ingots. The
                // click handler accepts both types.
                if (creatorId.equals(player.getUniqueId())) {
                    gameItem = new ItemStack(Material.PLAYER_HEAD);
                } else {
                    gameItem = new ItemStack(Material.GOLD_INGOT);
                }

                ItemMeta gameMeta = gameItem.getItemMeta();
                gameMeta.setDisplayName(messageManager.getMessage("gui.coinflip-game-title",
                        "player", creator.getName()));
                List<String> lore = new ArrayList<>();
                lore.add(messageManager.getMessage("gui.coinflip-game-amount",
                        "amount", messageManager.formatCurrency(game.getBetAmount())));
                if (creatorId.equals(player.getUniqueId())) {
                    lore.add(messageManager.getMessage("gui.coinflip-your-game"));
                } else {
                    lore.add(messageManager.getMessage("gui.coinflip-click-join"));
                }
                gameMeta.setLore(lore);
                gameItem.setItemMeta(gameMeta);
                gui.setItem(slots[index], gameItem);
                index++;
            }
        } else {
            ItemStack noGames = new ItemStack(Material.BARRIER);
            ItemMeta noGamesMeta = noGames.getItemMeta();
            noGamesMeta.setDisplayName(messageManager.getMessage("gui.coinflip-no-games"));
            List<String> noGamesLore = new ArrayList<>();
            noGamesLore.add(messageManager.getMessage("gui.coinflip-no-games-lore"));
            noGamesMeta.setLore(noGamesLore);
            noGames.setItemMeta(noGamesMeta);
            gui.setItem(22, noGames);
        }

        player.openInventory(gui);
    }

    /**
     * Handles a click in the coin-flip menu. Slot 49 starts amount entry for a new game, and a
     * game item joins that creator's game.
     */
    private void handleCoinFlipGameSelectionClick(Player player, ItemStack item, int slot) {
        if (item.getType() == Material.GRAY_STAINED_GLASS_PANE) return;

        if (slot == 49 && item.getType() == Material.EMERALD_BLOCK) {
            player.closeInventory();
            // The number 0 is a placeholder, because coin-flip input never reads it. The menu
            // closes first so the player can type the amount in chat.
            betInputStates.put(player.getUniqueId(), new BetInputState("coinflip", 0));
            messageManager.sendMessage(player, "roulette.bet-amount-prompt");
            messageManager.sendMessageNoPrefix(player, "coinflip.enter-amount-hint");
            return;
        }

        if (item.getType() == Material.BARRIER) return;

        if (item.getType() == Material.GOLD_INGOT || item.getType() == Material.PLAYER_HEAD) {
            String displayName = messageManager.stripColors(item.getItemMeta().getDisplayName());
            // Matches a clicked item back to its game by text, since the item carries no UUID. The
            // name is split on runs of non-word characters, and a creator whose name appears as a
            // whole word matches. The full stripped title is also compared exactly.
            List<String> displayNameWords = Arrays.asList(displayName.split("\\W+"));

            for (Map.Entry<UUID, CoinFlipGame> entry : plugin.getPendingCoinFlips().entrySet()) {
                Player creator = Bukkit.getPlayer(entry.getKey());
                if (creator == null) continue;

                String expectedGameTitle = messageManager.stripColors(
                        messageManager.getMessage("gui.coinflip-game-title",
                                "player", creator.getName()));

                // The first matching online creator in map order is chosen. A click on the
                // player's own game reaches handleJoinCommand, which refuses it.
                if (displayNameWords.contains(creator.getName()) || displayName.equals(expectedGameTitle)) {
                    handleJoinCommand(player, creator.getName());
                    player.closeInventory();
                    return;
                }
            }
        }
    }

    /**
     * Joins an open coin flip by creator name and schedules the flip. Each rejection sends a
     * message and returns before any money moves.
     */
    public void handleJoinCommand(Player challenger, String creatorName) {
        Player creator = Bukkit.getPlayer(creatorName);
        if (creator == null || !creator.isOnline()) {
            messageManager.sendMessage(challenger, "player-not-found");
            return;
        }

        UUID creatorId = creator.getUniqueId();
        UUID challengerId = challenger.getUniqueId();

        if (creatorId.equals(challengerId)) {
            messageManager.sendMessage(challenger, "coinflip.cannot-join-own");
            return;
        }

        CoinFlipGame game = plugin.getPendingCoinFlips().get(creatorId);
        if (game == null) {
            messageManager.sendMessage(challenger, "coinflip.game-not-exists");
            return;
        }

        // A game that already has an opponent is reported the same way as a missing one.
        if (game.getOpponent() != null) {
            messageManager.sendMessage(challenger, "coinflip.game-not-exists");
            return;
        }

        if (!CoinFlipZ.getEconomy().has(challenger, game.getBetAmount())) {
            messageManager.sendMessage(challenger, "coinflip.insufficient-funds-join");
            return;
        }

        // The game leaves the pending map before the challenger is charged. A second challenger
        // arriving after this point gets game-not-exists, and expiry cleanup can no longer touch
        // it.
        plugin.getPendingCoinFlips().remove(creatorId);
        playersInActiveGame.add(creatorId);
        playersInActiveGame.add(challengerId);

        // Only the challenger pays here. The creator's stake was withdrawn when the game was
        // created.
        CoinFlipZ.getEconomy().withdrawPlayer(challenger, game.getBetAmount());
        game.setOpponent(challengerId);

        messageManager.sendMessage(challenger, "coinflip.game-joined", "creator", creator.getName());
        messageManager.sendMessage(creator, "coinflip.opponent-joined", "challenger", challenger.getName());

        // The amount and names are copied into locals so the delayed task uses the values from
        // join time.
        double betAmount = game.getBetAmount();
        String creatorFinalName = creator.getName();
        String challengerFinalName = challenger.getName();

        // The flip runs 40 ticks later, about two seconds. After it settles, both players leave
        // the active set and any bet prompt they opened meanwhile is dropped.
        SchedulingUtil.runTaskLater(plugin, () -> {
            executeCoinFlip(creatorId, challengerId, creatorFinalName, challengerFinalName, betAmount);
            playersInActiveGame.remove(creatorId);
            playersInActiveGame.remove(challengerId);

            betInputStates.remove(creatorId);
            betInputStates.remove(challengerId);
        }, 40L);

        messageManager.sendMessage(creator, "coinflip.flipping-coin");
        messageManager.sendMessage(challenger, "coinflip.flipping-coin");
    }

    /**
     * Settles a joined coin flip. If both players are online, it picks the winner, pays the prize
     * and records stats.
     */
    private void executeCoinFlip(UUID creatorId, UUID challengerId, String creatorName,
                                 String challengerName, double amount) {
        Player creator = Bukkit.getPlayer(creatorId);
        Player challenger = Bukkit.getPlayer(challengerId);

        if (creator == null || challenger == null) {
            // Refund both stakes when either player is gone
            CoinFlipZ.getEconomy().depositPlayer(Bukkit.getOfflinePlayer(creatorId), amount);
            CoinFlipZ.getEconomy().depositPlayer(Bukkit.getOfflinePlayer(challengerId), amount);
            if (creator != null) {
                messageManager.sendMessage(creator, "coinflip.game-cancelled-shutdown");
            }
            if (challenger != null) {
                messageManager.sendMessage(challenger, "coinflip.game-cancelled-shutdown");
            }
            return;
        }

        // An even coin, with either side equally likely.
        boolean creatorWins = random.nextBoolean();
        Player winner = creatorWins ? creator : challenger;
        Player loser = creatorWins ? challenger : creator;

        // The configured percentage, 5 by default, is taken out of the combined pot. For example,
        // a 100 stake gives a 200 pot, a 10 house cut and a 190 prize. The loser gets nothing back
        // because their stake was already withdrawn.
        double houseEdge = plugin.getConfig().getDouble("house-edge-percentage", 5.0) / 100.0;
        double pot = amount * 2.0;
        double houseCut = pot * houseEdge;
        double prize = pot - houseCut;

        CoinFlipZ.getEconomy().depositPlayer(winner, prize);

        messageManager.sendMessage(winner, "coinflip.game-won", "winnings", messageManager.formatCurrency(prize));
        messageManager.sendMessage(loser, "coinflip.game-lost");

        if (plugin.getConfig().getBoolean("coinflip.broadcast-results", false)) {
            String broadcast = messageManager.getMessage("coinflip.game-won-broadcast",
                    "winner", winner.getName(), "loser", loser.getName(),
                    "prize", messageManager.formatCurrency(prize));
            Bukkit.broadcastMessage(broadcast);
        }

        // Stats are recorded off the main thread with the single stake and the prize, not the pot.
        SchedulingUtil.runAsync(plugin, () ->
                plugin.getStatsManager().recordCoinFlip(winner.getUniqueId(), loser.getUniqueId(),
                        amount, prize)
        );
    }

    /**
     * Validates a typed coin-flip amount, then creates the game. The checks run in a fixed order:
     * cooldown, then minimum, then maximum, then balance. The first one that fails sends its
     * message and returns before any withdrawal.
     */
    private void processCoinFlipBetInput(Player player, double betAmount) {
        int cooldown = plugin.getConfig().getInt("coinflip.creation-cooldown", 60);
        // A cooldown of zero or less turns the check off. With the default of 60 seconds and a
        // creation 45000 ms ago, the remaining 15000 ms shows as "15s".
        if (cooldown > 0 && plugin.getCoinflipCooldowns().containsKey(player.getUniqueId())) {
            long lastCreation = plugin.getCoinflipCooldowns().get(player.getUniqueId());
            long timePassed = System.currentTimeMillis() - lastCreation;
            long cooldownMillis = cooldown * 1000L;

            if (timePassed < cooldownMillis) {
                long remaining = cooldownMillis - timePassed;
                String timeStr = formatTime(remaining);
                messageManager.sendMessage(player, "coinflip.cooldown-active", "time", timeStr);
                return;
            }
        }

        double minBet = plugin.getConfig().getDouble("coinflip.min-bet", 10.0);
        double maxBet = plugin.getConfig().getDouble("coinflip.max-bet", 10000.0);

        if (betAmount < minBet) {
            messageManager.sendMessage(player, "coinflip.min-bet-error", "min_bet", messageManager.formatCurrency(minBet));
            return;
        }

        if (betAmount > maxBet) {
            messageManager.sendMessage(player, "coinflip.max-bet-error", "max_bet", messageManager.formatCurrency(maxBet));
            return;
        }

        if (!CoinFlipZ.getEconomy().has(player, betAmount)) {
            messageManager.sendMessage(player, "not-enough-money");
            return;
        }

        CoinFlipZ.getEconomy().withdrawPlayer(player, betAmount);
        // The cooldown clock starts only after a successful withdrawal, so rejected attempts do
        // not restart it.
        plugin.getCoinflipCooldowns().put(player.getUniqueId(), System.currentTimeMillis());

        CoinFlipGame game = plugin.new CoinFlipGame(player.getUniqueId(), betAmount);
        // Each player holds at most one pending game. If one was replaced, its stake is deposited
        // back.
        CoinFlipGame previous = plugin.getPendingCoinFlips().put(player.getUniqueId(), game);
        if (previous != null) {
            CoinFlipZ.getEconomy().depositPlayer(player, previous.getBetAmount());
        }

        if (plugin.getConfig().getBoolean("coinflip.broadcast-new-games", true)) {
            String broadcastMessage = messageManager.getMessage("coinflip.game-created-broadcast",
                    "player", player.getName(), "amount", messageManager.formatCurrency(betAmount));
            // The announcement goes to each online player individually rather than through a
            // server-wide broadcast.
            for (Player online : Bukkit.getOnlinePlayers()) {
                online.sendMessage(broadcastMessage);
            }
        }

        messageManager.sendMessage(player, "coinflip.waiting-opponent");
        openCoinFlipGamesMenu(player);
    }

    /**
     * Turns milliseconds into whole seconds, with the remainder cut off. 59999 gives "59s", 120000
     * gives "2m", and 125000 gives "2m 5s".
     */
    private String formatTime(long millis) {
        long seconds = millis / 1000;
        if (seconds < 60) {
            return seconds + "s";
        } else {
            long minutes = seconds / 60;
            long remainingSeconds = seconds % 60;
            if (remainingSeconds > 0) {
                return minutes + "m " + remainingSeconds + "s";
            } else {
                return minutes + "m";
            }
        }
    }

    /**
     * Builds the roulette board. Numbers 0 to 20 go on paper items in the inner slots, the colour,
     * even and odd bets go on wool in slots 38 to 41, and the spin button is at slot 49.
     */
    public void openRouletteMenu(Player player) {
        player.closeInventory();
        String title = messageManager.getMessage("gui.roulette-menu-title");
        Inventory gui = Bukkit.createInventory(null, 54, title);

        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);

        for (int i = 0; i < 54; i++) {
            gui.setItem(i, filler);
        }

        int[] numberSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25,
                28, 29, 30, 31, 32, 33, 34};

        // Both bounds allow exactly 21 items, one per slot, and each one's index is also its
        // number.
        for (int i = 0; i <= 20 && i < numberSlots.length; i++) {
            ItemStack number = new ItemStack(Material.PAPER);
            ItemMeta meta = number.getItemMeta();
            String color = messageManager.getRouletteNumberColor(i);
            // The number is the whole display name after its colour prefix. The click handler
            // strips colours and parses this text back into the number.
            meta.setDisplayName(color + i);
            number.setItemMeta(meta);
            gui.setItem(numberSlots[i], number);
        }

        ItemStack redBet = new ItemStack(Material.RED_WOOL);
        ItemMeta redMeta = redBet.getItemMeta();
        redMeta.setDisplayName(messageManager.getMessage("gui.roulette-bet-red"));
        redBet.setItemMeta(redMeta);
        gui.setItem(38, redBet);

        ItemStack blackBet = new ItemStack(Material.BLACK_WOOL);
        ItemMeta blackMeta = blackBet.getItemMeta();
        blackMeta.setDisplayName(messageManager.getMessage("gui.roulette-bet-black"));
        blackBet.setItemMeta(blackMeta);
        gui.setItem(39, blackBet);

        ItemStack evenBet = new ItemStack(Material.WHITE_WOOL);
        ItemMeta evenMeta = evenBet.getItemMeta();
        evenMeta.setDisplayName(messageManager.getMessage("gui.roulette-bet-even"));
        evenBet.setItemMeta(evenMeta);
        gui.setItem(40, evenBet);

        ItemStack oddBet = new ItemStack(Material.LIGHT_GRAY_WOOL);
        ItemMeta oddMeta = oddBet.getItemMeta();
        oddMeta.setDisplayName(messageManager.getMessage("gui.roulette-bet-odd"));
        oddBet.setItemMeta(oddMeta);
        gui.setItem(41, oddBet);

        ItemStack spinButton = new ItemStack(Material.EMERALD_BLOCK);
        ItemMeta spinMeta = spinButton.getItemMeta();
        spinMeta.setDisplayName(messageManager.getMessage("gui.roulette-spin-button"));
        spinButton.setItemMeta(spinMeta);
        gui.setItem(49, spinButton);

        player.openInventory(gui);
    }

    /**
     * Turns a roulette menu click into a spin request or a bet prompt. A player can hold only one
     * unspun bet at a time.
     */
    private void handleRouletteClick(Player player, ItemStack item, int slot) {
        if (item.getType() == Material.GRAY_STAINED_GLASS_PANE) return;

        RouletteGame game = plugin.getActiveRoulettes().get(player.getUniqueId());
        // During a spin every click is refused, including the spin button.
        if (game != null && game.isSpinning()) {
            messageManager.sendMessage(player, "roulette.wheel-spinning");
            return;
        }

        // The spin button is checked before the bet-input and existing-bet checks, so a player
        // with a placed bet can always spin.
        if (slot == 49 && item.getType() == Material.EMERALD_BLOCK) {
            player.closeInventory();
            spinRoulette(player);
            return;
        }

        if (betInputStates.containsKey(player.getUniqueId())) {
            player.closeInventory();
            messageManager.sendMessage(player, "roulette.finish-current-bet");
            return;
        }

        if (game != null && !game.getBets().isEmpty()) {
            player.closeInventory();
            messageManager.sendMessage(player, "roulette.must-spin-first");
            return;
        }

        // The menu closes before the chat prompt so the player can type the amount.
        player.closeInventory();

        if (item.getType() == Material.PAPER) {
            String numberStr = item.getItemMeta().getDisplayName();
            numberStr = messageManager.stripColors(numberStr);
            try {
                // If the text does not parse, the click is ignored without a message, and no input
                // state is set.
                int number = Integer.parseInt(numberStr.trim());
                betInputStates.put(player.getUniqueId(), new BetInputState("number", number));
                messageManager.sendMessage(player, "roulette.betting-on", "description",
                        messageManager.getBetDescription("number", number));
                messageManager.sendMessageNoPrefix(player, "coinflip.enter-amount-hint");
            } catch (NumberFormatException ignored) {}
        } else if (item.getType() == Material.RED_WOOL) {
            // Colour and parity bets store 0 as their unused number.
            betInputStates.put(player.getUniqueId(), new BetInputState("red", 0));
            messageManager.sendMessage(player, "roulette.betting-on", "description",
                    messageManager.getBetDescription("red", 0));
            messageManager.sendMessageNoPrefix(player, "coinflip.enter-amount-hint");
        } else if (item.getType() == Material.BLACK_WOOL) {
            betInputStates.put(player.getUniqueId(), new BetInputState("black", 0));
            messageManager.sendMessage(player, "roulette.betting-on", "description",
                    messageManager.getBetDescription("black", 0));
            messageManager.sendMessageNoPrefix(player, "coinflip.enter-amount-hint");
        } else if (item.getType() == Material.WHITE_WOOL) {
            betInputStates.put(player.getUniqueId(), new BetInputState("even", 0));
            messageManager.sendMessage(player, "roulette.betting-on", "description",
                    messageManager.getBetDescription("even", 0));
            messageManager.sendMessageNoPrefix(player, "coinflip.enter-amount-hint");
        } else if (item.getType() == Material.LIGHT_GRAY_WOOL) {
            betInputStates.put(player.getUniqueId(), new BetInputState("odd", 0));
            messageManager.sendMessage(player, "roulette.betting-on", "description",
                    messageManager.getBetDescription("odd", 0));
            messageManager.sendMessageNoPrefix(player, "coinflip.enter-amount-hint");
        }
    }

    /**
     * Places a roulette bet once its amount arrives by chat. The game may have changed since the
     * click, so spinning and existing bets are checked again before any money moves.
     */
    private void processRouletteBetInput(Player player, String betType, int number, double betAmount) {
        RouletteGame existingGame = plugin.getActiveRoulettes().get(player.getUniqueId());
        if (existingGame != null && existingGame.isSpinning()) {
            messageManager.sendMessage(player, "roulette.wheel-spinning");
            return;
        }

        if (existingGame != null && !existingGame.getBets().isEmpty()) {
            messageManager.sendMessage(player, "roulette.must-spin-first");
            return;
        }

        double minBet = plugin.getConfig().getDouble("roulette.min-bet", 5.0);
        double maxBet = plugin.getConfig().getDouble("roulette.max-bet", 5000.0);

        if (betAmount < minBet) {
            messageManager.sendMessage(player, "roulette.min-bet-error", "min_bet", messageManager.formatCurrency(minBet));
            return;
        }

        if (betAmount > maxBet) {
            messageManager.sendMessage(player, "roulette.max-bet-error", "max_bet", messageManager.formatCurrency(maxBet));
            return;
        }

        if (!CoinFlipZ.getEconomy().has(player, betAmount)) {
            messageManager.sendMessage(player, "not-enough-money");
            return;
        }

        // The stake is withdrawn now, so a winning spin later deposits the full return and a
        // losing one pays nothing.
        CoinFlipZ.getEconomy().withdrawPlayer(player, betAmount);

        // A game is created for the player the first time they bet. It stays in the active map
        // until its spin finishes or a refund removes it.
        RouletteGame activeGame = plugin.getActiveRoulettes().get(player.getUniqueId());
        if (activeGame == null) {
            activeGame = plugin.new RouletteGame(player.getUniqueId());
            plugin.getActiveRoulettes().put(player.getUniqueId(), activeGame);
        }

        activeGame.addBet(plugin.new RouletteBet(betType, number, betAmount));

        String betDesc = messageManager.getBetDescription(betType, number);
        messageManager.sendMessage(player, "roulette.bet-placed",
                "amount", messageManager.formatCurrency(betAmount),
                "bet_description", betDesc);

        openRouletteMenu(player);
    }

    /**
     * Starts a spin that settles after 60 ticks, about three seconds.
     */
    private void spinRoulette(Player player) {
        RouletteGame game = plugin.getActiveRoulettes().get(player.getUniqueId());
        if (game == null || game.getBets().isEmpty()) {
            messageManager.sendMessage(player, "roulette.no-bets-placed");
            openRouletteMenu(player);
            return;
        }

        if (game.isSpinning()) {
            messageManager.sendMessage(player, "roulette.wheel-spinning");
            return;
        }

        // Setting the flag before the delay blocks new bets and a second spin. It also makes quit,
        // cancel and cleanup skip the refund, because the delayed task below settles these bets.
        game.setSpinning(true);
        messageManager.sendMessage(player, "roulette.spinning-message");

        SchedulingUtil.runForPlayerLater(plugin, player, () -> {
            // The result is drawn from 0 to 20, the same range shown on the board.
            int result = random.nextInt(21);
            String colorCode = messageManager.getRouletteNumberColor(result);
            messageManager.sendMessage(player, "roulette.wheel-result",
                    "color", colorCode, "number", String.valueOf(result));

            for (RouletteBet bet : game.getBets()) {
                boolean won = checkRouletteBet(bet, result);
                if (won) {
                    // The stake was already taken, so a win returns stake times multiplier. For
                    // example, a 50 red bet at 2.0 pays 100 for a net gain of 50, and a 10 number
                    // bet at 36.0 pays 360.
                    double multiplier = calculateRoulettePayout(bet.getBetType());
                    double winnings = bet.getAmount() * multiplier;
                    CoinFlipZ.getEconomy().depositPlayer(player, winnings);
                    messageManager.sendMessage(player, "roulette.bet-won",
                            "winnings", messageManager.formatCurrency(winnings));

                    // Each bet's stats are recorded off the main thread, with its own stake and
                    // its payout or 0.0.
                    SchedulingUtil.runAsync(plugin, () ->
                            plugin.getStatsManager().recordRoulette(player.getUniqueId(),
                                    bet.getAmount(), winnings, true)
                    );
                } else {
                    messageManager.sendMessage(player, "roulette.bet-lost");

                    SchedulingUtil.runAsync(plugin, () ->
                            plugin.getStatsManager().recordRoulette(player.getUniqueId(),
                                    bet.getAmount(), 0.0, false)
                    );
                }
            }

            // The game is removed only after every bet has been settled. Later bets then start a
            // new game.
            plugin.getActiveRoulettes().remove(player.getUniqueId());

            betInputStates.remove(player.getUniqueId());
        }, 60L);
    }

    /**
     * Decides whether a bet wins for a given result. Zero loses every bet except a "number" bet on
     * 0. Red wins on a nonzero even result and black on a nonzero odd one. Unknown types lose.
     */
    private boolean checkRouletteBet(RouletteBet bet, int result) {
        switch (bet.getBetType().toLowerCase()) {
            case "number":
                return bet.getNumber() == result;
            case "red":
                return result != 0 && (result % 2 == 0);
            case "black":
                return result != 0 && (result % 2 != 0);
            case "even":
                return result != 0 && (result % 2 == 0);
            case "odd":
                return result != 0 && (result % 2 != 0);
            case "dozen-1":
                return result >= 1 && result <= 12;
            case "dozen-2":
                return result >= 13 && result <= 24;
            case "dozen-3":
                return result >= 25 && result <= 36;
            case "low":
                return result >= 1 && result <= 18;
            case "high":
                return result >= 19 && result <= 36;
            default:
                return false;
        }
    }

    /**
     * Returns the multiplier for a bet type from config, with a default for each group. Colour,
     * parity and low or high bets default to 2.0, a dozen to 3.0, and a single number to 36.0. Any
     * other type gets 2.0.
     */
    private double calculateRoulettePayout(String betType) {
        switch (betType.toLowerCase()) {
            case "number":
                return plugin.getConfig().getDouble("roulette.payouts.number", 36.0);
            case "red":
            case "black":
                return plugin.getConfig().getDouble("roulette.payouts.color", 2.0);
            case "even":
            case "odd":
                return plugin.getConfig().getDouble("roulette.payouts.even-odd", 2.0);
            case "dozen-1":
            case "dozen-2":
            case "dozen-3":
                return plugin.getConfig().getDouble("roulette.payouts.dozen", 3.0);
            case "low":
            case "high":
                return plugin.getConfig().getDouble("roulette.payouts.low-high", 2.0);
            default:
                return 2.0;
        }
    }

    /**
     * Sends the player's stats as chat lines, at most once per 3000 ms.
     */
    public void showPlayerStats(Player player) {
        long currentTime = System.currentTimeMillis();
        // The time is stored before the check, so even a rejected request restarts the window. A
        // request at 0 ms is shown, one at 2000 ms is refused, and one at 4500 ms is still refused
        // because 2500 ms have passed since 2000.
        Long lastTime = lastStatsTime.put(player.getUniqueId(), currentTime);

        if (lastTime != null && (currentTime - lastTime) < STATS_COOLDOWN_MS) {
            return;
        }

        StatsManager.PlayerStats stats = plugin.getStatsManager().getPlayerStats(player.getUniqueId());
        messageManager.sendMessageNoPrefix(player, "stats.header");
        messageManager.sendMessageNoPrefix(player, "stats.games-played",
                "games", String.valueOf(stats.gamesPlayed));
        messageManager.sendMessageNoPrefix(player, "stats.games-won",
                "won", String.valueOf(stats.gamesWon));
        messageManager.sendMessageNoPrefix(player, "stats.win-rate",
                "rate", String.format("%.1f", stats.getWinRate()));
        messageManager.sendMessageNoPrefix(player, "stats.total-wagered",
                "wagered", messageManager.formatCurrency(stats.totalWagered));
        messageManager.sendMessageNoPrefix(player, "stats.total-winnings",
                "winnings", messageManager.formatCurrency(stats.totalWinnings));
        messageManager.sendMessageNoPrefix(player, "stats.net-profit",
                "profit", messageManager.formatCurrency(stats.getNetProfit()));
        messageManager.sendMessageNoPrefix(player, "stats.biggest-win",
                "biggest_win", messageManager.formatCurrency(stats.biggestWin));
    }

    /**
     * Acts on the slot alone: 11 shows global stats and 15 opens the leaderboard. The material is
     * not checked.
     */
    private void handleAdminPanelClick(Player player, Material material, int slot) {
        if (slot == 11) {
            player.closeInventory();
            showGlobalStats(player);
        } else if (slot == 15) {
            player.closeInventory();
            showLeaderboard(player);
        }
    }

    private void showGlobalStats(Player player) {
        StatsManager.GlobalStats stats = plugin.getStatsManager().getGlobalStats();

        messageManager.sendMessageNoPrefix(player, "admin.stats-header");
        messageManager.sendMessageNoPrefix(player, "admin.stats-games-played",
                "games", String.valueOf(stats.totalGames));
        messageManager.sendMessageNoPrefix(player, "admin.stats-money-wagered",
                "wagered", messageManager.formatCurrency(stats.totalWagered));
        messageManager.sendMessageNoPrefix(player, "admin.stats-house-profit",
                "profit", messageManager.formatCurrency(stats.houseProfit));
        messageManager.sendMessageNoPrefix(player, "admin.stats-total-winners",
                "winners", String.valueOf(stats.totalWinners));
        messageManager.sendMessageNoPrefix(player, "admin.stats-biggest-win",
                "biggest_win", messageManager.formatCurrency(stats.biggestWin));
    }

    /**
     * Shows up to ten players ranked by total wagered, as player heads in two inner rows. Ranks
     * start at 1.
     */
    private void showLeaderboard(Player player) {
        player.closeInventory();
        String title = messageManager.getMessage("gui.leaderboard-title");
        Inventory gui = Bukkit.createInventory(null, 54, title);

        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);

        for (int i = 0; i < 54; i++) {
            gui.setItem(i, filler);
        }

        List<StatsManager.LeaderboardEntry> topPlayers = plugin.getStatsManager().getTopPlayersByWagered(10);

        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21};

        for (int i = 0; i < topPlayers.size() && i < slots.length; i++) {
            StatsManager.LeaderboardEntry entry = topPlayers.get(i);
            OfflinePlayer lbPlayer = Bukkit.getOfflinePlayer(entry.playerId);
            // An offline player record can have no name, so "Unknown" is shown instead.
            String playerName = lbPlayer.getName() != null ? lbPlayer.getName() : "Unknown";

            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            ItemMeta meta = head.getItemMeta();
            meta.setDisplayName(messageManager.getMessage("gui.leaderboard-player-name",
                    "rank", String.valueOf(i + 1), "player", playerName));
            List<String> lore = new ArrayList<>();
            lore.add(messageManager.getMessage("gui.leaderboard-wagered",
                    "amount", messageManager.formatCurrency(entry.value)));
            meta.setLore(lore);
            head.setItemMeta(meta);
            gui.setItem(slots[i], head);
        }

        player.openInventory(gui);
    }

    /**
     * Returns the live map itself, not a copy, so callers see and change the same input state this
     * listener reads.
     */
    public ConcurrentHashMap<UUID, BetInputState> getBetInputStates() {
        return betInputStates;
    }

    /**
     * Records what a player picked in a menu while the game waits for the amount in chat. The type
     * selects coin flip or one of the roulette bets, and the number matters only for "number"
     * bets.
     */
    public static class BetInputState {
        private final String betType;
        private final int number;
        private final long timestamp;

        public BetInputState(String betType, int number) {
            this.betType = betType;
            this.number = number;
            // The creation time is used for expiry checks and for the age shown in admin stats.
            this.timestamp = System.currentTimeMillis();
        }

        public String getBetType() { return betType; }
        public int getNumber() { return number; }
        public long getTimestamp() { return timestamp; }

        /**
         * Expired only once the age is strictly greater than the given milliseconds.
         */
        public boolean isExpired(long expiryTime) {
            return System.currentTimeMillis() - timestamp > expiryTime;
        }

        public String getDescription() {
            if (betType.equals("coinflip")) return "Coin Flip Game Creation";
            return betType.equals("number") ? "Roulette Number " + number : "Roulette " + betType.toUpperCase();
        }

        public boolean isBetType(String type) {
            return betType.equalsIgnoreCase(type);
        }

        /**
         * Whole seconds, rounded down, so 2999 ms reports as 2.
         */
        public long getAgeSeconds() {
            return (System.currentTimeMillis() - timestamp) / 1000;
        }
    }

    // Cleanup expired pending coin flip games
    public void cleanupExpiredGames() {
        // Removes pending coin flips older than the configured expiry, 300 seconds by default.
        // Games that already have an opponent are kept.
        long currentTime = System.currentTimeMillis();
        // The seconds value is multiplied as an int, so 300 becomes 300000 ms.
        int expiryTimeMillis = plugin.getConfig().getInt("coinflip.expiry-time", 300) * 1000;

        // Removing through the entry set takes the games out of the plugin's map directly. Expired
        // entries are removed whether or not their creator is online, and only an online creator
        // gets a deposit and a message.
        plugin.getPendingCoinFlips().entrySet().removeIf(entry -> {
            CoinFlipGame game = entry.getValue();
            if (game.getOpponent() != null) return false;

            if (currentTime - game.getCreationTime() >= expiryTimeMillis) {
                Player creator = Bukkit.getPlayer(game.getCreator());
                if (creator != null && creator.isOnline()) {
                    CoinFlipZ.getEconomy().depositPlayer(creator, game.getBetAmount());
                    messageManager.sendMessageNoPrefix(creator, "coinflip.game-cancelled-quit",
                            "player", creator.getName());
                }
                return true;
            }
            return false;
        });
    }

    // Refund pending games and clear all state
    public void forceCleanup() {
        // Pending games are refunded only to creators who are online.
        for (CoinFlipGame game : plugin.getPendingCoinFlips().values()) {
            Player creator = Bukkit.getPlayer(game.getCreator());
            if (creator != null) {
                CoinFlipZ.getEconomy().depositPlayer(creator, game.getBetAmount());
            }
        }

        plugin.getPendingCoinFlips().clear();
        betInputStates.clear();
        // Roulettes are refunded before the map is cleared. Spinning ones are skipped, and their
        // delayed task still pays them.
        plugin.getActiveRoulettes().values().forEach(this::refundUnspunBets);
        plugin.getActiveRoulettes().clear();
        playersInActiveGame.clear();
        plugin.getCoinflipCooldowns().clear();
    }

    // A spinning wheel settles its bets itself, so only bets not yet spun are paid back
    private void refundUnspunBets(RouletteGame roulette) {
        // The refund goes to the offline player record, so it also works for a player who has just
        // quit. A null game, meaning none was active, does nothing.
        if (roulette != null && !roulette.isSpinning()) {
            CoinFlipZ.getEconomy().depositPlayer(Bukkit.getOfflinePlayer(roulette.getCreator()), roulette.getTotalBetAmount());
        }
    }

    // Players currently entering a bet amount
    public Map<UUID, String> getPlayersInBetMode() {
        // Builds a fresh map of player to bet description, so changes to it do not affect the live
        // input state.
        Map<UUID, String> playersInBet = new HashMap<>();
        for (Map.Entry<UUID, BetInputState> entry : betInputStates.entrySet()) {
            playersInBet.put(entry.getKey(), entry.getValue().getDescription());
        }
        return playersInBet;
    }

    // Cancel player's current bet input
    public boolean cancelBetInput(UUID playerId) {
        // Returns true only when an input state was actually removed. The player is told only if
        // they are online.
        BetInputState state = betInputStates.remove(playerId);
        if (state != null) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                messageManager.sendMessage(player, "roulette.bet-cancelled");
            }
            return true;
        }
        return false;
    }

    // Get active game counts
    public int getActiveCoinFlipCount() {
        return plugin.getPendingCoinFlips().size();
    }

    public int getActiveRouletteCount() {
        return plugin.getActiveRoulettes().size();
    }

    public int getBetInputCount() {
        return betInputStates.size();
    }

    // Admin command handler
    public void handleAdminAction(Player admin, String action, String targetPlayer) {
        if (!admin.hasPermission("coinflipz.admin")) {
            messageManager.sendMessage(admin, "no-permission");
            return;
        }

        switch (action.toLowerCase()) {
            case "cleanup":
                forceCleanup();
                messageManager.sendMessage(admin, "admin.config-reloaded");
                break;
            case "cancel":
                if (targetPlayer != null) {
                    Player target = Bukkit.getPlayer(targetPlayer);
                    if (target != null) {
                        UUID targetId = target.getUniqueId();
                        // The pending coin flip is removed and its stake returned before the admin
                        // is told.
                        if (plugin.getPendingCoinFlips().containsKey(targetId)) {
                            CoinFlipGame game = plugin.getPendingCoinFlips().remove(targetId);
                            CoinFlipZ.getEconomy().depositPlayer(target, game.getBetAmount());
                            messageManager.sendMessage(target, "coinflip.game-cancelled-shutdown");
                            messageManager.sendMessage(admin, "admin.cancel-success", "player", targetPlayer);
                        }
                        // Each part of the cancel runs on its own: pending game, bet input, unspun
                        // roulette and active-game mark. The admin hears only about the parts that
                        // existed.
                        if (cancelBetInput(targetId)) {
                            messageManager.sendMessage(admin, "admin.cancel-bet-success", "player", targetPlayer);
                        }
                        refundUnspunBets(plugin.getActiveRoulettes().remove(targetId));
                        playersInActiveGame.remove(targetId);
                    } else {
                        messageManager.sendMessage(admin, "player-not-found");
                    }
                } else {
                    messageManager.sendMessage(admin, "admin.cancel-no-target");
                }
                break;
            case "stats":
                showDetailedAdminStats(admin);
                break;
            default:
                messageManager.sendMessage(admin, "admin.unknown-action", "action", action);
        }
    }

    /**
     * Shows the live counts, then one line per pending bet input with its age in seconds, then one
     * line per pending coin flip. A section with no entries prints no header.
     */
    private void showDetailedAdminStats(Player admin) {
        messageManager.sendMessageNoPrefix(admin, "admin.detailed-header");
        messageManager.sendMessageNoPrefix(admin, "admin.detailed-coinflip-games",
                "count", String.valueOf(getActiveCoinFlipCount()));
        messageManager.sendMessageNoPrefix(admin, "admin.detailed-roulette-games",
                "count", String.valueOf(getActiveRouletteCount()));
        messageManager.sendMessageNoPrefix(admin, "admin.detailed-bet-inputs",
                "count", String.valueOf(getBetInputCount()));

        if (!betInputStates.isEmpty()) {
            messageManager.sendMessageNoPrefix(admin, "admin.detailed-bet-input-header");
            for (Map.Entry<UUID, BetInputState> entry : betInputStates.entrySet()) {
                Player player = Bukkit.getPlayer(entry.getKey());
                // Offline players are listed as "Unknown" because their name comes from the online
                // player lookup.
                String playerName = player != null ? player.getName() : "Unknown";
                BetInputState state = entry.getValue();
                messageManager.sendMessageNoPrefix(admin, "admin.detailed-bet-input-line",
                        "player", playerName, "description", state.getDescription(),
                        "age", String.valueOf(state.getAgeSeconds()));
            }
        }

        if (!plugin.getPendingCoinFlips().isEmpty()) {
            messageManager.sendMessageNoPrefix(admin, "admin.detailed-pending-games-header");
            for (Map.Entry<UUID, CoinFlipGame> entry : plugin.getPendingCoinFlips().entrySet()) {
                Player creator = Bukkit.getPlayer(entry.getKey());
                String creatorName = creator != null ? creator.getName() : "Unknown";
                CoinFlipGame game = entry.getValue();
                messageManager.sendMessageNoPrefix(admin, "admin.detailed-pending-game-line",
                        "player", creatorName, "amount",
                        messageManager.formatCurrency(game.getBetAmount()));
            }
        }
    }
}
