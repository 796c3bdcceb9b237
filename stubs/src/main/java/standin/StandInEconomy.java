// Stand-in for an economy plug-in that Vault serves: a balance per player, each starting with 1000.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.OfflinePlayer;

public class StandInEconomy implements Economy {
    static final double STARTING_BALANCE = 1000;

    private final Map<UUID, Double> balances = new HashMap<>();

    public synchronized double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), STARTING_BALANCE);
    }

    @Override
    public synchronized boolean has(OfflinePlayer player, double amount) {
        return getBalance(player) >= amount;
    }

    /** Takes the amount, unless the player has less. */
    @Override
    public synchronized void withdrawPlayer(OfflinePlayer player, double amount) {
        // Short balances fail silently; Vault instead returns a failing EconomyResponse.
        if (has(player, amount)) {
            balances.put(player.getUniqueId(), getBalance(player) - amount);
        }
    }

    @Override
    public synchronized void depositPlayer(OfflinePlayer player, double amount) {
        balances.put(player.getUniqueId(), getBalance(player) + amount);
    }
}
