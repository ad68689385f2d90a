// Stand-in for the Paper server's API, not the API: only what the plug-in calls (see README).
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    /** Each public method of the listener marked @EventHandler gets the events of its parameter's type. */
    void registerEvents(Listener listener, Plugin plugin);

    void disablePlugin(Plugin plugin);
}
