// Stand-in for Bukkit's org.bukkit.Material: only the item types CoinFlipZ uses.
package org.bukkit;

public enum Material {
    AIR, BARRIER, BLACK_WOOL, BOOK, EMERALD, EMERALD_BLOCK, GOLD_INGOT, GRAY_STAINED_GLASS_PANE,
    LIGHT_GRAY_WOOL, PAPER, PLAYER_HEAD, RED_WOOL, WHITE_WOOL
}
