// Stand-in for the Paper server's API, not the API: only what the plug-in calls (see README).
package org.bukkit.inventory;

public interface PlayerInventory {
    /** The 36 main slots, without armor or off-hand. */
    ItemStack[] getStorageContents();

    void setStorageContents(ItemStack[] items);

    ItemStack getHelmet();

    void setHelmet(ItemStack helmet);

    /** Boots, leggings, chestplate, helmet. */
    ItemStack[] getArmorContents();

    void setArmorContents(ItemStack[] items);
}
