// Stand-in for the Paper server's API, not the API: only what the plug-in calls (see README).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerMoveEvent extends Event {

    public PlayerMoveEvent(Player player) {
        super(player);
    }

    public Player getPlayer() {
        return player;
    }
}
