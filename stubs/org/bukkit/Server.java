// Stand-in for the Paper server's API, not the API: only what the plug-in calls (see README).
package org.bukkit;

import net.kyori.adventure.text.Component;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    int broadcast(Component message);
}
