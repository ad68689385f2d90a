/*
 * Entry point of a Bukkit plugin: on enable it registers one event listener, then binds one
 * command handler to the "troll" command for both execution and tab completion, disabling itself
 * if that command is undeclared.
 */
package com.dralavel.troll;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public class ComprehensiveTrollPlugin extends JavaPlugin {

    private TrollListener trollListener;

    @Override
    public void onEnable() {
        getLogger().info("Comprehensive Trolling Plugin enabled! Inspired by PrankMaker. For the kids!");

        trollListener = new TrollListener(this); 
        getServer().getPluginManager().registerEvents(trollListener, this);
        TrollCommand trollCommandHandler = new TrollCommand(this);
        PluginCommand trollCommand = getCommand("troll");

        // getCommand yields null when plugin.yml lacks the command; returning here prevents
        // calling setExecutor on null.
        if (trollCommand == null) {
            getLogger().severe("Command 'troll' is missing from plugin.yml. Disabling plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // The same handler object serves execution and tab completion.
        trollCommand.setExecutor(trollCommandHandler);
        trollCommand.setTabCompleter(trollCommandHandler);
    }

    @Override
    public void onDisable() {
        getLogger().info("Comprehensive Trolling Plugin disabled.");
    }

    // Getter for TrollListener if needed by other classes
    public TrollListener getTrollListener() {
        // Null until onEnable has run.
        return trollListener;
    }
}
