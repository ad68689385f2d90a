// Stand-in for the Paper server's API, not the API: only what the plug-in calls (see README).
package org.bukkit.potion;

public enum PotionEffectType {
    BLINDNESS, SLOW, JUMP, LEVITATION
}
