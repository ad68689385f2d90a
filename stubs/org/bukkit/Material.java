// Stand-in for the Paper server's API, not the API: only what the plug-in calls (see README).
package org.bukkit;

public enum Material {
    AIR, DIRT, COBBLESTONE, OAK_LOG, SAND, GLASS, NETHERRACK, OBSIDIAN, GRAVEL, DIAMOND_ORE, CARVED_PUMPKIN,
    COBWEB, ANVIL, TNT, LEATHER_BOOTS, LEATHER_LEGGINGS, LEATHER_CHESTPLATE, LEATHER_HELMET
}
