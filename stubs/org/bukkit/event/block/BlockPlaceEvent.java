// Stand-in for the Paper server's API, not the API: only what the plug-in calls (see README).
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class BlockPlaceEvent extends Event {

    public BlockPlaceEvent(Player player) {
        super(player);
    }

    public Player getPlayer() {
        return player;
    }
}
