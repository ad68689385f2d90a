// Stand-in for the Paper server's API, not the API: only what the plug-in calls (see README).
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    /** Null asks the server for the online players' names. */
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
