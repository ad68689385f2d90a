package com.dralavel.troll;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Enforces the timed trolls. TrollCommand adds a player to a flag when the troll starts and
 * removes them when it ends or on "stop"; each handler acts only while its flag holds the player.
 */
public class TrollListener implements Listener {

    private static final String GIBBERISH_LETTERS = "abcdefghijklmnopqrstuvwxyz ";

    private final Random random = new Random();
    private final Set<UUID> noBreak = new HashSet<>();
    private final Set<UUID> noPlace = new HashSet<>();
    private final Set<UUID> frozen = new HashSet<>();
    /**
     * Chat events arrive off the main thread, while the commands change these two on it.
     */
    private final Set<UUID> muted = ConcurrentHashMap.newKeySet();
    private final Set<UUID> gibberish = ConcurrentHashMap.newKeySet();
    private final Set<UUID> discoArmor = new HashSet<>();
    private final Set<UUID> pumpkinHead = new HashSet<>();
    private final Set<UUID> noFallDamage = new HashSet<>();

    public TrollListener(ComprehensiveTrollPlugin plugin) {
        // The flags are all the state it needs; the plugin registers it for events.
    }

    public void addNoBreak(UUID uuid) {
        noBreak.add(uuid);
    }

    public void removeNoBreak(UUID uuid) {
        noBreak.remove(uuid);
    }

    public void addNoPlace(UUID uuid) {
        noPlace.add(uuid);
    }

    public void removeNoPlace(UUID uuid) {
        noPlace.remove(uuid);
    }

    public void addFrozen(UUID uuid) {
        frozen.add(uuid);
    }

    public void removeFrozen(UUID uuid) {
        frozen.remove(uuid);
    }

    public void addMuted(UUID uuid) {
        muted.add(uuid);
    }

    public void removeMuted(UUID uuid) {
        muted.remove(uuid);
    }

    public void addGibberish(UUID uuid) {
        gibberish.add(uuid);
    }

    public void removeGibberish(UUID uuid) {
        gibberish.remove(uuid);
    }

    public void addDiscoArmor(UUID uuid) {
        discoArmor.add(uuid);
    }

    public void removeDiscoArmor(UUID uuid) {
        discoArmor.remove(uuid);
    }

    public void addPumpkinHead(UUID uuid) {
        pumpkinHead.add(uuid);
    }

    public void removePumpkinHead(UUID uuid) {
        pumpkinHead.remove(uuid);
    }

    public void addNoFallDamage(UUID uuid) {
        noFallDamage.add(uuid);
    }

    public void removeNoFallDamage(UUID uuid) {
        noFallDamage.remove(uuid);
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (noBreak.contains(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (noPlace.contains(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        if (frozen.contains(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        if (muted.contains(uuid)) {
            event.setCancelled(true);
        } else if (gibberish.contains(uuid)) {
            // The others see random letters instead of the player's words.
            StringBuilder letters = new StringBuilder();
            for (int i = 10 + random.nextInt(20); i > 0; i--) {
                letters.append(GIBBERISH_LETTERS.charAt(random.nextInt(GIBBERISH_LETTERS.length())));
            }
            event.message(Component.text(letters.toString()));
        }
    }

    @EventHandler
    public void onFallDamage(EntityDamageEvent event) {
        // launch and levitate end in a fall; only that damage is spared.
        if (event.getCause() == EntityDamageEvent.DamageCause.FALL
            && noFallDamage.contains(event.getEntity().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onArmorClick(InventoryClickEvent event) {
        // Keeps the pumpkin or the disco armor on until TrollCommand puts the player's own back.
        UUID uuid = event.getWhoClicked().getUniqueId();
        if (event.getSlotType() == InventoryType.SlotType.ARMOR
            && (pumpkinHead.contains(uuid) || discoArmor.contains(uuid))) {
            event.setCancelled(true);
        }
    }
}
