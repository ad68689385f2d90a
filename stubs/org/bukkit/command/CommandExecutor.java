// Stand-in for the Paper server's API, not the API: only what the plug-in calls (see README).
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
