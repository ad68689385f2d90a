// Stand-in for the Paper server's API, not the API: only what the plug-in calls (see README).
package org.bukkit.inventory.meta;

import org.bukkit.Color;

public interface LeatherArmorMeta extends ItemMeta {
    void setColor(Color color);
}
