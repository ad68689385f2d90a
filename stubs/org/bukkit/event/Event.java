// Stand-in for the Paper server's API, not the API: only what the plug-in calls (see README).
package org.bukkit.event;

import org.bukkit.entity.Player;

/** Something a player does; the host carries it out unless a handler cancels it. */
public abstract class Event {
    protected final Player player;
    private boolean cancelled;

    protected Event(Player player) {
        this.player = player;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
