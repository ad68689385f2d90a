// Stand-in for the Paper server's API, not the API: only what the plug-in calls (see README).
package org.bukkit.block;

/** A block's type as it was when the snapshot was taken. */
public interface BlockState {
    boolean update(boolean force, boolean applyPhysics);
}
