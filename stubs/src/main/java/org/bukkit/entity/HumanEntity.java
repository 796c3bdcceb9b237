// Stand-in for Bukkit's org.bukkit.entity.HumanEntity: the one who clicks in an inventory.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public interface HumanEntity {
    UUID getUniqueId();

    String getName();

    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    /** The inventory open now, or null. */
    InventoryView getOpenInventory();
}
