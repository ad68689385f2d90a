// Stand-in for the Paper server's API, not the API: only what the plug-in calls (see README).
package org.bukkit;

import java.util.Locale;

import org.bukkit.entity.Player;

public final class Bukkit {

    /** Set by the stand-in host when it starts. */
    static StandIn server;

    private Bukkit() {
    }

    /** The online player of that name, any case, or null. */
    public static Player getPlayer(String name) {
        return server.players.get(name.toLowerCase(Locale.ROOT));
    }
}
