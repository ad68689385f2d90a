// Stand-in for the Paper server's API, not the API: only what the plug-in calls (see README).
package org.bukkit;

public enum Sound {
    ENTITY_CREEPER_PRIMED, ENTITY_GENERIC_EXPLODE, ENTITY_GHAST_SCREAM, ENTITY_WITHER_SPAWN, BLOCK_ANVIL_LAND,
    ENTITY_ELDER_GUARDIAN_CURSE, ENTITY_ITEM_PICKUP, ENTITY_TNT_PRIMED
}
