// Stand-in for the Paper server's API, not the API: only what the plug-in calls (see README).
package org.bukkit.event.inventory;

public class InventoryType {

    public enum SlotType {
        ARMOR
    }
}
