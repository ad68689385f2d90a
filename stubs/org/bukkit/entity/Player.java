// Stand-in for the Paper server's API, not the API: only what the plug-in calls (see README).
package org.bukkit.entity;

import java.util.Collection;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public interface Player extends HumanEntity, CommandSender {
    String getName();

    PlayerInventory getInventory();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
        double offsetZ, double extra);

    boolean addPotionEffect(PotionEffect effect);

    Collection<PotionEffect> getActivePotionEffects();

    void removePotionEffect(PotionEffectType type);

    void setVelocity(Vector velocity);

    boolean teleport(Location location);

    /** The first non-air block along the view within range blocks, or null. */
    Block getTargetBlockExact(int range);

    /** Drops the held item; true when there was one. */
    boolean dropItem(boolean dropAll);

    /** Disconnects the player with that reason. */
    void kick(Component reason);

    void showDemoScreen();
}
