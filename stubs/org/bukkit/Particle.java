// Stand-in for the Paper server's API, not the API: only what the plug-in calls (see README).
package org.bukkit;

public enum Particle {
    SMOKE_LARGE, EXPLOSION_LARGE, MOB_APPEARANCE
}
