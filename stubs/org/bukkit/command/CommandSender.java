// Stand-in for the Paper server's API, not the API: only what the plug-in calls (see README).
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    boolean hasPermission(String permission);

    void sendMessage(Component message);
}
