// Stand-in for Bukkit's org.bukkit.event.Event; cancelling is kept here for the events that allow it.
package org.bukkit.event;

public abstract class Event {
    /**
     * Every event can be cancelled in this stub, even PlayerQuitEvent, which Bukkit's cannot.
     */
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
