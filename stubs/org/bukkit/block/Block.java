// Stand-in for the Paper server's API, not the API: only what the plug-in calls (see README).
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    Material getType();

    void setType(Material type);

    BlockState getState();

    World getWorld();

    int getX();

    int getY();

    int getZ();
}
