// Stand-in for a Minecraft server: loads a plugin jar (or, in tests, the plugin on the class
// path), keeps two small worlds and the players typed in at its console, fires the events a server
// fires, and runs the scheduler 20 ticks a second. No physics, networking or real world generation.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer extends Server {
    private final Scheduler scheduler;
    private final File pluginsFolder;
    private final Consumer<String> output;
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final PlaceholderAPIPlugin placeholderApi = new PlaceholderAPIPlugin();
    private long waitUntilTick;
    private boolean running = true;

    /**
     * Two worlds, "world" and "world_nether"; with paper false they lack getChunkAtAsync, as on a
     * Spigot server.
     */
    public StandInServer(File root, boolean paper, Consumer<String> output) {
        this(new Scheduler(), root, paper, output);
    }

    private StandInServer(Scheduler scheduler, File root, boolean paper, Consumer<String> output) {
        super(scheduler);
        this.scheduler = scheduler;
        this.pluginsFolder = new File(root, "plugins");
        this.output = output;
        Bukkit.setServer(this);
        worlds.add(paper ? new PaperWorld("world", false, 10000) : new World("world", false, 10000));
        worlds.add(paper ? new PaperWorld("world_nether", true, 1000) : new World("world_nether", true, 1000));
        placeholderApi.init(this, new PluginDescriptionFile("PlaceholderAPI", "stand-in"), new File(pluginsFolder, "PlaceholderAPI"));
        pluginManager.addPlugin(placeholderApi);
    }

    @Override
    public void print(String line) {
        output.accept(line);
    }

    /**
     * Reads plugin.yml through the loader, creates the main class and enables it.
     */
    public JavaPlugin loadPlugin(ClassLoader loader) throws ReflectiveOperationException, IOException {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("plugin.yml not found");
            }
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getName()));
        pluginManager.addPlugin(plugin);
        print("[server] Enabling " + description.getName() + " v" + description.getVersion());
        plugin.setEnabled(true);
        return plugin;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Handles one console line; see README for the commands.
     */
    public void handle(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty() || words[0].startsWith("#")) {
            return;
        }
        if (words[0].startsWith("/")) {
            dispatch(console, line.trim());
            return;
        }
        Player player = words.length > 1 ? getPlayer(words[1]) : null;
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "stop" -> stop();
            case "wait" -> waitUntilTick = scheduler.getCurrentTick() + Long.parseLong(words[1]);
            case "join" -> join(words[1], words.length > 2 && words[2].equalsIgnoreCase("op"));
            default -> {
                Player typing = getPlayer(words[0]);
                if (typing != null && words.length > 1 && words[1].startsWith("/")) {
                    dispatch(typing, line.trim().substring(words[0].length()).trim());
                } else if (player == null) {
                    print("[server] Unknown command or player: " + line.trim());
                } else {
                    playerCommand(words, player, line);
                }
            }
        }
    }

    private void playerCommand(String[] words, Player player, String line) {
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "quit" -> {
                player.setOnline(false);
                players.remove(player.getName().toLowerCase(Locale.ROOT));
                pluginManager.callEvent(new PlayerQuitEvent(player));
                print("[server] " + player.getName() + " left the game");
            }
            case "move" -> {
                Location from = player.getLocation();
                Location to = new Location(from.getWorld(), from.getX() + Double.parseDouble(words[2]),
                        from.getY() + Double.parseDouble(words[3]), from.getZ() + Double.parseDouble(words[4]));
                // The move goes ahead whatever listeners do with the event, unlike on a Bukkit
                // server, where cancelling PlayerMoveEvent keeps the player where they were.
                pluginManager.callEvent(new PlayerMoveEvent(player, to));
                player.teleport(to);
            }
            // Only the event fires and no health is lost, whereas a server applies the damage
            // unless a listener cancels it.
            case "damage" -> pluginManager.callEvent(new EntityDamageEvent(player));
            case "die" -> {
                player.setDead(true);
                pluginManager.callEvent(new PlayerDeathEvent(player));
            }
            case "mount" -> {
                player.setInsideVehicle(true);
                pluginManager.callEvent(new VehicleEnterEvent(player));
            }
            case "where" -> {
                Location at = player.getLocation();
                World world = at.getWorld();
                print("[server] " + player.getName() + " is in " + world.getName() + " at " + at.getX() + " " + at.getY() + " " + at.getZ()
                        + ", biome " + world.getBiome(at.getBlockX(), at.getBlockY(), at.getBlockZ())
                        + ", standing on " + world.getTypeAt(at.getBlockX(), at.getBlockY() - 1, at.getBlockZ()));
            }
            case "tab" -> print("[server] " + tabComplete(player, line.substring(line.indexOf('/'))));
            case "papi" -> print("[server] " + placeholderApi.setPlaceholders(player, line.trim().split("\\s+", 3)[2]));
            default -> print("[server] Unknown command: " + line.trim());
        }
    }

    /**
     * The player joins at the spawn of the first world.
     */
    public Player join(String name, boolean op) {
        // Every join starts at the first world's spawn, whereas a real server puts a returning
        // player back at their saved location.
        Player player = new Player(this, name, op, worlds.get(0).getSpawnLocation());
        players.put(name.toLowerCase(Locale.ROOT), player);
        print("[server] " + name + " joined the game" + (op ? " (operator)" : ""));
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /**
     * Hands a typed command to the plugin that declares it in plugin.yml; a false answer prints the
     * command's usage.
     */
    public void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.substring(1).split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        JavaPlugin owner = findOwner(label);
        if (owner == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        // No permission from plugin.yml is tested, and findOwner matches only the command's own
        // name, not its aliases; Bukkit's PluginCommand resolves aliases and tests the permission
        // before calling onCommand.
        if (!owner.onCommand(sender, new Command(label), label, args)) {
            Object usage = owner.getDescription().getCommands().get(label).get("usage");
            if (usage != null) {
                sender.sendMessage(String.valueOf(usage).replace("<command>", label));
            }
        }
    }

    /**
     * A line that ends in a space completes an empty last argument.
     */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        List<String> words = new ArrayList<>(Arrays.asList(commandLine.substring(1).split("\\s+")));
        if (commandLine.endsWith(" ")) {
            words.add("");
        }
        String label = words.get(0).toLowerCase(Locale.ROOT);
        JavaPlugin owner = findOwner(label);
        List<String> completions = owner == null ? null
                : owner.onTabComplete(sender, new Command(label), label, words.subList(1, words.size()).toArray(String[]::new));
        // A null answer gives an empty list here, whereas Bukkit then offers the names of online
        // players.
        return completions == null ? List.of() : completions;
    }

    private JavaPlugin findOwner(String label) {
        for (Plugin plugin : pluginManager.getPlugins()) {
            Map<String, Map<String, Object>> commands = plugin.getDescription().getCommands();
            if (commands.containsKey(label) && plugin instanceof JavaPlugin javaPlugin && plugin.isEnabled()) {
                return javaPlugin;
            }
        }
        return null;
    }

    /**
     * Disables every plugin and cancels its tasks.
     */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        // Plugins are disabled in the order getPlugins gives and PlaceholderAPI stays enabled,
        // whereas Bukkit disables every plugin, in reverse load order.
        for (Plugin plugin : pluginManager.getPlugins()) {
            if (plugin instanceof JavaPlugin javaPlugin && javaPlugin != placeholderApi) {
                print("[server] Disabling " + plugin.getDescription().getName());
                javaPlugin.setEnabled(false);
                scheduler.cancelTasks(plugin);
            }
        }
        print("[server] Stopped");
    }

    /**
     * java -jar standin-server.jar [--spigot] [--dir FOLDER] PLUGIN.jar, then console lines on
     * standard input; the end of input stops the server.
     */
    public static void main(String[] args) throws Exception {
        boolean paper = true;
        File root = new File("run");
        File jar = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--spigot" -> paper = false;
                case "--dir" -> root = new File(args[++i]);
                default -> jar = new File(args[i]);
            }
        }
        if (jar == null || !jar.isFile()) {
            System.err.println("Usage: java -jar standin-server.jar [--spigot] [--dir FOLDER] PLUGIN.jar");
            System.exit(2);
        }
        StandInServer server = new StandInServer(root, paper, System.out::println);
        server.print("[server] Stand-in server started (" + (paper ? "Paper-like" : "Spigot-like") + "), worlds: world, world_nether");
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader());
        server.loadPlugin(loader);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
            lines.add("stop");
        }, "standin-console");
        reader.setDaemon(true);
        reader.start();

        while (server.isRunning()) {
            long started = System.nanoTime();
            server.tick(1);
            while (server.isRunning() && server.scheduler.getCurrentTick() >= server.waitUntilTick && !lines.isEmpty()) {
                server.handle(lines.poll());
            }
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - started) / 1_000_000));
        }
        System.exit(0);
    }
}
