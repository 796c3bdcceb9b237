// Stand-in for a player connected to the server: keeps, as plain text, every message it gets, and the inventory it has open.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class StandInPlayer implements Player {
    private final StandInServer server;
    private final UUID id;
    private final String name;
    private final List<String> messages = new ArrayList<>();
    private InventoryView openInventory;
    private boolean op;
    boolean online;

    StandInPlayer(StandInServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    /** The plain text of every message the player got, oldest first. */
    public synchronized List<String> messages() {
        return new ArrayList<>(messages);
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public void sendMessage(String message) {
        String plain = StandInServer.plain(message);
        synchronized (this) {
            messages.add(plain);
        }
        server.print("[" + name + "] " + plain);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Ignores the permission name: only operators pass, unlike Bukkit, where each permission's
        // default and attachments decide.
        return op;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        openInventory = new InventoryView(this, inventory);
        server.show(openInventory);
        return openInventory;
    }

    @Override
    public void closeInventory() {
        // Unlike Bukkit, fires no InventoryCloseEvent and leaves getOpenInventory null rather than
        // the player's own inventory view.
        openInventory = null;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openInventory;
    }

    @Override
    public EntityScheduler getScheduler() {
        return server.getScheduler();
    }
}
