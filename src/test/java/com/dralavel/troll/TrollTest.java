/*
 * Runs the plug-in on an in-memory server built fresh for each test, with Alex and Bob online at 0
 * 64 0 facing +z, and drives it with the same console lines an admin would type. Every line the
 * server prints is kept in server.out, so most checks look for an exact line there; others read
 * the server's block map, its entity list or a player's inventory. Scheduled tasks run only when a
 * test sends a tick line. That lets a test look at a timed troll one tick before and one tick
 * after it falls due.
 */
package com.dralavel.troll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.StandIn;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * One test a job, then the rules they rest on. The plug-in is loaded from
 * plugin.yml by the stand-in host and driven by its console lines, as an admin would.
 */
class TrollTest {

    /**
     * Players start at 0 64 0 and Location prints one decimal per axis, so a sound or particle
     * played where the player stands ends in exactly this text.
     */
    private static final String HERE = " at 0.0 64.0 0.0";

    private StandIn server;
    private StandIn.PlayerImpl alex;
    private StandIn.PlayerImpl bob;

    /**
     * A new server each time means out, scheduled tasks, blocks and entities never carry over
     * between tests; the constructor also points Bukkit's static player lookup at this server,
     * which is how the plug-in finds Alex and Bob by name.
     */
    @BeforeEach
    void start() throws Exception {
        server = new StandIn();
        server.load(getClass().getResourceAsStream("/plugin.yml"));
        alex = server.join("Alex");
        bob = server.join("Bob");
    }

    /**
     * A line the server can't carry out, such as one naming a player who is not online, throws out
     * of here and fails the test.
     */
    private void run(String... lines) {
        for (String line : lines) {
            server.run(line);
        }
    }

    /**
     * Checks only that each line was printed somewhere, in any order and any number of times; use
     * count where the number matters.
     */
    private void assertSaid(String... lines) {
        for (String line : lines) {
            assertTrue(server.out.contains(line), line);
        }
    }

    /**
     * Throws when nothing has been printed, so call it only after a line that surely prints.
     */
    private String last() {
        return server.out.get(server.out.size() - 1);
    }

    private long count(String line) {
        return server.out.stream().filter(line::equals).count();
    }

    @Test
    void loadsEnablesAndDisables() throws Exception {
        assertTrue(server.plugin.isEnabled());
        assertTrue(server.out.get(0).startsWith("[ComprehensiveTroll] INFO: Comprehensive Trolling Plugin enabled!"));
        server.disablePlugin(server.plugin);
        assertEquals("[ComprehensiveTroll] INFO: Comprehensive Trolling Plugin disabled.", last());

        // A plugin.yml without a commands section gives the plug-in no troll command, so it logs
        // the error and disables itself. Creating this server repoints Bukkit's static server at
        // bare, so no check on the first server's players may follow.
        StandIn bare = new StandIn();
        bare.load(new ByteArrayInputStream(
            "name: Bare\nmain: com.dralavel.troll.ComprehensiveTrollPlugin\n".getBytes(StandardCharsets.UTF_8)));
        assertFalse(bare.plugin.isEnabled());
        assertEquals(List.of("[Bare] SEVERE: Command 'troll' is missing from plugin.yml. Disabling plugin.",
            "[Bare] INFO: Comprehensive Trolling Plugin disabled."), bare.out.subList(1, 3));
    }

    @Test
    void commandChecks() {
        // Alex is not op yet, so the first line is refused; the rest come from the console, which
        // holds every permission, and check the argument errors and the replies for renamed and
        // removed types.
        run("as Alex troll Bob scare", "troll Bob", "troll Ghost scare", "troll Bob x", "troll Bob fake_drop",
            "troll Bob herobrine_join", "troll Bob slow_fall");
        assertSaid("Alex: No permission!", "console: Usage: /troll <player> <type> [args]",
            "console: Player not found!", "console: Unknown troll type: x",
            "console: That troll was renamed to fake_pickup.",
            "console: Use fake_join for join messages or herobrine_chat for Herobrine-style chat.",
            "console: That troll was removed.");
        // The refused command must not have played anything.
        assertFalse(server.out.stream().anyMatch(line -> line.startsWith("Bob hears")));

        // Once op, Alex gets through, and a lower-case player name and an upper-case type still
        // match.
        run("op Alex", "as Alex troll bob GHAST_SCREAM");
        assertSaid("Bob hears ENTITY_GHAST_SCREAM" + HERE, "Alex: Played ghast scream for Bob");

        // Put straight into the map because join would build a plain PlayerImpl; this one throws
        // from playSound, and the command turns the exception's message into its reply.
        server.players.put("eve", server.new PlayerImpl("Eve") {
            @Override
            public void playSound(Location location, Sound sound, float volume, float pitch) {
                throw new IllegalStateException("no speakers");
            }
        });
        run("troll Eve anvil_sound");
        assertEquals("console: Error executing troll: no speakers", last());
    }

    @Test
    void tabCompletion() {
        // Alex is listed although the name doesn't start with B: player names come back
        // unfiltered.
        assertEquals(List.of("Alex", "Bob"), server.tab(server.console, "troll B"));
        List<String> types = server.tab(server.console, "troll Bob f");
        // All 40 types come back in sorted order, not only those starting with f.
        assertEquals(40, types.size());
        assertEquals(types.stream().sorted().toList(), types);
        assertTrue(types.containsAll(List.of("stop", "scare", "gibberish")));
        // A third argument has nothing to complete.
        assertEquals(List.of(), server.tab(server.console, "troll Bob scare x"));
    }

    @Test
    void soundScares() {
        // With yaw 0 Bob faces +z, so the scare's push with a z of -1.50 throws him backwards.
        run("troll Bob scare", "troll Bob ghast_scream", "troll Bob anvil_sound", "troll Bob guardian_jumpscare",
            "troll Bob fake_pickup");
        assertSaid("Bob hears ENTITY_CREEPER_PRIMED" + HERE, "Bob sees 10 SMOKE_LARGE" + HERE,
            "Bob gets BLINDNESS for 60 ticks, amplifier 0", "Bob is pushed (0.00, 0.50, -1.50)", "console: Scared Bob",
            "Bob hears ENTITY_GHAST_SCREAM" + HERE, "Bob hears BLOCK_ANVIL_LAND" + HERE,
            "Bob hears ENTITY_ELDER_GUARDIAN_CURSE" + HERE, "Bob sees 1 MOB_APPEARANCE" + HERE,
            "Bob hears ENTITY_ITEM_PICKUP" + HERE);
    }

    @Test
    void timedFakes() {
        // The Herobrine chat line is held back 40 ticks: it is absent at tick 39 and present at
        // tick 40.
        run("troll Bob herobrine_chat see you", "tick 39");
        assertSaid("Bob: Herobrine joined the game");
        assertEquals(0, count("Bob: <Herobrine> see you"));
        run("tick 1");
        assertSaid("Bob: <Herobrine> see you");

        // The creeper appears two blocks behind Bob, at z -2, with AI off, silent and
        // invulnerable, and goes at tick 30 with a single explosion sound; the local reference
        // outlives its removal from the list.
        run("troll Bob fake_creeper", "tick 29");
        StandIn.CreeperImpl creeper = (StandIn.CreeperImpl) server.entities.get(0);
        assertEquals("CREEPER at 0.0 64.0 -2.0", creeper.toString());
        assertTrue(!creeper.ai && creeper.silent && creeper.invulnerable);
        run("tick 1");
        assertFalse(creeper.isValid());
        assertEquals(1, count("Bob hears ENTITY_GENERIC_EXPLODE" + HERE));

        // Cleared so the creeper's explosion can't be counted below as one of the wither's.
        server.out.clear();
        run("troll Bob wither_spawn", "tick 9");
        assertSaid("Bob hears ENTITY_WITHER_SPAWN" + HERE);
        run("tick 1");
        // At tick 10 exactly one ENTITY_GENERIC sound has played.
        assertEquals(1, server.out.stream().filter(line -> line.startsWith("Bob hears ENTITY_GENERIC")).count());
        // By tick 40, four explosions have sounded, each two blocks away from Bob, one in each
        // direction along x and along z.
        run("tick 30");
        assertSaid("Bob hears ENTITY_GENERIC_EXPLODE at 2.0 64.0 0.0", "Bob hears ENTITY_GENERIC_EXPLODE at -2.0 64.0 0.0",
            "Bob hears ENTITY_GENERIC_EXPLODE at 0.0 64.0 2.0", "Bob hears ENTITY_GENERIC_EXPLODE at 0.0 64.0 -2.0");

        server.out.clear();
        // fake_tnt puts TNT two blocks above Bob's feet, at y 66, with a priming sound; 40 ticks
        // later the block is air again and the explosion plays.
        run("troll Bob fake_tnt", "tick 39");
        assertEquals(Material.TNT, server.getBlockAt(0, 66, 0).getType());
        assertSaid("Bob hears ENTITY_TNT_PRIMED" + HERE);
        run("tick 1");
        assertEquals(Material.AIR, server.getBlockAt(0, 66, 0).getType());
        assertSaid("Bob hears ENTITY_GENERIC_EXPLODE" + HERE);
    }

    @Test
    void fakeMessages() {
        run("troll Bob fake_op", "troll Bob fake_deop", "troll Bob fake_join Steve", "troll Bob fake_leave",
            "troll Bob spam_chat");
        // fake_join and fake_leave reach every online player and the console.
        assertSaid("Bob: You are now op!", "Bob: You are no longer op!", "Alex: Steve joined the game",
            "Bob: Steve joined the game", "console: Steve joined the game", "Alex: Bob left the game",
            "console: Bob left the game");
        // spam_chat sends exactly 20 copies of the line to Bob.
        assertEquals(20, count("Bob: Server got hacked."));
    }

    @Test
    void fakeKicksAndScreens() {
        run("troll Bob demo_screen", "troll Bob fake_error", "troll Alex fake_ban");
        assertSaid("Bob sees the demo screen", "Bob is kicked: Internal Exception: java.io.IOException: An existing "
            + "connection was forcibly closed by the remote host",
            "Alex is kicked: You are banned from this server!\nReason: Banned by an operator.");
        // Both kicks are real: each one removes its player from the map, so after Bob and Alex it
        // is empty.
        assertEquals(Map.of(), server.players);
    }

    @Test
    void inventory() {
        // Three stacks in a 36-slot array; both players get this array, copied into their own
        // storage.
        ItemStack[] items = new ItemStack[36];
        items[0] = new ItemStack(Material.TNT);
        items[5] = new ItemStack(Material.ANVIL);
        items[9] = new ItemStack(Material.SAND);
        bob.getInventory().setStorageContents(items);
        alex.getInventory().setStorageContents(items);
        run("troll Bob inventory_fill", "troll Alex inventory_shuffle");
        ItemStack[] filled = bob.getInventory().getStorageContents();
        // inventory_fill keeps what was there, such as the anvil in slot 5, and fills every empty
        // slot.
        assertEquals(Material.ANVIL, filled[5].getType());
        assertTrue(Arrays.stream(filled).allMatch(Objects::nonNull));
        // All three staying put has odds of 1 in 42840.
        ItemStack[] shuffled = alex.getInventory().getStorageContents();
        // 42840 is 36 × 35 × 34, the ways to place three distinct stacks in 36 slots; the slots
        // are compared as text.
        assertFalse(Arrays.toString(items).equals(Arrays.toString(shuffled)));
        // Sorting follows Material's declaration order, so SAND, ANVIL, TNT shows that all three
        // stacks survived the shuffle.
        assertEquals(List.of(Material.SAND, Material.ANVIL, Material.TNT),
            Arrays.stream(shuffled).filter(Objects::nonNull).map(ItemStack::getType).sorted().toList());

        run("troll Bob drop_hand");
        // Slot 0 holds the TNT, so drop_hand leaves it empty.
        assertSaid("Bob drops TNT");
        assertNull(bob.getInventory().getStorageContents()[0]);
    }

    @Test
    void armorStaysOnUntilItsOwnComesBack() {
        bob.getInventory().setArmorContents(new ItemStack[] {
            new ItemStack(Material.SAND), null, new ItemStack(Material.GLASS), new ItemStack(Material.OBSIDIAN)});
        alex.getInventory().setHelmet(new ItemStack(Material.GLASS));
        // The second pumpkin_head and disco_armor, at tick 100, restart their timers, so at tick
        // 299 both are still on.
        run("troll Alex pumpkin_head", "troll Bob disco_armor", "tick 100", "troll Alex pumpkin_head",
            "troll Bob disco_armor", "tick 199");
        assertEquals("CARVED_PUMPKIN", alex.getInventory().getHelmet().toString());
        // Armor index 0 is the boots and index 3 the helmet.
        assertTrue(bob.getInventory().getArmorContents()[0].toString().startsWith("LEATHER_BOOTS Color["));
        assertTrue(bob.getInventory().getHelmet().toString().startsWith("LEATHER_HELMET Color["));
        run("armor Alex", "armor Bob");
        assertEquals(2, count("InventoryClickEvent cancelled"));

        // Alex's pumpkin ends at tick 300, 200 ticks after the restart, and the GLASS saved by the
        // first call comes back, not the pumpkin the second call found.
        run("tick 1");
        assertEquals("GLASS", alex.getInventory().getHelmet().toString());
        run("tick 100");
        // By tick 400, Bob's own pieces are back, including the empty leggings slot, and his armor
        // can be taken off again.
        assertEquals("[SAND, null, GLASS, OBSIDIAN]", Arrays.toString(bob.getInventory().getArmorContents()));
        run("armor Bob");
        assertEquals("Bob takes off the helmet OBSIDIAN", last());

        // Either one on top of the other still saves the player's own helmet.
        run("troll Bob pumpkin_head", "troll Bob disco_armor", "troll Alex disco_armor", "tick 1",
            "troll Alex pumpkin_head", "tick 200");
        // Bob's helmet comes back as null because the armor line above took the obsidian off.
        assertEquals("[SAND, null, GLASS, null]", Arrays.toString(bob.getInventory().getArmorContents()));
        assertEquals("GLASS", alex.getInventory().getHelmet().toString());
    }

    @Test
    void movement() {
        run("troll Bob launch", "troll Alex levitate", "fall Bob", "fall Alex");
        assertSaid("Bob is pushed (0.00, 5.00, 0.00)", "Alex gets LEVITATION for 100 ticks, amplifier 1");
        // Both falls are cancelled while launch and levitate are running; 200 ticks later the
        // protection is gone.
        assertEquals(2, count("EntityDamageEvent cancelled"));
        run("tick 200", "fall Bob", "fall Alex");
        assertSaid("Bob takes fall damage", "Alex takes fall damage");

        run("troll Bob slap", "troll Bob freeze");
        assertSaid("Bob is pushed (0.00, 0.50, -2.00)", "Bob gets SLOW for 200 ticks, amplifier 10",
            "Bob gets JUMP for 200 ticks, amplifier 128");

        // spin turns Bob 10 degrees a tick, so 360 after 36 ticks; it stops after 200 ticks at
        // 2000, with no wrap back into 0..360.
        run("troll Bob spin", "tick 36");
        assertEquals(360, bob.getLocation().getYaw());
        run("tick 300");
        assertEquals(2000, bob.getLocation().getYaw());
    }

    @Test
    void blocks() {
        // Gravel three blocks ahead of Bob along +z, where the fake diamond is aimed.
        server.getBlockAt(0, 64, 3).setType(Material.GRAVEL);
        run("troll Bob fake_diamond", "troll Bob anvil_drop", "tick 99");
        assertEquals(Material.DIAMOND_ORE, server.getBlockAt(0, 64, 3).getType());
        // The anvil hangs five blocks above Bob's feet.
        assertEquals(Material.ANVIL, server.getBlockAt(0, 69, 0).getType());
        run("tick 1", "troll Bob web_trap");
        // By tick 100, the gravel is back and the anvil's block is air again, so it leaves the
        // map; the cobweb sits at Bob's feet. Map equality ignores the LinkedHashMap's order.
        assertEquals(Map.of(List.of(0, 64, 3), Material.GRAVEL, List.of(0, 64, 0), Material.COBWEB), server.blocks);
    }

    @Test
    void world() {
        run("troll Bob spawn_bees", "troll Bob ride_pig", "troll Bob fake_lightning", "troll Bob fake_explosion");
        // The first five entities are the bees, each angry at Bob for 200 ticks and one block
        // above his feet.
        for (StandIn.EntityImpl bee : server.entities.subList(0, 5)) {
            assertEquals(bob, ((StandIn.BeeImpl) bee).target);
            assertEquals(200, ((StandIn.BeeImpl) bee).anger);
            assertEquals(65, bee.location.getBlock().getY());
        }
        assertEquals("PIG" + HERE, bob.vehicle.toString());
        // The lightning and the explosion are effects only: power 0.0 and no fire.
        assertSaid("lightning strikes" + HERE, "explosion of power 0.0" + HERE);
    }

    @Test
    void restrictionsLastTenSeconds() {
        // The same five tries run once while the restrictions hold and once after they end.
        String[] tries = {"break Bob 0 64 2", "place Bob 0 64 2", "move Bob 1 0 0", "chat Bob hello", "chat Alex hello"};
        run("troll Bob no_break", "troll Bob no_place", "troll Bob freeze_move", "troll Bob mute",
            "troll Alex gibberish");
        run(tries);
        assertSaid("BlockBreakEvent cancelled", "BlockPlaceEvent cancelled", "PlayerMoveEvent cancelled",
            "AsyncChatEvent cancelled");
        // chat Alex hello is the last try, so the last line is Alex's; gibberish writes 10 to 29
        // letters, so it can never equal hello.
        assertTrue(last().startsWith("<Alex> ") && !last().equals("<Alex> hello"));

        server.out.clear();
        // All five restrictions last 200 ticks.
        run("tick 200");
        run(tries);
        assertEquals(0, server.out.stream().filter(line -> line.endsWith("cancelled")).count());
        // With nothing cancelled, the break clears 0 64 2 and the place then sets it to DIRT.
        assertSaid("block [0, 64, 2] is DIRT", "Bob walks to 1.0 64.0 0.0", "<Bob> hello", "<Alex> hello");
    }

    @Test
    void stopUndoesEverythingAtOnce() {
        bob.getInventory().setHelmet(new ItemStack(Material.GLASS));
        // tick 5 lets the timed trolls get going, so stop has to undo effects already under way,
        // such as the scare's 60-tick blindness, the TNT block, the creeper and the spin.
        run("troll Bob pumpkin_head", "troll Bob disco_armor", "troll Bob fake_tnt", "troll Bob fake_creeper",
            "troll Bob scare", "troll Bob no_break", "troll Bob no_place", "troll Bob freeze_move", "troll Bob mute",
            "troll Bob gibberish", "troll Bob launch", "troll Bob herobrine_chat", "troll Bob spin", "tick 5",
            "troll Bob stop");
        assertEquals("console: Stopped all active trolls for Bob", last());
        // Pumpkin and disco armor are both gone, and Bob's own GLASS helmet is back in index 3.
        assertEquals("[null, null, null, GLASS]", Arrays.toString(bob.getInventory().getArmorContents()));
        assertTrue(bob.getActivePotionEffects().isEmpty());
        assertEquals(Map.of(), server.blocks);
        assertEquals(List.of(), server.entities);

        server.out.clear();
        run("break Bob 0 64 2", "place Bob 0 64 2", "move Bob 0 0 1", "chat Bob hi", "fall Bob", "armor Bob");
        assertEquals(0, server.out.stream().filter(line -> line.endsWith("cancelled")).count());
        assertSaid("<Bob> hi", "Bob takes off the helmet GLASS");

        // Nothing pending fires later.
        float yaw = bob.getLocation().getYaw();
        server.out.clear();
        // Any task that stop left scheduled, such as the Herobrine line, the TNT blast or the
        // spin, would print or turn Bob here.
        run("tick 300");
        assertEquals(List.of(), server.out);
        assertEquals(yaw, bob.getLocation().getYaw());
    }

    @Test
    void effectsSharingAKeyRestartOneTimer() {
        // levitate at tick 100 restarts the launch's fall protection, so it lasts until tick 300:
        // the fall is still cancelled at tick 299 and taken at tick 300.
        run("troll Bob launch", "tick 100", "troll Bob levitate", "tick 199", "fall Bob");
        assertEquals("EntityDamageEvent cancelled", last());
        run("tick 1", "fall Bob");
        assertEquals("Bob takes fall damage", last());
    }

    @Test
    void secondTrollOnABlockKeepsTheFirstSavedState() {
        // GLASS is what the first fake_tnt saves.
        server.getBlockAt(0, 66, 0).setType(Material.GLASS);
        // Both calls at tick 20 move the end to tick 60 (20 + 40), yet the GLASS saved at tick 0
        // comes back, not the TNT those calls see.
        run("troll Bob fake_tnt", "tick 20", "troll Bob fake_tnt", "troll Alex fake_tnt", "tick 39");
        assertEquals(Material.TNT, server.getBlockAt(0, 66, 0).getType());
        run("tick 1");
        assertEquals(Material.GLASS, server.getBlockAt(0, 66, 0).getType());
    }
}
