// Stand-in for the Paper server's API, not the API: only what the plug-in calls (see README).
package org.bukkit.entity;

public interface Bee extends LivingEntity {
    void setTarget(LivingEntity target);

    void setAnger(int ticks);
}
