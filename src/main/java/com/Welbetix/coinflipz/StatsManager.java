/*
 * Keeps per-player and server-wide game statistics in two YAML files in the plugin's data folder
 * and builds leaderboards from them. The constructor loads both files. recordCoinFlip and
 * recordRoulette read a player's stored totals into a PlayerStats, update them, write them back
 * through savePlayerStats, and then add to the global counters through updateGlobalStats. Every
 * change saves the whole file to disk at once. Public methods are synchronized on the manager, so
 * the shared in-memory configurations are changed by one thread at a time.
 */
package com.Welbetix.coinflipz;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class StatsManager {
    
    private final CoinFlipZ plugin;
    private File statsFile;
    /**
     * Top-level keys are player UUID strings, and each holds five numeric children. loadStats
     * replaces this object whenever it is called.
     */
    private FileConfiguration statsConfig;
    private File globalStatsFile;
    private FileConfiguration globalStatsConfig;
    
    // Player stats class
    public static class PlayerStats {
        public int gamesPlayed = 0;
        public int gamesWon = 0;
        public double totalWagered = 0;
        public double totalWinnings = 0;
        public double biggestWin = 0;
        
        /**
         * Gives a percentage from 0 to 100, for example 3 wins in 4 games gives 75.0. The zero
         * check returns 0 instead of the NaN that 0.0 / 0 would give.
         */
        public double getWinRate() {
            if (gamesPlayed == 0) return 0;
            return (double) gamesWon / gamesPlayed * 100;
        }
        
        /**
         * Can be negative. A loss adds to totalWagered but not to totalWinnings, so wagering 100
         * and winning 150 gives 50.
         */
        public double getNetProfit() {
            return totalWinnings - totalWagered;
        }
    }
    
    // Global stats class
    public static class GlobalStats {
        /**
         * Filled by getGlobalStats as a copy, so changing these fields does not touch the stored
         * values.
         */
        public int totalGames = 0;
        public double totalWagered = 0;
        public double houseProfit = 0;
        public int totalWinners = 0;
        public double biggestWin = 0;
    }
    
    // Leaderboard entry
    public static class LeaderboardEntry {
        public UUID playerId;
        /**
         * Holds whichever statistic the leaderboard query ranked by.
         */
        public double value;
        
        public LeaderboardEntry(UUID playerId, double value) {
            this.playerId = playerId;
            this.value = value;
        }
    }
    
    public StatsManager(CoinFlipZ plugin) {
        this.plugin = plugin;
        // Loads at construction, so the manager is usable as soon as it is built.
        loadStats();
    }
    
    public synchronized void loadStats() {
        // Try to load statistics
        statsFile = new File(plugin.getDataFolder(), "playerstats.yml");
        
        // Create new file if it doesn't exist
        if (!statsFile.exists()) {
            try {
                statsFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create playerstats.yml!");
            }
        }
        
        // An empty file gives an empty configuration, so every player then reads as all zeros.
        statsConfig = YamlConfiguration.loadConfiguration(statsFile);
        
        // Load global statistics
        globalStatsFile = new File(plugin.getDataFolder(), "globalstats.yml");
        if (!globalStatsFile.exists()) {
            try {
                globalStatsFile.createNewFile();
                // The defaults are written only when the file is first created. Existing files
                // keep their values, and readers fall back to the same zeros for any missing key
                // anyway.
                globalStatsConfig = YamlConfiguration.loadConfiguration(globalStatsFile);
                // Initialize defaults
                globalStatsConfig.set("total-games", 0);
                globalStatsConfig.set("total-wagered", 0.0);
                globalStatsConfig.set("house-profit", 0.0);
                globalStatsConfig.set("total-winners", 0);
                globalStatsConfig.set("biggest-win", 0.0);
                saveGlobalStats();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create globalstats.yml!");
            }
        } else {
            globalStatsConfig = YamlConfiguration.loadConfiguration(globalStatsFile);
        }
        
        plugin.getLogger().info("Stats files loaded successfully!");
    }
    
    /**
     * Returns a new object each call, so changes to it are lost unless they are passed to
     * savePlayerStats. An unknown player gets zeros, and nothing is stored for them.
     */
    public synchronized PlayerStats getPlayerStats(UUID playerId) {
        String path = playerId.toString();
        
        if (!statsConfig.contains(path)) {
            return new PlayerStats();
        }
        
        PlayerStats stats = new PlayerStats();
        stats.gamesPlayed = statsConfig.getInt(path + ".games-played", 0);
        stats.gamesWon = statsConfig.getInt(path + ".games-won", 0);
        stats.totalWagered = statsConfig.getDouble(path + ".total-wagered", 0);
        stats.totalWinnings = statsConfig.getDouble(path + ".total-winnings", 0);
        stats.biggestWin = statsConfig.getDouble(path + ".biggest-win", 0);
        
        return stats;
    }
    
    /**
     * Overwrites all five keys for the player and then writes the whole player file to disk.
     */
    public synchronized void savePlayerStats(UUID playerId, PlayerStats stats) {
        String path = playerId.toString();
        
        statsConfig.set(path + ".games-played", stats.gamesPlayed);
        statsConfig.set(path + ".games-won", stats.gamesWon);
        statsConfig.set(path + ".total-wagered", stats.totalWagered);
        statsConfig.set(path + ".total-winnings", stats.totalWinnings);
        statsConfig.set(path + ".biggest-win", stats.biggestWin);
        
        saveStats();
    }
    
    /**
     * Both players stake betAmount, so the pot is twice the bet. For example, a bet of 100 with a
     * prize of 190 makes a pot of 200. The winner's net for the game is +90, the loser's is -100,
     * and the house gains 10.
     */
    public synchronized void recordCoinFlip(UUID winnerId, UUID loserId, double betAmount, double prize) {
        // Update winner's stats
        PlayerStats winnerStats = getPlayerStats(winnerId);
        winnerStats.gamesPlayed++;
        winnerStats.gamesWon++;
        winnerStats.totalWagered += betAmount;
        winnerStats.totalWinnings += prize;
        if (prize > winnerStats.biggestWin) {
            winnerStats.biggestWin = prize;
        }
        savePlayerStats(winnerId, winnerStats);
        
        // Update loser's stats
        PlayerStats loserStats = getPlayerStats(loserId);
        loserStats.gamesPlayed++;
        loserStats.totalWagered += betAmount;
        savePlayerStats(loserId, loserStats);
        
        // Update global stats; the house keeps whatever of the pot is not paid out
        updateGlobalStats(betAmount * 2, betAmount * 2 - prize, prize);
    }
    
    /**
     * Winnings count only when won is true. A losing bet of 50 gives the house +50. A winning bet
     * of 50 paying 100 gives the house -50.
     */
    public synchronized void recordRoulette(UUID playerId, double betAmount, double winnings, boolean won) {
        PlayerStats stats = getPlayerStats(playerId);
        stats.gamesPlayed++;
        stats.totalWagered += betAmount;
        
        if (won) {
            stats.gamesWon++;
            stats.totalWinnings += winnings;
            if (winnings > stats.biggestWin) {
                stats.biggestWin = winnings;
            }
        }
        
        savePlayerStats(playerId, stats);
        
        // Update global stats
        double houseProfit = won ? (betAmount - winnings) : betAmount;
        // Passing 0 on a loss keeps total-winners and biggest-win unchanged.
        updateGlobalStats(betAmount, houseProfit, won ? winnings : 0);
    }
    
    /**
     * Not synchronized itself, but it is called only from synchronized methods. It reads the
     * totals, adds to them and saves. A win with a prize of 0 or less is not counted as a winner.
     */
    private void updateGlobalStats(double wagered, double profit, double winAmount) {
        int totalGames = globalStatsConfig.getInt("total-games", 0);
        double totalWagered = globalStatsConfig.getDouble("total-wagered", 0.0);
        double houseProfit = globalStatsConfig.getDouble("house-profit", 0.0);
        int totalWinners = globalStatsConfig.getInt("total-winners", 0);
        double biggestWin = globalStatsConfig.getDouble("biggest-win", 0.0);
        
        globalStatsConfig.set("total-games", totalGames + 1);
        globalStatsConfig.set("total-wagered", totalWagered + wagered);
        globalStatsConfig.set("house-profit", houseProfit + profit);
        
        if (winAmount > 0) {
            globalStatsConfig.set("total-winners", totalWinners + 1);
            if (winAmount > biggestWin) {
                globalStatsConfig.set("biggest-win", winAmount);
            }
        }
        
        saveGlobalStats();
    }
    
    /**
     * Returns a snapshot read from the in-memory configuration.
     */
    public synchronized GlobalStats getGlobalStats() {
        GlobalStats stats = new GlobalStats();
        stats.totalGames = globalStatsConfig.getInt("total-games", 0);
        stats.totalWagered = globalStatsConfig.getDouble("total-wagered", 0.0);
        stats.houseProfit = globalStatsConfig.getDouble("house-profit", 0.0);
        stats.totalWinners = globalStatsConfig.getInt("total-winners", 0);
        stats.biggestWin = globalStatsConfig.getDouble("biggest-win", 0.0);
        return stats;
    }
    
    /**
     * Ranks by the stored total stake, including the stakes of lost games.
     */
    public synchronized List<LeaderboardEntry> getTopPlayersByWagered(int limit) {
        return getTopPlayers("total-wagered", limit);
    }
    
    public synchronized List<LeaderboardEntry> getTopPlayersByWinnings(int limit) {
        return getTopPlayers("total-winnings", limit);
    }
    
    public synchronized List<LeaderboardEntry> getTopPlayersByBiggestWin(int limit) {
        return getTopPlayers("biggest-win", limit);
    }
    
    /**
     * Unlike getTopPlayers, this skips players with no games, and it computes the same percentage
     * as getWinRate.
     */
    public synchronized List<LeaderboardEntry> getTopPlayersByWinRate(int limit) {
        List<LeaderboardEntry> entries = new ArrayList<>();
        
        // Only top-level keys are read, one per player. UUID.fromString throws
        // IllegalArgumentException for any other key, which drops that key.
        for (String key : statsConfig.getKeys(false)) {
            try {
                UUID playerId = UUID.fromString(key);
                PlayerStats stats = getPlayerStats(playerId);
                
                if (stats.gamesPlayed > 0) {
                    double winRate = ((double) stats.gamesWon / stats.gamesPlayed) * 100;
                    entries.add(new LeaderboardEntry(playerId, winRate));
                }
            } catch (IllegalArgumentException e) {
                // Invalid UUID, skip
                continue;
            }
        }
        
        // Compares b to a, so the highest value comes first. The stream sort is stable, so ties
        // keep their key order. A limit of 0 returns an empty list.
        return entries.stream()
                .sorted((a, b) -> Double.compare(b.value, a.value))
                .limit(limit)
                .collect(Collectors.toList());
    }
    
    /**
     * Reads one stat path directly. A player missing that key still appears with 0.0.
     */
    private List<LeaderboardEntry> getTopPlayers(String statKey, int limit) {
        List<LeaderboardEntry> entries = new ArrayList<>();
        
        for (String key : statsConfig.getKeys(false)) {
            try {
                UUID playerId = UUID.fromString(key);
                double value = statsConfig.getDouble(key + "." + statKey, 0.0);
                entries.add(new LeaderboardEntry(playerId, value));
            } catch (IllegalArgumentException e) {
                // Invalid UUID, skip
                continue;
            }
        }
        
        return entries.stream()
                .sorted((a, b) -> Double.compare(b.value, a.value))
                .limit(limit)
                .collect(Collectors.toList());
    }
    
    private void saveStats() {
        try {
            // Saves the entire file, not just the changed section, so the cost grows with the
            // number of players.
            statsConfig.save(statsFile);
        } catch (IOException e) {
            // The error is logged and not rethrown. The in-memory values stay updated and are
            // written by the next successful save.
            plugin.getLogger().severe("Could not save playerstats.yml!");
            e.printStackTrace();
        }
    }
    
    private void saveGlobalStats() {
        try {
            globalStatsConfig.save(globalStatsFile);
        } catch (IOException e) {
            // As with saveStats, a failure leaves the in-memory global totals ahead of the file
            // until the next save succeeds.
            plugin.getLogger().severe("Could not save globalstats.yml!");
            e.printStackTrace();
        }
    }
}
