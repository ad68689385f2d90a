// Stand-in for the Paper server's API, not the API: only what the plug-in calls (see README).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class InventoryClickEvent extends Event {
    private final InventoryType.SlotType slotType;

    public InventoryClickEvent(Player player, InventoryType.SlotType slotType) {
        super(player);
        this.slotType = slotType;
    }

    public HumanEntity getWhoClicked() {
        return player;
    }

    public InventoryType.SlotType getSlotType() {
        return slotType;
    }
}
