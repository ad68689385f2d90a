/*
 * Runs the /troll admin command: onCommand checks the permission, resolves an online player from
 * the first argument, lowercases the second argument and either handles it itself (retired names
 * and "stop") or runs the matching lambda from the trolls registry with the remaining arguments.
 * Timed trolls use the Bukkit scheduler, whose runTaskLater and runTaskTimer tasks run on the
 * server's main thread, as onCommand does. Every task scheduled through the tracking helpers is
 * recorded per target in activeTasks, and cleanups are also recorded by effect key in
 * activeEffectTasks, so a repeat cancels and restarts the pending cleanup. The original armour,
 * helmets, block states and spawned entities are kept in per-target maps so a cleanup or "stop"
 * can put them back. Toggle-style trolls set a flag in TrollListener and clear it in their
 * cleanup.
 */
package com.dralavel.troll;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Bee;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Command executor for troll commands
 */
public class TrollCommand implements CommandExecutor, TabCompleter {

    /**
     * Signature shared by every registered troll: the command sender, the resolved target player,
     * and only the arguments that follow the troll type.
     */
    @FunctionalInterface
    interface RunnableTroll {
        void run(CommandSender sender, Player target, String[] args);
    }

    /**
     * 100 ticks, i.e. 5 seconds at the normal 20 ticks per second, before the fake ore block is
     * restored.
     */
    private static final long FAKE_DIAMOND_DURATION_TICKS = 100L;
    /**
     * Pool for inventory_fill, from which one material is drawn uniformly at random for each empty
     * slot.
     */
    private static final List<Material> INVENTORY_FILL_BLOCKS = List.of(
        Material.DIRT,
        Material.COBBLESTONE,
        Material.OAK_LOG,
        Material.SAND,
        Material.GLASS,
        Material.NETHERRACK,
        Material.OBSIDIAN,
        Material.GRAVEL
    );

    /**
     * Supplies the scheduler, the server used for broadcasts, and the TrollListener that enforces
     * the flag-based trolls.
     */
    private final ComprehensiveTrollPlugin plugin;
    /**
     * Troll name to action, filled once by the constructor; its keys plus "stop" are the
     * tab-completion options.
     */
    private final Map<String, RunnableTroll> trolls = new HashMap<>();
    private final Random random = new Random();
    /**
     * Per target, the ids of tasks still pending or running; entries are removed as tasks finish
     * or are cancelled, and an empty set is dropped so cancelTrackedTasks can find everything
     * "stop" must cancel.
     */
    private final Map<UUID, Set<Integer>> activeTasks = new HashMap<>();
    /**
     * Per target and effect key, the id of the one pending cleanup task for that effect, or of
     * disco_armor's one recolouring timer.
     */
    private final Map<UUID, Map<String, Integer>> activeEffectTasks = new HashMap<>();
    /**
     * Armour slots as worn before the first disco_armor, in getArmorContents order (index 0 boots
     * up to index 3 helmet), kept until restoreDiscoArmor removes them.
     */
    private final Map<UUID, ItemStack[]> originalDiscoArmor = new HashMap<>();
    /**
     * Helmet worn before the first pumpkin_head; the value may be null for an empty head slot, so
     * presence is tested with containsKey rather than by a null value.
     */
    private final Map<UUID, ItemStack> originalPumpkinHelmets = new HashMap<>();
    /**
     * Per target, block key to the BlockState captured before the block was changed, used to put
     * the block back.
     */
    private final Map<UUID, Map<String, BlockState>> temporaryBlocks = new HashMap<>();
    /**
     * Entities spawned for a target that a scheduled cleanup or "stop" must remove.
     */
    private final Map<UUID, Set<Entity>> temporaryEntities = new HashMap<>();

    public TrollCommand(ComprehensiveTrollPlugin plugin) {
        this.plugin = plugin;
        // Registration happens in the constructor so the map is complete before the first command
        // or tab completion.
        registerTrolls();
    }

    private void registerTrolls() {
        // Fake Creeper Hiss
        trolls.put("scare", (s, t, args) -> {
            // The sound, particles and effects reach only the target, since they are played
            // through the Player rather than the world.
            t.playSound(t.getLocation(), Sound.ENTITY_CREEPER_PRIMED, 1.0f, 1.0f);
            t.spawnParticle(Particle.SMOKE_LARGE, t.getLocation(), 10);
            // Blindness for 60 ticks (3 seconds) at amplifier 0.
            t.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 0));
            // Pushes the target backwards: the unit facing direction times -1.5, with the vertical
            // part then forced to 0.5 so the push also lifts them.
            t.setVelocity(t.getLocation().getDirection().multiply(-1.5).setY(0.5));
            s.sendMessage(Component.text("Scared " + t.getName(), NamedTextColor.GREEN));
        });

        // Fill Inventory with Random Blocks
        trolls.put("inventory_fill", (s, t, args) -> {
            ItemStack[] contents = t.getInventory().getStorageContents();
            for (int i = 0; i < contents.length; i++) {
                // Only empty slots (null or AIR) are filled, each with a single item, so existing
                // stacks are left untouched.
                if (contents[i] == null || contents[i].getType() == Material.AIR) {
                    Material material = INVENTORY_FILL_BLOCKS.get(random.nextInt(INVENTORY_FILL_BLOCKS.size()));
                    contents[i] = new ItemStack(material);
                }
            }
            // The edited array is written back in one call, which is what makes the filled slots
            // appear in the inventory.
            t.getInventory().setStorageContents(contents);
            s.sendMessage(Component.text("Filled " + t.getName() + "'s inventory with random blocks", NamedTextColor.GREEN));
        });

        // Fake Herobrine Chat Message
        trolls.put("herobrine_chat", (s, t, args) -> {
            // With extra arguments the chat line is all of them joined by single spaces; otherwise
            // the default line is used.
            String msg = args.length > 0 ? String.join(" ", args) : "I am watching you...";
            t.sendMessage(Component.text("Herobrine joined the game", NamedTextColor.YELLOW));

            // The chat line follows the fake join notice 40 ticks (2 seconds) later; it is tracked
            // so "stop" can cancel it before it appears.
            scheduleTrackedLater(t.getUniqueId(), () -> t.sendMessage(Component.text("<Herobrine> " + msg)), 40L);

            s.sendMessage(Component.text("Sent Herobrine message to " + t.getName(), NamedTextColor.GREEN));
        });

        // Fake Diamond Ore
        trolls.put("fake_diamond", (s, t, args) -> {
            // The block the target is looking at within 5 blocks, or null when there is none; AIR
            // is skipped so empty space is never turned into ore.
            Block block = t.getTargetBlockExact(5);
            if (block != null && block.getType() != Material.AIR) {
                applyTemporaryBlock(t, block, Material.DIAMOND_ORE, FAKE_DIAMOND_DURATION_TICKS);
            }
            // The confirmation is sent even when no block was in reach and nothing changed.
            s.sendMessage(Component.text("Spawned fake diamond for " + t.getName(), NamedTextColor.GREEN));
        });

        // Fake Creeper Explosion
        trolls.put("fake_creeper", (s, t, args) -> {
            UUID targetId = t.getUniqueId();
            // Two blocks behind the target along the reverse of their view direction; getLocation
            // is cloned so the target's own location object is never changed.
            Location loc = t.getLocation().clone().add(t.getLocation().getDirection().multiply(-2));
            Creeper creeper = (Creeper) t.getWorld().spawnEntity(loc, EntityType.CREEPER);
            // With AI off, silent and invulnerable, the creeper cannot move, hiss or be killed
            // before the scheduled removal.
            creeper.setAI(false);
            creeper.setSilent(true);
            creeper.setInvulnerable(true);
            // Tracking the creeper lets "stop" remove it if the removal task is cancelled first.
            trackTemporaryEntity(targetId, creeper);
            t.playSound(t.getLocation(), Sound.ENTITY_CREEPER_PRIMED, 1.0f, 1.0f);

            // After 30 ticks (1.5 seconds) the creeper is removed and the explosion sound and
            // particle are shown to the target only; no real explosion happens.
            scheduleTrackedLater(targetId, () -> {
                removeTemporaryEntity(targetId, creeper);
                t.playSound(t.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 1.0f);
                t.spawnParticle(Particle.EXPLOSION_LARGE, t.getLocation(), 1);
            }, 30L);

            s.sendMessage(Component.text("Played fake creeper sound for " + t.getName(), NamedTextColor.GREEN));
        });

        // Ghast Scream
        trolls.put("ghast_scream", (s, t, args) -> {
            t.playSound(t.getLocation(), Sound.ENTITY_GHAST_SCREAM, 1.0f, 1.0f);
            s.sendMessage(Component.text("Played ghast scream for " + t.getName(), NamedTextColor.GREEN));
        });

        // Fake Wither Spawn Sound
        trolls.put("wither_spawn", (s, t, args) -> {
            UUID targetId = t.getUniqueId();
            // The base is cloned once so every later explosion is placed relative to where the
            // target stood when the command ran, not where they are when it fires.
            Location base = t.getLocation().clone();
            t.playSound(base, Sound.ENTITY_WITHER_SPAWN, 1.0f, 1.0f);
            // Four points two blocks away along +x, -x, +z and -z around that base.
            List<Vector> explosionOffsets = List.of(
                new Vector(2, 0, 0),
                new Vector(-2, 0, 0),
                new Vector(0, 0, 2),
                new Vector(0, 0, -2)
            );
            // Delays go 10, 20, 30, 40 ticks, so the four explosions play half a second apart,
            // each task tracked for "stop".
            long delay = 10L;
            for (Vector offset : explosionOffsets) {
                scheduleTrackedLater(targetId,
                    () -> playFakeExplosion(t, base.clone().add(offset)),
                    delay);
                delay += 10L;
            }
            s.sendMessage(Component.text("Played wither spawn sequence for " + t.getName(), NamedTextColor.GREEN));
        });

        // Anvil Land Sound
        trolls.put("anvil_sound", (s, t, args) -> {
            t.playSound(t.getLocation(), Sound.BLOCK_ANVIL_LAND, 1.0f, 1.0f);
            s.sendMessage(Component.text("Played anvil land sound for " + t.getName(), NamedTextColor.GREEN));
        });

        // Guardian Curse Sound
        trolls.put("guardian_jumpscare", (s, t, args) -> {
            t.playSound(t.getLocation(), Sound.ENTITY_ELDER_GUARDIAN_CURSE, 1.0f, 1.0f);
            t.spawnParticle(Particle.MOB_APPEARANCE, t.getLocation(), 1);
            s.sendMessage(Component.text("Played guardian curse for " + t.getName(), NamedTextColor.GREEN));
        });

        // Inventory Scatter
        trolls.put("inventory_shuffle", (s, t, args) -> {
            ItemStack[] contents = t.getInventory().getStorageContents();
            List<ItemStack> items = new ArrayList<>();
            // Non-empty stacks are cloned in slot order, and the shuffled slot indices then decide
            // where each one lands.
            for (ItemStack item : contents) if (item != null && item.getType() != Material.AIR) items.add(item.clone());
            List<Integer> slots = new ArrayList<>();
            for (int i = 0; i < contents.length; i++) slots.add(i);
            Collections.shuffle(slots);
            ItemStack[] newContents = new ItemStack[contents.length];
            // Item i goes into slot slots[i]; e.g. 36 slots holding 3 items puts those 3 into 3
            // random distinct slots and leaves the other 33 empty. Items can never outnumber
            // slots, as both come from the same array.
            for (int i = 0; i < items.size() && i < slots.size(); i++)
                newContents[slots.get(i)] = items.get(i);
            t.getInventory().setStorageContents(newContents);
            s.sendMessage(Component.text("Scattered inventory of " + t.getName(), NamedTextColor.GREEN));
        });

        // Pumpkin Head
        trolls.put("pumpkin_head", (s, t, args) -> {
            UUID targetId = t.getUniqueId();
            TrollListener listener = plugin.getTrollListener();
            // The helmet is saved only once, so a repeat while the pumpkin is still on does not
            // record the pumpkin as the original.
            if (!originalPumpkinHelmets.containsKey(targetId)) {
                // Under disco armor, the real helmet is the one disco_armor saved.
                ItemStack[] discoSaved = originalDiscoArmor.get(targetId);
                // cloneItem copies the stack, so later changes to the worn helmet do not alter the
                // saved one.
                originalPumpkinHelmets.put(targetId,
                    cloneItem(discoSaved != null ? discoSaved[3] : t.getInventory().getHelmet()));
            }
            listener.addPumpkinHead(targetId);
            t.getInventory().setHelmet(new ItemStack(Material.CARVED_PUMPKIN));

            // 10-second window; a repeat cancels the pending cleanup and starts a new 200-tick
            // one, so the pumpkin stays on until 10 seconds after the last use.
            scheduleOrRefreshEffect(targetId, "pumpkin_head", 200L, () -> {
                listener.removePumpkinHead(targetId);
                restorePumpkinHelmet(t);
            });

            s.sendMessage(Component.text("Put pumpkin on " + t.getName(), NamedTextColor.GREEN));
        });

        // Force Drop Hand Item
        trolls.put("drop_hand", (s, t, args) -> {
            // With true, Player.dropItem drops the whole stack in the main hand rather than a
            // single item.
            t.dropItem(true);
            s.sendMessage(Component.text("Forced " + t.getName() + " to drop item", NamedTextColor.GREEN));
        });

        // Fake Pickup
        trolls.put("fake_pickup", (s, t, args) -> {
            t.playSound(t.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1.0f, 1.0f);
            s.sendMessage(Component.text("Played fake item pickup sound for " + t.getName(), NamedTextColor.GREEN));
        });

        trolls.put("launch", (s, t, args) -> {
            UUID targetId = t.getUniqueId();
            TrollListener listener = plugin.getTrollListener();
            // launch and levitate share the "no_fall_damage" key, so either one restarts the
            // other's 10-second protection window instead of adding a second cleanup.
            listener.addNoFallDamage(targetId);
            scheduleOrRefreshEffect(targetId, "no_fall_damage", 200L, () -> listener.removeNoFallDamage(targetId));
            // A vertical velocity of 5 with no horizontal part sends the target straight up; the
            // fall is covered by the protection set above.
            t.setVelocity(new Vector(0, 5, 0));
            s.sendMessage(Component.text("Launched " + t.getName(), NamedTextColor.GREEN));
        });

        trolls.put("slap", (s, t, args) -> {
            // Same backward push as scare but stronger, with the facing direction times -2 and a
            // vertical part of 0.5.
            t.setVelocity(t.getLocation().getDirection().multiply(-2).setY(0.5));
            s.sendMessage(Component.text("Slapped " + t.getName(), NamedTextColor.GREEN));
        });

        trolls.put("spin", (s, t, args) -> {
            // Runs every tick from the first tick and turns the target 10 degrees each time, so
            // one full turn takes 36 ticks; teleporting is what applies the new yaw.
            int taskId = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
                Location loc = t.getLocation();
                loc.setYaw(loc.getYaw() + 10);
                t.teleport(loc);
            }, 0L, 1L).getTaskId();
            trackTask(t.getUniqueId(), taskId);

            // After 200 ticks the spin timer is cancelled and dropped from the tracked tasks.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                plugin.getServer().getScheduler().cancelTask(taskId);
                untrackTask(t.getUniqueId(), taskId);
            }, 200L);
            s.sendMessage(Component.text("Spinning " + t.getName() + " for 10 seconds", NamedTextColor.GREEN));
        });

        trolls.put("freeze", (s, t, args) -> {
            // Both effects last 200 ticks (10 seconds); potion effects are not recorded in the
            // task maps, and "stop" clears them by removing all active effects.
            t.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 200, 10));
            t.addPotionEffect(new PotionEffect(PotionEffectType.JUMP, 200, 128));
            s.sendMessage(Component.text("Froze " + t.getName() + " for 10 seconds", NamedTextColor.GREEN));
        });

        trolls.put("levitate", (s, t, args) -> {
            UUID targetId = t.getUniqueId();
            TrollListener listener = plugin.getTrollListener();
            listener.addNoFallDamage(targetId);
            scheduleOrRefreshEffect(targetId, "no_fall_damage", 200L, () -> listener.removeNoFallDamage(targetId));
            // Levitation lasts 100 ticks, while the no-fall protection above lasts 200 ticks. The
            // extra 5 s covers the fall after levitation ends.
            t.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, 100, 1));
            s.sendMessage(Component.text("Levitating " + t.getName(), NamedTextColor.GREEN));
        });

        trolls.put("web_trap", (s, t, args) -> {
            Location loc = t.getLocation();
            // The cobweb replaces the block at the target's feet and is never restored by this
            // class.
            loc.getBlock().setType(Material.COBWEB);
            s.sendMessage(Component.text("Trapped " + t.getName() + " in a web", NamedTextColor.GREEN));
        });

        trolls.put("anvil_drop", (s, t, args) -> {
            // Five blocks above the target; Location.add changes this returned location, not the
            // player.
            Location loc = t.getLocation().add(0, 5, 0);
            // The captured state of that position is put back after 100 ticks (5 seconds).
            applyTemporaryBlock(t, loc.getBlock(), Material.ANVIL, 100L);
            s.sendMessage(Component.text("Dropped anvil on " + t.getName(), NamedTextColor.GREEN));
        });

        trolls.put("fake_op", (s, t, args) -> {
            t.sendMessage(Component.text("You are now op!", NamedTextColor.GRAY));
            s.sendMessage(Component.text("Made " + t.getName() + " a server operator", NamedTextColor.GREEN));
        });

        trolls.put("fake_deop", (s, t, args) -> {
            t.sendMessage(Component.text("You are no longer op!", NamedTextColor.YELLOW));
            s.sendMessage(Component.text("Fake DEOP message sent to " + t.getName(), NamedTextColor.GREEN));
        });

        trolls.put("fake_join", (s, t, args) -> {
            // With an argument the message uses that name; otherwise it uses the target's own
            // name. It is broadcast to the whole server, not only the target.
            String fakePlayer = args.length > 0 ? args[0] : t.getName();
            plugin.getServer().broadcast(Component.text(fakePlayer + " joined the game", NamedTextColor.YELLOW));
            s.sendMessage(Component.text("Fake join message sent", NamedTextColor.GREEN));
        });

        trolls.put("fake_leave", (s, t, args) -> {
            String fakePlayer = args.length > 0 ? args[0] : t.getName();
            plugin.getServer().broadcast(Component.text(fakePlayer + " left the game", NamedTextColor.YELLOW));
            s.sendMessage(Component.text("Fake leave message sent", NamedTextColor.GREEN));
        });

        trolls.put("spam_chat", (s, t, args) -> {
            // Twenty copies are sent in one go, to the target only.
            for (int i = 0; i < 20; i++)
                t.sendMessage(Component.text("Server got hacked.", NamedTextColor.RED));
            s.sendMessage(Component.text("Spammed " + t.getName(), NamedTextColor.GREEN));
        });

        trolls.put("fake_error", (s, t, args) -> {
            t.kick(Component.text("Internal Exception: java.io.IOException: An existing connection was forcibly closed by the remote host", NamedTextColor.RED));
            s.sendMessage(Component.text("Kicked " + t.getName() + " with fake error", NamedTextColor.GREEN));
        });

        trolls.put("fake_ban", (s, t, args) -> {
            t.kick(Component.text("You are banned from this server!\nReason: Banned by an operator.", NamedTextColor.RED));
            s.sendMessage(Component.text("Fake banned " + t.getName(), NamedTextColor.GREEN));
        });

        trolls.put("demo_screen", (s, t, args) -> {
            try {
                // Failures here are reported with their own message rather than reaching the
                // generic handler in onCommand.
                t.showDemoScreen();
                s.sendMessage(Component.text("Showed demo screen to " + t.getName(), NamedTextColor.GREEN));
            } catch (Exception e) {
                s.sendMessage(Component.text("Failed to show demo screen", NamedTextColor.RED));
            }
        });

        trolls.put("spawn_bees", (s, t, args) -> {
            for (int i = 0; i < 5; i++) {
                // Five bees, each one block up and offset by a random amount in [-1, 1) on x and
                // z; they are not tracked, so "stop" leaves them.
                Bee bee = (Bee) t.getWorld().spawnEntity(t.getLocation().add(random.nextDouble() * 2 - 1, 1, random.nextDouble() * 2 - 1), EntityType.BEE);
                bee.setTarget(t);
                // Anger is a tick count, here 200 ticks.
                bee.setAnger(200);
            }
            s.sendMessage(Component.text("Spawned bees around " + t.getName(), NamedTextColor.GREEN));
        });

        trolls.put("ride_pig", (s, t, args) -> {
            // The pig is not tracked and stays after the ride.
            Entity pig = t.getWorld().spawnEntity(t.getLocation(), EntityType.PIG);
            pig.addPassenger(t);
            s.sendMessage(Component.text("Forced " + t.getName() + " to ride a pig", NamedTextColor.GREEN));
        });

        trolls.put("fake_lightning", (s, t, args) -> {
            // strikeLightningEffect shows the lightning without causing damage or fire.
            t.getWorld().strikeLightningEffect(t.getLocation());
            s.sendMessage(Component.text("Struck fake lightning near " + t.getName(), NamedTextColor.GREEN));
        });

        trolls.put("fake_explosion", (s, t, args) -> {
            // Power 0 with fire off gives the explosion's sound and visuals without harming blocks
            // or players.
            t.getWorld().createExplosion(t.getLocation(), 0.0f, false);
            s.sendMessage(Component.text("Created fake explosion at " + t.getName(), NamedTextColor.GREEN));
        });

        trolls.put("fake_tnt", (s, t, args) -> {
            UUID targetId = t.getUniqueId();
            Location tntLoc = t.getLocation().clone().add(0, 2, 0);
            // TNT block two blocks above the target, restored after 40 ticks, the same moment the
            // fake blast below plays.
            applyTemporaryBlock(t, tntLoc.getBlock(), Material.TNT, 40L);
            t.playSound(t.getLocation(), Sound.ENTITY_TNT_PRIMED, 1.0f, 1.0f);

            // The task must know its own id to untrack itself, but the id exists only after
            // runTaskLater returns; the holder is filled in before the task can run on a later
            // tick.
            AtomicInteger taskId = new AtomicInteger();
            taskId.set(plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                t.playSound(t.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 1.0f);
                t.spawnParticle(Particle.EXPLOSION_LARGE, t.getLocation(), 1);
                untrackTask(targetId, taskId.get());
            }, 40L).getTaskId());
            trackTask(targetId, taskId.get());
            s.sendMessage(Component.text("Played fake TNT fuse for " + t.getName(), NamedTextColor.GREEN));
        });

        trolls.put("disco_armor", (s, t, args) -> {
            UUID targetId = t.getUniqueId();
            TrollListener listener = plugin.getTrollListener();
            ItemStack[] worn = t.getInventory().getArmorContents();
            // Under the pumpkin, the real helmet is the one pumpkin_head saved.
            if (originalPumpkinHelmets.containsKey(targetId)) {
                worn[3] = originalPumpkinHelmets.get(targetId);
            }
            // computeIfAbsent keeps the first snapshot, so a repeat does not save the disco armour
            // itself as the original.
            originalDiscoArmor.computeIfAbsent(targetId, id -> cloneItems(worn));
            listener.addDiscoArmor(targetId);

            // A repeat replaces the running recolouring timer, so only one ever runs.
            cancelEffectTask(targetId, "disco_armor_timer");
            // Every 5 ticks the whole armour set is replaced with freshly coloured leather pieces,
            // overwriting whatever the target wears.
            int taskId = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
                ItemStack[] armor = new ItemStack[4];
                armor[0] = createColoredArmor(Material.LEATHER_BOOTS);
                armor[1] = createColoredArmor(Material.LEATHER_LEGGINGS);
                armor[2] = createColoredArmor(Material.LEATHER_CHESTPLATE);
                armor[3] = createColoredArmor(Material.LEATHER_HELMET);
                t.getInventory().setArmorContents(armor);
            }, 0L, 5L).getTaskId();
            trackTask(targetId, taskId);
            // The timer is stored under its own key, apart from the cleanup, so cancelEffectTask
            // can stop it both on a repeat and in the cleanup.
            activeEffectTasks.computeIfAbsent(targetId, id -> new HashMap<>()).put("disco_armor_timer", taskId);

            // One cleanup, restarted by a repeat as the pumpkin's is.
            scheduleOrRefreshEffect(targetId, "disco_armor", 200L, () -> {
                // The timer is cancelled before restoring, otherwise its next run could put disco
                // armour back over the restored set.
                cancelEffectTask(targetId, "disco_armor_timer");
                listener.removeDiscoArmor(targetId);
                restoreDiscoArmor(t);
            });

            s.sendMessage(Component.text("Gave disco armor to " + t.getName(), NamedTextColor.GREEN));
        });

        trolls.put("no_break", (s, t, args) -> {
            UUID targetId = t.getUniqueId();
            TrollListener listener = plugin.getTrollListener();
            // The listener enforces the block; this class only sets the flag and schedules its
            // removal under a key of its own, so each flag troll has an independent 10-second
            // window.
            listener.addNoBreak(targetId);
            scheduleOrRefreshEffect(targetId, "no_break", 200L, () -> listener.removeNoBreak(targetId));
            s.sendMessage(Component.text("Prevented " + t.getName() + " from breaking blocks for 10s", NamedTextColor.GREEN));
        });

        trolls.put("no_place", (s, t, args) -> {
            UUID targetId = t.getUniqueId();
            TrollListener listener = plugin.getTrollListener();
            listener.addNoPlace(targetId);
            // Same flag-and-timed-cleanup pattern as no_break, under the "no_place" key.
            scheduleOrRefreshEffect(targetId, "no_place", 200L, () -> listener.removeNoPlace(targetId));
            s.sendMessage(Component.text("Prevented " + t.getName() + " from placing blocks for 10s", NamedTextColor.GREEN));
        });

        trolls.put("freeze_move", (s, t, args) -> {
            UUID targetId = t.getUniqueId();
            TrollListener listener = plugin.getTrollListener();
            listener.addFrozen(targetId);
            // Same pattern under the "freeze_move" key; only the listener's frozen flag holds the
            // target in place.
            scheduleOrRefreshEffect(targetId, "freeze_move", 200L, () -> listener.removeFrozen(targetId));
            s.sendMessage(Component.text("Prevented " + t.getName() + " from moving for 10s", NamedTextColor.GREEN));
        });

        trolls.put("mute", (s, t, args) -> {
            UUID targetId = t.getUniqueId();
            TrollListener listener = plugin.getTrollListener();
            listener.addMuted(targetId);
            // Same pattern under the "mute" key.
            scheduleOrRefreshEffect(targetId, "mute", 200L, () -> listener.removeMuted(targetId));
            s.sendMessage(Component.text("Muted " + t.getName() + " for 10s", NamedTextColor.GREEN));
        });

        trolls.put("gibberish", (s, t, args) -> {
            UUID targetId = t.getUniqueId();
            TrollListener listener = plugin.getTrollListener();
            listener.addGibberish(targetId);
            // Same pattern under the "gibberish" key.
            scheduleOrRefreshEffect(targetId, "gibberish", 200L, () -> listener.removeGibberish(targetId));
            s.sendMessage(Component.text("Making " + t.getName() + " speak gibberish for 10s", NamedTextColor.GREEN));
        });
    }

    private ItemStack createColoredArmor(Material mat) {
        ItemStack item = new ItemStack(mat);
        LeatherArmorMeta meta = (LeatherArmorMeta) item.getItemMeta();
        // Each RGB channel is drawn from 0 to 254, so every piece gets an independent random
        // colour.
        meta.setColor(Color.fromRGB(random.nextInt(255), random.nextInt(255), random.nextInt(255)));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Copies slot by slot, keeping null slots null, so saved and worn stacks never share objects.
     */
    private ItemStack[] cloneItems(ItemStack[] items) {
        ItemStack[] copy = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            copy[i] = items[i] == null ? null : items[i].clone();
        }
        return copy;
    }

    private ItemStack cloneItem(ItemStack item) {
        return item == null ? null : item.clone();
    }

    private void restoreDiscoArmor(Player target) {
        // Removing the entry makes a second call a no-op, and lets the next disco_armor save a
        // fresh snapshot.
        ItemStack[] original = originalDiscoArmor.remove(target.getUniqueId());
        if (original != null) {
            target.getInventory().setArmorContents(cloneItems(original));
        }
    }

    private void restorePumpkinHelmet(Player target) {
        UUID targetId = target.getUniqueId();
        // containsKey rather than a null check, because a saved null means the head slot was empty
        // and must be cleared.
        if (!originalPumpkinHelmets.containsKey(targetId)) {
            return;
        }

        target.getInventory().setHelmet(cloneItem(originalPumpkinHelmets.remove(targetId)));
    }

    private void playFakeExplosion(Player target, Location location) {
        // Played at the given location for the target only, at pitch 0.8; the smoke is 10
        // particles spread by 0.4 on each axis at speed 0.01.
        target.playSound(location, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 0.8f);
        target.spawnParticle(Particle.EXPLOSION_LARGE, location, 1);
        target.spawnParticle(Particle.SMOKE_LARGE, location, 10, 0.4, 0.4, 0.4, 0.01);
    }

    private void applyTemporaryBlock(Player target, Block block, Material temporaryMaterial, long durationTicks) {
        UUID targetId = target.getUniqueId();
        String key = temporaryBlockKey(block);

        // The first captured state per block is kept, also when another player's troll captured
        // it. A second troll on the same block while it is still temporary would otherwise record
        // the temporary material as the original, and the block would never come back.
        BlockState firstState = temporaryBlocks.values().stream().map(states -> states.get(key))
            .filter(Objects::nonNull).findFirst().orElseGet(block::getState);
        // computeIfAbsent also keeps an earlier state for this target, so repeats on one block
        // reuse the first capture.
        temporaryBlocks.computeIfAbsent(targetId, id -> new HashMap<>())
            .computeIfAbsent(key, ignored -> firstState);
        block.setType(temporaryMaterial);

        // The block key doubles as the effect key, so a repeat on the same block by the same
        // target restarts the restore timer instead of adding another.
        scheduleOrRefreshEffect(targetId, key, durationTicks, () -> restoreTemporaryBlock(targetId, key));
    }

    private String temporaryBlockKey(Block block) {
        // World UID plus block coordinates makes the key unique per block, and the "block:" prefix
        // keeps it apart from effect names such as "mute", e.g. "block:<world uid>:10:64:-3".
        return "block:" + block.getWorld().getUID() + ":" + block.getX() + ":" + block.getY() + ":" + block.getZ();
    }

    private void restoreTemporaryBlock(UUID targetId, String key) {
        Map<String, BlockState> states = temporaryBlocks.get(targetId);
        if (states == null) {
            return;
        }

        BlockState state = states.remove(key);
        if (state != null) {
            // update(true, false) forces the saved type and data back even though the block now
            // holds another material, without applying physics.
            state.update(true, false);
        }

        // The empty inner map is dropped so later lookups return null.
        if (states.isEmpty()) {
            temporaryBlocks.remove(targetId);
        }
    }

    private void restoreTemporaryBlocks(UUID targetId) {
        // Used by "stop": every block held for this target is put back at once, and the map entry
        // is removed first.
        Map<String, BlockState> states = temporaryBlocks.remove(targetId);
        if (states == null) {
            return;
        }

        for (BlockState state : states.values()) {
            state.update(true, false);
        }
    }

    private void trackTemporaryEntity(UUID targetId, Entity entity) {
        temporaryEntities.computeIfAbsent(targetId, id -> new HashSet<>()).add(entity);
    }

    private void removeTemporaryEntity(UUID targetId, Entity entity) {
        Set<Entity> entities = temporaryEntities.get(targetId);
        if (entities != null) {
            // The set is dropped once empty, matching the other per-target maps.
            entities.remove(entity);
            if (entities.isEmpty()) {
                temporaryEntities.remove(targetId);
            }
        }

        // isValid is false for an entity already dead or removed, so remove is called only on live
        // ones.
        if (entity.isValid()) {
            entity.remove();
        }
    }

    private void removeTemporaryEntities(UUID targetId) {
        // Removing the set first means later removeTemporaryEntity calls for these entities find
        // nothing to update.
        Set<Entity> entities = temporaryEntities.remove(targetId);
        if (entities == null) {
            return;
        }

        for (Entity entity : entities) {
            if (entity.isValid()) {
                entity.remove();
            }
        }
    }

    private void trackTask(UUID uuid, int taskId) {
        activeTasks.computeIfAbsent(uuid, k -> new HashSet<>()).add(taskId);
    }

    private void cancelTrackedTasks(UUID uuid) {
        // The whole set is removed before cancelling, so untrackTask calls made during or after
        // cancellation find no entry.
        Set<Integer> taskIds = activeTasks.remove(uuid);
        if (taskIds == null) {
            return;
        }

        // Iterates over a copy, so changes to the tracked set while cancelling cannot disturb the
        // loop.
        for (int taskId : new HashSet<>(taskIds)) {
            plugin.getServer().getScheduler().cancelTask(taskId);
        }
    }

    private void untrackTask(UUID uuid, int taskId) {
        // No-op when the target has no tracked tasks, e.g. after "stop" already removed them.
        if (activeTasks.containsKey(uuid)) {
            activeTasks.get(uuid).remove(taskId);
            if (activeTasks.get(uuid).isEmpty()) {
                activeTasks.remove(uuid);
            }
        }
    }

    /**
     * Schedules a one-shot task tracked under the target; finally untracks it even if the action
     * throws, and the id is returned to the caller.
     */
    private int scheduleTrackedLater(UUID uuid, Runnable action, long delayTicks) {
        AtomicInteger taskId = new AtomicInteger();
        taskId.set(plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            try {
                action.run();
            } finally {
                untrackTask(uuid, taskId.get());
            }
        }, delayTicks).getTaskId());
        trackTask(uuid, taskId.get());
        return taskId.get();
    }

    /**
     * Cancels any pending cleanup for the same key before scheduling the new one; e.g.
     * pumpkin_head at tick 0 and again at tick 150 moves the cleanup from tick 200 to tick 350.
     */
    private void scheduleOrRefreshEffect(UUID uuid, String effectKey, long delayTicks, Runnable cleanup) {
        cancelEffectTask(uuid, effectKey);

        AtomicInteger taskId = new AtomicInteger();
        taskId.set(plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            try {
                cleanup.run();
            } finally {
                clearEffectTask(uuid, effectKey, taskId.get());
            }
        }, delayTicks).getTaskId());

        // Recorded in both maps: activeEffectTasks so a repeat can find it by key, activeTasks so
        // "stop" can cancel it.
        activeEffectTasks.computeIfAbsent(uuid, id -> new HashMap<>()).put(effectKey, taskId.get());
        trackTask(uuid, taskId.get());
    }

    /**
     * Also used for the disco_armor recolouring timer, whose id is stored under its own key; the
     * inner map is dropped once empty.
     */
    private void cancelEffectTask(UUID uuid, String effectKey) {
        Map<String, Integer> effectTasks = activeEffectTasks.get(uuid);
        if (effectTasks == null) {
            return;
        }

        Integer taskId = effectTasks.remove(effectKey);
        if (taskId != null) {
            plugin.getServer().getScheduler().cancelTask(taskId);
            untrackTask(uuid, taskId);
        }

        if (effectTasks.isEmpty()) {
            activeEffectTasks.remove(uuid);
        }
    }

    private void clearEffectTask(UUID uuid, String effectKey, int taskId) {
        Map<String, Integer> effectTasks = activeEffectTasks.get(uuid);
        // The entry is removed only if it still holds this task's id, so a cleanup finishing never
        // clears a newer task registered under the same key.
        if (effectTasks != null && Objects.equals(effectTasks.get(effectKey), taskId)) {
            effectTasks.remove(effectKey);
            if (effectTasks.isEmpty()) {
                activeEffectTasks.remove(uuid);
            }
        }
        // Untracking happens whether or not the key still matched.
        untrackTask(uuid, taskId);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Permission is checked before anything else, so unauthorised senders get no usage or
        // player lookup.
        if (!sender.hasPermission("troll.admin")) {
            sender.sendMessage(Component.text("No permission!", NamedTextColor.RED));
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /troll <player> <type> [args]", NamedTextColor.RED));
            return true;
        }

        // Only players currently online can be found; otherwise the command stops here.
        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage(Component.text("Player not found!", NamedTextColor.RED));
            return true;
        }

        // Locale.ROOT keeps the lowercasing independent of the server's default locale, so "SCARE"
        // always matches "scare".
        String type = args[1].toLowerCase(Locale.ROOT);
        // Retired names are answered with a hint before the registry lookup, so nothing runs for
        // them.
        if (type.equals("fake_drop")) {
            sender.sendMessage(Component.text("That troll was renamed to fake_pickup.", NamedTextColor.YELLOW));
            return true;
        }
        if (type.equals("herobrine_join")) {
            sender.sendMessage(Component.text("Use fake_join for join messages or herobrine_chat for Herobrine-style chat.", NamedTextColor.YELLOW));
            return true;
        }
        if (type.equals("slow_fall")) {
            sender.sendMessage(Component.text("That troll was removed.", NamedTextColor.YELLOW));
            return true;
        }

        if (type.equals("stop")) {
            UUID targetId = target.getUniqueId();
            // Cancelling first keeps scheduled cleanups and timers from running after the state
            // below has been restored.
            cancelTrackedTasks(targetId);
            // Its ids were among the tasks just cancelled, so the whole per-target map is dropped.
            activeEffectTasks.remove(targetId);
            // Removes every active potion effect, including ones the trolls did not add.
            for (PotionEffect effect : target.getActivePotionEffects()) {
                target.removePotionEffect(effect.getType());
            }
            // Disco armour is restored before the pumpkin helmet, so the helmet saved by
            // pumpkin_head is set last and ends up on the target's head.
            restoreDiscoArmor(target);
            restorePumpkinHelmet(target);
            restoreTemporaryBlocks(targetId);
            removeTemporaryEntities(targetId);
            TrollListener listener = plugin.getTrollListener();
            // Every listener flag is cleared whether or not it was set.
            listener.removeNoBreak(targetId);
            listener.removeNoPlace(targetId);
            listener.removeFrozen(targetId);
            listener.removeMuted(targetId);
            listener.removeGibberish(targetId);
            listener.removeDiscoArmor(targetId);
            listener.removePumpkinHead(targetId);
            listener.removeNoFallDamage(targetId);
            sender.sendMessage(Component.text("Stopped all active trolls for " + target.getName(), NamedTextColor.GREEN));
            return true;
        }

        RunnableTroll troll = trolls.get(type);
        if (troll != null) {
            // Only the arguments after the troll type reach the troll, e.g. "/troll Steve
            // herobrine_chat hi there" passes ["hi", "there"].
            String[] trollArgs = args.length > 2 ? Arrays.copyOfRange(args, 2, args.length) : new String[0];
            try {
                troll.run(sender, target, trollArgs);
            } catch (Exception e) {
                sender.sendMessage(Component.text("Error executing troll: " + e.getMessage(), NamedTextColor.RED));
                e.printStackTrace();
            }
        } else {
            sender.sendMessage(Component.text("Unknown troll type: " + type, NamedTextColor.RED));
        }

        // Always true, so Bukkit never prints the command's usage text; all errors are reported
        // through messages above.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Returning null for the first argument lets Bukkit offer its default completion of online
        // player names.
        if (args.length == 1) {
            return null;
        } else if (args.length == 2) {
            // Every troll name plus "stop", sorted; the list is not filtered by what the sender
            // has typed so far.
            List<String> options = new ArrayList<>(trolls.keySet());
            options.add("stop");
            Collections.sort(options);
            return options;
        }
        // No suggestions for the troll's own arguments.
        return Collections.emptyList();
    }
}
