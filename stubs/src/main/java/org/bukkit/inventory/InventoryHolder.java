// Stand-in for Bukkit's org.bukkit.inventory.InventoryHolder: the owner of an inventory (CoinFlipZ passes none).
package org.bukkit.inventory;

public interface InventoryHolder {
}
