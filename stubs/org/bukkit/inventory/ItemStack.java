// Stand-in for the Paper server's API, not the API: only what the plug-in calls (see README).
package org.bukkit.inventory;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;

public class ItemStack {
    private final Material type;
    /** Leather armor's dye, else null. */
    private Color color;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type);
        copy.color = color;
        return copy;
    }

    /** A fresh copy of the meta each call; setItemMeta writes it back. */
    public ItemMeta getItemMeta() {
        return type.name().startsWith("LEATHER_") ? new LeatherMeta(color) : new ItemMeta() { };
    }

    public boolean setItemMeta(ItemMeta meta) {
        if (meta instanceof LeatherMeta leather) {
            color = leather.color;
        }
        return true;
    }

    @Override
    public String toString() {
        return color == null ? type.name() : type + " " + color;
    }

    private static class LeatherMeta implements LeatherArmorMeta {
        private Color color;

        LeatherMeta(Color color) {
            this.color = color;
        }

        @Override
        public void setColor(Color color) {
            this.color = color;
        }
    }
}
