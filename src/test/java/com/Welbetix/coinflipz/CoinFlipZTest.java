/*
 * Drives the CoinFlipZ plug-in end to end through a StandInServer: each test starts a server over
 * a fresh temporary plugins folder, loads the plug-in, joins Alice as an operator and Bob, then
 * sends commands, inventory clicks, chat lines and ticks. Results are read back from each player's
 * message list, economy balances, the open inventory's title and items, console lines and the YAML
 * files the plug-in writes. Config values set through plugin.getConfig() apply to the next command
 * without a reload. Timed steps advance only through server.tick, so delays are checked tick by
 * tick.
 */
package com.Welbetix.coinflipz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

// Each job of the plug-in, driven as players do in the stand-in server that loads it from plugin.yml
class CoinFlipZTest {
    /**
     * JUnit gives each test a new temporary folder as the server's plugins folder, so files under
     * CoinFlipZ/ never carry over between tests.
     */
    @TempDir
    File plugins;
    /**
     * Every console line in order; tests search it with contains or read its last entry.
     */
    private final List<String> console = Collections.synchronizedList(new ArrayList<>());
    private StandInServer server;
    private CoinFlipZ plugin;
    private StandInPlayer alice;
    private StandInPlayer bob;

    @BeforeEach
    void start() throws Exception {
        // The argument true gives the server an economy; withoutAnEconomyThePluginDisablesItself
        // passes false instead.
        server = new StandInServer(plugins, true, console::add);
        // The cast gives tests getConfig and getPendingCoinFlips on the loaded plug-in.
        plugin = (CoinFlipZ) server.loadPlugin();
        // Each player starts at a balance of 1000, the base of every balance check below.
        alice = server.join("Alice");
        bob = server.join("Bob");
        // Only Alice is an operator, so admin, reload and the extra help lines work for her and
        // are refused to Bob.
        alice.setOp(true);
    }

    @AfterEach
    void stop() {
        // Stopping also runs the plug-in's shutdown, which refunds stakes still held, as the first
        // test checks.
        server.stop();
    }

    private void run(StandInPlayer player, String command) {
        server.dispatchCommand(player, command);
    }

    // Runs the command as the player and checks the last message that the player got
    private void replies(StandInPlayer player, String command, String message) {
        run(player, command);
        // The command text is the failure message, so a failed check names its command.
        assertEquals(message, last(player), command);
    }

    // The plug-in ignores a second click within 100 ms, as a double click
    private void click(StandInPlayer player, int slot) throws InterruptedException {
        // Sleeping before the click spaces it from any earlier click, even one from a previous
        // call; 110 leaves 10 ms of margin.
        Thread.sleep(110);
        server.click(player, slot);
    }

    private void chat(StandInPlayer player, String text) {
        server.chat(player, text);
        // One tick lets what the plug-in schedules in reply to the line run before the test checks
        // balances or messages.
        server.tick(1);
    }

    private String last(StandInPlayer player) {
        List<String> messages = player.messages();
        // Fails with an index error if the player has no message yet.
        return messages.get(messages.size() - 1);
    }

    private double balance(StandInPlayer player) {
        return server.economy.getBalance(player);
    }

    private String title(StandInPlayer player) {
        return StandInServer.plain(player.getOpenInventory().getTitle());
    }

    private String item(StandInPlayer player, int slot) {
        ItemStack item = player.getOpenInventory().getTopInventory().getItem(slot);
        // Gives type, a space and the plain name, e.g. GOLD_INGOT Coin Flip; a pane named with one
        // space reads as the type plus two spaces. An empty slot gives null and this throws.
        return item.getType() + " " + StandInServer.plain(item.getItemMeta().getDisplayName());
    }

    private FileConfiguration data(String file) throws Exception {
        // Waiting for the plug-in's async work first keeps the read from seeing a file before its
        // latest stats are written.
        server.awaitAsync();
        // Each call reads the file afresh; edits to the result reach the plug-in only after save
        // and reload.
        return YamlConfiguration.loadConfiguration(new File(plugins, "CoinFlipZ/" + file));
    }

    @Test
    void startsWithItsFilesAndRefundsPendingGamesOnStop() throws Exception {
        // The plug-in writes these four files into plugins/CoinFlipZ when it is enabled.
        for (String file : new String[] {"config.yml", "messages.yml", "playerstats.yml", "globalstats.yml"}) {
            assertTrue(new File(plugins, "CoinFlipZ/" + file).isFile(), file);
        }
        assertTrue(console.contains("[CoinFlipZ] CoinFlipZ has been enabled!"));
        assertTrue(console.contains("[CoinFlipZ] Adventure API: COMPATIBILITY"));
        assertTrue(console.contains("[CoinFlipZ] Folia compatibility: DISABLED (Paper/spigot/Bukkit)"));

        // An open coin flip withholds the stake at once: 1000 - 100 = 900.
        run(alice, "coinflipz coinflip 100");
        assertEquals(900, balance(alice));
        run(bob, "coinflipz roulette");
        // Slot 38 is the red bet, as the roulette test shows, so Bob's 40 is also withheld when
        // the server stops.
        click(bob, 38);
        chat(bob, "40");
        server.stop();
        // Stopping returns both stakes, bringing Alice's 900 and Bob's 960 back to 1000.
        assertEquals(1000, balance(alice));
        assertEquals(1000, balance(bob));
        assertEquals("Your coin flip was cancelled and your bet refunded.", last(alice));
    }

    @Test
    void withoutAnEconomyThePluginDisablesItself() throws Exception {
        // The server from start() is stopped first so a second one, without an economy, can use
        // the same folder.
        server.stop();
        server = new StandInServer(plugins, false, console::add);
        plugin = (CoinFlipZ) server.loadPlugin();
        assertTrue(console.contains("[CoinFlipZ] SEVERE: Vault or compatible economy plugin not found! Plugin will be disabled."));
        assertFalse(plugin.isEnabled());
    }

    @Test
    void mainMenuOpensEachGame() throws Exception {
        run(alice, "coinflipz");
        assertEquals("CoinFlipZ Menu", title(alice));
        assertEquals("GOLD_INGOT Coin Flip", item(alice, 11));
        assertEquals("BOOK Your Stats", item(alice, 13));
        assertEquals("EMERALD Roulette", item(alice, 15));
        click(alice, 11);
        assertEquals("Coin Flip Games", title(alice));
        run(alice, "coinflipz");
        click(alice, 15);
        assertEquals("Roulette Wheel", title(alice));
        run(alice, "coinflipz");
        click(alice, 13);
        // The stats click sends eight lines; the header is the first of the last eight.
        assertEquals("===== Your CoinFlipZ Stats =====", alice.messages().get(alice.messages().size() - 8));
    }

    @Test
    void mainMenuLayoutFollowsTheFeatures() {
        // With one game off, Stats moves from 13 to 15 and the other game takes 11; with both off,
        // 11 holds a filler pane and Stats goes back to 13.
        plugin.getConfig().set("features.roulette-enabled", false);
        run(alice, "coinflipz");
        assertEquals("GOLD_INGOT Coin Flip", item(alice, 11));
        assertEquals("BOOK Your Stats", item(alice, 15));
        plugin.getConfig().set("features.roulette-enabled", true);
        plugin.getConfig().set("features.coinflip-enabled", false);
        run(alice, "coinflipz");
        assertEquals("EMERALD Roulette", item(alice, 11));
        assertEquals("BOOK Your Stats", item(alice, 15));
        plugin.getConfig().set("features.roulette-enabled", false);
        run(alice, "coinflipz");
        assertEquals("GRAY_STAINED_GLASS_PANE  ", item(alice, 11));
        assertEquals("BOOK Your Stats", item(alice, 13));
    }

    @Test
    void createsACoinFlipByCommandAndByTheMenu() throws Exception {
        // With no cooldown Alice can create twice; she ends at 900, so only the second stake of
        // 100 stays withheld.
        plugin.getConfig().set("coinflip.creation-cooldown", 0);
        run(alice, "coinflipz coinflip 50");
        run(alice, "coinflipz coinflip 100");
        assertEquals(900, balance(alice));
        assertEquals("[CoinFlipZ] Your game is open. Waiting for an opponent...", last(alice));
        assertTrue(bob.messages().contains("Alice started a coin flip for $100.00. Type /coinflipz join Alice to play!"));

        run(bob, "coinflipz");
        click(bob, 11);
        assertEquals("GOLD_INGOT Alice's coin flip", item(bob, 10));
        // Slot 49 asks for an amount in chat; typing 250 opens Bob's own game, 1000 - 250 = 750,
        // and returns him to the game list.
        click(bob, 49);
        chat(bob, "250");
        assertEquals(750, balance(bob));
        assertEquals("Coin Flip Games", title(bob));
        // Which of slots 10 and 11 holds which game is not fixed, so only membership is checked.
        assertTrue(List.of(item(bob, 10), item(bob, 11)).containsAll(
                List.of("PLAYER_HEAD Bob's coin flip", "GOLD_INGOT Alice's coin flip")));
        click(bob, 49);
        chat(bob, "100");
        // Bob's second game of 100 leaves him at 900, so his 250 came back.
        assertEquals(900, balance(bob));
    }

    @Test
    void coinFlipCreationRefusals() {
        // Bets must lie from 10 to 10000; 5000 is within range but above Bob's 1000.
        replies(bob, "coinflipz coinflip 5", "[CoinFlipZ] The smallest bet is $10.00.");
        replies(bob, "coinflipz coinflip 20000", "[CoinFlipZ] The largest bet is $10,000.00.");
        replies(bob, "coinflipz coinflip 5000", "[CoinFlipZ] You do not have enough money for that bet.");
        replies(bob, "coinflipz coinflip ten", "[CoinFlipZ] That is not a valid number.");
        replies(bob, "coinflipz coinflip NaN", "[CoinFlipZ] That is not a valid number.");
        // With no amount the reply is the minimum-bet one, not the invalid-number one.
        replies(bob, "coinflipz coinflip", "[CoinFlipZ] The smallest bet is $10.00.");
        assertEquals(1000, balance(bob));
        run(bob, "coinflipz coinflip 100");
        run(bob, "coinflipz coinflip 100");
        // The default cooldown applies here; both 1m and 59s are accepted because a second may
        // pass between the two commands.
        assertTrue(last(bob).matches("\\[CoinFlipZ\\] You can create another game in (1m|59s)\\."), last(bob));
        // Only the first 100 was withheld: every refused command left the balance at 1000.
        assertEquals(900, balance(bob));
        plugin.getConfig().set("features.coinflip-enabled", false);
        replies(alice, "coinflipz coinflip 100", "[CoinFlipZ] That game is switched off on this server.");
    }

    @Test
    void joiningAGamePaysOneOfTheTwoThePotLessTheHouseEdge() throws Exception {
        plugin.getConfig().set("coinflip.broadcast-results", true);
        // A 10% edge on the 200 pot leaves 180 for the winner and 20 for the house.
        plugin.getConfig().set("house-edge-percentage", 10.0);
        run(alice, "coinflipz coinflip 100");
        run(bob, "coinflipz");
        click(bob, 11);
        // Slot 10 holds Alice's game; clicking it joins and withholds Bob's matching 100.
        click(bob, 10);
        assertEquals(900, balance(bob));
        // After 39 ticks the flip is still running, so no one is paid: 900 + 900 = 1800.
        server.tick(39);
        assertEquals(1800, balance(alice) + balance(bob));
        // The fortieth tick settles the flip.
        server.tick(1);

        boolean aliceWon = balance(alice) > balance(bob);
        StandInPlayer winner = aliceWon ? alice : bob;
        StandInPlayer loser = aliceWon ? bob : alice;
        // Winner 900 + 180 = 1080; the loser stays at 900.
        assertEquals(1080, balance(winner));
        assertEquals(900, balance(loser));
        assertTrue(winner.messages().contains("[CoinFlipZ] You won the coin flip and get $180.00!"));
        assertTrue(loser.messages().contains("[CoinFlipZ] You lost the coin flip."));
        assertTrue(console.contains("[Broadcast] " + winner.getName() + " beat " + loser.getName()
                + " in a coin flip and won $180.00!"));

        FileConfiguration players = data("playerstats.yml");
        assertEquals(1, players.getInt(winner.getUniqueId() + ".games-won", 0));
        // The default of -1 shows that the loser's games-won key exists and holds 0.
        assertEquals(0, players.getInt(loser.getUniqueId() + ".games-won", -1));
        assertEquals(100, players.getDouble(loser.getUniqueId() + ".total-wagered", 0));
        FileConfiguration global = data("globalstats.yml");
        assertEquals(1, global.getInt("total-games", 0));
        // Both stakes count: 100 + 100 = 200.
        assertEquals(200, global.getDouble("total-wagered", 0));
        assertEquals(20, global.getDouble("house-profit", 0));
    }

    @Test
    void clickingAGameJoinsThatGameWhenAnotherCreatorsNameIsPartOfItsName() throws Exception {
        StandInPlayer bobby = server.join("Bobby");
        run(bob, "coinflipz coinflip 250");
        run(bobby, "coinflipz coinflip 50");
        run(alice, "coinflipz");
        click(alice, 11);
        // Bobby's game sits in slot 11; joining it must charge 50, not Bob's 250: 1000 - 50 = 950.
        assertEquals("GOLD_INGOT Bobby's coin flip", item(alice, 11));
        click(alice, 11);
        assertEquals(950, balance(alice));
    }

    @Test
    void joinRefusals() {
        // Carol is online with no game; Dave never joined.
        StandInPlayer carol = server.join("Carol");
        run(alice, "coinflipz coinflip 600");
        run(bob, "coinflipz coinflip 500");
        replies(alice, "coinflipz join Alice", "[CoinFlipZ] You cannot join your own game.");
        replies(alice, "coinflipz join Carol", "[CoinFlipZ] That player has no open game.");
        replies(alice, "coinflipz join Dave", "[CoinFlipZ] That player is not online.");
        // Bob has 500 left after his own 500 game, short of Alice's 600.
        replies(bob, "coinflipz join Alice", "[CoinFlipZ] You do not have enough money to match that bet.");
        assertEquals(500, balance(bob));
    }

    @Test
    void rouletteBetPaysTheNumberAnnounced() throws Exception {
        // A colour payout of 3.0 turns a 10 bet into 30.
        plugin.getConfig().set("roulette.payouts.color", 3.0);
        double expected = 1000;
        int spins = 0;
        // Spins until red wins or 40 spins are made; spins ends as the number of spins played.
        for (boolean won = false; !won && spins < 40; spins++) {
            run(alice, "coinflipz roulette");
            click(alice, 38);
            // The choice message is second to last, as one more message follows it.
            assertEquals("[CoinFlipZ] You are betting on red.", alice.messages().get(alice.messages().size() - 2));
            chat(alice, "10");
            expected -= 10;
            assertEquals(expected, balance(alice));
            assertEquals("[CoinFlipZ] You bet $10.00 on red. Click the spin button when you are ready.",
                    alice.messages().get(alice.messages().size() - 1));
            click(alice, 49);
            // At tick 59 the wheel still spins; tick 60 gives the result.
            server.tick(59);
            assertEquals("[CoinFlipZ] The wheel is spinning...", last(alice));
            server.tick(1);
            // The result line comes just before the win or loss line and ends with the number.
            String result = alice.messages().get(alice.messages().size() - 2);
            int number = Integer.parseInt(result.substring(result.lastIndexOf(' ') + 1));
            // This test counts an even number other than 0 as red.
            won = number != 0 && number % 2 == 0;
            if (won) {
                // A win pays 30 on top of the 10 already withheld, e.g. 990 + 30 = 1020 after a
                // first-spin win.
                expected += 30;
            }
            assertEquals(won ? "[CoinFlipZ] Your bet won $30.00!" : "[CoinFlipZ] Your bet lost.", last(alice));
            assertEquals(expected, balance(alice));
        }
        FileConfiguration players = data("playerstats.yml");
        assertEquals(spins, players.getInt(alice.getUniqueId() + ".games-played", 0));
        // The loop stops at the first win, so exactly one game is won.
        assertEquals(1, players.getInt(alice.getUniqueId() + ".games-won", 0));
    }

    @Test
    void rouletteRefusals() throws Exception {
        run(alice, "coinflipz roulette");
        click(alice, 49);
        assertEquals("[CoinFlipZ] Place a bet before you spin.", alice.messages().get(alice.messages().size() - 1));
        // Slot 10 is the bet on number 0.
        click(alice, 10);
        assertEquals("[CoinFlipZ] You are betting on number 0.", alice.messages().get(alice.messages().size() - 2));
        chat(alice, "lots");
        assertEquals("[CoinFlipZ] That is not a valid number.", last(alice));
        run(alice, "coinflipz roulette");
        // Choosing another bet while an amount is still awaited is refused.
        click(alice, 40);
        assertEquals("[CoinFlipZ] Type the amount of your current bet first, or cancel it.", last(alice));
        chat(alice, "cancel");
        assertEquals("[CoinFlipZ] Your bet was cancelled.", last(alice));
        chat(alice, "12");
        // After cancel, the plug-in no longer reads 12 as an amount and it reaches chat as plain
        // text.
        assertEquals("<Alice> 12", last(alice));

        // Roulette bets must lie from 5 to 5000; slot 41 picks a bet to test the amounts on.
        String[][] amounts = {{"2", "The smallest roulette bet is $5.00."}, {"6000", "The largest roulette bet is $5,000.00."}};
        for (String[] amount : amounts) {
            run(alice, "coinflipz roulette");
            click(alice, 41);
            chat(alice, amount[0]);
            assertEquals("[CoinFlipZ] " + amount[1], last(alice));
        }
        plugin.getConfig().set("roulette.max-bet", 5000.0);
        run(bob, "coinflipz coinflip 800");
        run(bob, "coinflipz roulette");
        click(bob, 41);
        chat(bob, "300");
        // Bob's 800 game leaves him 200, short of a 300 roulette bet.
        assertEquals("[CoinFlipZ] You do not have enough money for that bet.", last(bob));
        // None of Alice's refused or cancelled bets took money.
        assertEquals(1000, balance(alice));

        run(alice, "coinflipz roulette");
        click(alice, 41);
        chat(alice, "50");
        click(alice, 39);
        // A 50 bet placed but not spun blocks choosing another.
        assertEquals("[CoinFlipZ] Spin the wheel before you place another bet.", last(alice));
        plugin.getConfig().set("features.roulette-enabled", false);
        replies(alice, "coinflipz roulette", "[CoinFlipZ] That game is switched off on this server.");
    }

    @Test
    void statsShowWhatPlayerstatsHoldsAndIgnoreARepeatWithinThreeSeconds() throws Exception {
        run(alice, "coinflipz coinflip 100");
        run(bob, "coinflipz join Alice");
        // As in the join test, 40 ticks settle the flip.
        server.tick(40);
        server.awaitAsync();
        StandInPlayer winner = balance(alice) > balance(bob) ? alice : bob;
        StandInPlayer loser = winner == alice ? bob : alice;
        run(winner, "coinflipz stats");
        // The default edge gives the winner 190 of the 200 pot: net 190 - 100 = 90, win rate 1 of
        // 1 = 100.0%.
        assertEquals(List.of("===== Your CoinFlipZ Stats =====", "Games played: 1", "Games won: 1", "Win rate: 100.0%",
                "Total wagered: $100.00", "Total winnings: $190.00", "Net profit: $90.00", "Biggest win: $190.00"),
                winner.messages().subList(winner.messages().size() - 8, winner.messages().size()));
        run(loser, "coinflipz stats");
        // The five lines between the played count and the last line; net profit is 0 - 100 = -100.
        assertEquals(List.of("Games won: 0", "Win rate: 0.0%", "Total wagered: $100.00", "Total winnings: $0.00",
                "Net profit: -$100.00"), loser.messages().subList(loser.messages().size() - 6, loser.messages().size() - 1));
        int seen = loser.messages().size();
        run(loser, "coinflipz stats");
        // A second stats request within three seconds sends nothing.
        assertEquals(seen, loser.messages().size());
    }

    @Test
    void helpShowsTheAdminLinesOnlyToAdmins() {
        run(bob, "coinflipz help");
        // These are Bob's only messages: six help lines; Alice gets two more admin lines, eight.
        assertEquals(6, bob.messages().size());
        assertEquals("/coinflipz stats - show your stats", last(bob));
        run(alice, "coinflipz help");
        assertEquals(8, alice.messages().size());
        assertEquals("/coinflipz reload - reload the config and messages", last(alice));
    }

    @Test
    void adminPanelShowsGlobalStatsAndTheTopTenByAmountWagered() throws Exception {
        FileConfiguration players = data("playerstats.yml");
        // Alice has 5000 wagered and eleven unknown players 10 to 110; the top ten are Alice, then
        // 110 down to 30, dropping 20 and 10.
        players.set(alice.getUniqueId() + ".total-wagered", 5000.0);
        for (int i = 1; i <= 11; i++) {
            players.set(UUID.randomUUID() + ".total-wagered", i * 10.0);
        }
        players.save(new File(plugins, "CoinFlipZ/playerstats.yml"));
        FileConfiguration global = data("globalstats.yml");
        global.set("total-games", 7);
        global.set("house-profit", 42.5);
        global.save(new File(plugins, "CoinFlipZ/globalstats.yml"));
        // Reload makes the plug-in read the edited files.
        run(alice, "coinflipz reload");

        replies(bob, "coinflipz admin", "[CoinFlipZ] You do not have permission to do that.");
        run(alice, "coinflipz admin");
        assertEquals("CoinFlipZ Admin Panel", title(alice));
        click(alice, 11);
        assertTrue(alice.messages().containsAll(List.of("Games played: 7", "House profit: $42.50")));
        run(alice, "coinflipz admin");
        click(alice, 15);
        assertEquals("Top Players by Amount Wagered", title(alice));
        assertEquals("PLAYER_HEAD #1 Alice", item(alice, 10));
        // Random ids the server has never seen show as Unknown.
        assertEquals("PLAYER_HEAD #2 Unknown", item(alice, 11));
        // Ten ranks span slots 10 to 21, so two slots between are skipped; #10 is the 30 wagered.
        assertEquals("PLAYER_HEAD #10 Unknown", item(alice, 21));
        assertEquals("GRAY_STAINED_GLASS_PANE  ", item(alice, 22));
        assertEquals("Wagered: $30.00", StandInServer.plain(
                alice.getOpenInventory().getTopInventory().getItem(21).getItemMeta().getLore().get(0)));
    }

    @Test
    void adminActionsCancelCleanUpAndList() throws Exception {
        StandInPlayer carol = server.join("Carol");
        run(bob, "coinflipz coinflip 100");
        run(carol, "coinflipz roulette");
        // Carol picks red and is now typing an amount, one of the two listed below.
        click(carol, 38);
        run(alice, "coinflipz admin stats");
        assertTrue(alice.messages().containsAll(List.of("Open coin flips: 1", "Players typing a bet: 1",
                "- Carol: Roulette RED (0s)", "- Bob: $100.00")));

        run(alice, "coinflipz admin cancel Bob");
        // Cancelling Bob's game returns his 100.
        assertEquals(1000, balance(bob));
        assertEquals("[CoinFlipZ] Cancelled Bob's coin flip and refunded the bet.", last(alice));
        replies(alice, "coinflipz admin cancel Carol", "[CoinFlipZ] Cancelled Carol's bet input.");
        assertEquals("[CoinFlipZ] Your bet was cancelled.", last(carol));
        run(carol, "coinflipz roulette");
        click(carol, 38);
        // Once 40 is typed the bet is withheld; admin cancel returns it: 960 back to 1000.
        chat(carol, "40");
        run(alice, "coinflipz admin cancel Carol");
        assertEquals(1000, balance(carol));

        run(carol, "coinflipz coinflip 200");
        run(carol, "coinflipz roulette");
        // Carol picks a bet without typing, while Bob's typed 40 is withheld; cleanup returns
        // Carol's 200 game and Bob's 40.
        click(carol, 39);
        run(bob, "coinflipz roulette");
        click(bob, 40);
        chat(bob, "40");
        run(alice, "coinflipz admin cleanup");
        assertEquals(1000, balance(carol));
        assertEquals(1000, balance(bob));
        replies(alice, "coinflipz admin stats", "Players typing a bet: 0");
        assertTrue(plugin.getPendingCoinFlips().isEmpty());

        replies(alice, "coinflipz admin frob", "[CoinFlipZ] Unknown admin action: frob. Use cleanup, cancel or stats.");
        replies(alice, "coinflipz admin cancel", "[CoinFlipZ] Name the player: /coinflipz admin cancel (player)");
        replies(alice, "coinflipz admin cancel Dave", "[CoinFlipZ] That player is not online.");
        replies(bob, "coinflipz admin cleanup", "[CoinFlipZ] You do not have permission to do that.");
    }

    @Test
    void reloadReadsChangedMessagesAndLimits() throws Exception {
        File messages = new File(plugins, "CoinFlipZ/messages.yml");
        Files.writeString(messages.toPath(), Files.readString(messages.toPath())
                .replace("Unknown command. Type /coinflipz help for the commands.", "No such command."));
        File config = new File(plugins, "CoinFlipZ/config.yml");
        // Raises the smallest coin flip bet from 10 to 50 in the file; it applies only after
        // reload.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("min-bet: 10.0", "min-bet: 50.0"));
        replies(bob, "coinflipz reload", "[CoinFlipZ] You do not have permission to do that.");
        replies(alice, "coinflipz reload", "[CoinFlipZ] CoinFlipZ configuration reloaded.");
        replies(alice, "coinflipz foo", "[CoinFlipZ] No such command.");
        replies(alice, "coinflipz coinflip 20", "[CoinFlipZ] The smallest bet is $50.00.");
    }

    @Test
    void quittingRefundsTheOpenGameAfterASecondAndDropsTheBetInput() throws Exception {
        run(alice, "coinflipz coinflip 100");
        run(alice, "coinflipz roulette");
        click(alice, 38);
        server.quit(alice);
        // The refund waits 20 ticks: at 19 Alice still has 900, at 20 she is back to 1000.
        server.tick(19);
        assertEquals(900, balance(alice));
        server.tick(1);
        assertEquals(1000, balance(alice));
        assertEquals("Alice's coin flip was cancelled and the bet refunded.", last(bob));

        alice = server.join("Alice");
        replies(bob, "coinflipz join Alice", "[CoinFlipZ] That player has no open game.");
        // Quitting dropped Alice's red choice, so 50 is plain chat and takes no money.
        chat(alice, "50");
        assertEquals("<Alice> 50", last(alice));
        assertEquals(1000, balance(alice));
        run(bob, "coinflipz roulette");
        click(bob, 39);
        chat(bob, "30");
        server.quit(bob);
        // Bob's typed 30 comes back on quit with no tick needed.
        assertEquals(1000, balance(bob));
    }

    @Test
    void cleanupTaskRefundsExpiredGames() {
        // With expiry 0 the game is expired at the first cleanup run.
        plugin.getConfig().set("coinflip.expiry-time", 0);
        run(alice, "coinflipz coinflip 100");
        // The cleanup first runs at tick 600, so at 599 the 100 is still withheld.
        server.tick(599);
        assertEquals(900, balance(alice));
        server.tick(1);
        assertEquals(1000, balance(alice));
        assertEquals("Alice's coin flip was cancelled and the bet refunded.", last(alice));
        assertNull(plugin.getPendingCoinFlips().get(alice.getUniqueId()));
    }

    @Test
    void consoleAndUnknownInput() {
        server.dispatchCommand(server.console, "coinflipz");
        // Console lines carry the CONSOLE prefix; only players may use the command.
        assertEquals("[CONSOLE] Only players can use this command.", console.get(console.size() - 1));
        replies(bob, "coinflipz foo", "[CoinFlipZ] Unknown command. Type /coinflipz help for the commands.");
    }
}
