// Stand-in for the Paper server's API, not the API: only what the plug-in calls (see README).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();

    /** A copy: changing it moves nothing. */
    Location getLocation();

    World getWorld();

    boolean addPassenger(Entity passenger);

    boolean isValid();

    void remove();
}
