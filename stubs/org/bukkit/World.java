// Stand-in for the Paper server's API, not the API: only what the plug-in calls (see README).
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LightningStrike;

public interface World {
    Entity spawnEntity(Location location, EntityType type);

    LightningStrike strikeLightningEffect(Location location);

    boolean createExplosion(Location location, float power, boolean setFire);

    UUID getUID();
}
