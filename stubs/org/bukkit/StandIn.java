// Stand-in for the Paper server, not the server: the host's part for this plug-in, in memory (see README).
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Bee;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;
import org.yaml.snakeyaml.Yaml;

/**
 * The stand-in host. One object plays the server, its only world, the plugin manager and the
 * scheduler. What players, the console and the world get is printed and kept in {@link #out}.
 *
 * <p>main: the players named as arguments join at 0 64 0 facing +z, then each console line (see
 * README) is carried out until end of input, and the plug-in is disabled.
 */
public class StandIn implements Server, World, PluginManager, BukkitScheduler {
    /** Every line printed, in order. */
    public final List<String> out = new ArrayList<>();
    /** Online players by lower-case name. */
    public final Map<String, PlayerImpl> players = new LinkedHashMap<>();
    public final List<EntityImpl> entities = new ArrayList<>();
    /** The non-air blocks by x, y, z. */
    public final Map<List<Integer>, Material> blocks = new LinkedHashMap<>();
    /** Has every permission. */
    public final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print("console: " + text(message));
        }
    };
    public JavaPlugin plugin;
    private final UUID uid = UUID.randomUUID();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
    private final List<TaskImpl> tasks = new ArrayList<>();
    private int lastTaskId;
    private long now;

    public StandIn() {
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        StandIn server = new StandIn();
        server.load(StandIn.class.getResourceAsStream("/plugin.yml"));
        for (String name : args) {
            server.join(name);
        }
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            try {
                server.run(line);
            } catch (RuntimeException e) {
                server.print("error: " + e);
            }
        }
        server.disablePlugin(server.plugin);
    }

    /** Reads plugin.yml, creates its main class, hands it its commands and enables it. */
    public void load(InputStream pluginYml) throws ReflectiveOperationException {
        Map<String, Object> description = new Yaml().load(pluginYml);
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + description.get("name") + "] " + record.getLevel() + ": " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Map<String, PluginCommand> commands = new HashMap<>();
        for (Object name : ((Map<?, ?>) description.getOrDefault("commands", Map.of())).keySet()) {
            commands.put((String) name, new PluginCommand());
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, logger, commands);
        plugin.setEnabled(true);
    }

    public PlayerImpl join(String name) {
        PlayerImpl player = new PlayerImpl(name);
        players.put(name.toLowerCase(Locale.ROOT), player);
        return player;
    }

    /** Carries out one console line (see README). */
    public void run(String line) {
        String[] words = line.trim().split(" +");
        switch (words[0]) {
            case "troll" -> dispatch(console, rest(line, 0));
            case "as" -> dispatch(player(words[1]), rest(line, 2));
            case "op" -> player(words[1]).op = true;
            case "tab" -> print("completions: " + tab(console, rest(line, 1)));
            case "tick" -> tick(Long.parseLong(words[1]));
            case "chat" -> {
                AsyncChatEvent event = new AsyncChatEvent(player(words[1]), Component.text(rest(line, 2)));
                if (fire(event)) {
                    print("<" + event.getPlayer().getName() + "> " + text(event.message()));
                }
            }
            case "move" -> {
                PlayerImpl player = player(words[1]);
                Location to = player.getLocation().add(Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                    Double.parseDouble(words[4]));
                if (fire(new PlayerMoveEvent(player))) {
                    player.teleport(to);
                    print(player + " walks to " + to);
                }
            }
            case "break", "place" -> {
                PlayerImpl player = player(words[1]);
                boolean breaks = words[0].equals("break");
                if (fire(breaks ? new BlockBreakEvent(player) : new BlockPlaceEvent(player))) {
                    getBlockAt(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]))
                        .setType(breaks ? Material.AIR : Material.DIRT);
                }
            }
            case "fall" -> {
                if (fire(new EntityDamageEvent(player(words[1]), EntityDamageEvent.DamageCause.FALL))) {
                    print(words[1] + " takes fall damage");
                }
            }
            case "armor" -> {
                PlayerImpl player = player(words[1]);
                if (fire(new InventoryClickEvent(player, InventoryType.SlotType.ARMOR))) {
                    print(player + " takes off the helmet " + player.inventory.getHelmet());
                    player.inventory.setHelmet(null);
                }
            }
            case "look" -> look(player(words[1]));
            default -> print("unknown line: " + line);
        }
    }

    /** The completions for a command line without the slash; a completer's null gives the online names. */
    public List<String> tab(CommandSender sender, String line) {
        String[] words = line.split(" +", -1);
        List<String> options = plugin.getCommand(words[0])
            .tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        // Bukkit keeps only the player names that start with the last word; here every online name
        // comes back, in join order.
        return options != null ? options : players.values().stream().map(PlayerImpl::getName).toList();
    }

    /** Runs each handler whose parameter takes the event; true when none cancelled it. */
    private boolean fire(Event event) {
        for (Map.Entry<Listener, Method> handler : handlers) {
            if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getValue().invoke(handler.getKey(), event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        print(event.getClass().getSimpleName() + (event.isCancelled() ? " cancelled" : " went through"));
        return !event.isCancelled();
    }

    /** Advances the clock tick by tick, running what falls due in the order it was scheduled. */
    public void tick(long ticks) {
        for (long end = now + ticks; now < end; ) {
            now++;
            for (TaskImpl task : new ArrayList<>(tasks)) {
                // contains: a task cancelled earlier in this tick no longer runs.
                if (task.due <= now && tasks.contains(task)) {
                    if (task.period > 0) {
                        task.due = now + task.period;
                    } else {
                        tasks.remove(task);
                    }
                    task.action.run();
                }
            }
        }
    }

    public void print(String line) {
        System.out.println(line);
        out.add(line);
    }

    public BlockImpl getBlockAt(int x, int y, int z) {
        return new BlockImpl(x, y, z);
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" +");
        PluginCommand command = plugin.getCommand(words[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    private PlayerImpl player(String name) {
        PlayerImpl player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            throw new IllegalArgumentException("no player online named " + name);
        }
        return player;
    }

    /** The line without its first skipped words. */
    private static String rest(String line, int skipped) {
        return line.trim().split(" +", skipped + 1)[skipped];
    }

    private static String text(Component message) {
        return message instanceof TextComponent text ? text.content() : message.toString();
    }

    private void look(PlayerImpl player) {
        print(player + " at " + player.location + " yaw " + player.location.getYaw() + ", velocity " + player.velocity
            + ", effects " + player.effects.values() + (player.vehicle == null ? "" : ", riding " + player.vehicle));
        Map<Integer, ItemStack> items = new TreeMap<>();
        for (int slot = 0; slot < player.inventory.storage.length; slot++) {
            if (player.inventory.storage[slot] != null) {
                items.put(slot, player.inventory.storage[slot]);
            }
        }
        print(player + "'s inventory " + items + ", armor " + Arrays.toString(player.inventory.armor));
        print("blocks " + blocks + ", entities " + entities);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    /**
     * Sends the message to every player and the console with no permission check, and counts them
     * all; Bukkit's broadcast reaches only those holding bukkit.broadcast.user.
     */
    @Override
    public int broadcast(Component message) {
        players.values().forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
        return players.size() + 1;
    }

    /**
     * The owner, the priority and ignoreCancelled are ignored: handlers run in the order
     * getMethods lists them. Bukkit sorts them by priority and skips ignoreCancelled handlers once
     * an event is cancelled.
     */
    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.add(Map.entry(listener, method));
            }
        }
    }

    /**
     * Only clears the enabled flag; Bukkit also cancels the plug-in's tasks and unregisters its
     * listeners, which here stay active.
     */
    @Override
    public void disablePlugin(Plugin owner) {
        ((JavaPlugin) owner).setEnabled(false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin owner, Runnable task, long delay) {
        return runTaskTimer(owner, task, delay, 0);
    }

    /** A period of 0 runs the task once. */
    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable task, long delay, long period) {
        // The owner is not checked here, while Bukkit's scheduler rejects a disabled plug-in;
        // Bukkit also treats a timer period of 0 as 1, repeating every tick, where here it means
        // once.
        TaskImpl scheduled = new TaskImpl(++lastTaskId, task, now + delay, period);
        tasks.add(scheduled);
        return scheduled;
    }

    @Override
    public void cancelTask(int taskId) {
        tasks.removeIf(task -> task.id == taskId);
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        EntityImpl entity = switch (type) {
            case CREEPER -> new CreeperImpl(location);
            case BEE -> new BeeImpl(location);
            default -> new EntityImpl(type, location);
        };
        entities.add(entity);
        print(type + " spawns at " + location);
        return entity;
    }

    /** A bolt that harms nothing and leaves no entity behind. */
    @Override
    public LightningStrike strikeLightningEffect(Location location) {
        print("lightning strikes at " + location);
        return new LightningImpl(location);
    }

    /**
     * Changes no blocks or entities whatever the power, unlike Bukkit, where a positive power
     * damages them.
     */
    @Override
    public boolean createExplosion(Location location, float power, boolean setFire) {
        print("explosion of power " + power + " at " + location + (setFire ? " with fire" : ""));
        return true;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    private static final class TaskImpl implements BukkitTask {
        private final int id;
        private final Runnable action;
        private final long period;
        private long due;

        TaskImpl(int id, Runnable action, long due, long period) {
            this.id = id;
            this.action = action;
            this.due = due;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }
    }

    public class BlockImpl implements Block {
        private final List<Integer> position;

        BlockImpl(int x, int y, int z) {
            position = List.of(x, y, z);
        }

        @Override
        public Material getType() {
            return blocks.getOrDefault(position, Material.AIR);
        }

        @Override
        public void setType(Material type) {
            if (type == Material.AIR) {
                blocks.remove(position);
            } else {
                blocks.put(position, type);
            }
            print("block " + position + " is " + type);
        }

        /**
         * update ignores force and always puts the saved type back, even over a changed block; in
         * Bukkit, update with force false does nothing and returns false once the type has
         * changed.
         */
        @Override
        public BlockState getState() {
            Material saved = getType();
            return (force, applyPhysics) -> {
                setType(saved);
                return true;
            };
        }

        @Override
        public World getWorld() {
            return StandIn.this;
        }

        @Override
        public int getX() {
            return position.get(0);
        }

        @Override
        public int getY() {
            return position.get(1);
        }

        @Override
        public int getZ() {
            return position.get(2);
        }
    }

    public class EntityImpl implements Entity {
        private final EntityType type;
        private final UUID uuid = UUID.randomUUID();
        public Location location;
        /** What this entity rides, or null. */
        public EntityImpl vehicle;
        private boolean valid = true;

        EntityImpl(EntityType type, Location location) {
            this.type = type;
            this.location = location.clone();
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public Location getLocation() {
            return location.clone();
        }

        @Override
        public World getWorld() {
            return StandIn.this;
        }

        @Override
        public boolean addPassenger(Entity passenger) {
            ((EntityImpl) passenger).vehicle = this;
            print(passenger + " rides " + this);
            return true;
        }

        @Override
        public boolean isValid() {
            return valid;
        }

        @Override
        public void remove() {
            valid = false;
            entities.remove(this);
            print(this + " is removed");
        }

        @Override
        public String toString() {
            return type + " at " + location;
        }
    }

    public class CreeperImpl extends EntityImpl implements Creeper {
        public boolean ai = true;
        public boolean silent;
        public boolean invulnerable;

        CreeperImpl(Location location) {
            super(EntityType.CREEPER, location);
        }

        @Override
        public void setAI(boolean ai) {
            this.ai = ai;
        }

        @Override
        public void setSilent(boolean silent) {
            this.silent = silent;
        }

        @Override
        public void setInvulnerable(boolean invulnerable) {
            this.invulnerable = invulnerable;
        }
    }

    public class BeeImpl extends EntityImpl implements Bee {
        public LivingEntity target;
        public int anger;

        BeeImpl(Location location) {
            super(EntityType.BEE, location);
        }

        @Override
        public void setTarget(LivingEntity target) {
            this.target = target;
        }

        @Override
        public void setAnger(int ticks) {
            anger = ticks;
        }

        @Override
        public String toString() {
            return super.toString() + " angry at " + target + " for " + anger + " ticks";
        }
    }

    private class LightningImpl extends EntityImpl implements LightningStrike {
        LightningImpl(Location location) {
            super(null, location);
        }
    }

    public static class InventoryImpl implements PlayerInventory {
        private final ItemStack[] storage = new ItemStack[36];
        private final ItemStack[] armor = new ItemStack[4];

        @Override
        public ItemStack[] getStorageContents() {
            return storage.clone();
        }

        /**
         * Needs at least 36 items, so a shorter array throws here; Bukkit accepts any array up to
         * the storage size and empties the slots it doesn't cover.
         */
        @Override
        public void setStorageContents(ItemStack[] items) {
            System.arraycopy(items, 0, storage, 0, storage.length);
        }

        @Override
        public ItemStack getHelmet() {
            return armor[3];
        }

        @Override
        public void setHelmet(ItemStack helmet) {
            armor[3] = helmet;
        }

        @Override
        public ItemStack[] getArmorContents() {
            return armor.clone();
        }

        @Override
        public void setArmorContents(ItemStack[] items) {
            System.arraycopy(items, 0, armor, 0, armor.length);
        }
    }

    public class PlayerImpl extends EntityImpl implements Player {
        private final String name;
        public final InventoryImpl inventory = new InventoryImpl();
        public final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
        public Vector velocity = new Vector(0, 0, 0);
        public boolean op;

        public PlayerImpl(String name) {
            super(null, new Location(StandIn.this, 0, 64, 0, 0, 0));
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public PlayerInventory getInventory() {
            return inventory;
        }

        @Override
        public void playSound(Location location, Sound sound, float volume, float pitch) {
            print(name + " hears " + sound + " at " + location);
        }

        @Override
        public void spawnParticle(Particle particle, Location location, int count) {
            print(name + " sees " + count + " " + particle + " at " + location);
        }

        @Override
        public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                double offsetZ, double extra) {
            // The offsets and extra are dropped; in Bukkit they set the particles' spread and
            // speed.
            spawnParticle(particle, location, count);
        }

        @Override
        public boolean addPotionEffect(PotionEffect effect) {
            effects.put(effect.getType(), effect);
            print(name + " gets " + effect);
            return true;
        }

        @Override
        public Collection<PotionEffect> getActivePotionEffects() {
            return new ArrayList<>(effects.values());
        }

        @Override
        public void removePotionEffect(PotionEffectType type) {
            effects.remove(type);
        }

        @Override
        public void setVelocity(Vector velocity) {
            this.velocity = velocity;
            print(name + " is pushed " + velocity);
        }

        @Override
        public boolean teleport(Location location) {
            this.location = location.clone();
            return true;
        }

        /**
         * Starts at the feet, not at the eye location Bukkit traces from, and tests single points;
         * range 3 tests 31 points, i from 0 to 30.
         */
        @Override
        public Block getTargetBlockExact(int range) {
            // Steps of a tenth of a block along the view from the player's location.
            Location point = getLocation();
            Vector step = point.getDirection().multiply(0.1);
            for (int i = 0; i <= range * 10; i++, point.add(step)) {
                if (point.getBlock().getType() != Material.AIR) {
                    return point.getBlock();
                }
            }
            return null;
        }

        /** Drops the stack in slot 0, the held one. */
        @Override
        public boolean dropItem(boolean dropAll) {
            // dropAll is ignored and the whole stack always goes; Bukkit drops only one item when
            // it is false.
            ItemStack held = inventory.storage[0];
            inventory.storage[0] = null;
            if (held != null) {
                print(name + " drops " + held);
            }
            return held != null;
        }

        @Override
        public void kick(Component reason) {
            players.values().remove(this);
            print(name + " is kicked: " + text(reason));
        }

        @Override
        public void showDemoScreen() {
            print(name + " sees the demo screen");
        }

        /**
         * The permission asked for is ignored and only op counts; Bukkit also grants every player
         * the permissions whose default is true.
         */
        @Override
        public boolean hasPermission(String permission) {
            return op;
        }

        @Override
        public void sendMessage(Component message) {
            print(name + ": " + text(message));
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
