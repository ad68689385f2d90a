// Stand-in for the Paper server's API, not the API: only what the plug-in calls (see README).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class EntityDamageEvent extends Event {
    private final DamageCause cause;

    public EntityDamageEvent(Player player, DamageCause cause) {
        super(player);
        this.cause = cause;
    }

    public Entity getEntity() {
        return player;
    }

    public DamageCause getCause() {
        return cause;
    }

    public enum DamageCause {
        FALL
    }
}
